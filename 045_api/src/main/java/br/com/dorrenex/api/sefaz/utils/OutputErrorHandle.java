/*
 * Collects SAX validation problems. Errors and fatal errors are formatted and appended to an
 * in-memory buffer that toString returns and hasErros tests, while warnings are only printed to
 * standard output, and only when logOutput is set.
 */
package br.com.dorrenex.api.sefaz.utils;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OutputErrorHandle implements ErrorHandler {
	private StringBuffer output = new StringBuffer();
	private boolean logOutput;	
	
    public OutputErrorHandle(boolean logOutput) {
        this.logOutput = logOutput;
    }
    
    /**
     * Warnings are never added to output, so they do not make hasErros true.
     */
    public void warning(SAXParseException spe) throws SAXException {
    	if (logOutput) {
            String message = "SAX Parser aviso" + " [L: " + spe
                    .getLineNumber() + ", " + "C: " + spe
                    		.getColumnNumber() + "]"
                    + ": " + spe.getMessage();
            System.out.println("L2S: " + message);
        }
    }
    
    public void fatalError(SAXParseException spe) throws SAXException {
        if (logOutput) {
            String message = "SAX Parser error fatal" + " [L: " + spe
            		.getLineNumber() + ", C: " + spe.getColumnNumber() + "]"                   
                    + ": " + spe.getMessage();
            System.out.println("L2S: " + message);
        }
        
    	// Recorded whether or not logOutput is set, and each entry ends with a newline.
    	output.append(prettyLog("FATAL", spe));
    	output.append("\n");
    }
    
    public void error(SAXParseException spe) throws SAXException {
    	if (logOutput) {
            String message = "SAX Parser erro" + " [L: " + spe
            		.getLineNumber() + ", C: " + spe.getColumnNumber() + "]"
                    + ": " + spe.getMessage() + " at "+ spe.getSystemId();
            System.out.println("L2S: " + message);
        }    	
    	output.append(prettyLog("ERRO", spe));
    	output.append("\n");
    }
   
    
    private String prettyLog(String tipo, SAXParseException spe) {
        String text = tipo + " [Lin: " + spe.getLineNumber() + ", Col: " + spe.getColumnNumber() + "]: " + spe.getMessage();
    	if (spe.getSystemId() != null) {
    		if (spe.getSystemId().toUpperCase().endsWith(".XSD")) {
    			text = "XSD: " + text;    			
    		} else if (spe.getSystemId().toUpperCase().endsWith(".XML")){
    			text = "XML: " + text;
    		} else {
    			text += " :: " + spe.getSystemId();
    		}    		
    	}
    	
    	return text;
    }
    
    @Override
    public String toString() {
    	return output.toString();
    }
    
    /**
     * True once any error or fatal error has been appended.
     */
    public boolean hasErros() {
    	return output.length() > 0;
    }

}
