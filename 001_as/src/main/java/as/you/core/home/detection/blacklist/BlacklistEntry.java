package as.you.core.home.detection.blacklist;

import java.util.ArrayList;

/**
 * An entry of the url blacklist
 */
public class BlacklistEntry
{
    //Constants for building entries
    public static final String COMMENT_PREFIX = "#";
    public static final String PREFIX_TAG = ",p";
    public static final String SUFFIX_TAG = ",s";
    public static final String CONTAINS_TAG = ",c";
    /**
     * Splits a ",c" line into the two strings that classify compares as pair[0] and pair[1].
     */
    public static final String SEPARATOR = ",,";
    public static final String NOT_TAG = "!!";

    /**
     * The key associated to the entry.
     */
    public String key;
    /**
     * The prefixes of this expression that don't suggest
     * that the url is obscene.
     */
    public ArrayList<String> leftExceptions;
    /**
     * The suffixes of this expression that don't suggest
     * that the url is obscene.
     */
    public ArrayList<String> rightExceptions;
    /**
     * The strings that should be surrounding the expression
     * to deny the url..
     */
    public ArrayList<String[]> pairExceptions;

    /**
     * Construct an entry with a key
     * @param key
     */
    public BlacklistEntry(String key)
    {
        this.key = key;
        leftExceptions = new ArrayList<String>();
        rightExceptions = new ArrayList<String>();
        pairExceptions = new ArrayList<String[]>();
    }

    /**
     * Teste toutes les occurrences du bexp dans l'url passée en paramètre
     * et vérifie qu'aucune des exceptions ne correspond
     *
     * @param url
     * @return 0 si l'url ne contient pas le bexp
     * 1 si l'url est vulgaire a cause du bexp mais une des exceptions du bexp matche
     * 2 le bexp est vulgaire.
     */
    public int classify(String url)
    {
        boolean exceptionMatches;
        boolean contains;
        // Every occurrence is checked; the result is 2 as soon as one occurrence fits none of the
        // exceptions.
        int beginIndex = url.indexOf(key);
        contains = -1 != beginIndex;
        exceptionMatches = false;
        while ((beginIndex != -1) && (false == exceptionMatches))
        {
            // true means no exception has fitted this occurrence yet; any fitting exception clears
            // it.
            exceptionMatches = true;
            //prefix exceptions
            String prefix = url.substring(0, beginIndex);
            for (int i = 0; i < leftExceptions.size() && exceptionMatches; i++)
            {
                if (prefix.endsWith(leftExceptions.get(i)))
                    exceptionMatches = false;
            }
            //String between matching string and end of url
            String right = url.substring(beginIndex + key.length(), url.length());
            //suffix exceptions
            for (int i = 0; i < rightExceptions.size() && exceptionMatches; i++)
            {
                if (right.startsWith(rightExceptions.get(i)))
                    exceptionMatches = false;
            }
            //encapsulating exceptions
            for (int i = 0; i < pairExceptions.size() && exceptionMatches; i++)
            {
                String[] pair = pairExceptions.get(i);
                if (prefix.endsWith(pair[0]) && right.startsWith(pair[1]))
                    exceptionMatches = false;
            }
            // The search resumes one character past the occurrence start, so overlapping occurrences
            // are found and every prefix is taken from the whole url. Key "ab" in "xabyab" with
            // left exception "x" gives 2, because the second prefix is "xaby".
            if (beginIndex + 1 >= url.length())
                beginIndex = -1;
            else
            {
                beginIndex = url.indexOf(key, beginIndex + 1);
            }
        }
        if (exceptionMatches)
            return 2;
        // The key occurs, but every occurrence fitted an exception.
        if (contains)
            return 1;
        return 0;
    }
}
