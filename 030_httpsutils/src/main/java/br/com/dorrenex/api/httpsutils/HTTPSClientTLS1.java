/*
 * Builds the URL as https plus server plus path, runs it through HttpRequest, and returns the
 * result in one of two forms. callServer returns status, response and headers as an HttpResponse2.
 * call2 returns the string body and headers as a two-element array. Both execute the request
 * before reading any result.
 */
package br.com.dorrenex.api.httpsutils;

import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

public class HTTPSClientTLS1 {
	private static final boolean DEBUG = false;
	private static final Map<String, String> NO_HEADERS = new TreeMap<String, String>();

	public static HttpResponse2 callServer(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		String ss = "https://" + server + funcao;

		HttpRequest r = new HttpRequest(ss, method, reqProp, data);

		r.execute();

		return new HttpResponse2(r.getStatus(), r.getResponse(), r.getResponseHeaders());
	}

	public static Object[] call2(String server, String method, String funcao, Map<String, String> reqProp, byte[] data) throws UnsupportedEncodingException, IOException {
		String ss = "https://" + server + funcao;

		HttpRequest r = new HttpRequest(ss, method, reqProp, data);

		r.execute();

		return new Object[] { r.getStringResponse(), r.getResponseHeaders() };
	}
}
