/*
 * Performs one HTTP call with HttpURLConnection and keeps its outcome on the instance. A caller
 * builds it with URL, method and optional headers and body, may set a multipart map, then calls
 * execute. execute sends either the multipart parts or the raw payload, records the status, merges
 * the response headers into a case-insensitive map and reads the body into a byte array. The
 * getters and isStringResponse/isJsonResponse read that stored state, so they mean something only
 * after execute. Only status is cleared at the start of each execute.
 */
package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class HttpRequest {
	// Defina para TRUE para enviar LOG detalhado;
	private static final boolean DEBUG = true;

	private final String url;
	private final String verb;
	private final Map<String, String> reqHeaders;
	private byte[] response;
	/**
	 * Case-insensitive ordering lets lookups of "content-type" match whatever case the server
	 * sent.
	 */
	private Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private byte[] payload;
	private int status;
	/**
	 * Sent on every request, but a "User-Agent" entry in reqHeaders replaces it, because those
	 * headers are applied later.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36 OPR/86.0.4363.59";
	private boolean disableSSLhostVerifier;
	
	/**
	 * Set only by setTruststore. While this is null, HTTPS connections keep the JVM's default
	 * socket factory.
	 */
	private TrustManager[] trustManagers;
	/**
	 * Maps part names to values. Once this is non-null, execute sends multipart and ignores
	 * payload.
	 */
	private Map<String, Object> multipartValues;

	public void setDisableSSLHostVerifier(boolean disableSSLHostVerifier) {
		this.disableSSLhostVerifier = disableSSLHostVerifier;
	}

	/**
	 * True when Content-Type contains "/json", "html" or "text", for example "application/json;
	 * charset=utf-8".
	 */
	public  boolean isStringResponse() {
		if (responseHeaders == null || responseHeaders.get("content-type") == null) {
			return false;
		}
		String contentType = responseHeaders.get("content-type");
		return (contentType.contains("/json") || contentType.contains("html") || contentType.contains("text"));
	}
	
	/**
	 * Also requires the UTF-8 decoded body to start with '{' or '['. Leading whitespace makes it
	 * false, and the body is decoded again on every call.
	 */
	public boolean isJsonResponse() {
		if (responseHeaders == null || responseHeaders.get("content-type") == null) {
			return false;
		}
		if (!isStringResponse()) {
			return false;
		}
		String json = getStringResponse();
		return (json != null && json.length() > 0 && ('{' == json.charAt(0) || '[' == json.charAt(0)));
	}
	
	public int getStatus() {
		return status;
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

	public HttpRequest(String url, String verb, Map<String, String> reqHeaders, byte[] payload) {
		this.url = url;
		this.verb = verb;
		this.reqHeaders = reqHeaders;
		this.payload = payload;
	}

	/**
	 * Every pair is followed by '&', and URLEncoder turns a space into '+', so {a=1, b=x y} gives
	 * "a=1&b=x+y&". A null value yields "key=".
	 */
	public static byte[] wwwFormUrlEncoded(Map<Object, Object> params)
			throws UnsupportedEncodingException {
		StringBuilder postData = new StringBuilder();
		for (Map.Entry<Object, Object> param : params.entrySet()) {
			postData.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=').append(param.getValue() == null ? ""
					: URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8")).append('&');
		}
		return postData.toString().getBytes("UTF-8");
	}
	

	@SuppressWarnings("unchecked")
	public boolean execute() {
		// Resetting first means an exception thrown before a response code leaves status at 0 and
		// isSuccess false.
		status = 0;
		try {

			final URL url = new URL(this.url);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Custom trust managers apply only to HTTPS, with a fresh TLS context built on each
			// call.
			if (connection instanceof HttpsURLConnection && trustManagers != null) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustManagers, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
			}
			
			connection.setRequestProperty("User-Agent", USER_AGENT);

			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestMethod(verb);

			connection.setDoInput(true);
			// Redirects are not followed, so a 3xx reply ends the call with that status and
			// isSuccess false.
			connection.setInstanceFollowRedirects(false);
			// Connecting may take up to 60 seconds, and each read may wait up to 5 minutes.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(300000);
			connection.setRequestProperty("Connection", "Close");

			// Caller headers come after the defaults, so a header with the same name, such as
			// Connection, replaces the default value.
			if (reqHeaders != null) {
				for (Map.Entry<String, String> header : reqHeaders.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			if (isMultipart()) {
				connection.setDoOutput(true);
				writeMultipart(connection);
			} else {
				byte[] payload = getPayload();
				if (payload != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
					// The dump must run before getOutputStream, because getRequestProperties
					// throws once the connection is open.
					if (DEBUG) {
						dumpRequest(connection);
					}
					try (final OutputStream os = connection.getOutputStream()) {
						os.write(payload);
						os.flush();
					}
				} else {
					if (DEBUG) {
						dumpRequest(connection);
					}
				}
			}

			// getResponseCode sends the request if it has not been sent yet. A network failure
			// throws here and execute returns false.
			status = connection.getResponseCode();
			if (DEBUG) {
				dumpResponse(connection);
			}
			// A header with several values keeps them all, joined with ", ". The null key, which
			// holds the status line, is skipped.
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				for (String headerValue : entry.getValue()) {
					if (entry.getKey() != null) {
						String prev = responseHeaders.get(entry.getKey());
						responseHeaders.put(entry.getKey(), prev == null ? headerValue : prev + ", " + headerValue);
					}
				}
			}

			// getInputStream throws for error statuses, which is why non-2xx bodies are read from
			// the error stream instead.
			if (status >= 200 && status <= 299) {
				try (final InputStream is = connection.getInputStream()) {
					readResponse(is);
				}
			} else {
				// getErrorStream returns null when there is no body; nothing is read then.
				if (connection.getErrorStream() != null) {
					try (final InputStream es = connection.getErrorStream()) {
						readResponse(es);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Returns false both for exceptions and for non-2xx replies. In the second case the body
		// and headers are still stored, and getStatus holds the code.
		return isSuccess();
	}

	/**
	 * The request is dumped before MultipartUtility is created, since that class writes the parts
	 * into the connection's output.
	 */
	private void writeMultipart(final HttpURLConnection connection) throws IOException {
		
		if (DEBUG) {
			dumpRequest(connection);
		}

		MultipartUtility multiPartUtility = new MultipartUtility(connection, "UTF-8");
		
		multiPartUtility.setDebug(DEBUG);
		for (Map.Entry<String, Object> value : multipartValues.entrySet()) {

			// Entries with a null key or value are logged and left out of the body.
			if (value == null || value.getKey() == null || value.getValue() == null) {
				System.out.println("MULTIPART VALUE Ingorado por ser NULO.");
				continue;
			}
			// Types are checked in order: File, then InputStream, then byte[]. Anything else is
			// sent as a text field through String.valueOf.
			if (value.getValue() instanceof File) {
				System.out.println("MULTIPART " + value.getKey() + " Adicionado como arquivo.");
				multiPartUtility.addFilePart(value.getKey(), (File) value.getValue(), null);
				continue;
			}
			if (value.getValue() instanceof InputStream) {
				System.out.println("MULTIPART '" + value.getKey() + "' Adicionado como Stream.");
				multiPartUtility.addFilePart(value.getKey(), (InputStream) value.getValue(), null);
				continue;
			}
			if (value.getValue() instanceof byte[]) {
				System.out.println("MULTIPART '" + value.getKey() + "' Adicionado como byte[].");
				multiPartUtility.addFilePart(value.getKey(), (byte[]) value.getValue(), null);
				continue;
			}
			System.out.println("MULTIPART '" + value.getKey() + "' Adicionado como Texto.");
			multiPartUtility.addFormField(value.getKey(), String.valueOf(value.getValue()));
		}

		// Called after the loop, so every part is added before finish.
		multiPartUtility.finish();
	}

	private boolean isMultipart() {
		return multipartValues != null;
	}

	public boolean isSuccess() {
		return status >= 200 && status <= 299;
	}

	private byte[] getPayload() {
		return payload;
	}

	/**
	 * Reads 4096-byte chunks until read returns -1 (or 0), then replaces any earlier body.
	 */
	private void readResponse(final InputStream is) throws IOException {
		final ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int len = 0;
		do {
			final byte[] buffer = new byte[4096];
			len = is.read(buffer);
			if (len > 0) {
				bo.write(buffer, 0, len);
			}

		} while (len > 0);
		response = bo.toByteArray();
		bo.close();

		doLog("response.length: " + response.length);
	}

	public String getStringResponse() {
		try {
			// Always decodes as UTF-8, whatever charset the Content-Type names. Returns null when
			// no body was read.
			return response == null ? null : new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the platform default charset.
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
	 * Needs a body read by execute first. With response null, the write throws
	 * NullPointerException after the file has been created.
	 */
	public void saveResponse(final File file) throws IOException {
		try (final FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(this.response);
		}
	}
	
	private void doLog(String str) {
		System.out.println(str);
	}

	private static void dumpResponse(final HttpURLConnection con) throws IOException {
		System.out.println("RESPONSE URL: " + con.getURL().toExternalForm());
		System.out.println("RESPONSE CODE: " + con.getResponseCode());
		System.out.println("RESPONSE HEADERS:");
		for (Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet()) {
			for (String headerValue : entry.getValue()) {
				System.out.println("'" + entry.getKey() + "': '" + headerValue + "';");
			}
		}
	}

	/**
	 * Authorization and Proxy-Authorization values are printed as ***. Every other header is
	 * printed in full.
	 */
	private static void dumpRequest(final HttpURLConnection con) throws IOException {
		System.out.println("TARGET URL: " + con.getURL().toExternalForm());
		System.out.println("REQUEST METHOD: " + con.getRequestMethod());
		System.out.println("REQUEST HEADERS:");
		for (Map.Entry<String, List<String>> entry : con.getRequestProperties().entrySet()) {
			// credentials are masked in the log
			boolean secret = "Authorization".equalsIgnoreCase(entry.getKey())
					|| "Proxy-Authorization".equalsIgnoreCase(entry.getKey());
			for (String headerValue : entry.getValue()) {
				System.out.println("'" + entry.getKey() + "': '" + (secret ? "***" : headerValue) + "';");
			}
		}
	}

	/**
	 * Builds "Basic " followed by Base64.encode of the UTF-8 bytes of "username:password". Returns
	 * null only if UTF-8 is unsupported.
	 */
	public static String basicAuthorization(String username, String password) {
		try {
			String auth = username + ":" + password;
			String encodedAuth = Base64.encode(auth.getBytes("UTF-8"));
			String authHeader = "Basic " + encodedAuth;
			return authHeader;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings({ "unused" })
	private void setTruststore (String trustStoreLocation, String trustStorePwd) throws Exception {
		if (trustStoreLocation != null) {
			InputStream inPut = new URL(trustStoreLocation.indexOf("://") == -1 ? "file:///" + trustStoreLocation : trustStoreLocation).openStream();
			
	        KeyStore trustStore = KeyStore.getInstance("JKS");
	        trustStore.load(inPut, trustStorePwd == null ? null : trustStorePwd.toCharArray());

	        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        trustManagerFactory.init(trustStore);
	        
	        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
	        this.trustManagers = trustManagers;
	    } else {
	    	trustManagers = null;
	    }
	}

	/**
	 * A raw map is accepted. Any non-null value switches execute to multipart.
	 */
	public void setMultipart(Map multipartValues) {
		this.multipartValues = multipartValues;
	}
	
}
