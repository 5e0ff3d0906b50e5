package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

/**
 * <p>
 * Title: CTe
 * </p>
 * 
 * <p>
 * Description: Superclasse para CTe3 e futuros CTes.
 * </p>
 * 
 * 
 */
public abstract class CTe implements Serializable {
	private static final long serialVersionUID = -2205431295329978931L;

	private static final String CTE_INUTILIZACAO_METHOD = "CteInutilizacao";
	
	private static final String CTE_CANCELAMENTO_METHOD = "CteCancelamento";
	
	private static final String CTE_DISTRIBUICAO_DFE_METHOD = "CTeDistribuicaoDFe";
	
	private static final String CTE_RECEPCAO_OS_METHOD = "CTeRecepcaoOS";

	protected String[] autoSignContexts = { "infCte" };
	
	protected static Object syncObject = new Object();

	protected String versaoDados;

	private SEFAZConector conn;

	/**
	 * Construtor
	 * 
	 * @param conector SEFAZConnector
	 * @throws IOException
	 * @throws XPathException
	 * @throws L2Exception
	 */
	protected CTe(SEFAZConector conector, String versaoDados) throws L2Exception, XPathException, IOException {
		this.conn = conector;
		// Subclasses pass 3.00 or 4.00, and this is the version sent with most calls.
		this.versaoDados = versaoDados;
	}

	/**
	 * getConector
	 * 
	 * @return Objeto conector previamente ajustado
	 */
	public SEFAZConector getConector() {
		// Every call resets the service type to CTE, so a connector also used for other document
		// types posts to CTe services again. A null connector is returned as is, and the call
		// methods then fail with NullPointerException.
		if (conn != null)
			conn.setTipoServico("CTE");
		return conn;
	}
	
	/**
	 * getVersaoDados
	 * 
	 * @return versaoDados
	 */
	public String getVersaoDados() {
		return versaoDados;
	}

	/**
	 * getVersaoDados
	 * 
	 * @param metodo String
	 * @return versaoDados
	 */
	public String getVersaoDados(String metodo) {
		// Only inutCTe and consReciCTe get 3.00. Any other name, null included, gets 1.00, and
		// CTe4 changes both to 4.00.
		if ("inutCTe".equals(metodo))
			return "3.00";
		else if ("consReciCTe".equals(metodo))
			return "3.00";
		else
			return "1.00";
	}

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public abstract String callCteRecepcao(String xmlString) throws Exception;

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public abstract String callCteRetRecepcao(String xmlString) throws Exception;

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public abstract String callCteRecepcaoEvento(String xmlString) throws Exception;

	/**
	 * callCteCancelamento
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 * @throws L2Exception
	 */
	public String callCteCancelamento(String xmlString) throws L2Exception, Exception {
		// Null or empty XML is rejected with L2Exception before the connector is used, so no
		// request is sent. The same check guards each call.
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteCancelamento.");
		}
		return getConector().postSEFAZ(CTE_CANCELAMENTO_METHOD, getVersaoDados(), xmlString);
	}

	/**
	 * callCteInutilizacao
	 *
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public String callCteInutilizacao(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteInutilizacao.");
		}
		return getConector().postSEFAZ(CTE_INUTILIZACAO_METHOD, getVersaoDados(), xmlString);
	}

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public abstract String callCteStatusServico(String xmlString) throws Exception;

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public abstract String callCteConsultaProtocolo(String xmlString) throws Exception;

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public String callCTeRecepcaoOS(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CTeRecepcaoOS.");
		}
		return getConector().postSEFAZ(CTE_RECEPCAO_OS_METHOD, getVersaoDados(), xmlString);
	}

	/**
	 * 
	 * @param xmlString String
	 * @return String
	 * @throws Exception
	 */
	public String callCteDistribuicaoDFe(String xmlString) throws Exception {
		if (StrUtils.isNullOrEmpty(xmlString)) {
			throw new L2Exception("Informe o XML do CteDistribuicaoDFe.");
		}
		// Unlike the other calls, the version here comes from the method mapping, which yields
		// 1.00 for this name rather than versaoDados.
		return getConector().postSEFAZ(CTE_DISTRIBUICAO_DFE_METHOD, getVersaoDados(CTE_DISTRIBUICAO_DFE_METHOD), xmlString);
	}

	/**
	 * 
	 * @return String
	 */
	public abstract String getXMLConsultaStatusServico();
}
