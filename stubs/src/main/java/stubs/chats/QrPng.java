/*
 * Draws text as a medium-error-correction QR code PNG, four pixels per module, four-module white
 * border.
 */
package stubs.chats;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import io.nayuki.qrcodegen.QrCode;

/** Part of the chat gateway stand-in (ChatGateways): a pairing code drawn as a QR code PNG. */
class QrPng {
	static byte[] png(String text) {
		QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
		int scale = 4, border = 4, size = (qr.size + border * 2) * scale;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, qr.getModule(x / scale - border, y / scale - border) ? 0x000000 : 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
