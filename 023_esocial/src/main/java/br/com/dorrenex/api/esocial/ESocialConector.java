/*
 * Builds SOAP and REST requests for eSocial and EFD-Reinf batch submission and query endpoints,
 * signs event XML with the configured X509Cert, and sends it over HTTPS. The constructor reduces
 * the employer and transmitter documents to digits and derives an inscription type from each, and
 * the ambiente value chooses which set of endpoint URLs is used. SOAP calls wrap a bare payload in
 * a fixed envelope unless it already is one, then go through the certificate's postSOAP11. REST
 * calls go through sendData with the certificate's SSL socket factory. setCert must be called
 * before any signing or network method, because those read the certificate through getCert.
 */
package br.com.dorrenex.api.esocial;

import static br.com.dorrenex.api.utils.StrUtils.isNullOrEmpty;
import static br.com.dorrenex.api.utils.StrUtils.somenteNumeros;
import static java.lang.String.format;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Conector para servicos eSocial usando java SSL Socket.
 */
class ESocialConector implements RecoverableObject {

	/**
	 * Assigned only through setCert. It stays null until then, and every signing or sending path
	 * calls a method on it.
	 */
	private X509Cert cert;

	/**
	 * The %1$s slot receives the caller's query XML verbatim through String.format, with no
	 * escaping. Unlike ENVIAR_LOTE_SOAP, this template has no XML declaration.
	 */
	private final String CONSULTAR_LOTE_SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + "xmlns:v1=\"http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/consulta/retornoProcessamento/v1_1_0\">" + "<soapenv:Header/>" + "<soapenv:Body>" + "<v1:ConsultarLoteEventos>" + "<v1:consulta>%1$s</v1:consulta>" + "</v1:ConsultarLoteEventos>" + "</soapenv:Body>" + "</soapenv:Envelope>";

	/**
	 * callWsEnviarLoteEventos fills the %1$s slot with the raw batch XML when the batch is not
	 * already a SOAP envelope.
	 */
	private final String ENVIAR_LOTE_SOAP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + "xmlns:v1=\"http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/v1_1_0\">" + "<soapenv:Header/>" + "<soapenv:Body>" + "<v1:EnviarLoteEventos>" + "<v1:loteEventos>%1$s</v1:loteEventos>" + "</v1:EnviarLoteEventos>" + "</soapenv:Body>" + "</soapenv:Envelope>";

	/**
	 * Holds digits only, set by the constructor; getUID and buildReinfLote read it.
	 */
	private String empregadorDoc;

	private String empregadorTpInsc;

	private String transmissorDoc;

	private String transmissorTpInsc;

	/**
	 * Only 1 and 2 are accepted by the eSocial URL methods, while the Reinf URL methods also
	 * accept 3. Any other value throws L2Exception when a URL is requested, not at construction.
	 */
	private int ambiente;

	/**
	 * Each document is stored as its digits, and its type comes from the digit count. For example,
	 * "12.345.678/0001-90" is stored as "12345678000190" (14 digits), so its type is "1".
	 */
	public ESocialConector(int ambiente, String empregadorDocumento, String transmissorDocumento) {
		this.ambiente = ambiente;

		this.empregadorDoc = somenteNumeros(empregadorDocumento);
		this.empregadorTpInsc = getTpDoc(empregadorDocumento);

		this.transmissorDoc = somenteNumeros(transmissorDocumento);
		this.transmissorTpInsc = getTpDoc(transmissorDocumento);
	}

	/**
	 * The length check runs on the digits of the argument. Length 8 or 14 gives "1"; any other
	 * length gives "2".
	 */
	private static String getTpDoc(String documento) {
		String digitos = somenteNumeros(documento);
		if (digitos.length() == 8 || digitos.length() == 14) return "1";

		return "2";
	}

	/**
	 * No validation is done; a null argument simply makes later signing and sending calls fail.
	 */
	public void setCert(X509Cert cert) {
		this.cert = cert;
	}

