package as.you.core.home.detection.blacklist;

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
 * Content of blacklisted urls
 */
public class UrlBlacklist
{
    private static final String[] URL_PREFIXES = {"http://www.",
        "https://www.", "http://www3.", "https://www3.", "http://", "https://", "www."};
    /**
     * Stripped in one pass in list order, so several can go and the repeated entries allow a
     * second strip: "x.fr.html" and "x.com.com" both become "x", while "a.co.uk" becomes "a.co"
     * because ".co" is checked before ".uk".
     */
    private static final String[] URL_SUFFIXES = {".html", ".htm", ".php", ".fr",
        ".us", ".org", ".com", ".net", ".fr", ".us", ".com", ".co", ".uk", ".biz", ".info", ".tv",
        ".nl", ".eu", ".it", ".be", ".tv", ".vs", ".ch", ".jp"};

    /** List d'entrées constituant l'arbre */
    protected BlacklistTree tree;
    /** liste de toutes les entrées de la blacklist */
    protected HashMap<String, BlacklistEntry> entries;

    public UrlBlacklist(InputStream in) throws IOException
    {
        try
        {
            // Decoded as UTF-8, unlike loadFromFile, whose FileReader uses the platform default
            // charset.
            this.entries = loadEntries(new BufferedReader(new InputStreamReader(in, "utf-8")));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }

        Set<BlacklistEntry> listEntries = new HashSet<BlacklistEntry>();
        for (BlacklistEntry entry : entries.values())
        {
            listEntries.add(entry);
        }
        // isBlacklisted walks only this tree, never the entries map.
        tree = new BlacklistTree(listEntries);
    }

    /**
     * Loads the blacklist from a file
     * @param fileDirectory
     * @param fileName
     */
    public UrlBlacklist(String fileDirectory, String fileName)
    {
        try
        {
            this.entries = loadFromFile(fileDirectory + fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.entries = new HashMap<String, BlacklistEntry>();
        }
        Set<BlacklistEntry> listEntries = new HashSet<BlacklistEntry>();
        for (BlacklistEntry entry : entries.values())
        {
            listEntries.add(entry);
        }
        tree = new BlacklistTree(listEntries);
    }

    /**
     * Returns true if the url matches any url of the blacklist
     * it parses the tree and test if the url matches any entry in the tree
     */
    public boolean isBlacklisted(String url)
    {
        // A null url is never blacklisted.
        if (null == url) return false;
        url = normalizeUrl(url);

        // Depth-first: the children of an entry that scored 1 go to the front, ahead of its
        // remaining siblings. Children of an entry that scored 0 are skipped, since their keys
        // contain its key and so cannot occur in the url either.
        LinkedList<BlacklistTree> candidates = new LinkedList<BlacklistTree>();
        candidates.addAll(tree.children);
        boolean isProhibited = false;
        while (false == isProhibited && 0 != candidates.size())
        {
            BlacklistTree current = candidates.poll();
            // The walk stops at the first entry scoring 2.
            int testCurrent = current.rootEntry.classify(url);

            // testCurrent = 0 the url doesn't contain the entry
            // testCurrent = 1 the url contains the entry but an exception matched,
            //  its children are tested next
            // testCurrent = 2 the url is prohibited
            if (1 == testCurrent)
            {
                candidates.addAll(0, current.children);
            }
            if (2 == testCurrent)
            {
                isProhibited = true;
            }
        }
        return isProhibited;
    }

    /**
     * Returns the url normalized
     * make the url lowercase
     * remove the ending '/'
     * remove the prefixes http://www. etc.
     * remove the suffixes html,fr,us, etc.
     * replace the encoded accents and remove the query
     * @param url
     * @return the url normalized
     */
    private static String normalizeUrl(String url)
    {
        url = url.toLowerCase();
        // Removes any ending /
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);

        // Removes the prefix http://www.
        for (String prefix : URL_PREFIXES)
        {
            if (url.startsWith(prefix))
                url = url.substring(prefix.length(), url.length());
        }

        // Removes suffixes .html etc.
        for (String suffix : URL_SUFFIXES)
        {
            if (url.endsWith(suffix))
                url = url.substring(0,
                    url.length() - suffix.length());
        }

        // Removes all the accents
        url = url.replace("%C3%A9", "e");
        url = url.replace("%c3%a9", "e");
        url = url.replace("%e9", "e");
        url = url.replace("%c3%a8", "e");
        url = url.replace("%c3%aa", "e");
        url = url.replace("%c3%a2", "a");
        url = url.replace("%c3%a4", "a");
        url = url.replace("%c3%af", "i");

        // The query is cut at the last '?' only after suffix stripping, so "page.php?id=1"
        // normalizes to "page.php".
        if (-1 != url.lastIndexOf("?")) url = url.substring(0, url.lastIndexOf("?"));
        return url;
    }

    public static HashMap<String, BlacklistEntry> loadFromFile(String fileName)
        throws IOException
    {
        final BufferedReader reader = new BufferedReader(new FileReader(fileName));
        HashMap<String, BlacklistEntry> result;
        try
        {
            result = loadEntries(reader);
        }
        finally
        {
            reader.close();
        }
        return result;
    }


