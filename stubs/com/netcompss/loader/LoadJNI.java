// Stand-in for the ffmpeg4android library's LoadJNI: runs the command with the ffmpeg on the PATH
// (Debian's) instead of the library's built-in one.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;

public class LoadJNI {

	// Runs the command in workFolder, its output going to vk.log there, and returns when it has
	// ended. ffmpeg finds no input on stdin, so it never waits for an answer.
	public void run(String[] command, String workFolder, Context context) throws Exception {
		Process process = new ProcessBuilder(command).directory(new File(workFolder))
				.redirectErrorStream(true).redirectOutput(new File(workFolder, "vk.log")).start();
		process.getOutputStream().close();
		process.waitFor();
	}
}
