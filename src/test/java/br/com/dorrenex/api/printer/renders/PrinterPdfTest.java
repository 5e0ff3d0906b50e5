/*
 * Makes a one-page PDF with PDFBox and prints it through the l2sPrinterPrintPDF command once for
 * each render engine. After each job it looks in ~/PDF for the file the PDF queue writes, then
 * checks that file's page count and text. Class setup skips every test when no printer named PDF
 * is listed, and otherwise writes the source PDF to a temp file. print() lists the output folder
 * before each job and then polls for a .pdf name that was not there, so one engine's output is
 * never taken for another's.
 */
package br.com.dorrenex.api.printer.renders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.httpcmd.HttpResponse;
import br.com.dorrenex.api.printer.HttpHandler;
import br.com.dorrenex.api.printer.MakerProxy;

/**
 * A PDF printed with each render engine on a CUPS queue "PDF" of cups-pdf (Debian cups,
 * printer-driver-cups-pdf; cupsd started), whose output lands in ~/PDF.
 */
public class PrinterPdfTest {

	private static File pdf;
	private static final File SAIDA = new File(System.getProperty("user.home"), "PDF");

	@BeforeClass
	public static void needsCupsPdf() throws Exception {
		// Assume turns a missing queue into a skipped test rather than a failure, so the class
		// passes on machines without cups-pdf.
		Assume.assumeTrue("no CUPS queue PDF (cups-pdf)", Arrays.asList(MakerProxy.l2sPrinterGetPrintersList()).contains("PDF"));
		pdf = File.createTempFile("pedido", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 28);
				cs.newLineAtOffset(72, 700);
				cs.showText("PEDIDO 4711 IMPRESSO");
				cs.endText();
			}
			doc.save(pdf);
		}
	}

	private static File print(String engine) throws Exception {
		// The output folder may not exist before the first job, so an empty snapshot is used in
		// that case.
		Set<String> before = new HashSet<>(Arrays.asList(SAIDA.isDirectory() ? SAIDA.list() : new String[0]));
		Map<String, String> params = new TreeMap<>();
		params.put("pdfRef", pdf.getPath());
		params.put("copies", "1");
		params.put("printerName", "PDF");
		params.put("renderEngine", engine);
		params.put("sync", "true");
		HttpResponse r = new HttpHandler().handler("/printer/l2sPrinterPrintPDF", params);
		assertEquals(engine + ": " + r.getContent(), "true", r.getContent());
		// Polls up to 300 times at 100 ms intervals, about 30 seconds in all, before failing.
		for (int i = 0; i < 300; i++) {
			File[] out = SAIDA.listFiles((d, n) -> n.endsWith(".pdf") && !before.contains(n));
			if (out != null && out.length > 0) {
				// The extra half second gives the queue time to finish writing the file before
				// PDFBox loads it.
				Thread.sleep(500);
				return out[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError(engine + ": nothing arrived in " + SAIDA);
	}

	@Test
	public void printsWithEachEngine() throws Exception {
		for (String engine : new String[] { "ice", "pdfviewer", "native" }) {
			File arrived = print(engine);
			try (PDDocument out = PDDocument.load(arrived)) {
				assertEquals(engine, 1, out.getNumberOfPages());
				String texto = new PDFTextStripper().getText(out);
				// IcePDF and PDFRenderer draw the page's glyphs as shapes; PDFRenderer adds the trial
				// notice as text; native passes the PDF itself
				if (engine.equals("pdfviewer"))
					assertTrue(texto, texto.contains("DEMONSTRA"));
				if (engine.equals("native"))
					assertTrue(texto, texto.contains("PEDIDO 4711 IMPRESSO"));
			} finally {
				// The file is deleted in finally, so a failed check still leaves the folder as it
				// was.
				arrived.delete();
			}
		}
	}
}
