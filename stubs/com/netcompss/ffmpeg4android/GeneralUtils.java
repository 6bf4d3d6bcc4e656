// Stand-in for the ffmpeg4android library's GeneralUtils: only the member that Savingclass calls.
package com.netcompss.ffmpeg4android;

public class GeneralUtils {

	// Splits a command line into its words.
	public static String[] utilConvertToComplex(String command) {
		return command.trim().split("\\s+");
	}
}
