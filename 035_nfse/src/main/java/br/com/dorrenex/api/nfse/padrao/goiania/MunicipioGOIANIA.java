/*
 * Adapts the ABRASF 2 municipal integration to the Goiânia web service. It uses one fixed
 * endpoint, SOAP 1.1 actions, and bodies that carry the escaped request XML as text inside
 * ArquivoXML. enviarLote prepends the XML header to the batch XML, wraps it through
 * prepararMensagem and sends it with a custom envelope. processarMensagemRetorno turns any
 * response into a sorted flat map of MSGn_*, NFSn_*, count, protocol and batch keys. The batch and
 * RPS queries build their XML through methods that throw, so those calls stop before any request
 * is sent. Cancellation and lot-status queries throw directly.
 */
package br.com.dorrenex.api.nfse.padrao.goiania;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;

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

public class MunicipioGOIANIA extends MunicipioABRASF2 {

	/**
	 * This municipal code is passed to the superclass constructor and returned by getCodIBGE.
	 */
	public static final int GO_GOIANIA = 5208707;

	public String getVersaoDados() {
		return "2.01";
	}

	public MunicipioGOIANIA() {
		super(GO_GOIANIA);
	}

	public String getIdAttribute() {
		return "Id";
	}

	/**
	 * The three sending operations share the GerarNfse action. Any operation not listed gets an
	 * empty action.
	 */
	public String getSOAPAction(int operacao) {
		switch (operacao) {
			case NFS_ENVIAR_LOTE:
			case NFS_GERAR_NFSE:
			case NFS_ENVIAR_LOTE_SINCRONO:
				return "http://nfse.goiania.go.gov.br/ws/GerarNfse";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "http://nfse.goiania.go.gov.br/ws/ConsultarNfseRps";

		}
		return "";
	}

	public String getSOAPVersion() {
		return "1.1";
	}
	
	private static final String SOAP_HEADER_NFSE = "";
	
		
	@Override
	public String fixXML(String xml) {
		// Only the declaration text is rewritten, not the characters' bytes. Spellings other than
		// these two exact forms stay unchanged.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"").replace("encoding=\"UTF-8\"","encoding=\"iso-8859-1\"");
	}
	
