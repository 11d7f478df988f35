/*
 * Converts between ints, byte arrays and hex or four-character strings, and splits text into
 * words. A word is a maximal run of Character.isLetter characters, found by a private iterator
 * that walks a CharBuffer. countWords drives that iterator, lowercases each word and passes it to
 * a WordCounter with a count of one.
 */
package as.you.wish.core.util;

import as.you.wish.words.WordCounter;

import java.nio.CharBuffer;
import java.util.Iterator;

public class HexUtils {


    public static Iterator<String> words(final String s) {
        return new WordIterator(s);
    }

    /**
     * Pads Integer.toHexString to eight digits after "0x", so 255 gives "0x000000ff". A negative
     * value already has eight digits, so -1 gives "0xffffffff".
     */
    public static String toPaddedHex(final int i) {
        String str = "0x";
        final String iStr = Integer.toHexString(i);
        for (int j = 0; j < 8 - iStr.length(); ++j) {
            str += "0";
        }
        str += iStr;
        return str;
    }

    /**
     * Parses two hex digits per byte with Short.parseShort, so "ff" gives 255, which the byte cast
     * wraps to -1. An odd length is rejected before any parsing.
     */
    public static byte[] fromHex(final String hex) {
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Length must be even");
        }
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            short sh = Short.parseShort(hex.substring(i, i + 2), 16);
            bytes[i / 2] = (byte) sh;
        }
        return bytes;
    }

    public static String toHex(final byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps a negative byte into 0..255, and the leading zero keeps two digits per
            // byte: -1 gives "ff" and 10 gives "0a".
            int hi = bytes[i] & 0xFF;
            if (hi < 16) buffer.append("0");
            buffer.append(Integer.toHexString(hi));
        }
        return buffer.toString();
    }


    public static String toFourChars(final int i) {
        final char[] ch = new char[4];
        // Big-endian: each char holds one byte of i, highest byte first, and fromFourChars
        // reverses this.
        ch[0] = (char) ((i >> 24) & 0xFF);
        ch[1] = (char) ((i >> 16) & 0xFF);
        ch[2] = (char) ((i >> 8) & 0xFF);
        ch[3] = (char) (i & 0xFF);
        return new String(ch);
    }

    public static int fromFourChars(final String s) {
        // Null or any length other than four yields 0, the same result as four zero chars.
        if (null != s && s.length() == 4) {
            int res = 0;
            final char[] ch = s.toCharArray();
            res |= ch[3] & 0xFF;
            res |= (ch[2] << 8) & 0xFF00;
            res |= (ch[1] << 16) & 0xFF0000;
            res |= (ch[0] << 24) & 0xFF000000;
            return res;
        } else {
            return 0;
        }
    }

    public static void countWords(final String str,
                                  final WordCounter wordCounter) {
        if (str != null) {
            final Iterator<String> witer = HexUtils.words(str);
            while (witer.hasNext()) {
                final String s = witer.next().toLowerCase();
                if (s.length() > 0) {
                    wordCounter.addCount(s, 1);
                }
            }
        }
    }

    private static class WordIterator implements Iterator<String> {

        /**
         * The position always rests on the first letter of the next word or at the limit, so
         * hasNext only needs hasRemaining.
         */
        private CharBuffer cBuffer;

        public WordIterator(final String s) {
            cBuffer = CharBuffer.wrap(s);
            skipNonLetters();
        }


        public boolean hasNext() {
            return cBuffer.hasRemaining();
        }

        private void skipNonLetters() {
            while (hasNext() &&
                    !Character.isLetter(cBuffer.get(cBuffer.position()))) {

                cBuffer.position(cBuffer.position() + 1);
            }
        }


        private void skipLetters() {
            while (hasNext() &&
                    Character.isLetter(cBuffer.get(cBuffer.position()))) {
                cBuffer.position(cBuffer.position() + 1);
            }
        }

        public String next() {
            // Marks the word start, skips to its end, then resets to the start because subSequence
            // counts from the current position. For "ab, cd": mark 0, end 2, subSequence(0, 2)
            // gives "ab", then the position moves to 2 and skipping lands on 4.
            cBuffer.mark();
            skipLetters();

            final int len = cBuffer.position();
            cBuffer.reset();
            String s = "";
            try {
                s = cBuffer.subSequence(0, len - cBuffer.position()).toString();
            }
            catch (final IndexOutOfBoundsException ioobe) {
                s = "nothing";
            }
            cBuffer.position(len);
            skipNonLetters();
            return s;
        }

        @Override
        public void remove() {}
    }


}
