/*
 * Tests the signing methods of X509CertA1 with a key and certificate issued once per class. The
 * checks cover enveloped XML signatures for NF-e, Reinf and eSocial documents, a WS-Security body
 * and a Base64 text signature. parse and verify are static so the A3 and Windows-store tests can
 * reuse them. They first set the shared certificate field c, because verify checks every Signature
 * with c's public key. Where a test tampers with the content after signing, verify must return
 * false.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class X509CertSignTest {
	/**
	 * The certificate whose public key verify uses. Other test classes overwrite it before calling
	 * verify.
	 */
	static X509Certificate c;
	static X509CertA1 cert;

	@BeforeClass
	public static void a1() throws Exception {
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		c = pki.issue(keys, "CN=EMPRESA TESTE LTDA:11222333000181");
		cert = new X509CertA1(pki.pkcs12(keys, c, "s").getPath(), "s");
	}

	/**
	 * Namespace awareness is needed, or getElementsByTagNameNS would find no ds:Signature.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** Validates every Signature of the document with the test certificate's key. */
	static boolean verify(Document doc) throws Exception {
		// A parser without a schema does not know that Id is an ID attribute. Registering every Id
		// lets the "#Id" same-document references in each signature resolve.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id"))
				e.setIdAttribute("Id", true);
		}
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Requires at least one Signature, so a document without one can never pass.
		assertTrue(sigs.getLength() > 0);
		for (int i = 0; i < sigs.getLength(); i++) {
			DOMValidateContext ctx = new DOMValidateContext(c.getPublicKey(), sigs.item(i));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // NF-e still signs RSA-SHA1
			// Stops at the first signature that does not validate. A changed digest makes validate
			// return false rather than throw.
			if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx))
				return false;
		}
		return true;
	}

	@Test
	public void signedXmlVerifiesAndIsRejectedOnceChanged() throws Exception {
		String xml = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe35123\" versao=\"4.00\">"
				+ "<ide><cUF>35</cUF></ide><total><vNF>10.00</vNF></total></infNFe></NFe>";
		String signed = cert.signXML(xml, "UTF-8", "infNFe");

		Document doc = parse(signed);
		// The signature is a child of the root NFe, next to infNFe rather than inside it.
		assertEquals("NFe", doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0).getParentNode().getLocalName());
		assertTrue(verify(doc));
		// Changing vNF from 10.00 to 99.00 after signing alters the digest of infNFe.
		assertFalse(verify(parse(signed.replace("<vNF>10.00</vNF>", "<vNF>99.00</vNF>"))));
	}

	@Test
	public void signDocumentoXmlSignsTheReferencedEventInsideTheRoot() throws Exception {
		String xml = "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/evtInfoContribuinte/v2_01_02\">"
				+ "<evtInfoContri Id=\"ID1112223330001812024\"><ideEvento><tpAmb>2</tpAmb></ideEvento></evtInfoContri></Reinf>";
		Document doc = cert.signDocumentoXML(xml, "Reinf", "ID1112223330001812024");

		Node sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals(doc.getDocumentElement(), sig.getParentNode());
		assertTrue(verify(doc));
		// Edits the signed DOM in place: tpAmb goes from 2 to 1 inside the referenced event.
		doc.getElementsByTagName("tpAmb").item(0).setTextContent("1");
		assertFalse(verify(doc));
	}

	@Test
	public void eSocialFormSignsTheWholeEventWithPrefix() throws Exception {
		Document doc = parse("<eSocial xmlns=\"http://www.esocial.gov.br/schema/evt/evtInfoEmpregador/v_S_01_02_00\">"
				+ "<evtInfoEmpregador Id=\"ID1\"><ideEvento><tpAmb>2</tpAmb></ideEvento></evtInfoEmpregador></eSocial>");
		List<Node> nodes = new ArrayList<Node>();
		nodes.add(doc.getDocumentElement());
		// The only reference is the root element itself, with a SHA-256 digest and RSA-SHA256. The
		// "ds" prefix leads to the ds:Signature name checked below.
		cert.signDocument(doc, nodes, "http://www.w3.org/2001/04/xmlenc#sha256",
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", false, false, new String[] { "ds" }, true);

		Node sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("ds:Signature", sig.getNodeName());
		assertEquals(doc.getDocumentElement(), sig.getParentNode());
		assertTrue(verify(doc));
	}

	/** A Body marked with the usual prefixed wsu:Id is the signed reference. */
	@Test
	public void wsSecuritySignsABodyWithAPrefixedId() throws Exception {
		String signed = cert.signWsSecurity("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/>"
				+ "<soap:Body xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"Body-1\">"
				+ "<x>1</x></soap:Body></soap:Envelope>", "UTF-8");
		// The reference must use the wsu:Id value "Body-1" as "#Body-1". The signed text is the
		// failure message.
		assertTrue(signed, signed.contains("URI=\"#Body-1\"") && signed.contains("SignatureValue"));
	}

	@Test
	public void textSignatureIsOneLineOfBase64ThatVerifies() throws Exception {
		String b64 = cert.signTextBase64("11222333000181|20240101|123");
		// The Base64 must be one unbroken line, not wrapped.
		assertFalse(b64.contains("\n"));
		// Independent check with SHA1withRSA over the same text's bytes.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(c.getPublicKey());
		s.update("11222333000181|20240101|123".getBytes());
		assertTrue(s.verify(Base64.getDecoder().decode(b64)));
	}
}
