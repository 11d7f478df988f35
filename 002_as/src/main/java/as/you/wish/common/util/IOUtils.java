package as.you.wish.common.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	
	public static final byte[] CRLF = new byte[] {'\r', '\n'};
	
	/**	
	 * Utility method to copy one stream to another.	It closes the passed input stream
	 * and flushes the outputstream. Data is copied starting from the current position of the input stream
	 * 
	 * @param is
	 *            data inputstream
	 * @param os
	 *            data outputstream
	 * @return number of copied bytes
	 * 
	 * @throws IOException
	 *             if any problem occurs
	 */	
	public static int copy(final InputStream is,
								 final OutputStream os)
		throws IOException
	{
		return copy(is, os, false);
	}

	/**	
	 * Utility method to copy one stream to another.	It closes the passed input stream
	 * and flushes the outputstream. Data is copied starting from the current position of the input stream
	 * 
	 * @param is data inputstream
	 * @param os data outputstream
	 * 
	 * @return number of copied bytes
	 * @throws IOException if any problem occurs
	 */	
	public static int copy(final InputStream is,
								 final OutputStream os,
								 final boolean nullTerminate)
		throws IOException
	{
		// Only the input is checked for null. The input is closed here, but the output is only
		// flushed and stays open for the caller.
		if (null == is)
		{
			throw new IllegalArgumentException("Invalid Input stream");
		}

		int totalBytes = 0;

		final byte[] b = new byte[512];
		int read;

		while ((read = is.read(b)) >= 0)
		{
			totalBytes += read;

			os.write(b, 0x00, read);
		}

		// The terminator byte is counted in the result, so 5 copied bytes return 6.
		if (nullTerminate)
		{
			++totalBytes;

			os.write(0x00);
		}

		is.close();

		os.flush();		

		return totalBytes;
	}

	/**	
	 * Utility method to copy one stream to another.	It closes the passed input stream
	 * and flushes the outputstream. Data is copied starting from the current position of the input stream
	 * 
	 * @param is data inputstream
	 * @param os data outputstream
	 * 
	 * @return number of copied bytes
	 * @throws IOException if any problem occurs
	 */	
	public static int copyLimited(final InputStream is,
										final OutputStream os,
										final boolean nullTerminate,
										final int limit)
		throws IOException
	{
		if (null == is)
		{
			throw new IllegalArgumentException("Invalid Input stream");
		}

		int totalBytes = 0;

		final byte[] b = new byte[512];
		int read;

		while (totalBytes < limit && (read = is.read(b, 0x00, Math.min(b.length, limit - totalBytes))) >= 0)
		{
			totalBytes += read;

			os.write(b, 0x00, read);
		}

		// As in copy(), the terminator is included in the returned count.
		if (nullTerminate)
		{
			++totalBytes;

			os.write(0x00);
		}

		is.close();

		os.flush();		

		return totalBytes;
	}

	public static int copy(final String src, final OutputStream os) throws IOException
	{
		return copy(src, os, false);
	}

	/**	
	 * Utility method to copy the content of a file to a stream.
	 * 
	 * @param src
	 *            source file path
	 * @param os
	 *            data outputstream
	 * @return number of copied bytes
	 * @throws IOException
	 *                if any problem occurs
	 */
	public static int copy(final String src, final OutputStream os, final boolean nullTerminate)
		throws IOException
	{
		// Throws FileNotFoundException before any copying if the path cannot be opened.
		final FileInputStream is = new FileInputStream(src);
		int copied;

		try	{copied = copy(is, os, nullTerminate);}
		finally	{is.close();}

		return copied;
	}
	
	public static int copyLimited(final String src, final OutputStream os, final boolean nullTerminate, final int limit)
	throws IOException
{
	final FileInputStream is = new FileInputStream(src);
	int copied;

	try	{copied = copyLimited(is, os, nullTerminate, limit);}
	finally	{is.close();}

	return copied;
}

	public static int copy(final File src, final OutputStream os) throws IOException
	{
		return copy(src, os, false);
	}

	/**	
	 * Utility method to copy the content of a file to a stream.
	 * 
	 * @param src
	 *            source file
	 * @param os
	 *            data outputstream
	 * @return number of copied bytes
	 * @throws IOException
	 *                if any problem occurs
	 */
	public static int copy(final File src, final OutputStream os, final boolean nullTerminate)
		throws IOException
	{
		final FileInputStream is = new FileInputStream(src);
		int copied;

		try	{copied = copy(is, os, nullTerminate);}
		finally	{is.close();}

		return copied;
	}

	/**
	 * Utility method read bytes from provided stream to byte array. It closes
	 * the passed input stream after operation.
	 * 
	 * @param is
	 *            data inputstream
	 * 
	 * @return store byte array
	 * @throws IOException
	 *                exception happened during I/O process occured
	 */
	public static byte[] toByteArray(final InputStream is) throws IOException
	{
		return toByteArray(is, false);
	}

	/**
	 * Utility method read bytes from provided stream to byte array. It closes
	 * the passed input stream after operation.
	 * 
	 * @param is data inputstream
	 * 
	 * @return store byte array
	 * @throws IOException exception happened during I/O process occurred
	 */
	public static byte[] toByteArray(final InputStream is,
												final boolean nullTerminate) throws IOException
	{
		// The stream is closed by copy(), so callers must not reuse it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		copy(is, baos, nullTerminate);

		return baos.toByteArray();
	}
	
	/**	
	 * Utility method to read byte array from file
	 * 
	 * @param src data source file
	 * 
	 * @return data byte array
	 * @throws IOException if exception happened during I/O process occurred
	 */
	public static byte[] toByteArray(final String src) throws IOException	
	{
		return toByteArray(src, false);
	}

	public static byte[] toByteArray(final File src) throws IOException
	{
		return toByteArray(src, false);
	}

	/**	
	 * Utility method to read byte array from file
	 * 
	 * @param src data source file
	 * 
	 * @return data byte array
	 * @throws IOException if exception happened during I/O process occurred
	 */
	public static byte[] toByteArray(final String src, final boolean nullTerminate) throws IOException
	{
		final FileInputStream is = new FileInputStream(src);
		byte[] b;

		try	{b = toByteArray(is, nullTerminate);}
		finally	{is.close();}
		
		return b;
	}

	public static byte[] toByteArray(final File src, final boolean nullTerminate) throws IOException
	{
		final FileInputStream is = new FileInputStream(src);
		byte[] b;

		try	{b = toByteArray(is, nullTerminate);}
		finally	{is.close();}
		
		return b;
	}

	public static int readInt(final InputStream is) throws IOException
	{
		int ch1 = is.read();
		int ch2 = is.read();
		int ch3 = is.read();
		int ch4 = is.read();

		// InputStream.read() returns 0..255 or -1, so the OR is negative only if at least one read
		// hit end of stream.
		if ((ch1 | ch2 | ch3 | ch4) < 0)	throw new EOFException();

		// Big-endian: bytes 00 00 01 02 give 258.
		return (((ch1 << 0x18) + (ch2 << 0x10) + (ch3 << 0x08) + (ch4 << 0)));
	}

	public static void writeInt(final OutputStream os, final int i) throws IOException
	{
		// High byte first, the inverse of readInt(): 258 writes 00 00 01 02.
		os.write((i >>> 0x18) & 0xFF);
		os.write((i >>> 0x10) & 0xFF);
		os.write((i >>>	0x08) & 0xFF);
		os.write((i >>>	0x00) & 0xFF);
	}
	
	/**
	 * Searches from start to the end of the array.
	 */
	public static int indexOf(byte[] array, byte[] needle, int start)
	{
		return indexOf(array, needle, start, array.length - start);
	}

	/**
	 * Searches array[start, start+len). The caller must keep start+len within the array. An empty
	 * needle or len <= 0 gives -1.
	 */
	public static int indexOf(byte[] array, byte[] needle, int start, int len)
	{
		if ((needle.length > 0) && (len > 0))
		{
			int j;
			// Last index where the needle still fits in the window: start 2, len 10, needle 3
			// gives 9.
			int last = len - needle.length + start;
	
			for (int i = start; i <= last; ++i)	
			{
				for (j=0; (j < needle.length) && (needle[j] == array[i + j]); ++j);
	
				if (j == needle.length)	return i;
			}
		}

		return -1;
	}

	public static byte[] replace(byte[] array, byte[] needle, byte[] replacement, int start)
	{
		return replace(array, needle, replacement, start, array.length - start);
	}

	/**
	 * Returns the same array instance when any argument is null or there is no match. Otherwise it
	 * returns a new array. Any failure surfaces as IllegalArgumentException.
	 */
	public static byte[] replace(byte[] array, byte[] needle, byte[] replacement, int start , int len)
	{
		byte[] a = array;

		if ((array != null) && (needle != null) && (replacement != null))
		{
			try	
			{
				int i = indexOf(array, needle, start, len);
	
				if (0 <= i)	
				{
					int j;
					int last = len - needle.length + start;
		
					ByteArrayOutputStream os = new ByteArrayOutputStream(array.length);
		
					os.write(array, start, i - start);
					os.write(replacement, 0, replacement.length);
		
					for (j = indexOf(array, needle, i + needle.length, start + len - i - needle.length) ;
						 (0 <= j) && (j <= last) ;
						  i = j, j = indexOf(array, needle, i + needle.length, start + len - i - needle.length))
		
					{
						os.write(array, i + needle.length, j - i - needle.length);
						os.write(replacement, 0, replacement.length);
					}
		
					// With no later match, the tail is copied from just after match i.
					if (j < 0)	j = i;
					
					os.write(array, j + needle.length, array.length - j - needle.length);
		
					a = os.toByteArray();
				}
			}
			catch (Exception e)	{throw new IllegalArgumentException("IOUtils replace() function failed");}
		}

		return a;
	}

	/**
	 * Produces HTTP/1.1 chunked transfer coding. Five bytes with max 4 give "4" CRLF, 4 bytes,
	 * CRLF, "1" CRLF, 1 byte, CRLF, "0" CRLF CRLF. max must be positive, or a non-empty source
	 * never advances. An empty source yields only the terminator.
	 */
	public static byte[] toHexChunks(byte[] source, int max)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] maxChunkHex = Integer.toHexString(max).getBytes();

		try {
			int written, remaining;

			for (written = 0; written < source.length; written += remaining)
			{
				remaining = Math.min(max, source.length - written);

				if (remaining == max)	os.write(maxChunkHex);
				else					os.write(Integer.toHexString(remaining).getBytes());

				os.write(CRLF);
				os.write(source, written, remaining);
				os.write(CRLF);
			}

			os.write('0');
			os.write(CRLF);
			os.write(CRLF);
		}
		catch (IOException e) {}

		return os.toByteArray();
	}

}
