/*
 * Configures an ISSnet 2.04 ABRASF municipality. It chooses the production or homologation
 * endpoint and builds the query, cancellation and GerarNfse payloads as strings. Each payload is
 * wrapped with a fixed cabecalho into its operation element, and the matching SOAP 1.1 action is
 * supplied alongside. The sincrono flag governs three choices together: the batch class, the
 * RecepcionarLote wrapper and its SOAP action. enviarLote sends a single built RPS through
 * gerarNfse, which signs, wraps and calls the service directly; other batches go to the
 * superclass.
 */
package br.com.dorrenex.api.nfse.padrao.issnet2;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.LoteRPSXML;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.RPSXML;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MunicipioISSnet2 extends MunicipioABRASF2 {
    /**
     * Sent inside nfseCabecMsg for every wrapped operation; its version 2.04 matches
     * getVersaoDados.
     */
    private static final String CABECALHO_XML = "<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"2.04\"><versaoDados>2.04</versaoDados></cabecalho>";

	private String urlProducao = null;
	private String urlHomologacao;
	/**
	 * When true, plain lot reception is sent as the synchronous operation and newLoteRPS builds
	 * LoteRPSSincronoISSnet2.
	 */
	private boolean sincrono = false;

	public MunicipioISSnet2(int codIBGE, String urlProducao, String urlHomologacao) {
		super(codIBGE);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// operacao is not consulted: one endpoint serves every operation in each environment.
		if (getAmbienteProducao()) {
			if (urlProducao != null) {
				return urlProducao;
			} else {
				throw new L2Exception(
						"Ambiente de produ\ufffd\ufffdo n\ufffdo configurado. Necess\ufffdrio atualizar a sua API.");
			}
		} else {
			return urlHomologacao;
		}
	}

	@Override
	public String getXMLconsultaLoteRPS(X509Cert x509Cert, String cpfcnpj, String razaoSocial, String inscricaoMunicipal, String protocolo)
			throws Exception {
		String xml = "";
		cpfcnpj = Util.keepOnlyNumbers(cpfcnpj);
		// Example: "123.456.789-01" keeps 11 digits and gives Cpf, while a 14-digit CNPJ gives
		// Cnpj.
		String tag = cpfcnpj.length() <= 11 ? "Cpf" : "Cnpj";
		// getXMLHeader is empty in this class, so nothing precedes the root element.
		xml += getXMLHeader();
		// The payload is left unsigned; String.format writes a null inscricaoMunicipal or
		// protocolo as the text "null".
		xml  += String.format("<ConsultarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">"+
				"<Prestador><CpfCnpj><%s>%s</%s></CpfCnpj><InscricaoMunicipal>%s</InscricaoMunicipal></Prestador>"+
				"<Protocolo>%s</Protocolo>" +
				"</ConsultarLoteRpsEnvio>" , tag, cpfcnpj, tag, inscricaoMunicipal, protocolo);
		return xml;
	}

	@Override
	public String getXMLconsultaSituacaoLoteRPS(X509Cert x509Cert, String cpfcnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		// Both lot queries yield the same request, since razaoSocial is not used when building it;
		// prepararMensagem and getSOAPAction route both to ConsultarLoteRps.
		return getXMLconsultaLoteRPS(x509Cert,cpfcnpj,null,inscricaoMunicipal,protocolo);
	}
	@Override
	protected String signXML(X509Cert x509Cert, String xml, String tagID) throws Exception {
		// The final flag passed to signXML is false only for the cancellation info tag and true
		// for every other tag.
		return x509Cert.signXML(xml, getXMLEncoding(), tagID, !tagID.equals("InfPedidoCancelamento"));
	}
	@Override
	protected String getXMLconsultaRPS(X509Cert x509Cert, String cpfcnpj, String inscricaoMunicipal, int rps, String seriePrestacao,
			int tipoRPS) throws Exception {
		String xml = "";
		cpfcnpj = Util.keepOnlyNumbers(cpfcnpj);
		// Up to 11 digits after stripping selects Cpf, more selects Cnpj.
		String tag = cpfcnpj.length() <= 11 ? "Cpf" : "Cnpj";
		xml  += String.format(
				"<ConsultarNfseRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\"><Pedido><IdentificacaoRps>"
						+ "<Numero>%s</Numero><Serie>%s</Serie><Tipo>%s</Tipo></IdentificacaoRps><Prestador>"
						+ "<CpfCnpj><%s>%s</%s></CpfCnpj><InscricaoMunicipal>%s</InscricaoMunicipal></Prestador></Pedido></ConsultarNfseRpsEnvio>",
				rps, seriePrestacao, tipoRPS, tag, cpfcnpj, tag, inscricaoMunicipal);
		// The signed Pedido element becomes the nfseDadosMsg content for ConsultarNfsePorRps.
		xml = x509Cert.signXML(xml, getXMLEncoding(), "Pedido" , true);
		return xml;
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert x509Cert, String cnpj, String inscricaoMunicipal, String nfse,
			String protocolo, String motivo) throws Exception {
		// Non-digits are removed first, so "cod 2" becomes "2"; input with no digits, or null,
		// throws.
		protocolo=StrUtils.somenteNumeros(protocolo);
		if (StrUtils.isNullOrEmpty(protocolo))
			throw new L2Exception("Informe o Código de Cancelamento (PROTOCOLO) com valores de 1 a 5 conforme tabela da prefeitura.");
		// %07d zero-pads the IBGE code to seven digits, for example 355030 becomes 0355030; cnpj
		// is inserted without stripping punctuation.
		return String.format("<CancelarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\"><Pedido><InfPedidoCancelamento>"
				+ "<IdentificacaoNfse><Numero>%s</Numero>"
				+ "<CpfCnpj><Cnpj>%s</Cnpj></CpfCnpj><InscricaoMunicipal>%s</InscricaoMunicipal><CodigoMunicipio>%07d</CodigoMunicipio></IdentificacaoNfse>"
				+ "<CodigoCancelamento>%s</CodigoCancelamento></InfPedidoCancelamento>"
				+ "</Pedido></CancelarNfseEnvio>", nfse, cnpj, inscricaoMunicipal, getCodIBGE(),protocolo);
	}

	@Override
	public String prepararMensagem(int operacao, String xml) {
		// Each supported operation embeds the payload string verbatim, without escaping, in
		// nfseDadosMsg, next to CABECALHO_XML in nfseCabecMsg.
		switch (operacao) {
		case Conector.CANCELAR_NFSE:
			xml = String.format(
					"<CancelarNfse xmlns=\"http://nfse.abrasf.org.br\">" + "<nfseCabecMsg>%s</nfseCabecMsg>"
							+ "<nfseDadosMsg>%s</nfseDadosMsg>" + "</CancelarNfse>",
							CABECALHO_XML, xml);
			break;
		case Conector.RECEPCIONAR_LOTE:
			if (!sincrono) {
				xml = String.format(
						"<RecepcionarLoteRps xmlns=\"http://nfse.abrasf.org.br\">" + "<nfseCabecMsg>%s</nfseCabecMsg>"
								+ "<nfseDadosMsg>%s</nfseDadosMsg>" + "</RecepcionarLoteRps>",
								CABECALHO_XML, xml);
				// This break is inside the if; moving it out would send asynchronous lots through
				// the synchronous wrapper.
				break;
			}
			// modo síncrono segue para o envio síncrono
		case Conector.RECEPCIONAR_LOTE_SINCRONO:
			xml = String.format(
					"<RecepcionarLoteRpsSincrono xmlns=\"http://nfse.abrasf.org.br\">"
							+ "<nfseCabecMsg>%s</nfseCabecMsg>" + "<nfseDadosMsg>%s</nfseDadosMsg>"
							+ "</RecepcionarLoteRpsSincrono>",
							CABECALHO_XML, xml);
			break;
		case Conector.CONSULTAR_LOTE:
		case Conector.CONSULTAR_SITUACAO_LOTE:
			xml = String.format(
					"<ConsultarLoteRps xmlns=\"http://nfse.abrasf.org.br\">" + "<nfseCabecMsg>%s</nfseCabecMsg>"
							+ "<nfseDadosMsg>%s</nfseDadosMsg>" + "</ConsultarLoteRps>",
							CABECALHO_XML,xml);
			break;
		// An empty message is returned for queries this layout does not support.
		case Conector.CONSULTAR_NFSE: // DESCONHECIDO
			xml = "";
			break;
		case Conector.CONSULTAR_NFSE_RPS:
			xml = String.format(
					"<ConsultarNfsePorRps xmlns=\"http://nfse.abrasf.org.br\">" + "<nfseCabecMsg>%s</nfseCabecMsg>"
							+ "<nfseDadosMsg>%s</nfseDadosMsg>" + "</ConsultarNfsePorRps>",CABECALHO_XML,xml);
			break;
		case Conector.GERAR_NFSE:
			xml = String.format(
					"<GerarNfse xmlns=\"http://nfse.abrasf.org.br\">" + "<nfseCabecMsg>%s</nfseCabecMsg>"
							+ "<nfseDadosMsg>%s</nfseDadosMsg>" + "</GerarNfse>",CABECALHO_XML,xml);
			break;
		case Conector.SUBSTITUIR_NFSE: // DESCONHECIDO
		default:
			xml = "";

		}
		return xml;
	}

	/**
	 * Response root names returned through getXMLTopNodes; the last entry is written all in
	 * lowercase.
	 */
	private static final String[] XML_TOP_NODES = new String[] { "ConsultarLoteRpsResponse", "CompNfse", "CancelarNfseResposta" , "consultarsituacaoloterpsresposta"};
	@Override
	protected String[] getXMLTopNodes() {
		return XML_TOP_NODES;
	}

	@Override
	protected String getResponseText(String text) throws ParserConfigurationException, SAXException, IOException {
		// The service response is passed on unchanged, with no unwrapping of the SOAP body.
		return text;
	}

	@Override
	public String getSOAPAction(int operacao) {
		// Each action URI matches the wrapper element name chosen in prepararMensagem for the same
		// operation; unsupported operations get an empty string.
		switch (operacao) {
		case Conector.CONSULTAR_NFSE_FAIXA: // DESCONHECIDO
			return (""); // Sem opção
		case Conector.CONSULTAR_NFSE_RPS:
			return "http://nfse.abrasf.org.br/ConsultarNfsePorRps";
		case Conector.CONSULTAR_SITUACAO_LOTE:
		case Conector.CONSULTAR_LOTE:
			return "http://nfse.abrasf.org.br/ConsultarLoteRps";
		case Conector.CONSULTAR_NFSE:
			return "http://nfse.abrasf.org.br/ConsultarNfse";
		case Conector.SUBSTITUIR_NFSE: // DESCONHECIDO
			return ("");
		case Conector.CANCELAR_NFSE:
			return "http://nfse.abrasf.org.br/CancelarNfse";
		case Conector.RECEPCIONAR_LOTE_SINCRONO:
			return "http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono";
		case Conector.RECEPCIONAR_LOTE:
			if (!sincrono) {
				return "http://nfse.abrasf.org.br/RecepcionarLoteRps";
			} else {
				return "http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono";
			}
		case Conector.GERAR_NFSE:
			return "http://nfse.abrasf.org.br/GerarNfse";
		default:
			return "";
		}
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		if(sincrono)
	        return new LoteRPSSincronoISSnet2(conector,razaoSocial,cnpj,inscricaoMunicipal,numeroLote);
		else
	        return new LoteRPSISSnet2(conector,razaoSocial,cnpj,inscricaoMunicipal,numeroLote);
	}
	@Override
	public String getVersaoDados(){
		return "2.04";
	}
	@Override
	public String getSOAPVersion(){
		return "1.1";
	}
	@Override
	public String getABRASFNS(){
		return "http://www.abrasf.org.br/nfse.xsd";
	}
	@Override
	protected String getXMLHeader(){
		return "";
	}
	@Override
	public String getIdAttribute(){
		return "Id";
	}
	@Override
	protected boolean includeSignatureId(){
		return false;
	}
	@Override
	public String fixXML(String xml){
		return xml;
	}
	@Override
	protected String getSoapEnvelop(){
		// Uses the SOAP 1.1 envelope namespace, matching getSOAPVersion.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
	}
	@Override
	protected byte[] getXMLBytes(String xml){
		try {
			// Every Java platform is required to support UTF-8, so the platform-default fallback
			// below is effectively never reached.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return xml.getBytes();
		}
	}
	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {
		// Prebuilt XML lots, or lots with more than one RPS, go through lot reception; a lot with
		// a single built RPS is issued immediately through GerarNfse.
		if (lote instanceof LoteRPSXML || lote.getQtdRPS() > 1)
			 return super.enviarLote(cert,lote);
		else return gerarNfse(cert,lote);
	}
	@Override
	protected String gerarNfse(X509Cert cert,LoteRPS lote) throws Exception {
		// Only the first RPS is sent; enviarLote calls this only when the lot holds at most one.
		return gerarNfse(cert, lote.getRPS(0));
	}
	@Override
	protected String gerarNfse(X509Cert cert,RPS rps) throws Exception {
		String xml;
		String infTag = "InfDeclaracaoPrestacaoServico";
		// An RPSXML is sent as is, with no wrapping or signing; any other RPS is wrapped in
		// GerarNfseEnvio and its InfDeclaracaoPrestacaoServico is signed.
		if(rps instanceof RPSXML)
			xml=rps.getXML();
		else xml=cert.signXML("<GerarNfseEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">"+rps.getXML()+"</GerarNfseEnvio>", getXMLEncoding(), infTag , true);
		String xmlENVIO = getXMLHeader()+xml;
		// Endpoint, envelope, wrapper and SOAP action are all resolved for GERAR_NFSE.
		String responseText = cert.callService(getURLWebservice(Conector.GERAR_NFSE), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(Conector.GERAR_NFSE, xmlENVIO), getXMLEncoding(), getSOAPVersion(), getSOAPAction(Conector.GERAR_NFSE));
		return responseText;
	}
	@Override
	public boolean getIncludeSigantureId(String tag){
		return true;
	}
}
