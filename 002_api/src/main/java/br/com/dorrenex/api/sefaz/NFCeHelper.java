/*
 * Builds the QR code text of an NFC-e from its signed XML and can insert it into the document as
 * an infNFeSupl element. addQrCode and getQrCode both parse the input, read the access key, state
 * code, environment, recipient, issue date, totals and digest, and pass them to getValueQrCode.
 * That method picks the version 1 query-string layout or the version 2 pipe-separated online or
 * offline layout. Each layout hashes its fields plus the CSC through signText and appends the
 * uppercased hash to the state URL from ServersXML. Only addQrCode needs a Signature element and
 * changes the document.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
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

/**
 * Classe que simplifica o uso para adicionar o nó &lt;infNFeSupl&gt; ao
 * documento XML da NFCE
 * 
 */
public class NFCeHelper {
	/** Versão 1 do QrCode da NFC-e */
	public static final String NFCE_VERSAO_1 = "1.00";

	/** Versão 2 do QrCode da NFC-e */
	public static final String NFCE_VERSAO_2 = "2.00";

	/**
	 * Adiciona o QrCode e a URL do QrCode no documento XML da NFC-e
	 * 
	 * @param docXML
	 *            Conteúdo do XML da NFC-e ou nome do arquivo (file)
	 * @param cIdToken
	 *            Identificador do CSC
	 * @param csc
	 *            Código CSC gerado no site da SEFAZ
	 * @return Novo conteúdo do XML com o nó infNFeSupl adicionado.
	 */
	public static String addQrCode(String docXML, String cIdToken,
			String csc) throws JRException, SAXException, IOException,
			ParserConfigurationException, NoSuchAlgorithmException,
			SignatureException, NumberFormatException, L2Exception,
			TransformerException {

		// The NFCE server table supplies the QR code version and URLs, looked up by state code and
		// environment.
		ServersXML serverNFCE = new ServersXML("NFCE");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Bloqueia DOCTYPE para evitar entidades externas (XXE)
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = null;
		// A short single-line string is handed to parse as a URI; anything else is parsed as XML
		// text.
		if (isFilePath(docXML)) {
			doc = db.parse(docXML);
		} else {
			// The text is read as characters, so the encoding named in the XML declaration
			// is not applied to it.
			doc = db.parse(new InputSource(new StringReader(docXML)));
		}
		// The key comes from a chNFe element if present, otherwise from the Id attribute of the
		// first infNFe, e.g. "NFe3519..." becomes "3519..." after the replace below. If neither
		// exists, chNFe is null and the replace throws NullPointerException.
		String chNFe = XmlUtils.getTagValue(doc, "chNFe");
		if (chNFe == null) {
			chNFe = getTagIDValue(doc, "infNFe");
		}
		// replace removes every occurrence of "NFe", not only a leading one.
		chNFe = chNFe.replace("NFe", "");
		String versaoInfNFe = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
		String cUF = XmlUtils.getTagValue(doc, "cUF");
		String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
		// Layout 3.10 always uses QR version 1.00; other layouts ask ServersXML. Integer.valueOf
		// throws NumberFormatException if cUF or tpAmb is missing or not numeric.
		String versaoQrCode = "3.10".equals(versaoInfNFe) ? "1.00" : serverNFCE
				.getVersao(null, Integer.valueOf(cUF),
						Integer.valueOf(tpAmb), "NFCeQrCode");
		String urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF),
				Integer.valueOf(tpAmb), "NFCeQrCode", versaoQrCode);
		// A recipient CNPJ is preferred, with CPF as fallback; the recipient only reaches the
		// version 1 layout.
		String cDest = XmlUtils.getTagValue(doc, "dest/CNPJ");
		if (StrUtils.isNullOrEmpty(cDest)) {
			cDest = XmlUtils.getTagValue(doc, "dest/CPF");
		}
		String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");

		String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
		String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");
		// digVal is preferred; the signature's DigestValue is the fallback.
		String digVal = XmlUtils.getTagValue(doc, "digVal");
		if (digVal == null) {
			digVal = XmlUtils.getTagValue(doc, "DigestValue");
		}
		String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");

		String qrCodeText = getValueQrCode(versaoQrCode, urlUF, cIdToken, csc,
				chNFe, tpAmb, tpEmis, cDest, dhEmi, vNF, vICMS, digVal);

		/*
		 * Adiciona o nó antes da última assinatura, já que pode haver mais
		 * de uma.
		 */
		NodeList SignatureNodes = doc.getElementsByTagName("Signature");
		// The QR code cannot be added to an unsigned document, so the absence of any Signature
		// element stops here before the tree is changed.
		if (SignatureNodes.getLength() < 1) {
			throw new L2Exception(
					"O arquivo XML da NFC-e deve ser assinado antes de adicionar os dados do QrCode.");
		}
		// The last Signature is chosen, and the insertBefore below makes infNFeSupl the sibling
		// directly before it under the same parent.
		Node signatureElement = SignatureNodes.item(SignatureNodes.getLength() - 1);

		Node infNFeSuplNode = doc.createElement("infNFeSupl");
		Node qrCodeNode = doc.createElement("qrCode");
		// The CDATA section keeps the "|" and "&" characters of the QR text literal in the
		// serialized XML.
		Node qrCodeNodeCDATA = doc.createCDATASection(qrCodeText);
		qrCodeNode.appendChild(qrCodeNodeCDATA);
		infNFeSuplNode.appendChild(qrCodeNode);
		
		// urlChave is only added outside layout 3.10; when ServersXML has no urlChave entry, the
		// QR code URL is used instead.
		if (!"3.10".equals(versaoInfNFe)) {
			String urlUFConsulta = serverNFCE.getURL(null, Integer.valueOf(cUF),
					Integer.valueOf(tpAmb), "urlChave", versaoQrCode);
			if (StrUtils.isNullOrEmpty(urlUFConsulta ))
				urlUFConsulta = urlUF;
			Node urlChave = doc.createElement("urlChave");
			urlChave.setTextContent(urlUFConsulta);
			infNFeSuplNode.appendChild(urlChave);
		}
		signatureElement.getParentNode().insertBefore(infNFeSuplNode, signatureElement);
		return XmlUtils.docToXml(doc, true);
	}

	/**
	 * Runs the same extraction as addQrCode but only returns the QR text; it needs no Signature
	 * element and leaves the document unchanged.
	 */
	public static String getQrCode(String docXML, String cIdToken, String csc)
			throws JRException, SAXException, IOException,
			ParserConfigurationException, NoSuchAlgorithmException,
			SignatureException, NumberFormatException, L2Exception,
			TransformerException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Bloqueia DOCTYPE para evitar entidades externas (XXE)
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = null;
		if (isFilePath(docXML)) {
			doc = db.parse(docXML);
		} else {
			doc = db.parse(new InputSource(new StringReader(docXML)));
		}
		String chNFe = XmlUtils.getTagValue(doc, "chNFe");
		if (chNFe == null) {
			chNFe = getTagIDValue(doc, "infNFe");
		}
		ServersXML serverNFCE = new ServersXML("NFCE");
		chNFe = chNFe.replace("NFe", "");
		String versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
		String cUF = XmlUtils.getTagValue(doc, "cUF");
		String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
		String versaoQrCode = "3.10".equals(versao) ? "1.00" : serverNFCE.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode");
		String urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF),
				Integer.valueOf(tpAmb), "NFCeQrCode", versaoQrCode);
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
		String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");
		String qrCodeText = getValueQrCode(versaoQrCode, urlUF, cIdToken, csc, chNFe,
				tpAmb, tpEmis, cDest, dhEmi, vNF, vICMS, digVal);
		return qrCodeText;
	}

	/**
	 * Reads the Id attribute of the first element with the given tag name, or returns null when
	 * there is no such element; an element without Id makes getNamedItem return null and the call
	 * throws NullPointerException.
	 */
	private static String getTagIDValue(Document doc, String tagName) {
		NodeList itens = doc.getElementsByTagName(tagName);
		if (itens.getLength() > 0) {
			return itens.item(0).getAttributes().getNamedItem("Id")
					.getTextContent();
		}
		return null;
	}

	/**
	 * Version "1.00" goes straight to getValueQrCode1 with the raw values. Any other version is
	 * treated as version 2.
	 */
	public static String getValueQrCode(String nVersao, String urlUF,
			String cIdToken, String csc, String chNFe, String tpAmb, String tpEmis, String cDest,
			String dhEmi, String vNF, String vICMS, String digVal)
			throws NoSuchAlgorithmException, SignatureException {

		if ("1.00".equals(nVersao)) {
			return getValueQrCode1(urlUF, cIdToken, csc, chNFe, tpAmb, cDest,
					dhEmi, vNF, vICMS, digVal);
		}
		// The round trip through Integer strips leading zeros, e.g. "000001" becomes "1"; a null
		// or non-numeric token throws NumberFormatException.
		cIdToken = String.valueOf(Integer.valueOf(cIdToken));// tira os 0
																// esquerda do
																// cIdToken
		digVal = byteToHex(digVal.getBytes());
		
		// tpEmis "9" selects the offline layout; any other value, including null, selects the
		// online one.
		if ("9".equals(tpEmis)){
			return getValueQrCode2OffLine(urlUF, cIdToken, csc, chNFe,  tpAmb, dhEmi, vNF, digVal);
		}else{
			return getValueQrCode2OnLine(urlUF, cIdToken, csc, chNFe,  tpAmb);
		}
	
	}

	/**
	 * The hash input is chNFe|2|tpAmb|cIdToken with the CSC appended directly, without a
	 * separator. The URL repeats the same four fields and adds |HASH, e.g. urlUF + "K|2|1|1|" + 40
	 * uppercase hex digits for key K, environment 1 and token 1. The CSC itself never appears in
	 * the URL.
	 */
	private static String getValueQrCode2OnLine(String urlUF,
			String cIdToken, String csc, String chNFe, String tpAmb
			)
			throws NoSuchAlgorithmException, SignatureException {


		// chNFe + |2 + |tpAmb + |cIdToken + CSC
		StringBuilder dadosHash = new StringBuilder();
		dadosHash.append(chNFe);
		dadosHash.append("|").append("2");
		dadosHash.append("|").append(tpAmb);
		dadosHash.append("|").append(cIdToken);
		dadosHash.append(csc);
		String cHashQRCode = dadosHash.toString();
		cHashQRCode = signText(cHashQRCode);
		StringBuilder urlQrCode = new StringBuilder();
		urlQrCode.append(urlUF);
		urlQrCode.append(chNFe);
		urlQrCode.append("|").append("2");
		urlQrCode.append("|").append(tpAmb);
		urlQrCode.append("|").append(cIdToken);
		urlQrCode.append("|").append(cHashQRCode.toUpperCase());

		return urlQrCode.toString();
	}
	
	private static String getValueQrCode2OffLine(String urlUF,
			String cIdToken, String csc, String chNFe, String tpAmb,
			String dhEmi, String vNF, String digVal)
			throws NoSuchAlgorithmException, SignatureException {

		// Only the day of month of the parsed issue date is used, e.g. an issue on the 7th gives
		// "07" in both the hash input and the URL.
		Date dhEmiD = DateUtils.getDate(dhEmi);
		
		//[chNFe] + [|] + [nVersão] +[ | ] + [tpAmb] + [|]+ [DiaEmissãoDoc.] + [|] + [VlTotal] + [|] + [DigestValue] + [|] + [IdCSC] + [CSC]
		//DigestValue na forma de string de caracteres hexadecimais
		StringBuilder dadosHash = new StringBuilder();
		dadosHash.append(chNFe);                                                         //  1 - chave acesso (44)
		dadosHash.append(  "|" ).append( "2" );                                          //  2 - versão do Qrcode
		dadosHash.append(  "|" ).append(  tpAmb );                                       //  3 - tipo ambiete
		dadosHash.append(  "|" ).append(  DateUtils.format( dhEmiD, "dd") );             //  4 - dia da emissão
		dadosHash.append(  "|" ).append(  vNF );                                         //  5 - Valor total da NF
		dadosHash.append(  "|" ).append(  digVal );                                      //  6 - Digest Value em HexaDocimal
		dadosHash.append(  "|" ).append(  cIdToken );                                    //  7 - Código do CSC
		dadosHash.append(  csc );                                                        //  8 - CSC
		String cHashQRCode = dadosHash.toString();
		// The hash covers every URL field plus the CSC. The CSC is hashed but never written into
		// the URL.
		cHashQRCode = signText( cHashQRCode );
		StringBuilder urlQrCode = new StringBuilder();
		urlQrCode.append(  urlUF );
		urlQrCode.append(  chNFe );
		urlQrCode.append(  "|" ).append( "2" );
		urlQrCode.append(  "|" ).append(  tpAmb );
		urlQrCode.append(  "|" ).append(  DateUtils.format( dhEmiD, "dd") );             //  4 - dia da emissão
		urlQrCode.append(  "|" ).append(  vNF );
		urlQrCode.append(  "|" ).append(  digVal );
		urlQrCode.append(  "|" ).append(  cIdToken );
		urlQrCode.append(  "|" ).append(  cHashQRCode.toUpperCase() );

		return urlQrCode.toString();
	}

	/**
	 * In the version 1 layout, the token is padded through StrUtils.concatLeft to width 6 with
	 * "0". The issue date is hex-encoded byte by byte. A missing digest is replaced by a fixed
	 * placeholder before encoding.
	 */
	private static String getValueQrCode1(String urlUF, String cIdToken,
			String csc, String chNFe, String tpAmb, String cDest,
			String dhEmi, String vNF, String vICMS, String digVal)
			throws NoSuchAlgorithmException, SignatureException {

		cIdToken = StrUtils.concatLeft(cIdToken == null ? "" : cIdToken, 6, "0");
		dhEmi = byteToHex(dhEmi.getBytes());
		digVal = digVal == null ? "XXXXXXXXX" : byteToHex(digVal.getBytes());

		StringBuilder dadosHash = new StringBuilder();
		dadosHash.append("chNFe=").append(chNFe);
		dadosHash.append("&nVersao=").append("100");
		dadosHash.append("&tpAmb=").append(tpAmb);
		// cDest is left out of both the hash input and the URL when it is empty, so the two
		// strings keep the same field list.
		if (!StrUtils.isNullOrEmpty(cDest)) {
			dadosHash.append("&cDest=").append(cDest);
		}
		dadosHash.append("&dhEmi=").append(dhEmi);
		dadosHash.append("&vNF=").append(vNF);
		dadosHash.append("&vICMS=").append(vICMS);
		dadosHash.append("&digVal=").append(digVal);
		dadosHash.append("&cIdToken=").append(cIdToken);
		// The CSC is appended right after the token with no separator; it is hashed but not
		// written into the URL.
		dadosHash.append(csc);
		String cHashQRCode = dadosHash.toString();
		cHashQRCode = signText(cHashQRCode);
		StringBuilder urlQrCode = new StringBuilder();
		urlQrCode.append(urlUF);
		urlQrCode.append("chNFe=").append(chNFe);
		urlQrCode.append("&nVersao=").append("100");
		urlQrCode.append("&tpAmb=").append(tpAmb);
		if (!StrUtils.isNullOrEmpty(cDest)) {
			urlQrCode.append("&cDest=").append(cDest);
		}
		urlQrCode.append("&dhEmi=").append(dhEmi);
		urlQrCode.append("&vNF=").append(vNF);
		urlQrCode.append("&vICMS=").append(vICMS);
		urlQrCode.append("&digVal=").append(digVal);
		urlQrCode.append("&cIdToken=").append(cIdToken);
		urlQrCode.append("&cHashQRCode=").append(cHashQRCode.toUpperCase());

		return urlQrCode.toString();
	}

	/**
	 * Gera um hash SHA1 a partir de um texto plano
	 * 
	 * @param plainText
	 *            Texto plano para gerar o hash
	 * @return Hash em HEX SHA1 do texto
	 */
	public static String signText(String plainText)
			throws NoSuchAlgorithmException, SignatureException {
		// On NoSuchAlgorithmException or UnsupportedEncodingException, the stack trace is printed
		// and the empty string is returned, so callers then build a URL with an empty hash instead
		// of failing.
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(plainText.getBytes("UTF-8"));
			// SHA-1 gives 20 bytes, so the result is 40 lowercase hex digits; callers uppercase
			// it.
			sha1 = byteToHex(crypt.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}

	/**
	 * Writes two lowercase hex digits per byte; a negative byte is formatted as its unsigned
	 * value, e.g. {0x0A, (byte) 0xFF} gives "0aff". An empty array gives "".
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

	private static boolean isFilePath(String docXML) {
		// Any string under 1024 characters with no newline counts as a path, including a complete
		// XML document on one line; a null argument throws NullPointerException.
		if (docXML.length() < 1024 && docXML.indexOf("\n") == -1) {
			return true;
		} else
			return false;
	}
}
