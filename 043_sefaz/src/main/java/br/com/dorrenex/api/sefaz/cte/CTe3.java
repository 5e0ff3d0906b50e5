/*
 * Implements the version 3.00 CT-e calls on top of CTe. Each call rejects a null or empty input
 * with L2Exception, then posts the text through getConector(), which first sets the service type
 * to CTE, under a fixed method name with the data version 3.00. callCteRetRecepcao also accepts a
 * bare receipt number and wraps it in a consReciCTe request before posting.
 * getXMLConsultaStatusServico builds a status request body that a caller can pass to
 * callCteStatusServico. Cancellation, inutilização, OS reception and DFe distribution are
 * inherited from CTe unchanged.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class CTe3 extends CTe implements Serializable {

	private static final String CTE_RET_RECEPCAO_METHOD = "CteRetRecepcao";

	private static final String CTE_STATUS_SERVICO_METHOD = "CteStatusServico";

	private static final String CTE_RECEPCAO_METHOD = "CteRecepcao";

	private static final String CTE_CONSULTA_PROTOCOLO_METHOD = "CteConsultaProtocolo";

	private static final String CTE_RECEPCAO_EVENTO_METHOD = "CteRecepcaoEvento";

	private static final long serialVersionUID = -2205431295329978931L;

	/**
	 * CTe3
	 * 
	 * @param conector SEFAZConnector
	 * @throws IOException
	 * @throws XPathException
	 * @throws L2Exception
	 */
	public CTe3(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		// "3.00" becomes versaoDados. It is the version sent with every post from this class,
		// including callCteRetRecepcao when its body carries the version from
		// getVersaoDados("consReciCTe").
		super(conector, "3.00");
	}

	/**
	 * getXMLConsultaStatusServico
	 *
	 * @return String
	 */
	@Override
	public String getXMLConsultaStatusServico() {
		StringBuilder sb = new StringBuilder();
		// The version attribute comes from getVersaoDados(), so it reads 3.00 here. tpAmb is read
		// from the connector each time the body is built, so a later change of environment shows
		// up on the next call.
		sb.append("<consStatServCte versao=\"").append(getVersaoDados())
				.append("\" xmlns=\"").append("http://www.portalfiscal.inf.br/cte").append("\">");
		// Ambiente
		sb.append("<tpAmb>").append(getConector().getTipoAmbiente()).append("</tpAmb>");
		// xServ
		sb.append("<xServ>");
		sb.append("STATUS");
		sb.append("</xServ>");
		sb.append("</consStatServCte>");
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
		return getConector().postSEFAZ(CTE_RECEPCAO_METHOD, getVersaoDados(), xmlString);
	}

	/**
	 * callCteRetRecepcao
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 * @throws L2Exception
	 */
	@Override
	public String callCteRetRecepcao(String xmlString) throws L2Exception, Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteRetRecepcao.");
		}
		// Input shorter than 20 characters is taken as a receipt number rather than XML. For
		// example, a 15-digit receipt becomes the nRec element of a new consReciCTe body. Input of
		// 20 or more characters is posted exactly as given.
		if (xmlString.length() < 20) { // Consulta apenas o numero do recibo
			StringBuilder sb = new StringBuilder();
			// The base mapping returns 3.00 for consReciCTe, so the inner versao attribute equals
			// versaoDados in this class.
			String versao = getVersaoDados("consReciCTe");
			sb.append("<consReciCTe versao=\"").append(versao).append("\" xmlns=\"").append("http://www.portalfiscal.inf.br/cte")
					.append("\">");
			sb.append("<tpAmb>").append(getConector().getTipoAmbiente()).append("</tpAmb>");
			sb.append("<nRec>").append(xmlString).append("</nRec>");
			sb.append("</consReciCTe>");
			xmlString = sb.toString();
		}
		// Both paths post under CteRetRecepcao with versaoDados, whether the body was wrapped here
		// or supplied by the caller.
		return getConector().postSEFAZ(CTE_RET_RECEPCAO_METHOD, getVersaoDados(), xmlString);
	}

	@Override
	public String callCteRecepcaoEvento(String xmlString) throws L2Exception, Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteRecepcaoEvento.");
		}
		return getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xmlString);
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
		// The caller supplies the full body. Nothing here builds it from
		// getXMLConsultaStatusServico.
		return getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, getVersaoDados(), xmlString);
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
			throw new L2Exception("Informe o XML do CteConsultaProtocolo.");
		}
		return getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlString);
	}

}
