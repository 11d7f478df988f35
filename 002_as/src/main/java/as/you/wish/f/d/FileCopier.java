/*
 * Copies a single file, a directory tree or a byte array to a target on disk, printing each step
 * to standard output. copy chooses file or directory copying from the source type. copyDirectory
 * recurses through subdirectories and calls copyFile for each file. copyByAttribute picks one of
 * these paths from a numeric code. Failures surface as CopyException, carrying the absolute path
 * involved together with the cause.
 */
package as.you.wish.f.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.naming.directory.InvalidAttributesException;

public class FileCopier {

    /**
     * Codes read by copyByAttribute, which compares its long attribute against these int values.
     */
    private static final int INVALID_ATTRIBUTE = -1;
    private static final int SUCCEEDED         =  0;
    private static final int COPY_FILE          = 1;
    private static final int COPY_DIRECTORY     = 2;
    private static final int COPY_BYTES          = 3;
    private static final int COPY_ANY          = 4;

    public static void copy(File source, File target) throws CopyException {

        //folder CASE
        if (source.isDirectory()) {
            // A directory is copied only into an existing directory, and its contents go straight
            // into target, not into a new subfolder named after source.
            if (target.isDirectory()) {
                copyDirectory(source, target);
            } else {
                throw new CopyException("Destination '" + target.getName() + "' is not directory.");
            }
        } else {
            if (target.isDirectory()) {
                // Example: copying a.txt to the existing directory out writes out/a.txt.
                target = new File(target, source.getName());
            }
            copyFile(source, target);
        }
    }

    //从源目录复制到目标目录
    protected static void copyDirectory(File source, File target) throws CopyException {

        File[] list;
        print("Copying directory contents of " + source + " to directory " + target);

        list = source.listFiles();
        // Depth first: a failing file stops the whole copy, and files copied before it stay in
        // place.
        for (File file : list) {
            // Create the destination file
            File dest = new File(target, file.getName());
            if (file.isDirectory()) {
                // Make target dir and copy
                dest.mkdir();
                copyDirectory(file, dest);

            } else {
                try {
                    copyFile(file, dest);
                } catch (Exception e) {
                    // The CopyException from copyFile is wrapped again, with the failing file's
                    // path added.
                    throw new CopyException(file.getAbsolutePath(), e);
                }
            }
        }
    }

    private static void print(String s) {
        System.out.println(s);
    }

    // source是字节源,包含内容, target是目标文件
    protected static void copyBytes(byte[] source, File target) throws CopyException {
        if (source == null)
            throw new CopyException("No bytes to copy to '" + target.getName() + "'.");
        // FileOutputStream creates or truncates the target, so an empty array leaves an empty
        // file.
        try (FileOutputStream targetStream = new FileOutputStream(target)) {
            targetStream.write(source);
        } catch (IOException e) {
            throw new CopyException(target.getAbsolutePath(), e);
        }
    }

    protected static void copyFile(File source, File target) throws CopyException {

        print("Copying " + source + " to " + target);

        try (FileInputStream sourceStream = new FileInputStream(source);
             FileOutputStream targetStream = new FileOutputStream(target)) {

            FileChannel inputChannel = sourceStream.getChannel();

            FileChannel outputChannel = targetStream.getChannel();

            // Each pass clears the buffer, reads up to 1024 bytes, and flips the buffer so the
            // write takes exactly the bytes just read. The loop stops when read returns -1 at end
            // of file.
            ByteBuffer buffer = ByteBuffer.allocateDirect(1024);

            while (true) {
                buffer.clear();
                if (inputChannel.read(buffer) == -1) break;
                buffer.flip();
                outputChannel.write(buffer);
            }

            sourceStream.close();
            targetStream.close();

        } catch (IOException e) {
            throw new CopyException(source.getAbsolutePath(), e);
        }
    }

    
    //attribute 行为
    public static void copyByAttribute(long attribute, File source, File target, byte[] bytes) throws InvalidAttributesException, CopyException {

        try {
        // -1 and 0 are rejected with an exception, 1 to 4 select the kind of copy, and other
        // values do nothing. A CopyException is printed and passed on to the caller.
        if( attribute == INVALID_ATTRIBUTE) {
            throw new InvalidAttributesException("Invalid Attribute: " + attribute);
        } else if (attribute == SUCCEEDED) {
            throw new InvalidAttributesException("Copy succeeded");

        } else if (attribute == COPY_FILE) {
       
            copyFile(source, target);
        
        } else if (attribute ==COPY_DIRECTORY){
            
            copyDirectory(source,target);
       
        } else if (attribute ==COPY_BYTES){
       
             // Only this code uses bytes, and it ignores source; the other codes ignore bytes.
             copyBytes(bytes, target);
        
        } else if ( attribute == COPY_ANY){
        
            copy(source, target);
        }
    } catch(CopyException e) {
     // The exception is printed here and then thrown again unchanged.
     e.printStackTrace();   
     throw e;
    }
    }

}
