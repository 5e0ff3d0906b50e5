/*
 * String helpers for blank checks, fixed-width padding, digit extraction, literal replacement,
 * accent removal, stream reading and MD5 hex digests.
 */
package br.com.dorrenex.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public class StrUtils {

	/**
	 * Whitespace-only text counts as empty.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Completa à esquerda com fill até len; texto maior é cortado em len. */
	public static String concatLeft(String value, int len, String fill) {
		return pad(value, len, fill, true);
	}

	/** Completa à direita com fill até len; texto maior é cortado em len. */
	public static String concatRight(String value, String fill, int len) {
		return pad(value, len, fill, false);
	}

	/**
	 * Shared by both padding directions. Text at or over len is cut to its first len characters.
	 * Otherwise fill must be exactly one character, or the result is "". Example: concatLeft("42",
	 * 5, "0") gives "00042", and concatRight("42", "0", 5) gives "42000".
	 */
	private static String pad(String value, int len, String fill, boolean left) {
		if (value == null) value = "";
		if (value.length() >= len) return value.substring(0, len);
		if (fill == null || fill.length() != 1) return "";
		StringBuilder sb = new StringBuilder(len);
		if (!left) sb.append(value);
		for (int i = value.length(); i < len; i++) sb.append(fill);
		if (left) sb.append(value);
		return sb.toString();
	}

	/**
	 * Keeps only ASCII digits 0 to 9, so "12.345-6" gives "123456"; null stays null.
	 */
	public static String somenteNumeros(String value) {
		if (value == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) if (isNumber(c)) sb.append(c);
		return sb.toString();
	}

	public static boolean isNumber(char c) {
		return c >= '0' && c <= '9';
	}

	/** Troca literal (sem expressão regular) de todas as ocorrências. */
	public static String replaceAll(String value, String find, String replacement) {
		// An empty find returns the value unchanged, since String.replace would otherwise insert
		// the replacement between every character. A null replacement deletes the matches.
		if (value == null || find == null || find.isEmpty()) return value;
		return value.replace(find, replacement == null ? "" : replacement);
	}

	/** Como replaceAll, mas nunca devolve null. */
	public static String replaceAllNN(String value, String find, String replacement) {
		String r = replaceAll(value, find, replacement);
		return r == null ? "" : r;
	}

	public static String removerAcentos(String value) {
		if (value == null) return null;
		// NFD splits accented letters into a base letter plus a combining mark, which the regex
		// then drops: "ação" becomes "acao".
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static String getString(InputStream in) throws IOException {
		return getString(in, Charset.defaultCharset().name());
	}

	public static String getString(InputStream in, String charset) throws IOException {
		// A null stream gives "".
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		// Reading stops at the end of the stream. The bytes are decoded only once, at the end, so
		// multi-byte characters split across buffers stay intact.
		return out.toString(charset == null ? Charset.defaultCharset().name() : charset);
	}

	public static String md5String(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lower-case hex digits, 32 characters in all.
			for (byte b : md.digest(value.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
