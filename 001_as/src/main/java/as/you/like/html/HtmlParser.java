package as.you.like.html;

import as.you.wish.core.util.HexUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the bytes of an HTML page into a {@link WebDocument}: the words of its text, counted the way
 * {@link HexUtils#countWords(String, as.you.wish.words.WordCounter)} counts them, and the content of
 * its PICS-Label meta tag. Comments, scripts, styles and the tags themselves are left out.
 */
public class HtmlParser {

	private static final Pattern ATTRIBUTE = Pattern.compile(
			"([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+[0-9]*);");

	private static final Map<String, String> ENTITIES = new HashMap<String, String>();

	/**
	 * Combining marks of the accented letter entities, e.g. "eacute" is 'e' with U+0301.
	 */
	private static final Map<String, Character> ACCENTS = new HashMap<String, Character>();

	static {
		ENTITIES.put("amp", "&");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("nbsp", " ");
		ENTITIES.put("laquo", "\u00ab");
		ENTITIES.put("raquo", "\u00bb");
		ENTITIES.put("szlig", "\u00df");
		ENTITIES.put("aelig", "\u00e6");
		ENTITIES.put("AElig", "\u00c6");
		ENTITIES.put("oelig", "\u0153");
		ENTITIES.put("OElig", "\u0152");
		ACCENTS.put("acute", '\u0301');
		ACCENTS.put("grave", '\u0300');
		ACCENTS.put("circ", '\u0302');
		ACCENTS.put("uml", '\u0308');
		ACCENTS.put("tilde", '\u0303');
		ACCENTS.put("cedil", '\u0327');
		ACCENTS.put("ring", '\u030a');
	}

	/**
	 * Parses the first length bytes of a page.
	 *
	 * @param data    the page bytes
	 * @param length  how many of them to read
	 * @param charset the charset name, or null for the one the page names in a meta tag (UTF-8 when
	 *                the bytes are valid UTF-8, ISO-8859-1 otherwise)
	 * @param flags   the parse options of the analysis settings; this parser reads every page the
	 *                same way
	 */
	public static WebDocument parseHtml(byte[] data, int length, String charset, int flags) {
		String page = decode(data, length, charset);
		WebDocument document = new WebDocument();
		StringBuilder text = new StringBuilder(page.length());
		int i = 0;
		int n = page.length();
		while (i < n) {
			int open = page.indexOf('<', i);
			if (open < 0) {
				open = n;
			}
			text.append(page, i, open);
			if (open >= n) {
				break;
			}
			if (page.startsWith("<!--", open)) {
				int end = page.indexOf("-->", open + 4);
				i = end < 0 ? n : end + 3;
				continue;
			}
			int close = tagEnd(page, open + 1);
			String tag = page.substring(open + 1, close);
			String name = tagName(tag);
			i = close < n ? close + 1 : n;
			if (name.equals("script") || name.equals("style")) {
				int end = indexOfIgnoreCase(page, "</" + name, i);
				i = end < 0 ? n : tagEnd(page, end + 2) + 1;
			} else if (name.equals("meta")) {
				Map<String, String> attributes = attributes(tag);
				String equiv = attributes.get("http-equiv");
				if (equiv != null && equiv.equalsIgnoreCase("PICS-Label")) {
					document.picsLabel = attributes.get("content");
				}
			}
			// A tag separates words, as in "one<br>two".
			text.append(' ');
		}
		HexUtils.countWords(decodeEntities(text.toString()), document.getLimit());
		return document;
	}

	private static String decode(byte[] data, int length, String charset) {
		if (charset == null) {
			String head = new String(data, 0, Math.min(length, 2048), StandardCharsets.ISO_8859_1);
			Matcher matcher = CHARSET.matcher(head);
			if (matcher.find() && Charset.isSupported(matcher.group(1))) {
				charset = matcher.group(1);
			}
		}
		if (charset != null) {
			return new String(data, 0, length, Charset.forName(charset));
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, 0, length)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, 0, length, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Returns the index of the '>' that ends the tag begun before from, skipping quoted attribute
	 * values, or the page length when the tag is not closed.
	 */
	private static int tagEnd(String page, int from) {
		char quote = 0;
		for (int i = from; i < page.length(); i++) {
			char c = page.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		return page.length();
	}

	private static String tagName(String tag) {
		int end = 0;
		while (end < tag.length() && (Character.isLetterOrDigit(tag.charAt(end)) || tag.charAt(end) == '-')) {
			end++;
		}
		return tag.substring(0, end).toLowerCase();
	}

	private static int indexOfIgnoreCase(String page, String what, int from) {
		for (int i = from; i + what.length() <= page.length(); i++) {
			if (page.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Attribute names lower-cased, values with their entities decoded.
	 */
	private static Map<String, String> attributes(String tag) {
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher matcher = ATTRIBUTE.matcher(tag);
		while (matcher.find()) {
			String value = matcher.group(2) != null ? matcher.group(2)
					: matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
			attributes.put(matcher.group(1).toLowerCase(), decodeEntities(value));
		}
		return attributes;
	}

	/**
	 * Replaces character references; an unknown name is kept as it stands.
	 */
	private static String decodeEntities(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		Matcher matcher = ENTITY.matcher(text);
		StringBuffer out = new StringBuffer(text.length());
		while (matcher.find()) {
			matcher.appendReplacement(out, Matcher.quoteReplacement(entity(matcher.group(1), matcher.group())));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	private static String entity(String name, String whole) {
		if (name.charAt(0) == '#') {
			try {
				int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : whole;
			} catch (NumberFormatException e) {
				return whole;
			}
		}
		String known = ENTITIES.get(name);
		if (known != null) {
			return known;
		}
		Character accent = name.length() > 1 ? ACCENTS.get(name.substring(1)) : null;
		if (accent != null && Character.isLetter(name.charAt(0))) {
			return Normalizer.normalize(name.substring(0, 1) + accent, Normalizer.Form.NFC);
		}
		return whole;
	}
}
