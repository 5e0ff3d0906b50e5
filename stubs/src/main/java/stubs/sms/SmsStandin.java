/*
 * Imitates a Khomp SMS box over local HTTP and the Zenvia REST API through the loopback HTTPS
 * mapping, but delivers nothing to any phone: each accepted message is only kept in memory in
 * MESSAGES with ids numbered from 1 per run, and incoming replies exist only when receive() hands
 * them in.
 */
package stubs.sms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the SMS gateways of the sms package: a Khomp SMS box (JSON-RPC GsmSendSMS on
 * http://127.0.0.1:PORT/rpc/json.fcgi/kgateway; the URL is a parameter of the code) and the Zenvia
 * REST API (https://api-rest.zenvia360.com.br/services/..., mapped to loopback by stubs/https/hosts).
 * Both record each message (kept in MESSAGES and printed) and answer from it: a reference for a
 * valid destination number, an error otherwise; Zenvia also answers status queries by id and the
 * received messages of a date range: those handed in by receive(mobile, body), as a phone's reply to
 * the last message sent to it. Run: java ... stubs.sms.SmsStandin [khompPort]
 */
public class SmsStandin {

	public static final String ZENVIA_HOST = "api-rest.zenvia360.com.br";
	public static final List<Map<String, String>> MESSAGES = new ArrayList<Map<String, String>>();
	public static final List<Map<String, String>> RECEIVED = new ArrayList<Map<String, String>>();
	static HttpServer khomp;

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
		System.out.println("SMS stand-in ready: Khomp http://127.0.0.1:" + port + ", Zenvia https://" + ZENVIA_HOST);
	}

	/** Starts both gateways; returns the Khomp port (0 = any free port). */
	public static int start(int khompPort) throws IOException {
		khomp = HttpServer.create(new InetSocketAddress("127.0.0.1", khompPort), 0);
		khomp.createContext("/", SmsStandin::khomp); // the code posts to <serverUrl>/ + /rpc/json.fcgi/kgateway
		khomp.start();
		LoopbackHttps.handle(ZENVIA_HOST, "/services/", SmsStandin::zenvia);
		return khomp.getAddress().getPort();
	}

	public static void stop() {
		khomp.stop(0);
	}

	static synchronized Map<String, String> record(String gateway, String dest, String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("gateway", gateway);
		m.put("id", String.valueOf(MESSAGES.size() + 1));
		m.put("to", dest);
		m.put("msg", text);
		MESSAGES.add(m);
		System.out.println("SMS " + m);
		return m;
	}

	/** A message that the phone "mobile" sends to the Zenvia short code (a reply to the last message sent to it). */
	public static synchronized Map<String, String> receive(String mobile, String body) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("id", String.valueOf(RECEIVED.size() + 1));
		m.put("dateReceived", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		m.put("mobile", mobile);
		m.put("body", body);
		m.put("shortcode", "40001");
		for (Map<String, String> sent : MESSAGES) {
			if ("zenvia".equals(sent.get("gateway")) && mobile.equals(sent.get("to"))) {
				m.put("mtId", sent.get("id"));
			}
		}
		RECEIVED.add(m);
		System.out.println("SMS received " + m);
		return m;
	}

	static void khomp(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().toString().endsWith("/rpc/json.fcgi/kgateway")) {
			LoopbackHttps.reply(ex, 404, "text/plain", "not found");
			return;
		}
		JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject resp = new JsonObject();
		resp.add("id", req.get("id"));
		JsonObject p = req.getAsJsonArray("params").get(0).getAsJsonObject();
		String dest = p.get("dest_addr").getAsString();
		if (!"GsmSendSMS".equals(req.get("method").getAsString()) || !dest.matches("\\d{8,15}")) {
			JsonObject err = new JsonObject();
			err.addProperty("code", -32602);
			err.addProperty("message", "Invalid destination number: " + dest);
			resp.add("error", err);
		} else {
			Map<String, String> m = record("khomp", dest, p.get("contents").getAsString());
			JsonObject item = new JsonObject();
			item.addProperty("sms_reference", m.get("id"));
			// RouteName and ICCID are fixed values here, not the route and SIM card a real Khomp
			// box reports for the message it sent.
			item.addProperty("RouteName", "GSM-1");
			item.addProperty("DestinationNumber", dest);
			item.addProperty("ICCID", "8955000000000000001");
			JsonArray result = new JsonArray();
			result.add(item);
			resp.add("result", result);
		}
		LoopbackHttps.reply(ex, 200, "application/json", resp.toString());
	}

	static void zenvia(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String path = ex.getRequestURI().getPath().substring("/services/".length());
		// Any Basic credentials whose decoded form contains a colon are accepted, whereas the real
		// Zenvia API checks the user and password against an account.
		if (auth == null || !new String(Base64.getDecoder().decode(auth.replace("Basic ", "").trim())).contains(":")) {
			LoopbackHttps.reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		String body;
		if (path.equals("send-sms")) {
			JsonObject r = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("sendSmsRequest");
			String to = r.has("to") ? r.get("to").getAsString() : "";
			String msg = r.has("msg") ? r.get("msg").getAsString() : "";
			String detail = !to.matches("\\d{10,13}") ? "013 Incorrect or incomplete 'to' mobile number"
					: msg.isEmpty() ? "010 Empty message content" : "000 Message Sent";
			if (detail.startsWith("000")) {
				Map<String, String> m = record("zenvia", to, msg);
				if (r.has("id")) {
					m.put("id", r.get("id").getAsString());
				}
			}
			JsonObject resp = new JsonObject();
			resp.addProperty("statusCode", detail.startsWith("000") ? "00" : "10");
			resp.addProperty("statusDescription", detail.startsWith("000") ? "Ok" : "Error");
			resp.addProperty("detailCode", detail.substring(0, 3));
			resp.addProperty("detailDescription", detail.substring(4));
			body = "{\"sendSmsResponse\":" + resp + "}";
		} else if (path.startsWith("get-sms-status/")) {
			String id = path.substring("get-sms-status/".length());
			boolean found = false;
			synchronized (SmsStandin.class) {
				for (Map<String, String> m : MESSAGES) {
					found |= id.equals(m.get("id"));
				}
			}
			// Any recorded id reports Delivered at once, with none of the intermediate or failed
			// delivery states a real gateway reports as a message progresses.
			body = found ? "{\"getSmsStatusResp\":{\"id\":\"" + id + "\",\"statusCode\":\"03\",\"statusDescription\":\"Delivered\"}}"
					: "{\"getSmsStatusResp\":{\"id\":\"" + id + "\",\"statusCode\":\"07\",\"statusDescription\":\"Error\",\"detailDescription\":\"Message not found\"}}";
		} else if (path.startsWith("received/search/")) {
			String[] range = path.substring("received/search/".length()).split("/");
			JsonArray found = new JsonArray();
			synchronized (SmsStandin.class) {
				for (Map<String, String> m : RECEIVED) {
					if (m.get("dateReceived").compareTo(range[0]) >= 0 && m.get("dateReceived").compareTo(range[1]) <= 0) {
						JsonObject o = new JsonObject();
						m.forEach(o::addProperty);
						found.add(o);
					}
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("statusCode", "00");
			r.addProperty("statusDescription", "Ok");
			r.addProperty("detailCode", found.size() > 0 ? "300" : "301");
			r.addProperty("detailDescription", found.size() > 0 ? "Received messages found" : "No received messages found");
			r.add("receivedMessages", found);
			body = "{\"receivedResponse\":" + r + "}";
		} else {
			LoopbackHttps.reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
			return;
		}
		LoopbackHttps.reply(ex, 200, "application/json", body);
	}
}
