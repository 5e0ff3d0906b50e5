/*
 * Connects a chat to a device behind a socket dispatcher, in both directions. Outbound commands
 * (reboot, text, media, QR request) are built as nested maps, turned into JSON and sent to the
 * connection id that init reads from config. Inbound frames go through processReply, which sorts
 * them by "type": it normalizes incoming messages, stores connection, battery and alive state for
 * getStatus, or stores the QR image that getQrCode waits for. init must run before any send,
 * because it sets the dispatcher and the target uid. get keeps one instance per chat id.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class WASocketProxy extends ChatProxy {
	/**
	 * One proxy per non-empty chat id, filled by get.
	 */
	private static Map<String, WASocketProxy> _instances = Collections.synchronizedMap(new HashMap<String, WASocketProxy>());

	private static final long serialVersionUID = 1L;
	private String uid;
	private SocketDispatcher sockerDisptacher;
	private boolean _trial;

	/**
	 * Set by every message, status and alive frame; getStatus counts the device as active only
	 * within five minutes of it.
	 */
	private Date lastAlivePing;
	private boolean statusConnected;
	private int statusBattery;
	private boolean statusPlugged;
	/**
	 * Volatile so that a value written by processReply on another thread is seen by the polling
	 * loop in getQrCode.
	 */
	private volatile String qrcodeImage;

	protected WASocketProxy(String chatId) {
		super(chatId);
	}

	@Override
	public void init(Map<String, Object> config) throws Exception {
		super.init(config);
		uid = (String) config.get("UID");
		sockerDisptacher = (SocketDispatcher) config.get("DISPATCHER");

		// REBOOT is optional and defaults to false; the result of reboot is ignored here.
		if (this.getBool(config.get("REBOOT"), false))
			this.reboot();
	}

	/**
	 * Returns false when the dispatcher does not accept the text; it does not throw in that case.
	 */
	private boolean reboot() throws Exception {
		Map<String, Object> comando = new TreeMap<String, Object>();
		comando.put("cmd", "reboot");
		comando.put("type", "cmd");
		String json = JsonUtils.toJson(comando, true);
		if (sockerDisptacher.sendText(uid, json))
			return true;
		return false;
	}

	@Override
	public List<Map<String, Object>> getMessages(Object config) {
		// Incoming messages are pushed through processReply, so this always returns an empty list.
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	public String sendMessage(String to, String msg) throws Exception {

		// This local id shadows the uid field. It is returned on success, and the frame is sent to
		// this.uid, the connection id.
		String uid = UUID.randomUUID().toString();

		// The frame built here has the form
		// {"cmd":"chat","type":"_wabc_","msg":{"to":...,"body":{"text":...}}}.
		Map<String, Object> comando = new TreeMap<String, Object>();
		comando.put("cmd", "chat");
		comando.put("type", "_wabc_");

		Map<String, Object> msgm = new TreeMap<String, Object>();
		msgm.put("to", to);

		Map<String, Object> bodm = new TreeMap<String, Object>();
		bodm.put("text", msg);

		msgm.put("body", bodm);
		comando.put("msg", msgm);

		String json = JsonUtils.toJson(comando, true);

		if (sockerDisptacher.sendText(this.uid, json))
			return uid;
		return null;
	}

	@Override
	public String getQrCode() {
		// Cleared first so that an image from an earlier request cannot be returned; a null result
		// means no reply came in time.
		this.qrcodeImage = null;
		try {
			sockerDisptacher.sendText(uid, "{\"cmd\": \"qrcode\", \"type\": \"cmd\"}");
			// wait up to 5 seconds for the socket to reply with the image
			int timeout = 5000;
			// Waits at most ten 500 ms steps (5000, 4500 … 0), and stops early once processReply
			// stores an image.
			while (qrcodeImage == null && timeout > 0) {
				Thread.sleep(500);
				timeout -= 500;
			}
			return qrcodeImage;

		} catch (Exception e) {
			e.printStackTrace();
			// Failures are returned as a string starting with "ERR:" instead of being thrown.
			return "ERR:" + e.getMessage();
		}
	}

	@Override
	public Map<String, Object> getStatus() {
		Map<String, Object> chatData = new TreeMap<String, Object>();
		StringBuilder desc = new StringBuilder();

		// The cutoff is now minus 300000 ms; a ping at 10:00:00 keeps the device active until just
		// before 10:05:00.
		Date limAlive = new Date(new Date().getTime() - (5 * 60 * 1000));
		// Alive frames alone cannot make the device active; the connected flag from the last
		// status frame must also be true.
		boolean ativo = statusConnected && (lastAlivePing != null) && lastAlivePing.after(limAlive);
		if (!ativo)
			desc.append("Sem acesso.");
		else {
			desc.append("Ativo, bateria em ");
			desc.append(this.statusBattery);
			desc.append("%, e ");
			if (this.statusPlugged)
				desc.append("conectado na energia.");
			else
				desc.append("descarregando.");
		}
		// Added whether or not the device is active, so an inactive description still says when it
		// was last heard from.
		if (lastAlivePing == null)
			desc.append(" Sem nenhum contato recente.");
		else {
			desc.append(" Último contato em ");
			desc.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastAlivePing));
			desc.append(".");
		}
		chatData.put("DESCRICAO", desc.toString());
		chatData.put("ATIVO", ativo);
		return chatData;
	}

	public static boolean isCompatible(String type) {
		return "socket".equalsIgnoreCase(type);
	}

	@Override
	public String sendFile(String to, Object file, Object preview, String name, String desc) throws Exception {

		String uid = UUID.randomUUID().toString();

		// A null file is reported in the returned string, not by an exception.
		if (file == null)
			return "ERRO: Arquivo não pode ser NULO.";

		String url = getFileURL(file);

		Map<String, Object> comando = new TreeMap<String, Object>();
		comando.put("cmd", "media");
		comando.put("type", "_wabc_");

		Map<String, Object> msgm = new TreeMap<String, Object>();
		msgm.put("to", to);

		Map<String, Object> bodm = new TreeMap<String, Object>();
		bodm.put("url", url);
		bodm.put("title", name);
		// A null or empty description falls back to the file name; the URL fills both url and
		// canonicalUrl.
		bodm.put("desc", StrUtils.isNullOrEmpty(desc) ? name : desc);
		bodm.put("canonicalUrl", url);

		// The thumb key is left out when there is no preview or buildPreview returns null.
		if (preview != null) {
			String thumb = buildPreview(preview);
			if (thumb != null)
				bodm.put("thumb", thumb);
		}

		msgm.put("body", bodm);
		comando.put("msg", msgm);

		// Puts the returned id into the frame as custom_uid.
		comando.put("custom_uid", uid);
		String json = JsonUtils.toJson(comando, true);

		if (sockerDisptacher.sendText(this.uid, json))
			return uid;
		return null;
	}

	@Override
	public final boolean isTrial() {
		// Checks again only while the flag is true; once authorization passes, the flag stays
		// false for this instance.
		if (_trial)
			_trial = !Authorization.hasAuth("CHAT", "SOCKET", "2021-01-04");
		return _trial;
	}

	@Override
	public Object processReply(Object reply) throws Exception {
		String msg = readPayload(reply);

		Map<String, Object> reqm = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(msg, reqm);

		// Whatever the type, the parsed map is returned, with list fields added only for message
		// frames.
		String type = String.valueOf(reqm.get("type"));

		@SuppressWarnings("unchecked")
		Map<String, Object> msgobj = (Map<String, Object>) reqm.get("msg");
		if ("_wabs_msg".equals(type)) {
			List<Object> ack = new ArrayList<Object>();
			List<Object> msgs = new ArrayList<Object>();
			// A message that normalizes and is marked ENVIADA is an echo of this account's own
			// message and goes to the sent list; any other normalized message is received.
			// Unsupported types leave both lists empty.
			if (normalizeMessage(msgobj)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> qmsg = (Map<String, Object>) msgobj.get("msg");
				if ((Boolean) qmsg.get("ENVIADA"))
					ack.add(qmsg);
				else
					msgs.add(qmsg);
			}
			reqm.put("MENSAGENS_RECEBIDAS", msgs);
			reqm.put("MENSAGENS_ENVIADAS", ack);
			this.lastAlivePing = new Date();
		} else if ("_wabs_status".equals(type)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> conn = (Map<String, Object>) msgobj.get("conn");
			// Missing keys mean disconnected, battery -1 and unplugged.
			this.statusConnected = conn.containsKey("connected") ? (Boolean) conn.get("connected") : false;
			this.statusBattery = conn.containsKey("battery") ? ((Number) conn.get("battery")).intValue() : -1;
			this.statusPlugged = conn.containsKey("plugged") ? (Boolean) conn.get("plugged") : false;
			this.lastAlivePing = new Date();
		} else if ("_wabs_alive".equals(type)) {
			this.lastAlivePing = new Date();
		} else if ("qrcode".equals(type)) {
			// Fills the field that getQrCode polls.
			this.qrcodeImage = (String) reqm.get("image");
		}
		return reqm;
	}

	@SuppressWarnings("unused")
	private void normalizeACK(Map<String, Object> msg) {
		Object id = msg.get("clientMessageId");
		Object ackId = msg.get("messageId");
		Object status = msg.get("status");
		// The timestamp is in seconds; for example, 1600000000 becomes a Date at 1600000000000 ms.
		Long ts = msg.containsKey("timestamp") ? Long.parseLong(String.valueOf(msg.get("timestamp"))) : null;

		msg.put("ID", id);
		msg.put("SITUACAO", status);
		// Counted as delivered on DEVICE_ACK or READ, and as viewed only on READ.
		msg.put("ENTREGUE", "DEVICE_ACK".equals(status) || "READ".equals(status));
		msg.put("VISUALIZADA", "READ".equals(status));
		if (ts != null)
			msg.put("DH_EVENTO", new Date(ts * 1000L));
		msg.put("messageId", ackId);
	}

	@SuppressWarnings("unchecked")
	private boolean normalizeMessage(Map<String, Object> frameMsg) {
		Map<String, Object> msg = (Map<String, Object>) frameMsg.get("msg");

		Object id = ((Map<String, Object>) msg.get("id")).get("id");
		Object content = msg.get("body");

		// A self value of "out" marks a message sent from this account.
		Boolean enviada = "out".equals(msg.get("self"));

		Map<String, Object> senderObj = (Map<String, Object>) msg.get("senderObj");
		Map<String, Object> senderId = (Map<String, Object>) senderObj.get("id");
		// Builds the address as user@server, the same way as the chat id below.
		String senderJID = senderId.get("user") + "@" + senderId.get("server");

		Object senderName = senderObj.get("pushname");
		Object senderPic = senderObj.get("avatarUrl");

		Map<String, Object> chatId = (Map<String, Object>) ((Map<String, Object>) msg.get("chat")).get("id");
		String chatJID = chatId.get("user") + "@" + chatId.get("server");

		Long ts = (Long) msg.get("t");
		// t is in seconds and is multiplied by 1000 to get milliseconds.
		Date datetime = new Date(ts * 1000L);

		msg.put("ID", id);

		String tipo = String.valueOf(msg.get("type"));

		if ("chat".equals(tipo))
			msg.put("CONTEUDO", content);
		else if ("image".equals(tipo) || "ptt".equals(tipo) || "document".equals(tipo) || "video".equals(tipo)) {
			msg.put("ANEXO_DESCRICAO", msg.get("caption"));
			// The attachment name comes from the message's filename if it has one, otherwise from
			// the frame's fn.
			msg.put("ANEXO_NOME", msg.containsKey("filename") ? msg.get("filename") : frameMsg.get("fn"));
			msg.put("CONTEUDO", msg.get("caption"));
		} else if ("location".equals(tipo)) {
			String plat = String.valueOf(msg.get("lat"));
			String plng = String.valueOf(msg.get("lng"));
			msg.put("LATITUDE", plat);
			msg.put("LONGITUDE", plng);
			msg.put("CONTEUDO", "https://www.google.com.br/maps/?q=" + plat + "," + plng);
		} else
			return false;

		msg.put("DE", senderJID);
		msg.put("DE_NOME", senderName);
		msg.put("DE_FOTO", senderPic);
		msg.put("DATA_HORA", datetime);
		msg.put("ENVIADA", enviada);
		msg.put("CONVERSA_ID", chatJID);
		msg.put("ANEXO", frameMsg.get("fn"));

		return true;
	}

	public static ChatProxy get(String id) {
		// A null or empty id gets a new instance that is not cached.
		if (StrUtils.isNullOrEmpty(id))
			return new WASocketProxy(id);
		// Lookup and insert run under one lock, so two callers with the same id get the same
		// instance.
		synchronized (_instances) {
			WASocketProxy impl = _instances.get(id);
			if (impl == null) {
				impl = new WASocketProxy(id);
				_instances.put(id, impl);
			}
			return impl;
		}
	}

}
