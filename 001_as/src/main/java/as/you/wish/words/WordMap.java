package as.you.wish.words;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A (String : Flags) container for saving words with one or more bits,
 * and retrieving them along with those bits.
 */
public class WordMap implements Iterable<String> 
{
    /**
     * get hands out the stored Flags object itself, so changes made to it through get change this
     * map.
     */
    private HashMap<String, Flags> entries;
    
    /**
     * Creates a WordMap with an initial capacity of zero.
     */
    public WordMap()
    {
        this(0);
    }
    
    /**
     * Creates a WordMap with the given initial capacity.
     * 
     * @param capacity the initial capacity of the word container.
     */
    public WordMap(int capacity)
    {
        entries = new HashMap<String,Flags>(capacity);
    }
    
    /**
     * Adds the given word if not existing and sets its 'bit'-th bit.
     * 
     * @param word a word that will get its bit enabled
     * @param bit a zero-indexed bit position.
     */
    public void addWord(String word, int bit)
    {
        Flags flags = entries.get(word);
        
        if (null == flags) 
        {
            flags = new Flags();
            entries.put(word, flags);
        }
        
        // Also runs for an existing word, so adding it again with another bit adds to the bits
        // already set.
        flags.setFlag(bit, true);
    }
    
    /**
     * If containing the key, this method retrieves the previous
     * flags belonging to the key and merges them into newWord.
     * @param key a word pointing to flags already in the container
     * @param newWord the Flags the previous entry will be merged into
     */
    public void mergeWordInto(String key, Flags newWord)
    {
        // When the key is absent nothing happens. The stored entry is never replaced.
        Flags oldWord = entries.get(key);
        
        if (null != oldWord) 
        {
            newWord.merge(oldWord);
        }
    }
    
    public int size()
    {
        return entries.size();
    }
    
    public Iterator<String> iterator()
    {
        // Iterates the live key set; remove on this iterator deletes the word and its flags.
        return entries.keySet().iterator();
    }
    
    /**
     * The contained Flags may not be modified.
     * @param word The word associated with those flags.
     * @return The associated flags or null.
     */
    public Flags get(String word)
    {
        return entries.get(word);
    }
    
}
