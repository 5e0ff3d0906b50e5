package br.com.dorrenex.api.sefaz.impressao;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes images to an ESC/POS receipt printer stream as raster bit images (GS v 0).
 * Shared by the sefaz printers (RawPrinter, ImpressoraEscpGrafica) and printer.advanced.
 */
public class ESCPOSApi {

	private final OutputStream out;

	public ESCPOSApi(OutputStream out) {
		this.out = out;
	}

	/**
	 * GS v 0 m xL xH yL yH, then yH*256+yL rows of (xH*256+xL) bytes; a set bit prints a dot.
	 * A pixel is black when its luminance is below half and it is not transparent.
	 */
	public void printImage(BufferedImage image) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int bytesPerRow = (width + 7) / 8;
		out.write(new byte[] { 0x1D, 0x76, 0x30, 0x00, (byte) (bytesPerRow & 0xFF), (byte) ((bytesPerRow >> 8) & 0xFF),
				(byte) (height & 0xFF), (byte) ((height >> 8) & 0xFF) });
		byte[] row = new byte[bytesPerRow];
		for (int y = 0; y < height; y++) {
			java.util.Arrays.fill(row, (byte) 0);
			for (int x = 0; x < width; x++) {
				if (isBlack(image.getRGB(x, y))) {
					row[x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			out.write(row);
		}
		out.flush();
	}

	private static boolean isBlack(int argb) {
		int alpha = (argb >>> 24) & 0xFF;
		int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		return alpha >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}
}
