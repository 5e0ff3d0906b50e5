package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.xml.GNReXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathException;

/**
 * Static GNRE entry points keyed by a session object; every call resolves the connector from the
 * session again before posting.
 */
public final class MakerProxy extends AbsMakerProxy {

	/**
	 * Api l2 SEFAZ gnre lote recepcao.
	 * Api.l2sSEFAZGnreLoteRecepcao(<i>SessionD</i>, <i>xml_do_lote</i>)
	 *
	 * @param sessionD the session
	 * @param xmlLote the batch XML
	 * @return the SEFAZ response
	 * @throws Exception the SEFAZ exception
	 * @api l2
	 */
	public static final String l2sSEFAZGnreLoteRecepcao(Object sessionD, String xmlLote) throws Exception {
		return getGNRe(sessionD).callGnreLoteRecepcao(xmlLote);
	}

	/**
	 * Api l2 SEFAZ gnre resultado lote.
	 * Api.l2sSEFAZGnreResultadoLote(<i>SessionD</i>, <i>recibo</i>)
	 *
	 * @param sessionD the session
	 * @param xml the receipt number or the request XML
	 * @return the SEFAZ response
	 * @throws Exception the SEFAZ exception
	 * @api l2
	 */
	public static final String l2sSEFAZGnreResultadoLote(Object sessionD, String xml) throws Exception {
		GNRe gnre = getGNRe(sessionD);
		// Under 20 characters the value is taken as a receipt number and wrapped in
		// TConsLote_GNRE; longer values are sent unchanged as request XML. A null value fails here
		// with a NullPointerException.
		if (xml.length() < 20) {
			StringBuilder xmlData = new StringBuilder();
			xmlData.append("<TConsLote_GNRE xmlns=\"http://www.gnre.pe.gov.br\">");
			xmlData.append("<ambiente>").append(gnre.getConector().getTipoAmbiente()).append("</ambiente>");
			xmlData.append("<numeroRecibo>").append(xml).append("</numeroRecibo>");
			xmlData.append("</TConsLote_GNRE>");
			xml = xmlData.toString();
		}
		return gnre.callGnreResultadoLote(xml);
	}

	/**
	 * Api l2 SEFAZ gnre config UF caso a configuração da UF.
	 * Api.l2sSEFAZGnreConfigUF(<i>SessionD</i>, <i>uf_ou_xml</i>)<br />
	 * uf_ou_xml: informar a uf para criar o xml ou string xml
	 *
	 * @param sessionD the session
	 * @param ufOuXml a map with uf and receita, the UF or the request XML
	 * @return the SEFAZ response
	 * @throws Exception the SEFAZ exception
	 * @api l2
	 */
	public static final String l2sSEFAZGnreConfigUF(Object sessionD, Object ufOuXml) throws Exception {
		GNRe gnre = getGNRe(sessionD);
		String xml = null;
		String uf = "";
		String receita = "";
		// A Map supplies uf and receita; any other value is trimmed and, if exactly 2 characters
		// long, taken as the UF, otherwise sent untrimmed as request XML. Null is sent as no XML
		// and refused.
		if (ufOuXml instanceof Map) {
			Map requestMap = (Map)ufOuXml;
			uf = getString(requestMap, "uf");
			receita = getString(requestMap, "receita");
		} else
		if (String.valueOf(ufOuXml).trim().length() == 2) {
			uf = String.valueOf(ufOuXml).trim();
		} else {
			xml = ufOuXml == null ? "" : String.valueOf(ufOuXml);
		}
		if(xml == null) {
			// Reached only from a Map or a two-letter UF; the UF passes through BRUtils.getUFSigla
			// before being written.
			String sigla = BRUtils.getUFSigla(uf);
			StringBuilder xmlData = new StringBuilder();
			xmlData.append("<TConsultaConfigUf xmlns=\"http://www.gnre.pe.gov.br\">");
			xmlData.append("<ambiente>").append(gnre.getConector().getTipoAmbiente()).append("</ambiente>");
			xmlData.append("<uf>").append(sigla).append("</uf>");
			// The receita element is left out when empty, which is always the case for a bare UF
			// argument.
			if (!StrUtils.isNullOrEmpty(receita)){
				xmlData.append("<receita>").append(receita).append("</receita>");
			}
			xmlData.append("</TConsultaConfigUf>");
			xml = xmlData.toString();
		}
		return gnre.callGnreConfigUF(xml);
	}

	/**
	 * Api l2 SEFAZ GNRE XML criar lote.
	 * Api.l2sSEFAZGNREXMLCriarLote(<i>SessionD</i>, <i>xml_ou_json_da_config_guia_imposto</i>)<br />
	 * Ex: Api.l2sSEFAZGNREXMLCriarLote(Api.l2sSEFAZConector(Session),json_config_guia).callSEFAZ(<i>Session</i>)
	 *
	 * @param sessionD the session
	 * @param xmlJson the XML or JSON of the tax guide configuration
	 * @return the XML builder
	 * @throws Exception the SEFAZ exception
	 * @api l2
	 */
	public static final XMLBuilderIntf l2sSEFAZGNREXMLCriarLote(Object sessionD, String xmlJson) throws Exception {
		SEFAZConector conector = getConector(sessionD);
		// authorization is only checked in the production environment
		if (conector.getTipoAmbiente() == 1) {
			Authorization.checkAuth("SEFAZ-XML", apiBuildDate);
		}
		// The same connector serves both the environment check and the builder.
		return GNReXMLBuilder.criarXML(conector, xmlJson);
	}

	private static GNRe getGNRe(Object sessionD) throws L2Exception, XPathException, IOException {
		return getConector(sessionD).getGNRe();
	}

}
