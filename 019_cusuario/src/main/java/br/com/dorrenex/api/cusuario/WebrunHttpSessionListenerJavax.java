/*
 * Registered with a javax servlet container through @WebListener, it passes each session creation
 * and destruction to the shared tracking list in WebrunHttpSessionListener.
 */
package br.com.dorrenex.api.cusuario;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@WebListener
public class WebrunHttpSessionListenerJavax extends WebrunHttpSessionListener implements HttpSessionListener {
	
	@Override
	public void sessionCreated(HttpSessionEvent se) {
		addSession(se.getSession());
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		removeSession(se.getSession());
	}

}
