package br.com.dorrenex.api.httpsutils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an HTTP/1.1 body sent with "Transfer-Encoding: chunked" from the stream placed right after
 * the headers, giving back the data of the chunks alone. The end is the zero-size chunk and its
 * trailer lines; close() reads up to there and leaves the underlying stream open.
 */
public class ChunkedInputStream extends InputStream {

	private final InputStream in;
	private int chunkLeft = 0;
	private boolean eof = false;

	public ChunkedInputStream(InputStream in) {
		this.in = in;
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0)
			throw new IOException("Fim inesperado do conteúdo chunked.");
		return sb.toString();
	}

	private boolean nextChunk() throws IOException {
		if (eof)
			return false;
		if (chunkLeft == 0) {
			String line = readLine();
			int ext = line.indexOf(';');
			String size = (ext >= 0 ? line.substring(0, ext) : line).trim();
			try {
				chunkLeft = Integer.parseInt(size, 16);
			} catch (NumberFormatException e) {
				throw new IOException("Tamanho de chunk inválido: '" + line + "'");
			}
			if (chunkLeft == 0) {
				// trailer lines up to the empty one
				while (readLine().length() > 0)
					;
				eof = true;
				return false;
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (!nextChunk())
			return -1;
		int n = in.read(b, off, Math.min(len, chunkLeft));
		if (n == -1)
			throw new IOException("Fim inesperado do conteúdo chunked.");
		chunkLeft -= n;
		if (chunkLeft == 0)
			readLine(); // CRLF after the chunk data
		return n;
	}

	@Override
	public void close() throws IOException {
		byte[] skip = new byte[512];
		while (read(skip, 0, skip.length) != -1)
			;
	}
}
