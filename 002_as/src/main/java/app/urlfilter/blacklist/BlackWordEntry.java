package app.urlfilter.blacklist;

import java.util.ArrayList;

/**
 * This class represents an entry in blacklist data
 * 
 * An entry is a black word/term and its data:
 * -List of suffixes: to check if the term is followed by the suffix
 * -List of prefixes: to check if the term is preceded by the prefix
 * -List of pairs:  prefix and suffix pairs
 * 
 * the term is not in blacklist if it is matched to any prefix, suffix or pair.
 * If not matching any, the term is considered in blacklist if it occurs in tested expression.
 *
 */
public class BlackWordEntry
{
    public static final String ENTRY_MARK = "#";
    public static final String PREFIX_MARK = ",p";
    public static final String SUFFIX_MARK = ",s";
    public static final String PAIR_MARK = ",c";
    public static final String PAIR_SEPARATOR = ",,";
    public static final String END_MARK = "!!";
    
    public String word;
    public ArrayList<String> prefixes;
    public ArrayList<String> suffixes;
    public ArrayList<String[]> pairs;
    
    /**
     * The lists start empty, so an entry without data is a hit wherever its word occurs.
     */
    public BlackWordEntry(String word)
    {
        this.word = word;
        this.prefixes = new ArrayList<>();
        this.suffixes = new ArrayList<>();
        this.pairs = new ArrayList<>();
    }
    
    /**
     * Check if the given expression matches the blacklist word of the term not.
     * 
     * @param toCheck String.
     * @return int
     *          0 if the expression doesn't contain the term
     *          1 if the expression contains the term, but the entry data match the expression
     *          2 if the expression contains the term and it doesn't match the entry data
     */
    public int classify(String toCheck)
    {
        // Each occurrence is checked in turn. The first one not excepted by a prefix, suffix or
        // pair gives 2.
        int start = toCheck.indexOf(word);
        boolean contains = start != -1;
        boolean in = false;
        while (start != -1 && !in)
        {
            in = true;
            // Example: word bad with suffix ge gives 1 for badge but 2 for badge-bad.
            String before = toCheck.substring(0, start);
            int i = 0;
            while (i < prefixes.size() && in)
            {
                if (before.endsWith(prefixes.get(i)))
                    in = false;
                ++i;
            }
            String after = toCheck.substring(start + word.length(), toCheck.length());
            i = 0;
            while (i < suffixes.size() && in)
            {
                if (after.startsWith(suffixes.get(i)))
                    in = false;
                ++i;
            }
            i = 0;
            while (i < pairs.size() && in)
            {
                String[] pair = pairs.get(i);
                if (before.endsWith(pair[0]) && after.startsWith(pair[1]))
                    in = false;
                ++i;
            }
            // Continue the search after the current occurrence
            if (start + 1 >= toCheck.length())
                start = -1;
            else
            {
                // Later occurrences are searched for after the previous match's first
                // character, and their before part is the whole text before them.
                start = toCheck.indexOf(word, start + 1);
            }
        }
        if (in)
            return 2;
        // The word was found, but every occurrence was excepted.
        if (contains)
            return 1;
        return 0;
    }
}
