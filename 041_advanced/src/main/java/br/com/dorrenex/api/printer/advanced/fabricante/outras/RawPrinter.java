/*
 * Collects printer bytes in an in-memory buffer and sends them as one job through the Java Print
 * Service when the paper is cut. Text, images and QR codes are only appended to printBuffer.
 * cortarPapel adds a line feed and the cut command, submits the buffer through closePrinter, then
 * clears it and writes the same reset and left-align commands that openPrinter writes first.
 * Alignment, cut and reset bytes are not built in; they are read from the parameters map, so a
 * missing key simply skips that command. The QR byte layout is chosen from the
 * IMPRESSORA_FABRICANTE text.
 */
package br.com.dorrenex.api.printer.advanced.fabricante.outras;

import br.com.dorrenex.api.printer.advanced.AbsPrinter;
import br.com.dorrenex.api.printer.advanced.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.ESCPOSApi;
import br.com.dorrenex.api.sefaz.impressao.outras.PrintJobWatcher;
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
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

public class RawPrinter extends AbsPrinter implements DirectPrinterInterface
{

	private static final long serialVersionUID = 1L;
	/**
	 * These constants are the keys that addCommand looks up in the parameters map. Each key's
	 * value holds the bytes sent for that command.
	 */
	public static final String COMANDO_TEXTO_ESQUERDA = "TEXTO_ESQUERDA";
	public static final String COMANDO_TEXTO_DIREITA = "TEXTO_DIREITA";
	public static final String COMANDO_TEXTO_CENTRO = "TEXTO_CENTRO";
	public static final String COMANDO_QRCODE = "QRCODE";
	public static final String COMANDO_GUILHOTINA_TOTAL = "GUILHOTINA_TOTAL";
	public static final String COMANDO_GUILHOTINA_PARCIAL = "GUILHOTINA_PARCIAL";
	public static final String COMANDO_RESET = "RESET";
	private Integer numColunas;
	/**
	 * Holds every byte of the current job. It is created in openPrinter and emptied only by
	 * cortarPapel after a submission attempt.
	 */
	private ByteArrayOutputStream printBuffer;
	private String fabricante;
	/**
	 * Kept so that closePrinter can look the service up again when the job is sent. null selects
	 * the default service.
	 */
	private String printerName;
	/**
	 * Kept for addCommand, which reads the command bytes from this map on each call.
	 */
	private Map<String, Object> parameters;

	public RawPrinter(Map<String, Object> parameters) throws FileNotFoundException, L2Exception
	{
		super(parameters);
		String porta = null;
		String velocidade = null;
		// This must be assigned before openPrinter, because the addCommand calls inside
		// openPrinter read this map.
		this.parameters = parameters;
		// An absent key gives the text "null". That text matches none of the makers tested in
		// printQrCode, so it selects the Daruma byte layout.
		this.fabricante = String.valueOf(parameters.get("IMPRESSORA_FABRICANTE"));
		/** Verifies if printer parameters Port and Speed have been informed */
		if (parameters.containsKey("PORTA"))
			porta = String.valueOf(parameters.get("PORTA"));
		if (parameters.containsKey("VELOCIDADE"))
			velocidade = String.valueOf(parameters.get("VELOCIDADE"));
		// The print service is looked up and the buffer created with or without port and speed
		// (the job goes through the named print service); an unknown printer name raises
		// L2Exception here.
		openPrinter(parameters.get("IMPRESSORA_NOME") == null ? null : String.valueOf(parameters.get("IMPRESSORA_NOME")));
		// COLUNAS_NUM goes through String.valueOf, so Integer and String values both parse. A
		// non-numeric value throws NumberFormatException, and 48 is used when the key is absent.
		this.numColunas = (parameters.containsKey("COLUNAS_NUM") ? Integer.valueOf(String.valueOf(parameters.get("COLUNAS_NUM"))) : 48);
	}

