/*
 * Per-request access rules built on MakerProxy. It caps the number of concurrent sessions using
 * the shared sessionsLogins registry, sets a session's inactivity timeout, and limits access to a
 * time-of-day window. Time-window rejections either throw at once or schedule a SessionMonitor to
 * end the session later. Accepted logins get a monitor that ends the session after the window
 * closes.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpSessionIntf;
import br.com.dorrenex.api.utils.http.ServletFactory;
import br.com.dorrenex.api.utils.http.ServletIntf;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRLoader;

public class TimeControl extends MakerProxy {
	
	public static final boolean restrictUsersLimit(Object oRequest, int userlimit) throws Exception {
		return restrictUsersLimit(oRequest, null, userlimit);
	}

	
	/**
	 * Sets the current session's inactivity timeout, in seconds. Values above 180 first run
	 * Authorization.checkAuth.
	 */
	public static final void restrictUsersInactivityLimit(Object oRequest, int seconds) throws Exception {
		if (seconds > 180) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"A versão de demonstração só aceita tempo abaixo de 180 segundos (03 minutos).");
		}
		ServletIntf request = ServletFactory.get(oRequest);
		request.getSession().setMaxInactiveInterval(seconds);
	}

	/**
	 * Keeps at most userlimit registered sessions, counting the current one, across all systems,
	 * since sysName only picks the system to check. The scan drops entries whose interface is gone
	 * or not authenticated, moves the current session to the end, and counts the others. The
	 * oldest entries at the front are then ended. Returns true if any were ended.
	 */
	public static final boolean restrictUsersLimit(Object oRequest, String sysName, int userlimit) throws Exception {
		if (userlimit > 5) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"A versão de demonstração só aceita até 05 (cinco) sessões.");
		}

		if (StrUtils.isNullOrEmpty(sysName)) {
			sysName = null;
		}

		ServletIntf request = ServletFactory.get(oRequest);
		if (WFRLoader.getSystem(sysName == null ? request.getParameter("sys") : sysName) == null) {
			return false;
		}

		boolean sessionExists = false;
		int count = 0;
		SessionInstance user = SessionInstance.get(request);

		synchronized (sessionsLogins) {
		for (int i = sessionsLogins.size() - 1; i >= 0; i--) {
			SessionInstance u = sessionsLogins.get(i);

			HTMLInterface htmlInterface = u.htmlInterfaceRef.get();
			if (htmlInterface == null || !htmlInterface.isAuthenticated()) {
				sessionsLogins.remove(i);
			} else if (u.equals(user)) {
				sessionExists = true;
				sessionsLogins.remove(i);
				sessionsLogins.add(u);
			} else {
				count++;
			}
		}

		if (!sessionExists) {
			sessionsLogins.add(user);
		}

		boolean killed = false;
		// For example, with userlimit 3 and count 5, i runs 2, 1, 0. Three sessions are ended,
		// leaving two others plus the current one. With count below userlimit, nothing runs.
		for (int i = count - userlimit; i >= 0; i--) {
			SessionInstance session = sessionsLogins.get(i);
			killSession(session);
			sessionsLogins.remove(i);
			killed = true;
		}

		return killed;
		}
	}

	public static final boolean restrictLoginTime(Object oRequest, Object init, Object finish) throws L2Exception {
		return restrictLoginTime(oRequest, init, finish, 0);
	}

	/**
	 * Converts the bounds with getDate, so they can be values such as 8 or "17:30" for today.
	 */
	public static final boolean restrictLoginTime(Object oRequest, Object init, Object finish, long segundos)
			throws L2Exception {
		return restrictLoginTime(oRequest, getDate(init), getDate(finish), segundos);
	}

	public static final boolean restrictLoginTime(Object oRequest, Date init, Date finish) throws L2Exception {
		return restrictLoginTime(oRequest, init, finish, 0);
	}

	/**
	 * Inside the window it returns true and schedules a SessionMonitor to invalidate the session
	 * after finish. Outside the window it returns false after scheduling an end in segundos
	 * seconds, or it throws L2Exception when segundos is 0 or less.
	 */
	public static final boolean restrictLoginTime(Object oRequest, Date init, Date finish, long segundos)
			throws L2Exception {
		Date now = new Date();

		// An init equal to now counts as too early.
		if (!init.before(now)) {
			if (segundos > 0) {
				killSessionAfter(oRequest, segundos);
			} else {
				throw new L2Exception(String.format(
						"Este usuário não está autorizado a acessar esta aplicação antes do hor\u00e1rio determinado (%s, %s).",
						getHora(init), getHora(now)));
			}
			return false; 
		}

		if (!finish.after(now)) {
			if (segundos > 0) {
				killSessionAfter(oRequest, segundos);
			} else {
				throw new L2Exception(
						"Este usuário não está autorizado a acessar esta aplicação após o hor\u00e1rio determinado ("
								+ getHora(finish) + ", " + getHora(now) + ")");
			}
			return false; 
		}

		// 90 minutes is 5,400,000 ms. For example, 11:00 to 12:15 is 75 minutes and passes without
		// the check.
		if (((finish.getTime() - init.getTime()) > (90 * 60L * 1000L))) {
			Authorization.checkAuth(API_NOME, COMPILE_DATE,
					"Só permite horários com intervalo de até 90 minutos (EX: 11:00 a 12:15."); 
		}

		HttpSessionIntf session = ServletFactory.get(oRequest).getSession();

		// Each call gets its own single-thread scheduler, which the monitor shuts down after it
		// invalidates the session.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		SessionMonitor monitor = new SessionMonitor(scheduler, session);
		monitor.setExpirationDate(finish);
		// Checks every 60 seconds, starting after 60, so the session ends up to a minute after
		// finish.
		scheduler.scheduleAtFixedRate(monitor, 60L, 60L, TimeUnit.SECONDS);

		return true;
	}

	/**
	 * The expiration is set to now, so the first run invalidates the session. With segundos 30,
	 * that happens about 30 seconds later.
	 */
	private static void killSessionAfter(Object oRequest, long segundos) {
		HttpSessionIntf session = ServletFactory.get(oRequest).getSession();

		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		SessionMonitor monitor = new SessionMonitor(scheduler, session);
		monitor.setExpirationDate(new Date());
		scheduler.scheduleAtFixedRate(monitor, segundos, segundos, TimeUnit.SECONDS);

	}
}
