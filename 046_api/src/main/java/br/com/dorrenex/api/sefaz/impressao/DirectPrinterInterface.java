package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.utils.L2Exception;

import java.awt.image.BufferedImage;

/**
 * The output device the DANFE layouts draw on, whether text or graphic. Return values of 0 mean
 * success and -1 means not done, as used by ImpressoraEscpGrafica.
 */
public interface DirectPrinterInterface {
	/**
	 * These font sizes work as codes. ImpressoraEscpGrafica renders FONTE_TITULO at 1.5 times its
	 * computed size and every other value at the base size.
	 */
	public static final int FONTE_TEXTO = 12;
	public static final int FONTE_CABECALHO = 14;
	public static final int FONTE_TITULO = 16;

	/**
	 * Values for textAlign. The six-argument printText in ImpressoraEscpGrafica passes 1, which is
	 * ALIGN_LEFT.
	 */
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_RIGTH = 3;

	public int printImage(String filePath, boolean center);
	public int printImage(BufferedImage img, boolean center);
	
	/**
	 * Grava o texto no buffer
	 * @param text : Texto a ser impresso
	 * @param fontName: Nome da fonte
	 * @param fontSize: Tamanho da fonte
	 * @param italic ; Itálico
	 * @param underline: Sublinhado
	 * @param bold: Negrito
	 */
	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold);

	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign);
	
	/**
	 * Grava o qrCode no so buffer.
	 * @param text : Texto do QrCode
	 * @param width : Tamanho horizontal em pixels
	 * @param height : Tamanho vertical em pixels
	 */
	public int printQrCode(String text, int width, int height);

	/**
	 * Grava o codigo de barras 128 no buffer.
	 * @param text : Texto do codigo de barras
	 * @param height : Altura do codigo de barras
	 */
	public int printCode128(String text, int height);

	/**
	 * Imprime no Fim dos dados no buffer
	 * @param total : Define se o corte sera total ou parcial
	 */
	public int cortarPapel(boolean total);
	
	public int getNumColunas();
	public void lock() throws L2Exception;
	public void unlock();
	public void writeBytes(byte[] byteArray);
	
	/**
	 * Draws a horizontal separator. With dupla set it draws two lines.
	 */
	public void printLine(boolean dupla);
	
	/**
	 * Indica se a impressora suporta alinhamento
	 */
	public boolean canAlign();

	/**
	 * Esta função é util para algumas impressoras que nescessitam esperar
	 * pela impressão final.
	 */
	public void finalizarBloco();
	/**
	 * True when output is rendered as an image instead of sent as text.
	 */
	public boolean isGraphical();
	

}
