/*
 * Drives a receipt printer through a native library loaded with JNA, picking the 64-bit or 32-bit
 * library from the os.arch system property. The constructor loads the library and sets the model
 * and serial rate. lock opens the port and sends a reset, left alignment and a line-width mode,
 * and the print methods are meant to follow it. unlock closes the port. Text, QR, CODE128 and cut
 * calls return the native call's integer status as is, while printImage also returns its own -1
 * and 0.
 */
package br.com.dorrenex.api.sefaz.impressao.bematech;

import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BematechPrinter implements DirectPrinterInterface, Serializable {

	private BematechNFiscal cupom = null;

	private static final long serialVersionUID = 1L;
	
	private static final boolean DEBUG = false;
	
	/**
	 * Replaced by the constructor argument; lock sends a width mode command only when this is 64
	 * or 48.
	 */
	private int colunasPorLinha = 48;
	
	private String printDesc = "BematechPrinter";
	
	private String porta;
	
	@Override
	public String toString() {
		return printDesc;
	}

	/**
	 * The native calls report success as 1, and any other code throws L2Exception carrying that
	 * code. modelo must parse as an integer, or Integer.valueOf throws NumberFormatException. A
	 * taxaSerial of zero or below skips the serial-rate call.
	 */
	public BematechPrinter(String porta, String modelo, int colunasPorLinha, int taxaSerial) throws L2Exception {
		this.porta = porta;
		if (cupom == null) {
			 
			if (System.getProperty("os.arch").contains("64")) {
				
				NativeLibrary.addSearchPath("mp2064", ".");
				NativeLibrary.addSearchPath("mp2064", getBasePath() + File.separator + "mp2064");
				// The library is looked up through both JNA search paths and the jna.library.path
				// property, covering the code's base directory, a fixed directory and the working
				// directory.
				System.setProperty("jna.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/mp2064" + File.pathSeparator + "." );
				cupom = (BematechNFiscal) Native.loadLibrary("mp2064", BematechNFiscal.class);
				printDesc += " (x64)";
				
			} else {
				
				NativeLibrary.addSearchPath("mp2032", ".");
				NativeLibrary.addSearchPath("mp2032", getBasePath() + File.separator + "mp2032");
				System.setProperty("jna.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/mp2032/" + File.pathSeparator + "." );
				System.setProperty("java.library.path", getBasePath() + File.pathSeparator + "C:/L2MAKER/mp2032/" + File.pathSeparator + "." );
				cupom = (BematechNFiscal) Native.loadLibrary("mp2032", BematechNFiscal.class);
				printDesc += " (x86)";
				
			}
			
		}
		this.colunasPorLinha = colunasPorLinha;
		int iRetorno = cupom.ConfiguraModeloImpressora(Integer.valueOf(modelo));
		if (iRetorno!=1)
			throw new L2Exception("Falha ao configurar a impressora (" + iRetorno + ") - ConfiguraModeloImpressora");
		if (taxaSerial > 0) {
			iRetorno = cupom.ConfiguraTaxaSerial(taxaSerial);
			if (iRetorno!=1)
				throw new L2Exception("Falha ao configurar a impressora (" + iRetorno + ") - ConfiguraTaxaSerial");
		}			
	}

	/**
	 * Returns 0 for a null or empty path, a missing file or any exception, and -1 when the name
	 * does not end in .BMP in any letter case. For example, "logo.bmp" reaches ImprimeBitmap, but
	 * "logo.png" returns -1.
	 */
	public int printImage(String filePath, boolean center) {
		
		if (!StrUtils.isNullOrEmpty(filePath)) {
			File arquivo = new File(filePath);
			if (arquivo.exists()) {
				try {
				  
					if (!filePath.toUpperCase().endsWith(".BMP")) {
					  return -1;
					} else {
					  
					  return cupom.ImprimeBitmap(filePath, 0);
					}
					
				} catch (Exception ex) {
				  ex.printStackTrace();
				  return 0;
				}
			}
		}

		return 0;
	}

	private static String removerAcentos(String str) {
		return StrUtils.removerAcentos(str);
	}
	
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {
		
		// Bematech: remove os acentos
		text = removerAcentos(text);
		
		return cupom.BematechTX(text);
		
	}

	/**
	 * Centers the output, prints the QR code with fixed native parameters, then restores left
	 * alignment. The QR call's status is returned, and the alignment calls' results are dropped.
	 */
	public int printQrCode(String text, int with, int height) {
		
		// Alinhar ao centro
		char[] centralizar = new char[3];
		centralizar[0] = (char)27;
		centralizar[1] = (char)97;
		centralizar[2] = (char)1;
		cupom.ComandoTX(new String(centralizar), centralizar.length);
		
		int retorno = cupom.ImprimeCodigoQRCODE(3, 1, 0, 2, 1, text);
		
		// Alinhar a esquerda
		char[] alinhamento = new char[3];
		alinhamento[0] = (char)27;
		alinhamento[1] = (char)97;
		char[] alinharEsquerda = alinhamento;
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		
		return retorno;
	}

	public int cortarPapel(boolean total) {
		return cupom.AcionaGuilhotina((total) ?  1 : 0);
	}


	public int getNumColunas() {
		return colunasPorLinha;
	}

	public int printCode128(String text, int height) {
		// The fourth char carries the text length, so "12345" is sent with a length char of 5,
		// followed by the text and a newline.
		char[] code128 = {(char)29, (char)107, 'I', (char)text.length()};
		// Alinhar ao centro
		char[] centralizar = new char[3];
		centralizar[0] = (char)27;
		centralizar[1] = (char)97;
		centralizar[2] = (char)1;
		cupom.ComandoTX(new String(centralizar), centralizar.length);
		
		String comandoCompleto = "" + new String(code128) + text + "\n";
		int retorno = cupom.ComandoTX(comandoCompleto, comandoCompleto.length());
		
		// Alinhar a esquerda
		char[] alinhamento = new char[3];
		alinhamento[0] = (char)27;
		alinhamento[1] = (char)97;
		char[] alinharEsquerda = alinhamento;
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		
		return retorno;
		
	}

	/**
	 * Uses the location of the code source and URL-decodes it only when it contains '%', so "%20"
	 * becomes a space. If decoding fails, the encoded path is kept. A jar file gives its parent
	 * directory and a directory is used as is. Any other exception yields ".".
	 */
	private static String getBasePath() {
		try {
			String codeFilePath = BematechPrinter.class.getProtectionDomain()
					.getCodeSource().getLocation().getPath();
			if (codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			File basePath = new File(codeFilePath);
			String fileName = "";
			if (basePath.isFile()) {
				fileName = basePath.getParent();
			} else
				fileName = basePath.getPath();
			return fileName;
		} catch (Exception e) {
			return ".";
		}
	}
		
	/**
	 * Must run before printing. The reset goes first so it does not undo the alignment and width
	 * mode sent after it. Column counts other than 64 or 48 get no mode command.
	 */
	public void lock() throws L2Exception {
		
		int iRetorno = cupom.IniciaPorta(porta);
		if (iRetorno!=1)
			throw new L2Exception("Falha ao configurar a impressora (" + iRetorno + ") - IniciaPorta: " + porta);
	
		// Reinicializa a impressora
		char[] reset = {27, 64};
		cupom.ComandoTX(new String(reset), reset.length);
		
		// Alinhar a esquerda
		char[] alinhamento = new char[3];
		alinhamento[0] = (char)27;
		alinhamento[1] = (char)97;
		char[] alinharEsquerda = alinhamento;
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);

		if (colunasPorLinha == 64) {
			char[] modoCondensado = {(char)27, (char)15};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		} else if (colunasPorLinha == 48) {
			char[] modoCondensado = {(char)27, (char)72};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		}

	}

	public void unlock() {
		// The close status is not checked.
		cupom.FechaPorta();
	}
}
