package as.you.wish.words;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A (String : int) container for counting, saving, sorting and retrieving words and
 * their associated integer. 
 */
public class WordCounter implements Iterable<String>
{
    /**
     * compareTo orders by descending value. For example, comparing 5 with 3 gives 3 - 5 = -2, so 5
     * sorts first.
     */
    public static class Count implements Comparable<Count>
    {
        public int value;
        
        public Count()
        {
            this(0);
        }
        
        public Count(int value)
        {
            this.value = value;
        }
        
        /**
         * Each mutator returns the value after the change.
         */
        public int add(int amount)
        {
            return this.value+= amount;
        }
        
        public int subtract(int amount)
        {
            return this.value-= amount;
        }
        
        public int increment()
        {
            return ++this.value;
        }
        
        public int decrement()
        {
            return --this.value;
        }
        
        public int getValue()
        {
            return value;
        }
        
        public void setValue(int value)
        {
            this.value = value;
        }
        
        public int compareTo(Count o)
        {
            return o.value - this.value;
        }
        
        public String toString()
        {
            return String.valueOf(this.value);
        }
    }
    
    protected HashMap<String,Count> counts = new HashMap<String,Count>();
    
    /**
     * mergeCounts ignores SET_ONE. combine treats ADD_MISSING or any unknown value as "keep this
     * container's count".
     */
    public static final int SUM = 0;
    public static final int ADD_MISSING = 1; 
    public static final int REPLACE = 2;
    public static final int SET_ONE = 3;

    public String toString()
    {   
        return size()+" words";
    }
    
    /**
     * Puts the given word into the container with the given count.
     * Putting the same word multiple times overwrites the count. 
     * @param word the word to be saved.
     * @param count the count associated with the given word.
     */
    public void putCount(String word, int count)
    {
        counts.put(word, new Count(count));
    }
    
