/*
 * Speaks HTTP/1.1 over TLS by hand with the BouncyCastle TLS client. Each call opens a plain
 * socket to port 443 of host, sets a 30-second read timeout, runs the handshake, writes the
 * request line and headers itself, and reads the reply byte by byte. During the handshake,
 * checkServerCertificate checks the server's chain against the JDK default trust managers and
 * against the host name. callServer returns an HttpResponse2 holding raw body bytes, while call2
 * returns {UTF-8 body String, header map}. Both parse headers with processHeaders and close the
 * socket in finally.
 */
package br.com.dorrenex.api.httpsutils;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.DefaultTlsClient;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsClientProtocol;
import org.bouncycastle.crypto.tls.TlsCredentials;

public class HTTPSClientTLS1 {
	private static final boolean DEBUG = false;
	private static final Map<String, String> NO_HEADERS = new TreeMap<String, String>();

	/**
	 * Sends one request and returns its status, raw body and headers. It throws IOException if the
	 * stream ends before the empty line that closes the headers.
	 */
	public static HttpResponse2 callServer(final String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {


		Map<String, String> headersRetorno = null;
		SecureRandom secureRandom = new SecureRandom();
		InetAddress iNetAddr = InetAddress.getByName(host);
		Socket socket = new Socket(iNetAddr, 443);
		
		try {
			// Each blocking read waits at most 30 seconds before it throws SocketTimeoutException.
			socket.setSoTimeout(30000);
			
			TlsClientProtocol tlsClientProtocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), secureRandom);
			// connect completes the handshake before any request bytes are written. The client
			// offers no certificate of its own (getClientCredentials returns null), and an
			// exception from checkServerCertificate aborts the handshake.
			tlsClientProtocol.connect(new DefaultTlsClient() {
				
				@Override
				public TlsAuthentication getAuthentication() throws IOException {
					return new TlsAuthentication() {

						@Override
						public void notifyServerCertificate(Certificate certificate) throws IOException {
							checkServerCertificate(host, certificate);
						}

						@Override
						public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
							return null;
						}
					};
				}
			});
			OutputStream os = tlsClientProtocol.getOutputStream();
			// The Host header is always written first. Caller header names are lowercased, so
			// Content-Type goes out as content-type.
			os.write((method + " " + path + " HTTP/1.1\r\n").getBytes("UTF-8"));
			os.write(("Host: " + host + "\r\n").getBytes("UTF-8"));
			if (headers != null) {
				for (String header : headers.keySet()) {
					String headerVal = headers.get(header);
					os.write((header.toLowerCase() + ": " + headerVal + "\r\n").getBytes("UTF-8"));
				}
			}
			// With a body, Connection: close and the exact byte count come before the empty line;
			// an empty array still sends Content-Length: 0. With data null, only the empty line
			// ends the request, and no Connection header is sent.
			if (data != null) {
				os.write(("Connection: close\r\n").getBytes("UTF-8"));
				os.write(("Content-Length: " + data.length + "\r\n").getBytes("UTF-8"));
				os.write("\r\n".getBytes("UTF-8"));
				os.write(data);
			} else {
				os.write(("\r\n").getBytes("UTF-8"));
			}
			os.flush();
			
