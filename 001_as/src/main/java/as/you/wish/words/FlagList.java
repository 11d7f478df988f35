package as.you.wish.words;

import java.util.ArrayList;
import java.util.List;

public class FlagList
{
    private List<Boolean> bits = new ArrayList<Boolean>();

    public FlagList()
    {
    }
    
    public FlagList(FlagList flagList)
    {
        this();
        // Copies the elements, so the two lists change independently afterwards.
        bits.addAll(flagList.getBits());
    }
    
    public List<Boolean> getBits()
    {
        return bits;
    }

    public void setBits(List<Boolean> bits)
    {
        // The list is stored as given. getBits also returns the live list.
        this.bits = bits;
    }

    public int size()
    {
        return bits.size();
    }
    
    public boolean isEmpty()
    {
        return bits.isEmpty();
    }
    
    public void appendBit(Boolean value)
    {
        bits.add(value);
    }
    
    public Boolean getBit(int i)
    {
        return bits.get(i);
    }
    
    public void insertBit(int index, boolean value)
    {
        bits.add(index, value);
    }
    
    public boolean isAllFalse()
    {
        for (Boolean b : bits)
        {
            // A null element would throw NullPointerException on unboxing.
            if (b)
                return false;
        }
        
        return true;
    }
    
    public String toString()
    {
        int i = 0;
        String s = "";
        // Bit i is labelled with the i-th key of MimeTypes.EXTENSION_GROUPS in its iteration order. There
        // must be at least as many bits as keys, or getBit fails.
        for (String item : MimeTypes.EXTENSION_GROUPS.keySet())
        {
            s+= item + " : " + getBit(i++);
        }
        return s;
    }
}
