/*
 * Writes a multipart/form-data request body straight to an HttpURLConnection's output stream. The
 * constructor picks a boundary from System.nanoTime, sets the Content-Type header and opens the
 * output stream, so it has to be created before the request is sent. Each add method then writes
 * one part as header, content and CRLF, and finish writes the closing delimiter. Header and field
 * text is encoded with the given charset, while file content is copied as raw bytes.
 */
package br.com.dorrenex.api.utils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Escreve um corpo multipart/form-data na conexão (campos e arquivos); finish() fecha o corpo.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String boundary;
	private final String charset;
	private final OutputStream out;
	/**
	 * When true, each part's name and file name are printed to standard output as its header is
	 * written.
	 */
	private boolean debug;

	public MultipartUtility(HttpURLConnection conn, String charset) throws IOException {
		this.charset = charset;
		this.boundary = "----L2Boundary" + Long.toHexString(System.nanoTime());
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		this.out = conn.getOutputStream();
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void addFormField(String name, String value) throws IOException {
		// A field part always carries a text/plain type with the charset; a null value is sent as
		// an empty part.
		writePartHeader(name, null, "text/plain; charset=" + charset);
		write(value == null ? "" : value);
		write(LINE_FEED);
	}

	public void addFilePart(String fieldName, File file, String contentType) throws IOException {
		addFilePart(fieldName, file.getName(), file, contentType);
	}

	public void addFilePart(String fieldName, String fileName, File file, String contentType) throws IOException {
		// The file stream opened here is closed once its bytes have been copied.
		try (InputStream in = new FileInputStream(file)) {
			addFilePart(fieldName, fileName, in, contentType);
		}
	}

	public void addFilePart(String fieldName, byte[] content, String contentType) throws IOException {
		// The field name doubles as the file name.
		addFilePart(fieldName, fieldName, content, contentType);
	}

	public void addFilePart(String fieldName, String fileName, byte[] content, String contentType) throws IOException {
		writePartHeader(fieldName, fileName, contentType);
		out.write(content);
		write(LINE_FEED);
	}

	public void addFilePart(String fieldName, String fileName, InputStream in, String contentType) throws IOException {
		writePartHeader(fieldName, fileName, contentType);
		// Copies the stream to its end but leaves it open; the caller still owns it.
		in.transferTo(out);
		write(LINE_FEED);
	}

	/**
	 * Call last: it ends the body with the closing delimiter and closes the connection's output
	 * stream.
	 */
	public void finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		out.flush();
		out.close();
	}

	private void writePartHeader(String name, String fileName, String contentType) throws IOException {
		if (debug) {
			System.out.println("MULTIPART '" + name + "'" + (fileName == null ? "" : " arquivo '" + fileName + "'"));
		}
		StringBuilder sb = new StringBuilder("--").append(boundary).append(LINE_FEED);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append('"');
		}
		sb.append(LINE_FEED);
		// A Content-Type line is written for any file part, as application/octet-stream when no
		// type is given, or whenever a type is passed.
		if (fileName != null || contentType != null) {
			sb.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append(LINE_FEED);
		}
		sb.append(LINE_FEED);
		write(sb.toString());
	}

	private void write(String s) throws IOException {
		// An unknown charset name makes getBytes throw UnsupportedEncodingException, which is an
		// IOException.
		out.write(s.getBytes(charset));
	}

}
