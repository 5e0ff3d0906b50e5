/*
 * Parses an XML file with doctype declarations refused, decodes the text of its first
 * X509Certificate element from Base64 into a certificate, and exposes that certificate's subject,
 * validity dates and key usage. checkXMLSignature validates the Signature elements of the parsed
 * document, with keys chosen by X509KeySelector. The document and certificate are read once in the
 * constructor and shared by all methods.
 */
package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.misc.BASE64Decoder;

public class X509Reader 
{
    private String certTextData;
    private byte [] certData;
    private X509Certificate cert;
    private Document document;
 
    public X509Reader(String xmlDocName)
            throws ParserConfigurationException, SAXException, IOException, CertificateException {
 
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getElementsByTagNameNS lookups and for
        // unmarshalling the signatures.
        dbf.setNamespaceAware(true);
        // Bloqueia DOCTYPE (entidades externas)
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
 
        DocumentBuilder builder = null;
        // parse(String) takes its argument as a URI, so xmlDocName must be resolvable as one.
        builder = dbf.newDocumentBuilder();
 
        // Analisa e modela o documento a ser analisado
        document = builder.parse(xmlDocName);
 
        // The "*" namespace matches an X509Certificate element in any namespace; if there is none,
        // item(0) is null and getTextContent throws NullPointerException.
        certTextData = document.getElementsByTagNameNS("*", "X509Certificate").item(0).getTextContent();
 
        certData = new BASE64Decoder().decodeBuffer(certTextData);
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certData));
 
    }
 
    public boolean checkXMLSignature () throws Exception
    {
        boolean validado = true;
        // Descobre o números de assinaturas que o documento possui
        NodeList nlSigns = document.getDocumentElement().getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
 
        // A document without any signature is an error rather than a false result.
        if (nlSigns.getLength()==0) throw new Exception("O elemento de assinatura não foi encontrado");
 
        // Iterando sobre as assinaturas do documento
        for (int i = 0; i < nlSigns.getLength(); i++) {
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
            DOMValidateContext ctx = new DOMValidateContext(new X509KeySelector(), nlSigns.item(i));
 
            // Once one signature fails, the && skips validate for later ones while they are still
            // unmarshalled, and the result stays false.
            XMLSignature signature = sigFactory.unmarshalXMLSignature(ctx);
 
            // Valida e atualiza o valor de retorno da função
            validado = validado && signature.validate(ctx);
        }
        return validado;
    }
 
    public String getName() throws CertificateException, IOException {
        // Returns the subject distinguished name of the certificate read in the constructor.
        return cert.getSubjectDN().getName();
    }
 
    public java.util.Date getNotBefore() throws CertificateException, IOException {
        return cert.getNotBefore();
    }
 
    public java.util.Date getNotAfter() throws CertificateException, IOException {
        return cert.getNotAfter();
    }
 
    /**
     * Key usage bits print as 1 or 0, so [true, false, true] gives "Usage: 1, 0, 1"; extended
     * usages print as OIDs, and an absent extension leaves its label with nothing after it.
     */
    public String getUsage() throws CertificateException, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: ");
        boolean[] kus = cert.getKeyUsage();
        for (int i = 0 ; kus != null && i < kus.length ; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(kus[i] ? "1" : "0");
        }
        sb.append("\nExtended: ");
        List<String> eus = cert.getExtendedKeyUsage();
        for (int i = 0 ; eus != null && i < eus.size() ; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(eus.get(i));
        }
        return sb.toString();
    }
}
