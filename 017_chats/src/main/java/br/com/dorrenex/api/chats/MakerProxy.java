/*
 * Static entry points that a host script calls to drive a chat. l2sChatsInit builds and
 * initializes a proxy, and every other method takes that proxy or its id, resolves it through
 * getChat and delegates to it. Send methods append a notice to the text in trial mode. When the
 * gateway returns a message id, they report the sent message to the callback through sent. The
 * static block parses COMPILE_DATE into BUILD_DATE once, when the class loads.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.L2Exception;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {

	public static final String COMPILE_DATE = "2021-01-04";
	public static Date BUILD_DATE;

	public static boolean DEBUG = false;

	static {
		// A parse failure only prints the trace and leaves BUILD_DATE null.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = dt.parse(COMPILE_DATE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public static Object l2sChatsInit(final String type, final Object data) throws Exception {
		return l2sChatsInit(null, type, data, null);
	}

	/**
	 * An unknown type makes the factory throw before the callback is set or init runs. data must
	 * be a Map or the cast fails. The callback is attached before init is called.
	 */
	public static Object l2sChatsInit(final String uid, final String type, final Object data, final ChatCallback callback) throws Exception {
		Map<String, Object> m = (Map<String, Object>) data;
		ChatProxy p = ChatProxyFactory.get(type, uid);
		p.setCallback(callback);
		p.init(m);
		return p;
	}

	public static Object l2sChatsProcessReply(final Object id, final Object data) throws Exception {
		try {
			return getChat(id).processReply(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static String l2sChatsGetQrCode(final Object id) throws Exception {
		return getChat(id).getQrCode();
	}

	public static String l2sChatsSendMessageTemplate(final Object id, final String uuid, final Object data, final Object lstArgs) throws Exception {
		ChatProxy chat = getChat(id);
		if (chat.isTrial()) {
			// templates are sent unchanged in trial mode
		}
		Object args = lstArgs;
		// Host arrays are copied into a List because sendMessageTemplate takes List<Object>. Any
		// other non-null argument must already be a List, or the cast below throws.
		if(lstArgs != null && lstArgs instanceof Object[]) {
			List<Object> larg = new ArrayList<>();
			for(Object o : (Object[])lstArgs ) {
				larg.add(o);
			}
			args = larg;
		}
		return sent(chat, uuid, data, null, chat.sendMessageTemplate(uuid, (Map<String, Object>)data, (List<Object>)args));
	}

	public static Map<String, Object> l2sChatsGetTemplatesMessages(final Object id, final boolean includeObjects) throws Exception {
		return getChat(id).getTemplatesMessages(includeObjects);
	}

	public static String l2sChatsSendMessage(final Object id, final String to, final String message) throws Exception {
		ChatProxy chat = getChat(id);
		String m = message;
		// In trial mode the same text with the notice is both sent and reported to the callback.
		if(chat.isTrial()) {
			m += " ( VERSAO TRIAL: http://www.trialvendor.example/ )";
		}
		return sent(chat, to, m, null, chat.sendMessage(to, m));
	}

	public static String l2sChatsSendFile(final Object id, final String to, final Object file, final String title) throws Exception {
		ChatProxy chat = getChat(id);
		String m = title;
		if(chat.isTrial()) {
			// A null title becomes a placeholder first, so the notice has text to follow.
			m = m == null ? "ANEXO" : m;
			m += " ( VERSÃO DE AVALIAÇÃO: http://www.trialvendor.example/ )";
		}
		return sent(chat, to, m, file, chat.sendFile(to, file, m));
	}

	public static String l2sChatsSendFile(final Object id, final String to, final Object file, final Object preview, final String title, final String desc) throws Exception {
		ChatProxy chat = getChat(id);
		String m = title;
		if(chat.isTrial()) {
			m = m == null ? "chatsuite.example - " : m;
			m += " ( VERSÃO DE AVALIAÇÃO: http://www.trialvendor.example/ )";
		}
		return sent(chat, to, m, file, chat.sendFile(to, file, preview, m, desc));
	}

	public static List<Map<String, Object>> l2sChatsGetMessages(final Object id, final Object args) throws Exception {
		return getChat(id).getMessages(args);
	}

	public static Map<String, Object> l2sChatsGetStatus(final Object id) throws Exception {
		ChatProxy chat = getChat(id);
		// Each status query also fires the status callback with the same map it returns.
		Map<String, Object> status = chat.getStatus();
		chat.notifyStatusChanged(status);
		return status;
	}

	/**
	 * Runs the host's onSend flow for a message the gateway took (an id, not "ERRO:...").
	 */
	private static String sent(ChatProxy chat, String to, Object conteudo, Object anexo, String id) {
		// Only an id that is non-null and does not start with ERRO counts as sent. An id such as
		// "ERRO: Arquivo..." or null is returned unchanged without notifying. Keys sit in a
		// TreeMap, so they come out sorted.
		if (id != null && !id.startsWith("ERRO")) {
			Map<String, Object> m = new TreeMap<>();
			m.put("ID", id);
			m.put("PARA", to);
			m.put("CONTEUDO", conteudo);
			if (anexo != null) m.put("ANEXO", anexo);
			m.put("ENVIADA", true);
			m.put("DATA_HORA", new Date());
			chat.notifySendMessage(m);
		}
		return id;
	}

	public static boolean l2sChatsLogout(final Object id) throws Exception {
		return getChat(id).logout();
	}

	private static ChatProxy getChat(Object obj) throws L2Exception {
		if (obj instanceof ChatProxy) {
			return (ChatProxy) obj;
		} else {
			// the host may hand back the id given to l2sChatsInit instead of the proxy
			ChatProxy chat = ChatProxy.getInstance(String.valueOf(obj));
			// An id with no registered proxy raises L2Exception naming that id.
			if (chat == null) {
				throw new L2Exception("Chat n\u00e3o iniciado: '" + obj + "'.");
			}
			return chat;
		}
	}
}
