package br.com.dorrenex.api.printer.renders;

import br.com.dorrenex.api.sefaz.impressao.outras.PrintJobWatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

/**
 * Prints plain text on a text (dot matrix) printer: as a text file (FILE), or wrapped in ESC/P
 * commands (ESCP for 9 pins, ESCP24 for 24 pins). The bytes go to the print service as one job and
 * the call waits for its end. Returns PrinterMonitor.COMPLETED, or FAILED (-99) when there is no
 * printer or the job fails.
 */
public class TextESCPRender extends BaseRender {

	private static final int ESC = 0x1B;

	/**
	 * The text as it is, followed by a form feed.
	 */
	public static int printTextFile(String printerName, String text) {
		return print(printerName, (text + "\f").getBytes());
	}

	/**
	 * ESC @ (reset), line spacing of 1/6 inch (ESC 3 n: n/180 inch on 24 pins, n/216 on 9 pins), the
	 * text with CR LF line ends, form feed.
	 */
	public static int printTextESCP(String printerName, boolean pin24, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(new byte[] { ESC, '@', ESC, '3', (byte) (pin24 ? 30 : 36) });
			out.write(text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes());
			out.write('\f');
		} catch (IOException e) {
			return PrinterMonitor.FAILED;
		}
		return print(printerName, out.toByteArray());
	}

	private static int print(String printerName, byte[] data) {
		PrintService printService = getPrinter(printerName);
		if (printService == null)
			return PrinterMonitor.FAILED;
		try {
			DocPrintJob printJob = printService.createPrintJob();
			PrintJobWatcher pjw = new PrintJobWatcher(printJob);
			printJob.print(new SimpleDoc(data, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
			pjw.waitForDone();
			return PrinterMonitor.COMPLETED;
		} catch (PrintException pex) {
			doLog(pex);
			return PrinterMonitor.FAILED;
		}
	}
}