	public String getABRASFNS() {
		return "http://nfse.goiania.go.gov.br/xsd/nfse_gyn_v02.xsd";
	}

	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSGOIANIA(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Outgoing XML is not signed for any operation.
	 */
	protected boolean getAssinarXMLEnvio(String operacao) {
		return false;
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String mensagem) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {

		// A TreeMap keeps the keys sorted, so MSG10_* sorts before MSG2_*.
		Map<String, Object> ret = new TreeMap<String, Object>();

		mensagem = getResponseText(mensagem);

		DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
		db.setNamespaceAware(true);
		// With this feature the parser rejects any input containing a DOCTYPE declaration by
		// throwing.
		db.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dbuilder = db.newDocumentBuilder();
		Document xml = dbuilder.parse(new ByteArrayInputStream(mensagem.getBytes("UTF-8")));
		// Removing whitespace-only text nodes is what lets the positional item(0), item(1)… reads
		// below land on elements rather than indentation.
		DomUtil.removeEmptyTextRecursive(xml);

		int qtdMsgs = 0, qtdMsgsErr = 0, qtdMsgsAlert = 0;
		NodeList root = xml.getElementsByTagNameNS("*", "ListaMensagemRetorno");
		if (root.getLength() > 0) {
			NodeList mensagens = root.item(0).getChildNodes();
			int len = mensagens.getLength();
			// i walks the raw children while j corrects the message number. For children [A,
			// empty, B]: A gets MSG1 (0+1), the empty one drops j to 0, and B gets MSG2 (2+0).
			// Numbering therefore stays contiguous.
			for (int i = 0, j = 1; i < len; i++) {
				NodeList mensagem1 = mensagens.item(i).getChildNodes();
				if (mensagens.item(i).hasChildNodes() == false) {
					j--;
					continue;
				}
				String cod = processaMensagemRetorno(ret, mensagem1, i + j);
				// Codes starting with "A" count as alerts. Every other code, including "" when no
				// Codigo child exists, counts as an error.
				if (cod.startsWith("A")) {
					qtdMsgsAlert++;
				} else {
					qtdMsgsErr++;
				}
			}
			qtdMsgs = qtdMsgsErr + qtdMsgsAlert;
		}
		// Only a MensagemRetorno outside the list is handled here, and only the first match. Its
		// number is qtdMsgs after the increment, so it continues the list numbering.
		root = xml.getElementsByTagNameNS("*", "MensagemRetorno");
		if (root.getLength() > 0 &&
				!"ListaMensagemRetorno".equals(root.item(0).getParentNode().getLocalName())) {
			NodeList mensagem1 = root.item(0).getChildNodes();
			qtdMsgs++;
			String cod = processaMensagemRetorno(ret, mensagem1, qtdMsgs);
			if (cod.startsWith("A")) {
				qtdMsgsAlert++;
			} else {
				qtdMsgsErr++;
			}
		}
		ret.put("QTD_MENSAGENS", qtdMsgs);
		ret.put("QTD_MENSAGENS_ERRO", qtdMsgsErr);
		ret.put("QTD_MENSAGENS_ALERTA", qtdMsgsAlert);

		root = xml.getElementsByTagNameNS("*", "CompNfse");
		int len = root.getLength();
		for (int i = 0; i < len; i++) {

			// Navigation is purely positional: the first child of the first child of CompNfse. Its
			// children 0, 1 and 2 must be number, verification code and issue date, and child 3
			// must hold RPS number, series and type in that order. Any other order yields wrong
			// values or a null dereference.
			Node nfse = root.item(i).getFirstChild();
			Node infsnfse = nfse.getFirstChild();

			int j = i + 1;

			NodeList list = infsnfse.getChildNodes();

			ret.put("NFS" + j + "_NUMERO", list.item(0).getTextContent());
			ret.put("NFS" + j + "_CODIGO_VERIFICACAO", list.item(1).getTextContent());
			ret.put("NFS" + j + "_DH_EMISSAO", Util.strToDate(list.item(2).getTextContent()));

			list = list.item(3).getChildNodes();

			ret.put("NFS" + j + "_RPS_NUMERO", list.item(0).getTextContent());
			ret.put("NFS" + j + "_RPS_SERIE", list.item(1).getTextContent());
			ret.put("NFS" + j + "_RPS_TIPO", list.item(2).getTextContent());

			// Stores the whole first child of CompNfse serialised as text.
			String content = Util.xmlToString(nfse);
			ret.put("NFS" + j + "_XML", content);

		}
		// QTD_NFS is the CompNfse count, 0 when none exist.
		ret.put("QTD_NFS", len);

		// PROTOCOLO is always present and is an empty string when the response has no Protocolo
		// element.
		String protocolo = "";
		root = xml.getElementsByTagNameNS("*", "Protocolo");
		if (root.getLength() > 0) {
			protocolo = root.item(0).getTextContent();
		}
		ret.put("PROTOCOLO", protocolo);

		String dhRecebimento = "";
		root = xml.getElementsByTagNameNS("*", "DataRecebimento");
		if (root.getLength() > 0) {
			dhRecebimento = root.item(0).getTextContent();
			// DATA_RECEBIMENTO is left out when the text is empty or equals the literal compared
			// here. Otherwise it is parsed into a date.
			if (!dhRecebimento.equals("0001-01-01T00:00:00") && !dhRecebimento.equals(""))
				ret.put("DATA_RECEBIMENTO", Util.strToDate(dhRecebimento));
		}

		// This takes the first occurrence only, kept as raw text; SITUACAO below follows the same
		// rule.
		root = xml.getElementsByTagNameNS("*", "NumeroLote");
		if (root.getLength() > 0) {
			ret.put("NUMERO_LOTE", root.item(0).getTextContent());
		}

		root = xml.getElementsByTagNameNS("*", "Situacao");
		if (root.getLength() > 0) {
			ret.put("SITUACAO", root.item(0).getTextContent());
		}

		return ret;
	}

	/**
	 * Fields are matched by getNodeName, which includes any prefix, so a prefixed element such as
	 * a:Codigo is not recognised. Returns the text of the last Codigo child, or "" when there is
	 * none.
	 */
	protected String processaMensagemRetorno(Map<String, Object> ret, NodeList mensagem1, int j) {
		String cod = "";

		for (int k = 0; k < mensagem1.getLength(); k++) {
			String nodeName = mensagem1.item(k).getNodeName();
			String text = mensagem1.item(k).getTextContent();

			if (nodeName.equals("Codigo")) {
				ret.put("MSG" + j + "_CODIGO", text);
				cod = text;
			} else if (nodeName.equals("Mensagem")) {
				ret.put("MSG" + j + "_MENSAGEM", text);
			} else if (nodeName.equals("Correcao")) {
				ret.put("MSG" + j + "_CORRECAO", text);
			}

		}

		return cod;
	}

	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo)
			throws Exception {
		throw new Exception("Método não suportado.");

	}

