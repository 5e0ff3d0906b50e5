/*
 * Static entry points for the printer commands. l2sPrinterAdvOpen builds a driver through
 * PrinterFactory, remembers it as the last printer and locks it. The print calls and
 * l2sPrinterAdvClose resolve their printer through getPrinter, which falls back to that last
 * printer; close cuts the paper and unlocks. A shared call counter triggers
 * Authorization.checkAuth at fixed intervals.
 */
package br.com.dorrenex.api.printer.advanced;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class MakerProxy {

	public static final String buildDate = "";
	public static final String VERSAO = "2.0.2";
	private static final boolean DEBUG = false;
	/**
	 * Last printer opened; getPrinter uses it whenever the caller passes something that is not a
	 * DirectPrinterInterface.
	 */
	private static DirectPrinterInterface _ultimaImpressora;

	private static int _qtdLic = 1;
	private static boolean _trialVersion = true;

	public static boolean l2sPrinterAdvPrintText(Object impressoraO, String text, int align, boolean italic, boolean underline, boolean bold) throws L2LicenseException {
		DirectPrinterInterface impressora = getPrinter(impressoraO);
		return impressora.printText(text, null, align, italic, underline, bold) == 1;
	}

	public static boolean l2sPrinterAdvPrintQrCode(Object impressoraO, String texto, int tamanho) throws L2LicenseException {
		DirectPrinterInterface impressora = getPrinter(impressoraO);
		return impressora.printQrCode(texto, tamanho, tamanho) == 1;
	}

	public static boolean l2sPrinterAdvPrintImage(Object impressoraO, String file) throws L2LicenseException {

		DirectPrinterInterface p = getPrinter(impressoraO);
		// Conteúdo em Base64 em vez de caminho de arquivo
		if (file.indexOf("\n") > 0 || (file.indexOf("\\") == -1 && file.indexOf(":") == -1 && file.indexOf(".") == -1)) {
			// Reached when the text has a line break after its first character, or has no
			// backslash, colon or dot: C:\logo.png has a colon and stays a path. On IOException
			// the trace is printed and the text is then treated as a file path.
			try {
				byte[] arr = Base64.decode(file);

				ByteArrayInputStream in = new ByteArrayInputStream(arr);
				BufferedImage imBuff = ImageIO.read(in);
				in.close();

				return p.printImage(imBuff, true) >= 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// RawPrinter gives 0 on success, Daruma (DUAL) 1; errors are negative
		return p.printImage(file, true) >= 0;
	}

	private static DirectPrinterInterface getPrinter(Object impressoraO) throws L2LicenseException {
		_qtdLic++;
		// The counter starts at 1 and each getPrinter or open call adds one, so the check runs at
		// a multiple of 20. After that first check the flag is cleared and this branch does not
		// run again.
		if (_trialVersion && _qtdLic % 20 == 0) {
			Authorization.checkAuth("PRINTER-ADV", "");
			_trialVersion = false;
		}

		if (impressoraO == null || !(impressoraO instanceof DirectPrinterInterface))
			impressoraO = _ultimaImpressora;
		return (DirectPrinterInterface) impressoraO;
	}

	public final static DirectPrinterInterface l2sPrinterAdvOpen(String nomeImpressora, Object parametrosO) throws Exception {
		_qtdLic++;
		// Open checks at multiples of 40 whatever the trial flag holds.
		if (_qtdLic % 40 == 0)
			Authorization.checkAuth("PRINTER-ADV", "");

		Map<String, Object> parametros = getMap(parametrosO);

		DirectPrinterInterface dpi = PrinterFactory.get(nomeImpressora, parametros);
		_ultimaImpressora = dpi;
		// The printer stays locked until l2sPrinterAdvClose unlocks it.
		dpi.lock();
		return dpi;
	}

	public static boolean l2sPrinterAdvClose(Object impressoraO) throws Exception {
		DirectPrinterInterface impressora = getPrinter(impressoraO);
		impressora.cortarPapel(true);
		impressora.unlock();
		return true;
	}

	@SuppressWarnings("unchecked")
	private static final Map<String, Object> getMap(Object parametrosO) {
		Map<String, Object> parametros = new TreeMap<String, Object>();

		// Anything other than a Map yields an empty map; keys become strings through
		// String.valueOf and are kept sorted by the TreeMap.
		if (parametrosO != null && parametrosO instanceof Map) {
			Map<Object, Object> pMap = (Map<Object, Object>) parametrosO;
			for (Map.Entry<Object, Object> e : pMap.entrySet()) {
				parametros.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		return parametros;
	}

}
