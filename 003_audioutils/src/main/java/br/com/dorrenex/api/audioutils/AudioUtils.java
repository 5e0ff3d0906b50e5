/*
 * Converts an audio file by running an external converter executable as a child process and
 * reports the outcome as a boolean. convertType first opens the input to confirm it can be read.
 * It then launches the tool, collects its error output and waits for it to finish, treating only
 * exit code 0 as success; every failure path prints diagnostics and returns false.
 */
package br.com.dorrenex.api.audioutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class AudioUtils {

	/**
	 * Executable to launch; when it is null, convertType skips all work and returns false.
	 */
	private final String ffmpegPath;
	
	public AudioUtils(String ffmpegPath) {
		this.ffmpegPath = ffmpegPath;
	}
	
	public boolean convertType(File in, File out, String to) {
		
		if (ffmpegPath != null) {

            try {
                //Checking the audio file
                FileInputStream inputStream = new FileInputStream(in);
                // Reading a few bytes only proves the file opens and is readable; a missing or
                // unreadable input returns false before any process starts.
                byte[] bt = new byte[5];
                inputStream.read(bt);
                inputStream.close();
            }catch(FileNotFoundException fe){
            	fe.printStackTrace();
                return false;
            }catch(IOException ioe){
            	ioe.printStackTrace();
                return false;
            }
			
			try {
				
		        // each argument passed separately so paths with spaces stay intact
		        String[] cmd = {ffmpegPath, "-i", in.getAbsolutePath(), "-vn", "-ar", "22050", "-f", to, "-y", out.getAbsolutePath(), "-hide_banner"};
		        
		        // The flags drop any video stream (-vn), resample to 22050 Hz (-ar), force the
		        // output format given in "to" (-f) and overwrite an existing output (-y).
		        Process process = Runtime.getRuntime().exec(cmd);
	
		        // Stderr is read to its end before waitFor, so the tool's diagnostics are kept for
		        // the error report below.
		        BufferedReader br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		        String err = "";
		        String line;
		        while((line = br.readLine()) != null) {
		        	err = err + line + "\n";
		        }
		        br.close();
		        
		        int exitValue = -1;
		        try {

		        	// waits for the process to end (stderr closes just before it does); an
		        	// interruption is swallowed and -1 stays.
		        	exitValue = process.waitFor();

		        }catch (Exception e) {}

		        // -1 survives only when the wait was interrupted, in which case the process may
		        // still be running and is destroyed.
		        if (exitValue < 0) {
		        	try {
		        		process.destroy();
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        	
		        }
		        
		        if (exitValue != 0) {
		        	System.err.println("Erro ao converter aúdio:");
		        	System.err.println("VALUE: "+exitValue);
		        	System.err.println("ERR:");
		        	System.err.println(err);
					return false;
				}

		        return true;
				
			}catch (IOException e) {
				e.printStackTrace();
			}
			
		}

		return false;
	}

}
