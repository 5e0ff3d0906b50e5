package br.com.dorrenex.api.printer.advanced.fabricante.zebra;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns an image into a ZPL label: ^XA ^FO0,0 ^GFA (ASCII hex graphic field, one bit a dot, a set
 * bit prints) ^FS ^XZ. A pixel prints when it is not transparent and its luminance is below half.
 */
public class ZPLConveter {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String imageToZpl(String filePath, boolean comprimir) throws IOException {
		BufferedImage image = ImageIO.read(new File(filePath));
		if (image == null)
			throw new IOException("Imagem inválida: " + filePath);
		return imageToZpl(image, comprimir);
	}

	/**
	 * comprimir: a row equal to the one above is sent as ':' and a blank row as ','.
	 */
	public static String imageToZpl(BufferedImage image, boolean comprimir) {
		int width = image.getWidth();
		int height = image.getHeight();
		int bytesPerRow = (width + 7) / 8;
		StringBuilder dados = new StringBuilder();
		String anterior = null;
		for (int y = 0; y < height; y++) {
			char[] linha = new char[bytesPerRow * 2];
			boolean vazia = true;
			for (int b = 0; b < bytesPerRow; b++) {
				int valor = 0;
				for (int bit = 0; bit < 8; bit++) {
					int x = b * 8 + bit;
					if (x < width && isBlack(image.getRGB(x, y)))
						valor |= 0x80 >> bit;
				}
				vazia &= valor == 0;
				linha[b * 2] = HEX[valor >> 4];
				linha[b * 2 + 1] = HEX[valor & 0x0F];
			}
			String hex = new String(linha);
			if (comprimir && hex.equals(anterior))
				dados.append(':');
			else if (comprimir && vazia)
				dados.append(',');
			else
				dados.append(hex);
			anterior = hex;
		}
		int total = bytesPerRow * height;
		return "^XA^FO0,0^GFA," + total + "," + total + "," + bytesPerRow + "," + dados + "^FS^XZ";
	}

	private static boolean isBlack(int argb) {
		int alpha = (argb >>> 24) & 0xFF;
		int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
		return alpha >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
	}
}
