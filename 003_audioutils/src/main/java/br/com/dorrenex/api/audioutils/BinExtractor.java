/*
 * Writes a bundled converter executable into a folder on disk and returns its path. extractedEXE
 * appends a folder name to the system temp directory path, creates that folder if needed and hands
 * it to extractEXE. extractEXE reuses a copy already in the folder. Otherwise it copies the binary
 * in BUFFSIZE chunks from a win64 file relative to the working directory, falling back to the same
 * path as a classpath resource. When neither source exists, the JVM exits with status 1.
 */
package br.com.dorrenex.api.audioutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;

public class BinExtractor {

	public static final int BUFFSIZE = 10240;
	public static final String BIN = "converter.exe";

	public static String extractEXE(String parentFolder) {

		String resource = "win64"+"/" + BIN;

	    File of = new File(resource);

	    String exePath = parentFolder +"/"+ BIN;

	    File file_tmp = new File(exePath);
	        
	    // An existing file is returned without checking its content, so the copy is made only once
	    // per folder.
	    if(file_tmp.exists())
	    {
	        return exePath;

	    }

        try {

            URL inputUrl = null;

		    // The working-directory file takes priority over the classpath resource; the same test
		    // chooses the stream opened below.
		    if (of.exists()) {
		        inputUrl = of.toURI().toURL();
		    } else {
		        inputUrl = BinExtractor.class.getResource(resource);
		    }

            if (inputUrl == null) {
                System.out.println("unable to locate interop EXE.");
                // Prints the relative and absolute forms of the path that was looked for, before
                // the process exits.
                DisplayInteropExeName(resource);
                System.exit(1);
            }

	        InputStream reader;
	        if (of.exists()) {
	            reader = new FileInputStream(of);
	        } else {

	            reader = BinExtractor.class.getResource(resource).openStream();
	        }

	        try (InputStream in = reader; FileOutputStream writer = new FileOutputStream(exePath)) {
	            byte[] buffer = new byte[BUFFSIZE];
	            int bytesRead = 0;

	            while ((bytesRead = reader.read(buffer)) > 0) {
	                writer.write(buffer, 0, bytesRead);
	            }

	            writer.close();
	            reader.close();
	        }
        } catch (Exception e) {
            // A failed copy deletes the partial file so the exists check above will not reuse it
            // later; the path is still returned.
            file_tmp.delete();
            System.out.format("extractEXE() error: %s. Reason: %s", BIN, e.getMessage());
        }

        return exePath;
    }

    private static void DisplayInteropExeName(String resource) {
        Path basePath = FileSystems.getDefault().getPath(resource);
        Path absolutePath = basePath.toAbsolutePath();
        System.out.format(" basePath: %s\n absolutePath: %s", basePath,
                absolutePath);
        System.out.println();
    }

    public static String extractedEXE() {
        String parentFolder = System.getProperty("java.io.tmpdir") + "l2maker-audio";
        
    	File file = new File(parentFolder);
    	
        if(!file.exists()) {
        	file.mkdir();
        }
        
        return extractEXE(parentFolder);
    }

}
