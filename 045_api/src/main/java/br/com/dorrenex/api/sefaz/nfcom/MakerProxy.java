package br.com.dorrenex.api.sefaz.nfcom;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.xml.NFComXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

/**
 * NFCom entry points. Each call resolves the connector and the NFCom service again from conO.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * l2sSEFAZNFComXMLCriarLote
	 * <ul>
	 * <li>Criar um XML de NFCom.</li>
	 * <li>Em ambiente de produção (tipoAmbiente 1) verifica a autorização de uso.</li>
	 * </ul>
	 * @param conO objeto conector.
	 * @param dados String com os dados para criação do XML.
	 * @return XMLBuilderIntf para uso em outras funções da API.
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static XMLBuilderIntf l2sSEFAZNFComXMLCriarLote(final Object conO, final String dados) throws L2Exception, XPathException, IOException, ParserConfigurationException {
		final SEFAZConector conector = getConector(conO);
		final int tipoAmbiente = conector.getTipoAmbiente();
		// Only tipoAmbiente 1 triggers the authorization check, and the XML is built for any
		// environment.
		if(tipoAmbiente == 1){
			Authorization.checkAuth("SEFAZ-XML", apiBuildDate);
		}
		return NFComXMLBuilder.criarXML(conector, dados);
	}
	
	public static final String l2sSEFAZNFComConsulta(final Object conO, final String xml) throws Exception{
		return getNFCom(conO).callNFComConsulta(xml);
	}
	
	public static final String l2sSEFAZNFComRecepcao(final Object conO, final String xml) throws Exception{
		return getNFCom(conO).callNFComRecepcao(xml);
	}
	
	public static final String l2sSEFAZNFComRecepcaoEvento(final Object conO, final String xml) throws Exception{
		return getNFCom(conO).callNFComRecepcaoEvento(xml);
	}
	
	public static final String l2sSEFAZNFComStatusServico(final Object conO, String xml) throws Exception{
		final NFCom nfcom = getNFCom(conO);
		// A null or empty request is replaced by a default status query that uses the service's
		// data version and the connector's tpAmb. A non-empty xml is sent unchanged.
		if(StrUtils.isNullOrEmpty(xml)){
			xml = String.format("<consStatServNFCom xmlns=\"http://www.portalfiscal.inf.br/nfcom\" versao=\"%s\"><tpAmb>%d</tpAmb><xServ>STATUS</xServ></consStatServNFCom>", nfcom.getVersaoDados(), getConector(conO).getTipoAmbiente());
		}
		return nfcom.callNFComStatusServico(xml);
	}
	
	/**
	 * Shared lookup of the NFCom service from the connector identified by conO.
	 */
	private static NFCom getNFCom(final Object conO) throws L2Exception, XPathException, IOException{
		return getConector(conO).getNFCom();
	}
}
