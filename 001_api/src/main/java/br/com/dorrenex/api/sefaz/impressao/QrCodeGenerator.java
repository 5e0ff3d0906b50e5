package br.com.dorrenex.api.sefaz.impressao;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Classe para gerar a imagem PNG de um QrCode a partir do texto passado, devolvida como {@code java.io.InputStream}.
 */
public class QrCodeGenerator {

	private static InputStream toBitmap(BitMatrix matrix) throws IOException {

		int height = matrix.getHeight();
		int width = matrix.getWidth();

		// The matrix already has the requested size, so each cell maps to one pixel. A binary
		// image holds only black and white.
		BufferedImage bufimg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bufimg.setRGB(x, y, matrix.get(x, y) ? Color.black.getRGB() : Color.WHITE.getRGB());
			}
		} 
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bufimg, "png", out);
		
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static InputStream generateQrCodeImage(String value, int width, int height) throws IOException {

		QRCodeWriter writer = new QRCodeWriter();
		try {
			// A WriterException is caught below and rethrown as an IOException. IOException from
			// ImageIO still propagates to the caller.
			BitMatrix matrix = writer.encode(value, BarcodeFormat.QR_CODE, width, height);
			return toBitmap(matrix);
		} catch (WriterException e) {
			throw new IOException(e);
		}
	}
}
