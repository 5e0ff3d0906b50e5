/*
 * Drives a receipt printer through a native SDK loaded with JNA, picking the 64- or 32-bit library
 * from os.arch. The constructor reads the settings map, loads the library, sets the printer model
 * and, when asked, the serial rate, and throws L2Exception on any return other than 1. lock opens
 * the configured port and resets alignment and condensed mode to match the column count; unlock
 * closes it. Text, images, QR codes, CODE128 barcodes, cuts and raw bytes all go through the same
 * BematechNFiscal handle held in cupom.
 */
package br.com.dorrenex.api.sefaz.impressao.bematech;

import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Classe para acesso a Impressora bematech
 * 
 */
public class BematechPrinter implements DirectPrinterInterface, Serializable {
	
	private BematechNFiscal cupom = null;
	private static final long serialVersionUID = 1L;
	private static final boolean DEBUG = false;
	// Strings go to the SDK one byte per char, so the bytes of writeBytes arrive unchanged
	private static final Map<String, Object> OPCOES_SDK = Collections.singletonMap(Library.OPTION_STRING_ENCODING, "ISO-8859-1");
	
	/**
	 * Characters per line: lock uses it to choose the condensed-mode command, and printLine uses
	 * it as the width of its rule.
	 */
	private int colunasPorLinha = 48;
	
	/**
	 * Returned by toString; the constructor appends the architecture of the loaded library, e.g.
	 * "BematechPrinter (x64)".
	 */
	private String printDesc = "BematechPrinter";

	@Override
	public String toString() {
		return printDesc;
	}
	
	private String porta;
	
	/**
	 * True only when GUILHOTINA_TOTAL is "S" in any case; otherwise cortarPapel turns every
	 * total-cut request into a partial one.
	 */
	private boolean suportaGuilhotinaTotal = false;
	
