/*
 * Deletes a file, or a directory tree depth first, logging each path before it is removed.
 */
package as.you.wish.f.d;

import as.you.wish.f.Log;

import java.io.File;
import java.nio.file.Files;

public class FileDeleter {

	public static boolean delete(File path) throws FileDeleteException {

		return path.isDirectory() ? deleteDirectory(path) : deleteFile(path);

	}

	protected static boolean deleteDirectory(File path) throws FileDeleteException {

		Log.info("Deleting directory " + path.getAbsolutePath());

		File[] files;
		boolean deleted;

		files = path.listFiles();
		if (files == null)
			throw new FileDeleteException("Could not list directory '" + path + "'.");
		for (File file : files) {

			// Symbolic links to directories go to deleteFile, so only the link is removed and the
			// directory it points to is kept.
			if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {

				if (!deleteDirectory(file))
					throw new FileDeleteException("Could not delete directory '" + file + "'.");

			} else {
				deleteFile(file);

			}
		}

		// The directory is deleted last, after it has been emptied, and a failure here is returned
		// as false rather than thrown.
		deleted = path.delete();
		return deleted;

	}

	protected static boolean deleteFile(File path) throws FileDeleteException {

		Log.info("Deleting file " + path.getAbsolutePath());

		boolean deleted;

		deleted = path.delete();
		// Because a failure throws, this method returns true whenever it returns.
		if (!deleted)
			throw new FileDeleteException("Can't delete file '" + path + "'.");

		return deleted;

	}
}
