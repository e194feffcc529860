/*
 * Turns backslashes into '/' and joins a directory and a name with one '/' at the join; also
 * checks whether a local file exists.
 */
package jes.sys.utils.owl;

import java.io.File;

public class DirectoryTool {

	public static String completePath(String dir, String path) {
		dir = changeSeparator(dir);
		String theDir = null;
		// Only dir is converted: "a\\b" with "c.txt" gives "a/b/c.txt", and "a/b/" with "c.txt"
		// gives the same.
		if (dir.endsWith("/")) {
			theDir = dir + path;
		} else {
			theDir = dir + "/" + path;
		}
		return theDir;
	}

	/**
	 * Ensures one trailing '/': "a\\b" gives "a/b/", and "a/b/" is returned unchanged.
	 */
	public static String completePath(String dir) {
		dir = changeSeparator(dir);
		String theDir = null;
		if (dir.endsWith("/")) {
			theDir = dir;
		} else {
			theDir = dir + "/";
		}
		return theDir;
	}

	public static String changeSeparator(String path) {

		return path.replace('\\', '/');
	}

	/**
	 * Relative names resolve against the JVM's working directory.
	 */
	public static boolean isLocalFileExists(String file) {

		return new File(file).exists();
	}

}
