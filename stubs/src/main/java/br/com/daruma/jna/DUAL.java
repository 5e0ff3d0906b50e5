package br.com.daruma.jna;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the Daruma printer SDK class (a device library, not served by any registry).
 * Only the members the project calls. The "printer port" is a file: the port registered with
 * regPortaComunicacao, else the system property daruma.porta; each call appends its markup
 * (or, for an image, "<bmp>path</bmp>") to it. Returns 1 (success) as the SDK does, -1 if the
 * port can't be written.
 */
public class DUAL {

	private static String porta = System.getProperty("daruma.porta");
	private static String velocidade;

	private static int gravar(String texto) {
		if (porta == null) return -1;
		try (FileOutputStream out = new FileOutputStream(porta, true)) {
			out.write(texto.getBytes(StandardCharsets.ISO_8859_1));
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int eBuscarPortaVelocidade() {
		return porta == null ? -1 : 1;
	}

	public static int regPortaComunicacao(String p) {
		porta = p;
		return 1;
	}

	public static int regVelocidade(String v) {
		velocidade = v;
		return 1;
	}

	public static int regCodePageAutomatico(String s) {
		return 1;
	}

	public static int regTermica(String s) {
		return 1;
	}

	public static int iReinicializar() {
		return 1;
	}

	public static int iImprimirTexto(String texto, int tamanho) {
		return gravar(texto);
	}

	public static int iConfigurarGuilhotina(int habilitar, int linhas) {
		return 1;
	}

	/** Status query: with a writable port the printer answers "1" (online) in retorno. */
	public static int rConsultaStatusImpressora(String indice, String tipo, char[] retorno) {
		if (porta == null || !new java.io.File(porta).getAbsoluteFile().getParentFile().canWrite()) return -1;
		if (retorno != null && retorno.length > 0) retorno[0] = '1';
		return 1;
	}

	public static int iImprimirBMP(String arquivo) {
		return new java.io.File(arquivo).isFile() ? gravar("<bmp>" + arquivo + "</bmp>") : -1;
	}
}
