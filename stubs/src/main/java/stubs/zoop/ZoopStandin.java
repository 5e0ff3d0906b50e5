/*
 * A single synchronized handler serves every request under /v1/marketplaces/, routing on the path
 * segments after the marketplace id and the HTTP method. It keeps each marketplace's objects in
 * insertion-ordered maps that are created on first use, and answers with JSON built by JsonUtils.
 */
package stubs.zoop;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import br.com.dorrenex.api.utils.JsonUtils;
import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the Zoop marketplace REST API (an outside payment service that can't be had here),
 * on the loopback HTTPS base (stubs.https.LoopbackHttps; api.zoop.ws is a constant in
 * zoop/ZoopConnection and is mapped to loopback in stubs/https/hosts). It keeps, per marketplace,
 * transactions (card and boleto), split rules, sellers, buyers, webhooks and the events each
 * change raises. Nothing is ever paid: every transaction stays "pending". Start it in the client
 * JVM (stubs.zoop.ZoopStandin.start) with @stubs/https/https.args.
 */
public class ZoopStandin {

	public static final String HOST = "api.zoop.ws";

	/** marketplace id, then resource ("transactions", "buyers", ...), then id -> object */
	private static final Map<String, Map<String, Map<String, Map<String, Object>>>> data = new LinkedHashMap<>();

	public static void start() throws IOException {
		LoopbackHttps.handle(HOST, "/v1/marketplaces/", ZoopStandin::api);
	}

	private static synchronized void api(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		// Only the header's shape is checked here: any Basic credential longer than ten characters
		// is accepted for any marketplace. The real Zoop API instead rejects an API key it does
		// not know.
		if (auth == null || !auth.startsWith("Basic ") || auth.length() <= 10) {
			error(ex, 401, "Invalid API key");
			return;
		}
		URI uri = ex.getRequestURI();
		String[] p = uri.getPath().substring("/v1/marketplaces/".length()).split("/");
		String mp = p[0], method = ex.getRequestMethod();
		Map<String, Object> req = new TreeMap<>();
		if (!body.isEmpty()) JsonUtils.jsonToMap(body, req);
		Map<String, String> q = query(uri.getRawQuery());
		String res = p.length > 1 ? p[1] : "";
		if ("transactions".equals(res)) {
			if (p.length == 2 && "POST".equals(method)) {
				reply(ex, 201, newTransaction(mp, req));
			} else if (p.length == 2) {
				List<Object> items = new ArrayList<>();
				for (Map<String, Object> t : store(mp, "transactions").values())
					if (q.get("reference_id") == null || q.get("reference_id").equals(t.get("reference_id"))) items.add(0, t);
				int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
				reply(ex, 200, list(items.subList(0, Math.min(limit, items.size()))));
			} else {
				Map<String, Object> t = store(mp, "transactions").get(p[2]);
				if (t == null) { error(ex, 404, "Transaction not found"); return; }
				if (p.length == 3) { reply(ex, 200, t); return; }
				Map<String, Map<String, Object>> rules = store(mp, "split_rules:" + p[2]);
				if (p.length == 4 && "POST".equals(method)) {
					reply(ex, 201, newRule(mp, rules, p[2], req));
				} else if (p.length == 4) {
					reply(ex, 200, list(new ArrayList<Object>(rules.values())));
				} else if ("DELETE".equals(method) && rules.remove(p[4]) != null) {
					Map<String, Object> r = new TreeMap<>();
					r.put("id", p[4]);
					r.put("resource", "split_rule");
					r.put("deleted", true);
					reply(ex, 200, r);
				} else {
					error(ex, 404, "Split rule not found");
				}
			}
		} else if ("buyers".equals(res) && p.length == 2 && "POST".equals(method)) {
			if (req.get("taxpayer_id") == null) { error(ex, 400, "taxpayer_id is required"); return; }
			reply(ex, 201, create(mp, "buyers", "buyer", req));
		} else if ("buyers".equals(res) && p.length == 3 && "search".equals(p[2])) {
			for (Map<String, Object> b : store(mp, "buyers").values())
				if (String.valueOf(b.get("taxpayer_id")).equals(q.get("taxpayer_id"))) { reply(ex, 200, b); return; }
			error(ex, 404, "Buyer not found");
		} else if ("buyers".equals(res) && p.length == 3) {
			Map<String, Object> b = store(mp, "buyers").get(p[2]);
			if (b == null) error(ex, 404, "Buyer not found"); else reply(ex, 200, b);
		} else if ("sellers".equals(res) && p.length == 3 && "POST".equals(method)) {
			String doc = "individuals".equals(p[2]) ? "taxpayer_id" : "ein";
			if (req.get(doc) == null) { error(ex, 400, doc + " is required"); return; }
			req.put("type", "individuals".equals(p[2]) ? "individual" : "business");
			reply(ex, 201, create(mp, "sellers", "seller", req));
		} else if ("webhooks".equals(res) && "POST".equals(method)) {
			if (req.get("url") == null) { error(ex, 400, "url is required"); return; }
			// The webhook is only stored, and nothing in this stub ever sends a request to its
			// url. The real service POSTs each event to the webhooks registered for it; here,
			// events() has to be read instead.
			reply(ex, 201, create(mp, "webhooks", "webhook", req));
		} else if ("webhooks".equals(res)) {
			reply(ex, 200, list(new ArrayList<Object>(store(mp, "webhooks").values())));
		} else if ("events".equals(res) && p.length == 3) {
			Map<String, Object> e = store(mp, "events").get(p[2]);
			if (e == null) error(ex, 404, "Event not found"); else reply(ex, 200, e);
		} else {
			error(ex, 404, "Resource not found");
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> newTransaction(String mp, Map<String, Object> req) {
		String type = String.valueOf(req.get("payment_type"));
		Map<String, Object> t = create(mp, "transactions", "transaction", req);
		t.put("status", "pending");
		t.put("amount", cents(req.get("amount")));
		t.put("fees", "0.00");
		if ("boleto".equals(type)) {
			Map<String, Object> pm = req.get("payment_method") instanceof Map ? (Map<String, Object>) req.get("payment_method") : new TreeMap<>();
			String nosso = String.format("%011d", Math.abs(t.get("id").hashCode()) % 100000000000L);
			pm.put("resource", "boleto");
			pm.put("id", UUID.randomUUID().toString().replace("-", ""));
			pm.put("reference_number", nosso);
			pm.put("document_number", nosso);
			pm.put("barcode", "23791" + String.format("%010d", Long.parseLong(String.valueOf(req.get("amount")).trim())) + nosso + "00000000000000000");
			pm.put("url", "https://" + HOST + "/v1/boletos/" + pm.get("id") + ".pdf");
			t.put("payment_method", pm);
			t.put("expected_on", pm.get("expiration_date"));
		} else {
			Map<String, Object> source = req.get("source") instanceof Map ? (Map<String, Object>) req.get("source") : new TreeMap<>();
			Map<String, Object> card = source.get("card") instanceof Map ? (Map<String, Object>) source.get("card") : new TreeMap<>();
			String number = String.valueOf(card.get("card_number")).replaceAll("\\D", "");
			Map<String, Object> pm = new TreeMap<>();
			pm.put("resource", "card");
			pm.put("holder_name", card.get("holder_name"));
			pm.put("first4_digits", number.length() > 4 ? number.substring(0, 4) : number);
			pm.put("last4_digits", number.length() > 4 ? number.substring(number.length() - 4) : number);
			t.put("payment_method", pm);
			t.remove("source");
		}
		if (req.get("split_rules") instanceof List) {
			List<Object> rules = new ArrayList<>();
			for (Object r : (List<Object>) req.get("split_rules"))
				rules.add(newRule(mp, store(mp, "split_rules:" + t.get("id")), (String) t.get("id"), (Map<String, Object>) r));
			t.put("split_rules", rules);
		}
		return t;
	}

	private static Map<String, Object> newRule(String mp, Map<String, Map<String, Object>> rules, String transaction, Map<String, Object> req) {
		Map<String, Object> r = new TreeMap<>(req);
		r.put("id", UUID.randomUUID().toString().replace("-", ""));
		r.put("resource", "split_rule");
		r.put("transaction", transaction);
		r.put("created_at", now());
		rules.put((String) r.get("id"), r);
		return r;
	}

	/** keeps the object and raises the "<type>.created" event for it */
	private static Map<String, Object> create(String mp, String store, String type, Map<String, Object> req) {
		Map<String, Object> o = new TreeMap<>(req);
		o.put("id", UUID.randomUUID().toString().replace("-", ""));
		o.put("resource", type);
		o.put("created_at", now());
		store(mp, store).put((String) o.get("id"), o);
		if (!"webhook".equals(type)) {
			Map<String, Object> e = new TreeMap<>();
			e.put("id", "evt_" + UUID.randomUUID().toString().replace("-", ""));
			e.put("resource", "event");
			e.put("type", type + ".created");
			e.put("object", o.get("id"));
			e.put("created_at", o.get("created_at"));
			store(mp, "events").put((String) e.get("id"), e);
		}
		return o;
	}

	/** the events raised in a marketplace, newest last: what a webhook POST would carry */
	public static synchronized List<Map<String, Object>> events(String marketplace) {
		return new ArrayList<>(store(marketplace, "events").values());
	}

	private static Map<String, Map<String, Object>> store(String mp, String name) {
		return data.computeIfAbsent(mp, k -> new LinkedHashMap<>()).computeIfAbsent(name, k -> new LinkedHashMap<>());
	}

	private static String cents(Object amount) {
		long c = Long.parseLong(String.valueOf(amount).trim());
		return String.format("%d.%02d", c / 100, c % 100);
	}

	private static Map<String, Object> list(List<Object> items) {
		Map<String, Object> r = new TreeMap<>();
		r.put("resource", "list");
		r.put("items", items);
		r.put("total", items.size());
		return r;
	}

	private static Map<String, String> query(String q) throws IOException {
		Map<String, String> m = new TreeMap<>();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private static void reply(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
		LoopbackHttps.reply(ex, status, "application/json; charset=utf-8", JsonUtils.toJson(body));
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		LoopbackHttps.reply(ex, status, "application/json; charset=utf-8",
				"{\"error\":{\"status\":\"" + status + "\",\"message\":\"" + message + "\"}}");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
	}
}
