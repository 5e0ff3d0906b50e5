/*
 * Implements the GIAP web service, which does not use the ABRASF layout. Requests are built by
 * hand and signed with the certificate. They are then wrapped in an nfe:run element that carries a
 * token and an operation code, inside a SOAP envelope. Each response holds its XML as text in the
 * root element: getTextXML unwraps that text, and processarMensagemRetorno parses it again into a
 * flat result map. The batch query reuses the status query, and the RPS query returns null.
 */
package br.com.dorrenex.api.nfse.padrao.giap;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.StrUtils;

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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MunicipioGIAP extends Municipio {

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/>" +
			"<soap:Body>@@BODY@@</soap:Body></soap:Envelope>"; 
			
	private String urlProducao;
	private String urlHomologacao;
	private int codigoIBGE;
	
	public MunicipioGIAP(int codigoIBGE, String urlHomologacao, String urlProducao) {
		this.codigoIBGE = codigoIBGE;
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}
	
	@Override
	public String getURLWebservice(int tipo) throws Exception {
		// Only the environment picks the URL. It may be null when just the other endpoint was
		// configured.
		return getAmbienteProducao() ? urlProducao : urlHomologacao;
	}

	@Override
	public LoteRPS newLoteRPS(Conector connector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
				// The company name argument is not passed on.
				return new LoteRPSGIAP(connector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getVersaoDados() {
		return "2.00";
	}
	
	public String getSOAPVersion() {
		return "1.1";
	};

	@Override
	public String fixXML(String xml) {
		// Rewrites a UTF-8 declaration in any of four spellings (double or single quotes, upper or
		// lower case) to iso-8859-1. Other spellings, such as "Utf-8", stay as they are.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
			.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
			.replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
			.replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	@Override
	public int getCodIBGE() {
		return codigoIBGE;
	}

	@Override
	public String getIdAttribute() {
		return "Id";
	}

	@Override
	public String prepararMensagem(int tipo, String message) {
		// Messages go out unwrapped, because the envelope carries the operation element.
		return message;
	}

	@Override
	public String getSOAPAction(int codOper) throws Exception {
		// Não tem
		return "\"\"";
	}

	@Override
	public String getABRASFNS() {
		return null;
	}

	/**
	 * Parses the SOAP response and returns the text content of its root element, trimmed so that
	 * it starts at the first '<'.
	 */
	private String getTextXML(String xml) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		
		xml = fixXML(xml);
	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		factory.setNamespaceAware(true);
		// Não resolve entidades externas da resposta
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
			
		// Parse problems are only printed with their position. No handler method rethrows.
		ErrorHandler eh = new ErrorHandler() {
			public void warning(SAXParseException e) throws SAXException {
				System.out.println("L2S: SAX Parser aviso. Col: " + e.getColumnNumber() + ", Num: " + e.getLineNumber());
			}
			public void fatalError(SAXParseException e) throws SAXException {
				System.out.println("L2S: SAX Parser error fatal. Col: " + e.getColumnNumber() + ", Lin: " + e.getLineNumber());
			}
			public void error(SAXParseException e) throws SAXException {
				System.out.println("L2S: SAX Parser erro. Col: " + e.getColumnNumber() + ", Lin: " + e.getLineNumber());
			}
		};			
		builder.setErrorHandler(eh);
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		// Drops whitespace-only text nodes so that whitespace between elements does not pad the
		// text content.
		DomUtil.removeEmptyTextRecursive(doc);
		String text = doc.getDocumentElement().getTextContent();
		// Anything before the first '<' is cut. For "  <Nfse/>", i is 2 and the result is
		// "<Nfse/>". When i is 0, or no '<' exists, the text is kept as it is.
		int i = text.indexOf("<");
		if (i>0) text = text.substring(i);
		return text;
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String mensagem)	throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
		
		Map<String, Object> retorno = new TreeMap<String, Object>();
		
		String xml = getTextXML(mensagem);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Não resolve entidades externas da resposta
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		builder.setErrorHandler(new VerboseErrorHandler());
		
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		DomUtil.removeEmptyTextRecursive(doc);
	
		boolean sucess = false;

		int qtdErros = 0;
		int qtdAlertas = 0;
		
		// Header is matched by local name in any namespace, and only the first match counts.
		NodeList headers = doc.getElementsByTagNameNS("*", "Header");
		if (headers.getLength()>0) {
			Node node = headers.item(0).getAttributes().getNamedItem("Answer");
			String msg = node.getTextContent();
			// Success is a case-insensitive substring test. An Answer such as "Processado com
			// Sucesso" counts as an alert, and anything else counts as an error.
			sucess = msg.toLowerCase().indexOf("sucesso")>=0;
			retorno.put("MSG1_CODIGO", null);
			retorno.put("MSG1_MENSAGEM", msg);
			if (sucess) qtdAlertas++; else qtdErros++;
		}

		// Any child node under the root counts as exactly one note. With no Header, qtdErros stays
		// 0 and SUCESSO becomes true. A failed Header keeps SUCESSO false.
		int qtd = doc.getDocumentElement().getChildNodes().getLength();
		if (qtd>0) {
			qtd = 1;
			sucess = qtdErros == 0;
			Element nfse = doc.getDocumentElement();
			int i = 1;
			retorno.put("NFS" + i + "_NUMERO", Util.getChildValue(nfse, "NumeroNfse"));
			retorno.put("NFS" + i + "_CODIGO_VERIFICACAO", Util.getChildValue(nfse, "NumeroVerificacao"));
			retorno.put("NFS" + i + "_CODIGO", Util.getChildValue(nfse, "CodigoNfse"));
			
		}
		
		retorno.put("QTD_NFS", qtd);
		// Always reports one message, even when no Header set the MSG1_* keys.
		retorno.put("QTD_MENSAGENS", 1);
		retorno.put("QTD_MENSAGENS_ERRO", qtdErros);
		retorno.put("QTD_MENSAGENS_ALERTA", qtdAlertas);
		retorno.put("SUCESSO", sucess);
		
		return retorno;
	}

	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
		// GIAP has a single status query, so the full batch query reuses it and ignores
		// razaoSocial.
		return consultaSituacaoLoteRPS(cert, cnpj, inscricaoMunicipal, protocolo);
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception {
		// Não tem
		return null;
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
		
		StringBuilder msg = new StringBuilder();
		msg.append("<pedidoStatusLote>").append("<CNPJ>").append(cnpj).append("</CNPJ>")
			.append("<cLote>").append(protocolo).append("</cLote>").append("</pedidoStatusLote>");
		
		String xml = msg.toString();
		// Signs the request before sending. This call uses the overload without the nfe:run
		// wrapper and passes an empty second argument.
		String req = cert.signXML(xml, "UTF-8", "pedidoStatusLote");
		return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), "", prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, req), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRps) throws Exception {
		// Prepends the XML header to the batch XML requested with signing on. Operation code 5
		// goes into the nfe:run wrapper.
		String xmlHeader = getXMLHeader();
		String body = loteRps.getXML(true);
		String msg = xmlHeader + body;
		return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE), getSoapEnvelop(cert, 5), "", prepararMensagem(NFS_ENVIAR_LOTE, msg), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
	}

	private String getSoapEnvelop(X509Cert cert, int codOper) {
		// The token comes from the certificate's "password" parameter.
		String token = (String)cert.getParam("password");
		StringBuilder text = new StringBuilder();
		text.append("<nfe:run xmlns:nfe=\"http://nfe.giap.com.br/\">");
		text.append("<token>").append(token).append("</token>");
		// The CDATA keeps its own @@BODY@@ marker. After the outer replacement, the returned
		// envelope still has exactly one placeholder, inside the xml element.
		text.append("<xml><![CDATA[").append("@@BODY@@").append("]]></xml>");
		text.append("<operacao>").append(codOper).append("</operacao>");
		text.append("</nfe:run>");
		return getSoapEnvelop().replace("@@BODY@@", text.toString());
	}
	
	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, Map<String, Object> nota) throws Exception {
		// Reads the note number from NFSE_NUMERO and the reason code from MOTIVO_CODIGO, with no
		// free-text reason.
		return cancelarNFSe(cert, cnpj, inscricaoMunicipal, String.valueOf(nota.get("NFSE_NUMERO")), String.valueOf(nota.get("MOTIVO_CODIGO")), null);
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNota, String codigoMotivo, String outroMotivo) throws Exception {
		StringBuilder msg = new StringBuilder();
		msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		msg.append("<Nfse>");
		// Operacao 4 marks the request as a cancellation, and NumeroRps is left empty.
		msg.append("<CancelaNota NumeroRps=\"\" Operacao=\"4\" InscricaoMunicipal=\"").append(inscricaoMunicipal).append("\">");
		msg.append("<NumeroNota>").append(numeroNota).append("</NumeroNota>")
			.append("<CodigoMotivo>").append(StrUtils.isNullOrEmpty(outroMotivo) ? codigoMotivo : outroMotivo).append("</CodigoMotivo>");
		msg.append("</CancelaNota>");
		msg.append("</Nfse>");
		String xml = msg.toString();
		String req = cert.signXML(xml, "UTF-8", "pedCancelaNFSe");
		// The wrapper carries operation code 4, matching the Operacao attribute above.
		String cons = getSoapEnvelop(cert, 4);
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), cons, "", prepararMensagem(NFS_CANCELAR_NFS, req), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	@Override
	protected String getSoapEnvelop() {
		return SOAP_EVELOPE_HB;
	}

	public boolean destacaIssRetido() {
		return false;
	}
	
	
}
