package as.you.wish.core.util;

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
     * Copies the content of an input stream to an output stream.
     * <p>
     * This is a raw byte-for-byte copy.
     * <p>
     * After the copy operation, the input stream is closed.
     *
     * @param input input stream to copy
     * @param output output stream
     * @return the number of bytes copied
     * @throws java.io.IOException In case of any IO errors.
     */
    public static int copy(final InputStream input, final OutputStream output)
            throws IOException {
        return copy(input, output, false);
    }


    /**
     * Reads until read returns a negative value and closes the input, but only flushes the output;
     * the caller still owns and closes it. A null output is not checked and fails at the first
     * write.
     */
    public static int copy(final InputStream input,
                           final OutputStream output,
                           final boolean noTerminate)
            throws IOException {
        if (null == input) {
            throw
                    new IllegalArgumentException("Invalid Input stream");
        }
        int total = 0;
        final byte[] buffer = new byte[512];
        int n = 0;
        while ((n = input.read(buffer)) >= 0) {
            total += n;
            output.write(buffer, 0, n);
        }
        if (noTerminate) {
            // The trailing zero byte is counted, so the result is one more than the bytes read: a
            // 10-byte stream returns 11.
            ++total;
            output.write(0);
        }
        // Callers that opened the stream may close it again afterwards; closing an already closed
        // FileInputStream has no effect.
        input.close();
        output.flush();
        return total;
    }

    /**
     * Uses the same loop as the unbounded copy, with the maxBytes test added to its condition and
     * each read capped at the bytes left; the trailing zero, close and flush behave the same way.
     */
    public static int copy(final InputStream input,
                           final OutputStream output,
                           final boolean noTerminate,
                           final int maxBytes)
            throws IOException {
        if (null == input) {
            throw
                    new IllegalArgumentException("Invalid Input stream");
        }
        int total = 0;
        final byte[] buffer = new byte[512];
        int n = 0;
        while (total < maxBytes && (n = input.read(buffer, 0, Math.min(buffer.length, maxBytes - total))) >= 0) {
            total += n;
            output.write(buffer, 0, n);
        }
        if (noTerminate) {
            ++total;
            output.write(0);
        }
        input.close();
        output.flush();
        return total;
    }


    /**
     * @param path path of the file to copy
     * @param output output stream
     * @return the number of bytes copied
     * @throws java.io.IOException In case of any IO errors.
     *
     */
    public static int copy(final String path, final OutputStream output)
            throws IOException {
        return copy(path, output, false);
    }

    /**
     * The stream opened here is closed by the stream copy; the output stays open.
     */
    public static int copy(final String path,
                           final OutputStream output,
                           final boolean noTerminate) throws IOException {
        final FileInputStream fis = new FileInputStream(path);
        try {
            return copy(fis, output, noTerminate);
        } finally {
            fis.close();
        }
    }

    public static int copy(final String path,
                           final OutputStream output,
                           final boolean noTerminate,
                           final int maxBytes)
            throws IOException {
        final FileInputStream fis = new FileInputStream(path);
        try {
            return copy(fis, output, noTerminate, maxBytes);
        } finally {
            fis.close();
        }
    }

    /**
     * Copies the content of a file to the specified output stream.
     * <p>
     * This is a raw byte-for-byte copy.
     *
     * @param path path of the file to copy
     * @param output output stream
     * @return the number of bytes copied
     * @throws java.io.IOException In case of any IO errors.
     *
     */
    public static int copy(final File path, final OutputStream output)
            throws IOException {
        return copy(path, output, false);
    }

    public static int copy(final File path,
                           final OutputStream output,
                           final boolean nullTerminate) throws IOException {
        final FileInputStream fis = new FileInputStream(path);
        try {
            return copy(fis, output, nullTerminate);
        } finally {
            fis.close();
        }
    }

    /**
     * Reads the content of the specified InputStream as a byte array.
     * <p>
     * After the copy operation, the given input stream is closed.
     *
     * @param input stream to be read as bytes
     * @return the bytes contained within the stream
     * @throws java.io.IOException In case of any IO errors.
     *
     */
    public static byte[] toByteArray(final InputStream input)
            throws IOException {
        return toByteArray(input, false);
    }


    /**
     * @param nullTerminate if true add \0 at end of buffer
     * @param input input stream to be read as bytes
     * @return the bytes contained within the stream
     * @throws IOException In case of any IO errors.
     */
    public static byte[] toByteArray(final InputStream input,
                                     final boolean nullTerminate)
            throws IOException {
        // With nullTerminate set, the returned array is one byte longer than the stream and ends
        // in 0.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, nullTerminate);
        return output.toByteArray();
    }


    /**
     * Reads the content of the specified File as a byte array.
     *
     * @param path path of the file to read
     * @return the bytes contained within the file
     * @throws java.io.IOException In case of any IO errors.
     *
     */
    public static byte[] toByteArray(final String path) throws IOException {
        return toByteArray(path, false);
    }


    public static byte[] toByteArray(final File path) throws IOException {
        return toByteArray(path, false);

    }

    /**
     * Reads the content of the specified File as a byte array.
     * <p>
     *
     * @param nullTerminate if true add \0 at end of buffer
     * @throws java.io.IOException In case of any IO errors.
     */
    public static byte[] toByteArray(final String path,
                                     final boolean nullTerminate)
            throws IOException {
        final FileInputStream fis = new FileInputStream(path);
        try {
            return toByteArray(fis, nullTerminate);
        } finally {
            fis.close();
        }
    }


    public static byte[] toByteArray(final File path,
                                     final boolean nullTerminate)
            throws IOException {
        final FileInputStream fis = new FileInputStream(path);
        try {
            return toByteArray(fis, nullTerminate);
        } finally {
            fis.close();
        }
    }

    /**
     * Reads four bytes from the specified InputStream and converts them
     * to a primitive int.
     *
     * @param input input stream
     * @return an int
     * @throws java.io.IOException In case of any IO errors.
     */
    public static int readInt(final InputStream input) throws IOException {
        final int i1 = input.read();
        final int i2 = input.read();
        final int i3 = input.read();
        final int i4 = input.read();
        // Each successful read is 0..255, so the OR is negative only if some read hit end of
        // stream.
        if ((i1 | i2 | i3 | i4) < 0) {
            throw new EOFException();
        }
        // Big-endian: bytes 0x12 0x34 0x56 0x78 give 0x12345678, and a first byte of 0x80 or more
        // gives a negative int.
        return (i1 << 24) + (i2 << 16) + (i3 << 8) + (i4 << 0);
    }


    /**
     * Writes a primitive int to an OutputStream.
     *
     * @param output output stream
     * @param n int to write
     * @throws java.io.IOException In case of any IO errors.
     */
    public static void writeInt(final OutputStream output, final int n)
            throws IOException {
        // Big-endian, the inverse of readInt: 0x01020304 is written as 1, 2, 3, 4.
        output.write((n >>> 24) & 0xFF);
        output.write((n >>> 16) & 0xFF);
        output.write((n >>> 8) & 0XFF);
        output.write((n) & 0xFF);
    }

    /**
     * Searches from fromIndex to the end of the array.
     */
    public static int indexOf(final byte[] array,
                              final byte[] key, final int fromIndex) {
        return indexOf(array, key, fromIndex, array.length - fromIndex);
    }


    /**
     * Find a key within an array
     *
     * @param array array to search within
     * @param key sequence of byte to find
     * @param fromIndex starting index
     * @param length number of array bytes to search
     * @return index of key or -1
     */
    public static int indexOf(final byte[] array,
                              final byte[] key, final int fromIndex,
                              final int length) {
        // An empty key or a non-positive length gives -1 without touching the array.
        int index = -1;
        if (key.length > 0 && length > 0) {
            // Last start position at which the key still fits in the range: with fromIndex 2,
            // length 10 and a 3-byte key, starts 2 to 9 are tried, and the last match ends at
            // index 11.
            final int last = length - key.length + fromIndex;
            for (int i = fromIndex; i <= last; i++) {
                int j;
                for (j = 0; j < key.length; j++) {
                    if (key[j] != array[i + j]) {
                        break;
                    }
                }
                if (j == key.length) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static byte[] replace(final byte[] buffer,
                                 final byte[] key,
                                 final byte[] value,
                                 final int fromIndex) {
        return replace(buffer, key, value, fromIndex,
                buffer.length - fromIndex);
    }


    /**
     * Replace a sequence within an array
     *
     * @param buffer array to search within
     * @param key sequence of byte to find
     * @param value sequence to replace key
     * @param fromIndex starting index
     * @param length number of array bytes to search
     * @return a new array with replacements
     */
    public static byte[] replace(final byte[] buffer,
                                 final byte[] key,
                                 final byte[] value,
                                 final int fromIndex,
                                 final int length) {
        // The input array itself is returned when any argument is null or the key is absent; a new
        // array only when something was replaced.
        byte[] newBuffer = buffer;
        if (buffer != null && key != null && value != null) {
            try {
                int i = indexOf(buffer, key, fromIndex, length);
                if (i >= 0) {
                    int end = length - key.length + fromIndex;
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream(buffer.length);
                    output.write(buffer, fromIndex, i - fromIndex);
                    output.write(value, 0, value.length);
                    // Searching resumes just past the replaced key, so overlapping matches are not
                    // replaced: key "aa" in "aaa" is replaced once.
                    int j = indexOf(buffer, key, i + key.length,
                            fromIndex + length - i - key.length);
                    while (j >= 0 && j <= end) {
                        output.write(buffer, i + key.length,
                                j - i - key.length);
                        output.write(value, 0, value.length);
                        i = j;
                        j = indexOf(buffer, key, i + key.length,
                                fromIndex + length - i - key.length);
                    }
                    // With no further match, the tail after the last replaced key is copied.
                    if (j < 0) {
                        j = i;
                    }
                    output.write(buffer, j + key.length,
                            buffer.length - j - key.length);
                    newBuffer = output.toByteArray();
                }
            }
            catch (Exception ioe) {
                throw new
                        IllegalArgumentException("IOUtils replace() function failed");
            }
        }
        return newBuffer;
    }

    /**
     * Encodes data in HTTP chunked transfer coding: a hex size, CRLF, the data, CRLF, and finally
     * "0" CRLF CRLF. With max 4, five bytes give "4\r\n" + 4 bytes + "\r\n1\r\n" + 1 byte +
     * "\r\n0\r\n\r\n". Empty data gives only the terminator. max must be positive; otherwise
     * offset never advances.
     */
    public static byte[] toChunked(final byte[] data, final int max) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Full-size chunks reuse this precomputed size. Integer.toHexString gives lowercase
        // digits.
        final byte[] maxHex = Integer.toHexString(max).getBytes();
        try {
            int offset = 0;
            while (offset < data.length) {
                int toWrite = Math.min(max, (data.length - offset));
                if (toWrite == max) {
                    output.write(maxHex);
                } else {
                    output.write(Integer.toHexString(toWrite).getBytes());
                }
                output.write(CRLF);
                output.write(data, offset, toWrite);
                output.write(CRLF);

                offset += toWrite;
            }
            output.write('0');
            output.write(CRLF);
            output.write(CRLF);
        } catch (IOException ioe) {}
        return output.toByteArray();


    }
}
