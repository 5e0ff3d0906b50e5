/*
 * Builds a MunicipioPublica by looking up its production and test web service URLs in the
 * municipality data with XPath. Only entries whose padrao attribute is "PUBLICA" are matched.
 */
package br.com.dorrenex.api.nfse.padrao.publica;

import br.com.dorrenex.api.nfse.Municipio;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class PublicaFactory {
	
	public static MunicipioPublica get(int codIBGE) {
		// This makes two separate lookups, one for the "producao" child and one for the
		// "homologacao" child.
		return new MunicipioPublica(codIBGE, getWebServiceURL(codIBGE, "producao"), getWebServiceURL(codIBGE, "homologacao"));
	}
	
	private static String getWebServiceURL(int codIBGE, String Tipo) {
		// For codIBGE 1234567 and Tipo "producao", this builds
		// "/municipios/municipio[@codIBGE='1234567' and @padrao='PUBLICA']/webservices/producao".
		String yExpression = "/municipios/municipio[@codIBGE='" + codIBGE + "' and @padrao='PUBLICA']/webservices/" + Tipo;

		String yRet = "";

		// XPath and read errors are rethrown as unchecked exceptions; a missing lookup yields
		// "".
		try {
			XPath yXPath = XPathFactory.newInstance().newXPath();

			// Evaluating to a string returns the text of the first matching node.
			yRet = yXPath.compile(yExpression).evaluate(Municipio.getXMLMunicipios());

		} catch (XPathExpressionException e) {

			throw new IllegalStateException("Could not evaluate municipality web service URL: " + yExpression, e);
		} catch (IOException e) {
			throw new IllegalStateException("Could not read municipality data file", e);
		}

		return yRet;
	}
	
}
