package as.you.wish.f.d;

import as.you.wish.util.Logger;

import java.io.File;
import java.nio.file.Files;

public class FileDeleter {

    /**
     * Deletes the provided file or directory including any subdirectories.
     *
     * @param toDelete the file or directory to be deleted
     * @return true if the deletion was successful, false otherwise
     * @throws DeleteException if the deletion fails
     */
    public static boolean delete(File toDelete) throws DeleteException {
        return toDelete.isDirectory() ? deleteDirectory(toDelete) :
                deleteFile(toDelete);
    }

    /**
     * Deletes a directory including any subdirectories.
     *
     * @param dir the directory to be deleted
     * @return true if the deletion was successful, false otherwise
     * @throws DeleteException if the deletion fails
     */
    protected static boolean deleteDirectory(File dir) throws DeleteException {
        Logger.debug("Deleting directory " + dir.getAbsolutePath());
        // File.delete removes only empty directories, so the children go first. A failing
        // subdirectory aborts the whole walk with an exception.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new DeleteException(
                    "Could not list directory '" + dir + "'.");
        }
        for (File file : files) {
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                if (!deleteDirectory(file)) {
                    throw new DeleteException(
                            "Could not delete directory '" + file + "'.");
                }
            } else {
                deleteFile(file);
            }
        }

        // A false result for the top directory is returned rather than thrown.
        return dir.delete();
    }

    /**
     * Helper for the file deletion operation.
     *
     * @param file the file to be deleted
     *
     * @return true if the deletion was successful
     *
     * @throws DeleteException if the deletion fails
     */
    protected static boolean deleteFile(File file) throws DeleteException {
        Logger.debug("Deleting file " + file.getAbsolutePath());
        // A path that does not exist also fails here and throws.
        boolean result = file.delete();
        if (!result) {
            throw new DeleteException("Can't delete file '" + file + "'.");
        }
        // Always true, because failure throws instead of returning.
        return result;
    }
}
