package br.com.dorrenex.api.httpsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import br.com.dorrenex.api.icp.TestPki;

/**
 * call2 (the chat gateways' client) against a loopback HTTPS server on port 443 (127.0.0.2:
 * 127.0.0.1:443 is left to the stand-ins) answering a chunked body; callHC and callNT against one on a free port.
 */
public class HTTPSClientTest {

	@Test
	@SuppressWarnings("unchecked")
	public void call2ReadsAChunkedReplyAndTheStatus() throws Exception {
		TestPki pki = new TestPki();
		SSLServerSocket ss;
		try {
			ss = (SSLServerSocket) pki.serverContext("127.0.0.2").getServerSocketFactory().createServerSocket(443, 1,
					InetAddress.getByName("127.0.0.2"));
		} catch (java.net.BindException e) {
			// assumeNoException throws, so the test is reported as skipped; the unreachable return
			// only satisfies definite assignment of ss.
			assumeNoException("port 443 not free", e);
			return;
		}
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				StringBuilder req = new StringBuilder();
				// Reads one byte at a time until the blank line, so nothing past the headers is
				// consumed here.
				while (!req.toString().endsWith("\r\n\r\n"))
					req.append((char) in.read());
				// Drains the two body bytes the client sends before the reply is written.
				for (int i = 0; i < 2; i++) // the body: "{}"
					in.read();
				// For this call the request line is "POST /api/v1/msg?x=1 HTTP/1.1", 29 characters
				// long.
				String line = req.substring(0, req.indexOf("\r\n"));
				OutputStream os = s.getOutputStream();
				// First chunk: 9 bytes, {"eco":"P. Second: line.length()+1 = 30 (hex 1e) with a
				// ;x=y extension the client must ignore, holding the remaining 28 characters plus
				// "}. A zero chunk with a trailer header ends the body.
				os.write(("HTTP/1.1 201 Created\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ "9\r\n{\"eco\":\"P\r\n" + Integer.toHexString(line.length() + 1) + ";x=y\r\n" + line.substring(1) + "\"}\r\n"
						+ "0\r\nX-Trailer: 1\r\n\r\n").getBytes("UTF-8"));
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		String[] old = TestPki.trustJvmIn(pki.trustStore("t").getPath(), "t", "JKS");
		try {
			// call2 returns the body text in r[0] and a header map in r[1], where HTTP_STATUS
			// holds the status code and reason phrase.
			Object[] r = HTTPSClient.call2("127.0.0.2", "POST", "/api/v1/msg?x=1", null, "{}".getBytes());
			assertEquals("{\"eco\":\"POST /api/v1/msg?x=1 HTTP/1.1\"}", r[0]);
			assertEquals("201 Created", ((Map<String, String>) r[1]).get("HTTP_STATUS"));
		} finally {
			ss.close();
			TestPki.trustJvmIn(old[0], old[1], old[2]);
		}
	}

	@Test
	public void call2ReadsALowerCaseLengthAndAMultibyteBody() throws Exception {
		TestPki pki = new TestPki();
		SSLServerSocket ss;
		try {
			ss = (SSLServerSocket) pki.serverContext("127.0.0.2").getServerSocketFactory().createServerSocket(443, 1,
					InetAddress.getByName("127.0.0.2"));
		} catch (java.net.BindException e) {
			assumeNoException("port 443 not free", e);
			return;
		}
		// 511 ASCII bytes, then "ção": the "ç" straddles the client's 512-byte reads
		String body = new String(new char[511]).replace('\0', 'a') + "\u00e7\u00e3o";
		// The body is 516 bytes (511 + 2 for ç + 2 for ã + 1 for o) but 514 characters, and it is
		// declared with lower-case header names; equality with body needs the bytes joined before
		// decoding.
		Thread t = new Thread(() -> {
			try (Socket s = ss.accept()) {
				InputStream in = s.getInputStream();
				StringBuilder req = new StringBuilder();
				while (!req.toString().endsWith("\r\n\r\n"))
					req.append((char) in.read());
				byte[] b = body.getBytes("UTF-8");
				OutputStream os = s.getOutputStream();
				os.write(("HTTP/1.1 200 OK\r\ncontent-type: text/plain; charset=UTF-8\r\ncontent-length: " + b.length + "\r\n\r\n").getBytes("UTF-8"));
				os.write(b);
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		String[] old = TestPki.trustJvmIn(pki.trustStore("t").getPath(), "t", "JKS");
		try {
			Object[] r = HTTPSClient.call2("127.0.0.2", "GET", "/api/v1/msg", null, null);
			assertEquals(body, r[0]);
		} finally {
			ss.close();
			TestPki.trustJvmIn(old[0], old[1], old[2]);
		}
	}

	@Test
	public void callHCSendsTheRequestHeaders() throws Exception {
		TestPki pki = new TestPki();
		// The handler echoes the Authorization header; String.valueOf turns a missing header into
		// "null", so the assertion fails visibly instead of throwing.
		HttpsServer server = pki.https("127.0.0.2", 0, false, ex -> {
			byte[] b = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		String[] old = TestPki.trustJvmIn(pki.trustStore("t").getPath(), "t", "JKS");
		try {
			assertEquals("Bearer t", HTTPSClient.callHC("127.0.0.2:" + server.getAddress().getPort(), "GET", "/api/v1/msg",
					Collections.singletonMap("Authorization", "Bearer t"), null));
		} finally {
			server.stop(0);
			TestPki.trustJvmIn(old[0], old[1], old[2]);
		}
	}

	@Test
	public void callNTReadsTheBodyInItsDeclaredCharset() throws Exception {
		TestPki pki = new TestPki();
		HttpsServer server = pki.https("127.0.0.2", 0, false, ex -> {
			// ISO-8859-1 gives one byte per character, 7 bytes here against 9 in UTF-8, so
			// decoding in any other charset breaks the assertion.
			byte[] b = "cota\u00e7\u00e3o".getBytes("ISO-8859-1");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		// the JVM's default factory is made once, so the trust store property may come too late for it
		javax.net.ssl.SSLSocketFactory old = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		// The server context's trust managers hold the test CA, so its socket factory can serve as
		// a client factory that trusts the server.
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(pki.serverContext("127.0.0.2").getSocketFactory());
		try {
			assertEquals("cota\u00e7\u00e3o", HTTPSClient.callNT("127.0.0.2:" + server.getAddress().getPort(), "GET", "/api/v1/msg",
					Collections.<String, String>emptyMap(), null));
		} finally {
			server.stop(0);
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(old);
		}
	}
}