    /**
     * Gets the value associated with the given word or -1 if the word could not
     * be found. 
     * @param word the word to be tested for containment.
     * @return the value associated with the given word or -1
     */
    public int getCount(String word)
    {
        // Counts may be negative, so a stored -1 looks the same as an absent word; use
        // containsWord to tell them apart.
        Count c = counts.get(word);
        if (null != c)
        {
            return c.getValue();
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * If containing the given word, sets the given value as the
     * associated value. If not containing the given word, adds
     * it to the container.
     * @param word the word to be saved and assigned to the given count.
     * @param count the count to be assigned to the given word.
     */
    public void setCount(String word, int count)
    {
        Count c = counts.get(word);
        if (null != c)
        {
            c.setValue(count);
        }
        else
        {
            putCount(word, count);
        }
    }
    
    /**
     * Increments the value belonging to the given word. If the word could not
     * be found in this container -1 will be returned.
     * @param word the word belonging to the value to increment. 
     * @return the incremented value.
     */
    public int incrementCount(String word)
    {
        Count c = counts.get(word);
        if (null != c)
        {
            // An absent word is not added; -1 is returned instead.
            return c.increment();
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Decrements the value belonging to the given word. If the word could not
     * be found in this container -1 will be returned.
     * @param word the word belonging to the value to decrement. 
     * @return the decremented value.
     */
    public int decrementCount(String word)
    {
        Count c = counts.get(word);
        if (null != c)
        {
            return c.decrement();
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Adds the given amount to the associated count of word.
     * If the word could not be found, it will be put in the map
     * with the given amount as its (new) count.
     *
     * @param word the word whose count is changed.
     * @param amount may be negative.
     * @return the new count associated with the given word.
     */
    public int addCount(String word, int amount)
    {
        Count c = counts.get(word);
        if (null != c)
        {
            return c.add(amount);
        }
        else
        {
            // A new word starts at amount. For example, addCount("a", 3) on an empty counter
            // yields 3.
            putCount(word, amount);
            return amount;
        }
    }
    
    /**
     * Adds the given amount to the associated count of word.
     * If the word could not be found, nothing will happen and -1 is returned.
     *
     * @param word the word to be tested for containment.
     * @param amount may be negative.
     * @return the new count associated with the given word or -1.
     */
    public int addIfPresent(String word, int amount)
    {
        Count c = counts.get(word);
        if (null != c)
        {
            return c.add(amount);
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Removes the given word from this container and its associated
     * count with it.
     * @param word the word to be removed.
     */
    public void removeWord(String word)
    {
        counts.remove(word);
    }
    
    /**
     * Checks if the given word is contained in this container.
     * @param word to be searched.
     * @return whether the given word is contained in this container.
     */
    public boolean containsWord(String word)
    {
        return counts.containsKey(word);
    }
    
    public Iterator<String> iterator()
    {
        return counts.keySet().iterator();
    }
    
    /**
     * Iterates over all words and counts this container holds. 
     * @return a Iterator over all (String : Count) entries.
     */
    public Iterator<Entry<String,Count>> entryIterator()
    {
        return counts.entrySet().iterator();
    }
    
    /**
     * 
     * @return the amount of words this container contains.
     */
    public int size()
    {
        return counts.size();
    }
    
    /**
     * 
     * @return the total sum of all saved counts.
     */
    public int total()
    {
        int total = 0;
        for (Count c : counts.values())
        {
            total+= c.value;
        }
        return total;
    }
    
    /**
     * Do not modify the word collection directly.
     * Modify it via {@link #rename(String,String)} and {@link #removeWord(String)} instead.
     * @return all words of this container. 
     */
    public Set<String> words()
    {
        // This is a live view: removing from it removes the word and its count.
        return counts.keySet();
    }
    
    /**
     * Sorts all words and returns all of them.
     * Use {@link #words()} in order to avoid sorting.
     * @return all words sorted alphabetically and in ascending order.
     */
    public String[] sortedWords()
    {
        String[] sorted = new String[counts.size()];
        sorted = counts.keySet().toArray(sorted);
        Arrays.sort(sorted);
        return sorted;
    }
    
    /**
     * Highest count first, via Count.compareTo. Arrays.sort is stable, so ties keep the key set's
     * hash order.
     */
    public String[] wordsByCount()
    {
        String[] sorted = new String[counts.size()];
        sorted = counts.keySet().toArray(sorted);
        Arrays.sort(sorted, new Comparator<String>() {
            public int compare(String w1, String w2)
            {
                return counts.get(w1).compareTo(counts.get(w2));
            }});
        return sorted;
    }
    
    /**
     * Lowest count first; the arguments are swapped relative to wordsByCount.
     */
    public String[] wordsByCountAscending()
    {
        String[] sorted = new String[counts.size()];
        sorted = counts.keySet().toArray(sorted);
        Arrays.sort(sorted, new Comparator<String>() {
            public int compare(String w1, String w2)
            {
                return counts.get(w2).compareTo(counts.get(w1));
            }});
        return sorted;
    }
    
    /**
     * Longer words come first. Words of equal length are ordered by descending count.
     */
    public String[] wordsByLength()
    {
        String[] sorted = new String[counts.size()];
        sorted = counts.keySet().toArray(sorted);
        Arrays.sort(sorted, new Comparator<String>() {
            public int compare(String w1, String w2)
            {
                int lengthCompare = ((Integer)(w2.length())).compareTo(w1.length());
                if (lengthCompare == 0)
                    return counts.get(w1).compareTo(counts.get(w2));
                else
                    return lengthCompare;
            }});
        return sorted;
    }
    
    /**
     * Merges the words from the specified container into this one 
     * depending on the mode: SUM adds the counts, ADD_MISSING only adds
     * words not yet contained and REPLACE overwrites the counts.
     * Other modes leave this container unchanged.
     * 
     * @param cc container whose content will be copied to this container.
     * @param mode how words should or should not be overwritten
     */
    public void mergeCounts(WordCounter cc, int mode)
    {
        for (Entry<String,Count> entry : cc.counts.entrySet())
        {
            String word = entry.getKey();
            int count = entry.getValue().value;
            
            // There is no default branch. REPLACE is last, so it needs no break, but a case added
            // after it would.
            switch (mode)
            {
                case SUM: addCount(word, count);
                    break;
                case ADD_MISSING: if (!counts.containsKey(word))
                        putCount(word, count);
                    break;
                case REPLACE: setCount(word, count);
            }
        }
    }
    
    /**
     * Removes all words which are in the given set. 
     * @param toBeRemoved all words that should be removed from this container.
     */
    public void removeAll(Set<String> toBeRemoved)
    {
        Iterator<String> iter = counts.keySet().iterator();
        while (iter.hasNext())
        {
            if (toBeRemoved.contains(iter.next()))
            {
                iter.remove();
            }
        }
    }
    
    /**
     * Removes all words which are in the given WordCounter.
     * @param wc all words contained in this container will be removed from this container.
     */
    public void removeAll(WordCounter wc)
    {
        removeAll(wc.counts.keySet());
    }
    
    /**
     * Renames the given word to the specified new name and adds its
     * associated count to the new word, if the new word is already contained.
     * @param old renamed word, must be in the container
     * @param name new word name and counts addition candidate
     */
    public void rename(String old, String name)
    {
    	// Renaming a word to itself does nothing, and throws nothing even when the word is absent.
    	if (!old.equals(name))
    	{
	        Count count = counts.remove(old);

	        if (count != null)
	        {
	            Count oldCount = counts.get(name);
	            if (null != oldCount)
	            {
	                // The removed Count is dropped after its value is added to the existing entry.
	                oldCount.add(count.value);
	            }
	            else
	            {
	                // The same Count object moves to the new key.
	                counts.put(name, count);
	            }
	        }
	        else
	        {
	            throw new IllegalArgumentException("Word " + old+ "cannot be found in this container.");
	        }
    	}
    }
    
    /**
     * Returns a new container holding the words contained in both containers.
     * The counts are this container's counts, changed depending on the modus:
     * SUM adds the given container's count, REPLACE takes the given container's
     * count and SET_ONE sets the count to one.
     * 
     * @param wc the container to intersect with.
     * @param modus how the resulting counts are computed
     * @return the intersection of both containers
     */
    public WordCounter combine(WordCounter wc, int modus)
    {
        WordCounter result = new WordCounter();
        
        // Words found only in wc are ignored. The result holds new Count objects, not shared ones.
        for (Entry<String,Count> thisWord : counts.entrySet())
        {
            String word = thisWord.getKey();
            int count = thisWord.getValue().value;
            if (wc.counts.containsKey(word))
            {
                switch(modus)
                {
                    case REPLACE:
                        // containsKey was checked above, so this returns the stored value rather
                        // than -1.
                        count = wc.getCount(word);
                        break;
                    case SUM:
                        count+= wc.getCount(word);
                        break;
                    case SET_ONE:
                        count = 1;
                        break;
                }
                result.putCount(word, count);
            }
        }
        return result;
    }
}
