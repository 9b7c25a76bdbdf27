/*
 * Holds a fixed core version string and a configuration version number, both exposed through
 * static getters.
 */
package it.ralvanex.ca.utils;

public class CoreVersion {

	private final static String version = "2.7.1";

	private static int confVersion=1;

	public static int getConfVersion() {
		return confVersion;
	}

	public static String getVersion() {

		return version;
	}

}
