/*
 * Talks to the EloTech-pattern web service. Each outgoing payload is wrapped in an operation
 * element that starts with the stored requester block, placed into the SOAP body template, signed
 * with WS-Security and posted to the single production URL. The requester block is shared state,
 * rebuilt from a Conector by newLoteRPS, the Conector overload of consultaLoteRPS and
 * cancelarNFSe, so one of these must run before a message is prepared. enviarLote relies on the
 * block stored when the batch was created. Responses are read by counting MensagemRetornoLote
 * entries as alerts or errors.
 */
package br.com.dorrenex.api.nfse.padrao.elotech;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioEloTech extends MunicipioABRASF2 {

	/**
	 * The %s receives the prepared operation message before the envelope is signed.
	 */
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" Id=\"id-1\">%s</soap:Body></soap:Envelope>";
	private String identificacaoRequerente;
	private String urlProducao;

	public MunicipioEloTech(int codigo, String urlProducao) {
		super(codigo);
		this.urlProducao = urlProducao;
	}

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}

	@Override
	public String fixXML(String xml) {
		// Every Xml element's content is wrapped in CDATA, so "<Xml><a/></Xml>" becomes
		// "<Xml><![CDATA[<a/>]]></Xml>".
		return xml.replace("<Xml>", "<Xml><![CDATA[").replace("</Xml>", "]]></Xml>");
	}

	/**
	 * Counts MensagemRetornoLote elements in any namespace that have children, numbering them from
	 * 1. A type starting with "A" counts as an alert and anything else as an error: three
	 * elements, one empty and one of type "A...", give 2 messages, 1 alert and 1 error. The three
	 * counts replace any values the superclass stored under the same keys.
	 */
	@Override
	protected void processarMensagensRetorno(Document doc, Map<String, Object> resultado) {
		super.processarMensagensRetorno(doc, resultado);
		int qtdMensagens = 0;
		int qtdMensagensAlerta = 0;
		int qtdMensagensErro = 0;
		NodeList listaMensagemRetornoLote = doc.getElementsByTagNameNS("*", "MensagemRetornoLote");
		for (int i = 0; i < listaMensagemRetornoLote.getLength(); i++) {
			Node item = listaMensagemRetornoLote.item(i);
			NodeList childNodes = item.getChildNodes();
			if (childNodes.getLength() > 0) {
				qtdMensagens++;
				String tipo = processaMensagemRetorno(resultado, childNodes, qtdMensagens);
				if (tipo.startsWith("A")) {
					qtdMensagensAlerta++;
				} else {
					qtdMensagensErro++;
				}
			}
		}
		resultado.put("QTD_MENSAGENS", qtdMensagens);
		resultado.put("QTD_MENSAGENS_ERRO", qtdMensagensErro);
		resultado.put("QTD_MENSAGENS_ALERTA", qtdMensagensAlerta);
	}

	/**
	 * Formats the body into the envelope template and signs the result as UTF-8 with the given
	 * certificate.
	 */
	private String getSoapEnvelop(X509Cert cert, String xml) throws Exception {
		return cert.signWsSecurity(String.format(SOAP_EVELOPE_HB, xml), "UTF-8");
	}

	@Override
	public String getURLWebservice(int tipoOperacao) throws Exception {
		return urlProducao;
	}

	@Override
	public String getSOAPAction(int tipoOperacao) {
		// The lot status query and the lot query share one action, and any unlisted operation gets
		// an empty action.
		switch (tipoOperacao) {
		case NFS_ENVIAR_LOTE:
			return "RecepcionarLoteRpsEnvio";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "ConsultarLoteRps";
		case NFS_CONSULTAR_LOTE:
			return "ConsultarLoteRps";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "ConsultarNfsePorRps";
		case NFS_GERAR_NFSE:
			return "GerarNfseEnvio";
		case NFS_CANCELAR_NFS:
			return "CancelarNfse";
		case NFS_ENVIAR_LOTE_SINCRONO:
			return "RecepcionarLoteRpsSincronoEnvio";
		default:
			return "";
		}
	}

	@Override
	public String prepararMensagem(int tipoOperacao, String xml) {
		// Sending a lot and generating an NFS-e are both wrapped in the synchronous lot element.
		// NFS_CONSULTAR_NFS and any unlisted operation give an empty message.
		switch (tipoOperacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
			return "<EnviarLoteRpsSincronoEnvio xmlns=\"http://shad.elotech.com.br/schemas/iss/nfse_v1_2.xsd\">"
					+ getIdentificacaoRequerente() + xml + "</EnviarLoteRpsSincronoEnvio>";
		case NFS_CONSULTAR_SITUACAO_LOTE:
		case NFS_CONSULTAR_LOTE:
			return "<ConsultarLoteRpsEnvio xmlns=\"http://shad.elotech.com.br/schemas/iss/nfse_v1_2.xsd\">"
					+ getIdentificacaoRequerente() + xml + "</ConsultarLoteRpsEnvio>";
		case NFS_CANCELAR_NFS:
			return "<CancelarNfseEnvio xmlns=\"http://shad.elotech.com.br/schemas/iss/nfse_v1_2.xsd\">"
					+ getIdentificacaoRequerente() + xml + "</CancelarNfseEnvio>";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "<ConsultarNfsePorRps xmlns=\"http://shad.elotech.com.br/schemas/iss/nfse_v1_2.xsd\">"
					+ getIdentificacaoRequerente() + xml + "</ConsultarNfsePorRps>";
		case NFS_CONSULTAR_NFS:
			return "";
		}
		return "";
	}

	private String getIdentificacaoRequerente() {
		return identificacaoRequerente;
	}

	private void setIdentificacaoRequerente(Conector conector) throws Exception {
		// A document shorter than 14 characters is sent as Cpf, otherwise as Cnpj. The password
		// comes from the connector's SENHA parameter, and Homologa is "true" whenever the
		// production environment is off.
		String cpfcnpj = conector.getCert().getCPFCNPJ(true);
		StringBuilder sb = new StringBuilder();
		sb.append("<IdentificacaoRequerente><CpfCnpj>");
		if (cpfcnpj.length() < 14) {
			sb.append("<Cpf>");
			sb.append(cpfcnpj);
			sb.append("</Cpf>");
		} else {
			sb.append("<Cnpj>");
			sb.append(cpfcnpj);
			sb.append("</Cnpj>");
		}
		sb.append("</CpfCnpj>");
		sb.append("<InscricaoMunicipal>").append(conector.getInscricaoMunicipal()).append("</InscricaoMunicipal>")
				.append("<Senha>").append(conector.getParam("SENHA")).append("</Senha><Homologa>");
		sb.append(getAmbienteProducao() ? "false" : "true");
		sb.append("</Homologa></IdentificacaoRequerente>");
		identificacaoRequerente = sb.toString();
	}

	@Override
	public String getVersaoDados() {
		return "";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}

	@Override
	public String getABRASFNS() {
		return "http://shad.elotech.com.br/schemas/iss/nfse_v1_2.xsd";
	}

	@Override
	public String getInscricaoMunicipal(String inscMunicipal) {
		// Only the digits of the municipal inscription are kept.
		return StrUtils.somenteNumeros(inscMunicipal);
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal,
			int numeroLote) throws Exception {
		// The requester block must be built from this connector before the batch, because
		// enviarLote later embeds it without rebuilding it.
		setIdentificacaoRequerente(conector);
		return new LoteRPSEloTech(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getIdAttribute() {
		return "";
	}
	
	@Override
	public String getIdAttribute(String tagName) {
		// Pedido and Rps elements get no Id attribute; all other tags use the superclass rule.
		if("Pedido".equals(tagName) || "Rps".equals(tagName))
			return "";
		else
			return super.getIdAttribute(tagName);
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpjPrestador, String inscMunicipPrestador,
			String numeroNfse, String codigoVerificacao, String codMotivoCancelamento) throws Exception {
		return "<Pedido>" + "<InfPedidoCancelamento>" + "<Numero>" + numeroNfse + "</Numero>" + "<ChaveAcesso>"
				+ codigoVerificacao + "</ChaveAcesso>" + "<CodigoCancelamento>" + codMotivoCancelamento
				+ "</CodigoCancelamento>" + "</InfPedidoCancelamento>" + "</Pedido>";
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRPS) throws Exception {

		// The batch XML is taken with getXML(false) and prefixed with the XML header before being
		// wrapped and signed.
		String xml = prepararMensagem(NFS_ENVIAR_LOTE, getXMLHeader() + loteRPS.getXML(false));
		return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE), getSoapEnvelop(cert, xml),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpjPrestador, String razaoSocial,
			String inscMunicipPrestador, String numeroLote) throws Exception {
		// The query payload is only the header followed by the lot number.
		return getXMLHeader() + "<NumeroLote>" + numeroLote + "</NumeroLote>";
	}

	@Override
	public String consultaLoteRPS(Conector conector, String cnpjPrestador, String razaoSocial,
			String inscMunicipPrestador, String numeroLote) throws Exception {
		// The requester block is rebuilt from this connector before the superclass runs the query.
		setIdentificacaoRequerente(conector);
		return super.consultaLoteRPS(conector, cnpjPrestador, razaoSocial, inscMunicipPrestador, numeroLote);
	}
	
	
	@Override
	public String cancelarNFSe(Conector conector, String cnpjPrestador, String inscricaoMunicipal, Map<String, Object> valores) throws Exception {
		setIdentificacaoRequerente(conector);
		X509Cert cert = conector.getCert();

		// The number, access key and cancellation code are read from the map under NFSE_NUMERO,
		// NFSE_CHAVE_ACESSO and MOTIVO_CODIGO.
		String xml = prepararMensagem(NFS_CANCELAR_NFS,
				"<Pedido>" + 
				"<InfPedidoCancelamento>" + 
				"<Numero>" + valores.get("NFSE_NUMERO") + "</Numero>" + 
				"<ChaveAcesso>" + valores.get("NFSE_CHAVE_ACESSO") + "</ChaveAcesso>" + 
				"<CodigoCancelamento>" + valores.get("MOTIVO_CODIGO") + "</CodigoCancelamento>" + 
				"</InfPedidoCancelamento>" + 
				"</Pedido>");
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(cert, xml), getXMLEncoding(),
				getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpjPrestador, String razaoSocial,
			String inscMunicipPrestador, String numeroLote) throws Exception {
		// The company name is passed as null when the query XML is built.
		String xml = prepararMensagem(NFS_CONSULTAR_LOTE,
				getXMLconsultaLoteRPS(cert, cnpjPrestador, null, inscMunicipPrestador, numeroLote));
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(cert, xml),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}

	@Override
	protected String[] getXMLTopNodes() {
		return new String[] { "EnviarLoteRpsSincronoResposta", "CancelarNfseResposta", "SubstituirNfseResposta", "EnviarLoteRpsResposta",
				 "ConsultarNfseServicoTomadoResposta", "ConsultarNfseServicoPrestadoResposta",
				"ConsultarNfseRpsResposta", "ConsultarNfseFaixaResposta", "ConsultarLoteRpsResposta" };
	}
}
