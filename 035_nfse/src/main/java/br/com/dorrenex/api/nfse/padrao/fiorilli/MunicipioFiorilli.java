/*
 * Talks to Fiorilli's ABRASF 2.01 web service. It picks the endpoint by environment, maps
 * operations to SOAP actions, and wraps each message in an operation element followed by an
 * optional username and password read from the certificate. enviarLote, consultaLoteRPS,
 * consultaSituacaoLoteRPS and getCancelarNFSeXML call setCert before delegating to the ABRASF
 * base, because getDadosAcesso reads the cert field when prepararMensagem builds the body.
 * Responses are returned unchanged by getResponseText.
 */
package br.com.dorrenex.api.nfse.padrao.fiorilli;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MunicipioFiorilli extends MunicipioABRASF2 {

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/>" +
			"<soap:Body>@@BODY@@</soap:Body></soap:Envelope>"; 
			
	private String urlProducao;
	private String urlHomologacao;
	/**
	 * Holds the certificate from the latest call that stored it. getDadosAcesso reads its USUARIO
	 * and SENHA parameters.
	 */
	private X509Cert cert;
	
	public MunicipioFiorilli(int codigoIBGE, String urlProducao, String urlHomologacao) {
		super(codigoIBGE);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}

	@Override
	public String getURLWebservice(int tipo) throws Exception {
		// The operation type is ignored, so every operation uses the same endpoint for a given
		// environment.
		if (getAmbienteProducao()) return urlProducao;
		else return urlHomologacao;
	}

	@Override
	public String getSOAPAction(int operacaoId) {
		// Both batch status and batch query map to consultarLoteRps. Any operation not listed gets
		// an empty action.
		switch (operacaoId) {
			case NFS_ENVIAR_LOTE: return "recepcionarLoteRps";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "consultarLoteRps";
			case NFS_CONSULTAR_LOTE: return "consultarLoteRps";
			case NFS_CONSULTAR_NFS_POR_RPS: return "consultarNfsePorRps";
			case NFS_GERAR_NFSE: return "gerarNfse";
			case NFS_CANCELAR_NFS: return "cancelarNfse";
			case NFS_ENVIAR_LOTE_SINCRONO: return "recepcionarLoteRpsSincrono";
		}
		return "";
	}

	
	@Override
	public String prepararMensagem(int tipo, String message) {
		// Each wrapper declares the ws namespace, and all except cancellation also declare the
		// nfse namespace. The credentials are appended after the message. Queries by NFS-e, by RPS
		// and by range, and unknown types, all yield an empty string.
		switch (tipo) {
			case NFS_ENVIAR_LOTE: return "<ws:recepcionarLoteRps xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\">" + message + getDadosAcesso() + "</ws:recepcionarLoteRps>";	
			case NFS_CONSULTAR_SITUACAO_LOTE: return "<ws:consultarLoteRps xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\" >" + message + getDadosAcesso() + "</ws:consultarLoteRps>";
			case NFS_CONSULTAR_NFS: return "";
			case NFS_CONSULTAR_LOTE: return "<ws:consultarLoteRps xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\" >" + message + getDadosAcesso() + "</ws:consultarLoteRps>";
			case NFS_CONSULTAR_NFS_POR_RPS: return "";
			case NFS_CONSULTAR_NFS_FAIXA: return "";
			case NFS_GERAR_NFSE: return "<ws:gerarNfse xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\" >" + message + getDadosAcesso() + "</ws:gerarNfse>";
			case NFS_CANCELAR_NFS: return "<ws:cancelarNfse xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\">" + message + getDadosAcesso() + "</ws:cancelarNfse>";
			case NFS_ENVIAR_LOTE_SINCRONO: return "<ws:recepcionarLoteRpsSincrono xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\">" + message + getDadosAcesso() + "</ws:recepcionarLoteRpsSincrono>"; 
			default: return "";
		}
	}
	
	private String getDadosAcesso() {
		// Credentials are sent only when both USUARIO and SENHA are non-empty. With USUARIO "u"
		// and SENHA "p" the result is "<username>u</username><password>p</password>". Otherwise
		// nothing is appended.
		if (StrUtils.isNullOrEmpty((String)cert.getParam("USUARIO")) || StrUtils.isNullOrEmpty((String)cert.getParam("SENHA"))) return "";
		return "<username>" + cert.getParam("USUARIO") + "</username><password>" + cert.getParam("SENHA") + "</password>";
	}

	@Override
	protected String getResponseText(String mensagem) throws ParserConfigurationException, SAXException, IOException  {
		// Returns the raw response without extracting any inner text.
		return mensagem;
	}
	
	private void setCert(X509Cert cert) throws Exception {
		this.cert = cert;
	}

	public String getLoteIdAttribute() {
		return "Id";
	}

	public String getVersaoDados() {
		return "2.01";
	}

	public String getABRASFNS() {
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}

	public LoteRPS newLoteRPS(Conector connector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSFiorilli(connector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	protected String[] getXMLTopNodes() {
		// Response element names returned to the base class, including a mixed-case and a
		// lower-case spelling of the cancellation response.
		return new String[] {"consultarLoteRpsResponse", "CompNfse", "CancelarNfseResposta", "ConsultarLoteRpsResposta", "cancelarnfseresposta", "recepcionarLoteRpsResponse"};
	};

	@Override
	public String getIdAttribute(String tagName) {
		// Pedido elements get an empty Id attribute name. Every other tag follows the ABRASF base
		// rule.
		if ("Pedido".equals(tagName)) return "";
		
		return super.getIdAttribute(tagName);
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNota, String codigoMotivo, String motivo) throws Exception {
		// Stores the certificate first so that prepararMensagem can add credentials. The free-text
		// reason is replaced by null before delegating.
		setCert(cert);
		return super.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numeroNota, codigoMotivo, null);
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRps) throws Exception {
		setCert(cert);
		return super.enviarLote(cert, loteRps);
	}

	@Override
	protected int getEndpointIdRecepcionarLoteRps() {
		return 10;
	}

	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		setCert(cert);
		return super.consultaLoteRPS(cert, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo)
			throws Exception {
		setCert(cert);
		return super.consultaSituacaoLoteRPS(cert, cnpj, inscricaoMunicipal, protocolo);
	}

	@Override
	public String getXMLEncoding() {
		return "UTF-8";
	}

}
