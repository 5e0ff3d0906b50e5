/*
 * Adapts the common NFS-e municipality contract to a SOAP web service, using one production URL
 * for every operation. Each operation builds a request body from the caller's data and from
 * parameters held by the X509Cert (login, SENHA), escaping the values with escaparXML. It then
 * hands the body to cert.callService along with the URL, the envelope template, the encoding, the
 * SOAP version and the SOAPAction. Responses are turned into a flat sorted key/value map by
 * processarMensagemRetorno, which uses two helpers to number message entries. The IBGE code and
 * production URL set in the constructor are the only state that all the methods use.
 */
package br.com.dorrenex.api.nfse.padrao.sigiss;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import org.xml.sax.SAXException;

/**
 * Municipality adapter whose request and response formats follow the urn:sigiss_ws SOAP service.
 */
public class MunicipioSIGISS extends Municipio {

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sigiss_ws\">"
			+ "<soap:Header/>" + "<soap:Body>@@BODY@@</soap:Body>" + "</soap:Envelope>";

	/**
	 * Local service code for authentication, routed through getURLWebservice, prepararMensagem and
	 * getSOAPAction like the inherited NFS_ codes; getSOAPAction gives it the default empty
	 * action.
	 */
	private static final int SVC_AutenticarContribuinte = 9991;

	private String numCNPJ;
	private String nomeEntidade;
	private String urlProducao;
	private int codigoIBGE;

	/**
	 * Stores the two values that fix the municipality: its IBGE code returned by getCodIBGE and
	 * the single endpoint returned by getURLWebservice.
	 */
	public MunicipioSIGISS(int codigoIBGE, String urlProducao) {
		this.codigoIBGE = codigoIBGE;
		this.urlProducao = urlProducao;
	}

	/**
	 * Return the URL for webservice in production
	 *
	 * @return the urlProducao
	 * @throws Exception
	 */
	@Override
	public String getURLWebservice(final int servico) throws Exception {
		// In production every service code, including SVC_AutenticarContribuinte, resolves to the
		// same URL; in any other environment this throws L2Exception, so every operation below
		// fails before sending.
		if (this.getAmbienteProducao()) {
			return this.urlProducao;
		}
		throw new L2Exception("Ambiente de homologa\ufffd\ufffdo n\ufffdo disponivel.");
	}

