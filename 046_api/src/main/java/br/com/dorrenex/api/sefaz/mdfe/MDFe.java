package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

/**
 * Wraps the SEFAZ MDFe services. Every call rejects a null or empty XML with an L2Exception before
 * anything is posted, and always sends data version "3.00".
 */
public class MDFe implements Serializable {

	private static final long serialVersionUID = -1L;

	private static final String MDFE_RECEPCAO_METHOD = "MDFeRecepcao";
	private static final String MDFE_RET_RECEPCAO_METHOD = "MDFeRetRecepcao";
	private static final String MDFE_RECEPCAO_EVENTO_METHOD = "MDFeRecepcaoEvento";
	private static final String MDFE_CONSULTA_METHOD = "MDFeConsulta";
	private static final String MDFE_STATUS_SERVICO_METHOD = "MDFeStatusServico";
	private static final String MDFE_CONS_NAO_ENC_METHOD = "MDFeConsNaoEnc";

	protected String[] autoSignContexts = new String[] { "infMdfe" };

	protected static Object syncObject = new Object();

	private SEFAZConector conn;

	/**
	 * Contrutor
	 * 
	 * @throws L2Exception
	 * @throws IOException
	 * @throws XPathException
	 */
	public MDFe(SEFAZConector connector) throws L2Exception, XPathException, IOException {
		// A null connector is accepted here, and getConector then returns null.
		this.conn = connector;
	}

	/**
	 *
	 * - Get Connector
	 * 
	 * @return SEFAZConector
	 * 
	 */
	public SEFAZConector getConector() {
		// The service type is set again on every access, so each post goes out as MDFE even if the
		// same connector was switched to another type in between.
		if (this.conn != null)
			this.conn.setTipoServico("MDFE");
		return conn;

	}

	/**
	 *
	 * -Get Versao dados
	 * 
	 * @return String
	 * 
	 */
	public String getVersaoDados() {
		return "3.00";
	}

	/**
	 *
	 * -Get Versao dados
	 * 
	 * @return String
	 * 
	 */
	public String getVersaoDados(String tag) {
		// The tag is ignored, so every MDFe service uses the same version as getVersaoDados().
		return "3.00";
	}

	/**
	 *
	 * Envia um XML MDFeRecepcao para a SEFAZ.
	 *
	 * @param xmlDados
	 *            String
	 * @return String
	 * @throws Exception
	 * 
	 */
	public String callMDFeRecepcao(String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados))
			throw new L2Exception("Informe o XML do MDFeRecepcao.");
		// The response string from postSEFAZ is returned unchanged.
		return this.getConector().postSEFAZ(MDFE_RECEPCAO_METHOD, this.getVersaoDados(), xmlDados);
	}

	/**
	 *
	 * Envia um XML MDFeRetRecepcao para a SEFAZ.
	 * 
	 * @param xmlLote
	 *            String - XML do MDFe
	 * @return String
	 * @throws Exception
	 * @throws L2Exception
	 * 
	 */
	public String callMDFeRetRecepcao(String xmlLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlLote))
			throw new L2Exception("Informe o XML do MDFeRetRecepcao.");
		return this.getConector().postSEFAZ(MDFE_RET_RECEPCAO_METHOD, this.getVersaoDados(), xmlLote);
	}

	/**
	 *
	 * Envia um XML MDFeRecepcaoEvento para a SEFAZ.
	 * 
	 * @param xmlLote
	 *            String - XML do MDFe
	 * @return String
	 * @throws Exception
	 * @throws L2Exception
	 * 
	 */
	public String callMDFeRecepcaoEvento(String xmlLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlLote))
			throw new L2Exception("Informe o XML do MDFeRecepcaoEvento.");
		return this.getConector().postSEFAZ(MDFE_RECEPCAO_EVENTO_METHOD, this.getVersaoDados(), xmlLote);
	}

	/**
	 * 
	 * @param xmlConsultaLote
	 * @return
	 * @throws L2Exception
	 * @throws Exception
	 * 
	 */
	public String callMDFeConsNaoEnc(String xmlConsultaLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlConsultaLote))
			throw new L2Exception("Informe o XML do MDFeConsNaoEnc.");
		return this.getConector().postSEFAZ(MDFE_CONS_NAO_ENC_METHOD, this.getVersaoDados(), xmlConsultaLote);
	}

	/**
	 * Allow us to check if the service is online
	 *
	 * @param xml
	 * @return
	 * @throws Exception
	 * 
	 */
	public String callMDFeStatusServico(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml))
			throw new L2Exception("Informe o XML do MDFeStatusServico.");
		return this.getConector().postSEFAZ(MDFE_STATUS_SERVICO_METHOD, this.getVersaoDados(), xml);
	}

	/**
	 * Allow us to check a single mdfe
	 * 
	 * @param xmlEvento
	 * @return
	 * @throws Exception
	 * 
	 */
	public String callMDFeConsulta(String xmlEvento) throws Exception {
		if (Utils.isNullOrEmpty(xmlEvento))
			throw new L2Exception("Informe o XML do MDFeConsulta.");
		return this.getConector().postSEFAZ(MDFE_CONSULTA_METHOD, this.getVersaoDados(), xmlEvento);
	}
}
