/*
 * Reverses a per-byte additive key: each byte read from the source has the key subtracted and is
 * wrapped back into 0..255. Bytes written by OffsetOutputStream with the same key therefore come
 * back unchanged.
 */
package as.you.wish.base.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Undo the byte offset added by {@link OffsetOutputStream}.
 * 
 */
public class OffsetInputStream extends InputStream
{
    private InputStream source;
    private byte key;
    
    public OffsetInputStream(InputStream in, byte delta)
    {
        this.source = in;
        this.key = delta;
    }
    
    /**
     * Maps any int to 0..255 modulo 256. For a stored byte 2 and key 5, 2 - 5 = -3, and -3 % 256
     * is still -3, so adding 256 gives 253.
     */
    public static int toUnsignedByte(int value)
    {
        int b = value % 256;
        if (b < 0)
            b = 256 + b;
        return b;
    }

    @Override
    public int read() throws IOException
    {
        int b = source.read();
        return (b == -1) ? -1 : toUnsignedByte(b - key);
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        if (null == b)
            throw new NullPointerException();
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException
    {
        if (null == b)
            throw new NullPointerException();
        // The requested range must fit in b. At end of source the method returns the count already
        // filled, or -1 if nothing was read; a length of 0 returns 0.
        if ((offset + length) <= b.length) {
    		for (int i = 0; i < length; i++) {
    			int x = source.read();
    			if (x == -1) {
    				return (i > 0) ? i : -1;
    			}
    			else {
    				b[offset + i] = (byte)(x - key);
    			}
    		}
    		return length;
        }
        else {
            throw new IndexOutOfBoundsException();
        }
    }

}
