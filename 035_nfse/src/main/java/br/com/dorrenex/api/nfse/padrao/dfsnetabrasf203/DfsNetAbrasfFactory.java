/*
 * Builds the municipality object for the DFSNET ABRASF 2.03 layout by reading its homologation and
 * production web service URLs from the municipality XML configuration, keyed by IBGE code;
 * isCompatible tells, ignoring case, whether a layout name selects this factory.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnetabrasf203;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public abstract class DfsNetAbrasfFactory  extends PadraoFactory{

	public static Municipio get(int codIBGE) throws Exception 
	{
		// Both URLs use an empty default, and a municipality with no matching node also yields an
		// empty string, because evaluating an XPath over no nodes gives "".
		String URLHomologacao = getWebServiceConfig(codIBGE, "webservices/homologacao", "");
		String URLProducao = getWebServiceConfig(codIBGE, "webservices/producao", "");

		return new MunicipioDfsNetAbrasf(codIBGE, URLHomologacao, URLProducao);
	}
	
	public static boolean isCompatible(String name){
		return "DFSNETAbrasf".equalsIgnoreCase(name);
	}
	
	public static String getWebServiceConfig(int codIBGE, String path, String defaultValue)
	{
		String value = defaultValue;
		try 
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Example: codIBGE 1234567 and path "webservices/producao" give
			// "/municipios/municipio[@codIBGE='1234567']/webservices/producao".
			XPathExpression expr = xpath.compile("/municipios/municipio[@codIBGE='" + codIBGE + "']/" + path);
			value = expr.evaluate(Municipio.getXMLMunicipios());
        } 
		catch (XPathExpressionException e) 
        {
			// Errors are only printed, so the caller gets defaultValue instead of an exception.
			e.printStackTrace();
        }
		catch (IOException e) 
        {
			e.printStackTrace();
        }
		
		return value;
	}
}