	public BematechPrinter(Map<String, Object> dadosImpressora) throws L2Exception {
		
		String portaConfig = dadosImpressora.containsKey("PORTA") ? String.valueOf( dadosImpressora.get("PORTA")) : null;
		if ( StrUtils.isNullOrEmpty( portaConfig) )
			portaConfig = "USB";
		
		String modeloImpressora = dadosImpressora.containsKey("MODELO") ? String.valueOf( dadosImpressora.get("MODELO")) : null;
		if ( StrUtils.isNullOrEmpty( modeloImpressora) )
			modeloImpressora = "7";

		// A COLUNAS_NUM or BAUD_RATE value that is not an integer throws NumberFormatException
		// here, before any library is loaded; BAUD_RATE 0, the default, skips the serial-rate
		// step.
		int numColunas = dadosImpressora.containsKey("COLUNAS_NUM") ? Integer.valueOf( String.valueOf( dadosImpressora.get("COLUNAS_NUM"))) : 48;
		int baudRate = dadosImpressora.containsKey("BAUD_RATE") ? Integer.valueOf( String.valueOf( dadosImpressora.get("BAUD_RATE"))) : 0;
		
		this.suportaGuilhotinaTotal = dadosImpressora.containsKey("GUILHOTINA_TOTAL") && "S".equalsIgnoreCase( String.valueOf( dadosImpressora.get("GUILHOTINA_TOTAL")) );
		
		this.porta = portaConfig;
		
		if ( cupom == null ) { 
			
			// Verifica se é 32 ou 64 bits
			if ( System.getProperty("os.arch").contains("64") ) {
				
				// An os.arch containing "64", such as amd64, selects mp2064; any other value, such
				// as x86, takes the mp2032 branch. The working directory and the library folder
				// next to the jar are added to JNA's search path before loading.
				NativeLibrary.addSearchPath("mp2064", ".");
				NativeLibrary.addSearchPath("mp2064", getBasePath()+File.separator+"mp2064");
				// caminhoAtual keeps any path already set, so with jna.library.path "/opt/lib" on
				// Linux the new value starts "/opt/lib:" and the new folders follow.
				System.setProperty("jna.library.path", caminhoAtual("jna.library.path") + getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2064"+File.pathSeparator+".");
				System.setProperty("java.library.path", caminhoAtual("java.library.path") + getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2064/"+File.pathSeparator+".");
				
				// Runs on every construction; if the library cannot be found, Native.loadLibrary
				// throws UnsatisfiedLinkError out of the constructor.
				cupom = Native.loadLibrary("mp2064",BematechNFiscal.class, OPCOES_SDK);
				
				printDesc += " (x64)";
				
			} else {

				NativeLibrary.addSearchPath("mp2032", ".");
				NativeLibrary.addSearchPath("mp2032", getBasePath()+File.separator+"mp2032");
				System.setProperty("jna.library.path", caminhoAtual("jna.library.path") + getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2032/"+File.pathSeparator+".");
				System.setProperty("java.library.path", caminhoAtual("java.library.path") + getBasePath()+File.pathSeparator+"C:/L2MAKER/mp2032/"+File.pathSeparator+".");
				
				cupom = Native.loadLibrary("mp2032",BematechNFiscal.class, OPCOES_SDK);
				
				printDesc += " (x86)";

			}
		}
		
		this.colunasPorLinha = numColunas;
		
		// Integer.valueOf throws NumberFormatException on a non-numeric MODELO; any SDK return
		// other than 1 counts as failure.
		int retorno = cupom.ConfiguraModeloImpressora(Integer.valueOf(modeloImpressora));
		if ( retorno != 1 ) {
			throw new L2Exception( "Falha ao configurar a impressora (" + retorno + ") - ConfiguraModeloImpressora(" + modeloImpressora + ")" );
		}

		if ( baudRate > 0 ) {
			retorno = cupom.ConfiguraTaxaSerial( Integer.valueOf(baudRate) );
			if ( retorno != 1 ) {
				throw new L2Exception( "Falha ao configurar a impressora (" + retorno + ") - ConfiguraTaxaSerial(" + baudRate + ")" );
			}
		}
		
	}
	
	/**
	 * The SDK prints from a file path, so the image is first written to a temporary BMP. The
	 * finally block deletes the file whether or not printing succeeds, and any exception,
	 * including failure to create the file, yields -1.
	 */
	public int printImage(BufferedImage image, boolean centralizar ) {
		try {
			
			File file = File.createTempFile("print", ".bmp");
			
			try {
				
				ImageIO.write(image, "bmp", file);
				
				return cupom.ImprimeBitmap(file.getAbsolutePath(), 0);

			} finally {
				file.delete();
			}
			
		
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns 0 for a null, empty or missing path or on an exception, and -1 for a name not ending
	 * in .bmp in any case, such as logo.png. Otherwise it returns the SDK's code.
	 */
	public int printImage(String imagePath, boolean centralizar) {
		
		if ( StrUtils.isNullOrEmpty(imagePath) || !new File(imagePath).exists() )
			return 0;
		
		try {
			
			// Apenas BMP é aceito
			if ( !imagePath.toUpperCase().endsWith(".BMP") )
				return -1;
			
			return cupom.ImprimeBitmap(imagePath, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static String removerAcentos(String str) {
		return StrUtils.removerAcentos( str );
		
	}
	
	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {
		
		String textoFormatado = removerAcentos(text);
		
		return cupom.BematechTX( textoFormatado );

	}
	
	/**
	 * Only the ImprimeCodigoQRCODE result is returned; the codes of the two alignment commands are
	 * not checked.
	 */
	public int printQrCode(String content, int size, int errorCorrectionLevel) {
		
		// Centraliza, imprime o QR Code e volta o alinhamento para a esquerda
		char[] comando = { 0x1b, 0x61, 0x01};
		cupom.ComandoTX( new String(comando), comando.length );
		
		int retorno = cupom.ImprimeCodigoQRCODE(3, 1, 0, 2, 1, content);
		
		comando = new char[] { 0x1b, 0x61, 0x00};
		cupom.ComandoTX( new String(comando), comando.length );
		
		return retorno;

	}
	
	@Override
	public int cortarPapel(boolean total) {
		
		if ( !suportaGuilhotinaTotal )
			total = false;
		
		return cupom.AcionaGuilhotina( total ?  1 : 0);
		
	}

	public int getNumColunas() {
		return colunasPorLinha;
	}
	
	@Override
	public int printCode128(String codigo, int altura) {
		
		// Centraliza, envia o código de barras CODE128 e volta o alinhamento para a esquerda
		char[] comando = { 0x1D, 0x6b, 0x49, (char) codigo.length()};
		char[] comandoCentraliza = { 0x1b, 0x61, 0x01};
		
		cupom.ComandoTX( new String(comandoCentraliza), comandoCentraliza.length );
		// The fourth header char holds the data length. For codigo "12345" the string is 4 header
		// chars, 5 digits and a newline, 10 in all, and that count goes to ComandoTX. Only this
		// send's code is returned.
		String dados = new String(comando) + codigo + "\n";
		
		int retorno = cupom.ComandoTX( dados, dados.length() );

		comando = new char[] { 0x1b, 0x61, 0x00};
		cupom.ComandoTX( new String(comando), comando.length );
		
		return retorno;
	}

	// The path already set, followed by a separator, or "" when none is set
	private static String caminhoAtual(String propriedade) {
		String caminho = System.getProperty(propriedade);
		return StrUtils.isNullOrEmpty(caminho) ? "" : caminho + File.pathSeparator;
	}

	// get da classe jar
	private static String getBasePath() {
		try {
			// Location of the jar or classes folder that holds this class; percent escapes such as
			// %20 are decoded so that File sees the real characters.
			String caminho = BematechPrinter.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if( caminho.contains( "%" ) ) {
	        	try {
					caminho = URLDecoder.decode(caminho,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	        }
			File f = new File(caminho);
			
			String path;
	        // A jar yields its parent folder and a classes directory yields itself; any exception
	        // along the way falls back to ".".
	        if (f.isFile()) {
	        	path = f.getParent();
	        } else {
	            path = f.getPath();
	        }
	        
	        return path;
	        
		} catch ( Exception e ) {
			// usa o diretório atual
		}
		
		return ".";
    }

	@Override
	public void lock() throws L2Exception {
		
		// A port that fails to open aborts with L2Exception. The mode commands that follow only
		// log their failures to standard error, so lock still completes if they fail.
		int retorno = cupom.IniciaPorta(porta);
		if ( retorno != 1 ) {
			throw new L2Exception( "Falha ao configurar a impressora (" + retorno + ") - IniciaPorta: " + porta +"");
		}
		
		// reset de tudo
        char[] comandoReset = new char[] {0x1b, 0x40};
        int resultado = cupom.ComandoTX(new String(comandoReset), comandoReset.length);
        if ( resultado != 1 )
        	System.err.println("Bematech - Falha ao tentar resetar as configurações: " + resultado );
        
        // Alinhar tudo a esquerda
        char[] comandoAlinharEsquerda = new char[] {0x1b, 0x61, 0x00};
        resultado = cupom.ComandoTX(new String(comandoAlinharEsquerda), comandoAlinharEsquerda.length);
        if ( resultado != 1 )
        	System.err.println("Bematech - Falha ao tentar ativar alinhamento a esquerda: " + resultado );
        
        // Ativa ou desativa o modo condensado (Texto pequeno) conforme o número de colunas
        if ( colunasPorLinha == 64 ) {
	        // 64 columns turns condensed mode on and 48 turns it off; any other count leaves the
	        // mode as the reset set it.
	        char[] comandoCondensado = new char[] {0x1b, 0x0f};
	        resultado = cupom.ComandoTX(new String(comandoCondensado), comandoCondensado.length);
	        if ( resultado != 1 )
	        	System.err.println("Bematech - Falha ao tentar ativar o modo condensado: " + resultado );
        } else if ( colunasPorLinha == 48 ) {
	        char[] comandoCondensado = new char[] {0x1b, 'H'};
	        resultado = cupom.ComandoTX(new String(comandoCondensado), comandoCondensado.length);
	        if ( resultado != 1 )
	        	System.err.println("Bematech - Falha ao tentar desativar o modo condensado: " + resultado );
        }   
        
	}

	@Override
	public void unlock() {
		cupom.FechaPorta();
	}

	@Override
	public void writeBytes(byte[] bytes) {
		// One char per byte, so the count sent is the byte count.
		String dados = new String(bytes, StandardCharsets.ISO_8859_1);
		cupom.ComandoTX( dados, dados.length() );
	}

	@Override
	public void printLine(boolean isDouble) {
		String textoLinha = isDouble ? "=" : "-";
		// The rule is built by StrUtils.concatLeft from "=" or "-" to getNumColunas() characters,
		// followed by a newline, and is printed through printText.
		printText(StrUtils.concatLeft( textoLinha, getNumColunas(), textoLinha) + "\n", null, 12, true, false, true);
	}

	@Override
	public boolean canAlign() {
		return false;
	}
	
	@Override
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign) {
		String textoFormatado = removerAcentos(text);
		return cupom.BematechTX( textoFormatado );
	}

	@Override
	public void finalizarBloco() {
	}
	
	@Override
	public boolean isGraphical() {
		return false;
	}

}
