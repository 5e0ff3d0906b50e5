/*
 * Implements the version 4.00 CT-e calls on top of CTe. callCteRecepcao signs the document when it
 * has no Signature element, gzips its UTF-8 bytes and Base64-encodes them. It then posts to the OS
 * method or the regular reception method, depending on whether the XML contains a CTeOS element,
 * and callCTeRecepcaoOS reuses this same path. callCteConsultaProtocolo accepts a 44-character
 * access key, or the same key with a "CTe" prefix, and wraps it in a consSitCTe request;
 * callCteRetRecepcao is routed to that query. getVersaoDados(String) raises consReciCTe and
 * inutCTe to 4.00.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

import javax.xml.xpath.XPathException;

public class CTe4 extends CTe implements Serializable {

	private static final String CTE_STATUS_SERVICO_METHOD = "CTeStatusServicoV4";

	private static final String CTE_RET_RECEPCAO_METHOD = "";

	private static final String CTE_CONSULTA_PROTOCOLO_METHOD = "CTeConsultaV4";

	private static final String CTE_RECEPCAO_METHOD = "CTeRecepcaoSincV4";

	private static final String CTE_RECEPCAO_OS_METHOD = "CTeRecepcaoOSV4";

	private static final String CTE_RECEPCAO_EVENTO_METHOD = "CTeRecepcaoEventoV4";
	
	private static final long serialVersionUID = -2205431295329978931L;

	/**
	 * CTe4
	 * 
	 * @param conector SEFAZConnector
	 * @throws IOException
	 * @throws XPathException
	 * @throws L2Exception
	 */
	public CTe4(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		// "4.00" becomes versaoDados. It is sent with every post here and with the cancellation
		// and inutilização calls inherited from CTe.
		super(conector, "4.00");
	}

	/**
	 * getVersaoDados
	 * 
	 * @param metodo String
	 * 
	 * @return String
	 */
	@Override
	public String getVersaoDados(String metodo) {
		// consReciCTe and inutCTe move to 4.00, and other names keep the base mapping.
		if ("consReciCTe".equals(metodo) || "inutCTe".equals(metodo))
			return "4.00";
		// Other names fall through to the base mapping. This includes CTeDistribuicaoDFe, used by
		// the inherited callCteDistribuicaoDFe, which therefore still gets 1.00.
		return super.getVersaoDados(metodo);
	}

	/**
	 * callCteStatusServico
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String callCteStatusServico(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteStatusServico.");
		}
		return getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, getVersaoDados(), xmlString);
	}

	/**
	 * getXMLConsultaStatusServico
	 *
	 * @return String
	 */
	@Override
	public String getXMLConsultaStatusServico() {
		StringBuilder sb = new StringBuilder();
		// Unlike the CTe3 body, this one also carries cUF from the connector, placed between tpAmb
		// and xServ.
		sb.append("<consStatServCTe versao=\"").append(getVersaoDados()).append("\" xmlns=\"")
				.append("http://www.portalfiscal.inf.br/cte").append("\">");
		// Ambiente
		sb.append("<tpAmb>").append(getConector().getTipoAmbiente()).append("</tpAmb>");
		// cUF
		sb.append("<cUF>").append(getConector().getCodUF()).append("</cUF>");
		// xServ
		sb.append("<xServ>");
		sb.append("STATUS");
		sb.append("</xServ>");
		sb.append("</consStatServCTe>");
		return sb.toString();
	}

	/**
	 * callCteRecepcao
	 *
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String callCteRecepcao(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteRecepcao.");
		}
		// The test runs on the caller's text before signing. It is a plain substring match, so any
		// tag starting with "<CTeOS" selects the OS method.
		boolean isOS = xmlString.contains("<CTeOS");
		if (!xmlString.contains("<Signature")) {
			// Presence of a signature is detected by substring only, so a document containing
			// "<Signature" anywhere is sent without being signed here. The signed context is
			// infCte in utf-8.
			xmlString = getConector().getCert().signXML(xmlString, "utf-8", "infCte", true);
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		GZIPOutputStream zipOut = new GZIPOutputStream(byteArrayOutputStream);
		zipOut.write(xmlString.getBytes("UTF-8"));
		// close() must come before toByteArray(), because closing finishes the gzip stream and
		// writes its trailer. Reading the buffer earlier would yield an incomplete archive.
		zipOut.close();
		byte[] compressed = byteArrayOutputStream.toByteArray();
		// The posted body is this Base64 text of the gzip bytes, not the XML itself.
		String encoded = Base64.encode(compressed);
		String metodo = isOS ? CTE_RECEPCAO_OS_METHOD : CTE_RECEPCAO_METHOD;
		return getConector().postSEFAZ(metodo, getVersaoDados(), encoded);
	}

	/**
	 * The CT-e OS 4.00 goes, as callCteRecepcao sends it, gzip + Base64 to CTeRecepcaoOSV4.
	 */
	@Override
	public String callCTeRecepcaoOS(String xmlString) throws Exception {
		// The OS method is chosen only when the XML contains "<CTeOS". Any other document passed
		// here goes to CTeRecepcaoSincV4.
		return callCteRecepcao(xmlString);
	}

	/**
	 * callCteConsultaProtocolo
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	@Override
	public String callCteConsultaProtocolo(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe a chave de acesso do CT-e para consulta.");
		}
		// Anything shorter than a 44-character key is rejected before any request is built.
		if (xmlString.length() < 44) {
			throw new L2Exception("Informe o número da chave de acesso do CT-e para consulta.");
		}
		// For example, "CTe" followed by 44 digits (47 characters) loses its first 3 characters
		// and becomes the 44-character key. A 47-character input without that prefix is left
		// unchanged.
		if (xmlString.length() == 47 && xmlString.startsWith("CTe")) { // Retirar o prefixo CTe
			xmlString = xmlString.substring(3);
		}
		// Only an exact 44-character key is wrapped. Longer input, such as a complete consSitCTe
		// document, is posted unchanged.
		if (xmlString.length() == 44) {
			StringBuilder sb = new StringBuilder();
			sb.append("<consSitCTe versao=\"").append(getVersaoDados()).append("\" xmlns=\"")
					.append("http://www.portalfiscal.inf.br/cte").append("\">");
			// tpAmb
			sb.append("<tpAmb>").append(getConector().getTipoAmbiente()).append("</tpAmb>");
			// xServ
			sb.append("<xServ>CONSULTAR</xServ>");
			// chCTe
			sb.append("<chCTe>").append(xmlString).append("</chCTe>");
			sb.append("</consSitCTe>");
			xmlString = sb.toString();
		}
		return getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlString);
	}

	@Override
	public String callCteRetRecepcao(String xmlString) throws L2Exception, Exception {
		// Receipt numbers shorter than 44 characters, which the CTe3 version wraps in consReciCTe,
		// are rejected here by the protocol query's length check.
		return callCteConsultaProtocolo(xmlString);
	}

	@Override
	public String callCteRecepcaoEvento(String xmlString) throws L2Exception, Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteRecepcaoEvento.");
		}
		// Events are posted as given, with no signing or compression, unlike callCteRecepcao.
		return getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xmlString);
	}

}
