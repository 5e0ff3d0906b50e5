/*
 * Holds one process-wide dispatcher set by register, which socket proxies fetch to send text to a
 * session and to add themselves as listeners.
 */
package br.com.dorrenex.api.chats;

public abstract class SocketDispatcher {
	
	private static SocketDispatcher _instance = null;
	
	public abstract boolean sendText(final String sessionId, String text);
	
	public abstract void addListener(final WAAbsSocketProxy socket);

	public static void register(final SocketDispatcher sockerDisptacher) {
		_instance = sockerDisptacher;
	}

	public static SocketDispatcher getInstance() {
		return _instance;
	}
	
}
