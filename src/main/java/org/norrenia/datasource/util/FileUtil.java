package org.norrenia.datasource.util;

import java.io.File;

public class FileUtil {
	/**
	 * True when path is a file, or a folder holding at least one entry.
	 */
	public static boolean hasFile(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			String[] names = file.list();
			return names != null && names.length > 0;
		}
		return file.exists();
	}

	/**
	 * Deletes path and everything below it.
	 */
	public static boolean deleteDirectory(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child.getPath());
			}
		}
		return file.delete();
	}
}
