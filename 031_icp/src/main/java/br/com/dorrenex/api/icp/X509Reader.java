/*
 * Parses an XML file and turns the Base64 text of the first X509Certificate element into a
 * certificate, whose name, validity dates and key usages the getters report. checkXMLSignature
 * validates every XML-DSig Signature element in the same parsed document, with X509KeySelector
 * choosing the validation key. All parsing happens in the constructor, so each getter works on the
 * certificate decoded there, and the signature check reuses that DOM.
 */
package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sun.misc.BASE64Decoder;

public class X509Reader {
	private String certTextData;
	private byte[] certData;
	private X509Certificate cert;
	private Document document;

	public X509Reader(String xmlFileName) throws ParserConfigurationException, SAXException, IOException, CertificateException {
		Node certNode;
		BASE64Decoder base64Decoder;
		CertificateFactory x509factory;
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups below and for
		// signature validation.
		factory.setNamespaceAware(true); 
		// Block external entities and DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder = null;
		builder = factory.newDocumentBuilder();
		document = builder.parse(xmlFileName);
		// Matches the element by local name in any namespace, so a prefix such as ds: is
		// accepted. No match gives a null node.
		certNode = document.getElementsByTagNameNS("*", "X509Certificate").item(0);
		// If no element matched, certNode is null and this line throws NullPointerException.
		certTextData = certNode.getTextContent(); 
	    base64Decoder = new BASE64Decoder(); 
	    certData = base64Decoder.decodeBuffer(certTextData);
	    x509factory = CertificateFactory.getInstance("X.509"); 
	    // The decoded bytes go to the X.509 CertificateFactory, and malformed data makes
	    // generateCertificate throw CertificateException.
	    cert = (X509Certificate)x509factory.generateCertificate(new ByteArrayInputStream(certData)); 
	}

	public boolean checkXMLSignature() throws Exception {
		XMLSignatureFactory fac;
		DOMValidateContext valContext;
		XMLSignature signature;
		NodeList nl;
		// Only descendants of the root element are searched, so a document whose root is itself a
		// Signature element finds none and throws below.
		nl = document.getDocumentElement().getElementsByTagNameNS(XMLSignature.XMLNS, "Signature"); 
		if (nl.getLength() == 0) {
		    throw new Exception("O elemento de assinatura não foi encontrado");
		}
		// Cria uma instancia de um Fatory para processar a assinatura
        boolean checkValidity = true;
        // All signatures must validate: once checkValidity is false, the short-circuit && skips
        // validate for later signatures, though they are still unmarshalled.
        for(int i = 0; i < nl.getLength(); i++) {
			fac = XMLSignatureFactory.getInstance("DOM");
			// Each signature gets its own validation context rooted at its own element.
			valContext = new DOMValidateContext(new X509KeySelector(), nl.item(i));
			signature = fac.unmarshalXMLSignature(valContext);
			checkValidity = checkValidity && signature.validate(valContext);
		}
		return checkValidity;
	}

	public String getName() throws CertificateException, IOException {
		return this.cert.getSubjectDN().getName();
	}

	public Date getNotBefore() throws CertificateException, IOException {
	     return this.cert.getNotBefore();
	}

	public Date getNotAfter() throws CertificateException, IOException {
	     return this.cert.getNotAfter();
	}

	/**
	 * Renders the key-usage bits as 1 or 0 in bit order, then the extended key usage OIDs; an
	 * absent extension leaves its part empty. For example, bits 0 and 2 set give "Usage: 1, 0, 1,
	 * ..." followed by a new line starting "Extended: ".
	 */
	public String getUsage() throws CertificateException, IOException {
		boolean[] keyUsages;
		List<String> usages;
		StringBuilder s = new StringBuilder();
	    s.append("Usage: ");
	    keyUsages = this.cert.getKeyUsage();
	    // A null array, meaning there is no key-usage extension, skips the loop and leaves "Usage:
	    // " on its own.
	    for (int i = 0; keyUsages != null && i < keyUsages.length; i++) {
	    	if (i > 0) 
	    		s.append(", ");
	        s.append(keyUsages[i] ? "1" : "0");
	    }

	    s.append("\nExtended: ");
	    usages = this.cert.getExtendedKeyUsage();
	    for (int i = 0; usages != null && i < usages.size(); i++) {
	    	if (i > 0) 
	    		s.append(", ");
	    	s.append(usages.get(i));
	    }
	    return s.toString();
	}

}
