/*
 * Contract for printer drivers. The constants give the font sizes and alignment codes that
 * BaseText reuses. MakerProxy reads the int results as status: printText and printQrCode succeed
 * only when they return 1, printImage when it returns zero or more. lock and unlock bracket a
 * printing session.
 */
package br.com.dorrenex.api.printer.advanced;

import br.com.dorrenex.api.utils.L2Exception;

import java.awt.image.BufferedImage;

public interface DirectPrinterInterface {
	int FONTE_TEXTO = 12;
	int FONTE_CABECALHO = 14;
	int FONTE_TITULO = 16;
	
	int ALIGN_LEFT = 1;
	int ALIGN_CENTER = 2;
	int ALIGN_RIGTH = 3;

	int printImage(String file, boolean alinhamento);
	int printImage(BufferedImage img, boolean alinhamento);
	
	int printText(String text, String font, int align, boolean italic, boolean sublinhado, boolean negrito);
	int printText(String text, String font, int align, boolean italic, boolean sublinhado, boolean negrito, int size);

	int printQrCode(String code, int width, int height);

	int printCode128(String code, int height);

	int cortarPapel(boolean total);

	int getNumColunas();
	void lock() throws L2Exception;
	void unlock();

	void writeBytes(byte[] infoToPrint);
	
	void printLine(boolean total);

	boolean canAlign();
	void finalizarBloco();
	boolean isGraphical();


}
