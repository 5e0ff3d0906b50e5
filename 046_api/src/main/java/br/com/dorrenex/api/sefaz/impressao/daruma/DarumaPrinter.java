/*
 * Drives a Daruma printer through static calls on the DUAL library. The port, speed, code page,
 * printer type and cutter settings made by the constructor are therefore held by the library, and
 * the column count is the only state kept on the instance. Text, QR codes and Code 128 barcodes go
 * to iImprimirTexto as tagged strings. Images go through a temporary BMP file to iImprimirBMP.
 */
package br.com.dorrenex.api.sefaz.impressao.daruma;

import br.com.daruma.jna.DUAL;
import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class DarumaPrinter implements DirectPrinterInterface, Serializable, RecoverableObject {
	private static final long serialVersionUID = 3294686807147407254L;
	private static final boolean DEBUG = false;

	public static void main(String[] args) throws Exception {
		
		System.out.println("Daruma auto-teste: INICIO");
		// With fewer than two arguments both values are empty strings, so the constructor calls
		// eBuscarPortaVelocidade instead of registering a port and a speed.
		if (args.length > 1) {
			autoTest(args[0], args[1]);
		} else {
			autoTest("", "");
		}
		System.out.println("Daruma auto-teste: FIM");
		
	}
	
	public static void autoTest(String porta, String velocidade) throws L2Exception {
		Map<String, Object> conf = new TreeMap<String, Object>();
		conf.put("PORTA", porta);
		conf.put("VELOCIDADE", velocidade);
		conf.put("COLUNAS_NUM", 64);

		DarumaPrinter p = new DarumaPrinter(conf);
		p.lock();
		try {
			p.printText("<cespl>0</cespl>", null, 0, false, false, false);
			p.printText("A - teste de impressão 123\n", null, FONTE_TITULO, false, false, false);
			p.printText("B - teste de impressão 123\n", null, FONTE_TEXTO, false, false, false);
			p.printText("C - teste de impressão 123\n", null, FONTE_CABECALHO, false, false, false);
			p.printQrCode("http://www.fornecedor.example/", 100, 100);
		} finally {
			p.unlock();
		}
	}
	
	private int numColunas = 60;

	public DarumaPrinter(Map<String, Object> parameters) {
		String porta = null;
		String velocidade = null;

		// COLUNAS_NUM may be any object whose string form is an integer, such as Integer 64 or
		// "64"; any other value makes Integer.parseInt throw out of the constructor, and a missing
		// key gives 60.
		numColunas = parameters.containsKey("COLUNAS_NUM") ? Integer.parseInt(String.valueOf(parameters.get("COLUNAS_NUM"))) : 60;

		if (parameters.containsKey("PORTA")) {
			porta = String.valueOf(parameters.get("PORTA"));
		}
		if (parameters.containsKey("VELOCIDADE")) {
			velocidade = String.valueOf(parameters.get("VELOCIDADE"));
		}

		// eBuscarPortaVelocidade runs only when both port and speed are empty or absent; if just
		// one is given, only that one is registered below.
		if (StrUtils.isNullOrEmpty(porta) && StrUtils.isNullOrEmpty(velocidade)) {
			DUAL.eBuscarPortaVelocidade();
		}
		if (!StrUtils.isNullOrEmpty(porta)) {
			DUAL.regPortaComunicacao(porta);
		}
		if (!StrUtils.isNullOrEmpty(velocidade)) {
			DUAL.regVelocidade(velocidade);
		}
		
		// Only the presence of CODE_PAGE counts: any value, even an empty one, registers "0", and
		// a missing key registers "1".
		if (parameters.containsKey("CODE_PAGE")) {
			DUAL.regCodePageAutomatico("0");
		} else {
			DUAL.regCodePageAutomatico("1");
		}
		
		if (parameters.containsKey("TIPO")) {
			String tipo = (String)parameters.get("TIPO");
			if ("TERMICA".equalsIgnoreCase(tipo)) {
				DUAL.regTermica("1");
			} else if ("MATRICIAL".equalsIgnoreCase(tipo)) {
				DUAL.regTermica("0");
			}
		}
		
		DUAL.iImprimirTexto("<cespl>2</cespl>", 0);
		
		// A GUILHOTINA of "S" or "s" passes 1, any other value passes 0, and a missing key also
		// passes 1.
		if (parameters.containsKey("GUILHOTINA")) {
			boolean b = "S".equalsIgnoreCase(String.valueOf(parameters.get("GUILHOTINA")));
			DUAL.iConfigurarGuilhotina(b ? 1 : 0, 1);
		} else {
			DUAL.iConfigurarGuilhotina(1, 1);			
		}
		
	}

	@Override
	public int printImage(BufferedImage imagem, boolean center) {
		// The image goes through a temporary BMP because iImprimirBMP prints from a file path. The
		// finally block deletes the file once that call returns or fails, and any exception,
		// including one from writing the file, yields -1.
		try {
			File targetFile = File.createTempFile("print", ".bmp");
			try {
				ImageIO.write(imagem, "bmp", targetFile);
				return printImage(targetFile.getAbsolutePath(), center);
			} finally {
				targetFile.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	@Override
	public int printImage(String filePath, boolean center) {
		return DUAL.iImprimirBMP(filePath);
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {

		// Tags nest in a fixed order, with <c> innermost, then italic, then bold, and underline
		// outermost; for example, bold italic "x" becomes "<b><i><c>x</c></i></b>". The font name
		// is ignored, and the size is overwritten below, so 0 is always passed.
		text = "<c>" + text + "</c>";
		
		if (italic) {
			text = "<i>" + text + "</i>";
		}
		if (bold) {
			text = "<b>" + text + "</b>";
		}
		if (underline) {
			text = "<s>" + text + "</s>";
		}

		fontSize = 0;
		
		return DUAL.iImprimirTexto(text, fontSize);
	}

	@Override
	public int printQrCode(String text, int with, int height) {
		return DUAL.iImprimirTexto("<ce><qrcode>" + text + "<lmodulo>5</lmodulo><correcao>H</correcao></qrcode></ce>", 0);
	}

	@Override
	public int cortarPapel(boolean total) {
		// Two empty <li> tags are sent before the <gui> tag, and only the result of that last call
		// is returned; the total flag does not change what is sent.
		DUAL.iImprimirTexto("<li></li>", 0);
		DUAL.iImprimirTexto("<li></li>", 0);

		return DUAL.iImprimirTexto("<gui></gui>", 0);
	}

	@Override
	public int getNumColunas() {
		return numColunas;
	}

	@Override
	public int printCode128(String text, int height) {
		return DUAL.iImprimirTexto("<code128><txt>" + text + "</txt></code128>", 0);
	}

	@Override
	public void lock() throws L2Exception {
	}

	@Override
	public void unlock() {
	}

	@Override
	public String getUID() {
		return "DarumaPrinter";
	}

	@Override
	public void writeBytes(byte[] byteArray) {
		// One char per byte (ISO-8859-1), so the length passed is the byte count.
		String c = new String(byteArray, StandardCharsets.ISO_8859_1);
		DUAL.iImprimirTexto(c, c.length());
	}

	@Override
	public void printLine(boolean dupla) {
		String c = (dupla ? "=" : "-");
		printText(StrUtils.concatLeft(c, getNumColunas(), c), null, FONTE_TEXTO, true, false, true);
	}

	@Override
	public boolean canAlign() {
		return false;
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign) {
		return 0;
	}

	@Override
	public void finalizarBloco() {
	}

	@Override
	public boolean isGraphical() {
		return false;
	}
}
