package br.com.dorrenex.api.nfse.padrao.smarapd;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MunicipioSmarapd extends Municipio {

	protected static final String SOAP_EVELOPE_B = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";

	private String urlProducao;
	private String urlHomologacao;
	private int codigoIBGE;

	public MunicipioSmarapd(int codMunicipio, String urlProducao, String urlHomologacao) {
		super();
		this.codigoIBGE = codMunicipio;
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}

	/**
	 * Retorna a URL do WebService.
	 * 
	 * @param operacao
	 *            codigo da operacao
	 * @return URL
	 * @throws Exception
	 *             operacao nao suportada.
	 */
	@Override
	public String getURLWebservice(int operacao) throws Exception {
		// Operations 0, 7 and 8 go to WSEntrada and 1, 3, 4, 5 and 6 to WSSaida; any other code, 2
		// included, throws.
		switch (operacao) {
		case NFS_ENVIAR_LOTE:
			return getWebServiceURL("WSEntrada");
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return getWebServiceURL("WSSaida");
		case NFS_CONSULTAR_NFS:
			return getWebServiceURL("WSSaida");
		case NFS_CONSULTAR_LOTE:
			return getWebServiceURL("WSSaida");
		case NFS_CONSULTAR_NFS_POR_RPS:
			return getWebServiceURL("WSSaida");
		case NFS_CONSULTAR_NFS_FAIXA:
			return getWebServiceURL("WSSaida");
		case NFS_GERAR_NFSE:
			return getWebServiceURL("WSEntrada");
		case NFS_CANCELAR_NFS:
			return getWebServiceURL("WSEntrada");
		default:
			throw new Exception("M\ufffdtodo n\ufffdo suportado: " + operacao);
		}
	}

	/**
	 * Gera a URL do webservice com base na URL para producao ou homologacao e no
	 * nome do servico.
	 * 
	 * @param nomeServico
	 *            - nome do servico
	 * @return URL do web service
	 */
	private String getWebServiceURL(String nomeServico) {
		// The service name is appended with no separator, so each configured base URL must already
		// end where the name begins.
		if (getAmbienteProducao()) {
			return urlProducao + nomeServico;
		} else {
			return urlHomologacao + nomeServico;
		}
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// The razaoSocial argument is not passed on; the lot gets an empty one and is built from
		// cnpj, inscricaoMunicipal and numeroLote.
		return new LoteRPSSmarapd(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Retorna a versao dos dados desse padrao.
	 * 
	 * @return ""
	 */
	@Override
	public String getVersaoDados() {
		return "";
	}

	/**
	 * Retorna a versao do SOAP.
	 * 
	 * @return "1.1"
	 */
	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	/**
	 * Nao ajusta o XML; retorna-o sem alteracoes.
	 * 
	 * @return XML recebido.
	 */
	@Override
	public String fixXML(String xmlRetorno) {
		return xmlRetorno;
	}

	/**
	 * Retorna o codigo IBGE do municipio.
	 * 
	 * @return codigo IBGE
	 */
	@Override
	public int getCodIBGE() {
		return codigoIBGE;
	}

	/**
	 * Atributo que contem o ID para ser assinado.
	 * 
	 * @return null
	 */
	@Override
	public String getIdAttribute() {
		return null;
	}

	/**
	 * Nao utilizado neste padrao; as mensagens sao montadas com o conector.
	 * 
	 * @return null
	 */
	@Override
	public String prepararMensagem(int operacao, String mensagemSemAssinatura) {
		return null;
	}

	/**
	 * Builds the SOAP body for this standard. The XML is escaped and sent as text inside nfd or
	 * recibo, so it must be complete and signed before this call. Codes without a case return
	 * null.
	 */
	private String prepararMensagem(Conector conector, int operacao, String mensagemSemAssinatura) throws L2Exception {

		switch (operacao) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
		case NFS_ENVIAR_LOTE_SINCRONO:
			// getUsuario runs first in this concatenation, so outside production a non-test user
			// throws before the password hash is computed.
			return "<web:nfdEntrada xmlns:web=\"http://webservices.sil.com/\">" //
					+ "<cpfUsuario>" + getUsuario(conector) + "</cpfUsuario>" //
					+ "<hashSenha>" + getHashSenha(conector) + "</hashSenha>" //
					+ "<codigoMunicipio>" + getCodigoMunicipio() + "</codigoMunicipio>" //
					+ "<nfd>" + Util.escapeXMLString(mensagemSemAssinatura) + "</nfd>" //
					+ "</web:nfdEntrada>";

		case NFS_CONSULTAR_LOTE:
			return "<web:nfdSaida xmlns:web=\"http://webservices.sil.com/\">" //
					+ "<cpfUsuario>" + getUsuario(conector) + "</cpfUsuario>" //
					+ "<hashSenha>" + getHashSenha(conector) + "</hashSenha>" //
					+ "<inscricaoMunicipal>" + conector.getInscricaoMunicipal() + "</inscricaoMunicipal>" //
					+ "<recibo>" + Util.escapeXMLString(mensagemSemAssinatura) + "</recibo>" //
					+ "</web:nfdSaida>";

		case NFS_CANCELAR_NFS:
			return "<web:nfdEntradaCancelar xmlns:web=\"http://webservices.sil.com/\">" //
					+ "<cpfUsuario>" + getUsuario(conector) + "</cpfUsuario>" //
					+ "<hashSenha>" + getHashSenha(conector) + "</hashSenha>" //
					+ "<nfd>" + Util.escapeXMLString(mensagemSemAssinatura) + "</nfd>" //
					+ "</web:nfdEntradaCancelar>";
		default:
			return null;
		}
	}

	/**
	 * Retorna o codigo do municipio.
	 * 
	 * @return "3"
	 */
	private String getCodigoMunicipio() {
		// Same value RPSSmarapd writes into codigocidade.
		return "3";
	}

	/**
	 * Retorna o usuario do conector. Fora do ambiente de producao apenas o
	 * usuario de teste e aceito.
	 * 
	 * @param conector
	 *            conector
	 * @return usuario
	 */
	private String getUsuario(Conector conector) throws L2Exception {
		// Outside production only the fixed test user passes; any other value, a missing parameter
		// included, throws.
		if (!getAmbienteProducao() && !"555.555.555-55".equals(conector.getParam("USUARIO"))) {
			throw new L2Exception("No ambiente de produ\ufffd\ufffdo s\ufffd \ufffd permitido o usu\ufffdrio '555.555.555-55'.");
		}
		// Only reached in production or with the test user; a missing parameter would become the
		// text "null".
		return String.valueOf(conector.getParam("USUARIO"));
	}

	/**
	 * Retorna o hash SHA, em Base64, da senha do conector em maiusculas.
	 * 
	 * @param conector
	 *            conector instanciado
	 * @return hash da senha
	 */
	private String getHashSenha(Conector conector) {
		// The password is upper-cased before hashing, so the hash ignores its case; a missing
		// parameter hashes the text "NULL".
		String senha = String.valueOf(conector.getParam("SENHA")).toUpperCase();

		try {
			// "SHA" selects SHA-1 in the standard Java providers. The bytes use the platform
			// default charset, so a non-ASCII password can hash differently on different
			// platforms.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA");
			messageDigest.update(senha.getBytes());
			return Base64.encode(messageDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// This marker is returned in place of a hash and would then be sent as hashSenha.
			return "**ERRO HASH SENHA**";
		}
	}

	/**
	 * Retorna o SOAPAction da operacao, vazio para todas as operacoes.
	 * 
	 * @param operacao
	 *            codigo da operacao
	 */
	@Override
	public String getSOAPAction(int operacao) throws Exception {
		// A quoted empty string, the SOAP 1.1 SOAPAction value that names no action, for every
		// operation.
		return "\"\"";
	}

	@Override
	public String getABRASFNS() {
		return null;
	}

	/**
	 * Converte String para byte[] do XML.
	 * 
	 * @param xml
	 *            XML String
	 * @return Bytes XML
	 */
	private byte[] getXMLBytes(String xml) throws UnsupportedEncodingException {
		// Encodes with the charset declared in the XML, or UTF-8 when none is declared.
		Matcher matcher = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']").matcher(xml);
		return xml.getBytes(matcher.find() ? matcher.group(1) : "UTF-8");
	}

	/**
	 * Processa a mensagem de retorno do servico.
	 * 
	 * @param mensagemRetornoProcessamento
	 *            mensagem retornada
	 * @return Mapa com "QTD_MENSAGENS", "QTD_MENSAGENS_ERRO", "QTD_MENSAGENS_ALERTA", "MSG1_CODIGO",
	 *         "MSG1_MENSAGEM", "PROTOCOLO", "CANCELAMENTO_SUCESSO", "QTD_NFS" e "NFS[#]_..."
	 */
	@Override
	public Map<String, Object> processarMensagemRetorno(String mensagemRetornoProcessamento) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		String mensagemFormatada = getResponseText(mensagemRetornoProcessamento);

		Map<String, Object> map = new TreeMap<String, Object>();

		// Testa se a mensagem contem erro no java
		if (mensagemFormatada.startsWith("Erro:")) {
			map.put("QTD_MENSAGENS_ERRO", 1);
			map.put("QTD_MENSAGENS", 1);
			map.put("MSG1_CODIGO", "ERRO");
			map.put("MSG1_MENSAGEM", mensagemFormatada);
			return map;
		}

		// A reply containing codrecibo keeps its whole text as PROTOCOLO and is still parsed below
		// for nfdok notes. A cancellation is recognized only by this exact sentence and returns a
		// single A1 message without parsing.
		if (mensagemFormatada.contains("<codrecibo>")) {
			map.put("PROTOCOLO", mensagemFormatada);
		} else if (mensagemFormatada.contains("Nota fiscal cancelada com sucesso.")) {
			map.put("CANCELAMENTO_SUCESSO", "S");
			map.put("QTD_MENSAGENS_ERRO", 0);
			map.put("QTD_MENSAGENS", 1);
			map.put("MSG1_CODIGO", "A1");
			map.put("MSG1_MENSAGEM", mensagemFormatada);
			return map;
		}

		// Namespace awareness is required by getElementsByTagNameNS below. External entities,
		// external DTDs and XInclude are off, so parsing reads nothing beyond the reply text.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		documentBuilder.setErrorHandler(getErrorHandler());

		Document document = documentBuilder.parse(new ByteArrayInputStream(getXMLBytes(mensagemFormatada)));
		// With whitespace-only text nodes removed, the getFirstChild calls below land on elements
		// and not on indentation.
		DomUtil.removeEmptyTextRecursive(document);

		int erros = 0;
		int alertas = 0;

		// Server messages (MensagemRetorno with Codigo, Mensagem, Correcao), numbered from 1. A code
		// starting with "A" is an alert, as the A1 of a cancellation; any other is an error.
		NodeList mensagens = document.getElementsByTagNameNS("*", "MensagemRetorno");
		for (int i = 0; i < mensagens.getLength(); i++) {
			if (processaMensagemRetorno(map, mensagens.item(i).getChildNodes(), i + 1).startsWith("A")) {
				alertas++;
			} else {
				erros++;
			}
		}

		map.put("QTD_MENSAGENS", erros + alertas);
		map.put("QTD_MENSAGENS_ERRO", erros);
		map.put("QTD_MENSAGENS_ALERTA", alertas);

		// Busca as notas emitidas (nfdok) em qualquer lugar do XML...
		NodeList nodeList = document.getElementsByTagNameNS("*", "nfdok");
		final int length = nodeList.getLength();
		for (int i = 0; i < length; i++) {
			// Each nfdok must hold an element whose first child holds the note fields. An empty
			// nfdok makes the next line throw NullPointerException.
			Node nfSeNode = nodeList.item(i).getFirstChild();
			Node nfSe = nfSeNode.getFirstChild();
			String numero = Util.getChildValue(nfSe, "NumeroNota");
			String codigoVerificacao = Util.getChildValue(nfSe, "ChaveValidacao");
			String rpsNumero = Util.getChildValue(nfSe, "NumeroRps");
			String dataEmissao = Util.getChildValue(nfSe, "DataEmissao");

			// Keys are 1-based: the first nfdok gives NFS1_NUMERO, NFS1_XML and so on. The TreeMap
			// orders keys as text, so NFS10_NUMERO comes before NFS2_NUMERO.
			map.put("NFS" + (i + 1) + "_NUMERO", numero);
			map.put("NFS" + (i + 1) + "_CODIGO_VERIFICACAO", codigoVerificacao);
			map.put("NFS" + (i + 1) + "_DH_EMISSAO", Util.strToDate(dataEmissao));
			map.put("NFS" + (i + 1) + "_RPS_NUMERO", rpsNumero);
			// Holds the element under nfdok, not nfdok itself.
			map.put("NFS" + (i + 1) + "_XML", Util.xmlToString(nfSeNode));
		}

		// 0 when the reply has no nfdok.
		map.put("QTD_NFS", length);

		return map;
	}

	/**
	 * Preenche no mapa o codigo, a mensagem e a correcao contidos nos nos informados.
	 * 
	 * @param mapaMensagem
	 *            Mapa de retorno contendo as informacoes com o processamento.
	 * @param cpMensagem
	 *            Dados retornados pelo servico
	 * @param contagemMensagem
	 *            Contador de mensagens
	 * @return Codigo do erro retornado, ou vazio.
	 */
	protected String processaMensagemRetorno(Map<String, Object> mapaMensagem, NodeList cpMensagem, int contagemMensagem) {
		// Tags match with or without a prefix. Codigo and Mensagem ignore case, but Correcao
		// matches only exactly. If Codigo appears more than once, the last value wins in the map
		// and in the return value.
		String tagNodoCodigo = "";
		for (int i = 0; i < cpMensagem.getLength(); i++) {
			final String tag = cpMensagem.item(i).getNodeName();
			final String valorTag = cpMensagem.item(i).getTextContent();
			if (tag.equalsIgnoreCase("Codigo") || tag.endsWith(":Codigo")) {
				mapaMensagem.put("MSG" + contagemMensagem + "_CODIGO", valorTag);
				tagNodoCodigo = valorTag;
			} else if (tag.equalsIgnoreCase("Mensagem") || tag.endsWith(":Mensagem")) {
				mapaMensagem.put("MSG" + contagemMensagem + "_MENSAGEM", valorTag);
			} else if (tag.equals("Correcao") || tag.endsWith(":Correcao")) {
				mapaMensagem.put("MSG" + contagemMensagem + "_CORRECAO", valorTag);
			}
		}
		return tagNodoCodigo;
	}

	/**
	 * Consulta um lote pelo recibo.
	 * 
	 * @param conector
	 *            conector
	 * @param cnpj
	 *            CNPJ em que foi enviado o lote
	 * @param razaoSocial
	 *            Razao social do prestador
	 * @param inscricaoMunicipal
	 *            Inscricao municipal que enviou o lote
	 * @param protocolo
	 *            Recibo obtido pelo envio do lote
	 * @return XML de retorno do servico
	 */
	@Override
	public String consultaLoteRPS(Conector conector, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {

		// Operation 4 sends the receipt as escaped text in recibo, with the conector's
		// inscricaoMunicipal and not the argument's.
		String mensagem = prepararMensagem(conector, NFS_CONSULTAR_LOTE, protocolo);

		return conector.getCert().callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), "", mensagem, getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_CONSULTAR_LOTE));

	}

	/**
	 * The certificate-only variants always throw; only the Conector overloads reach the service.
	 */
	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception {
		throw new L2Exception("N\ufffdo suportado: consultaRPS - X509Cert cert");
	}

	@Override
	public String consultaSituacaoLoteRPS(Conector conector, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		return this.consultaLoteRPS(conector, cnpj, inscricaoMunicipal, razaoSocial, protocolo);
	}

	@Override
	protected String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		throw new L2Exception("N\ufffdo suportado: consultaSituacaoLoteRPS - X509Cert cert");
	}

	/**
	 * Retorna o SOAP do envelope.
	 * 
	 * @return "&lt;soapenv:Envelope&gt;&lt;soapenv:Header/&gt;&lt;soapenv:Body&gt;@@BODY@@&lt;/soapenv:Body&gt;&lt;/soapenv:Envelope&gt;"
	 */
	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_B;
	}

	/**
	 * Envia o lote de RPS.
	 * 
	 * @param cert
	 *            certificado
	 * @param lote
	 *            lote de RPS pronto para o envio
	 * @return Retorno do WEB SERVICE
	 * @throws Exception
	 *             falha no envio ou erro de conexao.
	 */
	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {
		// The header is prepended before signing. Signing comes before prepararMensagem, because
		// that step escapes the signed text into nfd.
		String xml = getXMLHeader() + lote.getXML(true);

		String xmlAssinado = cert.signXML(xml, getXMLEncoding(), "nfd");
		String xmlMensagem = prepararMensagem(lote.getConector(), 0, xmlAssinado);

		return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE), getSoapEnvelop(), "", xmlMensagem, getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
	}

	/**
	 * Gera o XML assinado de solicitacao do cancelamento da NFSe.
	 * 
	 * @param cert
	 *            certificado
	 * @param cnpj
	 *            CNPJ
	 * @param inscricaoMunicipal
	 *            inscricao municipal do emissor
	 * @param nfseNumero
	 *            Numero da NFSe a ser cancelada
	 * @param protocolo
	 *            protocolo
	 * @param motivo
	 *            Motivo do cancelamento
	 * @return String Request de cancelamento
	 * @throws Exception
	 *             Excecao
	 */
	private String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String nfseNumero, String protocolo, String motivo) throws Exception {

		// The cancellation date is taken when this runs, formatted as dd/MM/yyyy.
		String dataCanelamento = DateUtils.format(new Date(), "dd/MM/yyyy");
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>") //
				.append("<nfd>") //
				.append("<inscricaomunicipalemissor>").append(inscricaoMunicipal).append("</inscricaomunicipalemissor>") //
				.append("<numeronf>").append(nfseNumero).append("</numeronf>") //
				.append("<motivocancelamento>").append(Util.escapeXMLString(motivo)).append("</motivocancelamento>") //
				.append("<datacancelamento>").append(dataCanelamento).append("</datacancelamento>") //
				.append("</nfd>");

		String xml2 = xml.toString();
		// The declaration goes in front of the signed result again, followed by a newline; signXML
		// gets the same ISO-8859-1 encoding.
		xml2 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + cert.signXML(xml2, "ISO-8859-1", "nfd");
		return xml2;
	}

	/**
	 * Cancela uma NFSe.
	 * 
	 * @param conector
	 *            conector
	 * @param cnpj
	 *            CNPJ do RPS
	 * @param inscricaoMunicipal
	 *            Inscricao municipal do RPS
	 * @param dados
	 *            "MOTIVO", "PROTOCOLO" e "NFSE_NUMERO"
	 * @return Xml retornado
	 * @throws Exception
	 *             falha
	 */
	@Override
	public String cancelarNFSe(Conector conector, String cnpj, String inscricaoMunicipal, Map<String, Object> dados) throws Exception {
		X509Cert cert = conector.getCert();
		// Only MOTIVO, PROTOCOLO and NFSE_NUMERO are read from dados.
		String motivo = stringValue(dados.get("MOTIVO"));
		String protocolo = stringValue(dados.get("PROTOCOLO"));
		String numeroNota = stringValue(dados.get("NFSE_NUMERO"));

		String mensagemAssinada = getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numeroNota, protocolo, motivo);
		// Operation 8 wraps the signed request in nfdEntradaCancelar, which, unlike sending,
		// carries no codigoMunicipio.
		String mensagem = prepararMensagem(conector, NFS_CANCELAR_NFS, mensagemAssinada);

		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), "", mensagem, getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));

	}

	/**
	 * Converte uma String em data.
	 * 
	 * @param value
	 *            valor
	 * @return a data, ou null se o valor for null, vazio, a data minima ou invalido
	 */
	private Date getDateTimeValue(String value) {
		try {
			// Null, empty text and the minimum timestamp 0001-01-01T00:00:00 all mean no date. A
			// parse failure also returns null, after printing the stack trace.
			if (value == null || "0001-01-01T00:00:00".equals(value) || "".equals(value)) {
				return null;
			}
			return Util.strToDate(value);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {

		throw new L2Exception("N\ufffdo suportado: consultaLoteRPS - X509Cert cert");
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String nfseNumero, String protocolo, String motivo) throws Exception {
		throw new L2Exception("N\ufffdo suportado: cancelarNFSe - X509Cert cert");
	}

}
