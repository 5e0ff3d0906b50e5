package stubs.chats;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import br.com.dorrenex.api.utils.JsonUtils;
import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the WhatsApp/chat gateway services of 017_chats (outside messaging services that
 * can't be had here). One small HTTP/1.1 server, plain on 127.0.0.1:PORT for the gateways whose URL
 * is a setting (chat-api INSTANCIA=http://127.0.0.1:PORT/chatapi/, WhatsApp Business API
 * SERVER=http://127.0.0.1:PORT/waba, Evolution/L2 SERVIDOR=http://127.0.0.1:PORT/evolution/),
 * and TLS on 127.0.0.13:443 for the host names held as constants (mapped in stubs/https/hosts; the
 * certificate of the loopback HTTPS base stubs.https.LoopbackHttps). It accepts messages and files
 * and keeps them ({@link #sent}), answers with ids and statuses in each provider's format, serves
 * QR/status/logout, lists the messages it keeps for polling, and builds inbound webhook payloads in
 * each provider's format ({@link #webhook}) for l2sChatsProcessReply. Logins, tokens, API keys,
 * credit balances, apps, templates and contacts are kept from the requests it got (see the fields). Start:
 * stubs.chats.ChatGateways.start [PORT] in the client JVM, with @stubs/https/https.args.
 */
public class ChatGateways {

	public static final String TLS_ADDRESS = "127.0.0.13";

	private static final List<Map<String, Object>> sent = new ArrayList<>();
	private static final List<Map<String, Object>> inbound = new ArrayList<>();
	private static final Map<String, Boolean> loggedIn = new TreeMap<>();
	/** WhatsApp Business API users (provider:user → password) and the tokens their logins got (→ expiry ms) */
	private static final Map<String, String> wabaUsers = new TreeMap<>();
	private static final Map<String, Long> wabaTokens = new TreeMap<>();
	/** waboxapp: the token each uid first came with */
	private static final Map<String, String> waboxTokens = new TreeMap<>();
	/** prepaid credit per access key / apikey, in cents: a key starts with 10000 and each message costs 5 */
	private static final Map<String, Long> credit = new TreeMap<>();
	/** GupShup apps named by each apikey's requests, and templates registered per app ({@link #template}) */
	private static final Map<String, java.util.Set<String>> gupApps = new TreeMap<>();
	private static final Map<String, List<Object>> gupTemplates = new TreeMap<>();
	/** blip contacts: the identities that wrote to the bot ({@link #webhook}) */
	private static final java.util.Set<String> blipContacts = new java.util.TreeSet<>();
	/** InfoBip API keys per account (Authorization of the Basic login) */
	private static final Map<String, List<Map<String, Object>>> infobipKeys = new TreeMap<>();
	private static final AtomicLong seq = new AtomicLong(1000);
	private static boolean started;

	public static synchronized void start(int port) throws IOException {
		if (started) return;
		listen(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
		try {
			LoopbackHttps.ensurePki();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new java.io.File(LoopbackHttps.dir(), "server.p12"))) {
				ks.load(in, LoopbackHttps.PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, LoopbackHttps.PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			listen(ctx.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(TLS_ADDRESS)));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		started = true;
	}

	/** the messages and files accepted so far (provider, to, request), oldest first */
	public static synchronized List<Map<String, Object>> sent() {
		return new ArrayList<>(sent);
	}

	private static void listen(ServerSocket server) {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread w = new Thread(() -> serve(s), "chat-gateway-conn");
					w.setDaemon(true);
					w.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "chat-gateway-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String requestLine = line(in);
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String h; !(h = line(in)).isEmpty();) {
				int i = h.indexOf(':');
				if (i > 0) headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
			for (int n = 0; n < body.length;) {
				int r = in.read(body, n, body.length - n);
				if (r < 0) break;
				n += r;
			}
			String[] rl = requestLine.split(" ");
			String target = rl[1], path = target, query = "";
			if (target.contains("?")) {
				path = target.substring(0, target.indexOf('?'));
				query = target.substring(target.indexOf('?') + 1);
			}
			String host = headers.getOrDefault("Host", "").replaceFirst(":\\d+$", "").toLowerCase();
			Object[] r;
			synchronized (ChatGateways.class) {
				r = route(host, rl[0], path, query, headers, new String(body, StandardCharsets.UTF_8));
			}
			byte[] out = r[1] instanceof byte[] ? (byte[]) r[1] : String.valueOf(r[1]).getBytes(StandardCharsets.UTF_8);
			OutputStream os = socket.getOutputStream();
			os.write(("HTTP/1.1 " + r[0] + " " + ((int) r[0] < 300 ? "OK" : "Error") + "\r\nContent-Type: "
					+ (r[1] instanceof byte[] ? "image/png" : "application/json; charset=utf-8") + "\r\nContent-Length: " + out.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';)
			if (c != '\r') b.write(c);
		return b.toString("UTF-8");
	}

	// ------------------------------------------------------------------ routing, one block a provider

	private static Object[] route(String host, String method, String path, String query, Map<String, String> h, String body) throws Exception {
		Map<String, Object> req = new TreeMap<>();
		if (body.startsWith("{")) JsonUtils.jsonToMap(body, req);
		else if (!body.isEmpty()) req.putAll(form(body));
		Map<String, String> q = form(query);
		if (path.startsWith("/chatapi/")) {
			String rest = path.substring(9); // INSTANCE/method
			return chatApi(method, rest.substring(rest.indexOf('/') + 1), q, req);
		}
		if (path.startsWith("/evolution/")) return evolution(method, path.substring(11), h, req);
		if (path.startsWith("/waba/")) return waba("whatsapp.com", path.substring(5), h, req);
		switch (host) {
		case "waba.360dialog.io":
		case "waba-sandbox.360dialog.io":
			return waba("360dialog", path, h, req);
		case "www.waboxapp.com":
			String uid = String.valueOf(req.get("uid")), token = String.valueOf(req.get("token"));
			if (!token.equals(waboxTokens.computeIfAbsent(uid, u -> token))) return ok(map("success", false, "error", "Invalid token for uid " + uid));
			if (path.startsWith("/api/status/")) {
				// the phone loses a point of battery a message it sent (from 100), off the charger
				long n = sent.stream().filter(m -> "waboxapp".equals(m.get("provider")) && uid.equals(((Map<?, ?>) m.get("request")).get("uid"))).count();
				// The real service reports the phone's own battery level; here it is 100 minus the
				// number of messages this uid sent, never below 1, so after 3 messages it reads
				// 97.
				return ok(map("success", true, "uid", path.substring(12), "battery", String.valueOf(Math.max(1, 100 - n)), "plugged", "0", "hook_url", null));
			}
			return ok(map("success", true, "custom_uid", keep("waboxapp", req.get("to"), req).get("id")));
		case "platform.clickatell.com":
			if (h.get("Authorization") == null) return err(401, map("error", "unauthorized"));
			List<Object> acc = new ArrayList<>();
			for (Object m : list(req.get("messages")))
				acc.add(map("apiMessageId", keep("clickatell", ((Map<?, ?>) m).get("to"), m).get("id"), "accepted", true, "to", ((Map<?, ?>) m).get("to")));
			return ok(map("messages", acc));
		case "go.botmaker.com":
			if (path.endsWith("/checkWhatsAppContact")) {
				Map<String, Object> result = new TreeMap<>();
				// Every contact is echoed back as its digits, as if each had WhatsApp; the real
				// check reports numbers without an account as invalid.
				for (Object c : list(req.get("contacts"))) result.put(String.valueOf(c), String.valueOf(c).replaceAll("\\D", ""));
				return ok(map("result", result));
			}
			return ok(map("id", keep("botmaker", req.get("platformContactId"), req).get("id")));
		case "api.zenvia.com":
			if (path.startsWith("/v1/subscriptions")) return subscriptions("zenvia", method, path, req);
			Map<String, Object> z = keep("zenvia", req.get("to"), req);
			return ok(map("id", z.get("id"), "from", req.get("from"), "to", req.get("to"), "direction", "OUT", "contents", req.get("contents")));
		case "msging.net":
			String key = h.get("Authorization");
			if (key == null || !key.startsWith("Key ")) return err(401, map("code", 401, "description", "Unauthorized"));
			if (path.equals("/commands")) {
				String uri = String.valueOf(req.get("uri"));
				Object resource = null;
				if ("get".equals(req.get("method")) && uri.equals("/reports"))
					resource = map("messages", sent.stream().filter(m -> key.equals(m.get("key"))).count());
				else if ("get".equals(req.get("method")) && uri.startsWith("/contacts/") && blipContacts.contains(uri.substring(10)))
					resource = map("identity", uri.substring(10));
				return ok(resource == null ? map("id", req.get("id"), "method", req.get("method"), "status", "failure", "reason", map("code", 67, "description", "Resource not found"))
						: map("id", req.get("id"), "method", req.get("method"), "status", "success", "resource", resource));
			}
			keep("blip", req.get("to"), req).put("key", key);
			return new Object[] { 202, "" };
		case "conversations.messagebird.com":
		case "whatsapp-sandbox.messagebird.com":
			return messageBird(method, path.substring(4), h.get("Authorization"), req);
		case "rest.messagebird.com":
			if (!String.valueOf(h.get("Authorization")).startsWith("AccessKey ")) return err(401, map("errors", List.of(map("code", 2, "description", "Request not allowed (incorrect access_key)"))));
			return ok(map("payment", "prepaid", "type", "credits", "amount", charge(h.get("Authorization"), 0)));
		case "api.gupshup.io":
			return gupShup(method, path, h.get("apikey"), req);
		default:
			if (path.startsWith("/omni/") || path.startsWith("/settings/")) return infoBip(method, path, h, req);
			return err(404, map("error", "no such resource: " + host + path));
		}
	}

	private static Object[] chatApi(String method, String op, Map<String, String> q, Map<String, Object> req) {
		String inst = "chatapi:" + q.get("token");
		if (q.get("token") == null) return err(401, map("error", "token required"));
		switch (op) {
		case "message":
			Map<String, Object> m = keep("chat-api", req.containsKey("chatId") ? req.get("chatId") : req.get("phone"), req);
			return ok(map("sent", true, "message", "Sent to " + m.get("to"), "id", "true_" + m.get("to") + "_" + m.get("id"), "queueNumber", m.get("number")));
		case "sendFile":
			Map<String, Object> f = keep("chat-api", req.containsKey("chatId") ? req.get("chatId") : req.get("phone"), req);
			return ok(map("sent", true, "message", f.get("id"), "id", f.get("id"), "queueNumber", f.get("number")));
		case "status":
			// An instance never seen reports authenticated, and asking for a QR code marks it
			// logged in at once; the real gateway stays unauthenticated until the code is scanned
			// on a phone.
			return ok(map("accountStatus", loggedIn.getOrDefault(inst, true) ? "authenticated" : "got qr code"));
		case "qr_code":
			loggedIn.put(inst, true);
			return new Object[] { 200, QrPng.png("chat-api:" + UUID.randomUUID()) };
		case "logout":
			loggedIn.put(inst, false);
			return ok(map("success", true));
		case "reboot":
			return ok(map("success", true));
		case "webhook":
			return ok(map("set", true, "webhookUrl", req.get("webhookUrl")));
		case "settings/ackNotificationsOn":
			return ok(map("set", true, "ackNotificationsOn", req.get("ackNotificationsOn")));
		case "messages":
			long last = q.get("lastMessageNumber") == null ? 0 : Long.parseLong(q.get("lastMessageNumber"));
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> i : inbound)
				if ("chat-api".equals(i.get("provider")) && ((Number) i.get("number")).longValue() > last) out.add(i.get("payload"));
			return ok(map("messages", out, "lastMessageNumber", seq.get()));
		default:
			return err(404, map("error", "unknown method " + op));
		}
	}

	private static Object[] evolution(String method, String op, Map<String, String> h, Map<String, Object> req) throws Exception {
		if (h.get("apikey") == null) return err(401, map("status", 401, "error", "Unauthorized"));
		String[] p = op.split("/");
		String inst = p[p.length - 1];
		String what = p[0] + "/" + p[1];
		switch (what) {
		case "instance/connect":
			loggedIn.put("evo:" + inst, true);
			String code = UUID.randomUUID().toString();
			return ok(map("code", code, "base64", "data:image/png;base64," + br.com.dorrenex.api.utils.Base64.encode(QrPng.png(code))));
		case "instance/connectionState":
			// As with chat-api, an unknown instance reads "open", and connect opens it without any
			// pairing, unlike the real gateway.
			return ok(map("instance", map("instanceName", inst, "state", loggedIn.getOrDefault("evo:" + inst, true) ? "open" : "close")));
		case "instance/logout":
			loggedIn.put("evo:" + inst, false);
			return ok(map("status", "SUCCESS", "error", false, "response", map("message", "Instance logged out")));
		case "instance/restart":
			return ok(map("status", "SUCCESS", "error", false));
		case "webhook/set":
			return ok(map("webhook", map("instanceName", inst, "webhook", req)));
		case "message/sendText":
		case "message/sendMedia":
			Map<String, Object> m = keep("evolution", req.get("number"), req);
			return new Object[] { 201, JsonUtils.toJson(map("key", map("remoteJid", m.get("to") + "@s.whatsapp.net", "fromMe", true, "id", m.get("id")),
					"status", "PENDING", "messageTimestamp", System.currentTimeMillis() / 1000)) };
		case "chat/findMessages":
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> i : inbound)
				if ("evolution".equals(i.get("provider"))) out.add(i.get("payload"));
			return new Object[] { 200, JsonUtils.toJson(out) };
		default:
			return err(404, map("status", 404, "error", "Not Found"));
		}
	}

	private static Object[] waba(String provider, String path, Map<String, String> h, Map<String, Object> req) {
		Object denied = map("errors", List.of(map("code", 1005, "title", "Access denied")));
		String a = String.valueOf(h.get("Authorization"));
		if (path.equals("/v1/users/login")) {
			if (!a.startsWith("Basic ")) return err(401, denied);
			// a user's first login sets its password; new_password changes it
			String[] up = new String(java.util.Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			String user = provider + ":" + up[0], pass = up.length > 1 ? up[1] : "";
			// The real API does not let the first login pick the password; its users and passwords
			// are set on the server.
			if (!pass.equals(wabaUsers.computeIfAbsent(user, u -> pass))) return err(401, denied);
			if (req.get("new_password") != null) wabaUsers.put(user, String.valueOf(req.get("new_password")));
			String token = UUID.randomUUID().toString();
			long expiry = System.currentTimeMillis() + 7 * 24 * 3600 * 1000L;
			wabaTokens.put(token, expiry);
			return ok(map("users", List.of(map("token", token, "expires_after", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date(expiry))))));
		}
		// a token from a login, still valid; 360dialog takes its API key instead
		Long expiry = a.startsWith("Bearer ") ? wabaTokens.get(a.substring(7)) : null;
		String key = h.get("D360-API-KEY");
		boolean keyed = "360dialog".equals(provider) && key != null && !key.isEmpty() && !"null".equals(key);
		if (!keyed && (expiry == null || expiry < System.currentTimeMillis())) return err(401, denied);
		switch (path) {
		case "/v1/contacts":
			List<Object> cs = new ArrayList<>();
			// Every input is answered "valid", whatever the number; the real contacts check marks
			// numbers without WhatsApp as invalid.
			for (Object c : list(req.get("contacts"))) cs.add(map("input", c, "status", "valid", "wa_id", String.valueOf(c).replaceAll("\\D", "")));
			return ok(map("contacts", cs));
		case "/v1/messages":
			return ok(map("messages", List.of(map("id", "gBEG" + keep(provider, req.get("to"), req).get("id")))));
		case "/v1/health":
			return ok(map("health", map("gateway_status", "connected")));
		case "/v1/configs/webhook":
			return ok(map("url", req.get("url")));
		default:
			return err(404, map("errors", List.of(map("code", 1006, "title", "Resource not found"))));
		}
	}

	private static Object[] messageBird(String method, String op, String key, Map<String, Object> req) {
		if (key == null || !key.startsWith("AccessKey ")) return err(401, map("errors", List.of(map("code", 2, "description", "Request not allowed (incorrect access_key)"))));
		if (op.startsWith("webhooks")) return subscriptions("messagebird", method, "/v1/" + op, req);
		if (op.equals("conversations") && "GET".equals(method)) {
			List<Object> items = new ArrayList<>();
			for (Map<String, Object> m : sent)
				if ("messagebird".equals(m.get("provider")) && m.get("conversation") != null)
					items.add(map("id", m.get("conversation"), "contact", map("msisdn", m.get("to")), "status", "active", "lastUsedChannelId", ((Map<?, ?>) m.get("request")).get("from"),
							"createdDatetime", m.get("time"), "lastReceivedDatetime", m.get("time")));
			return ok(map("items", items, "count", items.size()));
		}
		Map<String, Object> m = keep("messagebird", req.get("to"), req);
		charge(key, 5);
		m.put("conversation", op.startsWith("conversations/") && op.endsWith("/messages") ? op.split("/")[1] : UUID.randomUUID().toString().replace("-", ""));
		if (op.equals("conversations/start")) return ok(map("id", m.get("conversation"), "status", "active", "contactId", m.get("to")));
		return new Object[] { 202, JsonUtils.toJson(map("id", m.get("id"), "status", "accepted", "fromMsisdn", req.get("from"))) };
	}

	private static Object[] gupShup(String method, String path, String key, Map<String, Object> req) {
		if (key == null || key.isEmpty()) return err(401, map("status", "error", "message", "Authentication Failed"));
		// an app is known to the key from the first request that names it
		java.util.Set<String> apps = gupApps.computeIfAbsent(key, k -> new java.util.TreeSet<>());
		String[] p = path.split("/");
		if (path.startsWith("/sm/api/v1/app/opt/in/") || path.startsWith("/sm/api/v1/template/list/") || path.startsWith("/sm/api/wamedia/")) apps.add(p[path.startsWith("/sm/api/wamedia/") ? 4 : p.length - 1]);
		if (path.startsWith("/sm/api/bot/list")) {
			List<Object> bots = new ArrayList<>();
			for (String app : apps) bots.add(map("name", app, "status", "ACTIVE", "isCallbackWorking", false, "callbackUrl", ""));
			return ok(bots);
		}
		if (path.startsWith("/sm/api/v2/wallet/balance")) return ok(map("status", "success", "balance", charge(key, 0) / 100.0));
		if (path.startsWith("/sm/api/v1/app/opt/in/")) return new Object[] { 202, "" };
		if (path.startsWith("/sm/api/v1/template/list/"))
			return ok(map("status", "success", "templates", gupTemplates.getOrDefault(p[p.length - 1], new ArrayList<>())));
		charge(key, 5);
		return ok(map("status", "submitted", "messageId", keep("gupshup", req.get("destination"), req).get("id")));
	}

	/** A template approved for a GupShup app (made on the provider's side), listed by template/list. */
	public static synchronized void template(String app, String name, String text) {
		gupTemplates.computeIfAbsent(app, a -> new ArrayList<>()).add(map("id", UUID.randomUUID().toString(), "elementName", name, "category", "UTILITY",
				"languageCode", "pt_BR", "status", "APPROVED", "data", text, "createdOn", System.currentTimeMillis()));
	}

	private static Object[] infoBip(String method, String path, Map<String, String> h, Map<String, Object> req) {
		// the Basic login, or an API key ("App ...") that login created
		String a = h.get("Authorization");
		if (a == null || a.startsWith("App ") && infobipKeys.values().stream().flatMap(List::stream).noneMatch(k -> a.substring(4).equals(k.get("publicApiKey"))))
			return err(401, map("requestError", map("serviceException", map("messageId", "UNAUTHORIZED", "text", "Invalid login details"))));
		if (path.equals("/omni/1/scenarios")) return ok(map("key", UUID.randomUUID().toString().replace("-", "").toUpperCase(), "name", req.get("name"), "flow", req.get("flow")));
		if (path.startsWith("/settings/1/accounts/_/api-keys")) {
			List<Map<String, Object>> keys = infobipKeys.computeIfAbsent(a, x -> new ArrayList<>());
			if ("GET".equals(method)) return ok(map("apiKeys", keys));
			Map<String, Object> k = map("name", req.get("name"), "publicApiKey", UUID.randomUUID().toString().replace("-", ""), "permissions", req.get("permissions"),
					"validFrom", req.get("validFrom"), "validTo", req.get("validTo"), "enabled", true);
			keys.add(k);
			return ok(k);
		}
		List<Object> msgs = new ArrayList<>();
		String first = null;
		for (Object d : list(req.get("destinations"))) {
			Object to = ((Map<?, ?>) ((Map<?, ?>) d).get("to")).get("phoneNumber");
			String id = (String) keep("infobip", to, req).get("id");
			if (first == null) first = id;
			msgs.add(map("to", map("phoneNumber", to), "status", map("groupName", "PENDING", "description", "Message sent to next instance"), "messageId", id));
		}
		return ok(map("bulkId", UUID.randomUUID().toString(), "messageId", first, "messages", msgs));
	}

	private static Object[] subscriptions(String provider, String method, String path, Map<String, Object> req) {
		String[] p = path.split("/");
		if ("POST".equals(method)) {
			Map<String, Object> s = keep(provider + ":hook", req.get("url"), req);
			Map<String, Object> r = new TreeMap<>(req);
			r.put("id", s.get("id"));
			r.put("status", "ACTIVE");
			return new Object[] { 201, JsonUtils.toJson(r) };
		}
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> m : new ArrayList<>(sent))
			if ((provider + ":hook").equals(m.get("provider"))) {
				if ("DELETE".equals(method) && m.get("id").equals(p[p.length - 1])) sent.remove(m);
				else {
					Map<String, Object> r = new TreeMap<>((Map<String, Object>) m.get("request"));
					r.put("id", m.get("id"));
					r.put("status", "ACTIVE");
					items.add(r);
				}
			}
		return "messagebird".equals(provider) ? ok(map("items", items, "count", items.size())) : new Object[] { 200, JsonUtils.toJson(items) };
	}

	// ------------------------------------------------------------------ inbound webhook payloads

	/**
	 * A message from {@code from} with {@code text}, as the provider posts it to the host's webhook
	 * (and, for chat-api and Evolution, as their polling lists it). Providers: chat-api, evolution,
	 * whatsapp.com, 360dialog, waboxapp, clickatell, botmaker, zenvia, blip, messagebird, gupshup,
	 * infobip.
	 */
	public static synchronized String webhook(String provider, String from, String text) {
		long n = seq.incrementAndGet();
		String id = "IN" + n;
		long ts = System.currentTimeMillis() / 1000;
		Object p;
		switch (provider) {
		case "chat-api":
			Map<String, Object> m = map("id", id, "body", text, "type", "chat", "author", from + "@c.us", "senderName", "Cliente " + from,
					"chatId", from + "@c.us", "time", ts, "fromMe", false, "messageNumber", n);
			p = map("messages", List.of(m));
			inbound.add(map("provider", provider, "number", n, "payload", m));
			break;
		case "evolution":
			p = map("event", "messages.upsert", "instance", "inst", "sender", "5511900000000@s.whatsapp.net", "date_time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()),
					"data", map("key", map("remoteJid", from + "@s.whatsapp.net", "fromMe", false, "id", id), "pushName", "Cliente " + from,
							"message", map("conversation", text), "messageType", "conversation", "messageTimestamp", ts));
			inbound.add(map("provider", provider, "number", n, "payload", p));
			break;
		case "whatsapp.com":
		case "360dialog":
			Map<String, Object> w = map("id", id, "from", from, "timestamp", String.valueOf(ts), "type", "text", "text", map("body", text));
			p = map("contacts", List.of(map("profile", map("name", "Cliente " + from), "wa_id", from)), "messages", List.of(w));
			break;
		case "waboxapp":
			return "event=message&token=tk&uid=5511900000000&contact[uid]=" + from + "&contact[name]=Cliente&contact[type]=user&message[dtm]=" + ts
					+ "&message[uid]=" + id + "&message[cuid]=&message[dir]=i&message[type]=chat&message[body][text]=" + text.replace(" ", "+") + "&message[ack]=3";
		case "clickatell":
			p = map("event", map("moText", List.of(map("messageId", id, "relatedClientMessageId", id, "from", from, "to", "5511900000000", "content", text, "timestamp", ts))),
					"integrationId", "int-1");
			break;
		case "botmaker":
			Map<String, Object> b = map("chatPlatform", "whatsapp", "contactId", from, "WHATSAPP_NUMBER", "5511900000000", "fromCustomer", true,
					"fromName", "Cliente", "message", text, "date", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
			p = b;
			break;
		case "zenvia":
			Map<String, Object> zm = map("from", from, "to", "5511900000000", "direction", "IN", "contents", List.of(map("type", "text", "text", text)));
			p = map("id", id, "type", "MESSAGE", "channel", "whatsapp", "timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new java.util.Date()), "message", zm);
			break;
		case "blip":
			blipContacts.add(from + "@wa.gw.msging.net");
			p = map("id", id, "from", from + "@wa.gw.msging.net", "to", "bot@msging.net", "type", "text/plain", "content", text,
					"metadata", map("#wa.timestamp", String.valueOf(ts)));
			break;
		case "messagebird":
			p = map("type", "message.created", "contact", map("msisdn", from, "displayName", "Cliente"), "conversation", map("id", "conv-" + from),
					"message", map("id", id, "conversationId", "conv-" + from, "channelId", "chan-1", "platform", "whatsapp", "to", "5511900000000", "from", from,
							"direction", "received", "status", "received", "type", "text", "content", map("text", text), "createdDatetime",
							new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date())));
			break;
		case "gupshup":
			p = map("app", "l2app", "timestamp", ts * 1000, "type", "message", "payload", map("id", id, "source", from, "type", "text",
					"payload", map("text", text), "sender", map("phone", from, "name", "Cliente")));
			break;
		case "infobip":
			p = map("results", List.of(map("integrationType", "WHATSAPP", "from", from, "to", "5511900000000", "messageId", id, "receivedAt",
					new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date()), "message", map("type", "TEXT", "text", text),
					"contact", map("name", "Cliente"))), "messageCount", 1);
			break;
		default:
			throw new IllegalArgumentException("provider " + provider);
		}
		return JsonUtils.toJson(p);
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, Object> keep(String provider, Object to, Object request) {
		long n = seq.incrementAndGet();
		Map<String, Object> m = map("provider", provider, "to", to == null ? null : String.valueOf(to), "request", request,
				"id", UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase(), "number", n, "status", "sent",
				"time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date()));
		sent.add(m);
		return m;
	}

	/** debits a key's prepaid credit (cents) and answers what is left */
	private static long charge(String key, long cents) {
		// The balance may drop below zero, and sending never fails for lack of credit, unlike a
		// prepaid account that refuses messages once it is empty.
		long left = credit.getOrDefault(key, 10000L) - cents;
		credit.put(key, left);
		return left;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	private static Map<String, String> form(String s) throws java.io.UnsupportedEncodingException {
		Map<String, String> m = new TreeMap<>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static Object[] ok(Object body) {
		return new Object[] { 200, JsonUtils.toJson(body) };
	}

	private static Object[] err(int status, Object body) {
		return new Object[] { status, JsonUtils.toJson(body) };
	}
}
