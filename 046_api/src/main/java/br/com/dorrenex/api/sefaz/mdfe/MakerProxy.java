package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.xml.MDFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

/**
 * Shares its simple name with br.com.dorrenex.api.sefaz.MakerProxy, which HttpHandlerMDFe calls.
 * Code in this package that means that class must use the full name.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * 
	 * Obtem um xml do mdfe para assinatura
	 * 
	 * @param connector
	 *            Connector
	 * @param versao
	 *            String
	 * @return XMLBuilderIntf
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * 
	 */
	public static XMLBuilderIntf l2sSEFAZMDFEXMLCriarLote(Object connector, String versao)
			throws L2Exception, XPathException, IOException, ParserConfigurationException {
		// tipo de ambiente 1 = producao
		if (getConector(connector).getTipoAmbiente() == 1)
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		// In production (1) this line is reached only after checkAuth returns. Every other
		// environment builds the XML without that check.
		return MDFeXMLBuilder.criarXML(versao);
	}

}
