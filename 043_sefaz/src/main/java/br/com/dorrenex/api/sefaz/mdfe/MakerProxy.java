/*
 * Static Java entry points for MDF-e. One builds the lot XML through MDFeXMLBuilder; another
 * writes a cancellation event (type 110111) as text and has it signed. Both resolve the connector
 * argument with the inherited getConector. In the lot builder, an Authorization check runs first
 * when the environment type is 1.
 */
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
 * 
 * Proxy Java para os servicos da MDFe.
 * 
 */
@SuppressWarnings("RedundantThrows")
public class MakerProxy extends AbsMakerProxy {
    

   	/**
	 * Retorna o XML criado a partir do modelo JSON.
	 */
	public static XMLBuilderIntf l2sSEFAZMDFEXMLCriarLote(Object connector, String versao) throws L2Exception, XPathException, IOException, ParserConfigurationException {
		// Only an environment type of 1 runs the Authorization check; any other value goes
		// straight to the builder.
		if (getConector( connector ).getTipoAmbiente() == 1) {
			Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
		}
	    return MDFeXMLBuilder.criarXML(getConector( connector ), versao);
	 }
   
	/**
	 * Gera um XML de cancelamento da MDFe.
	 */
	public static String l2sSEFAZMDFeXMLEventoCancelamento(Object connector, String chMDFe, int nSeqEvento, Date dhEvento, String nProt, String xJust) throws Exception {
		// Going through MDFe.getConector sets the service type to "MDFE" before UF, environment
		// and CNPJ are read.
		SEFAZConector conn = getMDFe(connector).getConector();
		StringBuilder sb = new StringBuilder();		
		String nDhEvento = DataFormatUtils.formatarValor(dhEvento, "TDateTimeUTC", null);
		sb.append("<eventoMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
		// The Id joins "ID", the event type, the key and the sequence padded to two digits;
		// nSeqEvento 1 gives "...01", while 100 would give three digits. It has to agree with
		// tpEvento below.
		sb.append("<infEvento Id=\"ID110111").append(escapeXml(chMDFe)).append(String.format("%02d", nSeqEvento)).append("\">");
		sb.append("<cOrgao>").append(conn.getCodUF()).append("</cOrgao>");
		sb.append("<tpAmb>").append(conn.getTipoAmbiente()).append("</tpAmb>");
		sb.append("<CNPJ>").append(conn.getCPFCNPJ()).append("</CNPJ>");
		sb.append("<chMDFe>").append(escapeXml(chMDFe)).append("</chMDFe>");		               
		sb.append("<dhEvento>").append(nDhEvento).append("</dhEvento>");	
		sb.append("<tpEvento>110111</tpEvento>");
		sb.append("<nSeqEvento>").append(nSeqEvento).append("</nSeqEvento>");
		sb.append("<detEvento versaoEvento=\"3.00\">");
		sb.append("<evCancMDFe>");
		sb.append("<descEvento>Cancelamento</descEvento>");
		sb.append("<nProt>").append(escapeXml(nProt)).append("</nProt>");
		sb.append("<xJust>").append(escapeXml(xJust)).append("</xJust>");
		sb.append("</evCancMDFe>");
		sb.append("</detEvento>");
		sb.append("</infEvento></eventoMDFe>");   
		// Only the infEvento element, which carries the Id built above, is signed; the returned
		// string is the signed XML.
		return br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZAssinarXML(conn, sb.toString(), "infEvento");
	}

	/**
	 * Escapa os caracteres especiais de XML em texto livre.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Replaces "&" first so the "&" inside entities made by later replacements is not escaped
		// again; "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	
	/*
	 * 
	 * Metodos para a MDFe
	 * 
	 */
	public static MDFe getMDFe(Object connector) throws L2Exception, XPathException, IOException {
		return getConector( connector ).getMDFe();
	}
  
}
