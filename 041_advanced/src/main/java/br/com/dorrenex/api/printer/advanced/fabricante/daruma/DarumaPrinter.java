/*
 * Drives a printer through the DUAL native binding, with every request turned into a DUAL call and
 * the call's result code passed back to the caller. The constructor does all setup in one pass:
 * port and speed, code page, thermal mode, a status check and the guillotine. Text, QR codes and
 * Code128 barcodes are sent as DUAL tagged text, while images go through a BMP file. lock, unlock
 * and finalizarBloco have empty bodies, so no state is held between calls apart from the column
 * count that printLine uses.
 */
package br.com.dorrenex.api.printer.advanced.fabricante.daruma;

import br.com.daruma.jna.DUAL;
import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.printer.advanced.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class DarumaPrinter implements DirectPrinterInterface, Serializable, RecoverableObject
{

	private static final long serialVersionUID = 3294686807147407254L;
	private static final boolean DEBUG = true;
	/**
	 * Line width used by printLine. The constructor replaces it with COLUNAS_NUM, and uses 60 when
	 * that key is absent.
	 */
	private int numColunas = 60;

	/**
	 * With two or more arguments, the first two are used as port and speed. Otherwise both are
	 * empty strings, which makes the constructor call DUAL's automatic port and speed search.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("Daruma auto-teste: INICIO");
		if (args.length > 1)
		{
			autoTest(args[0], args[1]);
		} else
		{
			autoTest("", "");
		}
		System.out.println("Daruma auto-teste: FIM");
	}

	/**
	 * Builds a one-off map with a width of 64 columns. It then prints three sample lines at the
	 * FONTE_TITULO, FONTE_TEXTO and FONTE_CABECALHO sizes, followed by a QR code. unlock sits in
	 * finally, so it runs even when a print call throws.
	 */
	public static void autoTest(String porta, String velocidade) throws L2Exception
	{
		Map<String, Object> map = new TreeMap<String, Object>();
		map.put("PORTA", porta);
		map.put("VELOCIDADE", velocidade);
		map.put("COLUNAS_NUM", 64);
		DarumaPrinter dp = new DarumaPrinter(map);
		dp.lock();
		try
		{
			dp.printText("<cespl>0</cespl>", null, 0, false, false, false);
			dp.printText("A - teste de impressão 123\n", null, FONTE_TITULO, false, false, false);
			dp.printText("B - teste de impressão 123\n", null, FONTE_TEXTO, false, false, false);
			dp.printText("C - teste de impressão 123\n", null, FONTE_CABECALHO, false, false, false);
			dp.printQrCode("http://www.printer-demo.example/", 100, 100);
		} finally
		{
			dp.unlock();
		}
	}

	/**
	 * Setup runs in a fixed order: reinitialise, choose port and speed, code page, thermal mode, a
	 * status query before and after one text call, then the guillotine. DUAL error codes are only
	 * printed, never thrown, so a constructed instance does not prove that the printer answered.
	 */
	public DarumaPrinter(Map<String, Object> parameters)
	{
		String porta = null;
		String velocidade = null;
		// The value is read through String.valueOf, so both Integer and String values parse. A
		// non-numeric value throws NumberFormatException before any DUAL call is made.
		numColunas = parameters.containsKey("COLUNAS_NUM") ? Integer.parseInt(String.valueOf(parameters.get("COLUNAS_NUM"))) : 60;
		int reinError = DUAL.iReinicializar();
		System.out.println("DUAL.iReinicializar() = " + reinError);
		/** Verifies if printer parameters Port and Speed have been informed */
		if (parameters.containsKey("PORTA"))
			porta = String.valueOf(parameters.get("PORTA"));
		if (parameters.containsKey("VELOCIDADE"))
			velocidade = String.valueOf(parameters.get("VELOCIDADE"));
		// The automatic search runs only when both values are null or empty. If only one is given,
		// that one is registered below and no search is made for the other.
		if (StrUtils.isNullOrEmpty(porta) && StrUtils.isNullOrEmpty(velocidade))
		{
			int erro = DUAL.eBuscarPortaVelocidade();
			System.out.println("DUAL.eBuscarPortaVelocidade() = " + erro);
		}
		/**
		 * If Port or Speed have been informed, then register them
		 */
		if (!StrUtils.isNullOrEmpty(porta))
		{
			int error = DUAL.regPortaComunicacao(porta);
			System.out.println("DUAL.regPortaComunicacao() = " + error);
		}
		if (!StrUtils.isNullOrEmpty(velocidade))
		{
			int error = DUAL.regVelocidade(velocidade);
			System.out.println("DUAL.regVelocidade() = " + error);
		}
		/**
		 * If CODE_PAGE is informed, automatic code page is disabled;
		 * otherwise it is enabled
		 */
		if (parameters.containsKey("CODE_PAGE"))
		{
			DUAL.regCodePageAutomatico("0");
		} else
		{
			int error = DUAL.regCodePageAutomatico("1");
			System.out.println("DUAL.regCodePageAutomatico() = " + error);
		}
		/**
		 * If printer model is informed properly then enable/disable thermal
		 * modes
		 */
		if (parameters.containsKey("TIPO"))
		{
			// The cast assumes a String value. Any value other than TERMICA or MATRICIAL (case
			// ignored) leaves regTermica uncalled.
			String tipo = (String) parameters.get("TIPO");
			if ("TERMICA".equalsIgnoreCase(tipo))
			{
				DUAL.regTermica("1");
			} else if ("MATRICIAL".equalsIgnoreCase(tipo))
			{
				DUAL.regTermica("0");
			}
		}
		// Status is queried twice, once before and once after the <cespl> text call. Each query
		// uses a fresh 33-char buffer, which is then printed as a string.
		char[] statusBuffer = new char[33];
		for (int i = 0; i < 33; i++)
		{
			statusBuffer[i] = 0;
		}
		int status = DUAL.rConsultaStatusImpressora("1", "1", statusBuffer);
		System.out.println("DUAL.rConsultaStatusImpressora() = " + status);
		System.out.println("[" + new String(statusBuffer) + ";");
		int error = DUAL.iImprimirTexto("<cespl>2</cespl>", 0);
		System.out.println("DUAL.iImprimirTexto('<a></a>', 0) = " + error);
		statusBuffer = new char[33];
		for (int i = 0; i < 33; i++)
		{
			statusBuffer[i] = 0;
		}
		status = DUAL.rConsultaStatusImpressora("1", "1", statusBuffer);
		System.out.println("DUAL.rConsultaStatusImpressora() = " + status);
		System.out.println("[" + new String(statusBuffer) + ";");
		/**
		 * Auto-cut is enabled unless GUILHOTINA is informed with a value
		 * other than "S"
		 */
		if (parameters.containsKey("GUILHOTINA"))
		{
			// A GUILHOTINA value of "S" in any case gives 1, and any other value gives 0. Without
			// the key, the first argument is 1.
			DUAL.iConfigurarGuilhotina("S".equalsIgnoreCase(String.valueOf(parameters.get("GUILHOTINA"))) ? 1 : 0, 1);
		} else
		{
			DUAL.iConfigurarGuilhotina(1, 1);
		}
	}

	/**
	 * The image is written to a temporary BMP so that the path overload can hand it to DUAL. The
	 * file is deleted in finally even if printing fails, and any exception yields -1.
	 */
	@Override
	public int printImage(BufferedImage bi, boolean align)
	{
		try
		{
			File tmp = File.createTempFile("print", ".bmp");
			try
			{
				ImageIO.write(bi, "bmp", tmp);
				return printImage(tmp.getAbsolutePath(), align);
			} finally
			{
				tmp.delete();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int printImage(String name, boolean align)
	{
		// DUAL's code is returned unchanged. align only reaches the log line.
		int error = DUAL.iImprimirBMP(name);
		System.out.println("DUAL.printImage('" + name + "', " + align + ") = " + error);
		return error;
	}

	@Override
	public int printText(String text, String font, int fontSize, boolean italic, boolean underline, boolean bold)
	{
		// Tags nest with <c> innermost and underline outermost, so bold italic "x" becomes
		// "<b><i><c>x</c></i></b>".
		String tmpStr = "<c>" + text + "</c>";
		if (italic)
		{
			tmpStr = "<i>" + tmpStr + "</i>";
		}
		if (bold)
		{
			tmpStr = "<b>" + tmpStr + "</b>";
		}
		if (underline)
		{
			tmpStr = "<s>" + tmpStr + "</s>";
		}
		int error = DUAL.iImprimirTexto(tmpStr, 0);
		System.out.println("DUAL.iImprimirTexto('" + tmpStr + "', " + 0 + ") = " + error);
		return error;
	}

	@Override
	public int printQrCode(String code, int size, int correctionLevel)
	{
		// Only code is placed into the QR markup. size and correctionLevel appear only in the log
		// line.
		int error = DUAL.iImprimirTexto("<ce><qrcode>" + code + "<lmodulo>5</lmodulo><correcao>H</correcao></qrcode></ce>", 0);
		System.out.println("DUAL.printQrCode('" + code + "', " + size + ", " + correctionLevel + ") = " + error);
		return error;
	}

	public int cortarPapel(boolean total)
	{
		// Sends two <li> tags and then <gui>, each as a separate DUAL call. Only the last result
		// is returned, and total does not change what is sent.
		int error2 = DUAL.iImprimirTexto("<li></li>", 0);
		int error3 = DUAL.iImprimirTexto("<li></li>", 0);
		int error4 = DUAL.iImprimirTexto("<gui></gui>", 0);
		System.out.println("DUAL.cortarPapel() = " + error2 + " " + error3 + " " + error4);
		return error4;
	}

	public int getNumColunas()
	{
		return numColunas;
	}

	@Override
	public int printCode128(String texto, int altura)
	{
		return DUAL.iImprimirTexto("<code128><txt>" + texto + "</txt></code128>", 0);
	}

	@Override
	public void lock() throws L2Exception
	{
	}

	@Override
	public void unlock()
	{
	}

	@Override
	public void finalizarBloco()
	{
	}

	@Override
	public String getUID()
	{
		return "DarumaPrinter";
	}

	@Override
	public void writeBytes(byte[] array)
	{
		// The bytes are decoded with the platform default charset. The resulting String's char
		// count is passed as the length argument.
		String texto = new String(array);
		DUAL.iImprimirTexto(texto, texto.length());
	}

	@Override
	public void printLine(boolean dupla)
	{
		String linha = "-";
		if (dupla)
			linha = "=";
		// italic and bold are true and underline is false, so printText wraps the line as
		// <b><i><c>...</c></i></b>.
		printText(StrUtils.concatLeft(linha, getNumColunas(), linha), null, FONTE_TEXTO, true, false, true);
	}

	@Override
	public boolean canAlign()
	{
		return false;
	}

	@Override
	public int printText(String text, String font, int fontSize, boolean italic, boolean underline, boolean bold, int align)
	{
		return 0;
	}

	@Override
	public boolean isGraphical()
	{
		return false;
	}

}
