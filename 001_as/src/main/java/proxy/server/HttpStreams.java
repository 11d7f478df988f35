/*
 * Moves HTTP messages between sockets and streams, using the header to decide how much body
 * follows. readLine splits raw bytes into lines, and readHeaders gathers them up to the blank
 * line. relayMessage parses that header and has copyBody copy a chunked, length-bounded or
 * unbounded body. exchange and readMessage wrap relayMessage for a socket or an in-memory buffer.
 * Failures during the body copy are logged, and the byte count so far is returned instead of an
 * exception.
 */
package proxy.server;

import as.you.wish.util.Logger;
import as.you.wish.f.g.HttpHeaderBuffer;
import as.you.wish.f.g.HttpResponse;
import as.you.wish.core.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

public class HttpStreams {
	/**
	 * The last five bytes of a chunked body: the zero-size chunk followed by the empty trailer
	 * line.
	 */
	public static final byte[] CHUNK_END = "0\r\n\r\n".getBytes();

	/**
	 * Shared array that the app.home codecs return as their signal value.
	 */
	public static final byte[] DELEGATE_MARKER = "GET body and header from Delegate".getBytes();

	/**
	 * Empty array compared by identity in readHeaders, so a read failure can be told apart from a
	 * genuine blank line, which also has length 0.
	 */
	private static final byte[] READ_ERROR = new byte[0];

	/**
	 * Returns the request length plus the relayed header and body bytes. Closing the buffered
	 * streams closes the socket's streams and therefore the socket itself.
	 */
	public static int exchange(Socket socket, int socketTimeout_ms, byte[] data, OutputStream out, boolean receiveHeaderOnly) throws IOException {
		int count = 0;
		if (socket != null) {
			socket.setSoTimeout(socketTimeout_ms);
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			try {
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				try {
					// Send HTTP request and get the reply
					bos.write(data, 0, data.length);
					count += data.length;
					bos.flush();
					// receiveHeaderOnly only turns off forced copying; a body announced by
					// chunking or a content length is still copied.
					count += relayMessage(in, out, null, !receiveHeaderOnly);
				} finally {
					bos.close();
				}
			} finally {
				in.close();
			}
		}
		return count;
	}

	/**
	 * The streams are left open because closing either one would close the socket; the caller
	 * reads the reply from the returned stream. A null socket gives null.
	 */
	public static BufferedInputStream sendAndOpen(Socket socket, int socketTimeout_ms, byte[] data) throws IOException {
		if (socket != null) {
			socket.setSoTimeout(socketTimeout_ms);
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			// Send HTTP request; the caller reads the reply
			bos.write(data, 0, data.length);
			bos.flush();
			return in;
		}
		return null;
	}

	public static byte[] readHeaders(InputStream in) throws IOException {
		// Get the HTTP header
		ByteArrayOutputStream header_bos = new ByteArrayOutputStream();
		byte[] b = null;
		// The loop stops at end of stream (null), at the blank line ending the header, or at
		// READ_ERROR, which also has length 0.
		while ((b = readLine(in)) != null && b.length > 0) {
			header_bos.write(b);
			header_bos.write(HttpHeaderBuffer.LINE_END_BYTES);
		}
		if (b == READ_ERROR)
			throw new IOException("Incomplete HTTP header");
		// The terminating blank line is written back so the result ends with an empty line; if the
		// stream ended first, no terminator is added and a warning is logged.
		if (b != null)
			header_bos.write(HttpHeaderBuffer.LINE_END_BYTES);
		else if (Logger.isWarningEnabled())
			Logger.warning("Got an empty HTTP header as response");
		return header_bos.toByteArray();
	}

	public static byte[] readBody(InputStream in, long in_contentLength, boolean isChunkMode) {
		ByteArrayOutputStream body_bos = new ByteArrayOutputStream();
		copyBody(in, body_bos, in_contentLength, isChunkMode);
		byte[] array = body_bos.toByteArray();
		return array;
	}

