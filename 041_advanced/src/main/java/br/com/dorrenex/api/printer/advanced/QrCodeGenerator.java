/*
 * Renders text as a QR code image. generateQrCodeImage encodes the text with ZXing at the highest
 * error-correction level. toBitmap paints the resulting bit matrix into a one-bit image, writes it
 * as PNG into memory and returns a stream over those bytes.
 */
package br.com.dorrenex.api.printer.advanced;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class QrCodeGenerator {

	/**
	 * Converte a matriz do QR Code em uma imagem PNG.
	 */
	private static InputStream toBitmap(BitMatrix matrix) throws IOException {
		final int height = matrix.getHeight();
		final int width = matrix.getWidth();
		final BufferedImage bmp = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Set bits become black pixels and clear bits white, covering the full matrix
				// width and height.
				bmp.setRGB(x, y, matrix.get(x, y) ? Color.black.getRGB() : Color.WHITE.getRGB());
			}
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(bmp, "png", bos);

		return new ByteArrayInputStream(bos.toByteArray());
	}

	public static InputStream generateQrCodeImage(String text, int width, int height) throws IOException {

		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

		try {
			BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height, hints);

			return toBitmap(bitMatrix);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}

}
