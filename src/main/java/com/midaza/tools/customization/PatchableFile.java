package com.midaza.tools.customization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Class provides backup, restore, extraction methods for a file.
 */
public class PatchableFile {
	protected File file;

	final static boolean DEBUG = false;
	private String BACKUPSUFFIX = "backup"; //$NON-NLS-1$
	protected File backup;
	protected File tempBackup;

	/** Constructor */
	public PatchableFile(File argFile) {
		file = argFile;
	}

	/**
	 * Replaces destFile's contents with the stream; both streams are closed afterwards.
	 */
	public static boolean copyFile(InputStream sourceStream, File destFile)
		throws IOException {
		destFile.exists();
		destFile.canWrite();
		Date oldDate = new Date(destFile.lastModified());
		copyStream(sourceStream, new FileOutputStream(destFile));
		return true;
	}

	/**
	 * Copies the input stream to the output stream and closes both.
	 */
	private static void copyStream(InputStream input, OutputStream output)
		throws IOException {
		int length;
		byte[] b = new byte[4096];
		// read returns -1 only at end of stream; a zero-length read writes nothing.
		while ((length = input.read(b, 0, b.length)) >= 0) {
			output.write(b, 0, length);
		}
		input.close();
		output.close();
	}

	/**
	 * Saves the file to the indicated name with backup attached.
	 * This is useful for one-time backup, but if the file needs to be restored,
	 * restoreFromTempBackup() is more useful.
	 * @throws FileExistsException
	 */
	public void copyToBackup() throws IOException, FileExistsException {
		// The backup lies next to the file as "<path>.backup"; an existing backup is never
		// overwritten.
		File theBackupTarget =
			new File(toString() + "." + BACKUPSUFFIX); //$NON-NLS-1$
		if (theBackupTarget.exists())
			throw new FileExistsException(theBackupTarget);
		copyFile(new FileInputStream(file), theBackupTarget);
		backup = theBackupTarget;
	}

	/**
	 * Make a temp backup of the current file that can be restored.
	 */
	public void copyToTempBackup() throws IOException {
		// The new copy is made before the old temp backup is deleted, so one backup exists at
		// every point.
		File theTemp = getNewTempFile();
		copyFile(new FileInputStream(file), theTemp);
		deleteTempBackup();
		 tempBackup = theTemp;
	}

	public void deleteBackup() {
		backup.delete();
	}

	/**
	 * Use this to delete previous backups.
	 */
	public void deleteTempBackup() {
		if (tempBackup != null) {
			try {
				tempBackup.delete();
				tempBackup = null;
			} catch (Exception e) {
			}
		}
	}

	protected void finalize() throws Throwable {
		deleteTempBackup();
		super.finalize();
	}

	public File getFile() {
		return file;
	}

	/**
	 * Get a new temporary file named after this file.
	 */
	private File getNewTempFile() throws IOException {
		String name = file.getName();
		return getNewTempFile(name.length() < 3 ? name + "___" : name); //$NON-NLS-1$
	}

	/**
	 * Make a new temp file in the systems temp directory.
	 * @param prefix a basename for the file
	 * @return File
	 * @throws IOException
	 */
	public static File getNewTempFile(String prefix) throws IOException {
		// createTempFile needs a prefix of at least three characters; a null suffix gives ".tmp".
		File tempFile = File.createTempFile(prefix, null);
		return tempFile;
	}

	public String getPath() {
		return file.getPath();
	}

	public static void main(String[] args) throws IOException {
		File source = new File(args[0]);
		File target = new File(args[1]);
		copyFile(new FileInputStream(source), target);
	}

	public void restoreFromTempBackup() {
		// If the rename fails the contents are copied instead; tempBackup must be set by
		// copyToTempBackup and not yet cleared.
		if (!tempBackup.renameTo(file)) {
			try {
				copyFile(new FileInputStream(tempBackup), file);
				tempBackup.delete();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public String toString() {
		return file.toString();
	}

	public static class FileExistsException extends Exception {
		private File file;
		FileExistsException(File argFile) {
			super(argFile.toString() + " already exists."); //$NON-NLS-1$
			file = argFile;
		}
		public File getFile() {
			return file;
		}
	}

}
