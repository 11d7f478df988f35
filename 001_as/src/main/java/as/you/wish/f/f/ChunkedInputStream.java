package as.you.wish.f.f;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP/1.1 chunked body: each chunk is a hexadecimal size line, the data and a line
 * break; a chunk of size 0 ends the body, and the trailer lines after it are skipped.
 */
public class ChunkedInputStream extends FilterInputStream
{
    private int remaining;

    private boolean finished;

    public ChunkedInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (remaining == 0 && !nextChunk())
            return -1;
        int n = in.read(b, off, Math.min(len, remaining));
        if (n < 0)
            throw new EOFException("Truncated chunk");
        remaining -= n;
        if (remaining == 0)
            readLine();
        return n;
    }

    @Override
    public int available() throws IOException
    {
        return finished ? 0 : Math.min(remaining, in.available());
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    private boolean nextChunk() throws IOException
    {
        if (finished)
            return false;
        String line = readLine();
        int ext = line.indexOf(';');
        try
        {
            remaining = Integer.parseInt((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Invalid chunk size: " + line);
        }
        if (remaining == 0)
        {
            finished = true;
            while (!readLine().isEmpty())
                ;
            return false;
        }
        return true;
    }

    private String readLine() throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
            {
                if (line.length() == 0 && finished)
                    break;
                throw new EOFException("Truncated chunked body");
            }
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
