/*
 * Runs certificate-backed connectors against one HTTPS server that demands a client certificate
 * from the shared TestPki CA. The server answers with a SOAP envelope reporting the client
 * principal, the request Content-Type and the body length in characters, so each test reads what
 * was sent from the reply. start issues the client key pair and certificate used by most tests and
 * points the JVM trust store at the CA; stop restores it. The tests cover SOAP 1.1 and 1.2, a
 * choice of trust store, a PEM socket factory, callServer, and refusal of a connector without a
 * certificate.
 */
package br.com.dorrenex.api.icp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

/** A server that demands a client certificate: the connectors present theirs, or are refused. */
public class MutualTlsTest {
	/**
	 * All static fields are set once in start and shared read-only by the tests.
	 */
	static TestPki pki;
	static HttpsServer server;
	static String url;
	static KeyPair keys;
	static X509Certificate c;
	/**
	 * The JVM trust store settings from before start, given back in stop.
	 */
	static String[] old;

	@BeforeClass
	public static void start() throws Exception {
		pki = new TestPki();
		keys = TestPki.keys();
		// The subject is written C first; the principal name seen by the server lists the RDNs in
		// reverse.
		c = pki.issue(keys, "C=BR,CN=EMPRESA TESTE LTDA:11222333000181");
		server = pki.https("127.0.0.1", 0, true, ex -> {
			String who = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
			// tam is body.length() in characters, not bytes.
			String body = StrUtils.getString(ex.getRequestBody(), "UTF-8");
			byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<resp><cliente>" + who + "</cliente><tipo>" + ex.getRequestHeaders().getFirst("Content-Type")
					+ "</tipo><tam>" + body.length() + "</tam></resp></soap:Body></soap:Envelope>").getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		// localhost is one of the names in the server certificate, so hostname verification
		// passes.
		url = "https://localhost:" + server.getAddress().getPort() + "/ws";
		// connectors without a trust store of their own check the server against the JVM's
		old = TestPki.trustJvmIn(pki.trustStore("t").getPath(), "t", "JKS");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		TestPki.trustJvmIn(old[0], old[1], old[2]);
	}

	@Test
	public void soapCallsPresentTheA1() throws Exception {
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "s").getPath(), "s");
		cert.setTrustStore(pki.trustStore("t").getPath(), "t");
		String r11 = cert.postSOAP11(url, "<a/>", "UTF-8", "resp", "urn:acao");
		// getName renders the RDNs in reverse encoded order, hence CN before C=BR.
		assertTrue(r11, r11.contains("<cliente>CN=EMPRESA TESTE LTDA:11222333000181,C=BR</cliente>"));
		assertTrue(r11, r11.contains("<tipo>text/xml</tipo>"));
		String r12 = cert.callService(url, null, "<x/>", "UTF-8", "1.2", "urn:acao");
		// SOAP 1.2 is expected to carry the action as a parameter of the application/soap+xml
		// content type.
		assertTrue(r12, r12.contains("<tipo>application/soap+xml;charset=UTF-8;action=\"urn:acao\"</tipo>"));
	}

	@Test
	public void soapCallLeavesUnsafeRenegotiationOff() throws Exception {
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "s").getPath(), "s");
		cert.setTrustStore(pki.trustStore("t").getPath(), "t");
		cert.postSOAP11(url, "<a/>", "UTF-8", "resp", "urn:acao");
		// Boolean.getBoolean reads the system property; the call must not leave it set to true.
		assertFalse(Boolean.getBoolean("sun.security.ssl.allowUnsafeRenegotiation"));
	}

	@Test(expected = javax.net.ssl.SSLHandshakeException.class)
	public void icpBrasilTrustStoreRefusesAServerOutsideIt() throws Exception {
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "s").getPath(), "s");
		// The ICP-Brasil trust store does not hold the test CA, so the handshake is expected to
		// fail.
		cert.setTrustStore(X509Cert.ICPBR_TRUSTSTORE, null);
		cert.postSOAP11(url, "<a/>", "UTF-8", "resp", "urn:acao");
	}

	@Test
	public void pemCertificatePresentsItselfThroughTheSocketFactory() throws Exception {
		X509CertPEM cert = new X509CertPEM(TestPki.pem("PRIVATE KEY", keys.getPrivate().getEncoded()),
				TestPki.pem("CERTIFICATE", c.getEncoded()), null);
		HttpRequest req = new HttpRequest(url, "POST", null, "{}".getBytes());
		// The PEM key and certificate are presented only through the socket factory passed to
		// execute.
		assertTrue(req.execute(cert.getSSLSocketFactory()));
		assertTrue(req.getStringResponse(), req.getStringResponse().contains("EMPRESA TESTE LTDA:11222333000181"));
	}

	@Test
	public void callServerSendsMethodHeadersAndBody() throws Exception {
		X509CertA1 cert = new X509CertA1(pki.pkcs12(keys, c, "s").getPath(), "s");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		HttpURLConnection conn = cert.callServer(url, "POST", headers, "{\"a\":1}", false);
		assertEquals(200, conn.getResponseCode());
		String r = StrUtils.getString(conn.getInputStream(), "UTF-8");
		// {"a":1} is 7 characters, matching tam.
		assertTrue(r, r.contains("<tipo>application/json</tipo><tam>7</tam>"));
	}

	@Test
	public void connectorWithoutCertificateIsRefused() throws Exception {
		// The context has trust managers for the CA but no key managers, so the server is trusted
		// yet no client certificate can be presented.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		java.security.KeyStore ts = java.security.KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("ca", pki.ca);
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		try {
			String r = new X509CertWSSE("usuario", "senha").callService(url, null, "<x/>", "UTF-8", "1.1", "urn:acao");
			// fail throws an AssertionError, which the IOException catch below does not swallow.
			fail("respondeu sem certificado: " + r);
		} catch (java.io.IOException expected) {
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}
}
