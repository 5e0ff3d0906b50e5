/*
 * Builds a MunicipioWebISS for an IBGE code. It reads the production and test URLs from the
 * municipalities XML, matching only entries whose padrao is WEBISS.
 */
package br.com.dorrenex.api.nfse.padrao.webiss;

import br.com.dorrenex.api.nfse.Municipio;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Fábrica Municipios WebISS.
 * @see br.com.dorrenex.api.nfse.padrao.webiss.MunicipioWebISS
 * 
 */
public class MunicipioWebISSFactory
{

  public static MunicipioWebISS get(int codigoIBGE)
  {
	  // Cria o municipio a partir dos parametros para webservice
	    
	  return new MunicipioWebISS(codigoIBGE,
	  							getWebServiceURL(codigoIBGE, "producao"),
	  							getWebServiceURL(codigoIBGE, "homologacao"));
  }

private static String getWebServiceURL(int codigoIBGE, String ambiente) 
{
	String sURL = "";
	try {
		XPath xpath = XPathFactory.newInstance().newXPath();
		// For code 1234 and "producao", the path is /municipios/municipio[@codIBGE='1234' and
		// @padrao='WEBISS']/webservices/producao. When nothing matches, XPath string evaluation
		// gives an empty string.
		sURL = xpath.compile("/municipios/municipio[@codIBGE='" + codigoIBGE + "' and @padrao='WEBISS']/webservices/" + ambiente).evaluate(Municipio.getXMLMunicipios());
		
	} catch (XPathExpressionException e) {
		// Errors are printed rather than thrown, so the caller gets an empty URL.
		e.printStackTrace();
	} catch (IOException e1) 
	{
		e1.printStackTrace();
	}
	return sURL;
}
}