	/**
	 * The value 1 and the value 2 each map to their own fixed host, and anything else throws.
	 */
	private String getURLEnvioLote() throws L2Exception {
		switch (ambiente) {
			case 1:
				return "https://webservices.envio.esocial.gov.br/servicos/empregador/enviarloteeventos/WsEnviarLoteEventos.svc";
			case 2:
				return "https://webservices.producaorestrita.esocial.gov.br/servicos/empregador/enviarloteeventos/WsEnviarLoteEventos.svc";
			default:
				throw new L2Exception("Ambiente não suportado (envio lote): " + ambiente + ". Versão da API: 1.7.6");
		}
	}

	private String getURLConsultaLote() throws L2Exception {
		switch (ambiente) {
			case 1:
				return "https://webservices.consulta.esocial.gov.br/servicos/empregador/consultarloteeventos/WsConsultarLoteEventos.svc";
			case 2:
				return "https://webservices.producaorestrita.esocial.gov.br/servicos/empregador/consultarloteeventos/WsConsultarLoteEventos.svc";
			default:
				throw new L2Exception("Ambiente não suportado (consulta lote): " + ambiente + ". Versão da API: 1.7.6");
		}
	}

	/**
	 * A batch that isEnvelope recognizes is posted unchanged. Otherwise it is placed inside
	 * ENVIAR_LOTE_SOAP, and the SOAP action plus the expected response tag are passed to
	 * postSOAP11.
	 */
	String callWsEnviarLoteEventos(String lote) throws Exception {
		String url = getURLEnvioLote();

		String soapBody;
		if (isEnvelope(lote)) {
			soapBody = lote;
		} else {
			soapBody = String.format(ENVIAR_LOTE_SOAP, lote);
		}

		return callService(url, "http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/v1_1_0/ServicoEnviarLoteEventos/EnviarLoteEventos", soapBody, "EnviarLoteEventosResponse");
	}

	/**
	 * Checks whether an envelope start tag begins within the first 101 characters. The
	 * "<soapenv:Envelope" form is looked up only when "<soap:Envelope" is absent, so a
	 * "<soap:Envelope" at position 150 fails the range test and only the unprefixed "<Envelope"
	 * check remains.
	 */
	private boolean isEnvelope(String xml) {
		int pos = xml.indexOf("<soap:Envelope");

		if (pos == -1) {
			pos = xml.indexOf("<soapenv:Envelope");
		}

		if (pos >= 0 && pos <= 100) return true;

		int poss = xml.indexOf("<Envelope");

		if (poss >= 0 && poss <= 100) return true;

		return false;

	}

	/**
	 * Does the same as callWsEnviarLoteEventos, but with the query template, the query URL and the
	 * ConsultarLoteEventos action.
	 */
	String callWsConsultarLoteEventos(String consulta) throws Exception {
		String url = getURLConsultaLote();

		String soapBody;
		if (isEnvelope(consulta)) {
			soapBody = consulta;

		} else {
			soapBody = String.format(CONSULTAR_LOTE_SOAP, consulta);

		}

		return callService(url, "http://www.esocial.gov.br/servicos/empregador/lote/eventos/envio/consulta/retornoProcessamento/v1_1_0/ServicoConsultarLoteEventos/ConsultarLoteEventos", soapBody, "ConsultarLoteEventosResponse");
	}

	/**
	 * Every SOAP call is sent in utf-8. The response tag and the SOAP action are forwarded
	 * unchanged to the certificate's postSOAP11.
	 */
	private String callService(String url, String soapAction, String body, String responseActionTag) throws Exception {
		return getCert().postSOAP11(url, body, "utf-8", responseActionTag, soapAction);
	}

	X509Cert getCert() {
		return cert;
	}

	/**
	 * Turns an untyped connection handle back into this class. Null and objects of any other type
	 * throw L2Exception with different messages.
	 */
	static ESocialConector get(Object conector) throws L2Exception {
		if (conector == null) throw new L2Exception("A conexão não pode ser NULA ou vazia. Versão da API: 1.7.6");

		if (!(conector instanceof ESocialConector)) throw new L2Exception("A conexão não é válida, ou não é do tipo esperado. Versão da API: 1.7.6");

		return (ESocialConector) conector;
	}

