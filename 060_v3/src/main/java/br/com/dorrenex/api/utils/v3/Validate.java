/*
 * Checks the enveloped XML signature of a licence document. validate parses the text
 * namespace-aware with DOCTYPE declarations refused, takes the first Signature element in the
 * XMLDSig namespace and checks it with the key getKey builds from the same document. A document
 * without a signature gives false; parse, key and signature errors are thrown to the caller.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Verifica a assinatura XMLDSig envelopada do arquivo de licença com a chave que quem chama já
 * comparou com a chave embutida: a do primeiro X509Certificate do documento ou, sem ele, a do
 * primeiro Modulus/Exponent.
 */
class Validate {

	static boolean validate(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Refusing any DOCTYPE keeps external entities and entity expansion out of the parse.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
		NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			return false;
		}
		DOMValidateContext context = new DOMValidateContext(getKey(doc), signatures.item(0));
		// Turns on the JDK's secure validation mode, which limits the algorithms and transforms a
		// signature may use.
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		return signature.validate(context);
	}

	private static PublicKey getKey(Document doc) throws Exception {
		// A certificate takes precedence; only without one are Modulus and Exponent read, and if
		// either is missing getTextContent throws NullPointerException.
		Node cert = doc.getElementsByTagName("X509Certificate").item(0);
		if (cert != null) {
			return CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.decode(cert.getTextContent()))).getPublicKey();
		}
		Node modulus = doc.getElementsByTagName("Modulus").item(0);
		Node exponent = doc.getElementsByTagName("Exponent").item(0);
		// Both values are Base64 big-endian magnitudes; signum 1 keeps them positive even when the
		// top bit is set.
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Base64.decode(modulus.getTextContent())),
				new BigInteger(1, Base64.decode(exponent.getTextContent()))));
	}

}
