/*
 * Builds each print job as raw bytes in an in-memory buffer and sends it to a javax.print service.
 * The constructor finds the service by name and seeds the buffer with the RESET and left-alignment
 * commands taken from the parameters map. Text, images and QR codes then append to that buffer.
 * cortarPapel adds line feeds and a cut command, then hands the buffer to closePrinter, which
 * prints it and seeds the buffer again. Printer-specific commands are read from the map by
 * addCommand rather than built in, while QR codes use one of three byte layouts chosen by the
 * manufacturer string.
 */
package br.com.dorrenex.api.sefaz.impressao.outras;

import br.com.dorrenex.api.sefaz.impressao.AbsPrinter;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.ESCPOSApi;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class RawPrinter extends AbsPrinter implements DirectPrinterInterface {

	private static final long serialVersionUID = 1L;

	public static final String COMANDO_TEXTO_ESQUERDA = "TEXTO_ESQUERDA";
	public static final String COMANDO_TEXTO_DIREITA = "TEXTO_DIREITA";
	public static final String COMANDO_TEXTO_CENTRO = "TEXTO_CENTRO";

	public static final String COMANDO_QRCODE = "QRCODE";

	public static final String COMANDO_GUILHOTINA_TOTAL = "GUILHOTINA_TOTAL";
	public static final String COMANDO_GUILHOTINA_PARCIAL = "GUILHOTINA_PARCIAL";

	public static final String COMANDO_RESET = "RESET";

	private Integer numColunas;
	/**
	 * The buffer holds everything queued since the last cut; openPrinter replaces it, and
	 * closePrinter empties and reseeds it.
	 */
	private ByteArrayOutputStream printText = new ByteArrayOutputStream();
	
	private String fabricante;
	private String printerName;

	private Map<String, Object> parameters;
	
	public RawPrinter(Map<String, Object> parameters) throws FileNotFoundException, L2Exception {
		
		super(parameters);
		
		String porta = null;
		String velocidade = null;

		this.parameters = parameters;
		// String.valueOf turns a missing manufacturer into the text "null", which matches none of
		// the names tested in printQrCode, so the Daruma layout is used.
		this.fabricante = String.valueOf(parameters.get("IMPRESSORA_FABRICANTE"));
		
		if (parameters.containsKey("PORTA")) {
			porta = String.valueOf(parameters.get("PORTA"));
		}
		if (parameters.containsKey("VELOCIDADE")) {
			velocidade = String.valueOf(parameters.get("VELOCIDADE"));
		}

		// openPrinter, which looks up the print service, runs only when port or speed is missing;
		// otherwise the buffer goes to the default service.
		if (StrUtils.isNullOrEmpty(porta) || StrUtils.isNullOrEmpty(velocidade)) {
			// In the same way, a missing IMPRESSORA_NOME is looked up as a printer named "null".
			openPrinter(String.valueOf(parameters.get("IMPRESSORA_NOME")));
		}
		
		// A missing COLUNAS_NUM gives 48; a value whose string form is not an integer makes
		// Integer.valueOf throw out of the constructor.
		numColunas = parameters.containsKey("COLUNAS_NUM") ? Integer.valueOf(String.valueOf(parameters.get("COLUNAS_NUM"))) : 48;
	}

	@Override
	public int printImage(BufferedImage imagem, boolean center) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ESCPOSApi escPos = new ESCPOSApi(baos);
		try {
			// ESCPOSApi first encodes into a local stream, so nothing reaches the shared buffer
			// unless encoding finishes; success returns 0, an IOException returns -1, and center
			// is ignored.
			escPos.printImage(imagem);
			writeBytes(baos.toByteArray());
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int printImage(String filePath, boolean center) {
		
		// -2 means no path was given, and -1 means a missing file or a read failure.
		if (StrUtils.isNullOrEmpty(filePath)) {
			return -2;
		}
		
		try {
			File fLogo = new File(filePath);
			if (!fLogo.exists()) {
				return -1;
			}
			BufferedImage img = ImageIO.read(fLogo);
			return printImage(img, center);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {
		// Font, size and style arguments are ignored; only the bytes from prepareText are queued.
		// Unlike printImage, success here returns 1 and failure returns 0.
		try {
			byte[] textB = prepareText(text);
			printText.write(textB);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int printQrCode(String text, int widht, int height) {
		try {
			addCommand(COMANDO_TEXTO_CENTRO, null);
			// Manufacturer names are matched as case-insensitive substrings, in order. A name
			// containing URANO uses print_qr_code; ELGIN, EPSON or TANCA use printQrCodeElgin;
			// every other name, including "null", uses printQrCodeDaruma. The alignment commands
			// around this come from the map, so they write nothing when those keys are absent.
			if (fabricante.toUpperCase().contains("URANO")) {
				print_qr_code(text);
			} else if (fabricante.toUpperCase().contains("ELGIN") || fabricante.toUpperCase().contains("EPSON") || fabricante.toUpperCase().contains("TANCA")) {
				printQrCodeElgin(text, widht, height);
			} else {
				printQrCodeDaruma(text, widht, height);
			}
			addCommand(COMANDO_TEXTO_ESQUERDA, null);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void printQrCodeDaruma(String text, int widht, int height) throws IOException {
		byte[] b = text.getBytes();
		// The length field is the text's byte count (platform charset) plus 2, written as s % 255
		// and then s / 255; for example, 20 bytes gives 22 written as 22, 0, and 300 bytes gives
		// 302 written as 47, 1.
		int s = b.length + 2;
		
		printText.write((byte)27);
		printText.write((byte)129);
		printText.write((byte)(s % 255));
		printText.write((byte)(s / 255));
		printText.write((byte)0);
		printText.write((byte)0);
		printText.write(b);
		printText.write((byte)10);
	}

	private void printQrCodeEscPOS2(String text, int widht, int height) throws IOException {
		byte[] b = text.getBytes();
		int s = b.length + 2;
		
		printText.write((byte)27);
		printText.write((byte)105);
		printText.write((byte)81);
		printText.write((byte)4);
		printText.write((byte)2);
		printText.write((byte)0);
		printText.write((byte)0);
		printText.write((byte)0);
		printText.write((byte)0);
		printText.write((byte)4);
		printText.write((byte)0);
		printText.write((byte)10);
	}

	private void print_qr_code(String qrdata) {
	    // The stored length is the character count plus 3, split into low and high bytes; for
	    // example, 100 characters gives 103 written as 103, 0, and 300 characters gives 303
	    // written as 47, 1. Every part goes through writeBytes, which handles IOException itself,
	    // so this method never throws one.
	    int store_len = qrdata.length() + 3;
	    byte store_pL = (byte) (store_len % 256);
	    byte store_pH = (byte) (store_len / 256);

	    // QR Code: select the model
	    byte[] modelQR = {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}; // modelQR[7] == 50 (0x32)   => modelo 2
	    byte[] sizeQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x04}; // sizeQR[7] == 4  => size
	    byte[] errorQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x32}; // errorQR[7] == 50 (0x32) => error correction level Q
	    byte[] storeQR = {0x1d, 0x28, 0x6b, store_pL, store_pH, 0x31, 0x50, 0x30};
	    byte[] printQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30}; // print

	    writeBytes(new byte[]{0x1b, 0x40}); // RESET command
	    writeBytes(modelQR);
	    writeBytes(sizeQR);
	    writeBytes(errorQR);
	    writeBytes(storeQR);
	    writeBytes(qrdata.getBytes());
	    writeBytes(printQR);
	}

	private void printQrCodeElgin(String Strdata, int widht, int height) throws IOException {
	    // The length is split the same way as in print_qr_code, but bytes go straight to the
	    // buffer, so an IOException reaches printQrCode, which then returns 0 and skips the
	    // left-alignment command.
	    int length = Strdata.length() + 3;
	    byte length_low_byte = (byte) (length % 256);
	    byte length_high_byte = (byte) (length / 256);

	    byte[] initPrinCommand = {0x1B, 0x40};
	    printText.write(initPrinCommand);

	    byte[] escAn = {0x1B, 0x61, 0x01}; // center alignment
	    printText.write(escAn);

	    byte[] f165 = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 'A', 0x32, 0x00}; // model
	    printText.write(f165);

	    byte[] f167 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'C', 0x04}; // sizeQR
	    printText.write(f167);

	    byte[] f169 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'E', 0x30}; // eclevel
	    printText.write(f169);

	    byte[] f180 = {0x1D, 0x28, 0x6B, length_low_byte, length_high_byte, 0x31, 'P', 0x30};
	    printText.write(f180);

	    printText.write(Strdata.getBytes());

	    byte[] f181 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'Q', 0x30};
	    printText.write(f181);

	    byte[] escAnLeft = {0x1B, 0x61, 0x00}; // SE REINICIA A ALINEACION DE TEXTO //	  
	    printText.write(escAnLeft);		
		
	}

	private void printQrCodeUrano(String Strdata, int widht, int height) throws IOException {
	    int length = Strdata.length() + 3;
	    byte length_low_byte = (byte) (length % 256);
	    byte length_high_byte = (byte) (length / 256);

	    byte[] initPrinCommand = {0x1B, 0x40};
	    printText.write(initPrinCommand);

	    byte[] escAn = {0x1B, 0x61, 0x01}; // center alignment
	    printText.write(escAn);

	    byte[] f165 = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 'A', 0x32, 0x00}; // model
	    printText.write(f165);

	    byte[] f167 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'C', 0x04}; // sizeQR
	    printText.write(f167);

	    byte[] f169 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'E', 0x30}; // eclevel
	    printText.write(f169);

	    byte[] f180 = {0x1D, 0x28, 0x6B, length_low_byte, length_high_byte, 0x31, 'P', 0x30};
	    printText.write(f180);

	    printText.write(Strdata.getBytes());

	    byte[] f181 = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 'Q', 0x30};
	    printText.write(f181);

	    byte[] escAnLeft = {0x1B, 0x61, 0x00}; // SE REINICIA A ALINEACION DE TEXTO //	  
	    printText.write(escAnLeft);		
		
	}
	
	/**
	 * Only the map value under key is written, and data is unused. A byte[] is written as is and a
	 * String through getBytes with the platform charset; a missing key or any other type writes
	 * nothing.
	 */
	private void addCommand(String key, String data) {
		if (parameters.containsKey(key)) {
			Object o = parameters.get(key);
			byte[] b = null;
			if (o instanceof byte[]) {
				b = (byte[])o;
			}
			if (o instanceof String) {
				b = ((String)o).getBytes();
			}
			if (b != null) {
				writeBytes(b);
			}
		}
	}
	
	protected void writeBytes(String b) {
		if (b != null) {
			writeBytes(b.getBytes());
		}
	}
	
	/**
	 * An IOException is printed and swallowed, so callers cannot see a failed write.
	 */
	public void writeBytes(byte[] b) {
		try {
			printText.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int cortarPapel(boolean total) {
		int status = 0;
		// Four line feeds go before the cut command; the status is 0 when closePrinter sent the
		// job and -1 otherwise.
		writeBytes("\n\n\n\n");
		addCommand(total ? COMANDO_GUILHOTINA_TOTAL : COMANDO_GUILHOTINA_PARCIAL, null);
		status = closePrinter() ? 0 : -1;
		return status;
	}

	@Override
	public int getNumColunas() {
		return numColunas;
	}

	private void openPrinter(String printerName) throws FileNotFoundException, L2Exception {
		this.printerName = printerName;
		// Only the service's existence is checked here; closePrinter looks it up again by the same
		// name on every cut.
		PrintService service = getPrinter(printerName);
		// Throwing here makes the constructor fail.
		if (service == null) {
			throw new L2Exception("Impressora não encontrada: " + printerName);
		}

		// Any bytes already in the buffer are dropped before the opening commands are queued.
		printText = new ByteArrayOutputStream();
		addCommand(COMANDO_RESET, null);
		addCommand(COMANDO_TEXTO_ESQUERDA, null);
	}
	
	protected boolean closePrinter() {
		PrintService service = getPrinter(printerName);
		// This return comes before the try block, so the finally block does not run and the queued
		// bytes stay in the buffer.
		if (service == null) return false;
		try {
			InputStream is = new ByteArrayInputStream(printText.toByteArray());
			// AUTOSENSE leaves it to the print service to work out the format of the raw bytes.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			DocPrintJob job = service.createPrintJob();
			Doc doc = new SimpleDoc(is, flavor, null);

			PrintJobWatcher pjDone = new PrintJobWatcher(job);
			job.print(doc, null);
			pjDone.waitForDone();
			is.close();

			return true;

		} catch (PrintException e) {
			e.printStackTrace();
			System.out.println("ERRO 1");
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERRO 2");
		} finally {
			// The buffer starts over with the same opening commands for the next receipt.
			printText.reset();
			addCommand(COMANDO_RESET, null);
			addCommand(COMANDO_TEXTO_ESQUERDA, null);
		}
		return false;
	}

	/**
	 * A non-empty name returns the first service whose PrinterName matches, while a null or empty
	 * name falls back to the default service; if either lookup finds nothing, the result is null.
	 */
	private static PrintService getPrinter(String printerName) {
		PrintService printerService = null;
		if (!StrUtils.isNullOrEmpty(printerName)) {
			AttributeSet attributeSet = new HashAttributeSet();
			attributeSet.add(new PrinterName(printerName, null));
			PrintService[] services = PrintServiceLookup.lookupPrintServices(null, attributeSet);
			if (services.length == 0) {
				return null;
			}
			printerService = services[0];
		} else {
			printerService = PrintServiceLookup.lookupDefaultPrintService();
			if (printerService == null) {
				return null;
			}
		}
		return printerService;
	}

	@Override
	public int printCode128(String text, int height) {
		return 0;
	}

	@Override
	public void lock() throws L2Exception {
	}

	@Override
	public void unlock() {
	}

	@Override
	public void printLine(boolean dupla) {
		String c = (dupla ? "=" : "-");
		// The size 12 has no effect, because printText ignores its font arguments.
		printText(StrUtils.concatLeft(c, getNumColunas(), c), null, 12, true, false, true);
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
