/*
 * Parses the XML namespace-aware and, for each XMLDSig Signature element in document order, builds
 * one ordered map of its parent's name, first reference URI and first digest value. When a
 * certificate is embedded, the signer data decoded from it is added. Signatures without an
 * X509Certificate still get a map, only without the certificate keys.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lista as assinaturas (ds:Signature) de um XML: o elemento assinado (URI da referência), o
 * certificado do assinante (nome, emissor, série, validade) e, se pedido, o próprio certificado
 * em Base64.
 */
public class SignatureExtractor {

	public static List<Map<String, Object>> extract(String xml, boolean obterCertificado) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS to match by namespace.
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XmlUtils.getXmlText(xml))));
		// Every Signature anywhere in the document, including ones inside signed content.
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sig = (Element) sigs.item(i);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			// The element holding the signature, by its qualified name.
			m.put("TAG", sig.getParentNode().getNodeName());
			Element ref = first(sig, "Reference");
			m.put("URI", ref == null ? null : ref.getAttribute("URI"));
			Element digest = first(sig, "DigestValue");
			m.put("DIGEST_VALUE", digest == null ? null : digest.getTextContent().trim());
			Element cert = first(sig, "X509Certificate");
			if (cert != null) {
				// The Base64 text is the DER certificate that CertificateFactory parses; the same
				// bytes are re-encoded for CERTIFICADO.
				byte[] der = Base64.decode(cert.getTextContent().trim());
				X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(der));
				m.put("ASSINANTE", x509.getSubjectX500Principal().getName());
				m.put("EMISSOR", x509.getIssuerX500Principal().getName());
				// Serial in lowercase hexadecimal.
				m.put("SERIAL", x509.getSerialNumber().toString(16));
				m.put("VALIDO_DE", x509.getNotBefore());
				m.put("VALIDO_ATE", x509.getNotAfter());
				if (obterCertificado) {
					m.put("CERTIFICADO", Base64.encode(der));
				}
			}
			ret.add(m);
		}
		return ret;
	}

	private static Element first(Element sig, String name) {
		// Any descendant of sig in the XMLDSig namespace, so with several Reference elements only
		// the first is reported.
		NodeList nl = sig.getElementsByTagNameNS(XMLSignature.XMLNS, name);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}
}
