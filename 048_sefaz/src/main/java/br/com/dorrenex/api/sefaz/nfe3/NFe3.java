/*
 * Sends NF-e web-service requests through a shared SEFAZConector and returns its response as a
 * String. Each public call method checks its XML argument with Utils.isNullOrEmpty, then passes
 * three things to postSEFAZ: the service name from one of the constants, a version string and the
 * XML. The status call is the one exception to the check: with no XML it builds a default request.
 * Most calls send the versaoDados field as the version, while the cadastro and event calls pick
 * theirs through getVersaoDados(String).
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
	
	protected String[] autoSignContexts = {"infNFe", "infCanc", "infInut", "infEvento"};
	
	/**
	 * Starts as "3.10" and is sent as the version by every call that uses the no-argument
	 * getVersaoDados. It is also written into the versao attribute of the default status request.
	 */
	private String versaoDados = "3.10";
	private SEFAZConector conn;
	
	/**
	 * Only stores the connector, without checking it. A null connector therefore fails only when a
	 * call method first reads it through getConector.
	 */
	public NFe3(SEFAZConector conn) throws L2Exception, XPathException, IOException {
		this.conn = conn;
	}
	
	private SEFAZConector getConector() {
		return conn;
	}
	
	public String getVersaoDados() {
		return versaoDados;
	}
	
	/**
	 * Picks the version from the tag and the connector's UF code. NfeConsultaCadastro gets "3.10"
	 * when getCodUF() is 35 and "2.00" for any other UF. Every other tag, including
	 * RecepcaoEvento, gets "1.00".
	 */
	public String getVersaoDados(String tag) {
		if (getConector().getCodUF() == 35 && tag.equals(NFE_CONSULTA_CADASTRO_METHOD)) {
			return "3.10";
		}
	    
		if (tag.equals(NFE_CONSULTA_CADASTRO_METHOD)) {
			return "2.00";
		}
	    
		return "1.00";
	}
	
	/**
	 * Like every call method except the status one, this stops with an L2Exception before any
	 * request when the XML is null or empty by Utils.isNullOrEmpty. Otherwise it posts the XML
	 * unchanged and returns the connector's reply.
	 */
	public String callNfeCancelamento(final String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeCancelamento.");
		}
		
		return getConector().postSEFAZ(NFE_CANCELAMENTO_METHOD, getVersaoDados(), xmlDados);
	}
	
	public String callNfeInutilizacao(final String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			throw new L2Exception("Informe o XML: NfeInutilizacao.");
		}
		
		return getConector().postSEFAZ(NFE_INUTILIZACAO_METHOD, getVersaoDados(), xmlDados);
	}
	
	/**
	 * This is the only call that accepts missing XML. In that case it builds a consStatServ
	 * request from versaoDados, the connector's tipoAmbiente and UF code, with xServ set to
	 * STATUS.
	 */
	public String callNfeStatusServico(String xmlDados) throws Exception {
		if (Utils.isNullOrEmpty(xmlDados)) {
			xmlDados = new StringBuilder()
		 		.append("<consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"")
				.append(versaoDados)
				.append("\">")
				.append("<tpAmb>")
				.append(getConector().getTipoAmbiente())
				.append("</tpAmb>")
				.append("<cUF>")
				.append(getConector().getCodUF())
				.append("</cUF>")
				.append("<xServ>STATUS</xServ>")
				.append("</consStatServ>").toString();
		}
	
		return getConector().postSEFAZ(NFE_STATUS_SERVICO_METHOD, getVersaoDados(), xmlDados);
	}
	
	public String callNFeAutorizacao(final String xmlLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlLote)) {
			throw new L2Exception("Informe o XML do lote");
		}
		
		return getConector().postSEFAZ(NFE_AUTORIZACAO_METHOD, getVersaoDados(), xmlLote);
	}
	
	public String callNFeRetAutorizacao(final String xmlConsultaLote) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xmlConsultaLote)) {
			throw new L2Exception("Informe o XML de consulta ao lote");
		}
		
		return getConector().postSEFAZ(NFE_RET_AUTORIZACAO_METHOD, getVersaoDados(), xmlConsultaLote);
	}
	
	public String callNfeConsultaCadastro(final String xmlConsultaCadastro) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaCadastro)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		
		// This is the only call that asks for the cadastro-specific version, so it sends "3.10"
		// for UF 35 and "2.00" for any other UF.
		return getConector().postSEFAZ(NFE_CONSULTA_CADASTRO_METHOD, getVersaoDados(NFE_CONSULTA_CADASTRO_METHOD), xmlConsultaCadastro);
	}
	
	public String callNfeConsultaProtocolo(final String xmlConsultaProtocolo) throws Exception {
		if (Utils.isNullOrEmpty(xmlConsultaProtocolo)) {
			throw new L2Exception("Informe o XML de consulta ao protocolo");
		}
		
		return getConector().postSEFAZ(NFE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlConsultaProtocolo);
	}
	
	public String callSEFAZRecepcaoEvento(final String xmlEvento) throws Exception {
		if (Utils.isNullOrEmpty(xmlEvento)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		
		// Passes its own service name to getVersaoDados, which matches no special case there, so
		// event requests are sent with version "1.00" rather than versaoDados.
		return getConector().postSEFAZ(SEFAZ_RECEPCAO_EVENTO_METHOD, getVersaoDados(SEFAZ_RECEPCAO_EVENTO_METHOD), xmlEvento);
	}
	
	public String callNfeDistribuicaoDFe(final String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		
		return getConector().postSEFAZ(NFE_DISTRIBUICAO_DFE, getVersaoDados(), xml);
	}
	
	public String callNfeDownloadNF(final String xml) throws L2Exception, Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		
		return getConector().postSEFAZ(NFE_DOWNLOAD_NF, getVersaoDados(), xml);
	}
	
	public String callNfeConsultaDest(final String xml) throws Exception {
		if (Utils.isNullOrEmpty(xml)) {
			throw new L2Exception("Informe o XML de consulta ao cadastro");
		}
		
		return getConector().postSEFAZ(NFE_CONSULTA_DEST, getVersaoDados(), xml);
	}
}
