/*
 * Creates, checks, deletes and writes files under the external storage root. The instance methods
 * take paths relative to that root, while checkFileExists expects a leading slash.
 * write2SDFromInput creates the file along with its parent directories and copies the stream into
 * it in 4 KB chunks.
 */
package cn.com.torvania.enpad12a.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers; every path is relative to the external storage root.
 */
public class FileUtils {
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// Parent directories are made first so that createNewFile has somewhere to create the
		// file. An existing file is kept, and the FileOutputStream opened later truncates it.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName) {
		return new File(SDPATH + fileName).exists();
	}

	public boolean deleteFile(String fileName) {
		return new File(SDPATH + fileName).delete();
	}

	/**
	 * path starts with "/", e.g. "/shine/torvania.db".
	 */
	public static boolean checkFileExists(String path) {
		return new File(Environment.getExternalStorageDirectory() + path).exists();
	}

	/**
	 * Writes the stream to path/fileName; returns null when the write fails.
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		OutputStream output = null;
		try {
			// path and fileName are concatenated as given, so path must end with its own
			// separator, e.g. "shine/" + "torvania.db".
			File file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The output is closed whether the copy succeeds or fails. The input stream is left
			// open for the caller to close.
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
