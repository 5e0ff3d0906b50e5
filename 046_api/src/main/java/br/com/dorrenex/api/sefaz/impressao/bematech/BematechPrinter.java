/*
 * Drives a Bematech receipt printer through the native library bound by BematechNFiscal. The
 * constructor loads mp2032 or mp2064 and sets the printer model and serial rate. lock then opens
 * the port and sends reset, alignment and column-mode commands. The print calls send text,
 * bitmaps, QR and CODE128 codes, and unlock closes the port. Raw ESC/GS sequences go through
 * ComandoTX, and the setup calls are checked against a return of 1.
 */
package br.com.dorrenex.api.sefaz.impressao.bematech;

import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

public class BematechPrinter implements DirectPrinterInterface, Serializable{
	
	/**
	 * Native binding shared by every method; it is set once in the constructor, so all other calls
	 * rely on construction having succeeded.
	 */
	private BematechNFiscal cupom=null;	
	private static final long serialVersionUID = 1L;
	private static final boolean DEBUG=false;
	/**
	 * Default width; the constructor always overwrites it, and lock uses it to pick the
	 * column-mode command.
	 */
	private int colunasPorLinha=48;
	/**
	 * Gets an " (x64)" or " (x86)" suffix at load time, so toString shows which library was bound.
	 */
	private String printDesc="BematechPrinter";
	private String porta;
	
	@Override
	public String toString() {
		return printDesc;
	}
	
	/*
	
	Modelos (parâmetro numérico da função ConfiguraModeloImpressora)
	
	IMPRESSORAS SERIAIS:	
	DR4000 (32 colunas)
	DR700				6
	CZ2000				7
	DR400 (48 colunas)	11
	LX300				12
	MX4000				13
	DR800				15
	
	IMPRESSORAS TERMICAS USB OU SERIAL:	
	DR4000			 (48 colunas)
	MP650			 (48 colunas) = parâmetro 8
	MP400			 (48 colunas) = parâmetro 11
	MP600			 (48 colunas)
	MP2500TH 		 (48 colunas)
	MP20MI 			 (32 colunas)
	MP25 			 (48 colunas)

	MP100S (SERIAL)  (48 colunas)
	
	IMPRESSORAS TERMICAS USB OU ETHERNET:
	MP4000TH         (48 colunas) = parâmetro 9
	
	*/
	
	/**
	 * Construtor de BematechPrinter
	 * @param porta ex: "IDE", "USB" (para impressora termica usb)
	 * @param modelo ex: "15" (veja constantes do programador de dispositivos)
	 * @param colunasPorLinha ex: 32,48,64
	 * @param taxaSerial taxa da porta serial; ignorada se menor ou igual a zero
	 * @throws L2Exception se a impressora não puder ser configurada
	 */
	public BematechPrinter(String porta, String modelo, int colunasPorLinha, int taxaSerial) throws L2Exception {
		this.porta = porta;
		// The field starts null, so each new instance loads the library here.
		if (cupom == null){
			String nomeLib32 = "mp2032";
			String nomeLib64 = "mp2064";
			// An os.arch such as "amd64" contains "64" and selects mp2064; a value such as "x86"
			// selects mp2032.
			if (System.getProperty("os.arch").contains("64")){
				
				NativeLibrary.addSearchPath(nomeLib64,".");
				// The native library is searched for in the working directory and in a subfolder
				// named after the library, next to the jar or classes directory.
				NativeLibrary.addSearchPath(nomeLib64,getBasePath() + File.separator + nomeLib64);
				System.setProperty("jna.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/"+nomeLib64 + File.pathSeparator+".");
				cupom = (BematechNFiscal) Native.loadLibrary(nomeLib64, BematechNFiscal.class);
				printDesc += " (x64)";
		    }
			else{
				NativeLibrary.addSearchPath(nomeLib32,".");
				NativeLibrary.addSearchPath(nomeLib32,getBasePath() + File.separator + nomeLib32);
				System.setProperty("jna.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/"+nomeLib32+"/" + File.pathSeparator+".");
				System.setProperty("java.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/"+nomeLib32+"/" + File.pathSeparator+".");
				cupom = (BematechNFiscal) Native.loadLibrary(nomeLib32, BematechNFiscal.class);
				printDesc += " (x86)";
			}
			
		}
		this.colunasPorLinha = colunasPorLinha;
				
		// Integer.valueOf throws NumberFormatException for a non-numeric modelo, before any native
		// setup call runs.
		int iRetorno =cupom.ConfiguraModeloImpressora(Integer.valueOf(modelo));
		if (iRetorno!=1) throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - ConfiguraModeloImpressora("+modelo+")");
		// A rate of zero or less skips serial configuration, for example for USB ports.
		if (taxaSerial>0){
			iRetorno =cupom.ConfiguraTaxaSerial(taxaSerial);
			if (iRetorno!=1) throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - ConfiguraTaxaSerial("+taxaSerial+")");
		}
		
	}

