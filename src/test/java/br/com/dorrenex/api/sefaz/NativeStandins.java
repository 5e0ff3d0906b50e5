package br.com.dorrenex.api.sefaz;

import java.io.File;
import java.nio.file.Files;

/** Builds a device stand-in library of stubs/native with gcc into a temp folder (test helper). */
public class NativeStandins {

	/** Compiles stubs/native/{source}.c to {folder}/{library}; returns the folder. */
	public static File build(String source, String library) throws Exception {
		File dir = Files.createTempDirectory("standin").toFile();
		File lib = new File(dir, library);
		lib.getParentFile().mkdirs();
		Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", lib.getPath(), "stubs/native/" + source + ".c")
				.inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("gcc failed for " + source);
		return dir;
	}

	/** Adds the folder to jna.library.path, before the library's first load. */
	public static void addToJnaPath(File dir) {
		String path = System.getProperty("jna.library.path");
		System.setProperty("jna.library.path", path == null ? dir.getPath() : path + File.pathSeparator + dir.getPath());
	}
}
