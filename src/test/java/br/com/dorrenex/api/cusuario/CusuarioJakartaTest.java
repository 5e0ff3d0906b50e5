/*
 * Runs the host flow on an embedded Tomcat with WebrunHttpSessionListenerJakarta registered, so
 * MakerProxy sees sessions that a jakarta container creates. Class setup starts Tomcat on a free
 * loopback port and keeps its base URL. The single test drives HostServlet through two
 * cookie-keeping HttpClients, and each client holds its own session.
 */
package br.com.dorrenex.api.cusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;

/** The same host on a jakarta servlet container (Tomcat) with the jakarta session listener. */
public class CusuarioJakartaTest {

	private static Tomcat tomcat;
	/**
	 * Set only once Tomcat has started, from the port it actually bound.
	 */
	private static String base;

	/**
	 * Picks its action from the end of the request URI: /login stores an HTMLInterface under "WFR"
	 * plus sys and prints the session id, /active prints the sorted logins, and any other path
	 * logs out. Any failure prints its message with status 400, and get turns that into a failed
	 * assertion that shows the body.
	 */
	public static class HostServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String sys = req.getParameter("sys");
			try {
				if (req.getRequestURI().endsWith("/login")) {
					HttpSession s = req.getSession(true);
					s.setAttribute("WFR" + sys, new HTMLInterface(WFRLoader.load(sys), req.getParameter("user"), req.getRemoteAddr()));
					resp.getWriter().print(s.getId());
				} else if (req.getRequestURI().endsWith("/active")) {
					// The logins are sorted so the printed List reads the same whatever order
					// MakerProxy returns them in.
					resp.getWriter().print(MakerProxy.activeUsers(sys).stream().map(m -> (String) m.get("login")).sorted().collect(Collectors.toList()));
				} else {
					// Every path other than /login and /active lands here, so /logout prints the
					// count that MakerProxy.logoutUser returns.
					resp.getWriter().print(MakerProxy.logoutUser(req.getParameter("login"), sys));
				}
			} catch (Exception e) {
				resp.setStatus(400);
				resp.getWriter().print(e.getMessage());
			}
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		Connector connector = tomcat.getConnector();
		// Port 0 asks the system for a free port, which is read back after start.
		connector.setPort(0);
		connector.setProperty("address", "127.0.0.1");
		// The empty path mounts the context at the root, and the null docBase gives it no
		// directory of static files.
		Context ctx = tomcat.addContext("", null);
		ctx.addApplicationListener(WebrunHttpSessionListenerJakarta.class.getName());
		Tomcat.addServlet(ctx, "host", new HostServlet());
		ctx.addServletMappingDecoded("/*", "host");
		tomcat.start();
		// getLocalPort gives the bound port only after start, so base is built last.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String get(HttpClient b, String pathAndQuery) throws Exception {
		HttpResponse<String> r = b.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
		// The body is the failure message, so a 400 shows the exception text.
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	@Test
	public void listsAndLogsOutJakartaSessions() throws Exception {
		HttpClient a = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpClient b = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		get(a, "/login?sys=JAK&user=master");
		String other = get(b, "/login?sys=JAK&user=zoe");
		assertEquals("[master, zoe]", get(a, "/active?sys=JAK"));
		assertTrue(get(a, "/active").contains("zoe")); // no system: every system's users
		// A login of the form ID: plus a session id logs out that session rather than a login
		// name, and 1 is the number logged out.
		assertEquals("1", get(a, "/logout?sys=JAK&login=ID:" + other));
		assertEquals("1", get(a, "/logout?sys=JAK&login=master"));
		// Both JAK sessions are gone, and /active still answers 200 because it reads no session of
		// its own.
		assertEquals("[]", get(b, "/active?sys=JAK"));
	}
}