    /**
     * Reads the blacklist entries and their exceptions
     * @param reader
     * @return the entries by key
     * @throws IOException
     */
    public static HashMap<String, BlacklistEntry> loadEntries(BufferedReader reader) throws IOException
    {
        // A "#" line gives a key; the ",p", ",s" and ",c" lines after it, in that order, are its
        // prefix, suffix and pair exceptions. A repeated key replaces the earlier entry in the
        // map.
        final HashMap<String, BlacklistEntry> blackWordlist = new HashMap<String, BlacklistEntry>();
        String line = null, entryKey;
        BlacklistEntry currentEntry = null;

        // On skip le premier # de la blacklist
        if (hasMore(reader))
        {
            line = reader.readLine();
        }
        if (null == line)
        {
            reader.close();
            return blackWordlist;
        }
        // The first line must start with "#"; the rest of it is the first key.
        if (line.startsWith(BlacklistEntry.COMMENT_PREFIX))
        {
            entryKey = line.substring(1, line.length());
            currentEntry = new BlacklistEntry(entryKey);
            if (!hasMore(reader))
            {
                blackWordlist.put(currentEntry.key, currentEntry);
                return blackWordlist;
            }
        }

        // On lit le texte du précedent bexp avant le #
        line = reader.readLine();
        // canContinue turns false once the last line has been applied.
        boolean canContinue = true;
        while (canContinue)
        {
            canContinue = true;
            // Prefix exception list
            ArrayList<String> prefixExceptionList = new ArrayList<String>();
            while (line.startsWith(BlacklistEntry.PREFIX_TAG) && true == canContinue)
            {
                // One character after the tag is dropped, so ",p x" stores "x".
                prefixExceptionList.add(line.substring(BlacklistEntry.PREFIX_TAG.length() + 1,
                    line.length()));
                if (hasMore(reader))
                    line = reader.readLine();
                else canContinue = false;
            }
            currentEntry.leftExceptions.addAll(prefixExceptionList);
            ArrayList<String> suffixExceptionList = new ArrayList<String>();

            //Suffix exception list
            while (line.startsWith(BlacklistEntry.SUFFIX_TAG) && true == canContinue)
            {
                suffixExceptionList.add(line.substring(BlacklistEntry.SUFFIX_TAG.length() + 1,
                    line.length()));
                if (hasMore(reader))
                    line = reader.readLine();
                else
                    canContinue = false;
            }
            currentEntry.rightExceptions.addAll(suffixExceptionList);
            ArrayList<String[]> textExceptionList = new ArrayList<String[]>();
            while (line.startsWith(BlacklistEntry.CONTAINS_TAG) && true == canContinue)
            {
                textExceptionList.add(line.substring(BlacklistEntry.CONTAINS_TAG.length()
                    + 1, line.length()).split(BlacklistEntry.SEPARATOR));
                if (hasMore(reader))
                    line = reader.readLine();
                else
                    canContinue = false;
            }

            currentEntry.pairExceptions.addAll(textExceptionList);
            ArrayList<String> regexpExceptionList = new ArrayList<String>();

            // Le précédent bexp est traité ces exceptions sont lues
            // et il y a un # donc la liste des exceptions est finie.
            if (line.startsWith(BlacklistEntry.COMMENT_PREFIX))
            {
                // A "#" line ends the exception lists, so the finished entry is stored before the
                // next key is taken.
                blackWordlist.put(currentEntry.key, currentEntry);
                entryKey = line.substring(1, line.length());
                currentEntry = new BlacklistEntry(entryKey);
                if (hasMore(reader))
                {
                    line = reader.readLine();
                    canContinue = true;

                    // On a lu un autre # il y'a donc plusieurs
                    // entrées qui partagent les mêmes exceptions.
                    while (line.startsWith(BlacklistEntry.COMMENT_PREFIX)
                        && true == canContinue)
                    {
                        // Each further "#" line stores the pending entry with empty exception
                        // lists, so only the last key of a run of "#" lines gets the exception
                        // lines that follow.
                        blackWordlist.put(currentEntry.key, currentEntry);
                        entryKey = line.substring(1, line.length());
                        currentEntry = new BlacklistEntry(entryKey);
                        if (hasMore(reader))
                            line = reader.readLine();
                        else
                            canContinue = false;
                    }
                }
                else
                    canContinue = false;
            }
            else if (!line.startsWith(BlacklistEntry.PREFIX_TAG)
                && !line.startsWith(BlacklistEntry.SUFFIX_TAG)
                && !line.startsWith(BlacklistEntry.CONTAINS_TAG))
            {
                // A line with no tag is skipped; the exceptions read so far stay with the entry.
                if (hasMore(reader))
                    line = reader.readLine();
                else
                    canContinue = false;
            }
        }
        // The last entry is stored here, and the reader is closed here for both callers.
        blackWordlist.put(currentEntry.key, currentEntry);
        reader.close();
        return blackWordlist;
    }

    /**
     * True while a character is left to read. ready() only tells whether one is buffered, which a
     * decoding stream may deny before its end. The mark spans two characters because read() also
     * passes the '\n' of a "\r\n" that readLine left.
     */
    private static boolean hasMore(BufferedReader reader) throws IOException
    {
        reader.mark(2);
        boolean more = -1 != reader.read();
        reader.reset();
        return more;
    }

}
