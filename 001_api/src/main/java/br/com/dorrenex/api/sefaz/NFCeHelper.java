/*
 * Adds a QR code block to an NFC-e XML document that is already signed. addQrCode parses the XML
 * from a file path or from text, reads the access key, state, environment, recipient, issue time,
 * totals and digest value, and asks ServersXML for the state's QR code URL. getValueQrCode turns
 * these into the QR URL, ending in a SHA-1 hex hash of the same parameters plus the CSC. That text
 * goes into a new infNFeSupl/qrCode element placed just before the last Signature element, and the
 * document is serialized back to a string.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.jasperreports.engine.JRException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NFCeHelper {

	private static final String NFCE_VERSAO = "1.00";

	public static String addQrCode(String docXML, String cIdToken, String csc) throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, TransformerException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations are rejected, and external general and parameter entities are
		// disabled, so the parser neither loads nor expands outside content.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// When isFilePath is true the string goes to parse(String), which reads it as a URI;
		// otherwise it is parsed as inline XML.
		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
		String chNFe = getTagValue(doc, "chNFe");
		if (chNFe == null) {
			// When there is no chNFe element, the key comes from the Id attribute of infNFe, and
			// the "NFe" prefix is stripped below, so "NFe3519..." becomes "3519...".
			chNFe = getTagIDValue(doc, "infNFe");
		}
		chNFe = chNFe.replace("NFe", "");

		String cUF = getTagValue(doc, "cUF");
		String tpAmb = getTagValue(doc, "tpAmb");
		// cUF and tpAmb are parsed as integers, so a missing or non-numeric value throws
		// NumberFormatException here.
		String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", NFCE_VERSAO);

		// A CNPJ under dest takes precedence, and the CPF is read only when the CNPJ is missing or
		// empty.
		String cDest = getTagValue(doc, "dest/CNPJ");
		if (StrUtils.isNullOrEmpty(cDest)) {
			cDest = getTagValue(doc, "dest/CPF");
		}

		String dhEmi = getTagValue(doc, "dhEmi");

		String vNF = getTagValue(doc, "vNF");
		String vICMS = getTagValue(doc, "vICMS");
		String digVal = getTagValue(doc, "digVal");
		if (digVal == null) {
			// Falls back to the DigestValue written by the XML signature.
			digVal = getTagValue(doc, "DigestValue");
		}
		
		String qrCodeText = getValueQrCode(urlUF, cIdToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS, digVal);

		NodeList SignatureNodes = doc.getElementsByTagName("Signature");
		if (SignatureNodes.getLength() < 1) {
			throw new L2Exception("O arquivo XML da NFC-e deve ser assinado antes de adicionar os dados do QrCode.");
		}
		// When there are several signatures, the last one is used, and infNFeSupl becomes its
		// preceding sibling under the same parent.
		Node signatureElement = SignatureNodes.item(SignatureNodes.getLength() - 1);

		Node infNFeSuplNode = doc.createElement("infNFeSupl");
		Node qrCodeNode = doc.createElement("qrCode");
		qrCodeNode.setTextContent(qrCodeText);
		infNFeSuplNode.appendChild(qrCodeNode);
		signatureElement.getParentNode().insertBefore(infNFeSuplNode, signatureElement);

		return XmlUtils.docToXml(doc, true);
	}

	/**
	 * Returns the Id attribute of the first element with that name, or null when no such element
	 * exists.
	 */
	private static String getTagIDValue(Document doc, String tagName) {
		NodeList itens = doc.getElementsByTagName(tagName);
		if (itens.getLength() > 0) {
			return itens.item(0).getAttributes().getNamedItem("Id").getTextContent();
		}
		return null;
	}

	public static String getValueQrCode(String urlUF, String cIdToken, String csc, String chNFe, String tpAmb, String cDest, String dhEmi, String vNF, String vICMS, String digVal) throws NoSuchAlgorithmException, SignatureException {
		String nVersao = "100";

		// dhEmi and digVal are hex-encoded from their default-charset bytes, and a missing digest
		// becomes a fixed placeholder.
		dhEmi = byteToHex(dhEmi.getBytes());
		digVal = (digVal == null) ? "XXXXXXXXX" : byteToHex(digVal.getBytes());

		StringBuilder dadosHash = new StringBuilder();
		dadosHash.append("chNFe=").append(chNFe);
		dadosHash.append("&nVersao=").append(nVersao);
		dadosHash.append("&tpAmb=").append(tpAmb);
		// The hash text puts "Inexistente" in place of a null or empty recipient.
		if (StrUtils.isNullOrEmpty(cDest)) {
			dadosHash.append("&cDest=").append("Inexistente");
		} else {
			dadosHash.append("&cDest=").append(cDest);
		}
		dadosHash.append("&dhEmi=").append(dhEmi);
		dadosHash.append("&vNF=").append(vNF);
		dadosHash.append("&vICMS=").append(vICMS);
		dadosHash.append("&digVal=").append(digVal);
		dadosHash.append("&cIdToken=").append(cIdToken);
		// The CSC is appended directly after cIdToken with no separator, so it enters the hash but
		// never the URL.
		dadosHash.append(csc);

		String cHashQRCode = dadosHash.toString();
		cHashQRCode = signText(cHashQRCode);

		StringBuilder urlQrCode = new StringBuilder();
		urlQrCode.append(urlUF);
		urlQrCode.append("chNFe=").append(chNFe);
		urlQrCode.append("&nVersao=").append(nVersao);
		urlQrCode.append("&tpAmb=").append(tpAmb);
		// The URL leaves cDest out only when it is null.
		if (cDest != null)
			urlQrCode.append("&cDest=").append(cDest);
		urlQrCode.append("&dhEmi=").append(dhEmi);
		urlQrCode.append("&vNF=").append(vNF);
		urlQrCode.append("&vICMS=").append(vICMS);
		urlQrCode.append("&digVal=").append(digVal);
		urlQrCode.append("&cIdToken=").append(cIdToken);
		urlQrCode.append("&cHashQRCode=").append(cHashQRCode);

		return urlQrCode.toString();
	}

	/**
	 * Returns the 40-character lowercase hex SHA-1 of the UTF-8 bytes, or an empty string when
	 * either caught exception occurs.
	 */
	public static String signText(String plainText) throws NoSuchAlgorithmException, SignatureException {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(plainText.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Writes each byte as two lowercase hex digits, e.g. the bytes of "AB" give "4142", and
	 * (byte)-1 gives "ff".
	 */
	public static String byteToHex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	// Short single-line input is treated as a file path, anything else as XML content
	private static boolean isFilePath(String docXML) {
		// Inline XML that fits on one line under 1024 characters would also be taken as a path.
		if ((docXML.length() < 1024) && (docXML.indexOf("\n") == -1)) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts "parent/child" and returns the text of the first child whose direct parent has that
	 * name, or else of the first match when there is no slash; null when none matches.
	 */
	private static String getTagValue(Document doc, String tagName) {
		String parentTagName = null;
		if (tagName.contains("/")) {
			String[] partes = tagName.split("/");
			parentTagName = partes[0];
			tagName = partes[1];
		}
		NodeList itens = doc.getElementsByTagName(tagName);
		for (int i = 0; i < itens.getLength(); i++) {
			Node item = itens.item(i);
			if ((parentTagName == null) || (parentTagName.equals(item.getParentNode().getNodeName())))
				return item.getTextContent();
		}
		return null;
	}
}
