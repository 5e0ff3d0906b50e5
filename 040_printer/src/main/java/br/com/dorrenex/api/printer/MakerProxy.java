/*
 * Carries out the print requests. A PDF job is fetched from a URL into a temporary file when
 * needed, given a default engine and a copy count of at least one, then sent to the IcePDF,
 * PDFView or native renderer; any temporary copy is deleted afterwards. A text job is optionally
 * Base64-decoded and routed by a mode string to the file, ESC/P, raw or direct-job printers.
 * Success means the renderer did not return PrinterMonitor.FAILED. The printer list comes straight
 * from the Java print service lookup.
 */
package br.com.dorrenex.api.printer;

import br.com.dorrenex.api.printer.renders.BaseRender;
import br.com.dorrenex.api.printer.renders.IcePDFRender;
import br.com.dorrenex.api.printer.renders.NativeRender;
import br.com.dorrenex.api.printer.renders.PDFViewRender;
import br.com.dorrenex.api.printer.renders.PrinterMonitor;
import br.com.dorrenex.api.printer.renders.TextESCPRender;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class MakerProxy {
	/**
	 * This is the "ice" name, so a blank engine selects IcePDFRender.
	 */
	private static final String DEFAULT_PDF_RENDER = IcePDFRender.ICEPDF_RENDER1;
	
	public static String[] l2sPrinterGetPrintersList() {
		// A null flavor and null attributes ask for every installed service; when there are none,
		// the returned array is empty.
		PrintService[] pservices = PrintServiceLookup.lookupPrintServices(null, null);

		String[] s = new String[pservices.length];

		for (int x = 0; x < pservices.length; x++)
			s[x] = pservices[x].getName();

		return s;
	}
	
	
	public static boolean l2sPrinterPrintPDF(String pdfRef, int copies, String printerName, String renderEngine, boolean sync) throws L2Exception, IOException {
		if (StrUtils.isNullOrEmpty(pdfRef))
			throw new L2Exception("O nome completo, ou endereço do arquivo PDF não foi informado.");

		// Kept so the finally block can tell whether downloadIfNeeded replaced the reference with
		// a temporary file.
		final String informado = pdfRef;
		pdfRef = downloadIfNeeded(pdfRef);
		
		if (StrUtils.isNullOrEmpty(renderEngine))
			renderEngine = DEFAULT_PDF_RENDER;

		// Zero or negative counts become one: copies = -2 gives 1, while copies = 3 stays 3.
		copies = Math.max(1, copies);

		
		BaseRender.doLog(BaseRender.LOG_INFO, "L2S - PRINTER - Inicio da impressão do arquivo PDF \"" + pdfRef + "\" na impressora: \"" + printerName + "\" no modo \"" + renderEngine + "\".");
		try {
			// The engine name is tested against IcePDF first, then PDFView. Any other name falls
			// to NativeRender, which takes the printer name before the file.
			if (IcePDFRender.isCompatible(renderEngine)) {
				return IcePDFRender.execute(pdfRef, printerName, copies);
			} else if (PDFViewRender.isCompatible(renderEngine)) {
				return PDFViewRender.execute(pdfRef, printerName, copies);
			} else {
				return NativeRender.execute(printerName, pdfRef, copies);
			}
		} finally {
			// the downloaded copy is not needed once the job is spooled
			if (!pdfRef.equals(informado))
				new File(pdfRef).delete();
		}
	}
	
	
	
	private static String downloadIfNeeded(String fileName) throws IOException{
		String up = fileName.toUpperCase();
		
		if (up.startsWith("HTTP:") || up.startsWith("HTTPS:")) {
			File f = File.createTempFile("l2maker-print", ".pdf");
			// A second cleanup path, in case the delete in l2sPrinterPrintPDF's finally block does
			// not happen.
			f.deleteOnExit();
			
			BufferedInputStream in = null;
			FileOutputStream fout = null;
			try {
				in = new BufferedInputStream(new URL(fileName).openStream());
				fout = new FileOutputStream(f);

				final byte data[] = new byte[1024];
				int count;
				// Copies in 1024-byte chunks until read returns -1. Both streams are closed in
				// finally even when the download fails partway.
				while ((count = in.read(data, 0, 1024)) != -1) {
					fout.write(data, 0, count);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				if (fout != null) {
					fout.close();
				}
			}
			
			return f.getAbsolutePath();
		} else {
			return fileName;
		}
	}
	
	
	public static boolean l2sPrinterPrintTEXT(String rawText, String printerName, boolean sync) throws L2Exception {
		// The text goes to TextESCPRender.printTextFile, the same path as mode "FILE" in
		// l2sPrinterPrintTEXT3.
		return (TextESCPRender.printTextFile(printerName, rawText)!=PrinterMonitor.FAILED);
	}
	
	public static boolean l2sPrinterPrintTEXT2(String rawText, String printerName, String mode, boolean sync) throws L2Exception {
		return l2sPrinterPrintTEXT3(rawText, false, printerName, mode, sync);
	}

	public static boolean l2sPrinterPrintTEXT3(String rawText, boolean isBase64, String printerName, String mode, boolean sync) throws L2Exception {
		if (rawText==null)
			throw new L2Exception("O texto/conteúdo para impressão não foi informado.");
		
		// Without Base64, the string is encoded with the platform default charset, and each branch
		// below decodes it back with that same default through new String.
		byte[] content = isBase64? Base64.decode(rawText): rawText.getBytes();
		
		// Modes are compared case-insensitively. "ESCP" and "ESCP24" differ only in the boolean
		// passed to printTextESCP. A null or unknown mode sends the raw bytes through
		// NativeRender.directPrintTextJob with 60000 as its last argument.
		if ("FILE".equalsIgnoreCase(mode))
			return (TextESCPRender.printTextFile(printerName, new String(content))!=PrinterMonitor.FAILED);
		else if ("ESCP".equalsIgnoreCase(mode))
			return (TextESCPRender.printTextESCP(printerName, false, new String(content))!=PrinterMonitor.FAILED);
		else if ("ESCP24".equalsIgnoreCase(mode))
			return (TextESCPRender.printTextESCP(printerName, true, new String(content))!=PrinterMonitor.FAILED);
		else if ("RAW".equalsIgnoreCase(mode))
			return (NativeRender.printTextRaw(printerName, new String(content))!=PrinterMonitor.FAILED);
		else
			return (NativeRender.directPrintTextJob(printerName, content, 60000)!=PrinterMonitor.FAILED);

	}
	
}
