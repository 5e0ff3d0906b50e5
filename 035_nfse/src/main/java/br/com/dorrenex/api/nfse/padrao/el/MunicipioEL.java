/*
 * Implements one NFS-e web-service standard for a municipality. It builds the request messages for
 * sending a batch, querying a batch, its status or an RPS, and cancelling a note, and sends them
 * through X509Cert.callService using SOAP 1.1. It also flattens the XML replies into a sorted
 * key-value map. Every operation goes to the single production URL given at construction. Sending
 * a batch first calls the authentication service to get a hash, which is embedded with the login
 * and the batch XML. Login and password always come from the certificate's parameters.
 */
package br.com.dorrenex.api.nfse.padrao.el;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.utils.ValidaCNPJ;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implementacao padrao Eletronic
 */
public class MunicipioEL extends Municipio {
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	/**
	 * Operation code for the authentication call; it is passed to getURLWebservice,
	 * prepararMensagem and getSOAPAction in the same way as the inherited NFS_ operation codes.
	 */
	private static final int SVC_AutenticarContribuinte = 9991;
	private String numCNPJ;
	private String nomeEntidade;
	private String urlProducao;
	private int codigoIBGE;

	public MunicipioEL(int codIBGE, String wsProducao) {
		this.codigoIBGE = codIBGE;
		this.urlProducao = wsProducao;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// The operation code is ignored, so authentication, sending, queries and cancellation all
		// use the one address read by ELFactory.
		return urlProducao;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		// Outside production the rule is inverted: a CNPJ that passes ValidaCNPJ.isCNPJ is
		// rejected with an L2Exception, so test batches need a number that fails that check.
		if (!getAmbienteProducao()) {
			if (ValidaCNPJ.isCNPJ(cnpj)) {
				throw new L2Exception("No modo de homologa\ufffd\ufffdo deste municipio n\ufffdo aceita CNPJ v\ufffdlido.");
			}
		}
		return new LoteRPSEL(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getVersaoDados() {
		return "2.00";
	}

	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Rewrites the four spellings handled here (double or single quotes, lower or upper case)
		// to ISO-8859-1; any other spelling, such as "Utf-8", is left as it is.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
				.replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	public String getCNPJEntidade() {
		return numCNPJ;
	}

	public String getNomeEntidade() {
		return nomeEntidade;
	}

	@Override
	public int getCodIBGE() {
		return codigoIBGE;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	/**
	 * Only operation 0 builds a new body and reads cert; codes 1, 4, 5, 8 and the authentication
	 * code return msg unchanged, code 3 returns null and any other code returns an empty string.
	 */
	private String prepararMensagem(X509Cert cert, int operacao, String msg) {
		switch (operacao) {
		case 0: // LoteRPS
		{
			// Needs a non-null cert because it reads the login and calls the authentication
			// service, so each batch send costs one extra round trip. The batch is placed raw
			// inside CDATA, so it must not contain the sequence that closes a CDATA section.
			return "<el:EnviarLoteRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
					+ "<identificacaoPrestador>" + cert.getParam("login") + "</identificacaoPrestador>"
					+ "<hashIdentificador>" + getHashIdentificacao(cert) + "</hashIdentificador>"
					+ "<arquivo><![CDATA[" + msg + "]]>"
					+ "</arquivo></el:EnviarLoteRpsEnvio>";
		}
		case 1: // ConsultarSituacaoLoteRPS
			return msg;

		case 3:
			return null;

		case 4: // ConsultarLoteRPS
			return msg;

		case 5: // ConsultarNFSeRPS
			return msg;

		case 8: // CancelarNFSe
			return msg;

		case SVC_AutenticarContribuinte: // AutenticarContribuinte
			return msg;

		default:
			return "";
		}

	}

	/**
	 * Any failure, or a missing hash, is thrown as an IllegalStateException.
	 */
	private String getHashIdentificacao(X509Cert cert) {
		String login = (String) cert.getParam("login");
		String password = (String) cert.getParam("password");
		String hash;
		try {
			hash = autenticar(cert, login, password);
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao autenticar o contribuinte.", e);
		}
		// autenticar returns null when the reply has no element named return.
		if (hash == null) {
			throw new IllegalStateException("Hash de identificacao nao retornado na autenticacao.");
		}
		return hash;
	}

	@Override
	public String getSOAPAction(int operacao) throws Exception {
		// The same empty SOAP action is used for every operation code.
		return "";
	}

	@Override
	public String getABRASFNS() {
		return "http://des36.el.com.br:8080/el-issonline/";
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public Map<String, Object> processarMensagemRetorno(String xml)
			throws org.w3c.dom.DOMException, ParseException, TransformerException, ParserConfigurationException,
			SAXException, IOException {

		// The encoding declaration is rewritten before the text is parsed.
		xml = fixXML(xml);

		Map<String, Object> retorno = new TreeMap<String, Object>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed because every lookup below uses getElementsByTagNameNS
		// with "*" and so matches on local names, whatever prefix the reply uses.
		factory.setNamespaceAware(true);
		// With this feature, any reply that contains a DOCTYPE makes parse throw a SAXException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new VerboseErrorHandler());
		Document xmlDocument = builder.parse(new InputSource(new StringReader(xml)));
		// Whitespace-only text nodes are removed, so the child-node lists read below hold only the
		// meaningful nodes.
		DomUtil.removeEmptyTextRecursive(xmlDocument);

		// Mensagens
		NodeList elements = xmlDocument.getElementsByTagNameNS("*", "Message");
		int qtdAlertas = 0, qtdFaltas = 0, qtdMsgs = 0;
		if (elements.getLength() > 0) {
			int length = elements.getLength();
			for (int i = 0; i < length; i++) {
				String codigo = processaMensagemRetorno(retorno, elements.item(i).getChildNodes(), i + 1);
				// A code starting with "OK" counts as an alert; anything else, including the empty
				// code returned when a Message has no Id child, counts as an error. For example,
				// Ids "OK001" and "E12" give one alert and one error.
				if (codigo.startsWith("OK"))
					qtdAlertas++;
				else
					qtdFaltas++;
			}
			qtdMsgs = qtdFaltas + qtdAlertas;
		}
		// Each mensagens element counts as an error, and its whole text is stored as the message.
		elements = xmlDocument.getElementsByTagNameNS("*", "mensagens");
		for (int i = 0; i < elements.getLength(); i++) {
			Node mensagem = elements.item(i);
			qtdMsgs++;
			retorno.put("MSG" + (i + 1) + "_MENSAGEM", mensagem.getTextContent());
			qtdFaltas++;
		}
		retorno.put("QTD_MENSAGENS", qtdMsgs);
		retorno.put("QTD_MENSAGENS_ERRO", qtdFaltas);
		retorno.put("QTD_MENSAGENS_ALERTA", qtdAlertas);

		// Notas Fiscais
		int nfss = 0;
		// Each notasFiscais element becomes a numbered group of NFS keys starting at NFS1. idNota
		// is used as the verification code, and the whole node is also kept as serialized XML.
		elements = xmlDocument.getElementsByTagNameNS("*", "notasFiscais");
		nfss = elements.getLength();
		for (int i = 0; i < nfss; i++) {
			Node node = elements.item(i);
			int indexNFS = i + 1;
			retorno.put("NFS" + indexNFS + "_NUMERO", Util.getChildValue(node, "numero"));
			retorno.put("NFS" + indexNFS + "_CODIGO_VERIFICACAO", Util.getChildValue(node, "idNota"));
			retorno.put("NFS" + indexNFS + "_DH_EMISSAO", DateUtils.getDate(Util.getChildValue(node, "dataProcessamento")));
			retorno.put("NFS" + indexNFS + "_SITUACAO", Util.getChildValue(node, "situacao"));
			retorno.put("NFS" + indexNFS + "_RPS_NUMERO", Util.getChildValue(node, "rpsNumero"));
			retorno.put("NFS" + indexNFS + "_RPS_ID", Util.getChildValue(node, "idRps"));
			String strXML = Util.xmlToString(node);
			retorno.put("NFS" + indexNFS + "_XML", strXML);
		}
		retorno.put("QTD_NFS", nfss);

		// PROTOCOLO is always present: it is the text of the first numeroProtocolo element, or an
		// empty string when there is none.
		String protocolo = "";
		elements = xmlDocument.getElementsByTagNameNS("*", "numeroProtocolo");
		if (elements.getLength() > 0) {
			protocolo = elements.item(0).getTextContent();
		}
		retorno.put("PROTOCOLO", protocolo);

		String dataRetorno = "";
		elements = xmlDocument.getElementsByTagNameNS("*", "dataRecebimento");
		if (elements.getLength() > 0) {
			dataRetorno = elements.item(0).getTextContent();
			// DATA_RECEBIMENTO is left out when the reply sends an empty value or
			// 0001-01-01T00:00:00.
			if (!(dataRetorno.equals("0001-01-01T00:00:00") || dataRetorno.equals(""))) {
				retorno.put("DATA_RECEBIMENTO", Util.strToDate(dataRetorno));
			}
		}
		dataRetorno = "";
		elements = xmlDocument.getElementsByTagNameNS("*", "numeroLote");
		if (elements.getLength() > 0) {
			retorno.put("NUMERO_LOTE", elements.item(0).getTextContent());
		}
		dataRetorno = "";
		elements = xmlDocument.getElementsByTagNameNS("*", "situacaoLoteRps");
		if (elements.getLength() > 0) {
			retorno.put("SITUACAO", elements.item(0).getTextContent());
		}

		elements = xmlDocument.getElementsByTagNameNS("*", "Retorno");
		if (elements.getLength() > 0) {
			// SUCESSO is stored as a Boolean: true only when the text equals "true", ignoring
			// case, and false for any other text.
			retorno.put("SUCESSO", "true".equalsIgnoreCase(elements.item(0).getTextContent()));
		}

		// Cancelamento Nota.
		elements = xmlDocument.getElementsByTagNameNS("*", "nfeRpsNotaFiscal");
		// Only the first nfeRpsNotaFiscal is read; idNota fills both the verification code and
		// CANCELAMENTO_CODIGO.
		if (elements.getLength() > 0) {
			Node node = elements.item(0);
			retorno.put("CANCELAMENTO_NFS1_NUMERO", Util.getChildValue(node, "numero"));
			retorno.put("CANCELAMENTO_NFS1_CODIGO_VERIFICACAO", Util.getChildValue(node, "idNota"));
			retorno.put("CANCELAMENTO_DH_PROCESSAMENTO", DateUtils.getDate(Util.getChildValue(node, "dataProcessamento")));
			retorno.put("CANCELAMENTO_NFS1_SITUACAO", Util.getChildValue(node, "situacao"));
			retorno.put("CANCELAMENTO_CODIGO", Util.getChildValue(node, "idNota"));
		}
		// Confirmação de Cancelamento Nota.
		elements = xmlDocument.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		// CancelarNfseResposta is read only when no infConfirmacaoCancelamento element exists.
		if (elements.getLength() == 0) {
			elements = xmlDocument.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		if (elements.getLength() > 0) {
			// CANCELAMENTO_SUCESSO keeps the child text as a String, unlike SUCESSO, which is a
			// Boolean.
			retorno.put("CANCELAMENTO_SUCESSO", Util.getChildValue(elements.item(0), "Sucesso"));

			dataRetorno = Util.getChildValue(elements.item(0), "DataHora");
			if (dataRetorno != null && !"0001-01-01T00:00:00".equals(dataRetorno) && !"".equals(dataRetorno)) {
				retorno.put("CANCELAMENTO_DATA_HORA", Util.strToDate(dataRetorno));
			}
		}
		return retorno;
	}

	/**
	 * Id and Description match with any letter case or after any prefix ending in a colon; LinErr
	 * matches case-sensitively. The last Id found is returned, or an empty string if there is
	 * none; for example, a child "ns:Id" with text "E45" at index 1 stores MSG1_CODIGO=E45.
	 */
	private String processaMensagemRetorno(Map<String, Object> retorno, NodeList mensagem, int indice) {
		String codigo = "";
		for (int i = 0; i < mensagem.getLength(); i++) {
			String nodeName = mensagem.item(i).getNodeName();
			String nodeValue = mensagem.item(i).getTextContent();
			if (nodeName.equalsIgnoreCase("Id") || nodeName.endsWith(":Id")) {
				retorno.put("MSG" + indice + "_CODIGO", nodeValue);
				codigo = nodeValue;
			} else if (nodeName.equalsIgnoreCase("Description") || nodeName.endsWith(":Description")) {
				retorno.put("MSG" + indice + "_MENSAGEM", nodeValue);
			} else if (nodeName.equals("LinErr") || nodeName.endsWith(":LinErr")) {
				retorno.put("MSG" + indice + "_CORRECAO", nodeValue);
			}
		}
		return codigo;
	}

	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal,
			String protocolo) throws Exception {

		// Only the certificate login and the protocol are sent; the protocol goes into the XML
		// without escaping.
		String mensagem = "<el:ConsultarLoteRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + cert.getParam("login") + "</identificacaoPrestador>" + "<numeroProtocolo>"
				+ protocolo + "</numeroProtocolo></el:ConsultarLoteRpsEnvio>";

		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_LOTE, mensagem),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numeroRPS, String serieRPS,
			int tipoRPS) throws Exception {

		// Only the RPS number identifies the RPS; serieRPS and tipoRPS are not sent.
		String mensagem = "<el:ConsultarNfseRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoRps>" + numeroRPS + "</identificacaoRps>" + "<identificacaoPrestador>"
				+ cert.getParam("login") + "</identificacaoPrestador>"
				+ "</el:ConsultarNfseRpsEnvio>";

		// Operation code 5 makes prepararMensagem return the message unchanged.
		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), getSoapEnvelop(), "", prepararMensagem(cert, 5, mensagem),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal,
			String protocolo)
					throws Exception {

		String mensagem = "<el:ConsultarSituacaoLoteRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + cert.getParam("login") + "</identificacaoPrestador>"
				+ "<numeroProtocolo>" + protocolo + "</numeroProtocolo>"
				+ "</el:ConsultarSituacaoLoteRpsEnvio>";

		// Operation code 1 makes prepararMensagem return the message unchanged.
		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), getSoapEnvelop(), "", prepararMensagem(cert, 1, mensagem),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {

		// The XML header is put before the batch text, and the result is wrapped in CDATA by
		// prepararMensagem case 0. For a LoteRPSEL the true flag has no effect, and the RPS count
		// is refreshed.
		String xml = getXMLHeader() + lote.getXML(true);

		// This call passes null in the envelope position, where the other operations pass the
		// envelope template followed by an empty string.
		return cert.callService(
				getURLWebservice(NFS_ENVIAR_LOTE),
				null,
				prepararMensagem(cert, 0, xml),
				getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNota,
			String codVerificacao, String motivo)
					throws Exception {

		String login = (String) cert.getParam("login");
		String password = (String) cert.getParam("password");

		String mensagem;
		// A null or empty reason selects CancelarNfseEnvio; otherwise CancelarNfseMotivoEnvio is
		// used and the escaped reason is added. The password and reason are escaped, but the note
		// number is inserted as it is.
		if (StrUtils.isNullOrEmpty(motivo)) {
			mensagem = "<el:CancelarNfseEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
					+ "<identificacaoPrestador>" + login + "</identificacaoPrestador>"
					+ "<senha>" + escapeXml(password) + "</senha>"
					+ "<numeroNfse>" + numeroNota + "</numeroNfse>"
					+ "</el:CancelarNfseEnvio>";
		} else {
			mensagem = "<el:CancelarNfseMotivoEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
					+ "<identificacaoPrestador>" + login + "</identificacaoPrestador>"
					+ "<senha>" + escapeXml(password) + "</senha>"
					+ "<numeroNfse>" + numeroNota + "</numeroNfse>"
					+ "<motivoCancelamento>" + escapeXml(motivo) + "</motivoCancelamento>"
					+ "</el:CancelarNfseMotivoEnvio>";
		}
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), "", prepararMensagem(NFS_CANCELAR_NFS, mensagem),
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	private String autenticar(X509Cert cert, String login, String senha) throws Exception {
		// The login inserted here is read again from the certificate, and the password is escaped
		// before it goes into the XML.
		String mensagem = "<el:autenticarContribuinte xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + cert.getParam("login") + "</identificacaoPrestador>"
				+ "<senha>" + escapeXml(senha) + "</senha>"
				+ "</el:autenticarContribuinte>";
		String resultado = cert.callService(getURLWebservice(SVC_AutenticarContribuinte), getSoapEnvelop(), "",
				prepararMensagem(SVC_AutenticarContribuinte, mensagem), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(SVC_AutenticarContribuinte));
		// This parser is not namespace aware, so the lookup below matches the full tag name
		// "return" with no prefix.
		DocumentBuilderFactory authFactory = DocumentBuilderFactory.newInstance();
		authFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document xmlDocument = authFactory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(resultado.getBytes()));

		String hash = null;
		NodeList hashEls = xmlDocument.getElementsByTagName("return");
		// Only the first return element is used; without one, the method returns null.
		if (hashEls.getLength() > 0) {
			hash = hashEls.item(0).getTextContent();
		}

		return hash;
	}

	// Escapa caracteres especiais para inclusao segura em conteudo XML
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped twice. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input stays null, and
		// string concatenation then writes the text null into the message.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}

	@Override
	public String prepararMensagem(int operacao, String msg) throws Exception {
		// Passes a null cert, so this form is usable only for codes whose case does not read the
		// certificate, that is, any code other than 0.
		return prepararMensagem(null, operacao, msg);
	}

}
