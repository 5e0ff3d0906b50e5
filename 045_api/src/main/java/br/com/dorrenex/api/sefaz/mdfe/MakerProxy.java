package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.xml.DataFormatUtils;
import br.com.dorrenex.api.sefaz.xml.MDFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

/**
 * Proxy for MDF-e operations. Each call resolves the connector again from conO.
 */
public class MakerProxy extends AbsMakerProxy {

	/**
	 * l2sSEFAZMDFEXMLCriarLote
	 * Em ambiente de produção (tipoAmbiente 1) verifica a autorização de uso.
	 *
	 * @param conO objeto conector.
	 * @param xmlDados String XML MDFe.
	 *
	 * @return XMLBuilderIntf para uso em outras funções da API.
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 * @throws ParserConfigurationException the parser configuration exception
	 */
	public static XMLBuilderIntf l2sSEFAZMDFEXMLCriarLote (final Object conO, final String xmlDados) throws L2Exception, XPathException, IOException, ParserConfigurationException{
		// Authorization is checked only for tipoAmbiente 1. Other environments build the XML
		// without it.
		final int tipoAmbiente = getConector(conO).getTipoAmbiente();
		if(tipoAmbiente == 1){
			Authorization.checkAuth("SEFAZ-XML", apiBuildDate);
		}
		return MDFeXMLBuilder.criarXML(getConector(conO), xmlDados);
	}	
	
	/**
	 * l2sSEFAZMDFeXMLEventoCancelamento
	 * @param conO the con O
	 * @param chMDFE the ch MDFE
	 * @param nSeqEvento the n seq evento
	 * @param dhEvento the dh evento
	 * @param nProt the n prot
	 * @param xJust the x just
	 * @return o XML do evento assinado
	 * @throws Exception 
	 */
	public static String l2sSEFAZMDFeXMLEventoCancelamento(final Object conO, final String chMDFE, final int nSeqEvento, final Date dhEvento, final String nProt, final String xJust) throws Exception{
		final SEFAZConector conector = getMDFe(conO).getConector();
		final StringBuilder xmlCanc = new StringBuilder();
		final String dhEventoStr = DataFormatUtils.formatarValor(dhEvento, "TDateTimeUTC", null);
		xmlCanc.append("<eventoMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
		// Id is "ID", then event code 110111, the key and a two-digit sequence, so sequence 1
		// gives "ID110111<key>01". It must agree with tpEvento and nSeqEvento below, and a
		// sequence above 99 produces three digits.
		xmlCanc.append("<infEvento Id=\"ID110111").append(chMDFE).append(String.format("%02d", nSeqEvento)).append("\">");
		xmlCanc.append("<cOrgao>").append(conector.getCodUF()).append("</cOrgao>");
		xmlCanc.append("<tpAmb>").append(conector.getTipoAmbiente()).append("</tpAmb>");
		xmlCanc.append("<CNPJ>").append(conector.getCPFCNPJ()).append("</CNPJ>");
		xmlCanc.append("<chMDFe>").append(chMDFE).append("</chMDFe>");
		xmlCanc.append("<dhEvento>").append(dhEventoStr).append("</dhEvento>");
		xmlCanc.append("<tpEvento>110111</tpEvento>");
		xmlCanc.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		xmlCanc.append("<detEvento versaoEvento=\"3.00\">");
		xmlCanc.append("<evCancMDFe>");
		xmlCanc.append("<descEvento>Cancelamento</descEvento>");
		xmlCanc.append("<nProt>").append(escapeXml(nProt)).append("</nProt>");
		xmlCanc.append("<xJust>").append(escapeXml(xJust)).append("</xJust>");
		xmlCanc.append("</evCancMDFe>");
		xmlCanc.append("</detEvento>");
		xmlCanc.append("</infEvento></eventoMDFe>");
		// The signature covers the infEvento element, so the XML must be complete before this
		// call. Any edit afterwards invalidates the signature.
		return br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZAssinarXML(conector, xmlCanc.toString(), "infEvento");
	}
	
	/**
	 * Resolves the MDFe service object from the connector identified by conO.
	 */
	public static MDFe getMDFe(final Object conO) throws L2Exception, XPathException, IOException{
		return getConector(conO).getMDFe();
	}
	
	/**
	 * Escapes XML special characters in element text.
	 */
	private static String escapeXml(final String valor){
		if(valor == null){
			return null;
		}
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * l2sSEFAZMDFeRecepcaoSinc
	 * @param conO the con O
	 * @param xmlMDFe String XML MDFe.
	 * @return the string
	 * @throws Exception 
	 */
	public static final String l2sSEFAZMDFeRecepcaoSinc (final Object conO, final String xmlMDFe) throws Exception{
		final MDFe mdfe = getMDFe(conO);
		return mdfe.callMDFeRecepcaoSinc(xmlMDFe);
	}
	
	/**
	 * l2sSEFAZMDFeRetRecepcao
	 * @param conO the con O
	 * @param xmlLoteOuRecibo String XML MDFe ou numero do recibo
	 * @return the string
	 * @throws Exception 
	 */
	public static final String l2sSEFAZMDFeRetRecepcao (final Object conO, String xmlLoteOuRecibo) throws Exception{
		final MDFe mdfe = getMDFe(conO);
		// Input shorter than 50 characters is treated as a receipt number and wrapped in a
		// consReciMDFe request that uses the connector's tpAmb. Longer input is sent as given.
		if(xmlLoteOuRecibo.length() < 50){
			 xmlLoteOuRecibo = "<consReciMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><tpAmb>"+mdfe.getConector().getTipoAmbiente()+"</tpAmb><nRec>"+xmlLoteOuRecibo+"</nRec></consReciMDFe>";
		}
		return mdfe.callMDFeRetRecepcao(xmlLoteOuRecibo);
	}
}
