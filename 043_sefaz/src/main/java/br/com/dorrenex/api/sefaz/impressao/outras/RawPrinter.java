/*
 * Builds a raw byte job for a receipt printer in an in-memory buffer and sends it to a javax.print
 * service when the paper is cut. Text styles, alignment, guillotine and reset come from byte
 * sequences supplied in the parameters map under the COMANDO_* keys, so a key absent from the map
 * emits nothing. Text, image and QR calls only append to printBuffer. cortarPapel hands the whole
 * buffer to closePrinter as one print job, clears it and queues reset and left alignment for the
 * next job. The print service is resolved by printer name, or the default service when no name is
 * set.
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
	
	public static final String COMANDO_TEXTO_ESQUERDA = "TEXTO_ESQUERDA";
	public static final String COMANDO_TEXTO_DIREITA = "TEXTO_DIREITA";
	public static final String COMANDO_TEXTO_CENTRO = "TEXTO_CENTRO";
	public static final String COMANDO_TEXTO_ITALICO_ATIVA = "TEXTO_ITALICO_ATIVA" ;
	public static final String COMANDO_TEXTO_SUBLINHADO_ATIVA = "TEXTO_SUBLINHADO_ATIVA" ;
	public static final String COMANDO_TEXTO_NEGRITO_ATIVA = "TEXTO_NEGRITO_ATIVA" ;  
	public static final String COMANDO_TEXTO_ITALICO_DESATIVA = "TEXTO_ITALICO_DESATIVA" ;
	public static final String COMANDO_TEXTO_SUBLINHADO_DESATIVA = "TEXTO_SUBLINHADO_DESATIVA" ;
	public static final String COMANDO_TEXTO_NEGRITO_DESATIVA = "TEXTO_NEGRITO_DESATIVA" ;
	public static final String COMANDO_QRCODE = "QRCODE" ;
	public static final String COMANDO_GUILHOTINA_TOTAL = "GUILHOTINA_TOTAL" ;
	public static final String COMANDO_GUILHOTINA_PARCIAL = "GUILHOTINA_PARCIAL";
	public static final String COMANDO_RESET = "RESET";
	
	private Integer numColunas;
	/**
	 * Holds every byte of the current job until cortarPapel sends it; it is replaced in
	 * openPrinter and reset after each cut.
	 */
	private ByteArrayOutputStream printBuffer = new ByteArrayOutputStream();
	private String fabricante;
	/**
	 * closePrinter looks the service up by this name on every send, so the service is resolved per
	 * job rather than held open.
	 */
	private String printerName;
	
	private Map<String, Object> parameters;
	
	public RawPrinter(Map<String, Object> parameters) throws FileNotFoundException, L2Exception
	{
		super(parameters);
		this.parameters = parameters;
		
		// String.valueOf turns a missing entry into the text "null", so fabricante is never null
		// and an unknown maker falls to the Daruma QR format in printQrCode.
		this.fabricante = String.valueOf(parameters.get("IMPRESSORA_FABRICANTE"));
		
		String comPort = null;
		String baudRate = null;
		
		if (parameters.containsKey("PORTA"))
		{
			comPort = String.valueOf(parameters.get("PORTA"));
		}
		
		if (parameters.containsKey("VELOCIDADE"))
		{
			baudRate = String.valueOf(parameters.get("VELOCIDADE"));
		}
		
		// The print service is looked up only when PORTA or VELOCIDADE is missing or empty;
		// otherwise the buffer goes to the default service.
		if (StrUtils.isNullOrEmpty(comPort) || StrUtils.isNullOrEmpty(baudRate))
		{
			// A missing IMPRESSORA_NOME passes null rather than the text "null", so openPrinter
			// checks the default service; a name with no matching service makes the constructor
			// throw L2Exception.
			openPrinter(parameters.get("IMPRESSORA_NOME") == null ? null : String.valueOf(parameters.get("IMPRESSORA_NOME")));
		}
		// COLUNAS_NUM may be a number or text; its string form is parsed, so a non-numeric value
		// makes the constructor fail with NumberFormatException.
		this.numColunas = (parameters.containsKey("COLUNAS_NUM")) ? Integer.valueOf(String.valueOf(parameters.get("COLUNAS_NUM"))) : 48;
	}
	
	@Override
	public int printImage(BufferedImage imagem, boolean debug)
	{
		ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
		// The image bytes are produced in a separate stream and appended only after ESCPOSApi
		// finishes, so on IOException nothing partial reaches printBuffer and -1 is returned; 0
		// means the bytes were appended.
		ESCPOSApi escposApi = new ESCPOSApi(baosImage);
		
		try 
		{
			escposApi.printImage(imagem);
			
			writeBytes(baosImage.toByteArray());
			
			return 0;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	public int printImage(String arquivo, boolean debug)
	{
		int retorno = 0;
		// The method returns -2 for a null or empty path and -1 for a missing file or a read
		// error; otherwise it returns the result of the BufferedImage overload.
		if (StrUtils.isNullOrEmpty(arquivo))
		{
			retorno = -2;
		}
		else
		{
			try
			{
				File fileTmp = new File(arquivo);
				if (fileTmp.exists())
				{
					retorno = printImage(ImageIO.read(fileTmp), debug);
				}
				else
				{
					retorno = -1;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				retorno = -1;
			}
		}
		return retorno;
	}

	@Override
	public int printText(String mensagem, String fonte, int tamanho, boolean italico, boolean sublinhado, boolean negrito)
	{
		int retorno = 0;
		try
		{
			// Style-on commands are written before the text and the matching off commands in
			// finally, so each style is switched back even when the write fails. The method
			// returns 1 on success and -1 on IOException.
			if (italico)
			{
				addCommand(COMANDO_TEXTO_ITALICO_ATIVA, null);
			}
			
			if (sublinhado)
			{
				addCommand(COMANDO_TEXTO_SUBLINHADO_ATIVA, null);
			}
			
			if (negrito)
			{
				addCommand(COMANDO_TEXTO_NEGRITO_ATIVA, null);
			}
			
			byte[] buffer = prepareText(mensagem);
			
			printBuffer.write(buffer);
		    retorno = 1;
		}
		catch (IOException e)
	    {
			e.printStackTrace();
			retorno = -1;
		}
		finally
		{
			if (italico)
			{
				addCommand(COMANDO_TEXTO_ITALICO_DESATIVA, null);
			}
			
			if (sublinhado)
			{
				addCommand(COMANDO_TEXTO_SUBLINHADO_DESATIVA, null);
			}
			
			if (negrito)
			{
				addCommand(COMANDO_TEXTO_NEGRITO_DESATIVA, null);
			}
		}		
		return retorno;
	}
	
	@Override
	public int printQrCode(String value, int modelo, int cellSize)
	{
		try
		{
			addCommand(COMANDO_TEXTO_CENTRO, null);
			// Maker names are matched case-insensitively as substrings: URANO uses print_qr_code;
			// ELGIN, EPSON or TANCA use printQrCodeElgin; every other name, including the "null"
			// default, uses printQrCodeDaruma. The QR code is wrapped in the center and left
			// alignment commands from parameters. The method returns 1, or 0 on IOException.
			if (fabricante.toUpperCase().contains("URANO"))
			{
				print_qr_code(value);
			}
			else if (fabricante.toUpperCase().contains("ELGIN") || fabricante.toUpperCase().contains("EPSON") || fabricante.toUpperCase().contains("TANCA"))
			{
				printQrCodeElgin(value, modelo, cellSize);
			}
			else
			{
				printQrCodeDaruma(value, modelo, cellSize);
			}
			addCommand(COMANDO_TEXTO_ESQUERDA, null);
			return 1;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	private void printQrCodeDaruma(String qrcodeStr, int modelo, int cellSize) throws IOException
	{
		byte[] tmpQrcodeBytes = qrcodeStr.getBytes();

		// The length field is the payload byte count plus 2, split into low and high bytes; for
		// example, 300 bytes gives 302, so pL = 46 and bH = 1.
		int pL = (tmpQrcodeBytes.length + 2) % 256;
		int bH = (tmpQrcodeBytes.length + 2) / 256;
		
		printBuffer.write(27);
		printBuffer.write(-127);
		printBuffer.write(pL);
		printBuffer.write(bH);
		printBuffer.write(0);
		printBuffer.write(0);
		printBuffer.write(tmpQrcodeBytes);
		printBuffer.write(10);
	}

	private void printQrCodeEscPOS2(String text, int modelo, int cellSize) throws IOException
	{
		int tamanho = text.getBytes().length + 2;

		printBuffer.write(27);
		printBuffer.write(105);
		printBuffer.write(81);
		printBuffer.write(4);
		printBuffer.write(2);
		printBuffer.write(0);
		printBuffer.write(0);
		printBuffer.write(0);
		printBuffer.write(0);
		printBuffer.write(4);
		printBuffer.write(0);
		printBuffer.write(10);
	}	
	
	private void print_qr_code(String content)
	{
		// The length pair comes from the character count plus 3; for example, a 100-character
		// string gives 103, so pl = 103 and ph = 0. Values over 127 wrap when cast to byte but
		// keep the same low 8 bits. Writes go through writeBytes, which handles IOException
		// itself.
		int len = (content.length() + 3);
		byte pl = (byte) (len % 256);
		byte ph = (byte) (len / 256);
		byte[] arrayOfByte1 = { 29, 40, 107, 4, 0, 49, 65, 50, 0 };
		byte[] arrayOfByte2 = { 29, 40, 107, 3, 0, 49, 67, 4 };
		byte[] arrayOfByte3 = { 29, 40, 107, 3, 0, 49, 69, 50 };
		byte[] arrayOfByte4 = { 29, 40, 107, pl, ph, 49, 80, 48 };
		byte[] arrayOfByte5 = { 29, 40, 107, 3, 0, 49, 81, 48 };

		
		writeBytes(new byte[] { 27, 64 });
		writeBytes(new byte[] { 27, 97, 1 });
		writeBytes(arrayOfByte1);
		writeBytes(arrayOfByte2);
		writeBytes(arrayOfByte3);
		writeBytes(arrayOfByte4);
		writeBytes(content.getBytes());
		writeBytes(arrayOfByte5);
	}
	
	private void printQrCodeElgin(String value, int modelo, int cellSize) throws IOException
	{
		// Uses the same length arithmetic as print_qr_code, but the bytes go straight into
		// printBuffer, so an IOException propagates to printQrCode.
		int len = (value.length() + 3);
		byte pL = (byte) (len % 256);
		byte pH = (byte) (len / 256);
		
		byte[] inicializar = { 0x1B, 0x40 }; // Inicializar impressora ESC @
		byte[] alinharCentro = { 0x1B, 0x61, 0x01 }; // Alinhar ao centro ESC a 1
		byte[] tipoQRCode = { 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 }; // Tipo do QRCode GS(k
		byte[] comprimentoModulo = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04 }; // Comprimento do módulo
		byte[] correcaoErro = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30 }; // Correção de erro (GS)(k)(pL)(pH)(1 = 1)(69 = E)(n)
		byte[] armazenarDados = { 0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30 }; // Armazenar dados (GS)(k)(pL + pH)(80 = P)(1 = 1)(Param M) 
		byte[] imprimir = { 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30 }; // Imprimir GS(k)(03)(1 = 1)(Q = 81)(Param 0)

		printBuffer.write(inicializar); 
		printBuffer.write(alinharCentro);
		printBuffer.write(tipoQRCode); 
		printBuffer.write(comprimentoModulo); 
		printBuffer.write(correcaoErro);
		printBuffer.write(armazenarDados);
		printBuffer.write(value.getBytes());
		printBuffer.write(imprimir);
		
		byte[] alinharEsquerda = { 0x1B, 0x61, 0x00 }; // Alinhar à esquerda ESC a 0
		printBuffer.write(alinharEsquerda);
	}

	private void printQrCodeUrano(String qrcodeStr, int modelo, int cellSize) throws IOException
	{
		int len = (qrcodeStr.length() + 3);
		byte pl = (byte) (len % 256);
		byte ph = (byte) (len / 256);
		byte[] inicializar = { 0X1B, 0X40 }; // Inicializar impressora ESC @
		byte[] alinharCentro = { 0X1B, 0X61, 0X01 }; // Alinhar ao centro ESC a 1
		byte[] tipoQRCode = { 0X1D, 0X28, 0X6B, 0X04, 0X00, 0X31, 0X41, 0X32, 0X00 }; // Tipo do QRCode GS(k
		byte[] comprimentoModulo = { 0X1D, 0X28, 0X6B, 0X03, 0X00, 0X31, 0X43, 0X04 }; // Comprimento do módulo
		byte[] correcaoErro = { 0X1D, 0X28, 0X6B, 0X03, 0X00, 0X31, 0X45, 0X30 }; // Correção de erro (GS)(k)(pL)(pH)(1 = 1)(69 = E)(n)
		byte[] armazenarDados = { 0X1D, 0X28, 0X6B, pl, ph, 0X31, 0X50, 0X30 }; // Armazenar dados (GS)(k)(pL + pH)(80 = P)(1 = 1)(Param M) 
		byte[] imprimir = { 0X1D, 0X28, 0X6B, 0X03, 0X00, 0X31, 0X51, 0X30 }; // Imprimir GS(k)(03)(1 = 1)(Q = 81)(Param 0)

		printBuffer.write(inicializar); 
		printBuffer.write(alinharCentro);
		printBuffer.write(tipoQRCode); 
		printBuffer.write(comprimentoModulo); 
		printBuffer.write(correcaoErro);
		printBuffer.write(armazenarDados);
		printBuffer.write(qrcodeStr.getBytes());
		printBuffer.write(imprimir);
		
		byte[] alinharEsquerda = { 0X1B, 0X61, 0X00 }; // Alinhar à esquerda ESC a 0
		printBuffer.write(alinharEsquerda);
	}
	
	private void addCommand(String comando, String valor)
	{
		// Looks up the command's bytes in parameters: a byte[] is written as it is and a String as
		// its default-charset bytes. Any other value type, or an absent key, writes nothing.
		if (parameters.containsKey(comando))
		{
			byte[] dados = null;
			Object comandoTxt = parameters.get(comando);
			if (comandoTxt instanceof byte[]) dados = (byte[]) comandoTxt;
			if (comandoTxt instanceof String) dados = ((String)comandoTxt).getBytes();
			if (dados != null)
			{
				writeBytes(dados);
			}
				
		}
	}
	
	protected void writeBytes(String dados)
	{
		// Null text is ignored; other text is written in the platform default charset.
		if (dados != null)
		{
			writeBytes(dados.getBytes());
		}
	}
	
	@Override
	public void writeBytes(byte[] dados)
	{
		try
		{
			// The IOException is printed and swallowed, so callers of this method never see a
			// write failure.
			printBuffer.write(dados);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public int cortarPapel(boolean total)
	{
		int retorno = 0;
		writeBytes("\n\n\n\n");
		
		// The line feeds come before the cut command. The flag chooses between TOTAL and PARCIAL,
		// and like every command the cut emits nothing if its key is not in parameters.
		String guilhotina = (total) ? COMANDO_GUILHOTINA_TOTAL : COMANDO_GUILHOTINA_PARCIAL;
		addCommand(guilhotina, null);
		
		// Returns -1 when closePrinter fails, else 0. The buffer then starts over for the next job.
		if (!closePrinter()) retorno = -1;
		// The buffer is cleared whether or not the send succeeded, so a failed job's bytes are
		// dropped. RESET and left alignment then open the next job, matching what openPrinter
		// queues.
		printBuffer.reset();
		addCommand(COMANDO_RESET, null);
		addCommand(COMANDO_TEXTO_ESQUERDA, null);
		return retorno;
	}

	@Override
	public int getNumColunas()
	{
		return numColunas;
	}
	
	private void openPrinter(String nomeImpressora) throws FileNotFoundException, L2Exception
	{
		this.printerName = nomeImpressora;
		
		// This step only checks that the service exists; the job is sent later by closePrinter,
		// which looks the service up again by the same name.
		PrintService printService = getPrinter(nomeImpressora);
		if (printService == null)
		{
			throw new L2Exception("Impressora não encontrada: " + nomeImpressora);
		}
		// After the fresh buffer is created, RESET and left alignment become the first bytes of
		// the job.
		printBuffer = new  ByteArrayOutputStream();
		
		addCommand(COMANDO_RESET, null);
		addCommand(COMANDO_TEXTO_ESQUERDA, null);
	}	

	protected boolean closePrinter()
	{
		PrintService pss = getPrinter(printerName);
		if (pss == null) return false;
		try
		{
			InputStream in = new ByteArrayInputStream( printBuffer.toByteArray() );
			// AUTOSENSE leaves detection of the data type to the print service. The watcher is
			// created on the job before print is called, and true is returned only after
			// waitForDone returns.
			DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
			DocPrintJob dpj = pss.createPrintJob(); 		    
			SimpleDoc doc = new SimpleDoc(in, flavor, null);
			PrintJobWatcher pjw = new PrintJobWatcher(dpj);
						
			dpj.print(doc, null); 
			pjw.waitForDone(); 			
			in.close();		
			return true;
		}
		catch(PrintException e)
		{
            e.printStackTrace();
            System.out.println("ERRO 1");
        }
		catch (IOException e)
		{
			e.printStackTrace();			
			System.out.println("ERRO 2");
		}
		return false;
	}
	
	private static PrintService getPrinter(String nome)
	{
		PrintService printer = null;
		if (!StrUtils.isNullOrEmpty(nome))
		{
			AttributeSet attSet = new HashAttributeSet(); 
			attSet.add(new PrinterName(nome, null));
			
			PrintService[] arrayImpressoras = PrintServiceLookup.lookupPrintServices(null, attSet);
			// A named lookup uses the first matching service; a null or empty name falls back to
			// the default service, and either path yields null when nothing is found.
			if (arrayImpressoras.length == 0) return null;
			printer = arrayImpressoras[0];
		}
		else
		{
			printer = PrintServiceLookup.lookupDefaultPrintService();
			if (printer == null)
			{
				return null;
			}
		}
		return printer;
	}

	@Override
	public int printCode128(String conteudo, int tamanhoBarras)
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
	public void printLine(boolean forte)
	{
		// Builds a rule of "=" when forte is set, or "-" otherwise, through StrUtils.concatLeft
		// sized by getNumColunas, and prints it with the italic and bold commands switched on.
		String linhaStr = (forte) ? "=" : "-";
		String linha = StrUtils.concatLeft(linhaStr, getNumColunas(), linhaStr);
		printText(linha, null, 12, true, false, true);
	}

	@Override
	public boolean canAlign()
	{
		return false;
	}

	public int printText(String mensagem, String fonte, int tamanho, boolean italico, boolean sublinhado, boolean negrito, int justificado) { return printText(mensagem, fonte, tamanho, italico, sublinhado, negrito); }
	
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