	@Override
	public LoteRPS newLoteRPS(final Conector conector, final String razaoSocial, final String cnpj, final String inscricaoMunicipal,
			final int numeroLote) throws Exception {
		return new LoteRPSSIGISS(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getVersaoDados() {
		return "2.00";
	}

	@Override
	public String getSOAPVersion() {
		// Matches the SOAP 1.1 envelope namespace used in getSoapEnvelop and the quoted SOAPAction
		// values.
		return "1.1";
	}

	@Override
	public String fixXML(String xml) {
		// Only four exact spellings are rewritten: utf-8 or UTF-8 in double or single quotes, all
		// becoming encoding="iso-8859-1". A declaration such as encoding = "utf-8" with spaces, or
		// encoding="Utf-8", passes through unchanged.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
				.replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
				.replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	public String getCNPJEntidade() {
		return this.numCNPJ;
	}

	public String getNomeEntidade() {
		return this.nomeEntidade;
	}

	@Override
	public int getCodIBGE() {
		return this.codigoIBGE;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	/**
	 * Replaces the five predefined XML entity characters and copies every other character as is.
	 * For example, A&B <x> becomes A&amp;B &lt;x&gt;. Because String.valueOf is used, a null value
	 * becomes the text null and an Integer its decimal digits.
	 */
	private static String escaparXML(final Object valor) {
		final String texto = String.valueOf(valor);
		final StringBuilder sb = new StringBuilder(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			final char c = texto.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the message unchanged for the listed service codes and an empty string for any code
	 * not listed; the certificate argument is not read.
	 */
	private String prepararMensagem(final X509Cert cert, final int servico, final String mensagem) {
		switch (servico) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
			return mensagem;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return mensagem;
		case NFS_CONSULTAR_NFS:
			return null;
		case NFS_CONSULTAR_LOTE:
			return mensagem;
		case NFS_CONSULTAR_NFS_POR_RPS:
			return mensagem;
		case NFS_CANCELAR_NFS:
			return mensagem;
		case SVC_AutenticarContribuinte:
			return mensagem;
		default:
			return "";
		}
	}

	@Override
	public String getSOAPAction(final int servico) throws Exception {
		switch (servico) {
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
		case NFS_ENVIAR_LOTE_SINCRONO:
			return "\"urn:sigiss_ws#GerarNota\"";
		case NFS_CANCELAR_NFS:
			return "\"urn:sigiss_ws#CancelarNota\"";
		default:
			return "";
		}
	}

	@Override
	public String getABRASFNS() {
		return "";
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String xml)
			throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException,
			IOException {
		// The declared encoding is rewritten to iso-8859-1 before parsing. The bytes below are
		// encoded in iso-8859-1 to match that declaration.
		xml = this.fixXML(xml);
		// TreeMap keeps keys in lexicographic order, so MSG10_CODIGO sorts before MSG2_CODIGO. The
		// raw type lets String, Integer, Boolean and Date values share one map.
		final Map map = new TreeMap();
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS("*", name) below match each element by
		// local name, whatever prefix the response uses.
		factory.setNamespaceAware(true);
		// external entities and DTDs are not resolved in service responses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);

		final DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new VerboseErrorHandler());
		// String.getBytes replaces characters that ISO-8859-1 cannot represent with '?' before
		// parsing.
		final Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
		DomUtil.removeEmptyTextRecursive(document);

		// Message numbering is shared across the three message sources below, so each source
		// continues from the count left by the previous one.
		int qtdAlertas = 0;
		int qtdErros = 0;
		int qtdMensagens = 0;
		String valor = "";

		// Each Message element becomes entry j+1. An Id starting with OK counts as an alert and
		// anything else, including a missing Id, as an error. For example, three Message nodes
		// with Ids E1, OK, E5 give MSG1 to MSG3, one alert and two errors, and qtdMensagens 3.
		NodeList listaMsg = document.getElementsByTagNameNS("*", "Message");
		if (listaMsg.getLength() > 0) {
			int deslocamento = 1;
			final int size2 = listaMsg.getLength();
			for (int j = 0; j < size2; j++) {
				valor = this.processaMensagemRetorno(map, listaMsg.item(j).getChildNodes(), j + deslocamento);
				if (valor.startsWith("OK")) {
					qtdAlertas++;
				} else {
					qtdErros++;
				}
			}
			qtdMensagens = qtdErros + qtdAlertas;
		}

		// Only the first DescricaoErros element is read, and each of its child nodes is one entry
		// numbered after the Message entries. After three messages the first child becomes MSG4.
		// An id of 0 counts as an alert and any other value as an error.
		listaMsg = document.getElementsByTagNameNS("*", "DescricaoErros");
		if (listaMsg.getLength() > 0) {
			final NodeList childs = listaMsg.item(0).getChildNodes();
			int deslocamento = qtdMensagens + 1;
			final int size2 = childs.getLength();
			for (int j = 0; j < size2; j++) {
				valor = this.processaMensagemErro(map, childs.item(j).getChildNodes(), j + deslocamento);
				if ("0".equalsIgnoreCase(valor)) {
					qtdAlertas++;
				} else {
					qtdErros++;
				}
			}
			qtdMensagens = qtdErros + qtdAlertas;
		}

		// Each mensagens element adds only a _MENSAGEM key holding its whole text content and
		// always counts as an error. After MSG4 the next one is MSG5.
		listaMsg = document.getElementsByTagNameNS("*", "mensagens");
		for (int i = 0; i < listaMsg.getLength(); i++) {
			final Node item = listaMsg.item(i);

			qtdMensagens++;
			map.put("MSG" + qtdMensagens + "_MENSAGEM", item.getTextContent());
			qtdErros++;
		}

		// The totals are written only after all three sources have been counted.
		map.put("QTD_MENSAGENS", qtdMensagens);
		map.put("QTD_MENSAGENS_ERRO", qtdErros);
		map.put("QTD_MENSAGENS_ALERTA", qtdAlertas);

		// The NFS index follows the node position, so a RetornoNota whose Nota is 0 leaves a gap
		// while QTD_NFS still counts it. For example, two nodes with Notas 0 and 123 produce only
		// NFS2_* keys and QTD_NFS 2.
		listaMsg = document.getElementsByTagNameNS("*", "RetornoNota");
		final int size = listaMsg.getLength();
		for (int i = 0; i < size; i++) {
			final Node item = listaMsg.item(i);
			final int indice = i + 1;
			valor = Util.getChildValue(item, "Nota");
			if (!"0".equals(valor)) {
				map.put("NFS" + indice + "_NUMERO", valor);
				map.put("NFS" + indice + "_CODIGO_VERIFICACAO", Util.getChildValue(item, "autenticidade"));
				map.put("NFS" + indice + "_SITUACAO", Util.getChildValue(item, "Resultado"));
				map.put("NFS" + indice + "_LINK", Util.getChildValue(item, "LinkImpressao"));
				valor = Util.xmlToString(item);
				map.put("NFS" + indice + "_XML", valor);
			}
		}
		map.put("QTD_NFS", size);

		valor = "";
		// PROTOCOLO is always present in the map, as an empty string when the response has no
		// numeroProtocolo.
		listaMsg = document.getElementsByTagNameNS("*", "numeroProtocolo");

		if (listaMsg.getLength() > 0) {
			valor = listaMsg.item(0).getTextContent();
		}
		map.put("PROTOCOLO", valor);

		valor = "";
		listaMsg = document.getElementsByTagNameNS("*", "dataRecebimento");

		if (listaMsg.getLength() > 0) {
			valor = listaMsg.item(0).getTextContent();
			// The value 0001-01-01T00:00:00 and an empty value both leave DATA_RECEBIMENTO out of
			// the map instead of storing a date.
			if (!valor.equals("0001-01-01T00:00:00") && !"".equals(valor)) {
				map.put("DATA_RECEBIMENTO", Util.strToDate(valor));
			}
		}

		valor = "";
		// Unlike PROTOCOLO, NUMERO_LOTE and SITUACAO are added only when their element exists.
		listaMsg = document.getElementsByTagNameNS("*", "numeroLote");
		if (listaMsg.getLength() > 0) {
			map.put("NUMERO_LOTE", listaMsg.item(0).getTextContent());
		}

		valor = "";
		listaMsg = document.getElementsByTagNameNS("*", "situacaoLoteRps");
		if (listaMsg.getLength() > 0) {
			map.put("SITUACAO", listaMsg.item(0).getTextContent());
		}

		listaMsg = document.getElementsByTagNameNS("*", "Retorno");
		if (listaMsg.getLength() > 0) {
			// Stores a Boolean that is true only for the text true in any letter case; when no
			// Retorno element exists, SUCESSO is absent from the map.
			map.put("SUCESSO", "true".equalsIgnoreCase(listaMsg.item(0).getTextContent()));
		}

		// Cancellation details come from the first nfeRpsNotaFiscal only. The idNota child fills
		// both CANCELAMENTO_NFS1_CODIGO_VERIFICACAO and CANCELAMENTO_CODIGO.
		listaMsg = document.getElementsByTagNameNS("*", "nfeRpsNotaFiscal");
		if (listaMsg.getLength() > 0) {
			final Node item = listaMsg.item(0);
			map.put("CANCELAMENTO_NFS1_NUMERO", Util.getChildValue(item, "numero"));
			map.put("CANCELAMENTO_NFS1_CODIGO_VERIFICACAO", Util.getChildValue(item, "idNota"));

			valor = Util.getChildValue(item, "dataProcessamento");
			map.put("CANCELAMENTO_DH_PROCESSAMENTO", DateUtils.getDate(valor));

			valor = Util.getChildValue(item, "situacao");
			map.put("CANCELAMENTO_NFS1_SITUACAO", valor);
			map.put("CANCELAMENTO_CODIGO", Util.getChildValue(item, "idNota"));
		}

		listaMsg = document.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		// CancelarNfseResposta is searched only when no infConfirmacaoCancelamento exists.
		// CANCELAMENTO_SUCESSO keeps the Sucesso text as returned instead of converting it to a
		// Boolean.
		if (listaMsg.getLength() == 0) {
			listaMsg = document.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		if (listaMsg.getLength() > 0) {
			map.put("CANCELAMENTO_SUCESSO", Util.getChildValue(listaMsg.item(0), "Sucesso"));
			valor = Util.getChildValue(listaMsg.item(0), "DataHora");
			if (valor != null && !"0001-01-01T00:00:00".equals(valor) && !"".equals(valor)) {
				map.put("CANCELAMENTO_DATA_HORA", Util.strToDate(valor));
			}
		}
		return map;
	}

	/**
	 * Names are matched unprefixed or by a prefix:name suffix; id and DescricaoErro ignore letter
	 * case, while DescricaoProcesso is case-sensitive. When a name repeats, the later child
	 * overwrites the map entry. The method returns the id text, or an empty string when there is
	 * no id child.
	 */
	private String processaMensagemErro(final Map<String, Object> map, final NodeList list, final int i) {
		String nodeType = "";
		for (int k = 0; k < list.getLength(); k++) {
			final String nodeName = list.item(k).getNodeName();
			final String nodeValue = list.item(k).getTextContent();
			if (nodeName.equalsIgnoreCase("id") || nodeName.endsWith(":id")) {
				map.put("MSG" + i + "_CODIGO", nodeValue);
				nodeType = nodeValue;
			} else if (nodeName.equalsIgnoreCase("DescricaoErro") || nodeName.endsWith(":DescricaoErro")) {
				map.put("MSG" + i + "_MENSAGEM", nodeValue);
			} else if (nodeName.equals("DescricaoProcesso") || nodeName.endsWith(":DescricaoProcesso")) {
				map.put("MSG" + i + "_CORRECAO", nodeValue);
			}
		}
		return nodeType;
	}

	/**
	 * Mirrors processaMensagemErro for Message children: Id goes to _CODIGO, Description to
	 * _MENSAGEM and LinErr, matched case-sensitively, to _CORRECAO. The returned Id decides alert
	 * or error in the caller.
	 */
	private String processaMensagemRetorno(final Map<String, Object> map, final NodeList list, final int i) {
		String nodeType = "";
		for (int k = 0; k < list.getLength(); k++) {
			final String nodeName = list.item(k).getNodeName();
			final String nodeValue = list.item(k).getTextContent();
			if (nodeName.equalsIgnoreCase("Id") || nodeName.endsWith(":Id")) {
				map.put("MSG" + i + "_CODIGO", nodeValue);
				nodeType = nodeValue;
			} else if (nodeName.equalsIgnoreCase("Description") || nodeName.endsWith(":Description")) {
				map.put("MSG" + i + "_MENSAGEM", nodeValue);
			} else if (nodeName.equals("LinErr") || nodeName.endsWith(":LinErr")) {
				map.put("MSG" + i + "_CORRECAO", nodeValue);
			}
		}
		return nodeType;
	}

	@Override
	public String consultaLoteRPS(final X509Cert cert, final String cnpj, final String razaoSocial, final String ccm,
			final String protocolo) throws Exception {
		// The prestador identification is the cert's login parameter, not the cnpj argument. Both
		// the login and the protocol are escaped, since they are placed directly in element text.
		String msg = "<el:ConsultarLoteRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + escaparXML(cert.getParam("login")) + "</identificacaoPrestador>"
				+ "<numeroProtocolo>" + escaparXML(protocolo) + "</numeroProtocolo>" + "</el:ConsultarLoteRpsEnvio>";

		msg = cert.callService(this.getURLWebservice(NFS_CONSULTAR_LOTE), this.getSoapEnvelop(), "",
				this.prepararMensagem(NFS_CONSULTAR_LOTE, msg), this.getXMLEncoding(),
				this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_LOTE));
		return msg;
	}

	@Override
	public String consultaRPS(final X509Cert cert, final String cnpj, final String ccm, final int numeroRps,
			final String serie, final int tipo) throws Exception {
		// numeroRps is an int, so its decimal text holds only digits and an optional minus sign
		// and needs no escaping.
		String msg = "<el:ConsultarNfseRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoRps>" + numeroRps + "</identificacaoRps>" + "<identificacaoPrestador>"
				+ escaparXML(cert.getParam("login")) + "</identificacaoPrestador>" + "</el:ConsultarNfseRpsEnvio>";

		msg = cert.callService(this.getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), this.getSoapEnvelop(), "",
				this.prepararMensagem(cert, NFS_CONSULTAR_NFS_POR_RPS, msg), this.getXMLEncoding(),
				this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
		return msg;
	}

	@Override
	public String consultaSituacaoLoteRPS(final X509Cert cert, final String cnpj, final String ccm,
			final String protocolo) throws Exception {
		String msg = "<el:ConsultarSituacaoLoteRpsEnvio xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + escaparXML(cert.getParam("login")) + "</identificacaoPrestador>"
				+ "<numeroProtocolo>" + escaparXML(protocolo) + "</numeroProtocolo>" + "</el:ConsultarSituacaoLoteRpsEnvio>";

		msg = cert.callService(this.getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), this.getSoapEnvelop(),
				"", this.prepararMensagem(cert, NFS_CONSULTAR_SITUACAO_LOTE, msg), this.getXMLEncoding(),
				this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
		return msg;
	}

	@Override
	public String enviarLote(final X509Cert cert, final LoteRPS rps) throws Exception {
		// The lot is sent as the XML header followed by the lot's own XML, built by
		// rps.getXML(true).
		final String xml = this.getXMLHeader() + rps.getXML(true);
		String retorno = "";

		retorno = cert.callService(this.getURLWebservice(NFS_ENVIAR_LOTE),
				null, this.prepararMensagem(cert, NFS_ENVIAR_LOTE, xml), this.getXMLEncoding(),
				this.getSOAPVersion(), this.getSOAPAction(NFS_ENVIAR_LOTE));

		return retorno;
	}

	@Override
	public String cancelarNFSe(final X509Cert cert, final String cnpj, final String ccm, final String numeroNota,
			final String codigoCancelamento, String motivo) throws Exception {
		String msg = "";
		// The password comes from the cert's SENHA parameter. A null motivo becomes an empty
		// string, so the request holds an empty motivo element instead of the text null that
		// escaparXML would produce.
		final String senha = (String) cert.getParam("SENHA");
		if (StrUtils.isNullOrEmpty(motivo)) {
			motivo = "";
		}

		// The body uses SOAP encoding style, so each field carries an xsi:type; the email field is
		// always sent empty.
		final StringBuilder b = new StringBuilder();
		b.append("<urn:CancelarNota  xmlns:urn=\"urn:sigiss_ws\" ");
		b.append("xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		b.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		b.append("soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		b.append("<DadosCancelaNota xsi:type=\"urn:tcDadosCancelaNota\">");
		b.append("<ccm xsi:type=\"xsd:int\">").append(escaparXML(ccm)).append("</ccm>");
		b.append("<cnpj xsi:type=\"xsd:string\">").append(escaparXML(cnpj)).append("</cnpj>");
		b.append("<senha xsi:type=\"xsd:string\">").append(escaparXML(senha)).append("</senha>");
		b.append("<nota xsi:type=\"xsd:int\">").append(escaparXML(numeroNota)).append("</nota>");
		b.append("<motivo xsi:type=\"xsd:string\">").append(escaparXML(motivo)).append("</motivo>");
		b.append("<email xsi:type=\"xsd:string\">").append("").append("</email>");
		b.append("</DadosCancelaNota>");
		b.append("</urn:CancelarNota>");

		msg = cert.callService(this.getURLWebservice(NFS_CANCELAR_NFS), this.getSoapEnvelop(), "",
				this.prepararMensagem(NFS_CANCELAR_NFS, b.toString()), this.getXMLEncoding(),
				this.getSOAPVersion(), this.getSOAPAction(NFS_CANCELAR_NFS));

		return msg;
	}

	/**
	 * Sends the login and password, then returns the text of the first element whose qualified
	 * name is exactly return, or null when there is none. The factory is not namespace-aware, so a
	 * prefixed name such as ns:return would not match. getBytes() uses the platform default
	 * charset.
	 */
	private String autenticar(final X509Cert cert, final String login, final String senha) throws Exception {
		String msg = "<el:autenticarContribuinte xmlns:el=\"http://des36.el.com.br:8080/el-issonline/\">"
				+ "<identificacaoPrestador>" + escaparXML(cert.getParam("login")) + "</identificacaoPrestador>" + "<senha>"
				+ escaparXML(senha) + "</senha>" + "</el:autenticarContribuinte>";

		msg = cert.callService(this.getURLWebservice(SVC_AutenticarContribuinte), this.getSoapEnvelop(), "",
				this.prepararMensagem(SVC_AutenticarContribuinte, msg), this.getXMLEncoding(), this.getSOAPVersion(),
				this.getSOAPAction(SVC_AutenticarContribuinte));

		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved in service responses
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		final DocumentBuilder builder = factory.newDocumentBuilder();
		final Document document = builder.parse(new ByteArrayInputStream(msg.getBytes()));
		String retorno = null;

		NodeList elementsByTagName = document.getElementsByTagName("return");
		if (elementsByTagName.getLength() > 0) {
			retorno = elementsByTagName.item(0).getTextContent();
		}

		return retorno;
	}

	@Override
	protected String getSoapEnvelop() {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:urn=\"urn:sigiss_ws\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	}

	@Override
	public String prepararMensagem(final int servico, final String mensagem) throws Exception {
		return this.prepararMensagem(null, servico, mensagem);
	}

}
