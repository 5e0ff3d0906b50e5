package stubs.sms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
 * (empty) list of received messages. Run: java ... stubs.sms.SmsStandin [khompPort]
 */
public class SmsStandin {

	public static final String ZENVIA_HOST = "api-rest.zenvia360.com.br";
	public static final List<Map<String, String>> MESSAGES = new ArrayList<Map<String, String>>();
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
		if (auth == null || !new String(Base64.getDecoder().decode(auth.replace("Basic ", "").trim())).contains(":")) {
			LoopbackHttps.reply(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
			return;
		}
		String body;
		if (path.equals("send-sms")) {
			JsonObject r = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("sendSmsRequest");
			Map<String, String> m = record("zenvia", r.get("to").getAsString(), r.get("msg").getAsString());
			if (r.has("id")) {
				m.put("id", r.get("id").getAsString());
			}
			body = "{\"sendSmsResponse\":{\"statusCode\":\"00\",\"statusDescription\":\"Ok\",\"detailCode\":\"000\",\"detailDescription\":\"Message Sent\"}}";
		} else if (path.startsWith("get-sms-status/")) {
			String id = path.substring("get-sms-status/".length());
			boolean found = false;
			synchronized (SmsStandin.class) {
				for (Map<String, String> m : MESSAGES) {
					found |= id.equals(m.get("id"));
				}
			}
			body = found ? "{\"getSmsStatusResp\":{\"id\":\"" + id + "\",\"statusCode\":\"03\",\"statusDescription\":\"Delivered\"}}"
					: "{\"getSmsStatusResp\":{\"id\":\"" + id + "\",\"statusCode\":\"07\",\"statusDescription\":\"Error\",\"detailDescription\":\"Message not found\"}}";
		} else if (path.startsWith("received/search/")) {
			body = "{\"receivedResponse\":{\"statusCode\":\"00\",\"statusDescription\":\"Ok\",\"receivedMessages\":[]}}";
		} else {
			LoopbackHttps.reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
			return;
		}
		LoopbackHttps.reply(ex, 200, "application/json", body);
	}
}
