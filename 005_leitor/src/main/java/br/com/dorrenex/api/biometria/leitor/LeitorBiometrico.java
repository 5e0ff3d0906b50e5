/*
 * Abstract base for fingerprint readers. get chooses a concrete reader by model name, ignoring
 * case, calls its init with the caller's parameters and returns it; callers then pass it to
 * capture and finally to close. The constants name the result-map keys, template formats, capture
 * purposes and models that subclasses and MakerProxy share. getDummyImage renders a placeholder
 * picture for capture results, and getUID gives the handle string for a reader.
 */
package br.com.dorrenex.api.biometria.leitor;

import br.com.dorrenex.api.biometria.leitor.nitgen.LeitorBiometricoNitgen;
import br.com.dorrenex.api.biometria.leitor.secugen.LeitorBiometricoSecugen;
import br.com.dorrenex.api.biometria.leitor.teste.LeitorBiometricoTeste;
import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

public abstract class LeitorBiometrico implements RecoverableObject {

	public static final String TEMPLATE_ANSI = "ANSI378";
	public static final String TEMPLATE_ISO = "ISO19794";
	public static final String TEMPLATE_WEBRUN = "WEBRUN";
	public static final String TEMPLATE_FORMATO = "TEMPLATE_FORMATO";
	public static final String IMAGEM_B64 = "IMAGEM_B64";
	public static final String IMAGEM_RAW_B64 = "IMAGEM_RAW_B64";
	public static final String TEMPLATE = "TEMPLATE";
	public static final String TEMPLATE_RAW = "TEMPLATE_RAW";

	public static final int OBJETIVO_CADASTRO = 1;
	public static final int OBJETIVO_VERIFICACAO = 2;

	public static final String NITGEN = "NITGEN";
	public static final String SECUGEN = "SECUGEN";
	public static final String TESTE = "TESTE";

	private static final boolean DEBUG = true;

	/**
	 * Any model other than TESTE or SECUGEN, including an unknown name, falls through to Nitgen,
	 * and a null modelo throws NullPointerException at equalsIgnoreCase. The boolean from init is
	 * ignored, so a reader reports a failure only by throwing L2Exception from init.
	 */
	public static LeitorBiometrico get(String modelo, Map<String, Object> parametros) throws L2Exception {
		LeitorBiometrico leitor = null;
		if (modelo.equalsIgnoreCase(TESTE)) {
			leitor = new LeitorBiometricoTeste();
			leitor.init(parametros);
		} else if (modelo.equalsIgnoreCase(SECUGEN)) {
			leitor = new LeitorBiometricoSecugen();
			leitor.init(parametros);
		} else {
			leitor = new LeitorBiometricoNitgen();
			leitor.init(parametros);
		}
		return leitor;
	}

	protected abstract boolean init(Map<String, Object> parametros) throws L2Exception;

	public abstract boolean close(Object leitor);

	public abstract Map<String, Object> capture(Object leitor, int objetivo, int timeout) throws L2Exception;
	
	/**
	 * Loads fp-modelo.png from MakerProxy's package and writes the current date and time in blue
	 * 90-point text at x 25, y 200 and y 300. It returns the PNG bytes Base64-encoded, or an empty
	 * string after printing the stack trace when reading or writing the image throws IOException.
	 */
	public static String getDummyImage() {
		try {
			BufferedImage background = ImageIO.read(MakerProxy.class.getResource("fp-modelo.png"));
			Graphics g = background.getGraphics();
			g.setFont(g.getFont().deriveFont(90f));
			g.setColor(Color.BLUE);
			g.drawString(new SimpleDateFormat("dd/MM/yy").format(new Date()), 25, 200);
			g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 25, 300);
			g.dispose();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(background, "png", baos);
			return Base64.encode(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * The handle the agent hands out for this reader.
	 */
	@Override
	public String getUID() {
		// The handle is the prefix plus hashCode, so a hash of 1234 gives "LEITOR:1234".
		return "LEITOR:" + hashCode();
	}

	/**
	 * DEBUG is fixed to true, so every message reaches standard output with the "DEBUG: " prefix.
	 */
	protected void debugLog(String msg) {
		if (DEBUG) {
			System.out.println("DEBUG: " + msg);
		}
	}

}
