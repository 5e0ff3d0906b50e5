/*
 * Drives a printer through the native E1_Impressora01 library, using the E1 JNA interface. The
 * constructor loads the library, opens the connection from the settings map and initializes the
 * printer, so lock and unlock have nothing to do. Each print method turns its arguments into a
 * single E1 call and returns that call's code; printImage(BufferedImage) first saves the image as
 * a temporary PNG and then goes through printImage(String).
 */
package br.com.dorrenex.api.sefaz.impressao.elgin;

import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;

import com.sun.jna.Native;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

public class ElginPrinter implements DirectPrinterInterface {

	private E1 e1;
	
	private int numColunas = 40;
	
	public ElginPrinter(Map<String, Object> dadosImpressora) throws L2Exception {
		
		int tipomodelo = 1;
		String modelo = dadosImpressora.containsKey("MODELO") ? String.valueOf(dadosImpressora.get("MODELO")) : "MP-4200";
		String conexao = dadosImpressora.containsKey("PORTA") ? String.valueOf(dadosImpressora.get("PORTA")) : "USB";
		// A COLUNAS_NUM that is not an integer throws NumberFormatException; a valid one replaces
		// the default of 40.
		if (dadosImpressora.containsKey("COLUNAS_NUM")) numColunas = Integer.parseInt(String.valueOf(dadosImpressora.get("COLUNAS_NUM")));
		// Found by JNA on jna.library.path (E1_Impressora01.dll, libE1_Impressora01.so)
		String dllPath = "E1_Impressora01";
		
		e1 = Native.loadLibrary( dllPath, E1.class);
		
		// Both results are only written to standard output, so construction completes whatever
		// they return.
		int resAbertura = e1.AbreConexaoImpressora(tipomodelo, modelo, conexao, 0);
		System.out.println("AbreConexaoImpressora: " + resAbertura);
		
		int resInicializa = e1.InicializaImpressora();
		System.out.println("InicializaImpressora: " + resInicializa);
		
	}

	@Override
	public int printImage(String imagePath, boolean centralizar) {
		return e1.ImprimeImagem( imagePath );
	}

	@Override
	public int printImage(BufferedImage image, boolean centralizar) {
		try {

			// deleteOnExit handles the case where writing or printing throws and the explicit
			// delete below is skipped.
			File tmp = File.createTempFile("elgin", ".png");
			tmp.deleteOnExit(); // garantia
			
			ImageIO.write(image, "png", tmp);
			
			int resultado = printImage(tmp.getAbsolutePath(), centralizar);
			
			tmp.delete();
			
			return resultado;
			
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int printText(String text, String fontName, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline) {
		return printText(text, fontName, fontSize, isBold, isItalic, isUnderline, 1);
	}
	
	@Override
	public int printText(String text, String fontName, int fontSize, boolean isBold, boolean isItalic, boolean isUnderline, int fontIdv) {
		
		int tipoOffSet = 0;
		// fontIdv values 1, 2 and 3 map to offsets 0, 1 and 2; any other value keeps 0. The
		// six-argument form passes 1, which gives offset 0.
		switch (fontIdv) {
			case 1 : 
				tipoOffSet = 0;
				break;
			case 2 : 
				tipoOffSet = 1;
				break;
			case 3 : 
				tipoOffSet = 2;
				break;
		}

		// The flags add up: "Fonte B" in any case adds 1, bold adds 2 and underline adds 8, so
		// Fonte B in bold and underlined gives 11.
		int tipoFormatacao = 0;
		if ( "Fonte B".equalsIgnoreCase( fontName ) )
			tipoFormatacao += 1;
		if ( isBold )
			tipoFormatacao += 2;
		if ( isUnderline )
			tipoFormatacao += 8;
		
		// Uses integer division twice. Size 12 gives 12/8-1 = 0, and size 64 gives 7 and then 7/6
		// = 1, so every size below 56 sends 0.
		int nEsp = Math.max(0, ( ( fontSize / 8 ) - 1 ) );
		
		return e1.ImpressaoTexto(text, tipoOffSet, tipoFormatacao, nEsp / 6);
		
	}

	@Override
	public int printQrCode(String content, int size, int errorCorrectionLevel) {
		return e1.ImpressaoQRCode(content, 6, 3);
	}

	@Override
	public int printCode128(String content, int height) {
		return e1.ImpressaoCodigoBarras(8, content, height, 3, 4);
	}

	@Override
	public int cortarPapel(boolean total) {
		if ( total ) 
			return e1.CorteTotal(1);
		
		return e1.Corte(1);
	}

	@Override
	public int getNumColunas() {
		return numColunas;
	}

	@Override
	public void lock() throws L2Exception {
	}

	@Override
	public void unlock() {
	}

	@Override
	public void writeBytes(byte[] bytes) {
		e1.DirectIO(bytes, bytes.length, new byte[] {}, 0);
	}

	@Override
	public void printLine(boolean isDouble) {
		// Feeds one line, or two for a double line, instead of drawing a rule.
		e1.AvancaPapel( isDouble ? 2 : 1 );
	}

	@Override
	public boolean canAlign() {
		return true;
	}
	
	@Override
	public void finalizarBloco() {
	}

	@Override
	public boolean isGraphical() {
		return false;
	}

}
