/*
 * Sends HTTPS requests to a host and path through several interchangeable routes: call, call2,
 * call3 and callServer forward to HTTPSClientTLS1, while the others use HttpsURLConnection,
 * HttpURLConnection, Apache HttpClient, or start wget or curl as child processes. The public call
 * methods share one shape: a server name, a method, a path appended after the host, a header map
 * and a body, with the URL built as https plus server plus path. The process-based routes share
 * watch, which drains the child's merged output on a second thread. The connection-based routes
 * share getCharset to choose how response bytes are decoded.
 */
package br.com.dorrenex.api.httpsutils;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPSClient {
	private static final boolean DEBUG = false;
	/**
	 * Empty header map given to HttpResponse2 when callCURL fails; one shared instance serves
	 * every failed call, so entries a receiver added would appear in later failures too.
	 */
	private static final Map<String, String> NO_HEADERS = new TreeMap<String, String>();

	/**
	 * Returns only the body string from call2's first slot, dropping the response headers held in
	 * its second slot.
	 */
	public static String call(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		return (String) call2(server, method, funcao, reqProp, data)[0];
	}

	/**
	 * Packs content and headers from the HttpResponse2 into a two-element array, body first.
	 */
	public static Object[] call3(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		HttpResponse2 r = callServer(server, method, funcao, reqProp, data);

		return new Object[] { r.getContent(), r.getHeaders() };
	}

	public static HttpResponse2 callServer(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		return HTTPSClientTLS1.callServer(server, method, funcao, reqProp, data);
	}

	public static Object[] call2(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		return HTTPSClientTLS1.call2(server, method, funcao, reqProp, data);
	}

	/**
	 * Runs wget quietly with output sent to stdout, so the returned text is the response body plus
	 * anything wget writes to stderr, since the streams are merged. For GET the data becomes the
	 * query string, so path /api with data a=1 requests /api?a=1; for other methods it goes as
	 * --post-data. Null or empty data adds neither.
	 */
	public static String callWG(String server, String method, String funcao, Map<String, String> reqProp, String data) throws IOException {
		List<String> lparam = new ArrayList<String>();
		lparam.add("wget");
		lparam.add("-q");
		lparam.add("-O");
		lparam.add("-");

		if ((data != null) && (data.length() > 0)) {
			if ("GET".equals(method)) {
				funcao = funcao + "?" + data;
			} else {
				lparam.add("--post-data");
				lparam.add(data);
			}
		}

		lparam.add("--check-certificate");

		// Each map entry becomes its own --header argument in the form 'name: value'; reqProp must
		// be non-null.
		for (String p : reqProp.keySet()) {
			String v = reqProp.get(p);
			lparam.add("--header");
			lparam.add(p + ": " + v);
		}

		lparam.add("https://" + server + funcao);

		// Arguments go to the process as separate list entries, so no shell parses or splits the
		// values.
		ProcessBuilder pb = new ProcessBuilder(lparam);
		pb.redirectErrorStream(true);

		return watch(pb.start(), Charset.defaultCharset());
	}

	private static String callWG1(String server, String method, String funcao, Map<String, String> reqProp, String data) throws UnsupportedEncodingException, IOException {
		List<String> lparam = new ArrayList<String>();
		lparam.add("wget");

		if ((data != null) && (data.length() > 0)) {
			lparam.add("--post-data=\"" + data + "\n");
		}

		lparam.add("--no-check-certificate");
		lparam.add("-qO-");

		for (String p : reqProp.keySet()) {
			String v = reqProp.get(p);
			lparam.add("--header=\"" + p + ": " + v + "\"");
		}

		lparam.add("https://" + server + funcao);

		ProcessBuilder pb = new ProcessBuilder(lparam);
		pb.redirectErrorStream(true);

		return watch(pb.start(), Charset.defaultCharset());
	}

	/**
	 * Collects a child process's output as text. The reader thread drains stdout while this thread
	 * waits for exit, so a child writing more than the pipe can buffer does not stall; join then
	 * makes sure every character read is in the buffer before returning. If interrupted, the text
	 * read so far is returned.
	 */
	private static String watch(Process p, Charset charset) {
		final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));

		final StringBuffer output = new StringBuffer();

		Thread reader = new Thread() {
			public void run() {
				int ch = 0;
				try {
					// Characters are appended one at a time until end of stream; a read failure
					// ends the loop and keeps what was already read.
					while ((ch = input.read()) != -1)
						output.append((char) ch);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		reader.start();

		try {
			p.waitFor();
			reader.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return output.toString();
	}

	/**
	 * Sends the request with HttpsURLConnection and the default hostname verifier, writes data
	 * only when it is non-empty, and returns the body decoded with the charset from Content-Type,
	 * or UTF-8 when there is none.
	 */
	public static String callNT(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		URL url = new URL("https://" + server + funcao);

		HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();

		myConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

		myConnection.setRequestMethod(method);
		myConnection.setDoOutput(data != null && data.length > 0);
		myConnection.setDoInput(true);

		for (String p : reqProp.keySet()) {
			myConnection.setRequestProperty(p, reqProp.get(p));
		}

		if (data != null && data.length > 0) {
			OutputStream out = myConnection.getOutputStream();
			out.write(data);
			out.close();
		}

		// Status 404 or 410 raises FileNotFoundException with the URL; any other status of 400 or
		// more raises IOException carrying the status, reason phrase and error body read as
		// US-ASCII, or 'HTTP STATUS: code' if reading that body fails.
		if (myConnection.getResponseCode() >= 400) {
			if ((myConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) || (myConnection.getResponseCode() == HttpURLConnection.HTTP_GONE)) {
				throw new FileNotFoundException(url.toString());
			}

			String errmsg = "O servidor retornou o HTTP response code: '" + myConnection.getResponseCode() + "' ('" + myConnection.getResponseMessage() + "') para a URL: '"
					+ url.toString() + "'.";

			String err = null;

			try {
				err = StrUtils.getString(myConnection.getErrorStream(), "US-ASCII");
			} catch (Exception e) {
				err = "HTTP STATUS: " + myConnection.getResponseCode();

				e.printStackTrace();
			}

			throw new IOException(errmsg + "\n" + err);
		}

		InputStream is = myConnection.getInputStream();
		try {
		// The whole body is buffered in 512-byte chunks before decoding, so a multibyte character
		// split across two chunks still decodes correctly.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = is.read(buf)) != -1) {
			body.write(buf, 0, n);
		}

		int curr, prev = -1, pprev = -1;
		StringBuffer result = new StringBuffer();
		StringBuffer headers = new StringBuffer();
		result.append(new String(body.toByteArray(), getCharset(myConnection, "UTF-8")));

		while ((curr = is.read()) != -1) {
			headers.append((char) curr);

			// "\n\r\n" marks the end of the header block
			if ((curr == '\n') && (prev == '\r') && (pprev == '\n')) {
				System.out.println(headers.toString());

				Map<String, String> map = processHeaders(headers.toString());

				if ("chunked".equals(map.get("Transfer-Encoding"))) {
					InputStream chunked = new ChunkedInputStream(is);
					byte[] bytes = new byte[512];
					int val = 0;

					while ((val = chunked.read(bytes)) > 0) {
						result.append(new String(bytes, 0, val));
					}

					chunked.close();

				} else {
					byte[] bytes = new byte[Integer.valueOf(map.get("Content-Length")).intValue()];

					int val = is.read(bytes);

					result.append(new String(bytes, 0, val));
				}

				break;
			}

			pprev = prev;
			prev = curr;
		}

		return result.toString();
		} finally {
			is.close();
		}
	}

	/**
	 * Parses a raw header block split on CRLF. The name is the text before the first colon and the
	 * value starts two characters later, which assumes one space, so 'Content-Length: 42' maps to
	 * '42'. A status line such as 'HTTP/1.1 200 OK' has no colon and yields HTTP_STATUS '200 OK'.
	 * Lines matching neither are dropped, and a repeated name keeps its last value.
	 */
	private static Map<String, String> processHeaders(String response) {
		Map<String, String> hdr = new TreeMap<String, String>();
		String[] split = response.split("\r\n");

		for (String s : split) {
			int indexOf = s.indexOf(":");
			if (indexOf > 0) {
				hdr.put(s.substring(0, indexOf), s.substring(indexOf + 2));
			} else if (s.startsWith("HTTP/")) {
				hdr.put("HTTP_STATUS", s.substring(s.indexOf(" ") + 1).trim());
			}
		}

		return hdr;
	}

	/**
	 * Builds an Apache HttpClient speaking HTTP/1.1 with a UTF-8 content charset, routing http on
	 * port 80 and https on 443 through MySSLSocketFactory under a thread-safe connection manager.
	 * The trust store is loaded empty and passed to the factory constructor. Any exception during
	 * setup returns a default DefaultHttpClient instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {

		}
		return new DefaultHttpClient();
	}

	/**
	 * Uses Apache HttpClient with an SSLContext reinitialised with default key and trust managers.
	 * GET sends only the headers; every other method is sent as a POST with data as the entity.
	 * Any status other than exactly 200, other 2xx codes included, throws IOException with the
	 * code; otherwise the body text is returned. The client is closed in finally on every path.
	 */
	public static String callHC(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws ParseException, IOException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		SSLContext sslContext = SSLContexts.custom().useProtocol("TLSv1").useTLS().build();
		sslContext.init(null, null, null);

		CloseableHttpClient httpclient = HttpClients.custom().setSslcontext(sslContext).setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER).build();

		HttpResponse response = null;

		try {
		if (method.equalsIgnoreCase("GET")) {
			HttpGet httpget = new HttpGet("https://" + server + funcao);
			for (String p : reqProp.keySet()) {
				httpget.setHeader(p, reqProp.get(p));
			}
			response = httpclient.execute(httpget);
		} else {
			HttpPost httppost = new HttpPost("https://" + server + funcao);
			ByteArrayEntity entity = new ByteArrayEntity(data);
			httppost.setEntity(entity);
			for (String p : reqProp.keySet()) {
				httppost.setHeader(p, reqProp.get(p));
			}
			response = httpclient.execute(httppost);
		}

		HttpEntity en = response.getEntity();

		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP STATUS: " + response.getStatusLine().getStatusCode());
		}

		String body = EntityUtils.toString(en);

		EntityUtils.consume(en);

		return body;
		} finally {
			httpclient.close();
		}
	}

	/**
	 * Runs curl silently with -i, so the response headers come before the body in the output, then
	 * parses that text back into status, message, headers and body bytes. Any exception, a
	 * malformed status number included, yields a response with status 0 and the body 'ERRO: ' plus
	 * the message instead of throwing.
	 */
	public static HttpResponse2 callCURL(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) {
		try {
			List<String> lparam = new ArrayList<String>();
			lparam.add("curl");
			lparam.add("-s");
			lparam.add("-i");

			lparam.add("-X");
			lparam.add(method);

			if ((data != null) && (data.length > 0)) {
				lparam.add("-d");
				// The body bytes are decoded as UTF-8 so they can be passed as a command argument.
				lparam.add(new String(data, "UTF-8"));
			}

			for (String p : reqProp.keySet()) {
				String v = reqProp.get(p);
				lparam.add("-H");
				lparam.add(p + ": " + v);
			}

			lparam.add("https://" + server + funcao);

			ProcessBuilder pb = new ProcessBuilder(lparam);
			pb.redirectErrorStream(true);

			// ISO-8859-1 maps each byte to one char and back, so the body bytes come through the
			// string round trip unchanged when they are re-encoded below.
			String output = watch(pb.start(), Charset.forName("ISO-8859-1"));

			Map<String, String> respHeaders = new TreeMap<String, String>();

			int c;
			String statusMensagem = ""; //$NON-NLS-1$

			int status = 0;

			BufferedReader br = new BufferedReader(new StringReader(output));

			String line = br.readLine();

			// Header lines run until the first empty line, which separates headers from body. For
			// 'HTTP/1.1 200 OK', statusLine is '200 OK', p is 3, status becomes 200 and the
			// message becomes 'OK'. A status line without a reason phrase parses the whole
			// remainder as the code.
			while ((line != null) && (!line.equals(""))) {
				int indexOf = line.indexOf(":");

				if (indexOf > 0) {
					respHeaders.put(line.substring(0, indexOf), line.substring(indexOf + 2));
				} else if (line.startsWith("HTTP/")) {
					String statusLine = statusMensagem = line.substring(line.indexOf(" ") + 1);

					int p = statusLine.indexOf(" ");

					if (p > 0) {
						statusMensagem = statusLine.substring(p + 1);

						status = Integer.parseInt(statusLine.substring(0, p));
					} else {
						status = Integer.parseInt(statusLine);
					}

					respHeaders.put("HTTP_STATUS", statusLine); //$NON-NLS-1$
					respHeaders.put("HTTP_STATUS_DESC", statusMensagem); //$NON-NLS-1$
				}

				line = br.readLine();
			}

			// Everything after the blank line is copied one char at a time and re-encoded as
			// ISO-8859-1, restoring the original bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter w = new OutputStreamWriter(baos, "ISO-8859-1");

			c = br.read();

			while (c != -1) {
				w.write(c);

				c = br.read();
			}

			w.flush();
			br.close();

			return new HttpResponse2(status, statusMensagem, baos.toByteArray(), respHeaders);
		} catch (Exception e1) {
			return new HttpResponse2(0, ("ERRO: " + e1.getLocalizedMessage()).getBytes(), NO_HEADERS);
		}
	}

	private static String getString(InputStream errorStream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(errorStream));
		String line = null;

		StringBuilder sb = new StringBuilder();

		while ((line = br.readLine()) != null) {
			sb.append(line).append('\n');
		}

		return sb.toString();
	}

	/**
	 * Sends with HttpURLConnection using a 30-second connect timeout and a 120-second read
	 * timeout. Content-Length is set whenever data is non-null, but the body is written only for
	 * non-GET methods. It must be written before getCharset, because reading a header field sends
	 * the request. A 2xx status returns the response body; any other status returns the error body
	 * instead of throwing, both decoded with the Content-Type charset or UTF-8.
	 */
	public static String callJava(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + server + funcao).openConnection();

		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(120 * 1000);

		if (data != null) {
			conn.setRequestProperty("Content-Length", Integer.toString(data.length));
		}

		for (Map.Entry<String, String> header : reqProp.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}

		conn.setRequestMethod(method);

		boolean doout = !"GET".equals(method);

		conn.setDoOutput(doout);
		conn.setDoInput(true);

		if ((data != null) && doout) {
			conn.getOutputStream().write(data, 0, data.length);
		}

		String charset = getCharset(conn, "UTF-8");

		if ((conn.getResponseCode() >= 200) && (conn.getResponseCode() <= 299)) {
			return StrUtils.getString(conn.getInputStream(), charset);
		}

		return StrUtils.getString(conn.getErrorStream(), charset);
	}

	/**
	 * Extracts the charset parameter from Content-Type: 'text/html; charset=ISO-8859-1' gives
	 * 'ISO-8859-1', starting at indexOf plus 8, the length of 'charset='. A missing header or
	 * parameter, an unsupported name, or any exception while checking, such as an illegal charset
	 * name, returns defaultCharset.
	 */
	private static String getCharset(HttpURLConnection conn, String defaultCharset) {
		try {
			String contentType = conn.getHeaderField("Content-Type");

			if ((StrUtils.isNullOrEmpty(contentType)) || (!contentType.contains("charset="))) {
				return defaultCharset;
			}

			String charset = contentType.substring(contentType.indexOf("charset=") + 8).trim();

			if (!Charset.isSupported(charset)) {
				return defaultCharset;
			}

			return charset;
		} catch (Exception e) {
		}
		return defaultCharset;
	}

	/**
	 * Inner, non-static socket factory, so it needs an enclosing HTTPSClient instance, which
	 * getNewHttpClient provides. Both socket methods create sockets from its own TLS SSLContext,
	 * initialised with the default key managers, trust managers and random source.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			this.sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return this.sslContext.getSocketFactory().createSocket();
		}
	}
}
