/*
 * Splits a whole multipart body into parts, each kept as the list [name, filename, content type,
 * raw bytes]. getChunked reads the stream to its end and closes it, takes the boundary from the
 * content type through getParam, then walks the body as ISO-8859-1 text; getParts returns what was
 * collected. Parts accumulate across calls, since nothing here clears the list.
 */
package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lê uma resposta multipart: cada parte vira a lista [nome, nome do arquivo, tipo, byte[] conteúdo].
 */
public class MultipartReader {

	private final List<List<Object>> parts = new ArrayList<List<Object>>();

	public static boolean isMultpartResponse(String contentType) {
		return contentType != null && contentType.trim().toLowerCase().startsWith("multipart/");
	}

	public void getChunked(InputStream in, String contentType, String charset) throws IOException {
		// With no boundary parameter the body is still read and the stream closed, but no part is
		// added.
		String boundary = getParam(contentType, "boundary");
		byte[] body = in.readAllBytes();
		in.close();
		if (boundary == null) {
			return;
		}
		// ISO-8859-1: um char por byte, os índices do texto valem para os bytes
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start)) {
				break; // delimitador final
			}
			// Skips the rest of the delimiter line; if no CRLF follows, indexOf gives -1 and start
			// becomes 1, which the start < 2 test below catches.
			start = text.indexOf("\r\n", start) + 2;
			// The part ends at the CRLF before the next delimiter, so that CRLF is not part of the
			// content.
			int next = text.indexOf("\r\n" + delimiter, start);
			if (start < 2 || next < 0) {
				break;
			}
			int headersEnd = text.indexOf("\r\n\r\n", start);
			// With no headers, or no blank line before the next delimiter, headersEnd becomes
			// start - 2, so the content starts at start + 2 and the header text is empty.
			if (text.startsWith("\r\n", start) || headersEnd < 0 || headersEnd > next) {
				headersEnd = start - 2;
			}
			String name = null, fileName = null, type = null;
			for (String header : text.substring(start, Math.max(start, headersEnd)).split("\r\n")) {
				// Header bytes are decoded again in the given charset, UTF-8 when null, so
				// non-ASCII file names come out whole.
				String h = new String(header.getBytes(StandardCharsets.ISO_8859_1), charset == null ? "UTF-8" : charset);
				if (h.toLowerCase().startsWith("content-disposition:")) {
					name = getParam(h, "name");
					fileName = getParam(h, "filename");
				} else if (h.toLowerCase().startsWith("content-type:")) {
					type = h.substring(h.indexOf(':') + 1).trim();
				}
			}
			// For "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b--", start is 5, headersEnd 29
			// and next 35, so the content is bytes 33 to 35, "hi".
			parts.add(Arrays.<Object>asList(name, fileName, type, Arrays.copyOfRange(body, headersEnd + 4, next)));
			// Moves to the delimiter just found, past its leading CRLF.
			pos = next + 2;
		}
	}

	public List<List<Object>> getParts() {
		return parts;
	}

	private static String getParam(String header, String param) {
		if (header == null) {
			return null;
		}
		for (String p : header.split(";")) {
			String[] kv = p.trim().split("=", 2);
			// The key is compared whole, ignoring case, so looking up name does not match
			// filename.
			if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(param)) {
				String v = kv[1].trim();
				// Quotes are removed only around a value of two or more characters: name="a" gives
				// a.
				return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
			}
		}
		return null;
	}

}
