package stubs.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import br.com.dorrenex.api.chats.SocketDispatcher;
import br.com.dorrenex.api.chats.WAAbsSocketProxy;

/**
 * Part of the host stand-in: the host platform's websocket dispatcher that 017_chats'
 * socket proxies are handed (SocketDispatcher.register for WAWPPPluginProxy, the DISPATCHER setting
 * for WASocketProxy). It delivers frames both ways: what a proxy sends to a browser session is kept
 * in that session's outbox ({@link #outbox}); a frame that a session sends ({@link #deliver}) goes
 * to every registered socket proxy's onMessage. A session is open once it has delivered a frame or
 * was opened with {@link #open}.
 */
public class HostSocketDispatcher extends SocketDispatcher {

	private static HostSocketDispatcher instance;
	private final Set<String> sessions = new LinkedHashSet<>();
	private final Map<String, List<String>> outboxes = new LinkedHashMap<>();
	private final List<WAAbsSocketProxy> listeners = new ArrayList<>();

	/** the registered dispatcher (created and registered on first use) */
	public static synchronized HostSocketDispatcher start() {
		if (instance == null) {
			instance = new HostSocketDispatcher();
			register(instance);
		}
		return instance;
	}

	/** the chat settings the host builds for a socket chat: UID and this DISPATCHER */
	public static Map<String, Object> settings(String uid) {
		Map<String, Object> m = new TreeMap<>();
		m.put("UID", uid);
		m.put("DISPATCHER", start());
		return m;
	}

	public static synchronized void open(String sessionId) {
		start().sessions.add(sessionId);
	}

	/** a frame from a browser session: reaches every socket proxy; returns the frames sent back */
	public static List<String> deliver(String sessionId, String frame) {
		HostSocketDispatcher d = start();
		List<WAAbsSocketProxy> to;
		synchronized (HostSocketDispatcher.class) {
			d.sessions.add(sessionId);
			to = new ArrayList<>(d.listeners);
		}
		for (WAAbsSocketProxy p : to) {
			p.onMessage(sessionId, frame);
		}
		return outbox(sessionId);
	}

	/** the frames sent to a session since the last call */
	public static synchronized List<String> outbox(String sessionId) {
		List<String> l = start().outboxes.remove(sessionId);
		return l == null ? new ArrayList<>() : l;
	}

	@Override
	public synchronized boolean sendText(String sessionId, String text) {
		if (!sessions.contains(sessionId)) {
			return false;
		}
		outboxes.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(text);
		System.out.println("[socket -> " + sessionId + "] " + text);
		return true;
	}

	@Override
	public synchronized void addListener(WAAbsSocketProxy socket) {
		if (!listeners.contains(socket)) {
			listeners.add(socket);
		}
	}
}
