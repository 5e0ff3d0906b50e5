/*
 * Base for chat proxies that talk to a remote client over a socket. Commands are serialized to
 * JSON and sent through the registered SocketDispatcher to the session id mapped to this proxy's
 * UID. Incoming frames enter through onMessage. processReply parses each frame, updates the
 * connection, battery, alive-ping and QR code state, and renames message fields to the host's
 * names. onMessage then forwards received messages and status changes to the callbacks.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class WAAbsSocketProxy extends ChatProxy {

	private static final long serialVersionUID = 1L;
	private String uid;
	private SocketDispatcher _sockerDisptacher;
	private Date lastAlivePing;
	private boolean statusConnected;
	private int statusBattery;
	private boolean statusPlugged;
	/**
	 * getQrCode polls this in a loop while processReply sets it when a qrcode frame arrives, so
	 * the write must be visible across threads.
	 */
	private volatile String qrcodeImage;

	// UID NUMERO / SESSION ID
	private static Map<String, String> sessionsMap = Collections.synchronizedMap(new TreeMap<>());
	
	protected WAAbsSocketProxy(String id){
		super(id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(Map<String, Object> dados) throws Exception {
		super.init(dados);
		// UID must equal the "to" value in the client's frames, or getSessionId never finds a
		// session. The reboot result is ignored, and a failure there only prints.
		uid = (String) dados.get("UID");
		if (getBool(dados.get("REBOOT"), Boolean.FALSE)) {
			reboot();
		}
	}

	private boolean reboot() {
		try {
			if(getSockerDisptacher().sendText(getSessionId(), "{\"cmd\": \"reboot\", \"type\": \"cmd\"}")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onMessage(String sessionId, String payload) {
		try {
			// Only unseen session ids are learned. A number that reconnects with a new session id
			// overwrites its old mapping.
			if(!sessionsMap.containsValue(sessionId)) {
				Map<String, Object> msg = new TreeMap<>();
				if(JsonUtils.jsonToMap(payload, msg)) {
					Object to = msg.get("to");
					String phn = to == null ? null : String.valueOf(to);
					if(!StrUtils.isNullOrEmpty(phn)) {
						sessionsMap.put(phn, sessionId);
					}
				}
			}
			// processReply parses the payload again. The frame it returns carries
			// MENSAGENS_RECEBIDAS only for message frames.
			Map<String, Object> msg = (Map<String, Object>) this.processReply(payload);
			if(msg != null) {
				if(msg.get("MENSAGENS_RECEBIDAS") != null) {
					notifyReceiveMessage((List<Map<String, Object>>) msg.get("MENSAGENS_RECEBIDAS"));
				}
				if("_wabs_status".equals(msg.get("type"))) {
					notifyStatusChanged(getStatus());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public List<Map<String, Object>> getMessages(final Object dados) {
		return new ArrayList<>();
	}

	@Override
	public String sendMessage(String to, String message) throws Exception {
		String uuid = UUID.randomUUID().toString();
		Map<String, Object> text = new TreeMap<>();
		text.put("cmd", "chat");
		text.put("type", "_wabc_");
		Map<String, Object> msg = new TreeMap<>();
		msg.put("to", to);
		Map<String, Object> body = new TreeMap<>();
		body.put("text", message);
		msg.put("body", body);
		text.put("msg", msg);

		String data = JsonUtils.toJson(text, true);
		// Throws L2Exception when no dispatcher is registered or the UID has no session, and
		// returns null when sendText reports failure.
		if (getSockerDisptacher().sendText(getSessionId(), data)) {
			return uuid;
		} else {
			return null;
		}
	}

	@Override
	public String getQrCode() {
		// Cleared first so that an image from an earlier request is not returned. The loop checks
		// every 500 ms for up to 5000 ms, which is ten checks, and returns null if no qrcode frame
		// arrived.
		qrcodeImage = null;
		try {
			this.getSockerDisptacher().sendText(getSessionId(), "{\"cmd\": \"qrcode\", \"type\": \"cmd\"}");

			int timeout = 5000;
			while (qrcodeImage == null && timeout > 0) {
				Thread.sleep(500);
				timeout -= 500;
			}

			return qrcodeImage;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures such as a missing session produce text starting with ERR: instead of an
			// exception.
			return "ERR:" + e.getMessage();
		}
	}


	@Override
	public Map<String, Object> getStatus() {
		Map<String, Object> status = new TreeMap<>();
		StringBuilder sb = new StringBuilder();

		// Five minutes before now. ATIVO is true only if the client is connected and the last
		// message, status or alive frame came after this time.
		Date tempo = new Date(new Date().getTime() - (1000 * 60 * 5));

		boolean ativo = statusConnected && lastAlivePing != null && lastAlivePing.after(tempo);

		if(!ativo) {
			sb.append("Sem acesso.");
		} else {
			sb.append("Ativo, bateria em ").append(statusBattery).append("%, e ");

			if(statusPlugged) {
				sb.append("conectado na energia.");
			} else {
				sb.append("descarregando.");
			}
		}

		if (lastAlivePing == null) {
			sb.append(" Sem nenhum contato recente.");
		} else {
			sb.append(" Último contato em ");
			sb.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastAlivePing));
			sb.append(".");
		}

		try {
			// Looking up the dispatcher here also adds this proxy as a listener the first time.
			if(getSockerDisptacher() == null) {
				sb.append(" WebSocket não encontrado.");
			}
		} catch (L2Exception e) {
			sb.append(" WebSocket não encontrado.");
			e.printStackTrace();;
		}

		status.put("DESCRICAO", sb.toString());
		status.put("ATIVO", ativo);


		return status;
	}




	@Override
	public String sendFile(String to, Object path, Object thum, String title, String desc) throws Exception {
		String uuid = UUID.randomUUID().toString();

		if (path == null) {
			// Returned as a string instead of thrown. Because it starts with ERRO, MakerProxy.sent
			// skips the callback.
			return "ERRO: Arquivo não pode ser NULO.";
		}

		String url = getFileURL(path);

		Map<String, Object> text = new TreeMap<>();
		text.put("cmd", "media");
		text.put("type", "_wabc_");
		Map<String, Object> msg = new TreeMap<>();
		msg.put("to", to);
		Map<String, Object> body = new TreeMap<>();
		body.put("url", url);
		body.put("title", title);
		body.put("desc", StrUtils.isNullOrEmpty(desc) ? title : desc);
		body.put("canonicalUrl", url);
		if(thum != null) {
			String b64p = buildPreview(thum);
			if(b64p != null) {
				body.put("thumb", b64p);
			}
		}
		msg.put("body", body);
		text.put("msg", msg);
		// custom_uid carries the same uuid that this method returns.
		text.put("custom_uid", uuid);

		String data = JsonUtils.toJson(text, true);
		if (getSockerDisptacher().sendText(getSessionId(), data)) {
			return uuid;
		} else {
			return null;
		}
	}


	/**
	 * Throws until a frame from the client has named this UID as its "to" number.
	 */
	private String getSessionId() throws L2Exception {
		String sessionId = sessionsMap.get(uid);
		if(StrUtils.isNullOrEmpty(sessionId)) {
			throw new L2Exception("Número não conectado: " + uid);
		}
		return sessionId;
	}

	private SocketDispatcher getSockerDisptacher() throws L2Exception {
		// Fetched lazily and cached, so the listener is added only on the first successful fetch.
		if(_sockerDisptacher == null) {
			_sockerDisptacher = SocketDispatcher.getInstance();
			if(_sockerDisptacher != null) {
				_sockerDisptacher.addListener(this);
			} else {

				throw new L2Exception("Cliente não conectado.");
			}
		}
		return _sockerDisptacher;
	}


	@Override
	public abstract boolean isTrial();

	@SuppressWarnings("unchecked")
	@Override
	public Object processReply(Object reply) throws Exception {
		String payload = readPayload(reply);

		Map<String, Object> frame = new TreeMap<>();
		JsonUtils.jsonToMap(payload, frame);

		// A missing type becomes the string "null", matches no branch, and the frame is returned
		// as parsed.
		String type = String.valueOf(frame.get("type"));
		Map<String, Object> msg = (Map<String, Object>) frame.get("msg");


		if("_wabs_msg".equals(type)) {
			List<Map<String, Object>> enviadas = new ArrayList<>();
			List<Map<String, Object>> recebidas = new ArrayList<>();
			// Messages of unsupported types are dropped and both lists stay empty. A supported
			// message goes into exactly one list, chosen by its ENVIADA flag.
			if(normalizeMessage(frame)) {
				Map<String, Object> mensagem = (Map<String, Object>) msg.get("msg");
				if((Boolean) mensagem.get("ENVIADA")) {
					enviadas.add(mensagem);
				} else {
					recebidas.add(mensagem);
				}
			}
			frame.put("MENSAGENS_RECEBIDAS", recebidas);
			frame.put("MENSAGENS_ENVIADAS", enviadas);
			lastAlivePing = new Date();
		} else if ("_wabs_status".equals(type)) {
			Map<String, Object> conn = (Map<String, Object>) msg.get("conn");
			// Missing keys default to disconnected, battery -1 and unplugged.
			statusConnected = conn.containsKey("connected") ? (boolean) conn.get("connected") : false;
			statusBattery = conn.containsKey("battery") ? ((Number)conn.get("battery")).intValue() : -1;
			statusPlugged = conn.containsKey("plugged") ? (boolean) conn.get("plugged") : false;
			lastAlivePing = new Date();
		} else if ("_wabs_alive".equals(type)) {
			lastAlivePing = new Date();
		} else if("qrcode".equals(type)) {
			qrcodeImage = (String) frame.get("image");
		} else if("ping".equals(type)) {
			// A ping is answered with a pong that carries COMPILE_DATE as its version. With no
			// session for the UID, this throws to the caller.
			getSockerDisptacher().sendText(getSessionId(), "{\"cmd\": \"pong\", \"type\": \"cmd\", \"version\":\"" + MakerProxy.COMPILE_DATE + "\"}");
		}

		return frame;
	}


	private void normalizeACK(Map<String, Object> msg) {
		Object id = msg.get("clientMessageId");
		Object ackId = msg.get("messageId");
		Object sit = msg.get("status");
		Long ts = msg.containsKey("timestamp") ? Long.parseLong(String.valueOf(msg.get("timestamp"))) : null;
		msg.put("ID", id);
		msg.put("SITUACAO", sit);
		msg.put("ENTREGUE", "DEVICE_ACK".equals(sit) || "READ".equals(sit));
		msg.put("VISUALIZADA", "READ".equals(sit));
		if(ts != null) {
			msg.put("DH_EVENTO", new Date(ts * 1000));
		}
		msg.put("messageId", ackId);
	}

	private boolean normalizeMessage(Map<String, Object> frame) {
		Map<String, Object> frameMsg = (Map<String, Object>) frame.get("msg");
		Map<String, Object> msg = (Map<String, Object>) frameMsg.get("msg");

		Object id = msg.containsKey("id") ? ((Map<String, Object>)msg.get("id")).get("id") : null;
		Object body = msg.get("body");
		// A self value of "out" marks a message sent by this number, and any other value counts as
		// received.
		Boolean ENVIADA = "out".equals(msg.get("self"));

		// senderObj, chat and t must be present, or a NullPointerException aborts processReply. t
		// is in seconds and is multiplied by 1000, e.g. 1600000000 becomes 1600000000000 ms.
		Map<String, Object> senderObj = (Map<String, Object>) (msg.get("senderObj"));
		Map<String, Object> senderObjId = (Map<String, Object>) senderObj.get("id");
		String from = senderObjId.get("user") + "@" + senderObjId.get("server");
		Object nome = senderObj.get("pushname");
		Object foto = senderObj.get("avatarUrl");

		Map<String, Object> chat =  (Map<String, Object>) ((Map<String, Object>) msg.get("chat")).get("id");
		String conversaId =  chat.get("user") + "@" + chat.get("server");

		Date dh = new Date(1000 * ((Long) msg.get("t")));

		msg.put("ID", id);

		String type = String.valueOf(msg.get("type"));
		if("chat".equals(type)) {
			msg.put("CONTEUDO", body);
		} else if("image".equals(type) || "ptt".equals(type) || "document".equals(type)) {
			String b64 = null;
			if(frame.containsKey("blob")) {
				String dataUri = (String) frame.get("blob");
				// Keeps what follows ";base64," in a data URI. If the marker is absent, indexOf
				// gives -1 and the cut starts at index 7.
				b64 = dataUri.substring(dataUri.indexOf(";base64,") + 8);
			} else if (frameMsg.containsKey("body")) {
				b64 = (String) frameMsg.get("body");
			}

			if(!StrUtils.isNullOrEmpty(b64)) {
				try {
					msg.put("ANEXO", Base64.decode(b64));
				} catch (Exception e) {
					// Base64 that cannot be decoded is kept as text under ANEXO_ERRO, so the
					// message is still delivered.
					msg.put("ANEXO_ERRO", b64);
					e.printStackTrace();
				}
			}
			msg.put("ANEXO_DESCRICAO", msg.get("caption"));
			msg.put("ANEXO_NOME", msg.containsKey("filename") ? msg.get("filename") : frameMsg.get("fn"));
			msg.put("CONTEUDO", msg.get("caption"));
		} else if ("location".equals(type)){
			String lat = String.valueOf(msg.get("lat"));
			String lon = String.valueOf(msg.get("lng"));
			msg.put("LATITUDE", lat);
			msg.put("LONGITUDE", lon);
			// Content becomes a maps query built from lat and lng. For example, lat -23.5 and lng
			// -46.6 give q=-23.5,-46.6.
			msg.put("CONTEUDO", "https://www.google.com.br/maps/?q=" + lat + "," + lon);
		} else {
			return false;
		}

		msg.put("DE", from);
		msg.put("DE_NOME", nome);
		msg.put("DE_FOTO", foto);
		msg.put("DATA_HORA", dh);
		msg.put("ENVIADA", ENVIADA);
		msg.put("CONVERSA_ID", conversaId);

		return true;
	}

}
