/*
 * Serves the Cielo e-commerce sale, card-token, capture, void and query routes from in-memory maps
 * behind one synchronized handler, scoping sales and tokens by MerchantId. It only requires both
 * merchant headers to be non-blank; the real service checks them against actual credentials.
 */
package stubs.cielo;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;

import br.com.dorrenex.api.utils.JsonUtils;
import stubs.https.LoopbackHttps;

/**
 * STAND-IN for the Cielo e-commerce 3.0 card/boleto API (an outside payment service that can't be
 * had here), on the loopback HTTPS base (stubs.https.LoopbackHttps; its host names are constants in
 * cielo/CieloProxy and are mapped to loopback in stubs/https/hosts). It authorises (a card number
 * failing the Luhn check or an expired card is refused), captures, voids and queries sales, issues
 * card tokens and boletos, and keeps everything in memory per merchant. It answers unpaid: no sale
 * is captured (paid) unless a test sets {@link #paid}. Start it in the client JVM (stubs.cielo.CieloStandin.start) with @stubs/https/https.args.
 */
public class CieloStandin {

	public static final String[] API = { "api.cieloecommerce.cielo.com.br", "apisandbox.cieloecommerce.cielo.com.br" };
	public static final String[] QUERY = { "apiquery.cieloecommerce.cielo.com.br", "apiquerysandbox.cieloecommerce.cielo.com.br" };

	private static final Map<String, Map<String, Object>> sales = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> tokens = new LinkedHashMap<>();
	private static final AtomicLong seq = new AtomicLong(100000);

	/** Whether captures go through; only tests set it. */
	public static boolean paid = false;

	public static void start() throws IOException {
		for (String h : API) LoopbackHttps.handle(h, "/1/", CieloStandin::api);
		for (String h : QUERY) LoopbackHttps.handle(h, "/1/", CieloStandin::api);
	}

	private static synchronized void api(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		String merchant = ex.getRequestHeaders().getFirst("MerchantId");
		if (isEmpty(merchant) || isEmpty(ex.getRequestHeaders().getFirst("MerchantKey"))) {
			LoopbackHttps.reply(ex, 401, "application/json", "[{\"Code\":132,\"Message\":\"MerchantId/MerchantKey invalid\"}]");
			return;
		}
		URI uri = ex.getRequestURI();
		String[] p = uri.getPath().substring(3).split("/");
		String method = ex.getRequestMethod();
		Map<String, Object> req = new TreeMap<>();
		if (!body.isEmpty() && !"null".equals(body)) JsonUtils.jsonToMap(body, req);
		String amount = param(uri.getQuery(), "amount");
		if ("POST".equals(method) && "sales".equals(p[0]) && p.length == 1) {
			reply(ex, 201, authorise(merchant, req));
		} else if ("POST".equals(method) && "card".equals(p[0])) {
			if (!luhn(str(req.get("CardNumber")))) { error(ex, 126, "Credit Card Number is invalid"); return; }
			String token = UUID.randomUUID().toString();
			req.put("Merchant", merchant);
			tokens.put(token, req);
			Map<String, Object> r = new TreeMap<>();
			r.put("CardToken", token);
			reply(ex, 201, r);
		} else if ("GET".equals(method) && "sales".equals(p[0]) && p.length == 2) {
			Map<String, Object> sale = sales.get(p[1]);
			if (sale == null || !merchant.equals(sale.get("Merchant"))) { error(ex, 404, "Sale not found"); return; }
			Map<String, Object> copy = new TreeMap<>(sale);
			copy.remove("Merchant");
			reply(ex, 200, copy);
		} else if ("PUT".equals(method) && "sales".equals(p[0]) && p.length == 3) {
			Map<String, Object> sale = sales.get(p[1]);
			if (sale == null || !merchant.equals(sale.get("Merchant"))) { error(ex, 404, "Sale not found"); return; }
			Map<String, Object> pay = map(sale.get("Payment"));
			int status = ((Number) pay.get("Status")).intValue();
			long total = ((Number) pay.get("Amount")).longValue();
			long value = amount == null ? total : Long.parseLong(amount);
			if ("capture".equals(p[2])) {
				// Unlike the real service, which captures any authorised sale, capture here fails
				// with code 308 until a test sets paid.
				if (status != 1 || !paid) { error(ex, 308, "Transaction not available to capture"); return; }
				if (value > total) { error(ex, 309, "Capture amount greater than authorised"); return; }
				pay.put("Status", 2);
				pay.put("CapturedAmount", value);
				pay.put("CapturedDate", now());
			} else if ("void".equals(p[2])) {
				if (status != 1 && status != 2) { error(ex, 309, "Transaction not available to void"); return; }
				pay.put("Status", 10);
				pay.put("VoidedAmount", value);
				pay.put("VoidedDate", now());
			} else { error(ex, 404, "Unknown operation"); return; }
			Map<String, Object> r = new TreeMap<>();
			r.put("Status", pay.get("Status"));
			r.put("ReturnCode", "6");
			r.put("ReturnMessage", "Operation Successful");
			r.put("Tid", pay.get("Tid"));
			r.put("ProofOfSale", pay.get("ProofOfSale"));
			r.put("AuthorizationCode", pay.get("AuthorizationCode"));
			reply(ex, 200, r);
		} else {
			error(ex, 404, "Resource not found");
		}
	}

