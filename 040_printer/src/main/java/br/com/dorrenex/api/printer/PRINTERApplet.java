/*
 * Exposes the same operations to page script through an applet. Each entry point runs its
 * MakerProxy call inside AccessController.doPrivileged, so the work uses the applet's own
 * permissions. Results come back as strings: the printer list as a JSON-style array, and booleans
 * as "true" or "false". A failure inside the privileged block is returned as an error object
 * string built by buildException instead of being thrown.
 */
package br.com.dorrenex.api.printer;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class PRINTERApplet extends Applet {
	private static final String VERSAO = "2.0.2";
	private static final String buildDate = "2022-03-29";
	private static final long serialVersionUID = -8372581050404472655L;

	
    @Override public void start() {
    	super.start();
        System.out.println("L2S: PRINTER Applet carregado (Versão "+VERSAO+" / "+buildDate+")");
    }
    
    
    /**
     * Prints the stack trace to stdout, then emits { __error: 1, value: "..." } with the message's
     * double quotes escaped, so a message bad "x" becomes value: "bad \"x\"". A null localized
     * message falls back to toString().
     */
    private static String buildException(Throwable e) {
		e.printStackTrace(System.out);
		
		final StringBuilder out = new StringBuilder();
		out.append("{ __error: 1, ");
		out.append("value: \"");
		out.append((e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString()).replace("\"", "\\\""));
		out.append("\" }");

		return out.toString();
	} 
    
    
    public static final String l2sPrinterGetPrintersList() throws Throwable {
    	return AccessController.doPrivileged(
    			new PrivilegedExceptionAction<String>() {
    				public String run() throws Exception {
    					try {
    						final StringBuilder out = new StringBuilder();

    						String[] list = MakerProxy.l2sPrinterGetPrintersList();

    						boolean first = true;
    						out.append("[");
    						for (String s : list) {
    							if (!first)
    								out.append(", ");

    							// Backslashes are escaped before quotes, because the reverse order
    							// would double the backslash just added in front of each quote. A
    							// name a"b\c becomes "a\"b\\c".
    							out.append("\"").append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
    							first = false;
    						}
    						out.append("]");

    						return 	out.toString();
    					} catch(Throwable e) {
    						return buildException(e);
    					}
    				}
	    		});
    }
    
    public static final String l2sPrinterPrintPDF(final String pdfRef, final int copies, final String printerName, final String renderEngine, final boolean sync) throws Throwable {
    	// This check runs outside the privileged block, so a missing reference reaches the caller
    	// as a thrown L2Exception rather than as an error string.
    	if (StrUtils.isNullOrEmpty(pdfRef))
			throw new L2Exception("O nome completo, ou endereço do arquivo PDF não foi informado.");

		return AccessController.doPrivileged(
				new PrivilegedExceptionAction<String>() {
					public String run() {
						try {
							return String.valueOf(MakerProxy.l2sPrinterPrintPDF(pdfRef, copies, printerName, renderEngine, sync));
						} catch(Throwable e) {
							return buildException(e);
						}
					}
				});
	
    }

    public static final String l2sPrinterPrintTEXT(final String rawText, final String printerName, final boolean sync) throws Throwable {
		return AccessController.doPrivileged(
			new PrivilegedExceptionAction<String>() {
				public String run() {
					try {
						return String.valueOf(MakerProxy.l2sPrinterPrintTEXT(rawText, printerName, sync));
					} catch(Throwable e) {
						return buildException(e);
					}
				}
			});
	}
    
}