			InputStream in = tlsClientProtocol.getInputStream();
			int curr = -1;
			int prev = -1;
			int pprev = -1;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			StringBuffer sb = new StringBuffer();
			// Header bytes are read one at a time and cast to char. Reading stops at the LF CR LF
			// that ends the header block, which leaves the body unread in the stream.
			while ((curr = in.read()) != -1) {
				sb.append((char) curr);
				// an empty line closes the header block
				if (curr == '\n' && prev == '\r' && pprev == '\n') {
					headersRetorno = processHeaders(sb.toString());
		
					// A HEAD reply has no body, so it returns at once with empty content.
					if ("HEAD".equals(method)) {
						int status = Integer.parseInt(StrUtils.somenteNumeros(headersRetorno.get("HTTP_STATUS")));
						return new HttpResponse2(status, bos.toByteArray(), headersRetorno);
					}
		
					// A chunked body is decoded by ChunkedInputStream until a read returns 0 or
					// less.
					if ("chunked".equals(headersRetorno.get("Transfer-Encoding"))) {
						InputStream chunkedIS = new ChunkedInputStream(in);
						byte[] b = new byte[512];
						int l = -1;
						while ((l = chunkedIS.read(b)) > 0) {
							bos.write(b, 0, l);
						}
						chunkedIS.close();
					} else {
		
						// The body length comes from Content-Length when present. Without it,
						// Connection: close gives Integer.MAX_VALUE, meaning read to the end of
						// the stream, and any other case gives 0, meaning no body. The map's
						// lookups ignore letter case.
						int contentLength = headersRetorno.get("Content-Length") == null ? ("close".equalsIgnoreCase(headersRetorno.get("Connection")) ? Integer.MAX_VALUE : 0) : Integer.valueOf(headersRetorno.get("Content-Length")).intValue();
						int read = 0;
						int l = -1;
						while (read < contentLength) {
							// Each buffer is at most 4096 bytes and never larger than what
							// remains, so a length of 10000 reads at most 4096, 4096 and then 1808
							// bytes. A read of zero or less ends the body early.
							byte[] b = new byte[Math.min(4096, contentLength - read)];
							l = in.read(b);
							if (l <= 0) {
								break;
							}
							bos.write(b, 0, l);
							read += l;
						}
					}
					break;
				}
				pprev = prev;
				prev = curr;
			}
			if (headersRetorno == null) {
				throw new IOException("Conexao encerrada antes do fim dos cabecalhos: " + host);
			}
			// HTTP_STATUS holds text such as "200 OK", which goes through StrUtils.somenteNumeros
			// before parseInt yields the code.
			int status = Integer.parseInt(StrUtils.somenteNumeros(headersRetorno.get("HTTP_STATUS")));
			return new HttpResponse2(status, bos.toByteArray(), headersRetorno);
		}
		finally {
			socket.close();
		}
	}

	/**
	 * Makes the same exchange as callServer but returns {body decoded as UTF-8, header map}. A
	 * HEAD request returns {null, headers}. If the stream ends before the headers are complete,
	 * the result is {"", null}. A ConnectException while reading is printed along with the header
	 * text read so far, and the bytes collected up to then are returned.
	 */
	public static Object[] call2(final String host, String method, String path, Map<String, String> headers, byte[] data) throws UnsupportedEncodingException, IOException {

		Map<String, String> headersRetorno = null;
		SecureRandom secureRandom = new SecureRandom();
		InetAddress iNetAddr = InetAddress.getByName(host);
		Socket socket = new Socket(iNetAddr, 443);
		socket.setSoTimeout(30000);
		
		try {
			TlsClientProtocol tlsClientProtocol = new TlsClientProtocol(socket.getInputStream(), socket.getOutputStream(), secureRandom);
			tlsClientProtocol.connect(new DefaultTlsClient() {
				
				@Override
				public TlsAuthentication getAuthentication() throws IOException {
					return new TlsAuthentication() {

						@Override
						public void notifyServerCertificate(Certificate certificate) throws IOException {
							checkServerCertificate(host, certificate);
						}

						@Override
						public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
							return null;
						}
					};
				}
			});
			OutputStream os = tlsClientProtocol.getOutputStream();
			os.write((method + " " + path + " HTTP/1.1\r\n").getBytes("UTF-8"));
			os.write(("Host: " + host + "\r\n").getBytes("UTF-8"));
			if (headers != null) {
				for (String header : headers.keySet()) {
					String headerVal = headers.get(header);
					os.write((header.toLowerCase() + ": " + headerVal + "\r\n").getBytes("UTF-8"));
				}
			}
			if (data != null) {
				os.write(("Connection: close\r\n").getBytes("UTF-8"));
				os.write(("Content-Length: " + data.length + "\r\n").getBytes("UTF-8"));
				os.write("\r\n".getBytes("UTF-8"));
				os.write(data);
			} else {
				os.write(("\r\n").getBytes("UTF-8"));
			}
			os.flush();
			
			InputStream in = tlsClientProtocol.getInputStream();
			int curr = -1;
			int prev = -1;
			int pprev = -1;
			
			StringBuffer content = new StringBuffer();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			StringBuffer sb = new StringBuffer();
			try {
				while ((curr = in.read()) != -1) {
					sb.append((char) curr);
					// an empty line closes the header block
					if (curr == '\n' && prev == '\r' && pprev == '\n') {
						headersRetorno = processHeaders(sb.toString());
						
						if ("HEAD".equals(method)) {
							return new Object[] { null, headersRetorno };
						}
						
						if ("chunked".equals(headersRetorno.get("Transfer-Encoding"))) {
							InputStream chunkedIS = new ChunkedInputStream(in);
							byte[] b = new byte[512];
							int l = -1;
							while ((l = chunkedIS.read(b)) > 0) {
								bytes.write(b, 0, l);
							}
							chunkedIS.close();
						} else {
							
							int contentLength = headersRetorno.get("Content-Length") == null ? ("close".equalsIgnoreCase(headersRetorno.get("Connection")) ? Integer.MAX_VALUE : 0) : Integer.valueOf(headersRetorno.get("Content-Length")).intValue();
							int read = 0;
							byte[] b = new byte[512];
							int l = -1;
							// Reads in 512-byte blocks until the declared length is reached or the
							// stream ends; the length rules are the same as in callServer.
							while (read < contentLength && (l = in.read(b)) > 0) {
								bytes.write(b, 0, l);
								read += l;
							}
						}
						break;
					}
					
					pprev = prev;
					prev = curr;
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				System.out.println(sb.toString());
			}
			// The full byte array is decoded once, so multi-byte UTF-8 characters split across
			// reads stay whole.
			content.append(new String(bytes.toByteArray(), "UTF-8"));
			return new Object[] { content.toString(), headersRetorno };
		}
		finally {
			socket.close();
		}
	}

	/**
	 * Converts the BouncyCastle chain into JDK X509Certificates in the order presented, then
	 * checks it with every X509TrustManager from the default TrustManagerFactory. After that, the
	 * first certificate must match host under the browser-compatible rules. Any failure surfaces
	 * as an SSLException.
	 */
	private static void checkServerCertificate(String host, Certificate certificate) throws IOException {
		org.bouncycastle.asn1.x509.Certificate[] entries = certificate.getCertificateList();
		if (entries == null || entries.length == 0) {
			throw new SSLException("Servidor nao apresentou certificado: " + host);
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate[] chain = new X509Certificate[entries.length];
			for (int i = 0; i < entries.length; i++) {
				chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(entries[i].getEncoded()));
			}
			String keyAlg = chain[0].getPublicKey().getAlgorithm();
			// authType follows the first certificate's key algorithm: EC gives ECDHE_ECDSA, DSA
			// gives DHE_DSS, and anything else, such as RSA, gives ECDHE_RSA.
			String authType = "EC".equals(keyAlg) ? "ECDHE_ECDSA" : "DSA".equals(keyAlg) ? "DHE_DSS" : "ECDHE_RSA";
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					((X509TrustManager) tm).checkServerTrusted(chain, authType);
				}
			}
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, chain[0]);
		} catch (GeneralSecurityException e) {
			throw new SSLException(e);
		}
	}

	/**
	 * Builds a header map whose keys ignore letter case, so "content-length" and "Content-Length"
	 * find the same entry. Each value is the trimmed text after the first colon, so
	 * "Connection:close" gives "close". The status line "HTTP/1.1 200 OK" is stored under
	 * HTTP_STATUS as "200 OK". A repeated header keeps only its last value.
	 */
	private static Map<String, String> processHeaders(String headers) {
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (String line : headers.split("\r\n")) {
			int idx;
			if ((idx = line.indexOf(":")) > 0) {
				map.put(line.substring(0, idx), line.substring(idx + 1).trim());
			} else if (line.startsWith("HTTP/")) {
				String status = line.substring(line.indexOf(" ") + 1).trim();
				map.put("HTTP_STATUS", status);
			}
		}
		return map;
	}

}