	/**
	 * TODO utilize o metodo signNode
	 * @see #signNode(Document, Node)
	 */
	String autoSign(String xml, String[] tags) throws Exception {
		// Signing happens on this parsed copy, and the result is serialized again at the end. The
		// caller's string is never changed.
		Document doc = parseDocument(xml);
		DomUtil.removeEmptyTextRecursive(doc);

		/**
		 * Utilize uma lista distinta da lista de nodeMatches.
		 */
		List<Node> toSign = new ArrayList<Node>();

		// When tags is non-null, it collects every descendant whose name matches any of the tags,
		// appending in tag order. When tags is null, it collects the events found by getAllEvents.
		List<Node> nodeMatches = new ArrayList<Node>();

		if (tags != null) {
			for (String tag : tags) {
				getAllElementsByTagName(doc.getDocumentElement(), tag, nodeMatches);
			}
		} else {
			getAllEvents(doc.getDocumentElement(), nodeMatches);
		}

		/**
		 * Número de nodes afixados individualmente com assinatura
		 */
		int inplaceSigs = 0;

		// Walks the matches from last to first. Each match is either signed in place (the
		// inplaceSigs count goes up) or has its parent queued in toSign, so at most one of those
		// can stay empty when matches exist.
		for (int i = nodeMatches.size() - 1; i >= 0; i--) {
			Node nodeForSign = nodeMatches.get(i);

			/**
			 * Assinatura ESPECIFICA para o REINF
			 */
			if ("Reinf".equalsIgnoreCase(nodeForSign.getParentNode().getNodeName())) {
				Element el = (Element) nodeForSign;
				// An event under a Reinf parent must carry an "Id" or "id" attribute. Without one
				// the whole call fails before anything is signed.
				if (el.getAttributes().getNamedItem("Id") == null && el.getAttributes().getNamedItem("id") == null) throw new L2Exception(format("Atributo 'Id' da tag '%s' não foi encontrado. Versão da API: 1.7.6", el.getTagName()));

				/**
				 * O atributo "Id" precisa ser declarado explicitamente como atributo do
				 * tipo ID.
				 */
				String idAttrName;
				if (el.getAttributes().getNamedItem("Id") != null) {
					idAttrName = "Id";
				} else {
					idAttrName = "id";
				}
				// This marks the attribute as an ID on the DOM element, which the Reinf signing
				// call needs in order to resolve signNodeId. The "Id" spelling wins when both are
				// present.
				el.setIdAttribute(idAttrName, true);

				String signNodeId = nodeForSign.getAttributes().getNamedItem(idAttrName).getNodeValue();

				/**
				 * No caso do REINF o pacote inteiro do evento deve ser assinado, ou seja, o
				 * parent node.
				 */
				String nodeXml = XmlUtils.nodeToXml(nodeForSign.getParentNode(), true, "US-ASCII");
				// The whole parent Reinf element is serialized in US-ASCII and signed as a
				// separate document. Only its first Signature element is imported back, appended
				// as the last child of the parent in doc.
				Document signedDoc = getCert().signDocumentoXML(nodeXml, "Reinf", signNodeId);

				NodeList sigElements = signedDoc.getElementsByTagName("Signature");

				nodeForSign.getParentNode().appendChild(doc.importNode(sigElements.item(0), true));

				inplaceSigs++;
				continue;

				/**
				 * Evento cujo parent node não é a raiz: assina o parent node separadamente
				 */
			} else if (!doc.getDocumentElement().equals(nodeForSign.getParentNode())) {
				// The parent is signed on its own re-parsed copy, and then the first Signature
				// found there is imported into doc under that parent. The original parent in doc
				// is not replaced.
				String signNodeXml = XmlUtils.nodeToXml(nodeForSign.getParentNode(), true, "US-ASCII");
				Document signedDoc = parseDocument(signNodeXml);

				List<Node> nodeParent = new ArrayList<Node>();
				nodeParent.add(signedDoc.getDocumentElement());

				getCert().signDocument(signedDoc, nodeParent, "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, null, true);

				NodeList sigs = signedDoc.getElementsByTagName("Signature");
				nodeForSign.getParentNode().appendChild(doc.importNode(sigs.item(0), true));

				inplaceSigs++;
			} else {
				// Events whose parent is the document root are signed together after the loop. The
				// root is added once per such event, so two root-level events add it twice.
				toSign.add(nodeForSign.getParentNode());

			}
		}

		// If any root-level events were found, the whole document is signed over toSign and
		// returned in utf-8, together with any in-place signatures added above.
		if (toSign.size() > 0) {
			getCert().signDocument(doc, toSign, "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, null, true);
			return XmlUtils.docToXml(doc, true, "utf-8");
		}

		// Reached with zero in-place signatures only when nodeMatches is empty, because every
		// match either increments inplaceSigs or fills toSign.
		if (inplaceSigs == 0) {
			getCert().signDocument(doc, nodeMatches, "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, null, true);
		}

		// This return is used for documents signed only in place, or with no matches, and it
		// serializes in US-ASCII rather than utf-8.
		return XmlUtils.docToXml(doc, true, "US-ASCII");
	}

	/**
	 * Errors are only printed. A signing failure and a serialization failure both return null.
	 */
	public String signNode(Document doc, Node eventoNode) {
		// The signature is added to doc itself, so the caller's Document is changed. Only
		// eventoNode is serialized back, in UTF-8.
		List<Node> list = new ArrayList<>();
		list.add(eventoNode);

		try {
			getCert().signDocument(doc, list, "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, null, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			return XmlUtils.nodeToXml(eventoNode, true, "UTF-8");
		} catch (TransformerException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Searches depth-first for event elements. Once a node is collected, recursion stops below it,
	 * so nested events are never added twice.
	 */
	private static void getAllEvents(Node node, List<Node> list) {
		if (node.getParentNode() != null) {
			Node parent = node.getParentNode();
			// This covers an eSocial element, with or without a prefix, sitting directly under an
			// evento element. What gets collected is its first child node of any type, so a text
			// node placed before the event element would be picked instead.
			if ((("evento".equals(parent.getNodeName()) || parent.getNodeName().endsWith(":evento")) && ("eSocial".equals(node.getNodeName()) || node.getNodeName().endsWith(":eSocial")))) {
				list.add(node.getFirstChild());
				return;
			}

			// This covers an element whose name starts with "evt" or contains ":evt", directly
			// under a Reinf element. The element itself is collected.
			if ((node.getNodeName().startsWith("evt") || node.getNodeName().contains(":evt")) && ("Reinf".equals(parent.getNodeName()) || parent.getNodeName().endsWith(":Reinf"))) {
				list.add(node);
				return;
			}
		}

		// Nodes that match neither pattern are descended into, including the root element, whose
		// parent is the Document node.
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			getAllEvents(child, list);
		}
	}

	/**
	 * Transforma o XMLString em Document, tentando primeiro os bytes em UTF-8.
	 */
	private static Document parseDocument(String xmlString) throws SAXException, IOException, ParserConfigurationException {
		// External general and parameter entities and the loading of external DTDs are turned off
		// before any parse.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc;

		try {
			doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));

		} catch (Exception e) {

			/**
			 * Tenta com o charset padrão da plataforma.
			 */
			try {
				// A second attempt uses the platform default charset. If the ISO-8859-1 attempt
				// after it also fails, that exception reaches the caller and the earlier ones are
				// dropped.
				doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			} catch (Exception e2) {

				/**
				 * Por último, tenta com ISO-8859-1.
				 */
				doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes("ISO-8859-1")));
			}
		}

		return doc;
	}

	/**
	 * Charset usado pela conexão.
	 */
	public String getCharset() {
		// This is a constant that no other method here reads; the requests are encoded as utf-8 or
		// UTF-8.
		return "ISO-8859-1";
	}

	public String getEmpregadorDoc() {
		return empregadorDoc;
	}

	public String getEmpregadorTpInsc() {
		return empregadorTpInsc;
	}

	public String getTransmissorTpInsc() {
		return transmissorTpInsc;
	}

	public String getTransmissorDoc() {
		return transmissorDoc;

	}

	/**
	 * A requestData that looks like a protocol string selects the newer REST query. There
	 * requestData is appended to the URL path, and service and responseActionTag are ignored.
	 */
	public String callWsEnviarEFDReinfConsultasReinf(String requestData, String service, String responseActionTag) throws Exception {
		boolean oldVersion = isReinfAssincronoProtocolo(requestData) == false;

		String url = getURLConsultasReinf(oldVersion, requestData);

		if (oldVersion) {
			String CONSULTAS_REINF_SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">" + "<soapenv:Header/>" + "<soapenv:Body>" + "%1$s" + "</soapenv:Body>" + "</soapenv:Envelope>";

			String soapBody;
			if (isEnvelope(requestData)) {
				soapBody = requestData;
			} else {
				soapBody = format(CONSULTAS_REINF_SOAP, requestData);
			}

			// The service name is wrapped in double quotes to form the SOAP action, so a caller
			// passes it unquoted.
			return callService(url, "\"" + service + "\"", soapBody, responseActionTag);

		} else {
			return sendData(url, "GET", null);

		}

	}

	/**
	 * Sends the request with the certificate's SSL socket factory and a Content-Type of
	 * application/xml. A null postData sends no body, as the GET calls do.
	 */
	private String sendData(String url, String method, String postData) throws Exception {
		Map<String, String> postHeader = new TreeMap<String, String>();
		postHeader.put("Content-Type", "application/xml");

		if (MakerProxy.DEBUG) {
			System.out.println("e-SOCIAL URL: (" + method + ")" + url);
			System.out.println(postData + "");
			System.out.println("*** FIM ***)");
		}

		HttpRequest httpPost = new HttpRequest(url, method, postHeader, postData == null ? null : postData.getBytes("UTF-8"));

		// A false result from execute is only logged. The response body is still read and
		// returned, so an error status that carries a body reaches the caller as a normal string.
		if (!httpPost.execute(getCert().getSSLSocketFactory())) {
			System.err.println("E-SOCIAL: " + httpPost.getStatus() + " " + httpPost.getStatusMessage());
		}

		String jsonData = httpPost.getStringResponse();

		// Only a missing response body raises L2Exception, with the status code and message in the
		// text.
		if (jsonData == null) throw new L2Exception("Resposta inesperada: " + httpPost.getStatus() + " " + httpPost.getStatusMessage() + ". Versão da API: 1.7.6");

		return jsonData;
	}

	/**
	 * Input of length 9 or less is rejected up front, so the index checks cannot go out of range.
	 */
	private boolean isReinfAssincronoProtocolo(String requestData) {
		if (requestData == null || requestData.length() <= 9) return false;

		// For example, "1.234567.89" has a '.' at index 1 and at index 8, so it counts as a
		// protocol.
		if (requestData.charAt(1) == '.' && requestData.charAt(8) == '.') return true;

		return false;
	}

	/**
	 * With oldVersion, the values 1, 2 and 3 return a SOAP URL. Any other value falls through to
	 * the second switch and throws there.
	 */
	private String getEFDReinfURLEnviarLote(boolean oldVersion) throws L2Exception {
		if (oldVersion) {
			switch (ambiente) {
				case 1:
					return "https://reinf.receita.fazenda.gov.br/WsREINF/RecepcaoLoteReinf.svc";
				case 2:
				case 3:
					return "https://preprodefdreinf.receita.fazenda.gov.br/WsREINF/RecepcaoLoteReinf.svc";
			}
		}

		switch (ambiente) {
			case 1:
				return "https://reinf.receita.economia.gov.br/recepcao/lotes";
			case 2:
			case 3:
				return "https://pre-reinf.receita.economia.gov.br/recepcao/lotes";
			default:
				throw new L2Exception("Ambiente não suportado (reinf envia lote): " + ambiente + ". Versão da API: 1.7.6");
		}
	}

	/**
	 * In the newer form the protocol is appended as the last path segment, with no encoding.
	 */
	private String getURLConsultasReinf(boolean oldVersion, String protocolo) throws L2Exception {
		if (oldVersion) {
			switch (ambiente) {
				case 1:
					return "https://reinf.receita.fazenda.gov.br/WsReinfConsultas/ConsultasReinf.svc";
				case 2:
				case 3:
					return "https://preprodefdreinf.receita.fazenda.gov.br/WsReinfConsultas/ConsultasReinf.svc";
			}
		}

		switch (ambiente) {
			case 1:
				return "https://reinf.receita.economia.gov.br/consulta/lotes/" + protocolo;
			case 2:
			case 3:
				return "https://pre-reinf.receita.economia.gov.br/consulta/lotes/" + protocolo;
			default:
				throw new L2Exception("Ambiente não suportado (consultas reinf): " + ambiente + ". Versão da API: 1.7.6");
		}
	}

	/**
	 * A batch that does not contain the asynchronous batch namespace goes over SOAP. One that
	 * contains it is sent as the body of a POST to the REST endpoint.
	 */
	String callWsEnviarEFDReinfEnviarLote(String requestData) throws Exception {
		boolean oldVersion = isReinfLoteSincrono(requestData);

		final String url = getEFDReinfURLEnviarLote(oldVersion);

		if (oldVersion) {
			String RECEPCAO_REINF_SOAP = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">" + "<soapenv:Body>" + "<sped:ReceberLoteEventos>" + "<sped:loteEventos>%1$s</sped:loteEventos>" + "</sped:ReceberLoteEventos>" + "</soapenv:Body>" + "</soapenv:Envelope>";

			String soapBody;
			if (isEnvelope(requestData)) {
				soapBody = requestData;
			} else {
				soapBody = format(RECEPCAO_REINF_SOAP, requestData);
			}

			// The SOAP action is a fixed string already wrapped in double quotes.
			return callService(url, "\"http://sped.fazenda.gov.br/RecepcaoLoteReinf/ReceberLoteEventos\"", soapBody, "ReceberLoteEventosResponse");

		} else {
			return sendData(url, "POST", requestData);

		}

	}

	public String buildReinfLote(String soapBody) {
		// The asynchronous namespace begins with this same string, so batches already built in
		// either form are returned unchanged.
		if (soapBody.contains("http://www.reinf.esocial.gov.br/schemas/envioLoteEventos")) {
			return soapBody;
		}

		/**
		 * Evento Reinf assincrono: monta o lote de envio assincrono.
		 */
		if (isReinfEventoAssincrono(soapBody)) {

			try {
				// Parsing here only finds the id values. The text placed inside each evento is the
				// whole trimmed input.
				Document soapBodyDoc = XmlUtils.getXMLDoc(soapBody);

				String tpInsc = getEmpregadorTpInsc();
				String nrInsc = getEmpregadorDoc();

				StringBuilder loteAssincrono = new StringBuilder();

				// The contributor block comes from the employer fields set in the constructor, not
				// from the event XML.
				loteAssincrono.append("<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/envioLoteEventosAssincrono/v1_00_00\" >").append("<envioLoteEventos>\n");

				loteAssincrono.append("<ideContribuinte>\n");
				loteAssincrono.append("<tpInsc>").append(tpInsc).append("</tpInsc>\n");
				loteAssincrono.append("<nrInsc>").append(nrInsc).append("</nrInsc>\n");
				loteAssincrono.append("</ideContribuinte>\n");

				loteAssincrono.append("<eventos>\n");

				NodeList nodeList = soapBodyDoc.getDocumentElement().getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node eventoNode = nodeList.item(i);

					// Only direct children of the root element that have an attribute named
					// exactly "id" produce an evento entry. When no child has one, the eventos
					// element is left empty.
					if (eventoNode.hasAttributes() && eventoNode.getAttributes().getNamedItem("id") != null) {
						String eventoIdVTag = eventoNode.getAttributes().getNamedItem("id").getTextContent();
						loteAssincrono.append("<evento id=\"").append(eventoIdVTag).append("\">\n");

						// The complete input is appended once for every qualifying child, so two
						// children with ids produce two copies of it.
						loteAssincrono.append(soapBody.trim());

						loteAssincrono.append("</evento>\n");
					}
				}

				loteAssincrono.append("</eventos>\n");
				loteAssincrono.append("</envioLoteEventos>\n");
				loteAssincrono.append("</Reinf>");

				soapBody = loteAssincrono.toString();

			} catch (Exception e) {
				System.err.println("API L2MAKER: Falha ao tentar montar o lote do evento Reinf assincrono.");
				e.printStackTrace();

			}

			// If building fails, the error is printed and the input is returned as it was, not
			// wrapped.
			return soapBody;
		}

		try {
			Document soapBodyDoc = XmlUtils.getXMLDoc(soapBody);

			StringBuilder loteSoapBody = new StringBuilder();

			// This is the synchronous form: a single loteEventos wrapper, with no contributor
			// block.
			loteSoapBody.append("<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/envioLoteEventos/v1_05_01\" >").append("<loteEventos>\n");

			NodeList nodeList = soapBodyDoc.getDocumentElement().getChildNodes();

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node eventoNode = nodeList.item(i);

				if (eventoNode.hasAttributes() && eventoNode.getAttributes().getNamedItem("id") != null) {
					String eventoIdVTag = eventoNode.getAttributes().getNamedItem("id").getTextContent();
					loteSoapBody.append("<evento id=\"").append(eventoIdVTag).append("\">\n");

					loteSoapBody.append(soapBody.trim());

					loteSoapBody.append("\n</evento>");
				}
			}

			loteSoapBody.append("\n</loteEventos>").append("</Reinf>");

			soapBody = loteSoapBody.toString();
		} catch (Exception e) {
			System.err.println("API L2MAKER: Falha ao tentar montar o lote do evento Reinf.");
			e.printStackTrace();
		}