	private static Map<String, Object> authorise(String merchant, Map<String, Object> req) {
		Map<String, Object> pay = map(req.get("Payment"));
		String id = UUID.randomUUID().toString();
		long n = seq.incrementAndGet();
		pay.put("PaymentId", id);
		pay.put("ReceivedDate", now());
		String type = str(pay.get("Type"));
		if ("Boleto".equals(type)) {
			String nosso = isEmpty(str(pay.get("BoletoNumber"))) ? String.valueOf(n) : str(pay.get("BoletoNumber"));
			String valor = String.format("%010d", ((Number) pay.get("Amount")).longValue());
			// The barcode is built locally from fixed digits, the zero-padded amount and the
			// boleto number, rather than being issued by a bank.
			String barras = "0019" + "1" + "0000" + valor + String.format("%025d", Long.parseLong(nosso.replaceAll("\\D", "0")));
			pay.put("BoletoNumber", nosso);
			pay.put("BarCodeNumber", barras);
			pay.put("DigitableLine", barras.replaceAll("(\\d{5})(\\d{5})(\\d{5})(\\d{6})(\\d{5})(\\d{6})(\\d)(\\d{1,})", "$1.$2 $3.$4 $5.$6 $7 $8"));
			pay.put("Url", "https://apisandbox.cieloecommerce.cielo.com.br/post/pagador/reenvia.asp/" + id);
			pay.put("Status", 1);
			pay.put("ReturnCode", "0");
			pay.put("ReturnMessage", "Boleto emitido");
		} else {
			String key = "DebitCard".equals(type) || pay.containsKey("DebitCard") ? "DebitCard" : "CreditCard";
			Map<String, Object> card = map(pay.get(key));
			Map<String, Object> saved = card.containsKey("CardToken") ? tokens.get(str(card.get("CardToken"))) : null;
			if (card.containsKey("CardToken") && (saved == null || !merchant.equals(saved.get("Merchant")))) {
				refuse(pay, "77", "Card token not found");
			} else {
				String number = saved != null ? str(saved.get("CardNumber")) : str(card.get("CardNumber"));
				String validade = saved != null ? str(saved.get("ExpirationDate")) : str(card.get("ExpirationDate"));
				// Refusal rests only on the Luhn check and the expiry date, not on an issuer's
				// decision as in the real service.
				if (!luhn(number)) {
					refuse(pay, "05", "Not Authorized");
				} else if (expired(validade)) {
					refuse(pay, "57", "Card Expired");
				} else {
					pay.put("Tid", String.format("%020d", n));
					pay.put("ProofOfSale", String.valueOf(n % 1000000));
					pay.put("AuthorizationCode", String.format("%06d", (n * 7919) % 1000000));
					if ("DebitCard".equals(key)) {
						// a debit sale waits for the holder's authentication at the bank
						pay.put("Status", 0);
						pay.put("AuthenticationUrl", "https://apisandbox.cieloecommerce.cielo.com.br/authentication/" + id);
					} else if (Boolean.TRUE.equals(pay.get("Capture")) && paid) {
						pay.put("Status", 2);
						pay.put("CapturedAmount", pay.get("Amount"));
						pay.put("CapturedDate", now());
					} else {
						pay.put("Status", 1);
						pay.put("Capture", false);
					}
					pay.put("ReturnCode", "4");
					pay.put("ReturnMessage", "Operation Successful");
					if (Boolean.TRUE.equals(card.get("SaveCard"))) {
						String token = UUID.randomUUID().toString();
						Map<String, Object> t = new TreeMap<>(card);
						t.put("Merchant", merchant);
						tokens.put(token, t);
						card.put("CardToken", token);
					}
				}
				card.put("CardNumber", number.substring(0, 6) + "******" + number.substring(number.length() - 4));
				card.remove("SecurityCode");
			}
		}
		req.put("Merchant", merchant);
		sales.put(id, req);
		Map<String, Object> copy = new TreeMap<>(req);
		copy.remove("Merchant");
		return copy;
	}

	private static void refuse(Map<String, Object> pay, String code, String message) {
		pay.put("Status", 3);
		pay.put("ReturnCode", code);
		pay.put("ReturnMessage", message);
	}

	static boolean luhn(String number) {
		if (number == null || !number.matches("\\d{12,19}")) return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	private static boolean expired(String mmYYYY) {
		try {
			String[] v = mmYYYY.split("/");
			int ym = Integer.parseInt(v[1]) * 12 + Integer.parseInt(v[0]);
			java.util.Calendar c = java.util.Calendar.getInstance();
			return ym < c.get(java.util.Calendar.YEAR) * 12 + c.get(java.util.Calendar.MONTH) + 1;
		} catch (RuntimeException e) {
			return true;
		}
	}

	private static void reply(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
		LoopbackHttps.reply(ex, status, "application/json; charset=utf-8", JsonUtils.toJson(body));
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		LoopbackHttps.reply(ex, code == 404 ? 404 : 400, "application/json; charset=utf-8",
				"[{\"Code\":" + code + ",\"Message\":\"" + message + "\"}]");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new TreeMap<>();
	}

	private static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String param(String query, String name) {
		if (query == null) return null;
		for (String kv : query.split("&"))
			if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
		return null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
