package as.you.wish.f.g;

import as.you.wish.f.Log;

import java.io.UnsupportedEncodingException;

/**
 * Forward-only cursor over buffer[start, limit). Integer.MAX_VALUE in position marks an aborted
 * parse.
 */
public class HeaderParser {

	protected int start;
	protected int limit;
	protected byte[] buffer;
	public int position;
	public static final byte[] CRLF = new byte[] { 13, 10 };
	private static final int NO_INDEX = -1;
	protected String cachedString;

	public HeaderParser(byte[] buffer, int offset, int maxlen) {
		this.buffer = buffer;
		this.position = offset;
		this.start = offset;
		this.limit = offset + maxlen;
	}

	public int remaining() {
		// Never negative, even after abort or skip moves position past limit.
		return position < limit ? limit - position : 0;
	}

	public boolean hasRemaining() {
		return position < limit;
	}

	public boolean isAborted() {
		// Integer.MAX_VALUE marks an aborted parse
		return position == Integer.MAX_VALUE;
	}

	public void skipSpaces() {
		while (position < limit && (buffer[position] == ' ' || buffer[position] == '\t')) {
			position++;
		}
	}

	public void skipLineBreaks() {
		while (position < limit && isLineBreakByte(buffer[position])) {
			position++;
		}
	}

	private boolean isLineBreakByte(byte c) {
		for (byte element : CRLF) {
			if (c == element) {
				return true;
			}
		}
		return false;
	}

	public int indexOf(char c) {
		return indexOf(c, limit);
	}

	public int indexOf(char c, int searchLimit) {
		int i = position;
		while (i < searchLimit) {
			if (buffer[i] == c) {
				return i;
			}
			i++;
		}
		// The loop only exits with i == searchLimit, so a miss always gives NO_INDEX.
		return i == searchLimit ? NO_INDEX : i;
	}

	public int indexOfLineBreak() {
		if (!hasRemaining()) {
			return -1;
		}
		// Starts one byte past position, so a break right at position is not reported. Callers run
		// skipLineBreaks first.
		int i = position + 1;
		// Stops early so that the two-byte comparison at index + 1 stays inside limit.
		int searchlimit = limit - CRLF.length + 1;
		while (i < searchlimit) {
			if (matchesLineBreakAt(i)) {
				return i;
			}
			i++;
		}
		return i == limit ? -1 : i;
	}

	private final boolean matchesLineBreakAt(int index) {
		for (int i = 0; i < CRLF.length; i++) {
			if (buffer[index + i] != CRLF[i]) {
				return false;
			}
		}
		return true;
	}

	public void skip(int nb) {
		// There is no bounds check, so position may pass limit.
		position += nb;
	}

	public void abort(String msg) {
		if (Log.isDebugEnabled()) {
			Log.debug(msg + "\n*********** ABORT ***********.\nCannot parse header: "
					+ new String(buffer, start, limit - start));
		}
		// Integer.MAX_VALUE marks an aborted parse
		position = Integer.MAX_VALUE;
	}

	public String readAscii(int end) {
		// Returns null when end lies before position, and "" when they are equal.
		if (position < end) {
			try {
				return new String(buffer, position, end - position, "ASCII");
			} catch (UnsupportedEncodingException ex) {
				Log.error(ex);
				return null;
			}
		} else if (position == end) {
			return "";
		} else {
			return null;
		}
	}

	/**
	 * Cached HTTP header.
	 */
	@Override
	public String toString() {
		if (cachedString != null) {
			return cachedString;
		}
		synchronized (this) {
			if (cachedString == null) {
				cachedString = new String(buffer, start, limit - start);
			}
		}
		return cachedString;
	}
}
