/*
 * Reads this municipality's GovBR settings from the shared municipalities XML with XPath and picks
 * which municipality class to build. get reads the versaoDados node first. A blank or missing
 * value gives a plain MunicipioGovBR, and anything else gives a MunicipioGovBRVersao holding that
 * version. Both are built with the homologation and production URLs, read the same way.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.Municipio;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class GovBRFactory {
	
	public static MunicipioGovBR get(int codIBGE) {
		String versaoDados = getWebServiceURL(codIBGE, "versaoDados");
		if (versaoDados==null || versaoDados.trim().length()==0)
			return new MunicipioGovBR(codIBGE, getWebServiceURL(codIBGE, "webservices/homologacao"), getWebServiceURL(codIBGE, "webservices/producao"));
		else
			return new MunicipioGovBRVersao(codIBGE, versaoDados, getWebServiceURL(codIBGE, "webservices/homologacao"), getWebServiceURL(codIBGE, "webservices/producao"));
	}
	
	private static String getWebServiceURL(int codIBGE, String caminho) {
		String resultado = "";
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression expr;
			// Selects the given child path under the municipio element whose codIBGE matches and
			// whose padrao is GOVBR. Evaluating to a string gives that node's text, or an empty
			// string when nothing matches. On an XPath or IO error the stack trace is printed and
			// the empty result is returned.
			expr = xpath.compile("/municipios/municipio"+
					"[@codIBGE='"+codIBGE+"' and @padrao='GOVBR']/" + caminho);
			resultado = expr.evaluate(Municipio.getXMLMunicipios());
		}catch(XPathExpressionException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		}
		return resultado;
	}
}
