/*
 * Checks that X509CertA3 can open a private key and certificate stored on a PKCS#11 token and sign
 * with them. The test runs only if the softhsm2 library is present. It creates a fresh token and
 * stores a newly issued key and chain on it through the SunPKCS11 provider. It then opens the same
 * slot with the same config text and PIN, and checks the CNPJ and an enveloped XML signature. The
 * token is deleted afterwards.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import br.com.dorrenex.api.utils.StrUtils;

/** A3 on a SoftHSM2 token (Debian softhsm2: a real PKCS#11 library) with a key and certificate put there. */
public class X509CertA3Test {
	static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

	/**
	 * Merges stderr into stdout so the slot message is found wherever the tool prints it. The
	 * output is read to the end before waitFor, so a full pipe cannot stall the child process.
	 */
	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = StrUtils.getString(p.getInputStream());
		p.waitFor();
		return out;
	}

	@Test
	public void opensAndSignsWithTheTokenKey() throws Exception {
		assumeTrue("softhsm2 not installed", new File(LIB).exists());
		// The nanoTime suffix gives each run its own label, so a token left by an aborted run does
		// not clash and the delete removes only this one.
		String label = "l2s-test-" + System.nanoTime();
		String out = run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", "1234", "--so-pin", "5678");
		// The slot number is read from the tool's output. If no "slot N" text appears, the
		// assumption below skips the test instead of failing it.
		Matcher m = Pattern.compile("slot (\\d+)").matcher(out);
		assumeTrue("token not created: " + out, m.find());
		String config = "name=SoftHSM\nlibrary=" + LIB + "\nslot=" + m.group(1) + "\n";
		try {
			TestPki pki = new TestPki();
			KeyPair keys = TestPki.keys();
			X509Certificate c = pki.issue(keys, "C=BR,CN=EMPRESA TOKEN LTDA:11222333000181");
			// A "--" prefix makes SunPKCS11 read the argument as inline configuration text rather
			// than a file path.
			Provider p = Security.getProvider("SunPKCS11").configure("--" + config);
			KeyStore token = KeyStore.getInstance("PKCS11", p);
			token.load(null, "1234".toCharArray());
			// The chain is ordered leaf first, then CA.
			token.setKeyEntry("a3", keys.getPrivate(), null, new Certificate[] { c, pki.ca });

			X509CertA3 cert = new X509CertA3(config, "1234");
			assertEquals("11222333000181", cert.getCPFCNPJ());
			String signed = cert.signXML("<evento><infEvento Id=\"ID1\"><a>1</a></infEvento></evento>", "UTF-8", "infEvento");
			// verify reads its key from this static field, so it must point at this test's
			// certificate before verify is called.
			X509CertSignTest.c = c;
			assertTrue(X509CertSignTest.verify(X509CertSignTest.parse(signed)));
		} finally {
			// Runs even when an assertion fails, so the token never outlives the test.
			run("softhsm2-util", "--delete-token", "--token", label);
		}
	}
}
