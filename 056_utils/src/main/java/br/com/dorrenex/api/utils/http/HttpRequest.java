/*
 * Builds and sends one HTTP or HTTPS request through HttpURLConnection, then keeps the outcome on
 * the instance for the getters: status, headers joined per name, body bytes or multipart parts,
 * and any exception. Callers set the URL, verb, headers and body at construction or through
 * setters (payload, multipart map, digest credentials, timeout, redirects, host verification),
 * then call execute, which returns whether the status is 2xx. Digest credentials reach a JVM-wide
 * default Authenticator through a per-thread slot, and execute clears that slot in its finally
 * block. Static helpers also encode forms, build Basic headers and read servlet request bodies
 * through ServletFactory.
 */
package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class HttpRequest {

	private static final boolean DEBUG = false;

	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";

	private final String url;
	private final String verb;
	private final Map<String, String> reqHeaders;
	/**
	 * Case-insensitive, so lookups such as "content-type" match whatever case the server sent.
	 * execute clears and refills it once a response arrives.
	 */
	private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * payload is the body sent when no multipart map is set. response holds the body bytes read
	 * from the input or error stream, or null when there was none.
	 */
	private byte[] payload, response;

	private static final TrustManager[] TRUST_ALL;

	private String responseCharset;
	private String responseContentType;

	/**
	 * Reset to 0 at the start of execute and left at 0 when a failure comes before a response
	 * code, so isSuccess is then false.
	 */
	private int statusCode;

	private String statusMessage;
	private boolean disableSSLhostVerifier;

	private TrustManager[] trustManagers;
	/**
	 * When non-null, execute sends a multipart body and does not send the plain payload.
	 */
	private Map<String, Object> multipartValues;

	/**
	 * Holds the exception caught by execute when it returns false.
	 */
	private Exception exception;

	static {
		X509TrustManager trustAll = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		};
		TRUST_ALL = new TrustManager[] { trustAll };
	}

	public void setDisableSSLHostVerifier(boolean disableSSLhostVerifier) {
		this.disableSSLhostVerifier = disableSSLhostVerifier;
	}

	/**
	 * Tests the raw Content-Type header. A type such as "application/json; charset=UTF-8" counts
	 * through its "/json" part, and a missing header gives false.
	 */
	public boolean isStringResponse() {
		return responseHeaders != null
				&& responseHeaders.get("content-type") != null
				&& (responseHeaders.get("content-type").contains("/json")
						|| responseHeaders.get("content-type").contains("html")
						|| responseHeaders.get("content-type").contains("text"));
	}

	/**
	 * Only string-typed responses are inspected, and the decoded body must begin exactly with '{'
	 * or '['. A leading space or an empty body gives false.
	 */
	public boolean isJsonResponse() {
		if (responseHeaders != null && responseHeaders.get("content-type") != null) {
			if (isStringResponse()) {
				String _response = getStringResponse();
				if (_response != null && _response.length() > 0
						&& (_response.charAt(0) == '{' || _response.charAt(0) == '[')) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public int getStatus() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public HttpRequest(String url, String verb) {
		this(url, verb, null, null);
	}

	public HttpRequest(String url, String verb, Map<String, String> reqHeaders) {
		this(url, verb, reqHeaders, null);
	}

	/**
	 * The other constructors delegate here. Headers and payload may be null, meaning no extra
	 * headers and no body.
	 */
	public HttpRequest(String url, String verb, Map<String, String> reqHeaders, byte[] payload) {
		this.url = url;
		this.verb = verb;
		this.reqHeaders = reqHeaders;
		this.payload = payload;
	}

	/**
	 * Writes every entry as key=value followed by "&", so the result always ends in "&". For
	 * example {name="a b", x=null}, in that iteration order, becomes "name=a%20b&x=&". URLEncoder
	 * turns spaces into "+", which the replace rewrites as %20; a literal "+" is already encoded
	 * as %2B and is untouched. An empty map yields an empty array, and pair order follows the
	 * map's iteration.
	 */
	public static byte[] wwwFormUrlEncoded(Map<?, ?> map) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<?, ?> entry : map.entrySet()) {
			String val = (entry.getValue() == null) ? "" :
					URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8").replaceAll("\\+", "%20");

			Object key = entry.getKey();
			sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8").replaceAll("\\+", "%20")).append("=").append(val).append("&");
		}
		return sb.toString().getBytes("UTF-8");
	}

	/**
	 * execute uses the digest credentials only when userName is non-empty. A null or empty name
	 * turns the mechanism off.
	 */
	public void setDigestAuth(final String userName, final String password) {
		this.userName = userName;
		this.password = password;
		useDigestAuth = !StrUtils.isNullOrEmpty(userName);
	}

	public boolean execute() {
		return execute(null);
	}

	/**
	 * Applies an optional socket factory to HTTPS connections. Returns false on any exception, and
	 * otherwise whether the status is 2xx.
	 */
	public boolean execute(SSLSocketFactory sslSocketFactory) {
		statusCode = 0;
		try {
			URL url = new URL(this.url);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Installs the shared authenticator before anything is sent, so a 401 challenge can be
			// answered with these credentials.
			if (useDigestAuth) {
				conn = checkDigestAuth(conn, url, userName, password);
			}

			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection s = (HttpsURLConnection) conn;

				if (sslSocketFactory != null) {
					s.setSSLSocketFactory(sslSocketFactory);
				}

				// Disabling host verification together with a supplied socket factory raises
				// L2Exception, and the catch below turns that into a false return.
				if (disableSSLhostVerifier) {
					if (sslSocketFactory != null) {
						throw new L2Exception("A verificação de host não pode ser desativada neste ponto quando um certificado cliente é fornecido.");
					}
					s.setHostnameVerifier(new HostnameVerifier() {
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});

					SSLContext sslcontext = SSLContext.getInstance("TLS");
					sslcontext.init(null, TRUST_ALL, null);
					s.setSSLSocketFactory(sslcontext.getSocketFactory());
				} else {
					// Trust managers loaded by setTruststore are used only when host verification
					// stays on.
					if (trustManagers != null) {
						SSLContext sslcontext = SSLContext.getInstance("TLS");
						sslcontext.init(null, trustManagers, null);
						s.setSSLSocketFactory(sslcontext.getSocketFactory());
					}
				}
			}

			// Set before the caller's headers, so a "User-Agent" entry in reqHeaders replaces it.
			conn.setRequestProperty("User-Agent", USER_AGENT);

			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(followRedirects);
			// The connect timeout is fixed at 60000 ms. The read timeout comes from setTimeout and
			// defaults to 300000 ms (five minutes).
			conn.setConnectTimeout(1000 * 60);// 1 minuto
			conn.setReadTimeout(reqTimeout);

			conn.setRequestProperty("Connection", "close");

			if (reqHeaders != null) {
				for (Entry<String, String> entry : reqHeaders.entrySet()) {
					Object val = entry.getValue();
					// Entries with a null value are skipped rather than sent as the text "null".
					if (val != null)
						conn.setRequestProperty(entry.getKey(), String.valueOf(val));
				}
			}

			// setRequestMethod rejects PATCH, so that verb goes through the reflective path.
			if ("PATCH".equals(verb)) {
				conn = _http_setVerb(conn, verb);
			} else {
				conn.setRequestMethod(verb);
			}

			// Output must be enabled before the multipart writer or the payload code obtains the
			// connection's output stream.
			if (isMultipart()) {
				conn.setDoOutput(true);
				writeMultipart(conn);
			} else {
				byte[] payload = getPayload();
				if (payload != null) {
					conn.setDoOutput(true);
					// The length comes from the byte array; for example, 512 bytes sends
					// "Content-Length: 512".
					conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
					OutputStream out = conn.getOutputStream();
					try {
						out.write(payload);
						out.flush();
					} finally {
						out.close();
					}
				}
			}

			// Reading the response code sends the request and waits for the status line.
			statusCode = conn.getResponseCode();
			statusMessage = conn.getResponseMessage();

			// Values are joined per name, so two Set-Cookie values become "a=1, b=2". The null
			// key, which HttpURLConnection uses for the status line, is skipped.
			responseHeaders.clear();
			for (Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				for (String v : e.getValue()) {
					if (e.getKey() != null) {
						String prev = responseHeaders.get(e.getKey());
						responseHeaders.put(e.getKey(), prev == null ? v : prev + ", " + v);
					}
				}
			}

			// Runs after the headers arrive. getStringResponse later decodes the body with this
			// charset.
			responseCharset = getCharset(conn, "UTF-8");
			responseContentType = getContentType(conn);

			// Uses the same 2xx range as isSuccess. A multipart body fills parts instead of
			// response.
			if (statusCode >= 200 && statusCode <= 299) {
				if (MultipartReader.isMultpartResponse(conn.getContentType())) {
					MultipartReader mp = new MultipartReader();
					mp.getChunked(conn.getInputStream(), conn.getContentType(), responseCharset);
					parts = mp.getParts();
				} else {
					// The stream is closed and the connection disconnected even if reading fails.
					InputStream in = conn.getInputStream();
					try {
						readResponse(in);
					} finally {
						if (in != null) {
							in.close();
						}
						conn.disconnect();
					}
				}
			} else {
				// Non-2xx bodies come from the error stream, which is null when the server sent no
				// body; readResponse then stores null.
				InputStream err = conn.getErrorStream();
				try {
					readResponse(err);
				} finally {
					if (err != null) {
						err.close();
					}
				}
			}

		} catch (Exception e) {
			// Any failure, including HTTP and SSL errors, ends here. The exception is kept for
			// getException and false is returned.
			this.exception = e;
			e.printStackTrace(); // SUBSTITUIR POR LOG
			return false;
		} finally {
			// Clears this thread's digest credentials on every path, so a later request on the
			// same thread does not reuse them.
			DIGEST_CREDENTIALS.remove();
		}
		return isSuccess();
	}

	/**
	 * Keeps only the media type: "text/html; charset=UTF-8" gives "text/html". A value without ";"
	 * is returned as is, and a missing header as null.
	 */
	private String getContentType(HttpURLConnection conn) {
		String s = conn.getHeaderField("Content-Type");
		if (!StrUtils.isNullOrEmpty(s) && s.contains(";")) {
			s = s.substring(0, s.indexOf(";")).trim();
		}
		return s;
	}

	/**
	 * Works on the parsed media type, lower-cased, so "Application/XML" counts. Returns false
	 * before execute or when there was no Content-Type.
	 */
	public boolean isPlainText() {
		if (responseContentType != null) {
			String _responseContentType = responseContentType.toLowerCase();
			return _responseContentType.contains("text")
					|| _responseContentType.contains("json")
					|| _responseContentType.contains("javascript")
					|| _responseContentType.contains("xml");
		}
		return false;
	}

	/**
	 * Takes everything after "charset=": "text/plain; charset=ISO-8859-1" gives "ISO-8859-1". An
	 * unsupported name, or an illegal one whose check throws, falls back to defaultCharset.
	 */
	private static String getCharset(HttpURLConnection conn, String defaultCharset) {
		try {
			String s = conn.getHeaderField("Content-Type");
			if (!StrUtils.isNullOrEmpty(s)) {
				if (s.contains("charset=")) {
					s = s.substring(s.indexOf("charset=") + 8).trim();
					if (Charset.isSupported(s)) {
						return s;
					}
				}
			}
		} catch (Exception e) {
		}
		return defaultCharset;
	}

	public Exception getException() {
		return exception;
	}

	/**
	 * Each map value chooses its part type. File sends the file with a MIME type from FileUtils.
	 * InputStream uses the key as the file name and has no content type. byte[] is sent as bytes.
	 * List describes one or many [fileName, contentType, content] entries. Anything else becomes a
	 * text field via String.valueOf. Entries with a null key or value are skipped, and finish must
	 * come last to close the body.
	 */
	private void writeMultipart(HttpURLConnection conn) throws IOException {
		MultipartUtility multipart = new MultipartUtility(conn, "UTF-8");
		multipart.setDebug(false);
		for (Entry<String, Object> entry : multipartValues.entrySet()) {
			if (entry != null && entry.getKey() != null && entry.getValue() != null) {
				if (entry.getValue() instanceof File) {
					File f = (File) entry.getValue();
					multipart.addFilePart(entry.getKey(), f, FileUtils.getMimeType(f));
				} else if (entry.getValue() instanceof InputStream) {
					multipart.addFilePart(entry.getKey(), entry.getKey(), (InputStream) entry.getValue(), null);
				} else if (entry.getValue() instanceof byte[]) {
					multipart.addFilePart(entry.getKey(), (byte[]) entry.getValue(), FileUtils.getMimeType(entry.getValue()));
				} else if (entry.getValue() instanceof List) {
					List<?> values = (List<?>) entry.getValue();
					if (values.size() > 0) {
						// A first element that is itself a List marks a list of descriptors;
						// otherwise the whole list is one descriptor.
						if (values.get(0) instanceof List) {
							for (Object v : values) {
								addFilePart(multipart, entry, (List<Object>) v);
							}
						} else {
							addFilePart(multipart, entry, (List<Object>) values);
						}
					}
				} else {
					multipart.addFormField(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		multipart.finish();
	}

	/**
	 * Expects list[0] to be the file name and list[1] the content type, both Strings, and list[2]
	 * the content. String content is sent as UTF-8 bytes, and content of any other type adds no
	 * part.
	 */
	@SuppressWarnings("unchecked")
	private void addFilePart(MultipartUtility multipart, Entry<String, Object> entry, List<Object> list) throws IOException {
		String fileName = (String) list.get(0);
		String contentType = (String) list.get(1);
		Object content = list.get(2);
		if (content instanceof byte[]) {
			multipart.addFilePart(entry.getKey(), fileName, (byte[]) content, contentType);
		} else if (content instanceof InputStream) {
			multipart.addFilePart(entry.getKey(), fileName, (InputStream) content, contentType);
		} else if (content instanceof File) {
			multipart.addFilePart(entry.getKey(), fileName, (File) content, contentType);
		} else if (content instanceof String) {
			multipart.addFilePart(entry.getKey(), fileName, ((String) content).getBytes("UTF-8"), contentType);
		}
	}

	private boolean isMultipart() {
		return multipartValues != null;
	}

	public boolean isSuccess() {
		return statusCode >= 200 && statusCode <= 299;
	}

	private byte[] getPayload() {
		return payload;
	}

	/**
	 * Copies the stream in 4096-byte reads until read returns -1. A null stream leaves response
	 * null.
	 */
	private void readResponse(InputStream input) throws IOException {
		if (input == null) {
			this.response = null;
			doLog("*** RESPONSE - FIM ***\n\n");
			return;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int size;
		do {
			byte[] bytes = new byte[0x1000];
			size = input.read(bytes);
			if (size > 0) {
				bout.write(bytes, 0, size);
			}

		} while (size > 0);

		this.response = bout.toByteArray();

		bout.close();
	}

	/**
	 * Decodes with the charset found by execute, falling back to the platform default when that
	 * name cannot be used. Returns null when no body was read.
	 */
	public String getStringResponse() {
		try {
			return response == null ? null : new String(response, responseCharset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(response);
		}
	}

	public byte[] getResponse() {
		return response;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * Creates or truncates f and writes the stored body. The body must already have been read,
	 * because the response array is passed to write as is.
	 */
	public void saveResponse(File f) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(response);
		} finally {
			fos.close();
		}
	}

	private void doLog(String string) {
	}

	/**
	 * Prints the URL, the status and every response header value to standard output, one line per
	 * value.
	 */
	private static void dumpResponse(HttpURLConnection conn) throws IOException {
		System.out.println("*** RESPONSE - INICIO ***");
		System.out.println("URL: " + conn.getURL().toExternalForm());
		System.out.println("STATUS CODE: " + conn.getResponseCode());
		System.out.println("RESPONSE HEADERS:");
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			for (String v : e.getValue()) {
				System.out.println("'" + e.getKey() + "': '" + v + "';");
			}
		}
	}

	/**
	 * Prints the verb, the URL and the headers already on the connection. It then lists, with a
	 * "+" prefix, any given header not set on the connection. A payload is shown as Base64, as an
	 * MD5 hex string, and as text decoded with the platform default charset.
	 */
	private static void dumpRequest(HttpURLConnection conn, byte[] payload, Map<String, String> headers) throws IOException {
		System.out.println("\n\nTARGET URL: " + conn.getURL().toExternalForm());
		System.out.println("REQUEST VERB: " + conn.getRequestMethod());
		System.out.println("REQUEST HEADERS:");
		for (Map.Entry<String, List<String>> e : conn.getRequestProperties().entrySet()) {
			for (String v : e.getValue()) {
				System.out.println("'" + e.getKey() + "': '" + v + "';");
			}
		}
		if (headers != null) {
			for (Entry<String, String> entry : headers.entrySet()) {
				if (conn.getRequestProperty(entry.getKey()) == null) {
					System.out.println("+ '" + entry.getKey() + "': '" + entry.getValue() + "';");
				}
			}
		} else {
			System.out.println("** REQ HEADERS NULL **");
		}

		if (payload == null) {
			System.out.println("PAYLOAD: ** NULL **");
		} else {

			String md5 = md5Bytes(payload);
			System.out.println("*** PAYLOAD - INICIO ***");
			System.out.println("- EM BASE 64: " + Base64.encode(payload));
			System.out.println("- MD5 DO PAYLOAD: " + md5);
			System.out.println("- EM TEXTO PURO:");
			System.out.println(new String(payload));
			System.out.println("--- FIM ---");
			System.out.println("** PAYLOAD - FIM **\n");
		}
	}

	private static String md5Bytes(byte[] payload) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(payload);
			StringBuffer hexString = new StringBuffer();
			// (0xFF & b) | 0x100 forces three hex digits, so substring(1, 3) keeps a zero-padded
			// pair: byte 0x0A gives "10a", then "0a".
			for (int i = 0; i < digest.length; i++)
				hexString.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1, 3));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Returns "Basic " plus the Base64 of "username:password" in UTF-8; for example, "u" and "p"
	 * encode "u:p". A null argument becomes the text "null".
	 */
	public static String basicAuthorization(String username, String password) {
		try {
			String authorization = username + ":" + password;
			byte[] ba = authorization.getBytes("UTF-8");

			authorization = Base64.encode(ba);

			return "Basic " + authorization;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads a JKS store and keeps its trust managers for execute's HTTPS setup. A null url clears
	 * them, so the default trust applies.
	 */
	private void setTruststore(String url, String storePassword) throws Exception {
		if (url != null) {
			String _url = url;
			if (url.indexOf("://") == -1) {
				_url = "file:///" + url;
			}
			InputStream is = new URL(_url).openStream();
			KeyStore ts = KeyStore.getInstance("JKS");

			ts.load(is, storePassword == null ? null : storePassword.toCharArray());

			TrustManagerFactory tmf =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init(ts);
			trustManagers = tmf.getTrustManagers();
		} else {
			trustManagers = null;
		}
	}

	@SuppressWarnings("rawtypes")
	public void setMultipart(Map multipartValues) {
		this.multipartValues = multipartValues;
	}

	/**
	 * Sets POST and an X-HTTP-Method-Override header, then tries the real verb. When
	 * setRequestMethod throws, it writes the verb into HttpURLConnection's "method" field by
	 * reflection, and for an HTTPS wrapper also into its delegate. If the reflection fails, the
	 * connection keeps POST with the override header.
	 */
	@SuppressWarnings("unused")
	private HttpURLConnection _http_setVerb(HttpURLConnection http, String verb) throws NoSuchFieldException, IllegalAccessException {
		try {
			http.setRequestMethod("POST");
			http.setRequestProperty("X-HTTP-Method-Override", verb);
			http.setRequestMethod(verb);
		} catch (Throwable e) {
			Field methodField;
			try {
				methodField = HttpURLConnection.class.getDeclaredField("method");
				if (methodField != null) {
					methodField.setAccessible(true);
					methodField.set(http, verb);
				}
			} catch (Throwable e2) {

			}

			// The HTTPS wrapper holds a separate delegate connection object, so the field is set
			// on that object too.
			if (http instanceof HttpsURLConnectionImpl) {
				Field delegate = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
				delegate.setAccessible(true);
				Object delegateObj = delegate.get(http);

				try {
					methodField = HttpURLConnection.class.getDeclaredField("method");
					methodField.setAccessible(true);
					methodField.set(delegateObj, verb);
				} catch (Throwable e2) {

				}

			}
		}
		return http;
	}

	private String userName, password;
	private boolean useDigestAuth;
	/**
	 * Read timeout in milliseconds; the default is five minutes.
	 */
	private int reqTimeout = 1000 * 60 * 5;
	private boolean followRedirects;
	/**
	 * Parts of a multipart 2xx response, filled by MultipartReader. Null means the body went to
	 * response instead.
	 */
	private List<List<Object>> parts;

	/**
	 * Holds [URL, userName, password] for the thread running execute, because the default
	 * Authenticator is shared by the whole JVM.
	 */
	private static final ThreadLocal<Object[]> DIGEST_CREDENTIALS = new ThreadLocal<Object[]>();

	/**
	 * Answers a challenge only when its host and port match the stored URL. Otherwise, or when
	 * this thread has no credentials, it defers to the base class.
	 */
	private static final Authenticator DIGEST_AUTHENTICATOR = new Authenticator() {
		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			Object[] cred = DIGEST_CREDENTIALS.get();
			if (cred == null) {
				return super.getPasswordAuthentication();
			}
			URL requestUrl = (URL) cred[0];
			String promptHost = getRequestingHost();
			String promptURL = requestUrl.getHost();
			int promptPort = getRequestingPort();
			// URL sem porta explicita usa a porta padrao do protocolo
			int urlPort = requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort();
			if (promptHost.equals(promptURL)
					&& promptPort == urlPort) {
				return new PasswordAuthentication((String) cred[1], ((String) cred[2]).toCharArray());
			}
			return super.getPasswordAuthentication();
		}
	};

	/**
	 * Returns conn unchanged. It only publishes the credentials for this thread and installs the
	 * authenticator as the process-wide default.
	 */
	private static HttpURLConnection checkDigestAuth(HttpURLConnection conn, final URL requestUrl, final String userName, final String password) throws IOException {
		if (userName != null) {
			DIGEST_CREDENTIALS.set(new Object[] { requestUrl, userName, password });
			Authenticator.setDefault(DIGEST_AUTHENTICATOR);
		}
		return conn;
	}

	public void setTimeout(int timeout) {
		this.reqTimeout = timeout;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public boolean getFollowRedirects() {
		return followRedirects;
	}

	@Deprecated
	public boolean isMultpartResponse() {
		return isMultipartResponse();
	}

	/**
	 * True only after execute read a multipart 2xx response.
	 */
	public boolean isMultipartResponse() {
		return parts != null;
	}

	public List<List<Object>> getParts() {
		return parts;
	}

	/**
	 * Returns null when ServletFactory cannot wrap req.
	 */
	public static final String getRequestParameter(Object req, String name) {
		if (ServletFactory.isCompatible(req)) {
			return ServletFactory.get(req).getParameter(name);
		}
		return null;
	}

	public static final boolean isHttpServletRequest(Object req) {
		return ServletFactory.isCompatible(req);
	}

	/**
	 * Uses the request's declared character encoding, or UTF-8 when that is empty or reading it
	 * throws.
	 */
	public static final String getRequestBody(Object req) throws IOException {
		String encoding = null;

		ServletIntf servlet = ServletFactory.get(req);

		try {
			encoding = servlet.getCharacterEncoding();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (StrUtils.isNullOrEmpty(encoding)) {
			encoding = "UTF-8";
		}
		return getReadInputStream(servlet.getInputStream(), encoding);
	}

	/**
	 * Reads 128 characters at a time until end of stream, and a null stream gives "". Closing the
	 * reader also closes inputStream.
	 */
	public static final String getReadInputStream(InputStream inputStream, String encoding) throws IOException {
		String line = null;
		StringBuilder contentBuf = new StringBuilder();
		BufferedReader reader = null;
		try {
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				while ((bytesRead = reader.read(charBuffer)) > 0) {
					contentBuf.append(charBuffer, 0, bytesRead);
				}
			} else {
				contentBuf.append("");
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					throw ex;
				}
			}
		}

		return contentBuf.toString();
	}

}
