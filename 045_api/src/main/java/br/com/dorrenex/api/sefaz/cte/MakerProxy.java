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
 * Entry points for building CT-e XML. The usage authorization is checked only when the connector
 * reports tipoAmbiente 1.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * l2sSEFAZCTEXMLCriarLote
	 * <ul>
	 * <li>Criar um XML com um ou mais CT-e do tipo "CTE".</li>
	 * </ul>
	 * @param conO objeto conector.
	 * @param dados String com os dados para criação do XML.
	 * @return XMLBuilderIntf para uso em outras funções da API.
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static XMLBuilderIntf l2sSEFAZCTEXMLCriarLote(final Object conO, final String dados) throws L2Exception, XPathException, IOException, ParserConfigurationException {
		// Defaults the XML type to "CTE". Use the three-argument form for any other type.
		return l2sSEFAZCTEXMLCriarLote(conO, "CTE", dados);
	}
	
	/**
	 * l2sSEFAZCTEXMLCriarLote
	 * <ul>
	 * <li>Criar um XML com um ou mais CT-e.</li>
	 * <li>Em ambiente de produção (tipoAmbiente 1) verifica a autorização de uso.</li>
	 * </ul>
	 * @param conO objeto conector.
	 * @param tipo tipo do XML, por exemplo "CTE".
	 * @param dados String com os dados para criação do XML.
	 * @return XMLBuilderIntf para uso em outras funções da API.
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static XMLBuilderIntf l2sSEFAZCTEXMLCriarLote(final Object conO, final String tipo, final String dados) throws L2Exception, XPathException, IOException, ParserConfigurationException {
		final int tipoAmbiente = getConector(conO).getTipoAmbiente();
		// Any other environment value skips the check, so the builder runs without authorization
		// outside tipoAmbiente 1. apiBuildDate is inherited from AbsMakerProxy.
		if(tipoAmbiente == 1){
			Authorization.checkAuth("SEFAZ-XML", apiBuildDate);
		}
		return CTeXMLBuilder.criarXML(tipo, dados);
	}
}