	public int printImage(BufferedImage imagem, boolean center){
		try{
			//gera um arquivo temporario
			File targetFile = File.createTempFile("print", ".bmp");
			try{
				// The bitmap is written to a temporary file because ImprimeBitmap takes a path,
				// and the finally block removes the file even if printing throws.
				ImageIO.write(imagem, "bmp", targetFile);
				return cupom.ImprimeBitmap(targetFile.getAbsolutePath(),0);
			}
			finally{
				targetFile.delete();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		// Reached only when creating, writing or printing the file threw an exception.
		return -1;
	}

	@Override
	public int printImage(String filePath, boolean center){
		if (!StrUtils.isNullOrEmpty(filePath)){
			File f = new File(filePath);
			if (f.exists()){
				try{
					// The check ignores case, so "logo.bmp" matches; other image types return -1,
					// while a null, empty or missing path returns 0.
					if (filePath.toUpperCase().endsWith(".BMP")){
						int iRetorno = cupom.ImprimeBitmap(filePath,0);
						return iRetorno;
					}
					return -1;
				}catch (Exception ex){
					ex.printStackTrace();
					return 0;
				}			
			}
		}
		return 0;
	}


	private static String removerAcentos(String texto){
		return StrUtils.removerAcentos(texto);
	}
	
	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold){
		// Accents are removed before sending, and only the text reaches BematechTX.
		text = removerAcentos(text);
		int iRet = cupom.BematechTX(text);
		return iRet;
	}

	public boolean canAlign(){
		return false;
	}

	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign){
		return 0;
	}

	public int printQrCode(String text, int with, int height){

		//Centraliza
		char[] centralizar = {(char) 27, 'a', 1};
		// The printer is centered before the QR code and set back to left alignment after it, and
		// the method returns only the QR call's status.
		cupom.ComandoTX(new String(centralizar), centralizar.length);

	    int retorno = cupom.ImprimeCodigoQRCODE(3, 1, 0, 2, 1,  text);		
		
		//Alinha Esquerda
		char[] alinharEsquerda = {(char) 27, 'a', 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);

	    return retorno;	    
	}

	@Override
	public int cortarPapel(boolean total){
		// true maps to mode 1 and false to mode 0.
		return cupom.AcionaGuilhotina(total?1:0);
	}

	@Override
	public void finalizarBloco(){
	}

	@Override
	public boolean isGraphical(){
		return false;
	}

	@Override
	public int getNumColunas(){
		return this.colunasPorLinha;
	}

	@Override
	public int printCode128(String text, int height){
		// GS k 'I' seguido do tamanho: comando de código de barras CODE128
		 char[] code128 = {0x1d,'k','I',(char) text.length()};
		 
		//Centraliza
		char[] centralizar = {(char) 27, 'a', 1};
		cupom.ComandoTX(new String(centralizar), centralizar.length);
		
		// The trailing newline is part of the command buffer, and its count comes from the
		// combined string's length.
		text = new String(code128)+text+"\n";
		int retorno = cupom.ComandoTX(text, text.length());
		
		//Alinha Esquerda
		char[] alinharEsquerda = {(char) 27, 'a', 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		 
		return retorno;
	}

	private static String getBasePath(){
		String fileName = "";
		try{
			// This is the jar file or classes directory the class was loaded from.
			String codeFilePath = BematechPrinter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if (codeFilePath.contains("%")){
				try{
					// URL escapes such as "%20" become spaces, so the path matches the real
					// folder.
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				}
				catch (UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
	
			File basePath = new File(codeFilePath);
			// A jar yields its parent directory, and a classes directory is used as is. Any
			// exception yields ".".
			if (basePath.isFile()){
				fileName = basePath.getParent();
			}else{
				fileName = basePath.getPath();
			}
			return fileName;
		}catch (Exception e){
			return ".";
		}
	}

	@Override
	public void lock() throws L2Exception{
		// Must run before printing, since it opens the port; a status other than 1 throws and
		// nothing is sent.
		int iRetorno = cupom.IniciaPorta(porta);
		if (iRetorno!=1) throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - IniciaPorta: "+porta);
		
		char[] reset = {27, 64};
		cupom.ComandoTX(new String(reset), reset.length);		
		
		//Alinha Esquerda
		char[] alinharEsquerda = {(char) 27, 'a', 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		// Only 64 or 48 columns send a mode command, so a width such as 32 keeps the printer's
		// state after reset.
		if (colunasPorLinha == 64){
			char[] modoCondensado = {(char) 27, 15};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		}else if (colunasPorLinha == 48){
			char[] modoCondensado = {(char) 27, 72};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		}
	}

	@Override
	public void unlock(){
		// Closes the port opened by lock, ending the lock, print, unlock sequence.
		cupom.FechaPorta();
	}

	@Override
	public void writeBytes(byte[] string){
		// The bytes are decoded with the platform default charset, and the decoded char count is
		// passed as the length.
		String c = new String(string);
		cupom.ComandoTX(c, c.length());
	}

	@Override
	public void printLine(boolean dupla){
		String c = dupla?"=":"-";
		// Fills one printer line using '=' for double or '-' for single, routed through printText
		// so it goes out via BematechTX.
		printText(StrUtils.concatLeft(c, this.getNumColunas(), c),null, 12,true,false,true);

	}
	
}
