package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.xml.CTeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

/**
 * Static entry point that creates CTe XML builders.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * l2sSEFAZCTEXMLCriarLote
	 * 
	 * @param conector Object
	 * @param versao String
	 * @return XMLBuilderIntf
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static XMLBuilderIntf l2sSEFAZCTEXMLCriarLote(Object conector, String versao) throws L2Exception,
			XPathException, IOException, ParserConfigurationException {
		// This shorthand builds with document type CTE.
		return l2sSEFAZCTEXMLCriarLote(conector, "CTE", versao);
	}

	/**
	 * l2sSEFAZCTEXMLCriarLote
	 * 
	 * @param conector Object
	 * @param tipoDocFiscal String
	 * @param versao String
	 * @return XMLBuilderIntf
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static XMLBuilderIntf l2sSEFAZCTEXMLCriarLote(Object conector, String tipoDocFiscal, String versao)
			throws L2Exception, XPathException, IOException, ParserConfigurationException {
		// Authorization is checked only when the connector's environment is 1 (production), before
		// the builder is created. Any other value skips the check.
		if (getConector(conector).getTipoAmbiente() == 1) { // Producao
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
		return CTeXMLBuilder.criarXML(tipoDocFiscal, versao);
	}

}
