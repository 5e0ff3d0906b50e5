/*
 * Builds the QR code text of an NFC-e from its XML and can add it to the document. addQrCode and
 * getQrCode parse the XML from a path or from text and read the access key, UF, environment,
 * recipient, totals and digest. They choose the QR version (1.00 for the 3.10 layout, otherwise
 * from the NFCE server configuration) and its URL, then pass everything to getValueQrCode.
 * getValueQrCode picks the version-1 builder or the version-2 online or offline builder; each
 * appends the CSC to the data, hashes it with signText and appends the uppercase hash to the URL.
 * addQrCode then inserts an infNFeSupl element before the last Signature and serializes the
 * document.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NFCeHelper
{
  /**
   * Compared with the QR version in getValueQrCode, and used whenever infNFe has versao 3.10.
   */
  public static final String NFCE_VERSAO_1 = "1.00";
  public static final String NFCE_VERSAO_2 = "2.00";

  public static String addQrCode(String xmlOrPath, String idToken, String CSC)
    throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, TransformerException
  {
    Document xml = null;
    String urlQrCode; String chNFe; String chave; String cUF; String tpAmb; String cliCnpj; String dhEmi; String vNF; String valorICMS; String digest; String versao = NFCE_VERSAO_2;

    ServersConf servers = ServersXML.get("NFCE");

    DocumentBuilder builder = null;
    // The parser is not namespace-aware, so the tag lookups below match the literal node names.
    DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
    docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder = docFac.newDocumentBuilder();

    // isFilePath decides by length and newlines only, and a path is passed to parse as it is.
    if (isFilePath(xmlOrPath)) {
      File f = new File(xmlOrPath);
      if (!f.exists());
      xml = builder.parse(xmlOrPath);
    }
    else
    {
      xml = builder.parse(new InputSource(new StringReader(xmlOrPath)));
    }
    chave = XmlUtils.getTagValue(xml, "chNFe");
    // Without a chNFe element, the Id of the first infNFe is used, and "NFe" is stripped from it
    // to leave the digits. If neither exists, chave is null and replace throws
    // NullPointerException.
    if (chave == null) chave = getTagIDValue(xml, "infNFe");
    chNFe = chave.replace("NFe", "");

    String versaoXML = XmlUtils.getTagAttribute(xml, "infNFe", "versao");
    cUF = XmlUtils.getTagValue(xml, "cUF");
    tpAmb = XmlUtils.getTagValue(xml, "tpAmb");

    // Integer.valueOf throws NumberFormatException when cUF or tpAmb is missing or not numeric.
    if ("3.10".equals(versaoXML))
      versao = NFCE_VERSAO_1;
    else
      versao = servers.getVersao(null, Integer.valueOf(cUF).intValue(), Integer.valueOf(tpAmb).intValue(), "NFCeQrCode");
    urlQrCode = servers.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versao);

    // The recipient CNPJ is used, else the CPF. With no dest both are null, and version 1 then
    // omits cDest.
    cliCnpj = XmlUtils.getTagValue(xml, "dest/CNPJ");
    if (StrUtils.isNullOrEmpty(cliCnpj)) cliCnpj = XmlUtils.getTagValue(xml, "dest/CPF");
    dhEmi = XmlUtils.getTagValue(xml, "dhEmi");
    vNF = XmlUtils.getTagValue(xml, "ICMSTot/vNF");
    valorICMS = XmlUtils.getTagValue(xml, "ICMSTot/vICMS");
    // A digVal value is preferred, with the signature's DigestValue as the fallback.
    digest = XmlUtils.getTagValue(xml, "digVal");
    if (digest == null) {
      digest = XmlUtils.getTagValue(xml, "DigestValue");
    }
    String qrCode = getValueQrCode(versao, urlQrCode, idToken, CSC, chNFe, tpAmb, XmlUtils.getTagValue(xml, "tpEmis"), cliCnpj, dhEmi, vNF, valorICMS, digest);

    // The QR text is computed before this check, so an unsigned XML with a version-2 QR already
    // fails in getValueQrCode with "XML não assinado."; a version-1 QR reaches this check.
    NodeList sigs = xml.getElementsByTagName("Signature");
    if (sigs.getLength() < 1) throw new L2Exception("O arquivo XML da NFC-e deve ser assinado antes de adicionar os dados do QrCode.");
    // infNFeSupl becomes the sibling right before the last Signature, under the same parent.
    Node ultimaAssinatura = sigs.item(sigs.getLength() - 1);

    Element e = xml.createElement("infNFeSupl");
    Element e2 = xml.createElement("qrCode");
    // A CDATA section keeps the & and | characters of the URL unescaped in the output.
    e2.appendChild(xml.createCDATASection(qrCode));
    e.appendChild(e2);

    // Only layouts other than 3.10 get urlChave, which falls back to the QR URL when the
    // configuration has none.
    if (!"3.10".equals(versaoXML)) {
      String urlChave = servers.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave", versao);

      if (StrUtils.isNullOrEmpty(urlChave)) {
        urlChave = urlQrCode;
      }
      e2 = xml.createElement("urlChave");
      e2.setTextContent(urlChave);
      e.appendChild(e2);
    }
    Node pai = ultimaAssinatura.getParentNode();
    pai.insertBefore(e, ultimaAssinatura);

    return XmlUtils.docToXml(xml, true);
  }

  /**
   * Same extraction as addQrCode, but the document is left unchanged and only the QR text is
   * returned. No Signature element is required, though version 2 still needs a digest.
   */
  public static String getQrCode(String xmlOrPath, String idToken, String CSC)
    throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, TransformerException
  {
    Document xml = null;
    String urlQrCode; String chNFe; String chave; String cUF; String tpAmb; String cliCnpj; String dhEmi; String vNF; String valorICMS; String digest; String versao = NFCE_VERSAO_2;

    DocumentBuilder builder = null;
    DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
    docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder = docFac.newDocumentBuilder();

    if (isFilePath(xmlOrPath))
      xml = builder.parse(xmlOrPath);
    else {
      xml = builder.parse(new InputSource(new StringReader(xmlOrPath)));
    }
    chave = XmlUtils.getTagValue(xml, "chNFe");
    if (chave == null) chave = getTagIDValue(xml, "infNFe");
    ServersConf servers = ServersXML.get("NFCE");
    chNFe = chave.replace("NFe", "");

    String versaoXML = XmlUtils.getTagAttribute(xml, "infNFe", "versao");
    cUF = XmlUtils.getTagValue(xml, "cUF");
    tpAmb = XmlUtils.getTagValue(xml, "tpAmb");

    if ("3.10".equals(versaoXML))
      versao = NFCE_VERSAO_1;
    else
      versao = servers.getVersao(null, Integer.valueOf(cUF).intValue(), Integer.valueOf(tpAmb).intValue(), "NFCeQrCode");
    urlQrCode = servers.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versao);

    cliCnpj = XmlUtils.getTagValue(xml, "dest/CNPJ");
    if (StrUtils.isNullOrEmpty(cliCnpj)) cliCnpj = XmlUtils.getTagValue(xml, "dest/CPF");
    dhEmi = XmlUtils.getTagValue(xml, "dhEmi");
    vNF = XmlUtils.getTagValue(xml, "ICMSTot/vNF");
    valorICMS = XmlUtils.getTagValue(xml, "ICMSTot/vICMS");
    digest = XmlUtils.getTagValue(xml, "digVal");
    if (digest == null) digest = XmlUtils.getTagValue(xml, "DigestValue");
    return getValueQrCode(versao, urlQrCode, idToken, CSC, chNFe, tpAmb, XmlUtils.getTagValue(xml, "tpEmis"), cliCnpj, dhEmi, vNF, valorICMS, digest);
  }

  /**
   * Returns null when no element has the name. If the first element has no Id attribute,
   * getNamedItem returns null and the call throws NullPointerException.
   */
  private static String getTagIDValue(Document xmlDoc, String tagName)
  {
    String ret = null;
    NodeList nodes = xmlDoc.getElementsByTagName(tagName);
    if (nodes.getLength() > 0) {
      ret = nodes.item(0).getAttributes().getNamedItem("Id").getTextContent();
    }
    return ret;
  }

  public static String getValueQrCode(String versao, String urlQrCode, String idToken, String CSC, String chNFe, String tpAmb, String tpEmissao, String cliCnpj, String dhEmi, String vNF, String vICMS, String digest)
    throws NoSuchAlgorithmException, SignatureException, L2Exception
  {
    String chave = "";
    // Without a token or a CSC no QR code is built, and the empty string is returned.
    if ((idToken == null) || (CSC == null)) return chave;
    if ("1.00".equals(versao)) {
      return getValueQrCode1(urlQrCode, idToken, CSC, chNFe, tpAmb, cliCnpj, dhEmi, vNF, vICMS, digest);
    }

    // The token is reparsed as an integer, which drops leading zeros: "000001" becomes "1".
    // Non-numeric text throws NumberFormatException.
    String cIdToken = String.valueOf(Integer.valueOf(idToken));
    if (digest == null) {
      throw new L2Exception("XML não assinado.");
    }
    // The digest text is hex-encoded from its bytes in the platform charset, so "ab" becomes
    // "6162".
    digest = byteToHex(digest.getBytes());

    // Emission type "9" uses the offline layout; every other value, null included, uses the online
    // one.
    if ("9".equals(tpEmissao)) {
      chave = getValueQrCode2OffLine(urlQrCode, cIdToken, CSC, chNFe, tpAmb, dhEmi, vNF, digest);
    }
    else {
      chave = getValueQrCode2OnLine(urlQrCode, cIdToken, CSC, chNFe, tpAmb);
    }
    return chave;
  }

  /**
   * The hash input is chNFe|2|tpAmb|idToken with the CSC appended without a separator. For
   * example, token "1" and tpAmb "2" give KEY|2|2|1 followed by the CSC; the URL carries the same
   * fields, then "|" and the hash instead of the CSC.
   */
  private static String getValueQrCode2OnLine(String urlQrCode, String idToken, String CSC, String chNFe, String tpAmb)
    throws NoSuchAlgorithmException, SignatureException
  {
    StringBuilder qrCode1 = new StringBuilder();
    qrCode1.append(chNFe);
    qrCode1.append("|").append("2");
    qrCode1.append("|").append(tpAmb);
    qrCode1.append("|").append(idToken);
    qrCode1.append(CSC);

    String qrCode1sign = signText(qrCode1.toString());

    StringBuilder qrCode = new StringBuilder();
    qrCode.append(urlQrCode);
    qrCode.append(chNFe);
    qrCode.append("|").append("2");
    qrCode.append("|").append(tpAmb);
    qrCode.append("|").append(idToken);
    qrCode.append("|").append(qrCode1sign.toUpperCase());
    return qrCode.toString();
  }

  private static String getValueQrCode2OffLine(String urlQrCode, String CIdToken, String CSC, String chNFe, String tpAmb, String dhEmi, String vNF, String digest)
    throws NoSuchAlgorithmException, SignatureException
  {
    // Only the two-digit day of month of dhEmi is used, so an emission on the 5th gives "05".
    Date data = DateUtils.getDate(dhEmi);
    StringBuilder qrCode1 = new StringBuilder();
    qrCode1.append(chNFe);
    qrCode1.append("|").append("2");
    qrCode1.append("|").append(tpAmb);
    qrCode1.append("|").append(DateUtils.format(data, "dd"));
    qrCode1.append("|").append(vNF);
    qrCode1.append("|").append(digest);
    qrCode1.append("|").append(CIdToken);
    // The CSC follows the token directly, not as a separate field, and it is left out of the URL.
    qrCode1.append(CSC);

    String qrCode1sign = signText(qrCode1.toString());

    StringBuilder qrCode = new StringBuilder();
    qrCode.append(urlQrCode);
    qrCode.append(chNFe);
    qrCode.append("|").append("2");
    qrCode.append("|").append(tpAmb);
    qrCode.append("|").append(DateUtils.format(data, "dd"));
    qrCode.append("|").append(vNF);
    qrCode.append("|").append(digest);
    qrCode.append("|").append(CIdToken);
    qrCode.append("|").append(qrCode1sign.toUpperCase());
    return qrCode.toString();
  }

  /**
   * Version-1 layout: a query string whose hash input is the query fields followed directly by the
   * CSC, with the hash then appended as cHashQRCode.
   */
  private static String getValueQrCode1(String urlQrCode, String idToken, String CSC, String chNFe, String tpAmb, String cliCnpj, String dhEmi, String vNF, String vICMS, String digest)
    throws NoSuchAlgorithmException, SignatureException
  {
    String cIdToken = "";
    if (idToken == null) idToken = "";
    cIdToken = StrUtils.concatLeft(idToken, 6, "0");

    // dhEmi is sent hex-encoded from its bytes, and a null dhEmi throws NullPointerException.
    String H_dhEmi = byteToHex(dhEmi.getBytes());

    String H_digest = null;
    if (digest != null) H_digest = byteToHex(digest.getBytes()); else {
      // A fixed placeholder takes the digest's place when the XML has none.
      H_digest = "XXXXXXXXX";
    }

    StringBuilder qrCode1 = new StringBuilder();
    qrCode1.append("chNFe=").append(chNFe);
    qrCode1.append("&nVersao=").append("100");
    qrCode1.append("&tpAmb=").append(tpAmb);
    // cDest appears only when there is a recipient, in both the hashed text and the URL, so the
    // two stay identical.
    if (!StrUtils.isNullOrEmpty(cliCnpj))
      qrCode1.append("&cDest=").append(cliCnpj);
    qrCode1.append("&dhEmi=").append(H_dhEmi);
    qrCode1.append("&vNF=").append(vNF);
    qrCode1.append("&vICMS=").append(vICMS);
    qrCode1.append("&digVal=").append(H_digest);
    qrCode1.append("&cIdToken=").append(cIdToken);
    qrCode1.append(CSC);

    String qrCode1sign = signText(qrCode1.toString());

    StringBuilder qrCode = new StringBuilder();
    qrCode.append(urlQrCode);
    qrCode.append("chNFe=").append(chNFe);
    qrCode.append("&nVersao=").append("100");
    qrCode.append("&tpAmb=").append(tpAmb);
    if (!StrUtils.isNullOrEmpty(cliCnpj))
      qrCode.append("&cDest=").append(cliCnpj);
    qrCode.append("&dhEmi=").append(H_dhEmi);
    qrCode.append("&vNF=").append(vNF);
    qrCode.append("&vICMS=").append(vICMS);
    qrCode.append("&digVal=").append(H_digest);
    qrCode.append("&cIdToken=").append(cIdToken);
    qrCode.append("&cHashQRCode=").append(qrCode1sign.toUpperCase());
    return qrCode.toString();
  }

  /**
   * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex digits, which callers uppercase. If
   * SHA-1 or UTF-8 is unavailable, the trace is printed and "" is returned.
   */
  public static String signText(String texto)
    throws NoSuchAlgorithmException, SignatureException
  {
    String hash = "";
    MessageDigest sha;
    try
    {
      sha = MessageDigest.getInstance("SHA-1");
      sha.reset();
      sha.update(texto.getBytes("UTF-8"));
      hash = byteToHex(sha.digest());
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return hash;
  }

  public static String byteToHex(byte[] hash)
  {
    Formatter formatter = new Formatter();
    for (byte b : hash)
    {
      // %02x on a Byte prints it unsigned with two digits, so -1 gives "ff" and 10 gives "0a". An
      // empty array gives "".
      formatter.format("%02x", new Object[] { Byte.valueOf(b) });
    }
    String result = formatter.toString();
    formatter.close();
    return result;
  }

  private static boolean isFilePath(String xmlText)
  {
    boolean ret = false;
    // Text under 1024 characters with no newline counts as a path, so a short single-line XML
    // string is also treated as a path.
    if ((xmlText.length() < 1024) && (xmlText.indexOf("\n") == -1))
    {
      ret = true;
    }
    return ret;
  }
}
