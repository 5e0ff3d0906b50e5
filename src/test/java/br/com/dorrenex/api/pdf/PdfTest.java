/*
 * Runs the PDF jobs of MakerProxy on files made with PDFBox in one temporary folder created by
 * setUp, then reads the results back with PDFBox. One case opens, copies pages, draws text, a
 * rectangle and an image, sets metadata, extracts text, renders a preview, saves, merges and makes
 * a two-up file. Others check that a write that cannot happen throws IOException, that pages taken
 * from a path survive garbage collection until the save, and that an image's position is measured
 * in millimetres from the top of the page.
 */
package br.com.dorrenex.api.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

/** PDF jobs through MakerProxy (no licence: the demo stamp is added, as it must be). */
public class PdfTest {

	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		// Headless AWT lets ImageIO and the page renderer work without a display.
		System.setProperty("java.awt.headless", "true");
		dir = Files.createTempDirectory("pdf-test").toFile();
	}

	/**
	 * Writes a PDF of blank A4 pages into dir under the given name, replacing any file already
	 * there.
	 */
	static File blank(String name, int pages) throws Exception {
		File f = new File(dir, name);
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) doc.addPage(new PDPage(PDRectangle.A4));
			doc.save(f);
		}
		return f;
	}

	/**
	 * A solid red 60×60 PNG in dir; every call rewrites the same path.
	 */
	static File redSquare() throws Exception {
		BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 60, 60);
		File f = new File(dir, "red.png");
		ImageIO.write(img, "png", f);
		return f;
	}

	@Test
	public void buildMergeAnnotateSaveAndReadBack() throws Exception {
		Object src = MakerProxy.l2sPDFopenFile(blank("src.pdf", 2).getPath());
		// null opens an empty document; addPages with 0, 0 then copies both pages of src, as the
		// page count after saving shows.
		Object doc = MakerProxy.l2sPDFopenFile(null);
		MakerProxy.l2sPDFaddPages(doc, src, 0, 0);
		// Page numbers given to the drawing calls start at 1: page 1 here is index 0 when the file
		// is read back.
		MakerProxy.l2sPDFaddText(doc, 1, "Helvetica-Bold", "#0000FF", 12, 20f, 20f, "Pedido 1234", "LEFT");
		MakerProxy.l2sPDFdrawRect(doc, 1, 15.0, 15.0, 80.0, 10.0, "#FF0000", 1.0);
		MakerProxy.l2sPDFdrawImage(doc, 2, 20.0, 20.0, redSquare().getPath());
		MakerProxy.l2sPDFsetDocInformation(doc, "Autor", "Titulo", null, null);
		MakerProxy.l2sPDFsetDocCustomMetadataValue(doc, "Pedido", "1234");
		// Text drawn into the open document is already found by extraction before any save.
		assertTrue(MakerProxy.l2sPDFextractAllText(doc, 0, 0).contains("Pedido 1234"));
		File preview = new File(dir, "p1.jpg");
		assertTrue(MakerProxy.l2sPDFgetPagePreview(doc, 1, preview.getPath()));
		assertNotNull(ImageIO.read(preview));
		File out = new File(dir, "out.pdf");
		// saved before the source is closed (closing it first left its pages' streams closed)
		MakerProxy.l2sPDFsaveFile(doc, out.getPath());
		MakerProxy.l2sPDFcloseFile(src);
		try (PDDocument back = PDDocument.load(out)) {
			assertEquals(2, back.getNumberOfPages());
			assertEquals("Titulo", back.getDocumentInformation().getTitle());
			assertEquals("1234", back.getDocumentInformation().getCustomMetadataValue("Pedido"));
			// The bold Helvetica named in the text call must be registered among the first page's
			// fonts.
			assertTrue(fonts(back.getPage(0)).contains("Helvetica-Bold"));
		}

		File merged = new File(dir, "merged.pdf"), twoUp = new File(dir, "2up.pdf");
		// Merging the two-page out.pdf with a one-page file gives three pages; two-up puts pages
		// in pairs, so three become two.
		MakerProxy.l2sPDFjuntarArquivos(Arrays.asList(out.getPath(), blank("one.pdf", 1).getPath()), merged.getPath());
		MakerProxy.l2sPDFcombine2Pages(merged.getPath(), twoUp.getPath());
		try (PDDocument m = PDDocument.load(merged); PDDocument t = PDDocument.load(twoUp)) {
			assertEquals(3, m.getNumberOfPages());
			assertEquals(2, t.getNumberOfPages());
		}
	}

	/** A save or a two-up that writes nothing tells the caller so. */
	@Test
	public void writingWhereNothingCanBeWrittenFails() throws Exception {
		// A path inside a folder that does not exist, so the file cannot be created.
		String nowhere = new File(dir, "nao-existe/saida.pdf").getPath();
		Object doc = MakerProxy.l2sPDFopenFile(blank("nada.pdf", 1).getPath());
		try {
			MakerProxy.l2sPDFsaveFile(doc, nowhere);
			fail("save into a missing folder taken as done");
		} catch (IOException e) {
		}
		MakerProxy.l2sPDFcloseFile(doc);
		try {
			MakerProxy.l2sPDFcombine2Pages(new File(dir, "nada.pdf").getPath(), nowhere);
			fail("two-up into a missing folder taken as done");
		} catch (IOException e) {
		}
	}

	static List<String> fonts(PDPage page) throws Exception {
		List<String> names = new ArrayList<>();
		// Collects the font names of a page by resolving each font key in its resources.
		for (COSName n : page.getResources().getFontNames()) names.add(page.getResources().getFont(n).getName());
		return names;
	}

	/** Pages added from a path share the source's streams: the source stays open until the document is saved. */
	@Test
	public void pagesAddedFromAPathOutliveTheCollector() throws Exception {
		File src = new File(dir, "origem.pdf");
		// The source is saved to disk so that addPages gets a path and opens the file itself; the
		// text on its second page is checked in the copy.
		Object s = MakerProxy.l2sPDFopenFile(blank("branco.pdf", 2).getPath());
		MakerProxy.l2sPDFaddText(s, 2, "Courier", 12, 20f, 20f, "ORIGEM 77", "LEFT");
		MakerProxy.l2sPDFsaveFile(s, src.getPath());
		Object doc = MakerProxy.l2sPDFopenFile(null);
		MakerProxy.l2sPDFaddPages(doc, src.getPath(), 0, 0);
		// Repeated collection and finalisation give an unreferenced source document the chance to
		// be closed before the save runs.
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
		}
		File out = new File(dir, "copia.pdf");
		MakerProxy.l2sPDFsaveFile(doc, out.getPath());
		try (PDDocument back = PDDocument.load(out)) {
			assertEquals(2, back.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(back).contains("ORIGEM 77"));
		}
	}

	@Test
	public void imageIsPlacedFromTheTopLikeTextAndRectangles() throws Exception {
		Object doc = MakerProxy.l2sPDFopenFile(blank("img.pdf", 1).getPath());
		MakerProxy.l2sPDFdrawImage(doc, 1, 10.0, 10.0, redSquare().getPath());
		BufferedImage page = new PDFRenderer((PDDocument) doc).renderImageWithDPI(0, 72);
		int top = (int) Math.round(10 / 25.4 * 72); // 10 mm in points (72 dpi: one pixel a point)
		// At 72 dpi, 10 mm is 10 / 25.4 × 72 = 28.35, rounded to 28. Sampling 5 pixels inside and
		// 5 above that corner shows the image is placed from the top edge, although PDF
		// coordinates run up from the bottom.
		assertEquals("top-left of the image", Color.RED.getRGB(), page.getRGB(top + 5, top + 5));
		assertEquals("above the image", Color.WHITE.getRGB(), page.getRGB(top + 5, top - 5));
		MakerProxy.l2sPDFcloseFile(doc);
	}
}
