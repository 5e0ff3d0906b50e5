package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.utils.L2Exception;

/**
 * Output device the DANFE text layouts print through. Every output call returns an int whose
 * meaning each implementation defines.
 */
public interface DirectPrinterInterface {

	/**
	 * center asks for the image to be centred horizontally.
	 */
	public abstract int printImage(String path, boolean center);

	/**
	 * Funcao para impressao de texto.
	 * A implementacao depende do ambiente.
	 *
	 * @param data       Texto a ser impresso
	 * @param type       Tipo de fonte
	 * @param size       Tamanho
	 * @param compact
	 * @param regrinha
	 * @param separator
	 */
	public abstract int printText( String data, String type, int size, boolean compact, boolean regrinha, boolean separator );

	/**
	 * Funcao para impressao de qrcode
	 *
	 * @param data     Texto a ser impresso como qrcode
	 * @param modulo   Tamanho do módulo
	 * @param anchor
	 */
	public abstract int printQrCode( String data, int modulo, int anchor );

	/**
	 * Funcao para impressao de codigo de barras Code128
	 *
	 * @param data     Texto a ser impresso como barcode
	 * @param modulo   Tamanho do módulo
	 */
	public abstract int printCode128( String data, int modulo );

	public abstract int cortarPapel(boolean full);

	/**
	 * numero de colunas da impressora.
	 */
	public abstract int getNumColunas();

	/**
	 * May fail with L2Exception. unlock declares no checked exception.
	 */
	public abstract void lock() throws L2Exception;

	public abstract void unlock();

}
