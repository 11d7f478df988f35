/*
 * Decides whether a URL is blacklisted using entries read from a text file in a line-based format.
 * Entries are loaded into a map keyed by word, then arranged into a BlackWordTree. matches
 * normalizes the URL and walks the tree with BlackWordEntry.classify, descending only into
 * branches whose root word occurs in the URL. It stops at the first entry whose word appears
 * without any listed exception around it.
 */
package app.urlfilter.blacklist;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * This class is used to check blacklist for a url
 *
 * We check terms (prefix, keyword, suffix) and excluded keywords to decide 
 * if a url is blacklisted or not
 *
 */
public class UrlMatcher
{    
    // preprocessing prefix, remove those prefix before checking
    private static final String[] schemePrefixes = new String[] {
        "http://www.",
        "https://www.",
        "http://www3.",
        "https://www3.",
        "http://",
        "https://",
        "www."
    };
    
    // preprocessing suffix, remove those suffix before checking
    private static final String[] suffixes = new String[] {
        ".html",
        ".htm",
        ".php",
        ".fr",
        ".us",
        ".org",
        ".com",
        ".net",
        ".fr",
        ".us",
        ".com",
        ".co",
        ".uk",
        ".biz",
        ".info",
        ".tv",
        ".nl",
        ".eu",
        ".it",
        ".be",
        ".tv",
        ".vs",
        ".ch",
        ".jp"
    };
    
    /**
     * Built once in the constructor from every loaded entry; matches only reads it.
     */
    protected BlackWordTree tree;
    
    /**
     * Keyed by word, so a later entry with the same word replaces an earlier one.
     */
    protected HashMap<String, BlackWordEntry> entries;

