package app.proxy;

import as.you.wish.util.Log;
import as.you.wish.common.util.IOUtils;
import as.you.wish.f.f.HttpUtil;
import as.you.wish.f.g.HeaderParser;
import as.you.wish.f.g.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Read and write HTTP responses from streams.
 * 
 */
public class HttpStreams {

	public static final byte[] CHUNK_TERMINATOR = "0\r\n\r\n".getBytes();
	public static final byte[] DELEGATE_RESPONSE = "GET body and header from Delegate".getBytes();

	/**
	 * Send an HTTP request to the given {@link Socket} and relay the response
	 * to the given {@link OutputStream}.
	 * 
	 * @param socket
	 * @param timeout
	 * @param request
	 * @param responseStream
	 * @param shouldReadFully
	 * @return The number of bytes written.
	 * @throws IOException 
	 */
	public static int sendAndRelay(Socket socket, int timeout, byte[] request, OutputStream responseStream,
			boolean shouldReadFully) throws IOException {
		int n = 0;

		if (socket != null) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;

			socket.setSoTimeout(timeout);

			in = new BufferedInputStream(socket.getInputStream());
			try {
				out = new BufferedOutputStream(socket.getOutputStream());
				try {
					out.write(request, 0, request.length);
					n += request.length;
					out.flush();
					n += relayMessage(in, responseStream, null, !shouldReadFully);
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
		}

		return n;
	}

	/**
	 * Send an HTTP request to the given {@link Socket}.
	 * 
	 * @param socket
	 * @param timeout
	 * @param request
	 * @return The {@link BufferedInputStream} for reading the response.
	 * @throws IOException 
	 */
	public static BufferedInputStream sendRequest(Socket socket, int timeout, byte[] request) throws IOException {
		BufferedInputStream in;
		BufferedOutputStream out;

		if (socket != null) {
			socket.setSoTimeout(timeout);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			out.write(request, 0, request.length);
			out.flush();
		}
		else {
			in = null;
		}

		return in;
	}

	public static byte[] readHeaderBlock(InputStream in) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		byte[] line;

		while ((line = readLine(in)) != null && line.length > 0) {
			bs.write(line);
			bs.write(HeaderParser.CRLF);
		}
		if (line != null) {
			bs.write(HeaderParser.CRLF);
		}
		else {
			if (Log.isWarnEnabled()) {
				Log.warn("Got an empty HTTP header as response");
			}
		}

		return bs.toByteArray();
	}

	public static byte[] readBody(InputStream in, long len, boolean chunked) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		copyBody(in, bs, len, chunked);
		return bs.toByteArray();
	}

	/**
	 * Copy the body of an HTTP message to the given {@link OutputStream}.
	 * 
	 * @param in
	 * @param out
	 * @param len The length limit for the body, if &gt; 0.
	 * @param chunked
	 * @return The number of bytes written.
	 */
	public static int copyBody(InputStream in, OutputStream out, long len, boolean chunked) {
		int n = 0;
		byte[] b = new byte[4096];
		byte[] tail = new byte[CHUNK_TERMINATOR.length];
		int tl = 0;
		int r;

		try {
			while ((r = in.read(b, 0, !chunked && len > 0 ? (int) Math.min(b.length, len - n) : b.length)) >= 0) {
				n += writeBytesRange(out, b, 0, r);

				if (chunked) {
					//
					// If at this point we haven't read the last chunk, we
					// should read again.
					//
					int k = Math.min(r, tail.length);
					int keep = Math.min(tl, tail.length - k);
					System.arraycopy(tail, tl - keep, tail, 0, keep);
					System.arraycopy(b, r - k, tail, keep, k);
					tl = keep + k;
					if (tl < CHUNK_TERMINATOR.length) {
						continue;
					}
					else if (!Arrays.equals(tail, CHUNK_TERMINATOR)) {
						continue;
					}
				}
				else if (len <= 0 || n < len) {
					continue;
				}

				break;
			}
		}
		catch (Exception e) {
			Log.error(e, "Error getting HTTP body");
		}

		try {
			out.flush();
		}
		catch (IOException e) {
			Log.error(e);
		}

		return n;
	}

	public static byte[] readMessage(InputStream in, StringBuffer hostName) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		relayMessage(in, out, hostName, false);

		return out.toByteArray();
	}

	private static int relayMessage(InputStream in, OutputStream out, StringBuffer hostHeader, boolean test) {
		byte[] b = null;
		int hl;
		int n;
		long cl;
		boolean chunked;

		hl = 0;
		n = 0;
		cl = -1;
		try {
			b = readHeaderBlock(in);
			hl = b.length;

			if (hl > 0) {
				HttpResponse msg;
				String s;

				chunked = false;
				msg = new HttpResponse(b, 0, hl);
				if (hostHeader != null && msg.getHeader("host") != null) {
					hostHeader.append(msg.getHeader("host"));
				}

				s = msg.getHeader("content-length");
				if (s != null) {
					cl = Long.parseLong(s);
				}

				s = msg.getHeader("transfer-encoding");
				if (s != null) {
					chunked = s.equalsIgnoreCase("chunked");
				}

				out.write(b);
				out.flush();

				if (chunked || cl > 0 || test) {
					n += hl;
					if (msg.hasBody()) {
						n += copyBody(in, out, cl, chunked);
					}
				}
				else {
					return hl;
				}
			}
		}
		catch (Exception e) {
			Log.error(e, "Error getting HTTP data");
		}

		try {
			out.flush();
		}
		catch (Exception e) {
			// ignore
		}

		return n;
	}

	private static byte[] readLine(InputStream in) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		int r;

		try {
			in.mark(1);

			if (in.read() == -1) {
				return null;
			}

			in.reset();

			while ((r = in.read()) >= 0 && r != 0 && r != '\n' && r != '\r') {
				bs.write(r);
			}

			if (r == '\r') {
				in.mark(1);
				if (in.read() != '\n') {
					in.reset();
				}
			}

		}
		catch (SocketException e) {
			Log.warn("Socket read error: " + e.getMessage());
			throw new IllegalStateException(e);
		}
		catch (Exception e) {
			Log.error(e, "Error getting header");
			throw new IllegalStateException(e);
		}

		return bs.toByteArray();
	}

	/**
	 * Write {@link OutputStream#write(byte[])}, but prints some debugging.
	 * 
	 * @param out
	 * @param b
	 * @return The number of bytes written.
	 * @throws IOException
	 */
	public static int writeBytes(OutputStream out, byte[] b) throws IOException {
		return writeBytesLength(out, b, b.length);
	}

	/**
	 * Write some bytes {@link OutputStream#write(byte[], int, int)}.
	 * 
	 * @see #writeBytes(OutputStream, byte[])
	 */
	public static int writeBytesLength(OutputStream out, byte[] b, int n) throws IOException {
		return writeBytesRange(out, b, 0, n);
	}

	/**
	 * Write some bytes {@link OutputStream#write(byte[], int, int)}.
	 * 
	 * @see #writeBytes(OutputStream, byte[])
	 */
	public static int writeBytesRange(OutputStream out, byte[] b, int off, int len) throws IOException {
		if (Log.isDebugEnabled()) {
			try {
				byte[] dumpArray = new byte[len];
				System.arraycopy(b, off, dumpArray, 0, len);
				Log.debug("Writing " + len + " bytes from " + off + ": \"" + HttpUtil.toPrintable(dumpArray) + "\"");
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		out.write(b, off, len);
		return len;
	}

}
