package as.you.wish.words;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A (String : C) container for saving words and
 * associating any object to the words.
 */
public class WordTable<C> implements Iterable<String>
{
    private HashMap<String,C> map;

    public WordTable()
    {
        this(0);
    }
    
    public WordTable(int capacity)
    {
        map = new HashMap<String,C>(capacity);
    }
    
    public String toString()
    {
        return "Word Container with " + size() + " entries";
    }
    
    /**
     * Associates the given object with the given word.
     */
    public void put(String word, C entryObject)
    {
        // null is accepted as a value. contains then returns true, while remove reports false even
        // though it deletes the entry.
        map.put(word, entryObject);
    }
    
    public boolean contains(String word)
    {
        return map.containsKey(word);
    }
    
    public C get(String word)
    {
        return map.get(word);
    }
    
    public Iterator<String> iterator()
    {
        return map.keySet().iterator();
    }
    
    /**
     * @return All stored word objects.
     */
    public Collection<C> values()
    {
        // This is a live view of the stored objects.
        return map.values();
    }
    
    /**
     * Returns the word keys sorted alphabetically and in ascending order.
     * Use {@link #iterator()} in order to avoid sorting.
     * @return the word keys as sorted array
     */
    public String[] sortedWords()
    {
        String[] sorted = new String[map.size()];
        sorted = map.keySet().toArray(sorted);
        Arrays.sort(sorted);
        return sorted;
    }
    
    /**
     * @return The amount of key-object associations.
     */
    public int size()
    {
        return map.size();
    }
    
    /**
     * @param word the word to be removed
     * @return Whether the given word was saved with a non-null object and removed.
     */
    public boolean remove(String word)
    {
        // Also returns false when the word was stored with a null object.
        return (map.remove(word) != null);
    }
}
