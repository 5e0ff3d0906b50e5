/*
 * Handles authentication and signed JSON calls to an HTTP API that needs a client certificate. The
 * constructor reads a PEM key and certificate pair, or a PFX file and its password. It keeps the
 * private key in PEM form and picks the production or sandbox base URL. Each sendRequest call goes
 * through send, which first makes sure the cached token has not expired and otherwise gets a new
 * one through refreshAuth. It then signs a text built from the request and sends it through
 * httpQuery. refreshAuth also sets jti and xBradTimestamp, which every later request reuses as its
 * nonce and timestamp until the next refresh.
 */
package br.com.dorrenex.api.boleto.ws.bradesco.commons;

import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.util.encoders.Base64;

public class ApiProxy implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CLIENT_ID = "client_id";

	private static final String ACCESS_TOKEN = "access_token";

	public static final String PRIVATE_KEY = "KEY";

	public static final String PUBLIC_CER = "CER";

	private static final String PFX_FILE = "PFX_ARQUIVO";

	private static final String PFX_PASSWORD = "PFX_SENHA";

	/**
	 * One millisecond after the epoch, so it is always in the past; a new proxy and clearAuth both
	 * use it to force a token refresh on the next call.
	 */
	private static final Date OLD_DATE = new Date(1);

	private final boolean producao;

	private X509Cert cert;

	private String client_id;

	/**
	 * When this is not after the current time, hasValidAuth asks refreshAuth for a new token.
	 */
	private Date expireAt = OLD_DATE;

	private String access_token;

	private String private_key;

	private String serverUrl;

	/**
	 * Seconds since the epoch followed by "000". It is the JWT "jti" claim and also the
	 * X-Brad-Nonce of each request signed until the next refresh.
	 */
	private String jti;

	/**
	 * Holds the last failed authentication result so that send can return it in place of a server
	 * response.
	 */
	private Map<String, Object> authResponse;

	private final String xBradAlgorithm = "SHA256";

	/**
	 * Local time formatted to the second with a fixed "-03:00" suffix, rebuilt on each refresh.
	 */
	private String xBradTimestamp;

	/**
	 * True only when the PEM options carry an access_token; refreshAuth then keeps that token and
	 * only moves expireAt an hour ahead without calling the server.
	 */
	private boolean tokenInformado;

	public ApiProxy(boolean producao, Map<String, Object> options) throws L2Exception {
		super();
		this.producao = producao;
		this.client_id = (String) options.get(CLIENT_ID);
		if (StrUtils.isNullOrEmpty(this.client_id)) {
			throw new L2Exception(String.format("O '%s' deve ser informado.", CLIENT_ID));
		}
		// The PEM branch is chosen when either key is present, but both must then be non-empty.
		// Only this branch reads a preset access token.
		if (options.containsKey(PRIVATE_KEY) || options.containsKey(PUBLIC_CER)) {
			this.private_key = (String) options.get(PRIVATE_KEY);
			String public_cer = (String) options.get(PUBLIC_CER);
			if (StrUtils.isNullOrEmpty(private_key) || StrUtils.isNullOrEmpty(public_cer)) {
				throw new L2Exception(
						String.format("O certificado '%s' e chave privada '%s' devem ser informados.", PUBLIC_CER, PRIVATE_KEY));
			}
			this.access_token = (String) options.get(ACCESS_TOKEN);
			this.tokenInformado = this.access_token != null;
			this.serverUrl = producao ? "https://openapi.bradesco.com.br" : "https://proxy.api.prebanco.com.br";
			final X509CertPEM certPEM = new X509CertPEM(private_key, public_cer, null);
			this.cert = certPEM;
			// Replaces the raw option value with the key as the PEM certificate object returns it,
			// and that is what later signing uses.
			this.private_key = certPEM.getKey();
		} else if (options.containsKey(PFX_FILE) && options.containsKey(PFX_PASSWORD)) {
			this.cert = new X509CertA1((String) options.get(PFX_FILE), (String) options.get(PFX_PASSWORD));
			this.serverUrl = producao ? "https://openapi.bradesco.com.br" : "https://proxy.api.prebanco.com.br";
			try {
				// Takes the DER encoding of the PFX private key and wraps it as PEM, so that both
				// branches give JwsSigner the same key format.
				byte[] encoded = this.cert.loadCertificateInfos().getPrivateKey().getEncoded();
				if (encoded != null) {
					this.private_key = encodePEM(encoded, "PRIVATE KEY");
				} else {
					throw new L2Exception("Falha ao tentar ler a chave privada não acessível ou inexistente.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception("Falha ao tentar ler a chave privada.");
			}
		}else {
			throw new L2Exception("Dados do certificado não informados.");
		}
	}

	/**
	 * The regex adds a newline after each full run of 64 characters. For example, a 1218-byte key
	 * gives 1624 Base64 characters, which makes 25 lines of 64 and one line of 24. trim drops the
	 * trailing newline that appears when the length is an exact multiple of 64.
	 */
	private static String encodePEM(byte[] derKey, String type) {
		final StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN ").append(type).append("-----\n");
		final String b64 = Base64.toBase64String(derKey);
		final String b64nl = b64.replaceAll("(.{64})", "$1\n");
		sb.append(b64nl.trim()).append("\n");
		sb.append("-----END ").append(type).append("-----");
		return sb.toString();
	}

	/**
	 * Rejects null with a clear message. Any object that is not an ApiProxy fails at the cast with
	 * a ClassCastException.
	 */
	public static ApiProxy get(Object connection) throws L2Exception {
		if (connection == null) {
			throw new L2Exception("BRADESCO: Conexão não pode ser NULA.");
		}
		return (ApiProxy) connection;
	}

	/**
	 * Returns false only when a needed refresh does not report SUCESSO as Boolean.TRUE. A token
	 * that has not expired is accepted without any check.
	 */
	private boolean hasValidAuth() throws Exception {
		if (!expireAt.after(new Date())) {
			if (!Boolean.TRUE.equals(refreshAuth().get("SUCESSO"))) {
				return false;
			}
		}
		return true;
	}

	private void clearAuth() {
		this.access_token = null;
		this.expireAt = OLD_DATE;
	}

	private Map<String, Object> refreshAuth() throws Exception {
		// r_url is added to serverUrl by httpQuery, while audUrl is the full token URL placed in
		// the "aud" claim.
		String r_url = "/auth/server/v1.1/token";
		String audUrl = producao ? "https://openapi.bradesco.com.br/auth/server/v1.1/token"
				: "https://proxy.api.prebanco.com.br/auth/server/v1.1/token";
		Date now = new Date();
		this.xBradTimestamp = DateUtils.format(now, "yyyy-MM-dd'T'HH:mm:ss") + "-03:00";
		// Claim times are in whole seconds. For tsAtual = 1000, exp is 4600, one hour later, and
		// jti is "1000000".
		long tsAtual = now.getTime() / 1000;
		long tsVenc = tsAtual + 3600;
		this.jti = String.valueOf(tsAtual) + "000";
		StringBuilder s2s = new StringBuilder();
		String jwt_payload = "";
		s2s.append("{");
		s2s.append("\"aud\": \"").append(audUrl).append("\", ");
		s2s.append("\"sub\": \"").append(client_id).append("\", ");
		s2s.append("\"iat\": ").append(tsAtual).append(", ");
		s2s.append("\"exp\": ").append(tsVenc).append(", ");
		s2s.append("\"jti\": ").append(this.jti).append(", ");
		s2s.append("\"ver\": \"1.1\"");
		s2s.append("}");
		jwt_payload = s2s.toString();
		String jwt_header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
		jwt_header = br.com.dorrenex.api.utils.Base64.encode(jwt_header.getBytes("UTF-8"));
		jwt_payload = br.com.dorrenex.api.utils.Base64.encode(jwt_payload.getBytes("UTF-8"));
		String textoHash = jwt_header + "." + jwt_payload;
		String signature_hash = null;
		try {
			// A signing failure is stored and returned as a SUCESSO=false map, so send returns it
			// and does not throw.
			signature_hash = JwsSigner.signSHA256RSA(textoHash, this.private_key);
		} catch (Exception e) {
			Map<String, Object> response = new TreeMap<>();
			response.put("SUCESSO", false);
			response.put("ERRO_MENSAGEM", e.getMessage());
			e.printStackTrace();
			this.authResponse = response;
			return response;
		}
		String jwt = jwt_header + "." + jwt_payload + "." + signature_hash;
		String conteudo = null;
		try {
			// The form body holds the JWT-bearer grant type, already percent-encoded, and the
			// signed JWT as the URL-encoded assertion.
			conteudo = "grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&assertion=" + URLEncoder.encode(jwt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final Map<String, String> props = new TreeMap<>();
		props.put("Content-Type", "application/x-www-form-urlencoded");
		// Token informado nas opções: não solicita um novo ao servidor
		if (this.tokenInformado) {
			Map<String, Object> resp = new TreeMap<>();
			this.expireAt = new Date(System.currentTimeMillis() + 3600 * 1000);
			resp.put("SUCESSO", true);
			return resp;
		}
		try {
			Map<String, Object> resp;
			resp = this.httpQuery(r_url, "POST", conteudo.getBytes("UTF-8"), props);
			long freshNow = new Date().getTime();
			if (resp.containsKey("expires_in")) {
				// expires_in arrives as a JSON value, so it goes through String and Integer before
				// it becomes milliseconds. For example, 3600 gives expireAt = now + 3,600,000 ms.
				long expire_in = freshNow + Integer.valueOf(String.valueOf(resp.get("expires_in"))) * 1000;
				this.expireAt = new Date(expire_in);
				this.access_token = (String) resp.get(ACCESS_TOKEN);
			} else {
				// A reply without expires_in clears the token and is kept in authResponse, so send
				// returns the server's own error map.
				this.clearAuth();
				this.authResponse = resp;
			}
			return resp;
		} catch (Exception e2) {
			Map<String, Object> resposta = new TreeMap<>();
			resposta.put("SUCESSO", false);
			resposta.put("ERRO_MENSAGEM", e2.getMessage());
			e2.printStackTrace();
			this.authResponse = resposta;
			return resposta;
		}
	}

	private static void doLog(String log) {
		System.out.println(log);
	}

	/**
	 * Exceptions are checked first for L2Exception, which is rethrown as is; any other checked or
	 * runtime failure is wrapped in one.
	 */
	public Map<String, Object> sendRequest(String method, String caminho, String query, String body) throws L2Exception {
		try {
			return send(method, caminho, query, body);
		} catch (L2Exception e) {
			throw e;
		} catch (Exception e) {
			throw new L2Exception(e);
		}
	}

	private Map<String, Object> send(String method, String caminho, String query, String body) throws Exception {
		if (!this.hasValidAuth()) {
			return this.authResponse;
		}
		final Map<String, String> props = new LinkedHashMap<>();
		props.put("Cache-control", "no-cache");
		props.put("Accept", "*/*");
		props.put("Content-type", "application/json");
		final StringBuilder sb = new StringBuilder();
		sb.append(method).append("\n");
		sb.append(caminho).append("\n");
		// A null query or body still adds an empty line, so the signed text always has eight lines
		// in the same order.
		if (query != null) {
			sb.append(query).append("\n");
		} else {
			sb.append("").append("\n");
		}
		sb.append(body == null ? "" : body).append("\n");
		sb.append(this.access_token).append("\n");
		// nonce usado na assinatura; mantido mesmo que getAuthorization() renove a autenticação
		final String nonce = this.jti;
		sb.append(nonce).append("\n");
		sb.append(this.xBradTimestamp).append("\n");
		sb.append(this.xBradAlgorithm);
		String text = sb.toString();
		String signature = null;
		try {
			signature = JwsSigner.signSHA256RSA(text, this.private_key);
		} catch (Exception e) {
			e.printStackTrace();
			Map<String, Object> map = new TreeMap<String, Object>();
			map.put("SUCESSO", false);
			map.put("ERRO_MENSAGEM", e.getMessage());
			return map;
		}
		// Turns standard Base64 into the URL-safe alphabet by swapping "+" and "/" for "-" and "_"
		// and dropping "=" padding.
		String urlSafeSignatureB64 = base64ToBase64UrlSafe(signature);
		props.put("access-token", this.client_id);
		props.put("Authorization", this.getAuthorization());
		props.put("X-Brad-Nonce", nonce);
		props.put("X-Brad-Signature", urlSafeSignatureB64);
		props.put("X-Brad-Timestamp", this.xBradTimestamp);
		props.put("X-Brad-Algorithm", this.xBradAlgorithm);
		// "?" and the query are added only when the query is non-null, while the signed text holds
		// the query without "?".
		return this.httpQuery(caminho + (query == null ? "" : ("?" + query)), //
				method, body == null ? null : body.getBytes("UTF-8"), props);
	}

	private static final String base64ToBase64UrlSafe(String text) {
		return StrUtils.replaceAll(StrUtils.replaceAll(StrUtils.replaceAll(text, "+", "-"), "/", "_"), "=", "");
	}

	private String getAuthorization() throws Exception {
		hasValidAuth();
		return StrUtils.isNullOrEmpty(this.access_token) ? "" : ("Bearer " + this.access_token);
	}

	/**
	 * Always returns a map and does not throw. It records the request URL and body, then merges
	 * the parsed JSON reply into the same map next to the raw text and the status.
	 */
	private final Map<String, Object> httpQuery(String r_url, String method, byte[] data, Map<String, String> headers) {
		final Map<String, Object> response = WsBase.newResponseMap();
		final String url = this.serverUrl + r_url;
		response.put("REQUISICAO_CONTEUDO", data == null ? null : new String(data));
		response.put("REQUISICAO_URL", url);
		final HttpRequest request = new HttpRequest(url, method, headers, data);
		SSLSocketFactory sslFactory = null;
		if (this.cert != null) {
			try {
				// If the certificate cannot give a socket factory, the request still runs with a
				// null factory.
				sslFactory = this.cert.getSSLSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		final boolean opened = request.execute(sslFactory);
		response.put("SERVIDOR_RESPOSTA", request.getStringResponse());
		response.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());
		final String serverResp = request.getStringResponse();
		if (request.isJsonResponse()) {
			JsonUtils.jsonToMap(serverResp, response);
		}
		if (!opened) {
			// On failure the error message comes from the server's "mensagem" field when the JSON
			// had one, and otherwise from the raw response body.
			if (response.containsKey("mensagem")) {
				response.put("ERRO_MENSAGEM", response.get("mensagem"));
			} else {
				response.put("ERRO_MENSAGEM", serverResp);
			}
			if (response.containsKey("codigo")) {
				response.put("ERRO_CODIGO", response.get("codigo"));
			}
		}
		// SUCESSO is set last, so a SUCESSO field inside the server's JSON is overwritten by the
		// result of execute.
		response.put("SUCESSO", opened);
		return response;
	}

	public String getClientId() {
		return this.client_id;
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public X509Cert getCert() {
		return this.cert;
	}
}
