package br.com.dorrenex.api.utils;

public class Base64 {

	/** Base64 sem quebras de linha. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Ignora espaços e quebras de linha. */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
