/*
 * Tests MakerProxy's signing operations end to end, covering PDF, plain text, CAdES files and
 * per-tag XML, with key material built in setUp. That material is a self-signed CA, a valid leaf
 * and a revoked leaf issued by it, a CRL listing the revoked serial served over loopback HTTP, and
 * a TsaStandin for timestamps. setUp also writes the CA and policy files and points the signer at
 * them through system properties, then opens both certificates, resets _opCount and preloads each
 * one. The tests share the static cert and certRevoked descriptors and check the results on their
 * own with BouncyCastle, PDFBox and the JDK XML signature API.
 */
package br.com.dorrenex.api.digitalsignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import stubs.icpchain.LpaFile;
import stubs.tsa.TsaStandin;

/**
 * Signature jobs through MakerProxy with an A1 made here (test CA, CRL on loopback, TSA stand-in).
 * Methods run in name order from a known count: the demo limit counts the licence-checked calls
 * (4th one refused). Each certificate is loaded once first, past the random licence check of a first
 * load (once loaded it is cached and that check doesn't run again).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DigitalSignatureTest {

	/**
	 * Both leaves get this same subject, so only the CRL tells the valid one from the revoked one.
	 */
	static final String DN = "C=BR,ST=SP,L=Sao Paulo,O=ICP-Brasil,OU=Teste,CN=EMPRESA TESTE LTDA:11222333000181";
	static File dir;
	static KeyPair caKeys;
	/**
	 * ca issues every leaf and signs the CRL; revoked is kept so that its serial can go into the
	 * CRL.
	 */
	static X509Certificate ca, revoked;
	/**
	 * Descriptors returned by l2sSIGNATUREopenCert, which loadChain reads as Maps whose
	 * CERTIFICADO entry is the .p12 path.
	 */
	static Object cert, certRevoked;
	static HttpServer crlServer;
	static TsaStandin tsa;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("ds-test").toFile();
		// Bound to port 0; the CRL URL is built from the assigned port before any leaf is issued,
		// because each leaf embeds that URL.
		crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String crlUrl = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ac.crl";
		caKeys = keys();
		ca = issue(new X500Name("C=BR,O=Teste,CN=AC Teste"), caKeys, caKeys, null, null);
		KeyPair k = keys(), kr = keys();
		X509Certificate leaf = issue(new X500Name(DN), k, caKeys, ca, crlUrl);
		revoked = issue(new X500Name(DN), kr, caKeys, ca, crlUrl);
		// thisUpdate an hour back plus nextUpdate a day ahead keeps the CRL current whenever it is
		// checked during the run.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("C=BR,O=Teste,CN=AC Teste"), new Date(System.currentTimeMillis() - 3600_000));
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 86400_000));
		// The revocation is dated half an hour ago with reason keyCompromise, after the CRL's
		// thisUpdate.
		crl.addCRLEntry(revoked.getSerialNumber(), new Date(System.currentTimeMillis() - 1800_000), CRLReason.keyCompromise);
		// Encoded once, then served as the same bytes on every request.
		byte[] crlDer = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
		crlServer.createContext("/ac.crl", ex -> {
			// The length is given up front, so each response carries a fixed Content-Length.
			ex.sendResponseHeaders(200, crlDer.length);
			ex.getResponseBody().write(crlDer);
			ex.close();
		});
		crlServer.start();
		// Port 0 again; the bound port is read through getPort when the valid A1 is opened.
		tsa = new TsaStandin(0);

		// Demoiselle settings: the test CA (stand-in chain provider), the policy list written here
		File caFile = new File(dir, "ca.cer");
		Files.write(caFile.toPath(), ca.getEncoded());
		System.setProperty("signer.test.cas", caFile.getPath());
		// With online lookup off, the policy list is read from the directory that holds the file
		// LpaFile.write produced.
		System.setProperty("signer.repository.lpa.online", "false");
		System.setProperty("signer.repository.lpa.path", LpaFile.write(new File(dir, "lpas")).getParent());

		// Only the valid A1 gets the TSA URL, which is why test a finds a timestamp token; the
		// revoked one gets an empty URL.
		cert = MakerProxy.l2sSIGNATUREopenCert("A1", pkcs12(k, leaf, "a1"), "123456", "http://127.0.0.1:" + tsa.getPort() + "/tsa");
		certRevoked = MakerProxy.l2sSIGNATUREopenCert("A1", pkcs12(kr, revoked, "rev"), "123456", "");
		// _opCount is private and static, so reflection sets it to zero to give the demo count a
		// known starting point after both opens.
		java.lang.reflect.Field count = MakerProxy.class.getDeclaredField("_opCount");
		count.setAccessible(true);
		count.setInt(null, 0);
		java.lang.reflect.Method load = MakerProxy.class.getDeclaredMethod("getCertificate", Object.class);
		load.setAccessible(true);
		for (Object c : new Object[] { cert, certRevoked }) {
			// getCertificate is retried while it fails with L2LicenseException, up to 51 attempts
			// (i from 0 to 50); any other cause, or a licence failure on the last attempt, is
			// rethrown.
			for (int i = 0;; i++) {
				try {
					load.invoke(null, c);
					break;
				} catch (java.lang.reflect.InvocationTargetException e) {
					if (!(e.getCause() instanceof L2LicenseException) || i == 50) throw e;
				}
			}
		}
	}

	@AfterClass
	public static void tearDown() {
		crlServer.stop(0);
		tsa.stop();
	}

	@Test
	public void a_pdfSignedInPlaceWithStampAndTimestampVerifies() throws Exception {
		File pdf = new File(dir, "contrato.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		Map<String, Object> opcoes = new LinkedHashMap<String, Object>();
		opcoes.put("assinatura_visivel", true);
		opcoes.put("motivo", "Aprovado");
		// source and destination are the same file (it was truncated before being read)
		assertEquals(pdf.getAbsolutePath(), MakerProxy.l2sSIGNATUREsignPDF(cert, pdf.getPath(), pdf.getPath(), "", opcoes, null));

		// One map per signature in the file, with VALIDA holding that signature's verdict.
		List<Map<String, Object>> sigs = MakerProxy.l2sSIGNATUREcheckSignaturePDF(pdf.getPath());
		assertEquals(1, sigs.size());
		assertEquals(Boolean.TRUE, sigs.get(0).get("VALIDA"));
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDSignature sig = doc.getLastSignatureDictionary();
			assertEquals("Aprovado", sig.getReason());
			// The signature's Contents are taken over the file's bytes and parsed as CMS, and the
			// first signer is the one checked.
			SignerInformation si = new CMSSignedData(sig.getContents(Files.readAllBytes(pdf.toPath()))).getSignerInfos().getSigners().iterator().next();
			assertNotNull("carimbo de tempo", si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
			// CreateSignature is built only to call getMDPPermission, which must read DocMDP
			// permission 2 from the signed document.
			assertEquals("certificação com DocMDP P=2", 2, new CreateSignature(caKeys.getPrivate(), ca).getMDPPermission(doc));
		}
	}

	@Test
	public void g_reasonGivenAsArgumentIsSigned() throws Exception {
		java.lang.reflect.Field count = MakerProxy.class.getDeclaredField("_opCount");
		count.setAccessible(true);
		// g sorts after c, whose call was refused at the limit, so it resets the counter itself
		// before signing.
		count.setInt(null, 0);
		File pdf = new File(dir, "recibo.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		// With an empty options map, the reason comes only from the argument and must appear as
		// the signature's reason.
		MakerProxy.l2sSIGNATUREsignPDF(cert, pdf.getPath(), pdf.getPath(), "Revisado", new LinkedHashMap<String, Object>(), null);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals("Revisado", doc.getLastSignatureDictionary().getReason());
		}
	}

	@Test
	public void b_signTextVerifiesWithTheCertificate() throws Exception {
		String b64 = MakerProxy.l2sSIGNATUREsignText(cert, "texto de teste");
		// The verifier uses SHA1withRSA and the public key of the first certificate in the .p12
		// chain, which is the leaf.
		Signature v = Signature.getInstance("SHA1withRSA");
		v.initVerify(((X509Certificate) loadChain(cert)[0]).getPublicKey());
		v.update("texto de teste".getBytes("UTF-8"));
		assertTrue(v.verify(Base64.getDecoder().decode(b64)));
	}

	@Test
	public void c_fourthCheckedCallWithoutLicenceIsRefused() throws Exception {
		try {
			MakerProxy.l2sSIGNATUREsignText(cert, "x");
			fail("modo de demonstração esperado");
		} catch (L2Exception e) {
			// Compares exact classes, so a subclass of L2Exception fails this check.
			assertEquals(e.getMessage(), L2Exception.class, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().contains("demonstração"));
		}
	}

	@Test
	public void d_pkcs7AttachedWithChosenDigest() throws Exception {
		File in = new File(dir, "dados.txt"), out = new File(dir, "dados.p7s");
		Files.write(in.toPath(), "conteudo".getBytes("UTF-8"));
		Map<String, Object> op = new LinkedHashMap<String, Object>();
		// SHA_TAMANHO set to 512 picks the digest, and the signer's digest OID must be the one
		// asserted below.
		op.put("SHA_TAMANHO", "512");
		assertEquals(out.getAbsolutePath(), MakerProxy.l2sSIGNATUREsignFileCADES(cert, in.getPath(), out.getPath(), "", op, null));
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(out.toPath()));
		// The signature is attached: the content inside the CMS equals the input bytes.
		assertArrayEquals("conteudo".getBytes("UTF-8"), (byte[]) cms.getSignedContent().getContent());
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertEquals("2.16.840.1.101.3.4.2.3", si.getDigestAlgOID());
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) loadChain(cert)[0])));
	}

	@Test
	public void e_xmlSignedPerTagValidatesAndBreaksWhenChanged() throws Exception {
		// The last argument names the tag whose elements are each signed on their own.
		String xml = MakerProxy.l2sSINGATUREsignXML(cert, "<raiz><item Id=\"A1\"><v>1</v></item><item Id=\"A2\"><v>2</v></item></raiz>", "item");
		assertTrue(validAll(xml));
		// each sibling referenced by its own signature
		assertTrue(xml, xml.contains("URI=\"#A1\"") && xml.contains("URI=\"#A2\""));
		// Changing the second item's value breaks that item's signature, so validAll returns
		// false.
		assertTrue(!validAll(xml.replace("<v>2</v>", "<v>3</v>")));
	}

	@Test
	public void f_cadesWithIcpBrasilPolicyAndCrlCheck() throws Exception {
		File in = new File(dir, "doc.txt"), out = new File(dir, "doc.p7s");
		Files.write(in.toPath(), "conteudo".getBytes("UTF-8"));
		// Version 2.2 selects the policy whose OID must be the first element of the sigPolicyId
		// signed attribute.
		assertEquals(out.getAbsolutePath(), MakerProxy.l2sSIGNATUREsignFileCadesVersao(cert, in.getPath(), "2.2", out.getPath(), "", null, null));
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(out.toPath()));
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		DERSequence policy = (DERSequence) si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0);
		assertEquals(new ASN1ObjectIdentifier("2.16.76.1.7.1.1.2.2"), policy.getObjectAt(0));

		// a certificate listed in the CA's CRL is not used
		try {
			// The revoked leaf's serial is on the CRL that crlServer serves, so signing throws
			// CertificateRevocationException and leaves no output file.
			MakerProxy.l2sSIGNATUREsignFileCadesVersao(certRevoked, in.getPath(), "2.3", new File(dir, "rev.p7s").getPath(), "", null, null);
			fail("certificado revogado aceito");
		} catch (org.demoiselle.signer.core.exception.CertificateRevocationException e) {
			assertTrue(!new File(dir, "rev.p7s").exists());
		}
	}

	// ---------------------------------------------------------------- helpers

	static boolean validAll(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("US-ASCII")));
		NodeList items = doc.getElementsByTagName("item");
		// The parser has no DTD to declare Id as an ID, so each item's Id is registered by hand;
		// without it the #A1 and #A2 references would not resolve.
		for (int i = 0; i < items.getLength(); i++) ((Element) items.item(i)).setIdAttribute("Id", true);
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Exactly two Signature elements, one for each item.
		assertEquals(2, sigs.getLength());
		final Key key = ((X509Certificate) loadChain(cert)[0]).getPublicKey();
		for (int i = 0; i < sigs.getLength(); i++) {
			// Validates with the leaf's public key given directly, whatever KeyInfo the signature
			// carries.
			DOMValidateContext ctx = new DOMValidateContext(key, sigs.item(i));
			// Stops at the first signature that fails.
			if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx)) return false;
		}
		return true;
	}

	static Certificate[] loadChain(Object descriptor) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Opens the descriptor's CERTIFICADO file with the same fixed password pkcs12 stored it
		// with, and returns the chain of its first alias with the leaf first.
		try (java.io.FileInputStream in = new java.io.FileInputStream((String) ((Map<?, ?>) descriptor).get("CERTIFICADO"))) {
			ks.load(in, "123456".toCharArray());
		}
		return ks.getCertificateChain(ks.aliases().nextElement());
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * With issuer null the certificate is self-signed: its own subject as issuer, the current
	 * millis as serial, a year of validity, CA basic constraints and keyCertSign plus cRLSign.
	 * Otherwise System.nanoTime gives the serial, validity is 90 days and usage is
	 * digitalSignature plus nonRepudiation. Both start a day back, and the CRL matches by serial,
	 * so the two leaves need different serials.
	 */
	static X509Certificate issue(X500Name subject, KeyPair subjectKeys, KeyPair issuerKeys, X509Certificate issuer, String crlUrl) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = issuer == null
				? new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400_000L), new Date(now + 365 * 86400_000L), subject, subjectKeys.getPublic())
				: new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), new Date(now - 86400_000L), new Date(now + 90 * 86400_000L), subject, subjectKeys.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(issuer == null ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// Only leaves are passed a URL; the CA gets null and so has no CRL distribution point.
		if (crlUrl != null) {
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	/**
	 * Stores the key under alias a1 with the chain of leaf then CA, writes it to dir as name.p12,
	 * and returns the path that l2sSIGNATUREopenCert takes.
	 */
	static String pkcs12(KeyPair k, X509Certificate c, String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store, and setKeyEntry throws on a store that was
		// never loaded.
		ks.load(null, null);
		ks.setKeyEntry("a1", k.getPrivate(), "123456".toCharArray(), new Certificate[] { c, ca });
		File f = new File(dir, name + ".p12");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, "123456".toCharArray());
		}
		return f.getPath();
	}
}
