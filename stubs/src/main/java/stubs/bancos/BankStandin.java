package stubs.bancos;

/*
 * STAND-IN: the banks' boleto web services (OAuth token, register, query, alter, write
 * off) on loopback, over stubs.https.LoopbackHttps. The bank host names are mapped to 127.0.0.9 in
 * stubs/https/hosts. A registered boleto is kept in memory; its nosso-número, digitable line and
 * barcode are computed with the project's boleto rules (boleto.BancoFactory). Credentials
 * accepted: see the constants below; anything else is refused as the bank does (401/403). The
 * banks that require a client certificate (mTLS) refuse a connection without one.
 * Start: java @java.args @stubs/https/https.args -cp ... stubs.bancos.BankStandin
 */

import br.com.dorrenex.api.boleto.BancoFactory;
import br.com.dorrenex.api.boleto.model.DadosBoleto;
import br.com.dorrenex.api.utils.JsonUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stubs.https.LoopbackHttps;

public class BankStandin {

	/** The credentials the stand-in accepts (client id / secret, user / password, API keys). */
	public static final String CLIENT_ID = "standin-client";
	public static final String CLIENT_SECRET = "standin-secret";
	public static final String USER = "standin-user";
	public static final String PASSWORD = "standin-password";
	public static final String API_KEY = "standin-key";

	/** Issued bearer tokens → expiry (ms). */
	static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
	/** Registered boletos by bank + ":" + id. */
	static final Map<String, Map<String, Object>> BOLETOS = new ConcurrentHashMap<>();
	static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() / 1000 % 100000);

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("bank stand-in ready (trust store: " + LoopbackHttps.dir() + "/truststore.p12)");
		Thread.currentThread().join();
	}

	public static void start() throws IOException {
		// all the bank names share 127.0.0.9:443; the banks that require a client certificate check it
		LoopbackHttps.wantClientAuth("api.hm.bb.com.br", 443);
		BancosRest.start();
		BancosSoap.start();
	}

	/** One route: the handler's faults come back as 500 with the message. */
	interface Route {
		void handle(HttpExchange ex) throws Exception;
	}

	static void route(String host, String path, Route r) throws IOException {
		HttpHandler h = ex -> {
			try {
				r.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				LoopbackHttps.reply(ex, 500, "application/json", JsonUtils.toJson(Map.of("message", String.valueOf(e.getMessage()))));
			}
		};
		LoopbackHttps.handle(host, path, h);
	}

	// ---- requests

	static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, Object> json(String body) {
		Map<String, Object> m = new LinkedHashMap<>();
		JsonUtils.jsonToMap(body, m);
		return m;
	}

	/** application/x-www-form-urlencoded body or query string → map. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) {
			return m;
		}
		for (String p : s.split("&")) {
			if (p.isEmpty()) {
				continue;
			}
			int i = p.indexOf('=');
			m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static Map<String, String> query(HttpExchange ex) {
		return form(ex.getRequestURI().getRawQuery());
	}

	static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** The path segments after the prefix, e.g. "/v2/boletos/123/baixar" → [123, baixar]. */
	static String[] tail(HttpExchange ex, String prefix) {
		String p = ex.getRequestURI().getPath().substring(prefix.length());
		p = p.replaceAll("^/+|/+$", "");
		return p.isEmpty() ? new String[0] : p.split("/");
	}

	/** [user, password] of an HTTP Basic header, or null. */
	static String[] basic(HttpExchange ex) {
		String a = header(ex, "Authorization");
		if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
		int i = s.indexOf(':');
		return i < 0 ? null : new String[] { s.substring(0, i), s.substring(i + 1) };
	}

	// ---- replies

	static void reply(HttpExchange ex, int status, Object json) throws IOException {
		LoopbackHttps.reply(ex, status, "application/json", json instanceof String ? (String) json : JsonUtils.toJson(json));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---- OAuth

	static Map<String, Object> newToken(String scope) {
		String t = UUID.randomUUID().toString();
		TOKENS.put(t, System.currentTimeMillis() + 3600_000L);
		Map<String, Object> m = map("access_token", t, "token_type", "Bearer", "expires_in", 3600);
		if (scope != null) {
			m.put("scope", scope);
		}
		return m;
	}

	/** True when the request carries a live bearer token; else answers 401 and returns false. */
	static boolean bearer(HttpExchange ex) throws IOException {
		String a = header(ex, "Authorization");
		String t = a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : a;
		Long exp = t == null ? null : TOKENS.get(t);
		if (exp == null || exp < System.currentTimeMillis()) {
			reply(ex, 401, map("error", "invalid_token", "message", "Token de acesso inválido ou expirado."));
			return false;
		}
		return true;
	}

	/** The client certificate of the TLS session (mTLS), or null. */
	static java.security.cert.X509Certificate clientCert(HttpExchange ex) {
		try {
			return (java.security.cert.X509Certificate) ((com.sun.net.httpserver.HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
		} catch (Exception e) {
			return null;
		}
	}

	/** For the banks that require mTLS: false (and 401) without a client certificate. */
	static boolean requireCert(HttpExchange ex) throws IOException {
		if (clientCert(ex) != null) {
			return true;
		}
		reply(ex, 401, map("error", "invalid_client", "message", "Certificado do cliente (mTLS) ausente."));
		return false;
	}

	static void refuse(HttpExchange ex) throws IOException {
		reply(ex, 401, map("error", "invalid_client", "error_description", "Credenciais inválidas.", "message", "Credenciais inválidas."));
	}

	// ---- boletos

	static String nextNumber() {
		return String.valueOf(SEQ.incrementAndGet());
	}

	/**
	 * Computes the boleto with the project's rules: the map takes BoletoParametros keys (BANCO,
	 * AGENCIA_NUMERO, CONTA_CORRENTE_NUMERO, CARTEIRA, CONVENIO_NUMERO, NOSSO_NUMERO, VALOR_BOLETO,
	 * DATA_VENCIMENTO). Returns CODIGO_BARRAS, LINHA_DIGITAVEL, NOSSO_NUMERO[_DV,_COMPLETO].
	 */
	static Map<String, String> calcular(Map<String, Object> dados) throws Exception {
		DadosBoleto db = new DadosBoleto(dados);
		BancoFactory.get(db).calculate(db);
		return db.getResposta();
	}

	static Map<String, Object> save(String bank, String id, Map<String, Object> b) {
		b.putIfAbsent("situacao", "EM ABERTO");
		BOLETOS.put(bank + ":" + id, b);
		return b;
	}

	static Map<String, Object> find(String bank, String id) {
		return id == null ? null : BOLETOS.get(bank + ":" + id);
	}

	static Date date(String s, String fmt) throws Exception {
		return new SimpleDateFormat(fmt).parse(s);
	}

	static String fmt(Date d, String fmt) {
		return new SimpleDateFormat(fmt).format(d);
	}

	static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o).replace(',', '.'));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> sub(Map<String, Object> m, String key) {
		Object o = m.get(key);
		return o instanceof Map ? (Map<String, Object>) o : o instanceof List && !((List<?>) o).isEmpty() ? (Map<String, Object>) ((List<?>) o).get(0) : new LinkedHashMap<>();
	}
}