    /**
     * The path and file name are joined directly. If reading fails, the map is empty and matches
     * returns false for every URL.
     */
    public UrlMatcher(String path, String dataFile)
    {
        try
        {
            entries = loadEntries(path + dataFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            entries = new HashMap<>();
        }
        Set<BlackWordEntry> words = new HashSet<>();
        for (BlackWordEntry word : entries.values())
            words.add(word);
        tree = new BlackWordTree(words);
    }
    
    /**
     * Unlike the path constructor, a read error is rethrown here, and UrlFilter turns it into a
     * failed load.
     */
    public UrlMatcher(InputStream in) throws IOException
    {
        try
        {
            entries = readEntries(new BufferedReader(new InputStreamReader(in, "utf-8")));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        Set<BlackWordEntry> words = new HashSet<>();
        for (BlackWordEntry word : entries.values())
            words.add(word);
        tree = new BlackWordTree(words);
    }
    
    /**
     * Check if a url is blacklisted or not
     * 
     * @param url String. 
     * @return boolean. True if blacklisted, False otherwise.
     */
    public boolean matches(String url)
    {
        if (null == url)
            return false;
        String realUrl = normalize(url);
        // Depth-first walk. Case 0 means the word is absent, so the whole branch is skipped,
        // because every descendant's word contains it. Case 1 means every occurrence is excepted,
        // so the longer words containing it are checked next, ahead of the siblings. Case 2 means
        // a blacklisted match was found.
        LinkedList<BlackWordTree> searched = new LinkedList<>();
        searched.addAll(tree.children);
        boolean found = false;
        while (false == found && searched.size() != 0)
        {
            BlackWordTree subTree = searched.poll();
            switch (subTree.root.classify(realUrl))
            {
                case 0:
                    break;
                case 1:
                    searched.addAll(0, subTree.children);
                    break;
                case 2:
                    found = true;
                    break;
            }
        }
        return found;
    }

    /**
     * Remove all the prefixes and suffixes from an url
     * 
     * @param url  String. 
     * @return String. The url after removing prefixes and suffixes.
     */
    private static String normalize(String url)
    {
        String stripped = url.toLowerCase();
        if (stripped.endsWith("/"))
            stripped = stripped.substring(0, stripped.length() - 1);
        for (String prefix : schemePrefixes)
        {
            if (stripped.startsWith(prefix))
                stripped = stripped.substring(prefix.length(), stripped.length());
        }
        // Each suffix is tried once in list order, so removing a later one can expose an earlier
        // one that stays: "site.co.uk" loses ".uk" but keeps ".co".
        for (String suffix : suffixes)
        {
            if (stripped.endsWith(suffix))
                stripped = stripped.substring(0, stripped.length() - suffix.length());
        }
        // Several percent-encoded sequences are replaced with plain letters so that they compare
        // equal to entry words written without them.
        stripped = stripped.replace("%C3%A9", "e");
        stripped = stripped.replace("%c3%a9", "e");
        stripped = stripped.replace("%e9", "e");
        stripped = stripped.replace("%c3%a8", "e");
        stripped = stripped.replace("%c3%aa", "e");
        stripped = stripped.replace("%c3%a2", "a");
        stripped = stripped.replace("%c3%a4", "a");
        stripped = stripped.replace("%c3%af", "i");
        // The query is cut after the suffix pass, so "page.php?id=1" ends as "page.php" with its
        // suffix kept. The cut is made at the last "?".
        if (-1 != stripped.lastIndexOf("?"))
            stripped = stripped.substring(0, stripped.lastIndexOf("?"));
        return stripped;
    }
    
    /**
     * Create entries from text file, an entry is a black word.
     * 
     * @param filePath String. The path of the text file
     * @return HashMap<String, BlackWordEntry>. A map for the entries. The key is the term of the entry 
     */
    public static HashMap<String, BlackWordEntry> loadEntries(String filePath) throws IOException
    {
        // FileReader uses the platform default charset, while the stream constructor reads UTF-8.
        BufferedReader buff = new BufferedReader(new FileReader(filePath));
        try
        {
            return readEntries(buff);
        }
        finally
        {
            buff.close();
        }
    }
    
    /**
     * A "#word" line starts an entry. The ",p", ",s" and ",c" lines that follow give its prefixes,
     * suffixes and ",,"-separated pairs. Each value skips the mark plus one more character, so ",p
     * foo" yields "foo". The end of input is detected through ready() rather than a null line.
     */
    public static HashMap<String, BlackWordEntry> readEntries(BufferedReader in) throws IOException
    {
        HashMap<String, BlackWordEntry> words = new HashMap<>();
        String line = null;
        BlackWordEntry currentWord = null;
        // If the reader is not ready at the start, the reader is closed and an empty map is
        // returned.
        if (in.ready())
            line = in.readLine();
        if (null == line)
        {
            in.close();
            return words;
        }
        if (line.startsWith(BlackWordEntry.ENTRY_MARK))
        {
            line = line.substring(1, line.length());
            currentWord = new BlackWordEntry(line);
            // A file holding only one entry line returns that entry alone.
            if (!in.ready())
            {
                words.put(currentWord.word, currentWord);
                return words;
            }
        }
        line = in.readLine();
        // cont turns false once the last line has been applied.
        boolean cont = true;
        while (cont)
        {
            ArrayList<String> preList = new ArrayList<String>();
            // Each pass reads prefixes, then suffixes, then pairs; the outer loop repeats, so
            // groups of lines may alternate within one entry.
            while (line.startsWith(BlackWordEntry.PREFIX_MARK) && cont)
            {
                preList.add(line.substring(BlackWordEntry.PREFIX_MARK.length() + 1, line.length()));
                if (in.ready())
                    line = in.readLine();
                else
                    cont = false;
            }
            currentWord.prefixes.addAll(preList);
            
            ArrayList<String> sufList = new ArrayList<String>();
            while (line.startsWith(BlackWordEntry.SUFFIX_MARK) && cont)
            {
                sufList.add(line.substring(BlackWordEntry.SUFFIX_MARK.length() + 1, line.length()));
                if (in.ready())
                    line = in.readLine();
                else
                    cont = false;
            }
            currentWord.suffixes.addAll(sufList);
            
            ArrayList<String[]> cList = new ArrayList<String[]>();
            while (line.startsWith(BlackWordEntry.PAIR_MARK) && cont)
            {
                String[] pair = line.substring(BlackWordEntry.PAIR_MARK.length() + 1, line.length())
                                    .split(BlackWordEntry.PAIR_SEPARATOR);
                cList.add(pair);
                if (in.ready())
                    line = in.readLine();
                else
                    cont = false;
            }
            currentWord.pairs.addAll(cList);
            
            // A new entry line stores the finished entry first. Consecutive entry lines are each
            // stored with no exceptions.
            if (line.startsWith(BlackWordEntry.ENTRY_MARK))
            {
                words.put(currentWord.word, currentWord);
                
                line = line.substring(1, line.length());
                currentWord = new BlackWordEntry(line);
                
                if (in.ready())
                {
                    line = in.readLine();
                    cont = true;
                    while (line.startsWith(BlackWordEntry.ENTRY_MARK) && cont)
                    {
                        words.put(currentWord.word, currentWord);
                        line = line.substring(1, line.length());
                        currentWord = new BlackWordEntry(line);
                        if (in.ready())
                            line = in.readLine();
                        else
                            cont = false;
                    }
                }
                else
                    cont = false;
            }
            else if (!line.startsWith(BlackWordEntry.PREFIX_MARK)
                && !line.startsWith(BlackWordEntry.SUFFIX_MARK)
                && !line.startsWith(BlackWordEntry.PAIR_MARK))
            {
                // A line with no mark is skipped; the exceptions read so far stay with the entry.
                if (in.ready())
                    line = in.readLine();
                else
                    cont = false;
            }
        }
        // Stores the last entry; the reader is closed here, and so is the stream beneath it.
        words.put(currentWord.word, currentWord);
        in.close();
        return words;
    }
}
