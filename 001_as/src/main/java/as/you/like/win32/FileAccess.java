/*
 * Wraps java.io file operations behind the program's own handle types. Existence and delete checks
 * go straight to File. openReadWrite and openOutput each open a stream at call time and return an
 * anonymous handle that forwards every call to that stream. getPlatformKey builds a string from
 * the OS type and architecture that NativeLoader reports. The class keeps no state of its own;
 * each handle owns its stream, and the caller must close the handle to release it.
 */
package as.you.like.win32;

import as.you.like.AdminUtil;
import as.you.wish.common.util.NativeLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileAccess {

    // ===================================================================================================================
    //
    // File functions
    //
    // ===================================================================================================================


    /**
     * Tells if the given file exists.
     *
     * @param path The file path
     * @return boolean : true if the file exists
     */
    public boolean fileExists(File path) {
        // File.exists reports false both for a missing path and when the check itself fails, so
        // false does not prove the file is absent.
        return path.exists();
    }

    /**
     * Delete the given file or directory(only if empty).
     *
     * @param path The file path
     * @return boolean : true if the file or directory is removed
     */
    public boolean deleteFile(File path) {
        // File.delete returns false instead of throwing when it fails, so the result must be
        // checked; a non-empty directory is left in place and gives false.
        return path.delete();
    }

    /**
     * Opens the given file for random access in the given mode.
     *
     * @param path The file path
     * @param mode The access mode
     * @return random access to the file
     */
    public AdminUtil.RandomAccessHandle openReadWrite(final File path, final String mode) throws FileNotFoundException {
        // The RandomAccessFile is opened in the field initializer while the handle is built. A
        // FileNotFoundException, for example from mode "r" on a missing file, therefore leaves
        // openReadWrite and no handle is returned. The mode must be "r", "rw", "rws" or "rwd"; any
        // other value throws IllegalArgumentException.
        return new AdminUtil.RandomAccessHandle() {
            private RandomAccessFile randomAccessFile = new RandomAccessFile(path, mode);

            public FileDescriptor getFileDescriptor() throws IOException {
                return randomAccessFile.getFD();
            }

            // The channel shares its position with this file: reading or writing through the
            // channel moves getFilePointer, and seek moves the channel. Closing the handle also
            // closes the channel.
            public FileChannel getChannel() {
                return randomAccessFile.getChannel();
            }

            public int read() throws IOException {
                return randomAccessFile.read();
            }

            // Reads up to i1 bytes into bytes starting at index i. It returns the count actually
            // read, which may be fewer than asked, or -1 at end of file.
            public int read(byte[] bytes, int i, int i1) throws IOException {
                return randomAccessFile.read(bytes, i, i1);
            }

            public int read(byte[] bytes) throws IOException {
                return randomAccessFile.read(bytes);
            }

            @Override
            public void readFully(byte[] bytes) throws IOException {
                // Unlike read, this keeps reading until the array is full and throws EOFException
                // if the file ends first.
                randomAccessFile.readFully(bytes);
            }

            public void readFully(byte[] bytes, int i, int i1) throws IOException {
                randomAccessFile.readFully(bytes, i, i1);
            }

            // May skip fewer than i bytes, for example near end of file, and does not throw
            // EOFException; the returned count is the real advance.
            public int skipBytes(int i) throws IOException {
                return randomAccessFile.skipBytes(i);
            }

            public void write(int i) throws IOException {
                randomAccessFile.write(i);
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                randomAccessFile.write(bytes);
            }

            public void write(byte[] bytes, int i, int i1) throws IOException {
                randomAccessFile.write(bytes, i, i1);
            }

            @Override
            public long getFilePointer() throws IOException {
                return randomAccessFile.getFilePointer();
            }

            // Seeking past the end is allowed and does not grow the file; the length grows only
            // when a write lands there.
            public void seek(long l) throws IOException {
                randomAccessFile.seek(l);
            }

            @Override
            public long length() throws IOException {
                return randomAccessFile.length();
            }

            @Override
            public void setLength(long l) throws IOException {
                // A smaller length truncates the file and pulls the pointer back to the new end if
                // it lay beyond it. A larger length extends the file, and the contents of the
                // added part are not defined.
                randomAccessFile.setLength(l);
            }

            @Override
            public void close() throws IOException {
                randomAccessFile.close();
            }

            // The typed reads and writes follow DataInput/DataOutput byte order, which is
            // big-endian: readInt turns the bytes 00 00 01 00 into 256. They throw EOFException
            // when the file ends partway through a value.
            public boolean readBoolean() throws IOException {
                return randomAccessFile.readBoolean();
            }

            public byte readByte() throws IOException {
                return randomAccessFile.readByte();
            }

            public int readUnsignedByte() throws IOException {
                return randomAccessFile.readUnsignedByte();
            }

            public short readShort() throws IOException {
                return randomAccessFile.readShort();
            }

            public int readUnsignedShort() throws IOException {
                return randomAccessFile.readUnsignedShort();
            }

            public char readChar() throws IOException {
                return randomAccessFile.readChar();
            }

            public int readInt() throws IOException {
                return randomAccessFile.readInt();
            }

            public long readLong() throws IOException {
                return randomAccessFile.readLong();
            }

            public float readFloat() throws IOException {
                return randomAccessFile.readFloat();
            }

            public double readDouble() throws IOException {
                return randomAccessFile.readDouble();
            }

            @Override
            public String readLine() throws IOException {
                // Each byte becomes one char with no charset decoding. A line stops at \n, \r or
                // \r\n, and null is returned at end of file.
                return randomAccessFile.readLine();
            }

            // Expects a two-byte length prefix followed by modified UTF-8, the layout that
            // writeUTF produces.
            public String readUTF() throws IOException {
                return randomAccessFile.readUTF();
            }

            public void writeBoolean(boolean b) throws IOException {
                randomAccessFile.writeBoolean(b);
            }

            public void writeByte(int i) throws IOException {
                randomAccessFile.writeByte(i);
            }

            public void writeShort(int i) throws IOException {
                randomAccessFile.writeShort(i);
            }

            public void writeChar(int i) throws IOException {
                randomAccessFile.writeChar(i);
            }

            public void writeInt(int i) throws IOException {
                randomAccessFile.writeInt(i);
            }

            public void writeLong(long l) throws IOException {
                randomAccessFile.writeLong(l);
            }

            public void writeFloat(float v) throws IOException {
                randomAccessFile.writeFloat(v);
            }

            public void writeDouble(double v) throws IOException {
                randomAccessFile.writeDouble(v);
            }

            @Override
            public void writeBytes(String s) throws IOException {
                // Only the low eight bits of each char are written. writeChars writes two bytes
                // per char instead.
                randomAccessFile.writeBytes(s);
            }

            public void writeChars(String s) throws IOException {
                randomAccessFile.writeChars(s);
            }

            // Throws UTFDataFormatException when the encoded text exceeds 65535 bytes, the limit
            // of its two-byte length prefix.
            public void writeUTF(String s) throws IOException {
                randomAccessFile.writeUTF(s);
            }

        };
    }

    /**
     * Opens the given file for writing.
     *
     * @param path The file path
     * @return output handle to the file
     */
    public AdminUtil.OutputHandle openOutput(File path) throws FileNotFoundException {
        return new AdminUtil.OutputHandle() {
            // FileOutputStream truncates an existing file and creates a missing one. It throws
            // FileNotFoundException when the path is a directory or cannot be opened, and then no
            // handle is returned.
            private FileOutputStream stream = new FileOutputStream(path);

            @Override
            public void write(int i) throws IOException {
                stream.write(i);
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                stream.write(bytes);
            }

            @Override
            public void write(byte[] bytes, int i, int i1) throws IOException {
                stream.write(bytes, i, i1);
            }

            @Override
            public void close() throws IOException {
                stream.close();
            }

            public FileDescriptor getFileDescriptor() throws IOException {
                return stream.getFD();
            }

            public FileChannel getChannel() {
                return stream.getChannel();
            }

            @Override
            public void flush() throws IOException {
                // FileOutputStream keeps no buffer of its own, so each write has already been
                // handed to the operating system.
                stream.flush();
            }
        };
    }


    // ===================================================================================================================
    //
    // Platform functions
    //
    // ===================================================================================================================


    public String getPlatformKey() {
        // The enum constant names are joined by a hyphen as they are; OS constant A with
        // architecture B gives "A-B".
        return NativeLoader.getOSType().name() + "-" + NativeLoader.getArchitecture().name();
    }
}
