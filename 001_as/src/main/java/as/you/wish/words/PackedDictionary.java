package as.you.wish.words;

import as.you.wish.util.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

/**
 * A read-only container of host names loaded from a GZIP-compressed file.
 * The host names are stored in their binary form, one after another in a single
 * byte array, ordered the same way as the comparison algorithm, so that they
 * can be found with a binary search.
 */
public class PackedDictionary
{
    private int wordCount;
    
    /**
     * Holds wordCount + 1 entries; word i occupies data[offsets[i]] up to offsets[i + 1].
     */
    private int[] offsets;
    
    private byte[] data;

    private static PackedDictionary shared;
    
    public PackedDictionary(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);
        try
        {
            load(is);
        }
        finally
        {
            is.close();
        }
    }
    
    public PackedDictionary(InputStream is) throws IOException
    {
        load(is);
    }
    
    private void load(InputStream is) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(is)));
        
        // The header holds a marker int, two ints that are read and ignored, then the word count,
        // the data length, one offset per word, and the data bytes.
        if (in.readInt() != 0xdeedd00d)
            throw new IOException("Invalid file format");
        
        @SuppressWarnings("unused")
        int createdInJavaVersion = in.readInt();
        @SuppressWarnings("unused")
        int createdAt = in.readInt();
        
        wordCount = in.readInt();
        
        // Both counts are bounded before any array is allocated from them.
        if (wordCount <= 0 || wordCount > 5E6)
            throw new IOException("Invalid URL count: " + wordCount);
        
        int length = in.readInt();
        
        if (length <= 0 || length > 2E7)
            throw new IOException("Invalid URL size: " + length);
        
        offsets = new int[wordCount + 1];
        
        for (int i = 0; i < wordCount; i++)
        {
            // Offsets are not checked here; the search relies on them ascending and staying within
            // length.
            offsets[i] = in.readInt();
        }
        
        //Set last entry for a defined endpoint when access via offset[i + 1]
        offsets[wordCount] = length;
        
        data = new byte[length];
        // Throws EOFException if the stream holds fewer than length bytes.
        in.readFully(data);
    }

    public String toString()
    {   
        return this.getClass() +" { count: " + wordCount + " }";
    }
    
    /**
     * Check if the given word is contained in this filter.
     * @param word a url (host)
     * @return whether the given host is contained
     */
    public boolean containsWord(String word)
    {
        try
        {
            // ISO-8859-1 encodes each char as one byte; chars outside that range become '?'.
            return binarySearch(word.getBytes("ISO8859-1"));
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.logException(e);
            return false;
        }
    }
    
    /**
     * Searches for the given key using binary search algorithm.
     * @param key a host represented as byte-array
     * @return true if found, false otherwise
     */
    private boolean binarySearch(byte[] key)
    {
        int imin = 0;
        int imax = wordCount - 1;

        while (imin <= imax)
        {
            // With wordCount at most 5E6, imin + imax cannot overflow.
            int imid = (imin + imax) >> 1;
            int start = offsets[imid];
            int length = offsets[imid + 1] - start;

            // A negative result means the stored word sorts before the key, so the search
            // continues in the upper half.
            int comparison = compareRegion(data, start, length, key);
            if (comparison < 0)
                imin = imid + 1;
            else if (comparison > 0)
                imax = imid - 1;
            else
                return true;
        }
        return false;
    }
    
    /**
     * Compares the two byte regions, one region starting at the
     * given offset and another through the given value.
     *
     * @param data contains the first region beginning at the given index and ending
     *  at the given byte length bound
     * @param s first data offset
     * @param len length of the first region
     * @param value contains the second region
     * @return a negative value, zero or a positive value if the first region is less than,
     *  equal to or greater than the second
     */
    private static int compareRegion(byte[] data, int s, int len, byte[] value)
    {
        int s1 = s;
        int len1 = len;
        byte[] v1 = data;
        byte[] v2 = value;

        int lim = Math.min(len1, v2.length);
        int k = 0;
        while (k < lim) {
            // Bytes compare unsigned: 0xE9 counts as 233, not -23, so it sorts after ASCII. The
            // data must be sorted the same way.
            int c1 = (int) (v1[s1 + k] & 0xff);
            int c2 = (int) (v2[k] & 0xff);
            if (c1 != c2) {
                return c1 - c2;
            }
            k++;
        }
        // When one word is a prefix of the other, the shorter sorts first. For example, "ab"
        // against "abc" gives 2 - 3 = -1.
        return len1 - v2.length;
    }
    
    /**
     * Compare two byte strings lexicographically as unsigned bytes.
     *
     * @param str1 one string to be compared
     * @param str2 the other string to be compared
     * @return a negative value, zero or a positive value depending on comparison result
     */
    public static int compare(byte[] str1, byte[] str2) {
        return compareRegion(str1, 0, str1.length, str2);
    }
    
    public boolean matchesHost(String host)
    {
        if (null == host)
            return false;
        
        if (containsWord(host))
            return true;
        
        // For "a.b.example.com" this tries "b.example.com" and then "example.com", but never the
        // last label on its own.
        String[] domains = host.split("\\.");
        for (int i = 1; i < domains.length - 1; i++)
        {
            StringBuilder sb = new StringBuilder();
            for (int j = i; j < domains.length - 1; j++)
                sb.append(domains[j]).append(".");
            sb.append(domains[domains.length - 1]);
            
            if (containsWord(sb.toString()))
                return true;
        }
        
        return false;
    }

    public static boolean isListed(String host)
    {
        return null != shared && shared.matchesHost(host);
    }
}
