/*
 * Wraps the same SEFAZ CTe operations as the 3.00 client but posts every request with data version
 * 2.00. Each call* method throws an L2Exception when its XML is null or empty. Otherwise it
 * forwards the operation name, version and XML to the connector's postSEFAZ and returns the
 * response unchanged. Unlike the 3.00 client, getConector sets no service type, so the connector
 * keeps whatever type it already holds. The connector given to the constructor must be non-null
 * before any call.
 */
package br.com.dorrenex.api.sefaz.cte2;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

/**
 * Faz a chamada aos métodos da SEFAZ envolvendo a CTe.
 */
public class CTe2  implements Serializable {

	private static final long					serialVersionUID				= -2205431295329978931L;

	/**
	 * One operation name per call* method, passed first to postSEFAZ.
	 */
	private static final String					CTE_RECEPCAO_METHOD				= "CteRecepcao";

	private static final String					CTE_RET_RECEPCAO_METHOD			= "CteRetRecepcao";

	private static final String					CTE_INUTILIZACAO_METHOD			= "CteInutilizacao";

	private static final String					CTE_CONSULTA_PROTOCOLO_METHOD	= "CteConsultaProtocolo";

	private static final String					CTE_STATUS_SERVICO_METHOD		= "CteStatusServico";

	private static final String					CTE_CANCELAMENTO_METHOD			= "CteCancelamento";

	private static final String					CTE_RECEPCAO_EVENTO_METHOD		= "CteRecepcaoEvento";

	protected String[]							autoSignContexts				= new String[] {"infCte"};

	protected static Object						syncObject						= new Object();

	/**
	 * Version 2.00 is sent with every request from this class.
	 */
	private String								versaoDados						= "2.00";

	private SEFAZConector						conn;

	/**
	 * Método construtor que recebe a conexão para o serviço de CTe.
	 * 
	 * @param conn
	 * @throws L2Exception
	 * @throws XPathException
	 * @throws IOException
	 */
	public CTe2(SEFAZConector conn) throws L2Exception, XPathException, IOException {
		// Stored as given; nothing is checked or configured at construction.
		this.conn = conn;
	}

	/**
	 * Returns the connector untouched, with no service type applied before posting.
	 */
	public SEFAZConector getConector() {
		return this.conn;
	}

	public String getVersaoDados() {
		return this.versaoDados;
	}

	/**
	 * Always 1.00, independent of tag and of versaoDados.
	 */
	public String getVersaoDados(String tag) {
		return "1.00";
	}

	public String callCteRecepcao(String xmlDados) throws Exception {

		// Empty input stops here with an L2Exception, so no request is posted for it.
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML do CteRecepcao.");
		}

		return this.getConector().postSEFAZ(CTE_RECEPCAO_METHOD, this.getVersaoDados(), xmlDados);
	}

	public String callCteRetRecepcao(String xmlConsultaLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlConsultaLote)) {
			throw new L2Exception("Informe o XML do CteRetRecepcao.");
		}

		return this.getConector().postSEFAZ(CTE_RET_RECEPCAO_METHOD, this.getVersaoDados(), xmlConsultaLote);
	}

	public String callCteRecepcaoEvento(String xmlEvento) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlEvento)) {
			throw new L2Exception("Informe o XML do CteRecepcaoEvento.");
		}

		return this.getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, this.getVersaoDados(), xmlEvento);
	}

	public String callCteCancelamento(String xmlDados) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML do CteCancelamento.");
		}

		return this.getConector().postSEFAZ(CTE_CANCELAMENTO_METHOD, this.getVersaoDados(), xmlDados);
	}

	public String callCteInutilizacao(String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML do CteInutilizacao.");
		}

		return this.getConector().postSEFAZ(CTE_INUTILIZACAO_METHOD, this.getVersaoDados(), xmlDados);
	}

	public String callCteStatusServico(String xml) throws Exception {

		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML do CteStatusServico.");
		}

		return this.getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, this.getVersaoDados(), xml);
	}

	/**
	 * Follows the same validate-then-post sequence as the other operations, with version 2.00.
	 */
	public String callCteConsultaProtocolo(String xmlConsultaProtocolo) throws Exception {

		if (Utils.isNullOrEmpty(xmlConsultaProtocolo)) {
			throw new L2Exception("Informe o XML do CteConsultaProtocolo.");
		}

		return this.getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, this.getVersaoDados(), xmlConsultaProtocolo);
	}
}
