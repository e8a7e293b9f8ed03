/*
 * Classifies the running operating system by substring tests on the lowercased os.name property,
 * read once when the class loads.
 */
package com.telranex.installer;

public class OsUtil {
	private static final String OS = System.getProperty("os.name").toLowerCase();

	private OsUtil() {
		// Don't instantiate this class
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isUnix() {
		// Checks are independent, so one name can match several methods or none.
		return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
	}

	public static boolean isSolaris() {
		return OS.contains("sunos");
	}
}
