/*
 * Connects the chat layer to a WhatsApp Business API server at the SERVER address. init stores the
 * credentials and logs in. Each outgoing send builds a JSON body in a TreeMap, resolves the
 * recipient, and posts it with a bearer token. Text, file and template sends all go through
 * sendMessageBody, which first turns a '+'-prefixed number into a wa_id through the contacts
 * endpoint and a per-instance cache. The token and its expiry are shared state, refreshed by
 * getToken once the expiry passes. Incoming webhook payloads go through processReply, which adds
 * upper-case keys to each message and status entry in place, and most failures come back as
 * strings starting with "ERRO:".
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class WhatsAppOfficialAppProxy extends ChatProxy {
	private static final long serialVersionUID = 1L;
	private static final String KEY_INSTANCIA = "SERVER";
	private static final String KEY_USER = "USER";
	private static final String KEY_PASSWORD = "PASSWORD";
	private static final String KEY_NEW_PASSWORD = "NEW_PASSWORD";
	private static final String KEY_TOKEN = "USER";
	private String instancia;
	private String token;
	/**
	 * Starts at the epoch, so the token counts as expired until a login succeeds and stores the
	 * server's expiry.
	 */
	private Date expires_after = new Date(0);
	private boolean _trial;
	private String username;
	private String password;
	private String newPassword;
	/**
	 * Checked by phone number before the contacts endpoint is called; a hit skips that request.
	 */
	private Map<String, String> wa_idsCache = new ConcurrentHashMap<String, String>();

	protected WhatsAppOfficialAppProxy(String id) {
		super(id);
	}

	@Override
	public void init(Map<String, Object> params) throws Exception {
		super.init(params);
		// The parameters are read before auth() runs, so SERVER, USER and PASSWORD must be present
		// at init. A failed login is only printed and does not make init throw. token holds the
		// USER value until a login replaces it.
		instancia = (String) params.get(KEY_INSTANCIA);
		token = (String) params.get(KEY_USER);
		username = (String) params.get(KEY_USER);
		password = (String) params.get(KEY_PASSWORD);
		newPassword = (String) params.get(KEY_NEW_PASSWORD);
		auth();
	}

	@Override
	public List<Map<String, Object>> getMessages(Object filtro) {
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	public String sendMessage(String para, String texto) throws Exception {
		Map<String, Object> corpo = new TreeMap<String, Object>();
		corpo.put("type", "text");
		Map<String, Object> text = new TreeMap<String, Object>();
		text.put("body", texto);
		corpo.put("text", text);
		return sendMessageBody(para, corpo);
	}

	@Override
	public String sendFile(String para, Object file, Object extra1, String caption, String extra2) throws Exception {
		String fileURL = getFileURL(file);
		// The scheme check ignores case and accepts both http and https. Any other URL returns an
		// error string without sending a request.
		if (!fileURL.toUpperCase().startsWith("HTTP:") && !fileURL.toUpperCase().startsWith("HTTPS:"))
			return "ERRO:Esta integração só aceita envio de anexos através de link HTTPS.";
		String mimeType = getMimeType(fileURL);
		String type;
		// The MIME type picks the media key. For example, "image/png" gives "image" and
		// "video/mp4" gives "video", while anything else, such as "application/pdf", is sent as
		// "document" under a key of the same name.
		if (mimeType.contains("image"))
			type = "image";
		else if (mimeType.contains("video"))
			type = "video";
		else
			type = "document";

		Map<String, Object> corpo = new TreeMap<String, Object>();
		corpo.put("type", type);
		Map<String, Object> arquivo = new TreeMap<String, Object>();
		arquivo.put("caption", caption);
		arquivo.put("link", fileURL);
		corpo.put(type, arquivo);
		return sendMessageBody(para, corpo);
	}

	private String getWhatsAppContactID(String para) throws Exception {
		// Only numbers starting with '+' are resolved. Anything else is taken to be a wa_id
		// already and is returned unchanged at the end.
		if (para.startsWith("+")) {
			String wa_id = wa_idsCache.get(para);
			if (wa_id != null)
				return wa_id;
			Map<String, Object> result = new TreeMap<String, Object>();
			List<String> contacts = new ArrayList<String>();
			Map<String, Object> corpo = new TreeMap<String, Object>();
			corpo.put("blocking", "wait");
			contacts.add(para);
			corpo.put("contacts", contacts);
			String body = JsonUtils.toJson(corpo, true);
			StringBuilder sbResult = new StringBuilder();
			StringBuilder sbErrMsg = new StringBuilder();
			int HTTP_STATUS = sendData2(instancia + "/v1/contacts", "POST", body, getAuthHeaders(), sbResult, sbErrMsg);
			// Any status up to 299 counts as success. A 2xx reply without a contacts list falls
			// through and returns the number unchanged.
			if (HTTP_STATUS <= 299) {
                JsonUtils.jsonToMap(sbResult.toString(), result);
                if (result.containsKey("contacts") && result.get("contacts") instanceof List) {
                    @SuppressWarnings("unchecked")
					List<Map<String, Object>> contatos = (List<Map<String, Object>>) result.get("contacts");
                    Map<String, Object> contato = null;
                    if (contatos.size() > 0) {
                        contato = contatos.get(0);
                        wa_id = String.valueOf(contato.get("wa_id"));
                        if (!StrUtils.isNullOrEmpty(wa_id)) {
                            // Only status "valid" yields the wa_id. Any other status, for example
                            // "invalid", produces the "Número inválido" error with that status.
                            if ("valid".equals(String.valueOf(contato.get("status")))) 
                                return wa_id;
                        }
                        if (contato == null) contato = contatos.get(0);
                        String status = String.valueOf(contato.get("status"));
                        // The message starts with "ERRO:", so the startsWith check in
                        // sendMessageBody still stops the send.
                        return String.format("ERRO: Número inválido '%s', situação '%s'.", para, status);
                    } else {
                        return String.format("ERRO: Número não cadastrado '%s'.", para);
                    }
                }
			} else {
				return getError(sbErrMsg.toString());
			}
		}
		return para;
	}

	@SuppressWarnings("unchecked")
	private String getError(String body) {
		Map<String, Object> jsonMap = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(body, jsonMap);
		if (jsonMap.containsKey("errors") && jsonMap.get("errors") instanceof List) {
			List<Map<String, Object>> errors = (List<Map<String, Object>>) jsonMap.get("errors");
			if (errors.size() > 0) {
				Map<String, Object> erro = errors.get(0);
				String code = String.valueOf(erro.get("code"));
				String title = String.valueOf(erro.get("title"));
				String details = String.valueOf(erro.get("details"));
				return String.format("ERRO:%s - %s (%s)", code, title, details);
			}
		}
		return "ERRO:" + body;
	}

	@Override
	public String sendMessageTemplate(String para, Map<String, Object> params, List<Object> keywords) throws Exception {
		// Envia mensagem preparada
		String TEMPLATE = (String) params.get("TEMPLATE");
		String NAMESPACE = (String) params.get("NAMESPACE");
		// When the keys are absent, the language code defaults to pt_BR and the policy defaults to
		// fallback.
		String LINGUAGEM = params.containsKey("LINGUAGEM") ? (String) params.get("LINGUAGEM") : "pt_BR";
		String POLITICA_LINGUAGEM = params.containsKey("POLITICA_LINGUAGEM") ? (String) params.get("POLITICA_LINGUAGEM") : "fallback";
		Map<String, Object> corpo = new TreeMap<String, Object>();
		// The template goes under the "hsm" key, matching this type value.
		corpo.put("type", "hsm");

		Map<String, Object> template = new TreeMap<String, Object>();
		template.put("namespace", NAMESPACE);
		template.put("element_name", TEMPLATE);
		Map<String, Object> language = new TreeMap<String, Object>();
		language.put("code", LINGUAGEM);
		language.put("policy", POLITICA_LINGUAGEM);
		template.put("language", language);
		// Each keyword becomes {"default": text}, in list order, as WATakeNetProxy sends them.
		List<Object> localizable_params = new ArrayList<Object>();
		if (keywords != null) {
			for (Object arg : keywords) {
				Map<String, Object> parms = new TreeMap<String, Object>();
				// A null keyword becomes an empty string, so later parameters keep their
				// positions. For example, ["abc", null] gives [{"default":"abc"},{"default":""}].
				parms.put("default", (arg == null ? "" : String.valueOf(arg)));
				localizable_params.add(parms);
			}
		}
		template.put("localizable_params", localizable_params);
		corpo.put("hsm", template);
		return sendMessageBody(para, corpo);
	}

	private String sendMessageBody(String para, Map<String, Object> corpo) throws Exception {
		Map<String, Object> result = new TreeMap<String, Object>();
		// Writes recipient_type and "to" into the caller's map, so the map passed in is changed.
		corpo.put("recipient_type", "individual");
		// Runs outside the try below, so an exception from the contacts request propagates to the
		// caller.
		String wa_id = getWhatsAppContactID(para);
		// A resolution error is returned as is, and no message request is made.
		if (wa_id.startsWith("ERRO:"))
			return wa_id;
		corpo.put("to", wa_id);

		String body = JsonUtils.toJson(corpo, true);
		try {
			StringBuilder sbResult = new StringBuilder();
			StringBuilder sbErrMsg = new StringBuilder();
			int HTTP_STATUS = sendData2(instancia + "/v1/messages", "POST", body, getAuthHeaders(), sbResult, sbErrMsg);
			// Returns the first message id from the reply. A 2xx reply without messages gives
			// "ERRO:Desconhecido".
			if (HTTP_STATUS <= 299) {
                JsonUtils.jsonToMap(sbResult.toString(), result);
                if (result.containsKey("messages") && result.get("messages") instanceof List) {
                    @SuppressWarnings("unchecked")
					List<Map<String, Object>> messages = (List<Map<String, Object>>) result.get("messages");
                    // {"messages":[{"id":"gBEGkYiEByGRAgl-KE0J-zLaJ60"}]}
                    if (messages.size() > 0)
                        return String.valueOf(messages.get(0).get("id"));
                }
                return "ERRO:Desconhecido";
            } else {
				return getError(sbErrMsg.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from the post becomes an "ERRO:" string instead of propagating.
			return "ERRO:" + e.getMessage();
		}
	}

	private Map<String, String> getAuthHeaders() {
		Map<String, String> authHeaders = new TreeMap<String, String>();
		authHeaders.put("Content-Type", "application/json");
		// getToken may run a login before the header is built.
		authHeaders.put("Authorization", "Bearer " + getToken());
		return authHeaders;
	}

	private String getToken() {
		// If a login fails, the expiry stays in the past, so every later call retries the login
		// and then uses whatever token is held.
		if (expires_after.before(new Date()))
			auth();
		return token;
	}

	@SuppressWarnings("unchecked")
	private void auth() {
		Map<String, Object> body = new TreeMap<String, Object>();
		// new_password is sent only when it is set and differs from the current password.
		if (!StrUtils.isNullOrEmpty(newPassword) && !newPassword.equals(password)) {
			body.put("new_password", newPassword);
		}
		String json = JsonUtils.toJson(body, true);
		Map<String, String> headers = new TreeMap<String, String>();
		headers.put("Content-Type", "application/json");
		// Basic credentials are username and password joined by a colon and Base64-encoded.
		headers.put("Authorization", "Basic " + Base64.encode((username + ":" + password).getBytes()));
		try {
			StringBuilder sbResult = new StringBuilder();
			StringBuilder sbErrMsg = new StringBuilder();
			int HTTP_STATUS = sendData2(instancia + "/v1/users/login", "POST", json, headers, sbResult, sbErrMsg);
			// Unlike the send paths, success here requires a status below 299.
			if (HTTP_STATUS < 299) {
				String result = sbResult.toString();
				Map<String, Object> map = new TreeMap<String, Object>();
				JsonUtils.jsonToMap(result, map);
				if (map.containsKey("users") && map.get("users") instanceof List) {
					List<Map<String, Object>> lst = (List<Map<String, Object>>) map.get("users");
					if (lst.size() > 0) {
						Map<String, Object> users = lst.get(0);
						token = String.valueOf(users.get("token"));
						expires_after = DateUtils.getDate(users.get("expires_after"));
						// After a successful change, the new password becomes the login password
						// and the pending one is cleared. Later logins then send only the new
						// credentials.
						if (body.containsKey("new_password"))
							password = newPassword;
						newPassword = null;
					}
				}
			} else {
				@SuppressWarnings("unused")
				String err = sbErrMsg.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getQrCode() {
		// N/A
		return "";
	}

	@Override
	public Map<String, Object> getStatus() {
		Map<String, Object> resultado = new TreeMap<String, Object>();
		try {
			StringBuilder sbResult = new StringBuilder();
			StringBuilder sbErrMsg = new StringBuilder();
			// The health check is a GET with no body but still sends the bearer headers.
			int HTTP_STATUS = sendData2(instancia + "/v1/health", "GET", null, getAuthHeaders(), sbResult, sbErrMsg);
			// Stored before the body is parsed, so callers see the status even if parsing later
			// fails.
			resultado.put("HTTP_STATUS", HTTP_STATUS);
			if (HTTP_STATUS == 200) {
				String result = sbResult.toString();
				JsonUtils.jsonToMap(result, resultado);
				// For example, gateway_status "connected" gives ATIVO true and the description
				// 'Situação = "connected" (OK).' If "health" is missing, the exception is caught
				// and the map is returned as filled so far.
				String situacao = (String)((Map<String, Object>)resultado.get("health")).get("gateway_status");
				boolean ativo = "connected".equals(situacao);
				resultado.put("ATIVO", ativo);
				resultado.put("DESCRICAO", String.format("Situação = \"%s\" (%s).", situacao, ativo ? "OK" : "ERRO"));
			} else {
				// A non-200 error body is parsed into the same result map.
				String err = sbErrMsg.toString();
				JsonUtils.jsonToMap(err, resultado);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultado;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object processReply(Object reply) throws Exception {
		String payload = readPayload(reply);
		// Maps each wa_id to its profile name. It is filled before messages are normalized so that
		// DE_NOME can be looked up.
		Map<String, String> waid_names = new TreeMap<String, String>();
		Map<String, Object> resultado = new TreeMap<String, Object>();
		JsonUtils.jsonToMap(payload, resultado);
		if (resultado.containsKey("contacts")) {
			List<Map<String, Object>> contacts = (List<Map<String, Object>>) resultado.get("contacts");
			for (Map<String, Object> contact : contacts) {
				String name = (String) ((Map<String, Object>) contact.get("profile")).get("name");
				waid_names.put((String) contact.get("wa_id"), name);
			}
		}
		if (resultado.containsKey("messages")) {
			List<Map<String, Object>> messages = (List<Map<String, Object>>) resultado.get("messages");
			for (Map<String, Object> message : messages) {
				normalizeMessage(message, waid_names);
			}
		}
		if (resultado.containsKey("statuses")) {
			List<Map<String, Object>> statuses = (List<Map<String, Object>>) resultado.get("statuses");
			for (Map<String, Object> status : statuses) {
				normalizeACK(status);
			}
			// The normalized statuses are also exposed under the "ack" key.
			resultado.put("ack", statuses);
		}
		return resultado;
	}

	@SuppressWarnings("unchecked")
	private void normalizeMessage(Map<String, Object> message, Map<String, String> contactMap) {
		// The content is the link for audio, document, image, video and voice, the address for
		// location, and the text body when "text" is a map; otherwise it is null.
		Object id = message.get("id");
		Object content;
		if ("audio".equals(message.get("type")))
			content = ((Map<String, Object>) message.get("audio")).get("link");
		else if ("document".equals(message.get("type")))
			content = ((Map<String, Object>) message.get("document")).get("link");
		else if ("image".equals(message.get("type")))
			content = ((Map<String, Object>) message.get("image")).get("link");
		else if ("location".equals(message.get("type"))) {
			Map<String, Object> location = (Map<String, Object>) message.get("location");
			content = location.get("address");
			String latitude = String.valueOf(location.get("latitude"));
			String longitude = String.valueOf(location.get("longitude"));
			String name = (String) location.get("name");
		} else if ("video".equals(message.get("type")))
			content = ((Map<String, Object>) message.get("video")).get("link");
		else if ("voice".equals(message.get("type")))
			content = ((Map<String, Object>) message.get("voice")).get("link");
		else if (message.get("text") instanceof Map) // "text".equals(message.get("type"))
			content = ((Map<String, Object>) message.get("text")).get("body");
		else
			content = null;
		// Both the chat id and the sender come from "from", and ENVIADA is always false here, so
		// every entry is treated as an incoming message.
		Object chatID = message.get("from");
		Object from = message.get("from");
		String fromName = contactMap.get(String.valueOf(from));
		Date timestamp = getDate(message, "timestamp");
		Boolean sent = false;
		message.put("ID", id);
		message.put("CONTEUDO", content);
		message.put("DE", from);
		message.put("DE_NOME", fromName);
		message.put("DATA_HORA", timestamp);
		message.put("ENVIADA", sent);
		message.put("CONVERSA_ID", chatID);
	}

	/**
	 * Converts a seconds value to a Date, for example "12" to 12000 ms after the epoch. It returns
	 * null when the key is absent, and a non-numeric value throws NumberFormatException.
	 */
	private Date getDate(Map<String, Object> map, String key) {
		if (!map.containsKey(key))
			return null;
		String timestamp = String.valueOf(map.get(key));
		return new Date(Long.parseLong(timestamp) * 1000);
	}

	private void normalizeACK(Map<String, Object> message) {
		Object id = message.get("id");
		Object body = message.get("body");
		Object status = message.get("status");
		Object recipientID = message.get("recipient_id");
		message.put("ID", id);
		message.put("CONTEUDO", body);
		message.put("SITUACAO", status);
		// Status "read" sets both ENTREGUE and VISUALIZADA, "delivered" sets only ENTREGUE, and
		// any other status such as "sent" sets neither.
		message.put("ENTREGUE", "delivered".equals(status) || "read".equals(status));
		message.put("VISUALIZADA", "read".equals(status));
		message.put("CONVERSA_ID", recipientID);
		message.put("DATA_HORA", getDate(message, "timestamp"));
	}

	public static boolean isCompatible(String type) {
		// Matches the type string without regard to case.
		return "whatsapp.com".equalsIgnoreCase(type);
	}

	@Override
	public final boolean isTrial() {
		// Once the authorization is found, the flag drops to false and the check is not run again.
		if (_trial) {
			_trial = !Authorization.hasAuth("CHAT", "WHATSAPP.COM", "2021-01-04");
		}
		return _trial;
	}
}
