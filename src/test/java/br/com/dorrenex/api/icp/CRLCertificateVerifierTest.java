/*
 * Checks CRLCertificateVerifier against CRLs served by a local JDK HttpServer, at the distribution
 * point URLs embedded in certificates from a TestPki CA. Two certificates share one CRL that
 * revokes the first with a reason code; a third has its own CRL whose entry carries none. Results
 * come back as a map with SITUACAO, VALIDO, CRL_URL and SITUACAO_DETALHES, checked for the current
 * date, for a date before the revocation and against an unrelated CA.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CRLCertificateVerifierTest {

	@Test
	public void revokedAndValidCertificatesAgainstTheCaCrl() throws Exception {
		TestPki pki = new TestPki();
		// create binds at once, so the ephemeral port is known before the certificates that embed
		// the URL are issued and before start.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String crlUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ac.crl";
		long now = System.currentTimeMillis();
		X509Certificate revoked = pki.issue(TestPki.keys(), "CN=REVOGADA:11222333000181",
				new Date(now - 10 * TestPki.DAY), new Date(now + 10 * TestPki.DAY), null, crlUrl);
		X509Certificate valid = pki.issue(TestPki.keys(), "CN=VALIDA:11222333000181",
				new Date(now - 10 * TestPki.DAY), new Date(now + 10 * TestPki.DAY), null, crlUrl);
		// TestPki.crl dates the revocation half a day ago, with the keyCompromise reason.
		byte[] crl = pki.crl(revoked).getEncoded();
		server.createContext("/ac.crl", ex -> {
			ex.sendResponseHeaders(200, crl.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crl);
			}
		});
		// a CRL whose entry has no reason code
		String crlUrl2 = "http://127.0.0.1:" + server.getAddress().getPort() + "/ac2.crl";
		X509Certificate noReason = pki.issue(TestPki.keys(), "CN=SEM MOTIVO:11222333000181",
				new Date(now - 10 * TestPki.DAY), new Date(now + 10 * TestPki.DAY), null, crlUrl2);
		// Reason 0 makes TestPki.crl leave out the reason code extension.
		byte[] crl2 = pki.crl(0, noReason).getEncoded();
		server.createContext("/ac2.crl", ex -> {
			ex.sendResponseHeaders(200, crl2.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(crl2);
			}
		});
		server.start();
		try {
			CRLCertificateVerifier v = new CRLCertificateVerifier();
			Map<String, Object> r = v.validate(revoked, Collections.singletonList(pki.ca), new Date());
			assertEquals(r.toString(), "REVOGADO", r.get("SITUACAO"));
			assertEquals(false, r.get("VALIDO"));
			assertEquals(crlUrl, r.get("CRL_URL"));

			r = v.validate(valid, Collections.singletonList(pki.ca), new Date());
			assertEquals(r.toString(), "VALIDO", r.get("SITUACAO"));
			assertEquals(true, r.get("VALIDO"));

			// a date before the revocation: still valid then
			r = v.validate(revoked, Collections.singletonList(pki.ca), new Date(now - 2 * TestPki.DAY));
			assertEquals(r.toString(), true, r.get("VALIDO"));

			// a revocation without a reason code: revoked now, valid before it
			r = v.validate(noReason, Collections.singletonList(pki.ca), new Date());
			assertEquals(r.toString(), "O certificado foi revogado no CRL antes da data verificada.", r.get("SITUACAO_DETALHES"));
			r = v.validate(noReason, Collections.singletonList(pki.ca), new Date(now - 2 * TestPki.DAY));
			assertEquals(r.toString(), true, r.get("VALIDO"));

			// a CRL signed by another CA is not trusted
			r = v.validate(valid, Collections.singletonList(new TestPki().ca), new Date());
			assertEquals(r.toString(), "INVALIDO", r.get("SITUACAO"));
		} finally {
			server.stop(0);
		}
	}
}