	@Override
	public int printImage(BufferedImage bi, boolean align)
	{
		// ESCPOSApi encodes into a separate stream, and the result is appended only after encoding
		// succeeds. An IOException therefore leaves printBuffer untouched and returns -1.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ESCPOSApi escpos = new ESCPOSApi(output);
		try
		{
			escpos.printImage(bi);
			writeBytes(output.toByteArray());
		} catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public int printImage(String name, boolean align)
	{
		// Returns -2 for a null or empty name, and -1 for a missing file or a read error.
		// Otherwise the decoded image goes to the BufferedImage overload, and align is only
		// carried along.
		if (StrUtils.isNullOrEmpty(name))
			return -2;
		try
		{
			File file = new File(name);
			if (!file.exists())
				return -1;
			return printImage(ImageIO.read(file), align);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold)
	{
		try
		{
			// Only text goes through prepareText; the font name, size and style flags are not
			// used. Returns 1 once the bytes are appended and 0 on an IOException.
			printBuffer.write(prepareText(text));
			return 1;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int printQrCode(String data, int scale, int correctionLevel)
	{
		try
		{
			// The QR bytes are bracketed by the configured centre and left commands, and each is
			// skipped when its key is missing. Makers are matched by substring on the upper-cased
			// name, with URANO checked first.
			addCommand(COMANDO_TEXTO_CENTRO, null);
			if (this.fabricante.toUpperCase().contains("URANO"))
			{
				print_qr_code(data);
			} else if (this.fabricante.toUpperCase().contains("ELGIN") || this.fabricante.toUpperCase().contains("EPSON") || this.fabricante.toUpperCase().contains("TANCA"))
			{
				printQrCodeElgin(data, scale, correctionLevel);
			} else
			{
				printQrCodeDaruma(data, scale, correctionLevel);
			}
			addCommand(COMANDO_TEXTO_ESQUERDA, null);
			return 1;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	private void printQrCodeDaruma(String data, int size, int correctionLevel) throws IOException
	{
		byte[] dataBuffer = data.getBytes();
		// length is the data byte count plus 2, split by 255 into two bytes. For example, 10 bytes
		// gives 12, which is written as 12 then 0. The data is followed by a newline.
		int length = dataBuffer.length + 2;
		/**@formatter:off*/
		printBuffer.write(0x1b);
		printBuffer.write((byte) 0x81);
		printBuffer.write(length % 0xff);
		printBuffer.write(length / 0xff);
		printBuffer.write((byte) 0);
		printBuffer.write((byte) 0);
		printBuffer.write(dataBuffer);
		printBuffer.write('\n');
		/**@formatter:on*/
	}

	private void printQrCodeEscPOS2(String data, int size, int correctionLevel) throws IOException
	{
		int pL = data.getBytes().length + 2;
		/**@formatter:off*/
		printBuffer.write( 0x1B );
		printBuffer.write( 0x69 );
		printBuffer.write( 0x51 );
		printBuffer.write( 0x04 );
		printBuffer.write( 0x02 );
		printBuffer.write( 0x00 );
		printBuffer.write( 0x00 );
		printBuffer.write( 0x00 );
		printBuffer.write( 0x00 );
		printBuffer.write( 0x04 );
		printBuffer.write( 0x00 );
		printBuffer.write( (byte)'\n' );
		/**@formatter:on*/
	}

	private void print_qr_code(String qr_code)
	{
		// pL is the text length plus 3, written low byte first and then high byte. For example, a
		// 300-char text gives 303, so pL_L is 47 and pL_H is 1.
		int pL = qr_code.length() + 3;
		byte pL_H = (byte) (pL / 256);
		byte pL_L = (byte) (pL % 256);
		byte[] model = new byte[] { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 };
		byte[] size = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04 };
		byte[] eccLevel = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x32 };
		byte[] storeQr = new byte[] { 0x1D, 0x28, 0x6B, pL_L, pL_H, 0x31, 0x50, 0x30 };
		byte[] printQr = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
		// These arrays go through writeBytes, which prints an IOException instead of throwing it.
		// Unlike printQrCodeElgin, no justification bytes are sent, and the eccLevel array ends in
		// a different byte.
		writeBytes(new byte[] { 0x1B, 0x40 });
		writeBytes(model);
		writeBytes(size);
		writeBytes(eccLevel);
		writeBytes(storeQr);
		writeBytes(qr_code.getBytes());
		writeBytes(printQr);
	}

	private void printQrCodeElgin(String data, int scale, int correctionLevel) throws IOException
	{
		// Uses the same two-byte length as print_qr_code. The arrays below stay fixed whatever
		// scale and correctionLevel are.
		int pL = data.length() + 3;
		byte pL_H = (byte) (pL / 256);
		byte pL_L = (byte) (pL % 256);
		/**@formatter:off*/
		byte[] init = new byte[] { 0x1B, 0x40 };
		/**
		 *Ordem dos comandos
		 *1 - Inicio da configuração
		 *2 - definir a justificativa no centro 
		 *3 - escolher o tipo de QR code (modelo 2)
		 *4 - Configurar o tamanho do módulo (0x04)
		 *5 - Configurar o nível de correção de erros
		 *6 - Armazenar o texto que sera impresso 
		 *7 - Imprimir o QR Code armazenado
		 *8 - Justificar novamente para esquerda
		 */
		byte[] justification = new byte[] { 0x1B,   0x61, 0x01 };			//2  ESC a
		byte[] model = new byte[] { 0x1D, 0x28 ,0x6B ,0x04 ,0x00 ,0x31 ,0x41 ,0x32 ,0x00 }; //3 ok
		byte[] size = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04 };			//4 - ok
		byte[] eccLevel = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30 };		//5 - ok
		byte[] storeQr = new byte[] { 0x1D, 0x28, 0x6B, pL_L, pL_H, 0x31, 0x50, 0x30 };		//6 - ok
		byte[] printQr = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };		//7 - ok
		byte[] leftJustification = new byte[] { 0x1B,  0x61 ,0x00 };						//8 ESC a
		printBuffer.write(init);
		printBuffer.write(justification);
		printBuffer.write(model);
		printBuffer.write(size);
		printBuffer.write(eccLevel);
		printBuffer.write(storeQr);
		// The data bytes go between storeQr and printQr, and left justification is restored at the
		// end.
		printBuffer.write(data.getBytes());
		printBuffer.write(printQr);
		printBuffer.write(leftJustification);
		/**@formatter:on*/
	}

	private void printQrCodeUrano(String data, int size, int correctionLevel) throws IOException
	{
		int pL = data.length() + 3;
		byte pL_H = (byte) (pL / 256);
		byte pL_L = (byte) (pL % 256);
		/**@formatter:off**/
		byte[] init = new byte[] { 0x1B, 0x40 };
		byte[] justification = new byte[] { 0x1B,   0x61, 0x01 };
		byte[] model = new byte[] { 0x1D, 0x28 ,0x6B ,0x04 ,0x00 ,0x31 ,0x41 ,0x32 ,0x00 };
		byte[] qrSize = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04 };
		byte[] eccLevel = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30 };
		byte[] storeQr = new byte[] { 0x1D, 0x28, 0x6B, pL_L, pL_H, 0x31, 0x50, 0x30 };
		byte[] printQr = new byte[] { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 };
		byte[] leftJustification = new byte[] { 0x1B,  0x61 ,0x00 };
		printBuffer.write( init );
		printBuffer.write( justification );
		printBuffer.write( model );
		printBuffer.write( qrSize );
		printBuffer.write( eccLevel );
		printBuffer.write( storeQr );
		printBuffer.write(data.getBytes());
		printBuffer.write( printQr );
		printBuffer.write( leftJustification );
		/**@formatter:on**/
	}

	private void addCommand(String commandType, String parameter)
	{
		// A value may be a byte[] or a String, and a String is encoded with the platform default
		// charset. A missing key, a null value or any other type writes nothing, and parameter is
		// not used.
		if (parameters.containsKey(commandType))
		{
			Object config = parameters.get(commandType);
			byte[] tmp = null;
			if (config instanceof byte[])
			{
				tmp = (byte[]) config;
			}
			if (config instanceof String)
			{
				tmp = ((String) config).getBytes();
			}
			if (tmp != null)
			{
				writeBytes(tmp);
			}
		}
	}

	protected void writeBytes(String printString)
	{
		// Null is ignored. Any other string is appended using its default-charset bytes.
		if (printString != null)
		{
			writeBytes(printString.getBytes());
		}
	}

	@Override
	public void writeBytes(byte[] array)
	{
		try
		{
			// An IOException is printed and swallowed, so callers cannot detect a failed write.
			printBuffer.write(array);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int cortarPapel(boolean total)
	{
		int ret = 0;
		// Four newlines and the cut command close the job before it is submitted. The buffer is
		// reset whether or not closePrinter succeeded, so a failed job's bytes are lost and -1 is
		// the only sign of it. The reset and left commands then start the next job.
		writeBytes("\n\n\n\n");
		addCommand(total ? COMANDO_GUILHOTINA_TOTAL : COMANDO_GUILHOTINA_PARCIAL, null);
		if (!closePrinter())
			ret = -1;
		printBuffer.reset();
		addCommand(COMANDO_RESET, null);
		addCommand(COMANDO_TEXTO_ESQUERDA, null);
		return ret;
	}

	@Override
	public int getNumColunas()
	{
		return numColunas;
	}

	private void openPrinter(String name) throws FileNotFoundException, L2Exception
	{
		this.printerName = name;
		// The lookup happens before the buffer is created, so an unknown name throws L2Exception
		// and leaves no buffer. The buffer must exist before addCommand runs, because writeBytes
		// appends to it.
		if (getPrinter(name) == null)
			throw new L2Exception("Impressora não encontrada: " + name);
		this.printBuffer = new ByteArrayOutputStream();
		addCommand(COMANDO_RESET, null);
		addCommand(COMANDO_TEXTO_ESQUERDA, null);
	}

	protected boolean closePrinter()
	{
		// The service is looked up again by the stored name. If the printer can no longer be
		// found, this returns false and nothing is printed.
		PrintService printer = getPrinter(printerName);
		if (printer == null)
			return false;
		try
		{
			InputStream printFile = new ByteArrayInputStream(printBuffer.toByteArray());
			// AUTOSENSE asks the print service to work out the format of the raw bytes itself.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			DocPrintJob job = printer.createPrintJob();
			SimpleDoc document = new SimpleDoc(printFile, flavor, null);
			PrintJobWatcher watcher = new PrintJobWatcher(job);
			job.print(document, null);
			// waitForDone is called before the stream is closed. A PrintException or IOException
			// is printed and the method returns false.
			watcher.waitForDone();
			printFile.close();
			return true;
		} catch (PrintException e)
		{
			e.printStackTrace();
			System.out.println("ERRO 1");
		} catch (IOException e)
		{
			e.printStackTrace();
			System.out.println("ERRO 2");
		}
		return false;
	}

	/*
	 * **********************************************************************
	 * Searches for the printer name. If is null the default will be returned
	 * **********************************************************************
	 */
	private static PrintService getPrinter(String name)
	{
		PrintService impressora = null;
		// A non-empty name takes the first service returned for a PrinterName attribute with that
		// name. Both branches return null when no service is found.
		if (!StrUtils.isNullOrEmpty(name))
		{
			AttributeSet attributes = new HashAttributeSet();
			attributes.add(new PrinterName(name, null));
			PrintService printers[] = PrintServiceLookup.lookupPrintServices(null, attributes);
			if (printers.length == 0)
				return null;
			impressora = printers[0];
		} else
		{
			impressora = PrintServiceLookup.lookupDefaultPrintService();
			if (impressora == null)
				return null;
		}
		return impressora;
	}

	@Override
	public int printCode128(String texto, int altura)
	{
		return 0;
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
	public void printLine(boolean dupla)
	{
		String linha = "-";
		if (dupla)
			linha = "=";
		// italic and bold are passed as true, but printText ignores style flags, so only the text
		// from concatLeft reaches prepareText.
		printText(StrUtils.concatLeft(linha, getNumColunas(), linha), null, FONTE_TEXTO, true, false, true);
	}

	@Override
	public boolean canAlign()
	{
		return false;
	}

	/**
	 * mode is dropped and the call goes to the six-argument printBuffer.
	 */
	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int mode)
	{
		return printText(text, fontName, fontSize, italic, underline, bold);
	}

	@Override
	public void finalizarBloco()
	{
	}

	@Override
	public boolean isGraphical()
	{
		return false;
	}
}
