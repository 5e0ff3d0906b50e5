/*
 * Reports SAX parser warnings, errors and fatal errors on standard output with the column and line
 * of each problem. None of the three methods throws, so the handler only logs; what happens after
 * a fatal error is up to the parser.
 */
package br.com.dorrenex.api.nfse.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class VerboseErrorHandler implements ErrorHandler {

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		System.out.println("L2S: SAX Parser aviso. Col: " + exception.getColumnNumber() + ", Lin: " + exception.getLineNumber());
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		System.out.println("L2S: SAX Parser error fatal. Col: " + exception.getColumnNumber() + ", Lin: " + exception.getLineNumber());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		System.out.println("L2S: SAX Parser erro. Col: " + exception.getColumnNumber() + ", Lin: " + exception.getLineNumber());
	}
}
