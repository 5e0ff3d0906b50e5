/*
 * Reads a connection's status code and body as text, decoding with the charset from Content-Type
 * when supported, otherwise the given charset. Codes of 400 and above fill textErr, except 404 and
 * 410, which throw.
 */
package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class HttpResponse {
	public static final HttpResponse NO_RESPONSE = new HttpResponse("NONE", 0);
	public String text;
	public String textErr;
	public String charset = null;
	public int responseCode;

	public HttpResponse(HttpURLConnection conn, String charSet) throws IOException {
		this.responseCode = conn.getResponseCode();

		this.charset = getCharset(conn, charSet);

		// if error, try get the body.
		if (responseCode >= 400) {
			// 404 / 410
			if (responseCode == 404 || responseCode == 410) {
				throw new FileNotFoundException(conn.getURL().toString());
			}
			try {
				textErr = StrUtils.getString(conn.getErrorStream(), charset);
			} catch (Exception e) {
				// If the error stream cannot be read, text gets a message built from the code,
				// status message and URL, and textErr stays null.
				text = "O servidor retornou o HTTP response code: '" + conn.getResponseCode() + "' ('" + conn.getResponseMessage() + "') para a URL: '" + conn.getURL().toString() + "'.";
			}
			return;
		}

		// get the body
		try {
			text = StrUtils.getString(conn.getInputStream(), charset);
		} catch (Exception e) {
			text = e.getMessage();
			// Non-IO failures are wrapped, so callers only handle IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}

	}

	public HttpResponse(String text, int responseCode) {
		super();
		this.text = text;
		this.responseCode = responseCode;
	}

	private static String getCharset(HttpURLConnection conn, String charSet) {
		String cType;
		try {
			cType = conn.getHeaderField("Content-Type");
			if (StrUtils.isNullOrEmpty(cType))
				return charSet;

			if (!cType.contains("charset="))
				return charSet;

			// Skips the 8 characters of "charset=", so "text/xml; charset=UTF-8" yields "UTF-8".
			String enc = cType.substring(cType.indexOf("charset=") + 8).trim();
			if (!Charset.isSupported(enc))
				return charSet;

			return enc;
		} catch (Exception e) {
			// Any failure here, such as an illegal charset name, falls back to the given charset.
			return charSet;
		}

	}

	public boolean isOK() {
		// Only 200 to 299 inclusive count; NO_RESPONSE, with code 0, is never OK.
		return (responseCode >= 200 && responseCode <= 299);
	}

}
