/*
 * Exercises HttpRequest against JDK HttpServer instances bound to the loopback address on a free
 * port. The first case sends a multipart POST that is echoed back, with its content type changed
 * from form-data to mixed so the client parses the answer as multipart. The second case is a 200
 * answer whose handler throws after writing part of the body. The third checks URL form encoding
 * without a server. Each server is stopped in finally.
 */
package br.com.dorrenex.api.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A multipart POST through HttpRequest to a loopback server that echoes the body as a multipart answer. */
public class HttpRequestTest {

	@Test
	public void multipartRoundTrip() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			// Only the type name is changed, so the boundary from the request's Content-Type still
			// splits the echoed body.
			ex.getResponseHeaders().set("Content-Type", ex.getRequestHeaders().getFirst("Content-Type").replace("form-data", "mixed"));
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// The file bytes include CRLF and a line starting with --, and they must still come
			// back byte for byte.
			byte[] file = "linha 1\r\n--linha 2\r\n".getBytes(StandardCharsets.UTF_8);
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("campo", "ação");
			// A file part is given as a list of file name, content type and bytes. A plain string
			// value becomes a field part.
			values.put("arquivo", Arrays.asList("nota.txt", "text/plain", file));
			HttpRequest http = new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", "POST");
			http.setMultipart(values);

			assertTrue(http.execute());
			assertTrue(http.isMultipartResponse());
			// Each part is a list of name, file name, content type and body bytes. A plain field
			// has a null file name, and parts keep the insertion order of the LinkedHashMap.
			List<List<Object>> parts = http.getParts();
			assertEquals(2, parts.size());
			assertEquals(Arrays.asList("campo", null), parts.get(0).subList(0, 2));
			assertEquals("ação", new String((byte[]) parts.get(0).get(3), StandardCharsets.UTF_8));
			assertEquals(Arrays.asList("arquivo", "nota.txt", "text/plain"), parts.get(1).subList(0, 3));
			assertArrayEquals(file, (byte[]) parts.get(1).get(3));
		} finally {
			server.stop(0);
		}
	}

	/** A 2xx answer whose body breaks off is no success. */
	@Test
	public void brokenBodyFails() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/pdf", ex -> {
			// A length of 0 makes HttpServer use chunked transfer. The handler then throws, so the
			// body never gets its final chunk, and execute must return false despite the 200
			// status.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("%PDF-1.4".getBytes(StandardCharsets.UTF_8));
			ex.getResponseBody().flush();
			throw new RuntimeException("connection dropped");
		});
		server.start();
		try {
			assertFalse("execute reported success", new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/pdf", "GET").execute());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void formEncoding() throws Exception {
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "client_credentials");
		form.put("scope", "cobranca boleto+pix");
		// Spaces are encoded as %20 and plus signs as %2B, and every pair, the last one included,
		// ends with &.
		assertEquals("grant_type=client_credentials&scope=cobranca%20boleto%2Bpix&",
				new String(HttpRequest.wwwFormUrlEncoded(form), StandardCharsets.UTF_8));
	}
}
