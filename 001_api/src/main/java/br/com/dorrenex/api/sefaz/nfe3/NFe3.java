/*
 * Thin client for SEFAZ services. Each call method checks that its XML payload is not blank
 * (throwing L2Exception otherwise), then passes a service name, a data-version string and the
 * payload to the connector's postSEFAZ and returns that result directly. The connector given at
 * construction is the shared state, and the UF code it reports drives getVersaoDados(String). The
 * taxpayer-registry query and event registration choose their version per UF, the other calls send
 * the fixed version field, and the status call builds its own request when none is given.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class NFe3 implements Serializable {

	private static final long serialVersionUID = 5696548533892492614L;

	/**
	 * Service names given to postSEFAZ as its first argument, one per call method below.
	 */
	private static final String NFE_STATUS_SERVICO_METHOD = "NfeStatusServico";
	private static final String NFE_AUTORIZACAO_METHOD = "NFeAutorizacao";
	private static final String NFE_RET_AUTORIZACAO_METHOD = "NFeRetAutorizacao";
	private static final String NFE_CANCELAMENTO_METHOD = "NfeCancelamento2";
	private static final String SEFAZ_RECEPCAO_EVENTO_METHOD = "RecepcaoEvento";
	private static final String NFE_CONSULTA_PROTOCOLO_METHOD = "NfeConsultaProtocolo";
	public static final String NFE_CONSULTA_CADASTRO_METHOD = "NfeConsultaCadastro";
	private static final String NFE_DISTRIBUICAO_DFE = "NfeDistribuicaoDFe";
	private static final String NFE_DOWNLOAD_NF = "NfeDownloadNF";
	private static final String NFE_CONSULTA_DEST = "NfeConsultaDest";
	private static final String NFE_INUTILIZACAO_METHOD = "NfeInutilizacao";

	private String [] autoSignContexts = {"infNFe", "infCanc", "infInut", "infEvento"};

	/**
	 * Version sent by every call except the two that use getVersaoDados(String); it is also
	 * written into the versao attribute of the generated status request.
	 */
	private String versaoDados = "3.10";	
	private SEFAZConector conn;

	/**
	 * Only stores the connector. A null connector is not rejected here and shows up as a
	 * NullPointerException on the first call that reaches it.
	 */
	public NFe3(SEFAZConector conn) throws L2Exception, XPathException, IOException {
		this.conn = conn;
	}

	private SEFAZConector getConector() {
		return this.conn;
	}

	public String getVersaoDados() {
		return this.versaoDados;		
	}

	/**
	 * Chooses by UF code and service. Code 29 (BA in Utils) with RecepcaoEvento gives 3.10, and
	 * code 35 (SP) with NfeConsultaCadastro or RecepcaoEvento gives 3.10. Any other UF gets 2.00
	 * for NfeConsultaCadastro and 1.00 otherwise, so RecepcaoEvento for code 43 gets 1.00. tag
	 * must not be null, since it is always compared.
	 */
	public String getVersaoDados(String tag) {
		if (getConector().getCodUF() == 29 && tag.equals(SEFAZ_RECEPCAO_EVENTO_METHOD)) {
			return "3.10";
		}
		if (getConector().getCodUF() == 35 && (tag.equals(NFE_CONSULTA_CADASTRO_METHOD) || tag.equals(SEFAZ_RECEPCAO_EVENTO_METHOD))) {
			return "3.10";
		}

		if (tag.equals(NFE_CONSULTA_CADASTRO_METHOD)) {
			return "2.00";
		}
		return "1.00";
	}

	/**
	 * Cancelamento da NF-e - Nota Fiscal eletrônica
	 * @param xmlDados
	 * @return retEnvCancNFe || string
	 * @throws L2Exception
	 * @throws Exception
	 */
	public String callNfeCancelamento(String xmlDados) throws Exception {
		// Utils.isNullOrEmpty also treats whitespace-only text as blank, so such input fails here
		// before any request is posted.
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeCancelamento.");
		}
		return this.getConector().postSEFAZ(NFE_CANCELAMENTO_METHOD, getVersaoDados(), xmlDados);
	}

	/**
	 * Inutilizar um intervalo de NF-e
	 * @param xmlDados
	 * @return retInutNFe || string
	 * @throws L2Exception
	 * @throws Exception
	 */
	public String callNfeInutilizacao(String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeInutilizacao.");
		}
		return this.getConector().postSEFAZ(NFE_INUTILIZACAO_METHOD, getVersaoDados(), xmlDados);
	}

	/**
	 * Status do Serviço - da API de Autorização sefaz
	 * @param xmlDados
	 * @return string
	 * @throws Exception 
	 */
	public String callNfeStatusServico(String xmlDados) throws Exception {
		// Unlike the other calls, a blank payload is not an error: a consStatServ request is built
		// from the version field and the connector's environment type and UF code.
		if (Utils.isNullOrEmpty(xmlDados)) {
			xmlDados = "<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"" + this.versaoDados + "\"><tpAmb>" + this.getConector().getTipoAmbiente() + "</tpAmb><cUF>" + this.getConector().getCodUF() + "</cUF><xServ>STATUS</xServ></consStatServ>";
		}

		return this.getConector().postSEFAZ(NFE_STATUS_SERVICO_METHOD, getVersaoDados(), xmlDados);
	}	

	/**
	 * Envio de NF-e (Lote)
	 * @param xmlLote
	 * @return retEnviNFe || string
	 * @throws L2Exception
	 * @throws Exception
	 */
	public String callNFeAutorizacao(String xmlLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlLote)) {
			throw new L2Exception("Informe o XML do lote");
		}

		return this.getConector().postSEFAZ(NFE_AUTORIZACAO_METHOD, getVersaoDados(), xmlLote);
	}

	/**
	 * Retorno de Autorização de NF-e (Lote)
	 * @param xmlConsultaLote
	 * @return retConsReciNFe || string
	 * @throws Exception
	 */	
	public String callNFeRetAutorizacao(String xmlConsultaLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlConsultaLote)) {
			throw new L2Exception("Informe o XML de consulta ao lote");
		}

		return this.getConector().postSEFAZ(NFE_RET_AUTORIZACAO_METHOD, getVersaoDados(), xmlConsultaLote);
	}	

	/**
	 * Consulta Cadastro de Contribuinte - da API de Autorização, sefaz
	 * @param xmlConsultaCadastro
	 * @return retConsCad || string
	 * @throws Exception 
	 */	
	public String callNfeConsultaCadastro(String xmlConsultaCadastro) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaCadastro)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}

		// Uses the per-UF version, so the request goes out as 3.10 for code 35 and 2.00 for every
		// other code.
		return this.getConector().postSEFAZ(NFE_CONSULTA_CADASTRO_METHOD, getVersaoDados(NFE_CONSULTA_CADASTRO_METHOD), xmlConsultaCadastro);

	}

	/**
	 * Consulta protocolo da NF-e - da API de Autorização, sefaz
	 * @param xmlConsultaProtocolo
	 * @return retConsSitNFe || string
	 * @throws Exception
	 */	
	public String callNfeConsultaProtocolo(String xmlConsultaProtocolo) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaProtocolo)) {
			throw new L2Exception("Informe o XML de consulta ao protocolo");
		}

		return this.getConector().postSEFAZ(NFE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlConsultaProtocolo);

	}

	/**
	 * Registro de Evento SEFAZ
	 * @param xmlEvento
	 * @throws Exception
	 */	
	public String callSEFAZRecepcaoEvento(String xmlEvento) throws Exception {
		if (Utils.isNullOrEmpty(xmlEvento)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		// Per-UF version: 3.10 for codes 29 and 35, and 1.00 for all others.
		return this.getConector().postSEFAZ(SEFAZ_RECEPCAO_EVENTO_METHOD, getVersaoDados(SEFAZ_RECEPCAO_EVENTO_METHOD), xmlEvento);
	}

	/**
	 * Same pattern as the calls above, using the fixed version field.
	 */
	public String callNfeDistribuicaoDFe(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ(NFE_DISTRIBUICAO_DFE, getVersaoDados(), xml);
	}

	public String callNfeDownloadNF(String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ(NFE_DOWNLOAD_NF, getVersaoDados(), xml);
	}

	public String callNfeConsultaDest(String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		return this.getConector().postSEFAZ(NFE_CONSULTA_DEST, getVersaoDados(), xml);
	}

}
