package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

/**
 * Holds the connector and the data version; each call method checks its XML, then posts it under a
 * fixed service method name.
 */
public class CTe implements Serializable {

	private static final long serialVersionUID = -2205431295329978931L;

	// methods das urls CTe
	private static final String CTE_RECEPCAO_METHOD = "CteRecepcao";
	private static final String CTE_RET_RECEPCAO_METHOD = "CteRetRecepcao";

	private static final String CTE_INUTILIZACAO_METHOD = "CteInutilizacao";
	private static final String CTE_CONSULTA_PROTOCOLO_METHOD = "CteConsultaProtocolo";
	private static final String CTE_STATUS_SERVICO_METHOD = "CteStatusServico";
	private static final String CTE_CANCELAMENTO_METHOD = "CteCancelamento";
	private static final String CTE_RECEPCAO_EVENTO_METHOD = "CteRecepcaoEvento";

	private static final String CTE_DISTRIBUICAO_DFE_METHOD = "CTeDistribuicaoDFe";
	private static final String CTE_RECEPCAO_OS_METHOD = "CTeRecepcaoOS";

	protected String[] autoSignContexts = { "infCte" }; //$NON-NLS-1$
	protected static Object syncObject = new Object();
	protected String versaoDados;
	private SEFAZConector conn;

	/**
	 * Protected, so instances come from subclasses or this package; the subclasses fix
	 * versaoDados.
	 */
	protected CTe(SEFAZConector conn, String versaoDados) throws L2Exception, XPathException, IOException {
		super();
		this.conn = conn;
		this.versaoDados = versaoDados;
	}

	public SEFAZConector getConector() {
		// Sets the service type to "CTE" on every access, so any earlier type set on a shared
		// connector is overwritten before each post. A null connector is returned as is.
		if (conn != null)
			conn.setTipoServico("CTE");
		return conn;
	}

	public String getVersaoDados() {
		return versaoDados;
	}
	
	// versão dos dados conforme o serviço informado
	public String getVersaoDados(String servico) {
		// Only callCteDistribuicaoDFe uses this map. It passes "CTeDistribuicaoDFe", which matches
		// neither key, so it gets "1.00".
		if("inutCTe".equals(servico))
			return "3.00";
		else if("consReciCTe".equals(servico))
			return "3.00";
		else
			return "1.00";
	}

	/**
	 * Envio de lote de CT-e para a SEFAZ.
	 * 
	 * @param xml
	 *            String - contendo o XML.
	 * @return XML de retorno
	 * @throws L2Exception
	 */
	public String callCteRecepcao(String xml) throws Exception {
		// A null or empty XML fails here with L2Exception, before any request is made. Every call
		// method below repeats this check.
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteRecepcao.");

		// Sends the constructor version, "3.00" in CTe3 and "4.00" in CTe4, whatever the service.
		return getConector().postSEFAZ(CTE_RECEPCAO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Obtêm o resultado do processamento do lote de CT-e enviado anteriormente.
	 * 
	 * @param xml
	 *            String - contendo o XML.
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteRetRecepcao(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteRetRecepcao.");

		return getConector().postSEFAZ(CTE_RET_RECEPCAO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Envio do evento do CT-e na SEFAZ.
	 * 
	 * @param xml
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteRecepcaoEvento(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteRecepcaoEvento.");

		return getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Método STUB para o serviço de cancelamento.
	 * 
	 * @param xml
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteCancelamento(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteCancelamento.");

		return getConector().postSEFAZ(CTE_CANCELAMENTO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Método STUB para o serviço de inutilizacao de número de notas.
	 * 
	 * @param xml
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteInutilizacao(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteInutilizacao.");

		return getConector().postSEFAZ(CTE_INUTILIZACAO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Serviço de consulta do status da SEFAZ.
	 * 
	 * @param xml
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteStatusServico(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteStatusServico.");

		return getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Serviço de consulta de protocolo.
	 * 
	 * @param xml
	 * @return XML de retorno
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteConsultaProtocolo(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteConsultaProtocolo.");

		return getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Recepção de CT-e OS.
	 * 
	 * @param xml
	 * @return XML de retorno. WEB Methods: CTeRecepcaoOS
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCTeRecepcaoOS(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CTeRecepcaoOS.");

		return getConector().postSEFAZ(CTE_RECEPCAO_OS_METHOD, getVersaoDados(), xml);
	}

	/**
	 * Chamada WEB à SEFAZ solicitando o DFE (Distribuição de DFE).
	 * 
	 * @param xml
	 * @return XML de retorno. WEB Methods: CTeDistribuicaoDFe
	 * @throws L2Exception,
	 *             Exception
	 */
	public String callCteDistribuicaoDFe(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do CteDistribuicaoDFe.");

		// Unlike the other calls, this one takes its version from the service map, so it sends
		// "1.00" in both CTe3 and CTe4.
		return getConector().postSEFAZ(CTE_DISTRIBUICAO_DFE_METHOD, getVersaoDados(CTE_DISTRIBUICAO_DFE_METHOD), xml);
	}
}
