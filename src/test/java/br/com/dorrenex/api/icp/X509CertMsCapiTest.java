/*
 * Lists and opens a certificate through the Windows key store provider, then checks its name and
 * an XML signature made with it. The store is fed a freshly issued PKCS#12 file through two system
 * properties, which are cleared afterwards.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;

/**
 * The Windows store through the stand-in provider (stubs.mscapi), registered here as the
 * java.security setting of stubs/.../mscapi.security does for a run.
 */
public class X509CertMsCapiTest {

	@Test
	public void listsAndOpensACertificateOfTheStore() throws Exception {
		Security.addProvider(new stubs.mscapi.WindowsKeyStoreProvider());
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		X509Certificate c = pki.issue(keys, "C=BR,CN=EMPRESA LOJA LTDA:11222333000181");
		System.setProperty("mscapi.pkcs12", pki.pkcs12(keys, c, "win").getPath());
		System.setProperty("mscapi.password", "win");
		try {
			// With no selector, exactly one alias, "cert", is expected in the store.
			assertEquals(Arrays.asList("cert"), new X509CertMsCapi(null, null).getCertificados());
			X509CertMsCapi cert = new X509CertMsCapi("AUTO:cert", null);
			// The CN "EMPRESA LOJA LTDA:11222333000181" yields the name without the ":CNPJ"
			// suffix.
			assertEquals("EMPRESA LOJA LTDA", cert.getNome());
			X509CertSignTest.c = c;
			assertTrue(X509CertSignTest.verify(X509CertSignTest.parse(
					cert.signXML("<evento><infEvento Id=\"ID2\"><a>1</a></infEvento></evento>", "UTF-8", "infEvento"))));
		} finally {
			// Cleared in finally so later tests in the same JVM never see this file. The provider
			// itself stays registered.
			System.clearProperty("mscapi.pkcs12");
			System.clearProperty("mscapi.password");
		}
	}
}
