/*
 * Checks that AuthorizationXML grants no licences for a licence document signed by a freshly
 * generated RSA key. sign wraps the document in an enveloped XML signature whose KeyInfo holds a
 * certificate built by cert for the signing key. The second case also places, inside the signed
 * content, a certificate carrying the embedded public key read by reflection from PUBLICKEY. That
 * certificate appears before the Signature element, so a check that took the first certificate
 * found would be fooled. In both cases getLicencas must be empty.
 */
package br.com.dorrenex.api.utils.v3;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.w3c.dom.Document;

import br.com.dorrenex.api.utils.Base64;

/** A licence file is only taken when signed by the embedded key: well-formed forgeries give no licence. */
public class ForgedLicenceTest {

	/**
	 * A template with one %s slot inside autorizacao, filled with nothing or with the decoy
	 * certificate. It lists one active BALANCA licence with a far expiry, so an empty result can
	 * only come from the signature check.
	 */
	private static final String LICENCE = "<certificado versao=\"2\"><autorizacao><dh-geracao>2026-01-01</dh-geracao>"
			+ "<dt-expiracao>2099-01-01</dt-expiracao><situacao>ATIVO</situacao><tipo>permanente</tipo>%s<licencas>"
			+ "<licenca><recurso>BALANCA</recurso><data-expiracao>2099-01-01</data-expiracao></licenca></licencas>"
			+ "</autorizacao></certificado>";

	@Test
	public void foreignSignaturesAreRefused() throws Exception {
		// A new key pair on each run, so no signature made here can come from the embedded key's
		// private half.
		KeyPair own = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// signed by another key, its certificate in KeyInfo
		assertTrue(new AuthorizationXML(sign(String.format(LICENCE, ""), own), true).getLicencas().isEmpty());

		// a certificate carrying the embedded key placed first in the document, signature still by another key
		Field f = AuthorizationXML.class.getDeclaredField("PUBLICKEY");
		// PUBLICKEY is private, hence setAccessible. Its Base64 text decodes to X.509
		// SubjectPublicKeyInfo bytes, which X509EncodedKeySpec reads.
		f.setAccessible(true);
		PublicKey embedded = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode((String) f.get(null))));
		// The decoy certifies the embedded key, but it is issued and signed by the test's own key.
		String decoy = "<X509Certificate>" + Base64.encode(cert(embedded, own).getEncoded()) + "</X509Certificate>";
		assertTrue(new AuthorizationXML(sign(String.format(LICENCE, decoy), own), true).getLicencas().isEmpty());
	}

	/**
	 * Issues a certificate for key signed by issuer's private key, with the same name as issuer
	 * and subject. When key is issuer's public key, the result is self-signed. Validity runs from
	 * the epoch to a fixed far instant.
	 */
	private static X509Certificate cert(PublicKey key, KeyPair issuer) throws Exception {
		X500Name name = new X500Name("CN=forged");
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(0), new Date(4102444800000L), name, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
	}

	/**
	 * Signs the whole document: an empty reference URI with the enveloped transform, a SHA-256
	 * digest, inclusive canonicalisation and RSA-SHA256. The Signature element is appended as the
	 * last child of the root element.
	 */
	private static byte[] sign(String xml, KeyPair kp) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XML signature DOM API resolves elements by namespace, so the parser must be
		// namespace-aware.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert(kp.getPublic(), kp))))))
				.sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		StringWriter out = new StringWriter();
		// Serialised with a default transformer, then returned as UTF-8 bytes for AuthorizationXML
		// to parse.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString().getBytes("UTF-8");
	}
}
