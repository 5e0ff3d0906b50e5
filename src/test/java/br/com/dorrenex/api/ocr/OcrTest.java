package br.com.dorrenex.api.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OCR through the engine the code unpacks from l2s-ocr-engine-vALFA.pack (an "ocr" script that runs the
 * tesseract command line: Debian tesseract-ocr, tesseract-ocr-por). Without a licence the text gets a notice.
 */
public class OcrTest {

	private static File imagem;

	@BeforeClass
	public static void textImage() throws Exception {
		Assume.assumeTrue("tesseract not installed", new File("/usr/bin/tesseract").canExecute());
		Assume.assumeTrue("tesseract-ocr-por not installed", new File("/usr/share/tesseract-ocr/5/tessdata/por.traineddata").isFile());
		// unpacked again, so the engine's exec bit is checked
		FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "l2s-ocr-engine-vALFA"));
		BufferedImage img = new BufferedImage(900, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 900, 120);
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 44));
		g.drawString("NOTA FISCAL 12345 VALOR 99,90", 20, 75);
		g.dispose();
		imagem = new File(Files.createTempDirectory("ocr").toFile(), "texto.png");
		ImageIO.write(img, "png", imagem);
	}

	@Test
	public void readsTheTextOfAnImage() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		int antes = tmp.list((d, n) -> n.startsWith("ocr-")).length;
		String texto = MakerProxy.l2sOCRextrairTextoSimples(imagem.getPath(), "por");
		assertTrue(texto, texto.startsWith("NOTA FISCAL 12345 VALOR 99,90"));
		assertEquals("temporary files left", antes, tmp.list((d, n) -> n.startsWith("ocr-")).length);
	}

	/** The language goes to the engine: one without its data gives no text file. */
	@Test
	public void theLanguageIsPassedOn() throws Exception {
		try {
			MakerProxy.l2sOCRextrairTextoSimples(imagem.getPath(), "xyz");
			fail("language ignored");
		} catch (FileNotFoundException e) {
		}
	}
}
