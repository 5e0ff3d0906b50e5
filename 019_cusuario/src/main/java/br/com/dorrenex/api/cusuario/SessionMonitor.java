/*
 * A repeating task that invalidates one HTTP session once the current time is past its expiration
 * date, then shuts down the scheduler that runs it so that no further runs happen.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.http.HttpSessionIntf;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;

public class SessionMonitor implements Runnable, Serializable {
	private static final long serialVersionUID = 238685953574454964L;

	private ScheduledExecutorService scheduler;
	/**
	 * Defaults to the moment of construction, so a monitor with no date set ends the session on
	 * its first run.
	 */
	private Date expirationTime = new Date();
	private HttpSessionIntf session;

	public SessionMonitor(ScheduledExecutorService scheduler, HttpSessionIntf session) {
		this.session = session;
		this.scheduler = scheduler;
	}

	public void run() {
		if (violateTimeConstraint()) {
			try {
				session.invalidate();
			} finally {
				// The scheduler stops even when invalidate throws, for example on a session that
				// is already invalid.
				scheduler.shutdown();
			}
		}
	}

	/**
	 * Returns this so the monitor can be passed directly to a scheduler.
	 */
	public Runnable setExpirationDate(Date date) {
		this.expirationTime = date;
		return this;
	}

	private boolean violateTimeConstraint() {
		return new Date().after(expirationTime);
	}
}
