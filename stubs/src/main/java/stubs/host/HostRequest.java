package stubs.host;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Part of the host stand-in: the HTTP request of a webhook POST as the host platform hands it to
 * the library (l2sChatsProcessReply, l2sZoopWebhooksObterEvento). Body, content type, charset and
 * the form parameters of a form body; anything else is not supported.
 */
public class HostRequest extends HttpServletRequestWrapper {

	private final byte[] body;
	private final String contentType;
	private final Map<String, String> params = new LinkedHashMap<>();

	private HostRequest(String body, String contentType) throws UnsupportedEncodingException {
		super((HttpServletRequest) Proxy.newProxyInstance(HostRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> { throw new UnsupportedOperationException(m.getName()); }));
		this.body = body.getBytes(StandardCharsets.UTF_8);
		this.contentType = contentType;
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			for (String kv : body.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) params.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	/** a POST with this body; a body starting with "{" or "[" is JSON, anything else a form */
	public static HostRequest post(String body) throws UnsupportedEncodingException {
		String t = body.trim();
		return new HostRequest(body, t.startsWith("{") || t.startsWith("[") ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public int getContentLength() {
		return body.length;
	}

	@Override
	public String getCharacterEncoding() {
		return "UTF-8";
	}

	@Override
	public String getParameter(String name) {
		// a servlet container decodes form values as ISO-8859-1 unless told otherwise
		String v = params.get(name);
		return v == null ? null : new String(v.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	@Override
	public BufferedReader getReader() {
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
	}

	@Override
	public ServletInputStream getInputStream() {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener l) {
			}
		};
	}
}
