/*
 * Tracks every HTTP session the container reports, through the Jakarta and javax listener
 * subclasses, using weak references in one shared list. Readers work on a copied snapshot. They
 * get either plain session wrappers or one SessionInstance per system interface stored in each
 * live session.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.http.HttpSessionFactory;
import br.com.dorrenex.api.utils.http.HttpSessionIntf;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class WebrunHttpSessionListener {
	
	/**
	 * Weak references let ended sessions be collected. All access goes through this list's
	 * monitor.
	 */
	private static final List<WeakReference<Object>> sessions = new ArrayList<>();

	/**
	 * Returns one SessionInstance for each live session and system: only sysName when given,
	 * otherwise every system named by a "WFR" attribute. Sessions holding no interface for a
	 * system are skipped.
	 */
	public static List<SessionInstance> getSessions(String sysName) {
		List<SessionInstance> pendings = new ArrayList<>();
		Iterator<WeakReference<Object>> it = snapshot().iterator();
		while (it.hasNext()) { 
			WeakReference<Object> ref = it.next();
			Object session = ref.get();
			
			if (session != null) {
				HttpSessionIntf httpSession = HttpSessionFactory.get(session);
				// no system: every system the session holds an interface object of
				for (String sys : sysName != null ? Collections.singletonList(sysName) : systems(session, httpSession.isJakarta())) {
					SessionInstance genericSession = SessionInstance.get(httpSession, sys);
					if (genericSession != null) {
						pendings.add(genericSession);
					}
				}
			}
		}
		return pendings;
	}

	/** The systems of the session's "WFR" + system attributes. */
	private static List<String> systems(Object session, boolean jakarta) {
		List<String> systems = new ArrayList<>();
		for (String name : Collections.list(jakarta ? ((jakarta.servlet.http.HttpSession) session).getAttributeNames() : ((javax.servlet.http.HttpSession) session).getAttributeNames())) {
			if (name.startsWith("WFR")) {
				systems.add(name.substring(3));
			}
		}
		return systems;
	}
	
	/**
	 * Wraps every session that is still reachable, whatever its systems.
	 */
	public static List<HttpSessionIntf> getSessions() {
		List<HttpSessionIntf> pendings = new ArrayList<>();
		Iterator<WeakReference<Object>> it = snapshot().iterator();
		while (it.hasNext()) { 
			WeakReference<Object> ref = it.next();
			Object session = ref.get();
			
			if (session != null) {
				pendings.add(HttpSessionFactory.get(session));
			}
		}
		return pendings;
	}
	
	protected void addSession(Object session) {
		WeakReference<Object> ref = new WeakReference<Object>(session);
		synchronized (sessions) {
			sessions.add(ref);
		}
	}
	
	/**
	 * Copies the list under the lock so callers can iterate without holding it while sessions are
	 * added or removed.
	 */
	private static List<WeakReference<Object>> snapshot() {
		synchronized (sessions) {
			return new ArrayList<>(sessions);
		}
	}
	
	/**
	 * Removes each reference whose session equals the destroyed one. References whose session was
	 * already collected stay in the list, and readers skip them.
	 */
	protected void removeSession(Object session) {
		WeakReference<Object>[] arrSessions = snapshot().toArray(new WeakReference[0]);
		for (WeakReference<Object> ref : arrSessions) {
			Object s = ref.get();
			
			if (s != null && s.equals(session)) {
				synchronized (sessions) {
					sessions.remove(ref);
				}
			}
		}
	}
	
	
}
