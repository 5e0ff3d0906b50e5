/*
 * Registered with a Jakarta servlet container through @WebListener, it passes each session
 * creation and destruction to the shared tracking list in WebrunHttpSessionListener.
 */
package br.com.dorrenex.api.cusuario;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

@WebListener
public class WebrunHttpSessionListenerJakarta extends WebrunHttpSessionListener implements HttpSessionListener {
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		addSession(se.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		removeSession(se.getSession());
	}

}