	/**
	 * getXMLconsultaLoteRPS throws here, so this method ends with that exception before
	 * callService is reached.
	 */
	public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo)
			throws Exception {

		String xml = getXMLconsultaLoteRPS(cert, cnpj, null, inscricaoMunicipal, protocolo);

		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), "",
				prepararMensagem(NFS_CONSULTAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_CONSULTAR_LOTE));

	}

	public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String id, String cpfCnpj, String im, String protocolo)
			throws Exception {
		throw new Exception("M\ufffdtodo n\ufffdo suportado.");
	}

	protected String getXMLconsultaRPS(X509Cert cert, String id, String cpfCnpj, int iCnpj, String im, String id_int)
			throws Exception {
		throw new Exception("Método não suportado.");

	}

	/**
	 * getXMLconsultaRPS throws here, so the call to the ConsultarNfseRps endpoint is never
	 * reached.
	 */
	public String consultaRPS(X509Cert cert, String id, String cpfCnpj, int iCnpj, String im, String id_int)
			throws Exception {

		String xml = getXMLconsultaRPS(cert, id, cpfCnpj, iCnpj, im, id_int);

		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), "",
				prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));

	}

	public String consultaSituacaoLoteRPS(X509Cert cert, String id, String cpfCnpj, String im, String protocolo)
			throws Exception {
		throw new Exception("M\ufffdtodo n\ufffdo suportado.");
	}

	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numero, String codigo, String motivo)
			throws Exception {
		throw new Exception("Método não suportado.");

	}

	/**
	 * Signs with the encoding reported by getXMLEncoding, so the signature matches how the message
	 * is encoded.
	 */
	protected String signXML(X509Cert cert, String xml, String element) throws Exception {
		return cert.signXML(xml, getXMLEncoding(), element);
	}

	protected boolean includeSignatureId() {
		return true;
	}

	/**
	 * The municipal XML is escaped and travels as text inside ArquivoXML, not as nested elements.
	 * Operations other than these two yield an empty body.
	 */
	public String prepararMensagem(int operacao, String xml) {
		switch (operacao) {
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "<ConsultarNfseRps xmlns=\"http://nfse.goiania.go.gov.br/ws/\"><ArquivoXML>" +
						Util.escapeXMLString(xml) + "</ArquivoXML></ConsultarNfseRps>";
			case NFS_GERAR_NFSE:
				return "<GerarNfse xmlns=\"http://nfse.goiania.go.gov.br/ws/\"><ArquivoXML>" +
						Util.escapeXMLString(xml) + "</ArquivoXML></GerarNfse>";

		}
		return "";
	}

	/**
	 * The same endpoint serves every operation; operacao is not consulted.
	 */
	public String getURLWebservice(int operacao) throws Exception {

		return "https://nfse.goiania.go.gov.br/ws/nfse.asmx";
	}
	
	
        /**
         * Batches are always sent as NFS_GERAR_NFSE, so URL, body wrapper and SOAP action all come
         * from that operation.
         */
        public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {

            String xml = getXMLHeader() + lote.getXML(true);

            return cert.callService(getURLWebservice(NFS_GERAR_NFSE),
                    getSoapEnvelop(),
                    getSoapHeader(cert),
                    prepararMensagem(NFS_GERAR_NFSE, xml),
                    getXMLEncoding(), getSOAPVersion(),
                    getSOAPAction(NFS_GERAR_NFSE));

        }

        protected String getSoapEnvelop() {
            return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
        }

        @Override   
	public int getCodIBGE() {
		return GO_GOIANIA;
	}

}
