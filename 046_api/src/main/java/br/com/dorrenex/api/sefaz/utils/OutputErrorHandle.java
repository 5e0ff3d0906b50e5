/*
 * Collects SAX parse problems as text so a caller can inspect them after parsing. Errors and fatal
 * errors are appended to a buffer one per line, as severity, line and column, then the message.
 * Warnings are only printed, and only when logOutput is set. The handler never throws, and
 * hasErros and toString read the buffer afterwards.
 */
package br.com.dorrenex.api.sefaz.utils;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OutputErrorHandle implements ErrorHandler {
	
	/**
	 * Accumulates across every parse that uses this instance, since nothing clears it.
	 */
	private StringBuffer output = new StringBuffer();
	
	private boolean logOutput;
	
	public OutputErrorHandle(boolean logOutput) {
		this.logOutput = logOutput;
	}

	public void warning(SAXParseException exception) throws SAXException {
		if (logOutput) {
			String o = "SAX Parser aviso [L: " + exception.getLineNumber() + ", C: " + exception.getColumnNumber() + "]: " + exception.getMessage();
			System.out.println("L2S: " + o);
		}
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		if (logOutput) {
			String o = "SAX Parser error fatal [L: " + exception.getLineNumber() + ", C: " + exception.getColumnNumber() + "]: " + exception.getMessage();
			System.out.println("L2S: " + o);
		}
		this.output.append(prettyLog("FATAL", exception));
		this.output.append("\n");
	}

	public void error(SAXParseException exception) throws SAXException {
		if (logOutput) {
			String o = "SAX Parser erro [L: " + exception.getLineNumber() + ", C: " + exception.getColumnNumber() + "]: " + exception.getMessage();
			System.out.println("L2S: " + o);
		}
		this.output.append(prettyLog("ERRO", exception));
		this.output.append("\n");
	}
	
	private String prettyLog(String severity, SAXParseException exception) {
		String o = severity + " [Lin: " + exception.getLineNumber() + ", Col: " + exception.getColumnNumber() + "]: " + exception.getMessage();
		return o;
	}

	@Override
	public String toString() {
		return this.output.toString();
	}
	
	/**
	 * Becomes true once any error or fatal error has been recorded. Warnings never set it.
	 */
	public boolean hasErros() {
		if (this.output.length() > 0) {
			return true;
		}
		return false;
	}
}
