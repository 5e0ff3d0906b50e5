/*
 * Builds the DIGIFRED municipality object from the homologation and production URLs in the
 * municipality configuration, and matches the layout name DIGIFRED regardless of case.
 */
package br.com.dorrenex.api.nfse.padrao.digifred;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class DigifredFactory  extends PadraoFactory 
{
	public static Municipio get(int codIBGE) throws XPathExpressionException, IOException, L2Exception
	{
		return new MunicipioDigifred(codIBGE, getWebServiceConfig(codIBGE, "homologacao"), getWebServiceConfig(codIBGE, "producao"));
	}
	
	private static String getWebServiceConfig(int codIBGE, String tipo) throws XPathExpressionException, IOException, L2Exception 
	{
		// Reads "webservices/homologacao" or "webservices/producao" through getParamValue, passing
		// null as the default.
		return getParamValue(codIBGE, "webservices/" + tipo, null);
	}
	
	public static boolean isCompatible(String name)
	{
		return "DIGIFRED".equalsIgnoreCase(name);
	}
}
