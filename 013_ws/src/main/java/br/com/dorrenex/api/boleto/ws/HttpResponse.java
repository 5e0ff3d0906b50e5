/*
 * Wraps the result of an HttpURLConnection request: the constructor reads the status code and
 * picks a charset. It then reads the body into text for statuses below 400, or the error body into
 * textErr otherwise. The second constructor builds a response without a connection.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpResponse {
	/**
	 * Status 0 is outside 200–299, so isOK() is false for this shared instance.
	 */
	public static final HttpResponse NO_RESPONSE = new HttpResponse("NONE", 0);
	
	public String text;
	public String textErr;
	public String charset = null;
	public int responseCode;
	private Map<String, String> headers;
	

	public HttpResponse (HttpURLConnection connection, String defaultEnconding) throws IOException {
		responseCode = connection.getResponseCode();
		this.charset = getCharset(connection, defaultEnconding);

		// 404 and 410 throw before any body is read. Other error statuses return normally, with a
		// message naming code and URL in text only if reading the error stream fails.
		if(responseCode >= 400) {
			if ((responseCode == 404) || (responseCode == 410)) {
				throw new FileNotFoundException(connection.getURL().toString());
			}
			
			try {
				 textErr = StrUtils.getString(connection.getErrorStream(), charset);
			} catch (Exception ex) {
				this.text = "O servidor retornou o HTTP response code: '" + connection.getResponseCode() + "' ('" + connection.getResponseMessage() + "') para a URL: '" + connection.getURL().toString() + "'.";
			}
			return;
		}
		
		try {
			this.text = StrUtils.getString(connection.getInputStream(), charset);
		} catch (Exception ex) {
			this.text = ex.getMessage();
			throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
		}
	}

	public HttpResponse(String text, int httpStatus) {
		this.text = text;
		this.responseCode = httpStatus;
	}

	private static String getCharset(HttpURLConnection connection, String charsetDef) {
		try {
			String contentType = connection.getHeaderField("Content-Type");
			if (StrUtils.isNullOrEmpty(contentType)) {
				return charsetDef;
			}

			if (!contentType.contains("charset=")) {
				return charsetDef;
			}

			// "text/html; charset=UTF-8" gives "UTF-8". An unsupported name, or any exception
			// while checking it, falls back to charsetDef.
			int idx = contentType.indexOf("charset=");
			String charsetName = contentType.substring(idx + 8).trim();

			if (!Charset.isSupported(charsetName)) {
				return charsetDef;
			}

			return charsetName;
		} catch (Exception ex) {
			return charsetDef;
		}
	}
	
	/**
	 * Stays null until setHeaders is called; the constructor never fills it.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * 204 is OK; 302 and 0 are not.
	 */
	public boolean isOK() {
		return (this.responseCode >= 200) && (this.responseCode <= 299);
	}
}
