/*
 * Shared static helpers for managing logged-in web users across the HTTP sessions that
 * WebrunHttpSessionListener tracks. They list authenticated users, end sessions by login or by
 * session id, convert time values, and keep the sessionsLogins registry that both
 * restrictDuplicatedLogins and TimeControl lock and edit. killSession is the single path for
 * ending a wrapped session. Several entry points call Authorization.checkAuth when an input passes
 * a fixed threshold.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpSessionIntf;
import br.com.dorrenex.api.utils.http.ServletFactory;
import br.com.dorrenex.api.utils.http.ServletIntf;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wfr.com.WFRAccessUser;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;

public abstract class MakerProxy {
	/**
	 * Counts logoutSession calls. Calls 10, 20, 30 and so on run Authorization.checkAuth.
	 */
	private static int hitCount = 0;

	/**
	 * Ends a wrapped session and swallows every exception, so callers looping over many sessions
	 * keep going. If the interface reference has been cleared, get() returns null and the outer
	 * catch absorbs the resulting exception.
	 */
	protected final static void killSession(SessionInstance s) {
		if (s != null) {
			try {
				HttpSessionIntf sess = s.sessionRef.get();
				
				if (sess != null) {
					// Has its own try so that a session already invalidated by the container does
					// not stop the interface from being reset and disconnected below.
					try {sess.removeAttribute(s.attName);} catch (Exception ignore) {;}
				}
				
				s.htmlInterfaceRef.get().getData().setUser(WFRAccessUser.ANONYMOUS_USER);
				s.htmlInterfaceRef.get().disconnect();
				
			} catch (Exception ignore) {
				;
			}
		}
	}

	/**
	 * Formats only the time of day on a 24-hour clock, for example 14:05:00. A new formatter is
	 * built on each call.
	 */
	protected static String getHora(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(d);
	}

	/**
	 * Turns a Date, a whole hour, or an "H" or "H:mm" text into a Date for today at that time,
	 * with seconds set to zero. For example, 17 gives today at 17:00:00 and "8:30" gives today at
	 * 08:30:00. A Date is returned as is. Text that is not numeric, including null (read as
	 * "null"), throws NumberFormatException.
	 */
	protected static Date getDate(Object time) {
		if (time instanceof Date) {
			return (Date) time;

		} else if (time instanceof Number) {
			int hora = ((Number) time).intValue();
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, hora);
			return calendar.getTime();

		} else {
			// Any other object is parsed by its string form; a missing minutes part defaults to 0.
			String[] arr = String.valueOf(time).split(":");
			int hora = Integer.parseInt(arr[0]);
			int min = arr.length > 1 ? Integer.parseInt(arr[1]) : 0;
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, min);
			calendar.set(Calendar.HOUR_OF_DAY, hora);
			return calendar.getTime();
		}
	}

	/****************************************************************/
	/***************** MANAGEMENT WEB USERS METHODS *****************/
	/****************************************************************/

	final protected static String COMPILE_DATE = "2026-06-03";
	/**
	 * Name of this API, passed to Authorization.checkAuth together with COMPILE_DATE.
	 */
	final protected static String API_NOME = "CUSUARIO";
	final public static String VERSION_NUMBER = "3.0.13";

	/**
	 * Builds one map per authenticated interface in the tracked sessions, limited to sysName when
	 * it is non-null. An entry is skipped if its interface has no user or its HTTP session has
	 * already been collected.
	 */
	public static List<Map<String, Object>> activeUsers(String sysName) throws Exception {
		List<Map<String, Object>> out = new ArrayList<>();
		List<SessionInstance> sessions = WebrunHttpSessionListener.getSessions(sysName);
		for (int i = sessions.size() - 1; i >= 0; i--) {
			SessionInstance si = sessions.get(i);
			HTMLInterface htmlInterface = si.htmlInterfaceRef.get();

			if (htmlInterface != null && htmlInterface.isAuthenticated() && (htmlInterface.getUser() != null) && (sysName == null || sysName.equals(htmlInterface.getSystem().getRealCode()))) {
				HttpSessionIntf session = si.sessionRef.get();

				if (session != null) {
					// The keys are case-insensitive, so "LOGIN" and "login" find the same value.
					Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					map.put("login", htmlInterface.getUser());
					map.put("internal", htmlInterface.isInternal());
					map.put("manager", htmlInterface.isManager());
					map.put("root_manager", htmlInterface.isRootManager());
					map.put("development_mode", htmlInterface.isDevelopmentMode());
					map.put("remote_host", htmlInterface.getRemoteHost());
					map.put("remote_address", htmlInterface.getRemoteAddress());
					// A null access value becomes an empty string, not null.
					map.put("access", htmlInterface.getAccess() == null ? "" : htmlInterface.getAccess().toString());
					map.put("session_id", session.getId());
					map.put("session_created_at", new Date(session.getCreationTime()));
					map.put("session_last_access", new Date(session.getLastAccessedTime()));
					map.put("session_max_inactive_interval", session.getMaxInactiveInterval());
					out.add(map);
				}
			}
		}
		return out;
	}

	/**
	 * Matches the login in every system.
	 */
	public static int logoutUser(String login) throws Exception {
		return logoutUser(login, null);
	}
	
	/**
	 * A login of the form "ID:xyz" is treated as session id xyz, and that session is invalidated
	 * in whatever system it belongs to. Otherwise, every authenticated session whose user equals
	 * the login exactly (case-sensitive) is ended through killSession. Returns the number of
	 * sessions ended, or 0 for a null login.
	 */
	public static int logoutUser(String login, String sysName) throws Exception {
		if (login == null) { return 0; }

		if (login.startsWith("ID:")) {
			return logoutSession(login.substring(3));
		}

		// The "master" exemption ignores case, but the "l2maker" prefix test is case-sensitive.
		if (!login.startsWith("l2maker") && !"master".equalsIgnoreCase(login)) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"A versão de demonstração só encerra a sessão do usuário 'master' ou prefixados com 'l2maker'.");
		}

		int c = 0;
		List<SessionInstance> sessions = WebrunHttpSessionListener.getSessions(sysName);
		// Only entries whose HTTP session is still reachable are ended and counted.
		for (int i = sessions.size() - 1; i >= 0; i--) {
			SessionInstance si = sessions.get(i);
			HTMLInterface htmlInterface = si.htmlInterfaceRef.get();

			if (htmlInterface != null && htmlInterface.isAuthenticated() && (htmlInterface.getUser() != null) && (htmlInterface.getUser().equals(login)) && (sysName == null || sysName.equals(htmlInterface.getSystem().getRealCode()))) {
				HttpSessionIntf session = si.sessionRef.get();
				if (session != null) {
					killSession(si);
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * Invalidates each tracked session whose id matches. A failure from invalidate is printed, but
	 * that session is still counted in the result.
	 */
	private static int logoutSession(String sessionId) throws Exception {
		hitCount++;
		if ((hitCount % 10) == 0) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"A versão de demonstração só encerra algumas sessões de usuários.");
		}

		int c = 0;
		List<HttpSessionIntf> sessions = WebrunHttpSessionListener.getSessions();
		for (int i = sessions.size() - 1; i >= 0; i--) {
			HttpSessionIntf session = sessions.get(i);
			if (sessionId.equals(session.getId())) {
				try {session.invalidate();} 
				catch (Exception e) {e.printStackTrace();}
				c++;
			}
		}
		return c;
	}

	/****************************************************************/
	/**************** ENDFINE MANAGEMENT WEB USERS ******************/
	/****************************************************************/

	protected final static List<SessionInstance> sessionsLogins = Collections.synchronizedList(new ArrayList<>());

	public static boolean restrictDuplicatedLogins(Object oRequest) throws Exception {
		return restrictDuplicatedLogins(oRequest, null);
	}

	/**
	 * Adds the current request's session to sessionsLogins and ends every other registered session
	 * with the same login, limited to sysName when given (compared ignoring case). Returns true
	 * only if at least one still-live session was ended. Returns false with no changes when the
	 * system cannot be loaded.
	 */
	public static boolean restrictDuplicatedLogins(Object oRequest, String sysName) throws Exception {
		if (sessionsLogins.size() > 5) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"A versão de demonstração só aceita até 05 (cinco) sessões.");
		}
		// An empty name is treated as null. That means the system check uses the request's "sys"
		// parameter and matching covers every system.
		if (StrUtils.isNullOrEmpty(sysName)) {
			sysName = null;
		}

		ServletIntf request = ServletFactory.get(oRequest);
		if (WFRLoader.getSystem(sysName == null ? request.getParameter("sys") : sysName) == null) {
			return false;
		}

		boolean ret = false;
		// SessionInstance equality compares HTTP sessions, so this new wrapper matches the entry
		// registered for the same session.
		SessionInstance session = SessionInstance.get(request);
		HTMLInterface htmlInterface = session.htmlInterfaceRef.get();
		if (htmlInterface != null) {
			String login = htmlInterface.getUser();

			// The synchronized list locks each single call only. The whole scan and its removals
			// need the list's monitor, which is the same lock TimeControl takes.
			synchronized (sessionsLogins) {
			// Walks backwards so remove(i) does not shift entries that have not been visited yet.
			for (int i = sessionsLogins.size() - 1; i >= 0; i--) {
				SessionInstance si = sessionsLogins.get(i);
				if (!session.equals(si)) {
					HTMLInterface slHtmlInterface = si.htmlInterfaceRef.get();
					if (slHtmlInterface != null && slHtmlInterface.isAuthenticated() && (slHtmlInterface.getUser() != null) && (slHtmlInterface.getUser().equals(login))
							&& (sysName == null || sysName.equalsIgnoreCase(slHtmlInterface.getSystem().getRealCode()))) {
						if (si.sessionRef.get() != null) {
							killSession(si);
							ret = true;
						}
						// The entry is dropped even when its HTTP session is already gone.
						sessionsLogins.remove(i);
					}
				}
			}

			if (!sessionsLogins.contains(session)) {
				sessionsLogins.add(session);
			}
			}
		}
		return ret;
	}

}