		return soapBody;
	}

	/**
	 * Indica se o evento Reinf deve ser enviado em lote assincrono.
	 */
	private static boolean isReinfEventoAssincrono(String soapBody) {
		// A plain substring test: any input containing this schema path counts as asynchronous.
		if (soapBody.contains("/schemas/evt4010PagtoBeneficiarioPF")) {
			return true;
		}

		return false;
	}

	private static boolean isReinfLoteSincrono(String soapBody) {
		// The return value becomes oldVersion in callWsEnviarEFDReinfEnviarLote, so true routes
		// the batch to SOAP.
		if (soapBody.contains("http://www.reinf.esocial.gov.br/schemas/envioLoteEventosAssincrono/")) {
			return false;
		}

		return true;
	}

	/**
	 * Percorre os elementos recursivamente, preenchendo a lista com todos os nodes
	 * cujo nome é igual ao parametro ou termina com ":" seguido do parametro, como
	 * exemplo "S2200".
	 */
	private static void getAllElementsByTagName(Node node, String eventName, List<Node> list) {
		// The comparison uses getNodeName, so with a namespace-prefixed element the prefix is
		// handled by the ":" suffix match.
		String eventNameMatch2 = ":" + eventName;

		NodeList childs = node.getChildNodes();

		for (int i = 0; i < childs.getLength(); i++) {
			Node n = childs.item(i);

			String name = n.getNodeName();
			// Only descendants are compared; the node passed in is never added itself.
			if (eventName.equals(name) || (n.getNodeName().endsWith(eventNameMatch2))) {
				list.add(n);
			}

			// Recursion goes on even below a match, so a matching element nested inside another
			// match is also collected.
			getAllElementsByTagName(n, eventName, list);
		}
	}

	public String callWsEnviarReinfConsultasReciboEvento(String evento, String tpInsc, String nrInsc, Map<String, String> data) throws Exception {
		String urlConsulta = getURLEnviarReinfConsultasReciboEvento();

		// Only the digits of nrInsc are used.
		String nrInscDigits = somenteNumeros(nrInsc);

		// evento is the event code that picks the route. An unlisted code queries the base
		// URL with no extra segments, and a missing map key is formatted as "null". For R1000,
		// R1050 and R1070 the map is never read.
		if ("R1000".equals(evento) || "R1050".equals(evento) || "R1070".equals(evento)) {
			// For example, tpInsc "1" with nrInsc "12.345.678/0001-90" gives the base URL followed
			// by "/R1000/1/12345678000190". tpInsc is inserted exactly as given.
			urlConsulta = format("%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits);
		} else if ("R2010".equals(evento) || "R2060".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			String nrInscEstab = data.get("nrInscEstab");
			String cnpjPrestador = data.get("cnpjPrestador");

			urlConsulta = format("%s/%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab, cnpjPrestador);
		} else if ("R2020".equals(evento) || "R4040".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			String nrInscEstab = data.get("nrInscEstab");

			urlConsulta = format("%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab);
		} else if ("R2030".equals(evento) || "R2040".equals(evento) || "R2050".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			String nrInscEstab = data.get("nrInscEstab");

			urlConsulta = format("%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab);

		} else if ("R2055".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscAdq = data.get("tpInscAdq");
			String nrInscAdq = data.get("nrInscAdq");
			String tpInscProd = data.get("tpInscProd");
			String nrInscProd = data.get("nrInscProd");

			urlConsulta = format("%s/%s/%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscAdq, nrInscAdq, tpInscProd, nrInscProd);

		} else if ("R2098".equals(evento) || "R2099".equals(evento) || "R4099".equals(evento)) {
			String perApur = data.get("perApur");

			urlConsulta = format("%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur);

		} else if ("R3010".equals(evento)) {
			String dtApur = data.get("dtApur");
			String nrInscEstabelecimento = data.get("nrInscEstabelecimento");

			urlConsulta = format("%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, dtApur, nrInscEstabelecimento);

		} else if ("R4010".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			String nrInscEstab = data.get("nrInscEstab");
			String cpfBenef = data.get("cpfBenef");

			// Sem CPF do beneficiario usa a rota semCpfBeneficiario
			if (isNullOrEmpty(cpfBenef)) {
				urlConsulta = format("%s/%s/semCpfBeneficiario/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab);

			} else {

				urlConsulta = format("%s/%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab, cpfBenef);
			}

		} else if ("R4020".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			// This establishment number is reduced to digits and, when shorter than 11 digits,
			// goes through StrUtils.concatLeft with width 11 and fill "0". The other routes use
			// the map value as it is.
			String nrInscEstab = somenteNumeros(data.get("nrInscEstab"));
			if (nrInscEstab.length() < 11) {
				nrInscEstab = StrUtils.concatLeft(nrInscEstab, 11, "0");
			}

			// The beneficiary value is reduced to digits before the emptiness test, so an input
			// made only of punctuation takes the semCnpjBeneficiario route.
			String cnpjBenef = somenteNumeros(data.get("cnpjBenef"));

			// Sem CNPJ do beneficiario usa a rota semCnpjBeneficiario
			if (isNullOrEmpty(cnpjBenef)) {
				urlConsulta = format("%s/%s/semCnpjBeneficiario/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab);
			} else {
				urlConsulta = format("%s/%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab, cnpjBenef);
			}

		} else if ("R4080".equals(evento)) {
			String perApur = data.get("perApur");
			String tpInscEstab = data.get("tpInscEstab");
			String nrInscEstab = data.get("nrInscEstab");
			String cnpjFonte = data.get("cnpjFonte");

			urlConsulta = format("%s/%s/%s/%s/%s/%s/%s/%s", urlConsulta, evento, tpInsc, nrInscDigits, perApur, tpInscEstab, nrInscEstab, cnpjFonte);

		}

		return sendData(urlConsulta, "GET", null);
	}

	/**
	 * Uses the same environment mapping as the other Reinf URLs: 1 gives one host, 2 and 3 give
	 * the other, and anything else throws.
	 */
	private String getURLEnviarReinfConsultasReciboEvento() throws L2Exception {
		switch (ambiente) {
			case 1:
				return "https://reinf.receita.economia.gov.br/consulta/reciboevento";
			case 2:
			case 3:
				return "https://pre-reinf.receita.economia.gov.br/consulta/reciboevento";
			default:
				throw new L2Exception("Ambiente não suportado (reinf consulta recibo evento): " + ambiente + ". Versão da API: 1.7.6");
		}
	}

	public String getUID() {
		String docId = empregadorDoc;

		// Strips leading zeros from the employer digits: "00123" becomes "123", and an all-zero
		// document becomes an empty string.
		while (docId.startsWith("0")) {
			docId = docId.substring(1);
		}

		return docId;
	}

}
