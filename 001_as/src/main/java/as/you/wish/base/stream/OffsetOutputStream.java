/*
 * Adds a fixed byte key to every byte and forwards it, one byte at a time, to the wrapped stream;
 * flush and close pass straight through.
 */
package as.you.wish.base.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple byte offset scrambler.
 * 
 */
public class OffsetOutputStream extends OutputStream
{
    private OutputStream out;
    private byte key;
    
    public OffsetOutputStream(OutputStream out, byte key)
    {
        this.out = out;
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException
    {
        // The sum can go above 255 or below 0, but OutputStream.write(int) keeps only the low
        // eight bits, so 253 + 5 = 258 goes out as 2.
        out.write(b + key);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        if (null == b)
            throw new NullPointerException();
        int len = b.length;
        write(b, 0, len);
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
    	if (b == null || (offset + length) > b.length)
    		throw new NullPointerException();

    	// Array writes go through write(int) so that each byte gets the key added.
    	for (int i = offset; i < offset + length; i++) {
    		write(b[i]);
    	}
    }

    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        out.close();
    }

}
