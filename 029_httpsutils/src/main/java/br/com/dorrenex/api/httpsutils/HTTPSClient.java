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
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
import org.apache.http.conn.ssl.X509HostnameVerifier;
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
	 * A single empty map that callCURL reuses as the headers of every error response it builds.
	 */
	private static final Map<String, String> NO_HEADERS = new TreeMap<String, String>();

	/**
	 * Returns only element 0 of call2's result, the body text, and drops the headers in element 1.
	 * For a HEAD request call2 puts null in element 0, so this method returns null.
	 */
	public static String call(String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {
		Object[] objs = call2(host, method, path, headers, data);
		return (String) objs[0];
	}
	
	/**
	 * Returns {body bytes, header map} from callServer. Unlike call, element 0 is a byte array
	 * rather than a String. The numeric code is dropped, though its text remains in the map under
	 * HTTP_STATUS.
	 */
	public static Object[] call3(String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {
		HttpResponse2 response = callServer(host, method, path, headers, data);
		return new Object[] {response.getContent(), response.getHeaders()};
	}

	public static HttpResponse2 callServer(String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {
		return HTTPSClientTLS1.callServer(host, method, path, headers, data);
	}

	/**
	 * Returns HTTPSClientTLS1's pair of {UTF-8 body String, header map}.
	 */
	public static Object[] call2(String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {
		return HTTPSClientTLS1.call2(host, method, path, headers, data);
	}
	
	/**
	 * Runs wget and returns all the text it printed. The options -q -O - send the document to
	 * stdout, and redirectErrorStream merges stderr into it, so wget's error messages land in the
	 * returned string. Only GET is treated specially; for any other method, non-empty postData
	 * goes out as --post-data, which wget sends as POST.
	 */
	public static String callWG(final String host, final String method, String path, final Map<String, String> headers, final String postData) throws IOException {
		List<String> args = new ArrayList<String>();
		args.add("wget");
		args.add("-q");
		args.add("-O");
		args.add("-");
		if (postData != null && postData.length() > 0) {
			// For GET the data becomes the query string: path "/a" with postData "x=1" gives
			// "/a?x=1".
			if ("GET".equals(method)) {
				path = path + "?" + postData;
			} else {
				args.add("--post-data");
				args.add(postData);
			}
		}
		for (String headerName : headers.keySet()) {
			String headerVal = headers.get(headerName);
			args.add("--header");
			args.add(headerName + ": " + headerVal);
		}
		args.add("https://" + host + path);
		// The arguments go to the process as a list, with no shell, so a header value that
		// contains spaces reaches wget as a single argument.
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		return watch(p, Charset.defaultCharset());
	}

	private static String callWG1(final String host, final String method, final String path, final Map<String, String> headers, final String postData) throws UnsupportedEncodingException,
			IOException {
		List<String> args = new ArrayList<String>();
		args.add("wget");
		if (postData != null && postData.length() > 0) {
			args.add("--post-data=\"" + postData + "\n");
		}
		args.add("-qO-");
		for (String headerName : headers.keySet()) {
			String headerVal = headers.get(headerName);
			args.add("--header=\"" + headerName + ": " + headerVal + "\"");
		}
		args.add("https://" + host + path);
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		return watch(p, Charset.defaultCharset());
	}

	/**
	 * Collects all of p's output as text. A second thread drains p's stdout while this thread
	 * waits for the process to exit, so the child never stalls on a full pipe. The join after
	 * waitFor ensures every character is in the buffer before it is read. Read errors and
	 * interruption are only printed, and whatever was collected up to that point is returned.
	 */
	private static String watch(final Process p, Charset charset) {
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
		StringBuffer sb = new StringBuffer();
		Thread t = new Thread() {
			public void run() {
				int line;
				try {
					while ((line = in.read()) != -1) {
						// Each decoded char is appended unchanged; with ISO-8859-1, as callCURL
						// uses, one char stands for exactly one byte.
						sb.append((char) line);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		try {
			p.waitFor();
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Sends the request through HttpsURLConnection. A status below 400 yields the body, decoded in
	 * the platform default charset. A 404 or 410 raises FileNotFoundException naming the URL. Any
	 * other status of 400 or above raises an IOException that carries the code, the reason
	 * message, the URL and the error body.
	 */
	public static String callNT(final String host, final String method, final String path, final Map<String, String> headers, final byte[] data) throws UnsupportedEncodingException, IOException {
		URL url = new URL("https://" + host + path);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		// Output is enabled only when there is a body, so a null or empty data array sends no
		// request body.
		conn.setDoOutput(data != null && data.length > 0);
		conn.setDoInput(true);
		for (String headerName : headers.keySet()) {
			conn.setRequestProperty(headerName, headers.get(headerName));
		}
		if (data != null && data.length > 0) {
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
		}
		// getResponseCode sends the request and waits for the status, so every header and the body
		// must be written before this point.
		if (conn.getResponseCode() < 400) {
			InputStream in = conn.getInputStream();
			try {
			int curr = -1;
			int prev = -1;
			int pprev = -1;

			StringBuffer content = new StringBuffer();

			StringBuffer sb = new StringBuffer();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The whole stream is buffered in 512-byte blocks before decoding, so a multi-byte
			// character split across two reads still decodes whole.
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			content.append(new String(body.toByteArray()));
			while ((curr = in.read()) != -1) {
				sb.append((char) curr);
				// an empty line closes the header block
				if (curr == '\n' && prev == '\r' && pprev == '\n') {
					System.out.println(sb.toString());

					Map<String, String> headersRetorno = processHeaders(sb.toString());
					if (headersRetorno.get("Transfer-Encoding") != null && headersRetorno.get("Transfer-Encoding").equals("chunked")) {
						InputStream chunkedIS = new ChunkedInputStream(in);
						byte[] b = new byte[512];
						int l = -1;
						while ((l = chunkedIS.read(b)) > 0) {
							content.append(new String(b, 0, l));
						}
						chunkedIS.close();
					} else {

						int contentLength = Integer.valueOf(headersRetorno.get("Content-Length")).intValue();
						byte[] b = new byte[contentLength];
						int l = in.read(b);
						content.append(new String(b, 0, l));
					}
					break;
				}
				pprev = prev;
				prev = curr;
			}
			return content.toString();
			} finally {
				// Closes the input stream whether reading succeeds or throws.
				in.close();
			}
		} else {
			if (conn.getResponseCode() == 404 || conn.getResponseCode() == 410) {
				FileNotFoundException fne = new FileNotFoundException(url.toString());
				throw fne;
			}
			String msg = "O servidor retornou o HTTP response code: '" + conn.getResponseCode() + "' ('" + conn.getResponseMessage() + "') para a URL: '" + url.toString() + "'.";
			InputStream is = null;
			String msg2 = null;
			// If reading the error body fails for any reason, its stack trace is printed and the
			// text "HTTP STATUS: <code>" takes the body's place in the message.
			try {
				is = conn.getErrorStream();
				msg2 = StrUtils.getString(is, "US-ASCII");
			} catch (Exception e) {
				e.printStackTrace();
				msg2 = "HTTP STATUS: " + conn.getResponseCode();
			}
			throw new IOException(msg + "\n" + msg2);
		}
	}

	/**
	 * Splits a raw header block on CRLF into a case-sensitive map. A line with a colon after
	 * position 0 is keyed by the text before the first colon, and its value starts two characters
	 * after that colon, so "Content-Length: 42" gives "42". The status line "HTTP/1.1 200 OK" is
	 * stored under HTTP_STATUS as "200 OK". Any other line is ignored.
	 */
	private static Map<String, String> processHeaders(String headers) {
		Map<String, String> map = new TreeMap<String, String>();
		for (String line : headers.split("\r\n")) {
			int idx;
			if ((idx = line.indexOf(":")) > 0) {
				map.put(line.substring(0, idx), line.substring(idx + 2));
			} else if (line.startsWith("HTTP/")) {
				String status = line.substring(line.indexOf(" ") + 1).trim();
				map.put("HTTP_STATUS", status);
			}
		}
		return map;
	}

	/**
	 * An Apache SSLSocketFactory whose sockets come from its own TLS SSLContext. That context is
	 * initialised with null key managers, null trust managers and a null random source, which in
	 * JSSE means the platform defaults. It is an inner class, so creating one needs an HTTPSClient
	 * instance, as in getNewHttpClient.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Wraps the already connected socket in a TLS socket from the private context;
			// autoClose decides whether closing the TLS socket also closes the one underneath.
			return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return this.sslContext.getSocketFactory().createSocket();
		}

	}

	/**
	 * Builds a DefaultHttpClient set to HTTP/1.1 and a UTF-8 content charset. Its pooled,
	 * thread-safe connection manager uses plain sockets on port 80 and MySSLSocketFactory on port
	 * 443. Any exception during this setup is caught, and a DefaultHttpClient with default
	 * settings is returned instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) creates an empty keystore rather than reading one from storage.
			truststore.load(null, null);

			MySSLSocketFactory sf = new MySSLSocketFactory(truststore);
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
			return new DefaultHttpClient();
		}
	}

	/**
	 * Performs the request with Apache HttpClient. A method of "GET", in any letter case, becomes
	 * an HttpGet; every other method becomes an HttpPost carrying data as its entity. The body is
	 * read with EntityUtils, which uses the entity's declared charset or ISO-8859-1 when none is
	 * declared. The client is closed in finally on every path.
	 */
	public static String callHC(final String host, final String method, final String path, final Map<String, String> headers, final byte[] data) throws ParseException, IOException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		SSLContext sslcontext = SSLContexts.custom().useProtocol("TLSv1").useTLS().build();
		
		CloseableHttpClient httpclient = HttpClients
				.custom().setSslcontext(sslcontext).setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER).build();
		HttpResponse response;
		try {
		if (method.equalsIgnoreCase("GET")) {
			HttpGet httpget = new HttpGet("https://" + host + path);
			for (String headerName : headers.keySet()) {
				httpget.setHeader(headerName, headers.get(headerName));
			}
			response = httpclient.execute(httpget);
		} else {
			HttpPost httppost = new HttpPost("https://" + host + path);
			httppost.setEntity(new ByteArrayEntity(data));
			for (String headerName : headers.keySet()) {
				httppost.setHeader(headerName, headers.get(headerName));
			}
			response = httpclient.execute(httppost);
		}

		HttpEntity entity = response.getEntity();
		// Any status other than 200, even a 2xx such as 204, throws before the body is read.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP STATUS: " + response.getStatusLine().getStatusCode());
		}
		String content = EntityUtils.toString(entity);
		EntityUtils.consume(entity);
		return content;
		} finally {
			httpclient.close();
		}
	}
	
	/**
	 * Runs curl and rebuilds an HttpResponse2 from its output. The option -s hides progress
	 * output, -i puts the status line and headers in front of the body, -X sets the method, and -d
	 * sends data decoded as UTF-8 text. This method never throws: any exception yields code 0, a
	 * body of "ERRO: " plus the message, and the shared empty header map.
	 */
	public static HttpResponse2 callCURL(final String host, final String method, final String path, final Map<String, String> headers, final byte[] data) {
		try {
			List<String> args = new ArrayList<String>();
			args.add("curl");
			args.add("-s");
			args.add("-i");
			args.add("-X");
			args.add(method);
			if (data != null && data.length > 0) {
				args.add("-d");
				args.add(new String(data, "UTF-8"));
			}
			for (String headerName : headers.keySet()) {
				String headerVal = headers.get(headerName);
				args.add("-H");
				args.add(headerName + ": " + headerVal);
			}
			args.add("https://" + host + path);
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// ISO-8859-1 maps each byte to one char and back without change, so writing the chars
			// out again as ISO-8859-1 below restores the exact body bytes, even for binary or
			// UTF-8 content.
			String res = watch(p, Charset.forName("ISO-8859-1"));
			Map<String, String> headersRes = new TreeMap<String, String>();
			InputStream in = null;
			int status = 0;
			String statusMsg = "";
			BufferedReader br = new BufferedReader(new StringReader(res));
			String line = br.readLine();
			// readLine strips the CRLF, so the first empty line marks the end of the headers.
			// Header lines are split the same way as in processHeaders, with the value starting
			// two characters after the colon.
			while(line != null && !line.equals("")) {
				int idx;
				if ((idx = line.indexOf(":")) > 0) {
					headersRes.put(line.substring(0, idx), line.substring(idx + 2));
				} else if (line.startsWith("HTTP/")) {
					// Example: "HTTP/1.1 404 Not Found" gives status1 "404 Not Found", status 404
					// and statusMsg "Not Found". "HTTP/2 200" has no reason text, so status is 200
					// and statusMsg stays "200".
					String status1 = line.substring(line.indexOf(" ") + 1);
					statusMsg = status1;
					idx = status1.indexOf(" ");
					if (idx > 0) {
						statusMsg = status1.substring(idx + 1);
						status = Integer.parseInt(status1.substring(0, idx));
					} else {
						status = Integer.parseInt(status1);
					}
					headersRes.put("HTTP_STATUS", status1);
					headersRes.put("HTTP_STATUS_DESC", statusMsg);
				}
				line = br.readLine();
			}
			
			// What the reader has left after the blank line is the body; it goes back through
			// ISO-8859-1 to recover the original bytes.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStreamWriter w = new OutputStreamWriter(bos, "ISO-8859-1");
			int b = br.read();
			while (b != -1) {
				w.write(b);
				b = br.read();
			}
			w.flush();
			br.close();
			byte[] content = bos.toByteArray();
			// If no line starting with HTTP/ was seen, status stays 0 and statusMsg stays "".
			return new HttpResponse2(status, statusMsg, content, headersRes);
		} catch (Exception e) {
			return new HttpResponse2(0, ("ERRO: " + e.getLocalizedMessage()).getBytes(), NO_HEADERS);
		}
	}

	private static String getString(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}
	
}
