/*
 * Prints a PDF by launching AcroRd32.exe with its print switches, once per copy, waiting on the
 * printer's job state before tearing the reader down. Both engine names, "adobe" and "ghost", map
 * to this class.
 */
package br.com.dorrenex.api.printer.renders;

import java.io.File;

public class ExternalProcessRender extends BaseRender {
	public static final String ADOBE_RENDER = "adobe";
	public static final String GHOST_RENDER = "ghost";
	
	public static boolean execute(String fileName, String printerName, int copies) throws Exception {
		boolean printed = executeAdobe(fileName, printerName, copies);
		// Repeats only while the previous run succeeded, for copies runs in total; a copies value
		// of 1 or less means a single run.
		for (int i = 1; printed && i < copies; i++) {
			printed = executeAdobe(fileName, printerName, copies);
		}
		return printed;
	}
	
	private static boolean executeAdobe(String fileName, String printerName, int copies) throws Exception {
		String execLine = "AcroRd32.exe /n /h /t \"" + fileName + "\"" + (printerName.length() > 0? " \"" + printerName + "\"" : "");	
		Process p = Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL " + execLine);
	    Runtime.getRuntime().exec(execLine);
	    
		try {
			// Polls once a second for a completed job state, up to 15 ticks, then ends the
			// launched process. A reader that is still running is killed by a window title
			// matching the file name. The result is true unless the wait was interrupted.
			waitForPrintJob(printerName, 15000);
			p.destroy();
			
			if (ExternalProcessRender.isProcessRunning("AcroRd32.exe")) {
				File f = new File(fileName);
				Runtime.getRuntime().exec(KILL + "\"WINDOWTITLE eq " + f.getName() + "*\" /IM AcroRd32.exe");
			}
			
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	public static boolean isCompatible(String renderEngine){
		return renderEngine.equalsIgnoreCase(ADOBE_RENDER) || renderEngine.equalsIgnoreCase(GHOST_RENDER);
	}

	
}
