package org.norrenia.common.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JarTool {
	/**
	 * The folder holding the jar, or the class folder, that the NorreNia classes were loaded from.
	 * Its parent holds config, index and class.
	 */
	public static String getJarDir() {
		String path = JarTool.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return new File(path).getParent();
	}
}
