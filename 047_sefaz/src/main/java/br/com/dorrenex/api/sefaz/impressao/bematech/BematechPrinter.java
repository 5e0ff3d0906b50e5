/*
 * Drives a thermal printer through a native library loaded with JNA. The constructor picks the
 * 64-bit or 32-bit library from the JVM architecture, then sets the model, the optional serial
 * rate and the port, and sends the start-up byte sequences. After that, every print method goes
 * through the same `cupom` instance. The barcode and QR methods switch to centred alignment and
 * restore left alignment afterwards, so later text stays left-aligned. Native calls return an int,
 * and the constructor treats anything other than 1 as failure.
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
	private int colunasPorLinha = 48;
	
	public BematechPrinter(String porta, String modelo, int colunasPorLinha, int taxaSerial) throws L2Exception {
		
		if (this.cupom==null) {
			
			// An `os.arch` value such as "amd64" selects the 64-bit library name. The library is
			// searched for in the current directory and in a subfolder of the code's base path
			// named after the library.
			if (System.getProperty("os.arch").contains("64")) {
				
				com.sun.jna.NativeLibrary.addSearchPath("mp2064", ".");
				com.sun.jna.NativeLibrary.addSearchPath("mp2064", getBasePath()+File.separator+"mp2064");
				System.setProperty("jna.library.path", getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2064"+File.pathSeparator+".");
				
				this.cupom = (BematechNFiscal)Native.loadLibrary("mp2064", BematechNFiscal.class);
			
			} else {
				
				com.sun.jna.NativeLibrary.addSearchPath("mp2032", ".");
				com.sun.jna.NativeLibrary.addSearchPath("mp2032", getBasePath()+File.separator+"mp2032");
				System.setProperty("jna.library.path", getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2032/"+File.pathSeparator+".");

				this.cupom = (BematechNFiscal)Native.loadLibrary("mp2032", BematechNFiscal.class);
				
			}
		
		}
		
		this.colunasPorLinha  = colunasPorLinha;
		
		// `modelo` must be numeric text, or `Integer.valueOf` throws `NumberFormatException`
		// before any native configuration happens.
		int iRetorno = cupom.ConfiguraModeloImpressora(Integer.valueOf(modelo));
        if (iRetorno != 1) {
        	throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - ConfiguraModeloImpressora");
        }

        // A rate of zero or below skips the native call entirely.
        if (taxaSerial>0) {
        	iRetorno = cupom.ConfiguraTaxaSerial(taxaSerial);
	        if (iRetorno != 1) {
	        	throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - ConfiguraTaxaSerial");
	        }
        }

		iRetorno = cupom.IniciaPorta(porta);
        if (iRetorno != 1) {
        	throw new L2Exception("Falha ao configurar a impressora ("+iRetorno+") - IniciaPorta: "+porta);
        }
        
		// These sequences are sent only after the port is open, and their return values are
		// ignored.
		char reset[] = {27, 64};
		cupom.ComandoTX(new String(reset), reset.length);
		
		char alinharEsquerda[] = {27, 97, 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
	
		// Only 64 and 48 columns send a mode sequence. Any other width is still stored and
		// reported by `getNumColunas`.
		if (this.colunasPorLinha==64) {
			char modoCondensado[] = {27, 15};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		} else if (this.colunasPorLinha==48) {
			char modoCondensado[] = {27, 72};
			cupom.ComandoTX(new String(modoCondensado), modoCondensado.length);
		}
	
	}

	
	@Override
	public int printImage(String filePath, boolean center) {

		// Returns 0 for a null or empty path, a missing file or an exception. Returns -1 for an
		// existing file whose name does not end in ".BMP" in any case (so "logo.bmp" prints).
		// Otherwise it returns the native result.
		if (!StrUtils.isNullOrEmpty(filePath)) {
			
			File f = new File(filePath);
			if (f.exists()) {
				
				try {
					
					if (filePath.toUpperCase().endsWith(".BMP")) {
						return cupom.ImprimeBitmap(filePath, 0);
					} else {
						return -1;
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					return 0;
				}
				
			}
		}
		
		return 0;
		
	}
	
	public static String removerAcentos(String str) {
		return StrUtils.removerAcentos(str);
	}

	
	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {
		
		// Accents are stripped before the text reaches the printer, and the native return value is
		// passed back unchanged.
		text = removerAcentos(text);
		
		int retorno = cupom.BematechTX(text);
		
		return retorno;
		
	}

	
	@Override
	public int printQrCode(String text, int with, int height) {
		
		char centralizar[] = {27, 97, 1};
		cupom.ComandoTX(new String(centralizar), centralizar.length);

		// The caller receives the QR call's result. Left alignment is restored whatever that
		// result is.
		int retorno = cupom.ImprimeCodigoQRCODE(3, 1, 0, 2, 1, text);
		
		char alinharEsquerda[] = {27, 97, 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		
		return retorno;
		
	}

	
	@Override
	public int cortarPapel(boolean total) {
		
		// `true` becomes 1 and `false` becomes 0 for the native call.
		return cupom.AcionaGuilhotina(total ? 1 : 0);
	
	}

	
	@Override
	public int getNumColunas() {

		return this.colunasPorLinha;
	
	}


	@Override
	public int printCode128(String text, int height) {
		
		// The data length goes into a single char after the prefix. For example, "ABC" yields the
		// prefix with 3, then "ABC\n". Only the send of this data determines the returned value.
		char code128[] = {29, 'k', 73, (char) text.length()};
		
		char centralizar[] = {27, 97, 1};
		cupom.ComandoTX(new String(centralizar), centralizar.length);
		
		String comandoCompleto=new String(code128)+text+"\n";
		
		int retorno = cupom.ComandoTX(comandoCompleto, comandoCompleto.length());
		
		char alinharEsquerda[] = {27, 97, 0};
		cupom.ComandoTX(new String(alinharEsquerda), alinharEsquerda.length);
		
		return retorno;
		
	}
	
	
	private static String getBasePath() {

		try {
			
			// This is the location of the jar or class directory. Percent escapes such as %20 are
			// decoded. A jar file yields its parent directory, a directory is used as is, and any
			// exception yields ".".
			String codeFilePath = BematechPrinter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			
			if (codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			File basePath = new File(codeFilePath);
			
			String fileName;
			if (basePath.isFile()) {
				fileName = basePath.getParent();
			} else {
				fileName = basePath.getPath();
			}
			
			return fileName;
		} catch (Exception e) {
			return ".";
		}
		
	}
	
	

}
