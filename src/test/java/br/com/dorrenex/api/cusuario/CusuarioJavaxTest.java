/*
 * Drives MakerProxy, TimeControl and Info the way the host platform does, through HostServlet on
 * an embedded Jetty with WebrunHttpSessionListenerJavax receiving session events. Each test makes
 * cookie-keeping clients with browser(), logs them in under a system name of its own, then calls
 * one path per operation. ok asserts status 200 and returns the printed result, while get returns
 * the raw response for tests that check a status or send headers. All tests share the one server,
 * and forgetTrackedLogins empties MakerProxy.sessionsLogins before each test so that one test's
 * logins never reach the next.
 */
package br.com.dorrenex.api.cusuario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.utils.L2LicenseException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;

/**
 * Plays the host platform as it runs this part: a javax servlet container (Jetty) with the session
 * listener registered, a login that keeps the platform's HTMLInterface in the session, and the
 * cusuario calls made with the live request. No licence: the demo limits hold.
 */
public class CusuarioJavaxTest {

	private static Server server;
	private static String base;

	/** The host application: /login, then one cusuario call a path. */
	public static class HostServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String sys = req.getParameter("sys");
			Object out = null;
			try {
				// The action is the path info without its leading slash; an unknown path leaves
				// out as null, so the body reads "null".
				switch (req.getPathInfo().substring(1)) {
				case "login":
					HttpSession s = req.getSession(true);
					s.setAttribute("WFR" + sys, new HTMLInterface(WFRLoader.load(sys), req.getParameter("user"), req.getRemoteAddr()));
					out = s.getId();
					break;
				case "active":
					out = MakerProxy.activeUsers(sys).stream().map(m -> (String) m.get("login")).sorted().collect(Collectors.toList());
					break;
				case "logout":
					out = MakerProxy.logoutUser(req.getParameter("login"), sys);
					break;
				case "dup":
					// Prints whether this session's check logged out an earlier session with the
					// same login.
					out = MakerProxy.restrictDuplicatedLogins(req, sys);
					break;
				case "limit":
					// A missing or non-numeric n throws NumberFormatException, which ends in the
					// 400 branch.
					out = TimeControl.restrictUsersLimit(req, sys, Integer.parseInt(req.getParameter("n")));
					break;
				case "inactive":
					TimeControl.restrictUsersInactivityLimit(req, Integer.parseInt(req.getParameter("n")));
					// Prints the session timeout in seconds after the call, so n=120 reads back as
					// 120.
					out = req.getSession().getMaxInactiveInterval();
					break;
				case "time":
					out = TimeControl.restrictLoginTime(req, req.getParameter("init"), req.getParameter("finish"));
					break;
				case "ip":
					out = Info.getClientIP(req);
					break;
				}
				resp.getWriter().print(out);
			} catch (L2LicenseException e) {
				resp.setStatus(403);
				resp.getWriter().print(e.getMessage());
			} catch (Exception e) {
				resp.setStatus(400);
				resp.getWriter().print(e.getMessage());
			}
		}
	}

	/** A browser: keeps its own session cookie. */
	private static HttpClient browser() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/**
	 * Headers are name and value pairs, in the form HttpRequest.Builder.headers takes.
	 */
	private static HttpResponse<String> get(HttpClient b, String pathAndQuery, String... headers) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + pathAndQuery));
		if (headers.length > 0) {
			r.headers(headers);
		}
		return b.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String ok(HttpClient b, String pathAndQuery) throws Exception {
		HttpResponse<String> r = get(b, pathAndQuery);
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	@BeforeClass
	public static void startHost() throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addEventListener(new WebrunHttpSessionListenerJavax());
		ctx.addServlet(new ServletHolder(new HostServlet()), "/*");
		server.setHandler(ctx);
		server.start();
		// the sessions end when this host stops (the listener forgets them): later tests list no stale ones
		ctx.getSessionHandler().getSessionCache().setInvalidateOnShutdown(true);
		// The connector was bound to port 0, so its real port is known only after start.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopHost() throws Exception {
		server.stop();
	}

	@Before
	public void forgetTrackedLogins() {
		// sessionsLogins is static and outlives each test, so clearing it keeps earlier logins out
		// of this test's lists and counts.
		MakerProxy.sessionsLogins.clear();
	}

	@Test
	public void listsActiveUsersAndLogsOutByLoginAndBySessionId() throws Exception {
		HttpClient master = browser(), maker = browser(), bob = browser();
		ok(master, "/login?sys=ACT&user=master");
		ok(maker, "/login?sys=ACT&user=l2maker1");
		String bobSession = ok(bob, "/login?sys=ACT&user=bob");
		// Three sessions in ACT, printed in sorted order by the servlet.
		assertEquals("[bob, l2maker1, master]", ok(master, "/active?sys=ACT"));

		assertEquals("1", ok(maker, "/logout?sys=ACT&login=master"));
		assertEquals("[bob, l2maker1]", ok(maker, "/active?sys=ACT"));
		// ID: plus the session id printed at bob's login logs out his session without naming his
		// login.
		assertEquals("1", ok(maker, "/logout?sys=ACT&login=ID:" + bobSession));
		assertEquals("[l2maker1]", ok(maker, "/active?sys=ACT"));
	}

	/** Without a system (null): the users of every system, and a login is logged out of each. */
	@Test
	public void listsAndLogsOutWithoutASystem() throws Exception {
		HttpClient ana = browser(), bia = browser();
		ok(ana, "/login?sys=NS1&user=l2maker-ana");
		ok(ana, "/login?sys=NS2&user=l2maker-ana");
		ok(bia, "/login?sys=NS2&user=l2maker-bia");
		// Splitting on brackets, commas and spaces turns the printed list into its elements; for
		// example "[l2maker-ana, l2maker-ana, l2maker-bia]" gives an empty first element and then
		// the three logins, and the checks ignore the empty one.
		List<String> all = Arrays.asList(ok(ana, "/active").split("[\\[\\], ]+"));
		assertEquals(2, Collections.frequency(all, "l2maker-ana"));
		assertTrue(all.contains("l2maker-bia"));
		// With no system the login is logged out of each system, so ana's two sessions count 2.
		assertEquals("2", ok(ana, "/logout?login=l2maker-ana"));
		all = Arrays.asList(ok(ana, "/active").split("[\\[\\], ]+"));
		assertTrue(!all.contains("l2maker-ana") && all.contains("l2maker-bia"));
	}

	/** The time window runs from yesterday 23:00 to tomorrow 01:00 (the hours roll over), so it holds now at any hour. */
	@Test
	public void demoLimitsRefuseWithoutLicence() throws Exception {
		HttpClient b = browser();
		ok(b, "/login?sys=DEMO&user=bob");
		for (String call : new String[] { "/logout?sys=DEMO&login=bob", "/limit?sys=DEMO&n=6", "/inactive?n=181",
				"/time?sys=DEMO&init=-1:00&finish=25:00" }) {
			HttpResponse<String> r = get(b, call);
			assertEquals(call + ": " + r.body(), 403, r.statusCode());
			assertTrue(r.body(), r.body().contains("CUSUARIO"));
		}
		// bob is still listed, so the refused logout changed nothing.
		assertEquals("[bob]", ok(b, "/active?sys=DEMO"));
	}

	@Test
	public void duplicatedLoginLogsOutTheEarlierSession() throws Exception {
		HttpClient first = browser(), second = browser();
		ok(first, "/login?sys=DUP&user=carol");
		ok(second, "/login?sys=DUP&user=carol");
		// The earlier session's check prints false and the later one's prints true, leaving a
		// single carol in the list.
		assertEquals("false", ok(first, "/dup?sys=DUP"));
		assertEquals("true", ok(second, "/dup?sys=DUP"));
		assertEquals("[carol]", ok(second, "/active?sys=DUP"));
	}

	@Test
	public void usersLimitLogsOutTheOldest() throws Exception {
		HttpClient u1 = browser(), u2 = browser();
		ok(u1, "/login?sys=LIM&user=u1");
		ok(u2, "/login?sys=LIM&user=u2");
		// With a limit of 1 and two users, u1's call prints false and u2's prints true, which
		// leaves only u2; a system with no sessions prints false.
		assertEquals("false", ok(u1, "/limit?sys=LIM&n=1"));
		assertEquals("true", ok(u2, "/limit?sys=LIM&n=1"));
		assertEquals("[u2]", ok(u2, "/active?sys=LIM"));
		assertEquals("false", ok(u2, "/limit?sys=NOSUCHSYSTEM&n=1"));
	}

	@Test
	public void usersLimitKeepsTheRequestingSession() throws Exception {
		HttpClient u1 = browser(), u2 = browser();
		ok(u1, "/login?sys=LIK&user=u1");
		ok(u2, "/login?sys=LIK&user=u2");
		// At a limit of 5 neither call logs anyone out; lowering it to 1 from u1's request keeps
		// u1 and drops u2.
		assertEquals("false", ok(u1, "/limit?sys=LIK&n=5"));
		assertEquals("false", ok(u2, "/limit?sys=LIK&n=5"));
		assertEquals("true", ok(u1, "/limit?sys=LIK&n=1"));
		assertEquals("[u1]", ok(u1, "/active?sys=LIK"));
	}

	@Test
	public void inactivityLimitSetsTheSessionTimeout() throws Exception {
		HttpClient b = browser();
		ok(b, "/login?sys=INA&user=dan");
		assertEquals("120", ok(b, "/inactive?n=120"));
	}

	@Test
	public void loginTimeWindow() throws Exception {
		LocalTime now = LocalTime.now();
		// Skipped near midnight, where now minus or plus 30 minutes would wrap past 00:00 and the
		// HH:mm window would no longer contain now.
		Assume.assumeTrue(now.isAfter(LocalTime.of(0, 40)) && now.isBefore(LocalTime.of(23, 20)));
		DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
		HttpClient b = browser();
		ok(b, "/login?sys=TIM&user=eve");
		assertEquals("true", ok(b, "/time?init=" + now.minusMinutes(30).format(hm) + "&finish=" + now.plusMinutes(30).format(hm)));
		// A window that starts 10 minutes from now has not opened yet, so the call fails with 400
		// and the message the next assert looks for.
		HttpResponse<String> late = get(b, "/time?init=" + now.plusMinutes(10).format(hm) + "&finish=" + now.plusMinutes(20).format(hm));
		assertEquals(400, late.statusCode());
		assertTrue(late.body(), late.body().contains("antes do hor"));
	}

	@Test
	public void clientIpPrefersTheProxyHeader() throws Exception {
		HttpClient b = browser();
		assertEquals("127.0.0.1", ok(b, "/ip"));
		// The x-forwarded-for header takes precedence over the socket's remote address; get is
		// used because ok sends no headers.
		assertEquals("203.0.113.7", get(b, "/ip", "x-forwarded-for", "203.0.113.7").body());
	}
}
