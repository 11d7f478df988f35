/*
 * A read cursor over the slice [start, end) of a byte array that holds an HTTP header. Callers
 * move position forward with the skip, find and advance methods and take ASCII text with
 * readString, which does not move the cursor. abort acts as a lasting failure flag: it sets
 * position to Integer.MAX_VALUE, after which hasMore is false, remaining is 0 and readString
 * returns null.
 */
package as.you.wish.f.g;

import as.you.wish.util.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Keep track of a byte buffer and its limits, and provide different helper methods to extract
 * strings from it.
 */

public class HttpHeaderBuffer
{
    public static final byte[] LINE_END_BYTES = {13, 10};

    private static final int NOT_FOUND= -1;

    protected int end;

    protected int start;

    /**
     * The header bytes. All string positions are relative to this buffer.
     */
    protected byte[] buffer;

    /**
     * The position in the buffer.
     */
    public int position;

    protected String text;


    /**
     * The third argument is a length, not a position: start 10 with 50 gives position 10 and end
     * 60.
     */
    public HttpHeaderBuffer(byte[] buffer, int start, int position)
    {
        this.buffer = buffer;
        this.position = start;
        this.start = start;
        this.end = start + position;
    }


    /**
     * @return  the number of bytes that are 'remaining' in this buffer: (end - position).
     */
    public int remaining()
    {
        // A cursor past end, after advance or abort, reports 0 rather than a negative count.
        return position < end ? end - position : 0;
    }


    public boolean hasMore()
    {
        return position < end;
    }


    public boolean isAborted()
    {
        return position == Integer.MAX_VALUE;
    }


    public void skipSpaces()
    {
        while (position < end &&
               (buffer[position] == ' ' || buffer[position] == '\t'))
            position++;
    }


    public void skipLineEnd()
    {

        // Any run of CR and LF bytes, in any order, is consumed, so a blank line is skipped
        // together with the line end before it.
        while (position < end && isLineEndByte(buffer[position]))
            position++;
    }


    private boolean isLineEndByte(byte position)
    {
        for (byte lineEndByte : LINE_END_BYTES)
        {
            if (position == lineEndByte)
                return true;
        }
        return false;
    }


    public int indexOf(char chr)
    {
        return indexOf(chr, end);
    }


    public int indexOf(char chr, int maxPos)
    {
        // maxPos is exclusive, and -1 means the character was not found before it.
        int i = position;
        while (i < maxPos && buffer[i] != chr)
            i++;

        return i == maxPos ? NOT_FOUND : i;
    }

    public int findLineEnd()
    {
        if (! hasMore())
            return NOT_FOUND;

        // The search starts one byte after position, and max stops it so that both line-end bytes
        // fit: with end 20, the last candidate is 18, which checks bytes 18 and 19.
        int i = position +1;
        int max= end - LINE_END_BYTES.length +1;
        while (i < max && !matchesLineEndAt(i))
        {
            i++;
        }
        // A match returns the index of the CR, which is the exclusive end of the current line.
        return i >= max ? NOT_FOUND : i;
    }


    /**
     * Return false as soon as two characters do not match.
     */

    private final boolean matchesLineEndAt(int i)
    {
        int lineEndPos= 0;
        while (lineEndPos < LINE_END_BYTES.length &&
               buffer[i + lineEndPos] == LINE_END_BYTES[lineEndPos])
        {
            lineEndPos++;
        }
        return lineEndPos== LINE_END_BYTES.length;
    }


    public void advance(final int length)
    {
        position += length;
    }


    public void abort(String msg)
    {
        if (Logger.isDebugEnabled())
        {
            Logger.warning(msg + "\n" +
                        "*********** ABORT ***********.\n" +
                        "Cannot parse header: " + new String(buffer, start, end -start));
        }
        position = Integer.MAX_VALUE;
    }


    public String readString(int until)
    {
        if (position <until)
        {
            try
            {
                // Bytes from position up to until, exclusive, are decoded as ASCII; until equal to
                // position gives "" and an earlier until gives null.
                return new String(buffer, position, until -position, "ASCII");
            } catch (UnsupportedEncodingException e)
            {
                Logger.logException(e);
                return null;
            }
        }
        else if (position == until)
            return "";

        else
            return null;
    }


    @Override
    public String toString()
    {
        if (text != null)
            return text;

        // The whole slice from start to end is decoded once and cached, whatever the current
        // position is.
        synchronized (this)
        {
            if (text == null)
                text = new String(buffer, start, end - start);
        }
        return text;
    }


}
