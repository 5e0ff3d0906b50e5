/*
 * Runs CommandHelper over real loopback sockets: a daemon thread accepts each connection and wraps
 * it in a new CommandHelper with a fresh Handler, while every test writes a raw HTTP request and
 * reads the reply until the server closes the connection. Handler turns command suffixes into
 * outcomes: an echo of parameter a as JSON, a license exception, an L2Exception, a runtime
 * exception, or null. The tests check how those outcomes map to status codes, how query and form
 * parameters are decoded, how headers that arrive late or in lower case are handled, and what a
 * CORS preflight allows. The single server socket is shared by all tests and closed once at the
 * end, which also ends the accept loop.
 */
package br.com.dorrenex.api.httpcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;

/** An agent as the agents build it: a BaseHttpHandler served by CommandHelper on a socket. */
public class CommandHelperTest {

	/**
	 * The command is matched with endsWith, so any path prefix before the name is ignored; PING
	 * matches none of these, so its PONG reply in statusCodes does not come from here.
	 */
	static class Handler extends BaseHttpHandler {
		@Override
		protected String callHandler(String command, Map<String, String> params) throws Exception {
			if (command.endsWith("l2sEcho")) return toJson(getString(params, "a"));
			if (command.endsWith("l2sLic")) throw new L2LicenseException("BALANCA");
			if (command.endsWith("l2sErr")) throw new L2Exception("dados invalidos");
			if (command.endsWith("l2sBoom")) throw new IllegalStateException("boom");
			// Unknown commands return null, which statusCodes expects to become a 400 that names
			// the command.
			return null;
		}
	}

	/**
	 * Shared by every test; bound once in start and closed in stop.
	 */
	private static ServerSocket server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getLocalPort; a backlog of 10
		// and loopback-only binding keep it local to the test.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		// When stop closes the socket, accept throws and the exception ends the loop silently; no
		// other exit exists.
		Thread t = new Thread(() -> {
			try {
				while (true) new CommandHelper(server.accept(), new Handler()).start();
			} catch (Exception closed) {
			}
		});
		// Daemon, so a thread left blocked in accept cannot keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	/** Sends the request in one write (the helper reads headers only while they are ready). */
	private static String call(String request) throws Exception {
		// readAllBytes returns only at end of stream, so each call depends on the helper closing
		// the connection after one reply; otherwise the test blocks.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = s.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String get(String path) throws Exception {
		// A minimal request: a Host header, then the blank line that ends the headers.
		return call("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
	}

	@Test
	public void statusCodes() throws Exception {
		String r = get("/agente/PING");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\r\n\r\nPONG"));
		r = get("/agente/l2sNaoExiste?a=1");
		assertTrue(r, r.startsWith("HTTP/1.1 400") && r.contains("l2sNaoExiste"));
		// A license exception is expected to give 403 with its message in the body.
		r = get("/agente/l2sLic");
		assertTrue(r, r.startsWith("HTTP/1.1 403") && r.contains("BALANCA"));
		r = get("/agente/l2sErr");
		assertTrue(r, r.startsWith("HTTP/1.1 400") && r.endsWith("dados invalidos"));
		// Any exception other than the two library types is expected to give 500 with its message
		// as the body.
		r = get("/agente/l2sBoom");
		assertTrue(r, r.startsWith("HTTP/1.1 500") && r.endsWith("boom"));
	}

	@Test
	public void parametersFromQueryAndFormPost() throws Exception {
		// Only a is echoed, so b checks that other parameters are ignored; %C3%A3 is the UTF-8
		// form of ã, + becomes a space and %26 a literal &, giving "São Paulo&".
		String r = get("/agente/l2sEcho?b=2&a=S%C3%A3o+Paulo%26");
		assertTrue(r, r.startsWith("HTTP/1.1 200"));
		assertTrue(r, r.endsWith("\"S\\u00e3o Paulo&\""));
		// x%3Dy decodes to x=y; the body is ASCII, so body.length() equals its byte count for
		// Content-Length.
		String body = "a=x%3Dy&c=3";
		r = call("POST /agente/l2sEcho HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
				+ "Content-Length: " + body.length() + "\r\n\r\n" + body);
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\"x=y\""));
	}

	/** Form posts as clients send them: headers after the request line's packet, lower-case names, a UTF-8 body. */
	@Test(timeout = 10000)
	public void formPostsAsClientsSendThem() throws Exception {
		String body = "a=x%3Dy";
		String headers = "Host: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n";
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			OutputStream out = s.getOutputStream();
			// The request line goes out alone and the rest follows 300 ms later, so the helper has
			// to wait for headers that are not yet ready when it starts reading.
			out.write("POST /agente/l2sEcho HTTP/1.1\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			Thread.sleep(300);
			out.write((headers + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
			String r = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\"x=y\""));
		}
		// toLowerCase touches only the header block, not the body; the header values are already
		// lower case or digits.
		String r = call("POST /agente/l2sEcho HTTP/1.1\r\n" + headers.toLowerCase() + body);
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\"x=y\""));
		// Content-Length 6 counts bytes: "a=S" is 3, ã is 2 in UTF-8 and o is 1, although the
		// string has 5 characters; a text/plain content type still yields form parameters.
		r = call("POST /agente/l2sEcho HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/plain;charset=UTF-8\r\nContent-Length: 6\r\n\r\na=S\u00e3o");
		assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("\"S\\u00e3o\""));
	}

	@Test
	public void preflightAllowsTheReferrerHeadersThatAreRead() throws Exception {
		String r = call("OPTIONS /agente/l2sEcho HTTP/1.1\r\nHost: localhost\r\nAccess-Control-Request-Headers: x-referrer\r\n\r\n");
		// Cuts out the single Access-Control-Allow-Headers line, up to its CRLF.
		String allow = r.substring(r.indexOf("Access-Control-Allow-Headers:"));
		allow = allow.substring(0, allow.indexOf("\r\n"));
		// Each spelling must be followed by a comma, so neither may be the last entry in the list.
		assertTrue(allow, allow.contains("X-Referrer,") && allow.contains("X-Referer,"));
		assertEquals("HTTP/1.1 200 OK", r.substring(0, r.indexOf("\r\n")));
	}
}
