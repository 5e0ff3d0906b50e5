/*
 * Builds a receipt as raw printer bytes in an in-memory buffer and sends it to a javax.print
 * service as a single job. The constructor reads the settings map, picks the target service and
 * seeds the buffer. Text and QR calls only append bytes. Alignment, reset and cut sequences come
 * from byte[] or String values stored in that same map under the COMANDO_* keys, so a key that is
 * not configured adds nothing. cortarPapel appends the cut and sends the whole buffer, then
 * refills it with the reset and left-alignment commands for the next receipt.
 */
package br.com.dorrenex.api.sefaz.impressao.outras;

import br.com.dorrenex.api.sefaz.impressao.AbsPrinter;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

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
	public static final String  COMANDO_TEXTO_ESQUERDA = "TEXTO_ESQUERDA" ;
	public static final String  COMANDO_TEXTO_DIREITA = "TEXTO_DIREITA" ;
	public static final String  COMANDO_TEXTO_CENTRO = "TEXTO_CENTRO" ;
	public static final String  COMANDO_QRCODE = "QRCODE";
	
	public static final String  COMANDO_GUILHOTINA_TOTAL = "GUILHOTINA_TOTAL" ;
	public static final String  COMANDO_GUILHOTINA_PARCIAL = "GUILHOTINA_PARCIAL" ;
	public static final String  COMANDO_RESET= "RESET" ;
	private Integer numColunas;
	/**
	 * The buffer is created here so that appends also work when the constructor never calls
	 * openPrinter.
	 */
	private ByteArrayOutputStream printText = new ByteArrayOutputStream();
	private String fabricante;
	private String printerName;
	private Map<String, Object> parameters;
	
	public RawPrinter(Map<String, Object> parameters) throws FileNotFoundException, L2Exception {
		super(parameters);
		String porta=null,velocidade=null;
		this.parameters= parameters;
		// String.valueOf turns a missing key into the text "null", so the manufacturer checks in
		// printQrCode never see a null reference and fall through to the Daruma branch.
		this.fabricante = String.valueOf(parameters.get("IMPRESSORA_FABRICANTE"));
		if (parameters.containsKey("PORTA"))
			porta= String.valueOf(parameters.get("PORTA"));
		if (parameters.containsKey("VELOCIDADE"))
			velocidade= String.valueOf(parameters.get("VELOCIDADE"));

		// The print service is looked up only when PORTA or VELOCIDADE is missing or empty;
		// otherwise the buffer goes to the default service.
		if (StrUtils.isNullOrEmpty(porta)||StrUtils.isNullOrEmpty(velocidade)){
			// A missing IMPRESSORA_NOME is passed on as null, so getPrinter falls back to the
			// default printer.
			openPrinter(parameters.get("IMPRESSORA_NOME") == null ? null : String.valueOf(parameters.get("IMPRESSORA_NOME")));
		}
		// Defaults to 48 columns. A COLUNAS_NUM value that is not an integer throws
		// NumberFormatException from the constructor.
		numColunas = parameters.containsKey("COLUNAS_NUM")?Integer.valueOf(String.valueOf(parameters.get("COLUNAS_NUM"))):48;
		
	}

	
	@Override
	public int printImage(String filePath, boolean center) {
		return 0;
	}

	@Override
	public int printText(String text, String fontName, int fontSize,
			boolean italic, boolean underline, boolean bold) {
		try {
			// The inherited prepareText converts the text, and the result is only buffered.
			// Nothing reaches the printer until cortarPapel. Returns 1 when appended, or 0 if the
			// write fails.
			byte[] textB = prepareText(text);
			printText.write(textB);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Imprime um QRCode
	 */
	public int printQrCode(String text, int widht, int height) {
		try {
			// Centering and the later left alignment are written only if the settings map holds
			// those command keys.
			addCommand(COMANDO_TEXTO_CENTRO,null);
			// Matching is a case-insensitive substring test, and URANO is checked first. Any
			// manufacturer that matches none of the names gets the Daruma sequence.
			if (fabricante.toUpperCase().contains("URANO"))
				print_qr_code(text);
			else if (fabricante.toUpperCase().contains("ELGIN")||fabricante.toUpperCase().contains("EPSON")||fabricante.toUpperCase().contains("TANCA"))
				printQrCodeElgin(text,widht,height);
			else 
				printQrCodeDaruma(text,widht,height);
			addCommand(COMANDO_TEXTO_ESQUERDA,null);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void printQrCodeDaruma(String text, int widht, int height) throws IOException {
		byte[] b = text.getBytes();
		// The size field is the data length plus 2, split into low and high bytes. For example,
		// 300 data bytes give s = 302, which is written as 46 then 1.
		int s = b.length + 2;
		// ESC 0x81, tamanho dos dados, dois bytes zerados, dados e LF
		printText.write(27);
		printText.write(129);
		printText.write(s % 256);
		printText.write(s / 256);
		printText.write(0);
		printText.write(0);
		printText.write(b);
		printText.write(10);
	}

	@SuppressWarnings("unused")
	private void printQrCodeEscPOS2(String text, int widht, int height) throws IOException {
		byte[] b = text.getBytes();
		int s = b.length + 2;
		printText.write(27);
		printText.write('i');
		printText.write('Q');
		printText.write(4);
		printText.write(2);
		printText.write(0);
		printText.write(0);
		printText.write(0);
		printText.write(0);
		printText.write(4);
		printText.write(0);
		printText.write(10);
	}
	
	private  void print_qr_code(String qrdata) {
		  // The stored length is the character count plus 3, split into low and high bytes. For
		  // example, 10 characters give 13, so pL = 13 and pH = 0.
		  int store_len = qrdata.length() + 3;
		  byte store_pL = (byte) (store_len % 256);
		  byte store_pH = (byte) (store_len / 256);

		  // QR Code: Select the modelQR
		  // Тип QR кода
		  byte[] modelQR = {(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x04,
		                    (byte) 0x00, (byte) 0x31, (byte) 0x41, (byte) 0x32, (byte) 0x00};
		  // QR Code: Set the size of module
		  // Размер модуля в точках
		  byte[] sizeQR = {(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03,
		                    (byte) 0x00, (byte) 0x31, (byte) 0x43, (byte) 0x04};
		  // QR Code: Select the error correction level
		  //Уровень коррекции
		  byte[] errorQR = {(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03,
		                    (byte) 0x00, (byte) 0x31, (byte) 0x45, (byte) 0x32};
		  // QR Code: Store the data in the symbol storage area
		  // Сохранение данных в память принтера
		  byte[] storeQR = {(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) store_pL, (byte) store_pH,
		                    (byte) 0x31, (byte) 0x50, (byte) 0x30};
		  // QR Code: Print the symbol data in the symbol storage area
		  // Отпечатать QR код
		  byte[] printQR = {(byte) 0x1d, (byte) 0x28, (byte) 0x6b, (byte) 0x03,
		                    (byte) 0x00, (byte) 0x31, (byte) 0x51, (byte) 0x30};

		  // This initialize command comes before the QR blocks and resets justification, so
		  // centering is set again right after it.
		  writeBytes(new byte[]{(byte) 0x1b, (byte) 0x40});
		  writeBytes(new byte[]{(byte) 0x1b, (byte) 0x61, (byte) 0x01});
		  // The blocks go out in this order: model, module size, correction level, store header,
		  // the data itself, then the print command.
		  writeBytes(modelQR);
		  writeBytes(sizeQR);
		  writeBytes(errorQR);
		  writeBytes(storeQR);
		  writeBytes(qrdata.getBytes());
		  writeBytes(printQR);

		  
		  
	  }
	
	
	private void printQrCodeElgin(String Strdata,int widht, int height) throws IOException
    {
        // Same length rule as print_qr_code: character count plus 3, split into low and high
        // bytes. For example, 258 characters give 261, so the low byte is 5 and the high byte is
        // 1.
        int length = Strdata.length() + 3;
        byte length_low_byte = (byte) (length % 256);   
        byte length_high_byte = (byte) (length / 256);
 
        byte initPrinCommand [] = {0x1b,0x40};          //Initialize printer.
        // The initialize command is written into the middle of the buffer, just before the QR, so
        // settings written earlier in the receipt are reset at this point.
        printText.write(initPrinCommand);  	
           
        byte escAn [] = {0x1b,0x61,0x01};               //Characters selection center justification.  
        printText.write(escAn);      
            
        byte[] modelQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x04,(byte) 0x00,(byte) 0x31,(byte) 0x41,(byte) 0x32,(byte) 0x00};
        printText.write(modelQR);
                   
        byte[] sizeQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x43,(byte) 0x04};        
        printText.write(sizeQR);
          
        byte[] errorQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x45,(byte) 0x30}; 
        printText.write(errorQR);
      
        
        byte[] storeQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,length_low_byte,length_high_byte,(byte) 0x31,(byte) (byte) 0x50,(byte) 0x30};
        printText.write(storeQR);
       
        printText.write(Strdata.getBytes());
       
        byte[] printQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x51,(byte) 0x30};
        printText.write(printQR);

        // Restores left justification after the QR. printQrCode then also appends the configured
        // left-alignment command, if there is one.
        byte escAnLeft[] = {0x1b,0x61,0x00};
        printText.write(escAnLeft);

      
    }
	
	private void printQrCodeUrano(String Strdata,int widht, int height) throws IOException
    {
        int length = Strdata.length() + 3;
        byte length_low_byte = (byte) (length % 256);   
        byte length_high_byte = (byte) (length / 256);
 
        byte initPrinCommand [] = {0x1b,0x40};          //Initialize printer.
        printText.write(initPrinCommand);  	
           
        byte escAn [] = {0x1b,0x61,0x01};               //Characters selection center justification.  
        printText.write(escAn);      
            
        byte[] modelQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x04,(byte) 0x00,(byte) 0x31,(byte) 0x41,(byte) 0x32,(byte) 0x00};
        printText.write(modelQR);
                   
        byte[] sizeQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x43,(byte) 0x04};        
        printText.write(sizeQR);
          
        byte[] errorQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x45,(byte) 0x30}; 
        printText.write(errorQR);
      
        
        byte[] storeQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,length_low_byte,length_high_byte,(byte) 0x31,(byte) (byte) 0x50,(byte) 0x30};
        printText.write(storeQR);
       
        printText.write(Strdata.getBytes());
       
        byte[] printQR = {(byte) 0x1d,(byte) 0x28,(byte) 0x6b,(byte) 0x03,(byte) 0x00,(byte) 0x31,(byte) 0x51,(byte) 0x30};
        printText.write(printQR);

        byte escAnLeft[] = {0x1b,0x61,0x00};
        printText.write(escAnLeft);

      
    }
	
	/**
	 * Escrever um comando(Byte[ ]ou String) no buffer de impressão
	 */
	private void addCommand(String key, String data) {
		// Only byte[] and String values are written. A missing key, or a value of any other type,
		// leaves the buffer unchanged.
		if (parameters.containsKey(key)) {
			Object o = parameters.get(key);
			byte[] b = null;
			if (o instanceof byte[])
				b = (byte[]) o;
			if (o instanceof String)
				b = ((String) o).getBytes();
			if (b != null) {
				writeBytes(b);
			}
		}
	}

	/**
	 * Escrever bytes no buffer de impressão
	 */
	protected void writeBytes(String b) {
		// A null string is ignored instead of failing.
		if (b != null)
			writeBytes(b.getBytes());
	}
	private void writeBytes(byte[] b) {
		
		// A write failure is only printed, so callers of this overload never learn that bytes were
		// lost.
		try {
			printText.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int printCode128(String text, int height) {
		return 0;
	}

	@Override
	public int cortarPapel(boolean total) {
		int status=0;
		// Four line feeds come before the configured cut command and are written even when no cut
		// command is set.
		writeBytes("\n\n\n\n");
		addCommand(total?COMANDO_GUILHOTINA_TOTAL:COMANDO_GUILHOTINA_PARCIAL,null);
		// This is the only place the buffer is sent to the printer. The method returns -1 when
		// sending fails, else 0.
		if (!closePrinter()) status = -1;
		return status;
	}
	
	public int getNumColunas() {
		return numColunas;
	}

	
	/**
	 * printerName is stored so closePrinter can look up the same service again at send time.
	 */
	private void openPrinter(String printerName)throws FileNotFoundException, L2Exception {
		this.printerName = printerName;
		PrintService service = getPrinter(printerName);
		// Fails early when the named service, or the default one when no name is given, is not
		// found.
		if (service == null)
			throw new L2Exception("Impressora não encontrada: " + printerName);
		// Replaces the buffer, then seeds it with the optional reset and left-alignment commands
		// that every receipt starts with.
		printText = new ByteArrayOutputStream();
		addCommand(RawPrinter.COMANDO_RESET, null);
		addCommand(RawPrinter.COMANDO_TEXTO_ESQUERDA, null);
	}
	
	protected boolean closePrinter() {
		// The service is looked up again on every send. If it has disappeared, the method returns
		// false and the buffer is kept.
		PrintService service = getPrinter(printerName);
		if (service == null) return false;
		try {
			InputStream is = new ByteArrayInputStream(printText.toByteArray());
			// AUTOSENSE passes the buffered bytes through without conversion, so the printer
			// receives exactly what was written.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			DocPrintJob job = service.createPrintJob();
			Doc doc = new SimpleDoc(is, flavor, null);
			PrintJobWatcher pjDone = new PrintJobWatcher(job);
			job.print(doc, null);
			// The buffer is cleared only after waitForDone returns. If print throws, the buffer
			// keeps its contents.
			pjDone.waitForDone();
			is.close();
			// The buffer is cleared and then seeded with the same commands as openPrinter, so the
			// next receipt starts in the same state.
			printText.reset();
			addCommand(RawPrinter.COMANDO_RESET, null);
			addCommand(RawPrinter.COMANDO_TEXTO_ESQUERDA, null);
			return true;
		} catch (PrintException e) {
			e.printStackTrace();System.out.println("ERRO 1");
			return false;
		} catch (IOException e) {
			e.printStackTrace();System.out.println("ERRO 2");
			return false;
		}
	}
	
	 /**
	  * Returns null when nothing is found, which both callers check for.
	  */
	 private static PrintService getPrinter(String printerName) {
			PrintService printerService = null;
			// A non-empty name is matched through the PrinterName attribute, and the first
			// matching service is used. A null or empty name falls back to the system default
			// service.
			if (!StrUtils.isNullOrEmpty(printerName)) {
				AttributeSet attributeSet = new HashAttributeSet();
				attributeSet.add(new PrinterName(printerName, null));
				PrintService[] services = PrintServiceLookup.lookupPrintServices(null, attributeSet);
				if (services.length == 0)
					return null;
				printerService = services[0];
			} else {
				printerService = PrintServiceLookup.lookupDefaultPrintService();
				if (printerService == null)
					return null;
			}
			return printerService;
		}
	 
	 @Override
	 public void lock() throws L2Exception {			
	}
	@Override
	public void unlock() {
	}


}
