/*
 * Builds the NFC-e QR code text from a signed invoice XML and can embed it in the document.
 * addQrCode and getQrCode both parse the XML from a path or from text and read the key, UF,
 * environment, recipient, totals and digest. They pass these with the token id and CSC to
 * getValueQrCode, which joins the fields into a query string, hashes it with the CSC through
 * signText and byteToHex, and appends the uppercase hash to the state URL from ServersXML.
 * addQrCode then inserts an infNFeSupl group before the last Signature and returns the serialized
 * document, while getQrCode returns only the text.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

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

	private static final String NFCE_VERSAO_1 = "1.00";
	/**
	 * Version passed to the URL lookup in getQrCode.
	 */
	private static final String NFCE_VERSAO_2 = "2.00";

	/*
	 * Adiciona o grupo infNFeSupl (qrCode e urlChave) antes da última assinatura do XML.
	 */
	public static String addQrCode(String docXML, String cIdToken, String csc)
			throws JRException, SAXException, IOException, ParserConfigurationException,
			NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, TransformerException {
		ServersXML serverNFCE = new ServersXML("NFCE");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// não resolve entidades externas
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));

		// The key comes from chNFe or, failing that, from the infNFe Id attribute, with "NFe"
		// stripped; "NFe" followed by 44 digits leaves the 44 digits. One of the two must be
		// present, since replace is called on the result.
		String chNFe = XmlUtils.getTagValue(doc, "chNFe");
		if(chNFe==null) {
			chNFe = getTagIDValue(doc, "infNFe");
		}
		chNFe = chNFe.replace("NFe", "");
		
		String cUF = XmlUtils.getTagValue(doc, "cUF");
		String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
		// cUF and tpAmb must be integer text, or Integer.valueOf throws NumberFormatException. A
		// looked-up version of "2.00" becomes nVersao "200" once the dots are dropped.
		String versaoQrCode = serverNFCE.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode");
		String urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode",
				versaoQrCode);
		String cDest = XmlUtils.getTagValue(doc, "dest/CNPJ");
		// The recipient is the CNPJ, else the CPF; if both are missing, getValueQrCode leaves
		// cDest out.
		if (StrUtils.isNullOrEmpty(cDest)) {
			cDest = XmlUtils.getTagValue(doc, "dest/CPF");
		}
		String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");
		String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
		String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");
		String digVal = XmlUtils.getTagValue(doc, "digVal");

		// Falls back to the signature's DigestValue when no digVal tag exists.
		if (digVal == null) {
			digVal = XmlUtils.getTagValue(doc, "DigestValue");
		}
		String qrCodeText = getValueQrCode(versaoQrCode.replace(".", ""), urlUF, cIdToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS,
				digVal);

		NodeList SignatureNodes = doc.getElementsByTagName("Signature");
		// The signature check comes after the QR text is built, so an unsigned document goes
		// through the lookups before being rejected.
		if (SignatureNodes.getLength() < 1) {
			throw new L2Exception("O arquivo XML da NFC-e deve ser assinado antes de adicionar os dados do QrCode.");
		}

		// The last Signature is chosen, and infNFeSupl becomes its preceding sibling under the
		// same parent.
		Node signatureElement = SignatureNodes.item(SignatureNodes.getLength() - 1);

		Node infNFeSuplNode = doc.createElement("infNFeSupl");
		Node qrCodeNode = doc.createElement("qrCode");
		// CDATA keeps the URL's '&' separators unescaped in the output.
		Node qrCodeNodeCDATA = doc.createCDATASection(qrCodeText);
		qrCodeNode.appendChild(qrCodeNodeCDATA);
		infNFeSuplNode.appendChild(qrCodeNode);
		String versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
		// urlChave is added for any infNFe version other than 3.10. The QR code URL is used when
		// no urlChave address is configured.
		if (!"3.10".equals(versao)) {
			String urlUFConsulta = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave",
					versaoQrCode);
			if(StrUtils.isNullOrEmpty(urlUFConsulta)) {
				urlUFConsulta = urlUF;
			}

			Node urlChave = doc.createElement("urlChave");
			urlChave.setTextContent(urlUFConsulta);
			infNFeSuplNode.appendChild(urlChave);
		}
		signatureElement.getParentNode().insertBefore(infNFeSuplNode, signatureElement);
		return XmlUtils.docToXml(doc, true);
	}

	public static String getQrCode(String docXML, String cIdToken, String csc)
			throws JRException, SAXException, IOException, ParserConfigurationException,
			NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, TransformerException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// não resolve entidades externas
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
		
		String chNFe = XmlUtils.getTagValue(doc, "chNFe");
		if(chNFe==null) {
			chNFe = getTagIDValue(doc, "infNFe");
		}
		chNFe = chNFe.replace("NFe", "");

		String cUF = XmlUtils.getTagValue(doc, "cUF");
		String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
		// Unlike addQrCode, the URL is always looked up for version 2.00. nVersao is "200" only
		// for cUF 29 and "100" for every other state.
		String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode",
				NFCE_VERSAO_2);
		String cDest = XmlUtils.getTagValue(doc, "dest/CNPJ");
		if (StrUtils.isNullOrEmpty(cDest)) {
			cDest = XmlUtils.getTagValue(doc, "dest/CPF");
		}
		String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");
		String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
		String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");
		String digVal = XmlUtils.getTagValue(doc, "digVal");

		if (digVal == null) {
			digVal = XmlUtils.getTagValue(doc, "DigestValue");
		}

		String qrCodeText = getValueQrCode(("29".equals(cUF)) ? "200" : "100", urlUF, cIdToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS,
				digVal);

		return qrCodeText;
	}
	
	/**
	 * Returns the Id attribute of the first element with this name, or null when there is none.
	 * The first match is expected to carry an Id.
	 */
	private static String getTagIDValue(Document doc, String tagName) {
		NodeList itens = doc.getElementsByTagName(tagName);
		if(itens.getLength()>0) {
			return itens.item(0).getAttributes().getNamedItem("Id").getTextContent();
		}
		return null;
	}

	/**
	 * The field order and names must match between the hashed string and the URL, since the hash
	 * covers exactly these query fields plus the CSC.
	 */
	public static String getValueQrCode(String nVersao, String urlUF, String cIdToken, String csc, String chNFe, String tpAmb,
			String cDest, String dhEmi, String vNF, String vICMS, String digVal) throws NoSuchAlgorithmException, SignatureException {
		// A null token id becomes empty before going to StrUtils.concatLeft with width 6 and "0".
		cIdToken = StrUtils.concatLeft(cIdToken == null ? "" : cIdToken, 6, "0");
		// dhEmi and digVal enter the QR code hex-encoded from their default-charset bytes. A
		// missing digVal uses a fixed placeholder instead.
		dhEmi = byteToHex(dhEmi.getBytes());
		digVal = (digVal == null) ? "XXXXXXXXX" : byteToHex(digVal.getBytes());

		// dados hash
		StringBuilder dadosHash = new StringBuilder();
		dadosHash.append("chNFe=").append(chNFe);
		dadosHash.append("&nVersao=").append(nVersao);
		dadosHash.append("&tpAmb=").append(tpAmb);
		if (!StrUtils.isNullOrEmpty(cDest)) {
			dadosHash.append("&cDest=").append(cDest);
		}
		dadosHash.append("&dhEmi=").append(dhEmi);
		dadosHash.append("&vNF=").append(vNF);
		dadosHash.append("&vICMS=").append(vICMS);
		dadosHash.append("&digVal=").append(digVal);
		dadosHash.append("&cIdToken=").append(cIdToken);
		// The CSC is appended with no separator and only to the hashed text, never to the URL.
		dadosHash.append(csc);

		String cHashQRCode = dadosHash.toString();
		cHashQRCode = signText(cHashQRCode);

		// urlUF is prepended verbatim, so any '?' before chNFe must come from the configured URL.
		StringBuilder urlQrCode = new StringBuilder();
		// url
		urlQrCode.append(urlUF);
		// dados
		urlQrCode.append("chNFe=").append(chNFe);
		urlQrCode.append("&nVersao=").append(nVersao);
		urlQrCode.append("&tpAmb=").append(tpAmb);
		if (!StrUtils.isNullOrEmpty(cDest)) {
			urlQrCode.append("&cDest=").append(cDest);
		}
		urlQrCode.append("&dhEmi=").append(dhEmi);
		urlQrCode.append("&vNF=").append(vNF);
		urlQrCode.append("&vICMS=").append(vICMS);
		urlQrCode.append("&digVal=").append(digVal);
		urlQrCode.append("&cIdToken=").append(cIdToken);
		// signText yields lowercase hex, which is uppercased only here.
		urlQrCode.append("&cHashQRCode=").append(cHashQRCode.toUpperCase());

		return urlQrCode.toString();
	}

	/**
	 * Produces the SHA-1 of the UTF-8 bytes as 40 lowercase hex digits. If the digest or charset
	 * is unavailable, the error is printed and the empty string is returned.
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

	public static String byteToHex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			// %02x on a byte gives exactly two digits, negative bytes included: {0x0A, (byte)
			// 0xFF} becomes "0aff".
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}
	
	private static boolean isFilePath(String docXML) {
		// Text under 1024 characters with no newline counts as a path, so a one-line XML string
		// that short is also passed to parse as a URI.
		if(docXML.length() < 1024 && docXML.indexOf("\n")==-1) {
			return true;
		}
		return false;
	}

}
