/*
 * Reads an A1 built by TestPki through X509CertA1: name, CPF/CNPJ, state and expiry from the
 * subject and validity, and isValid for a current and an expired certificate. A separate test
 * overrides java.version to check that X509Cert.getVersion parses a version with no dot, restoring
 * the property afterwards.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

public class X509CertA1Test {

	@Test
	public void readsNameCnpjAndValidityOfAnA1() throws Exception {
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		// The CN holds a name and a number split by a colon, which getNome and getCPFCNPJ are
		// expected to return apart; ST supplies getProvince.
		X509Certificate c = pki.issue(keys, "C=BR,ST=SP,L=Sao Paulo,CN=EMPRESA TESTE LTDA:11222333000181");
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "senha123").getPath(), "senha123");

		assertEquals("EMPRESA TESTE LTDA:11222333000181", cert.getCommonName());
		assertEquals("11222333000181", cert.getCPFCNPJ());
		assertEquals("EMPRESA TESTE LTDA", cert.getNome());
		assertEquals("SP", cert.getProvince());
		// The expiry must equal the certificate's notAfter exactly.
		assertEquals(c.getNotAfter(), cert.getExpirationDate());
		assertTrue(cert.isValid());
	}

	@Test
	public void expiredCertificateIsNotValid() throws Exception {
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		long now = System.currentTimeMillis();
		// Validity ended a day ago, so isValid must be false and the expiry in the past.
		X509Certificate c = pki.issue(keys, "CN=EMPRESA VENCIDA:11222333000181",
				new Date(now - 60 * TestPki.DAY), new Date(now - TestPki.DAY), null, null);
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "x").getPath(), "x");

		assertFalse(cert.isValid());
		assertTrue(cert.getExpirationDate().before(new Date()));
	}

	/** A runtime whose version has no dot (the first release of 17 or 21) is read whole. */
	@Test
	public void runtimeVersionWithoutDotsIsRead() {
		String v = System.getProperty("java.version");
		// The property is global to the JVM, so it is set back in finally to keep other tests on
		// the real version.
		System.setProperty("java.version", "17");
		try {
			assertEquals(17.0, X509Cert.getVersion(), 0.0);
		} finally {
			System.setProperty("java.version", v);
		}
	}
}