	public static int copyBody(InputStream in, OutputStream out_data, long in_contentLength, boolean isChunkMode) {
		int totalRead = 0;
		try {
			byte[] buf = new byte[4096];
			byte[] tail = new byte[CHUNK_END.length];
			int nRead;
			// Get the data
			while ((nRead = in.read(buf, 0, !isChunkMode && in_contentLength > 0 ? (int) Math.min(buf.length, in_contentLength - totalRead) : buf.length)) >= 0) {
				writeLogged(out_data, buf, 0, nRead);
				totalRead += nRead;

				if (isChunkMode) {
					// Shifts at most the last five bytes of this read into a rolling window, which
					// persists across reads, so a terminator split across two reads is still
					// detected.
					for (int i = Math.max(0, nRead - tail.length); i < nRead; i++) {
						System.arraycopy(tail, 1, tail, 0, tail.length - 1);
						tail[tail.length - 1] = buf[i];
					}
					if (Arrays.equals(tail, CHUNK_END))
						break;
				} else if (in_contentLength > 0) {
					// Stops at the exact length, so any bytes that follow on the connection stay
					// unread.
					if (totalRead >= in_contentLength)
						break;
				}
			}
		} catch (Exception e) {
			// Any exception, including a socket timeout, ends the copy with what was read; the
			// caller sees a short count, not an exception.
			Logger.logExceptionWithMessage(e, "Error getting HTTP body");
		}
		try {
			out_data.flush();
		} catch (IOException ignore) {
			Logger.logException(ignore);
		}
		return totalRead;
	}

	/**
	 * host receives the Host header value; because forceCopyBody is false, a body with neither a
	 * length nor chunking is not read.
	 */
	public static byte[] readMessage(InputStream in, StringBuffer host) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		relayMessage(in, bos, host, false);
		byte[] response = bos.toByteArray();
		return response;
	}

	/**
	 * Copies an HTTP message from in to out: the header, then the body when
	 * one is announced.
	 * 
	 * @param host
	 *            receives the value of the Host header when not null
	 * @param forceCopyBody
	 *            copy the body even when neither chunked encoding nor a
	 *            content length is announced
	 */
	private static int relayMessage(InputStream in, OutputStream out, StringBuffer host, boolean forceCopyBody) {
		byte[] headerBytes = null;
		int totalCount = 0;
		try {
			headerBytes = readHeaders(in);
			if (headerBytes.length > 0) {
				HttpResponse reply = new HttpResponse(headerBytes, 0, headerBytes.length);

				if (host != null && reply.getHeader("host") != null)
					host.append(reply.getHeader("host"));

				boolean isChunkMode = false;

				long in_contentLength = -1;
				String contentLength = reply.getHeader("content-length");
				if (contentLength != null) {
					in_contentLength = Long.parseLong(contentLength);
				}

				String isChunk = reply.getHeader("transfer-encoding");
				if (isChunk != null)
					isChunkMode = isChunk.equalsIgnoreCase("chunked");

				out.write(headerBytes);
				out.flush();

				// Without chunking or a positive length, only the header is relayed unless copying
				// is forced; forced copying then reads until end of stream, since the length is
				// -1.
				if (!isChunkMode && in_contentLength <= 0 && !forceCopyBody)
					return headerBytes.length;

				if (reply.hasBody()) {
					totalCount = copyBody(in, out, in_contentLength, isChunkMode);
				}
			}
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Error getting HTTP data");
		}
		try {
			out.flush();
		} catch (Exception ignore) {
		}
		// The header length is counted whether or not a body followed.
		return (headerBytes == null ? 0 : headerBytes.length) + totalCount;
	}

	/**
	 * Returns null only when the stream is already at its end before any byte; the terminator is
	 * not included. mark and reset require a stream that supports marking, such as
	 * BufferedInputStream.
	 */
	private static byte[] readLine(InputStream in) {
		// A line ends with \n, \r, \r\n or a NUL byte

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {

			int c;

			in.mark(1);
			if ((c = in.read()) == -1)
				return null;

			in.reset();

			while ((c = in.read()) >= 0) {
				if (c == 0)
					break;
				else if (c == '\n')
					break;
				else if (c == '\r')
					break;

				bos.write(c);
			}
			// Skip the \n of a \r\n pair
			if (c == '\r') {
				in.mark(1);
				if (in.read() != '\n')
					in.reset();
			}
		} catch (SocketException socketError) {
			Logger.warning("Socket read error: " + socketError.getMessage());
			return READ_ERROR;
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Error getting header");
			return READ_ERROR;
		}

		byte[] array = bos.toByteArray();

		return array;
	}

	public static int write(OutputStream from, byte[] data) throws IOException {
		return writeFrom(from, data, data.length);
	}

	public static int writeFrom(OutputStream from, byte[] data, int length) throws IOException {
		return writeLogged(from, data, 0, length);
	}

	/**
	 * The verbose branch copies only the written range for printing; the method returns length
	 * after the write succeeds.
	 */
	public static int writeLogged(OutputStream from, byte[] data, int offset, int length) throws IOException {
		if (Logger.isVerboseEnabled()) {
			try {
				byte[] buf = new byte[length];
				System.arraycopy(data, offset, buf, 0, length);
				Logger.verbose("Writing " + length + " bytes from " + offset + ": \"" + as.you.wish.f.f.ServerClock.toPrintable(buf) + "\"");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		from.write(data, offset, length);
		return length;
	}
}
