package br.com.dorrenex.api.printer.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.httpcmd.HttpResponse;
import br.com.dorrenex.api.sefaz.NativeStandins;

/**
 * Receipt/label printer sessions through the advanced agent (port 47917): a raw printer (javax.print stand-in
 * of stubs/print, port = a file) for RAW and Zebra, the DUAL stand-in (port = a file) for Daruma, the Bematech
 * library stand-in of stubs/native (port = a file). Every 20th call asks for a licence: each test starts the
 * count afresh, as after a restart.
 */
public class AdvancedPrinterTest {

	private static final String PRINTER = "L2S-ADV";
	private static File porta, imagem;
	private static String oldFile, oldName;

	@BeforeClass
	public static void printer() throws Exception {
		porta = File.createTempFile("adv", ".bin");
		oldFile = System.setProperty("standin.printer.file", porta.getPath());
		oldName = System.setProperty("standin.printer.name", PRINTER);
		BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 16, 8);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		imagem = File.createTempFile("logo", ".png");
		ImageIO.write(img, "png", imagem);
		NativeStandins.addToJnaPath(NativeStandins.build("bematech_standin", "libmp2064.so"));
	}

	@Before
	public void restartCallCount() throws Exception {
		java.lang.reflect.Field f = MakerProxy.class.getDeclaredField("_qtdLic");
		f.setAccessible(true);
		f.setInt(null, 1);
	}

	@AfterClass
	public static void restore() {
		restore("standin.printer.file", oldFile);
		restore("standin.printer.name", oldName);
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private static String call(String command, String... kv) {
		Map<String, String> params = new TreeMap<>();
		for (int i = 0; i < kv.length; i += 2)
			params.put(kv[i], kv[i + 1]);
		HttpResponse r = new HttpHandler().handler("/adv/" + command, params);
		assertEquals(command + ": " + r.getContent(), 200, r.getCode());
		return r.getContent();
	}

	/** open, text, QR code, image, close; the results of the four calls after open. */
	private static String session(String nome, String parametros) throws Exception {
		Files.write(porta.toPath(), new byte[0]);
		String h = call("l2sPrinterAdvOpen", "nome", nome, "parametros", parametros);
		return call("l2sPrinterAdvPrintText", "impressoraO", h, "text", "CUPOM 123\n", "bold", "true")
				+ call("l2sPrinterAdvPrintQrCode", "impressoraO", h, "texto", "https://loja.example/1", "tamanho", "4")
				+ call("l2sPrinterAdvPrintImage", "impressoraO", h, "arquivo", imagem.getPath())
				+ call("l2sPrinterAdvClose", "impressoraO", h);
	}

	private static String printed() throws Exception {
		return new String(Files.readAllBytes(porta.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void rawZebraAndDarumaSessions() throws Exception {
		assertEquals("truetruetruetrue", session(PRINTER, "{\"IMPRESSORA_FABRICANTE\":\"RAW\",\"IMPRESSORA_NOME\":\"" + PRINTER + "\"}"));
		String raw = printed();
		assertTrue(raw.startsWith("CUPOM 123\n\u001b\u0081\u0018\u0000\u0000\u0000https://loja.example/1\n"));
		// ESC/POS raster image: GS v 0, 2 bytes a row, 8 rows, the left half black
		assertTrue(raw.endsWith("\u001dv0\u0000\u0002\u0000\u0008\u0000" + "\u00ff\u0000".repeat(8) + "\n\n\n\n"));

		assertEquals("truetruetruetrue", session(PRINTER, "{\"IMPRESSORA_FABRICANTE\":\"ZEBRA\"}"));
		assertTrue(printed().endsWith("^XA^FO0,0^GFA,16,16,2," + "FF00".repeat(8) + "^FS^XZ\n\n\n\n"));

		File daruma = new File(porta.getPath() + ".daruma");
		assertEquals("truetruetruetrue", session("DARUMA", "{\"IMPRESSORA_FABRICANTE\":\"DARUMA\",\"PORTA\":\"" + daruma + "\",\"VELOCIDADE\":\"115200\"}"));
		assertEquals("<cespl>2</cespl><b><c>CUPOM 123\n</c></b><ce><qrcode>https://loja.example/1<lmodulo>5</lmodulo><correcao>H</correcao></qrcode></ce><bmp>"
				+ imagem.getPath() + "</bmp><li></li><li></li><gui></gui>", new String(Files.readAllBytes(daruma.toPath()), StandardCharsets.ISO_8859_1));
	}

	/** With PORTA and VELOCIDADE the raw printer still has its buffer and prints on the named queue. */
	@Test
	public void rawPrinterWithPortAndSpeed() throws Exception {
		Files.write(porta.toPath(), new byte[0]);
		String h = call("l2sPrinterAdvOpen", "nome", PRINTER, "parametros",
				"{\"IMPRESSORA_FABRICANTE\":\"RAW\",\"IMPRESSORA_NOME\":\"" + PRINTER + "\",\"PORTA\":\"COM1\",\"VELOCIDADE\":\"9600\"}");
		assertEquals("true", call("l2sPrinterAdvPrintText", "impressoraO", h, "text", "OK"));
		assertEquals("true", call("l2sPrinterAdvClose", "impressoraO", h));
		assertEquals("OK\n\n\n\n", printed());
	}

	/** A second receipt on the same handle sends only its own text, not the first one again. */
	@Test
	public void secondReceiptDoesNotResendTheFirst() throws Exception {
		Files.write(porta.toPath(), new byte[0]);
		String h = call("l2sPrinterAdvOpen", "nome", PRINTER, "parametros", "{\"IMPRESSORA_FABRICANTE\":\"RAW\",\"IMPRESSORA_NOME\":\"" + PRINTER + "\"}");
		call("l2sPrinterAdvPrintText", "impressoraO", h, "text", "PRIMEIRO\n");
		call("l2sPrinterAdvClose", "impressoraO", h);
		call("l2sPrinterAdvPrintText", "impressoraO", h, "text", "SEGUNDO\n");
		call("l2sPrinterAdvClose", "impressoraO", h);
		assertEquals("PRIMEIRO\n\n\n\n\nSEGUNDO\n\n\n\n\n", printed());
	}

	/** A Bematech printer gets its own handle: text sent to it doesn't go to a printer opened after it. */
	@Test
	public void bematechHandleIsItsOwn() throws Exception {
		Files.write(porta.toPath(), new byte[0]);
		File bema = File.createTempFile("bema", ".bin");
		String h = call("l2sPrinterAdvOpen", "nome", "BEMATECH", "parametros", "{\"IMPRESSORA_FABRICANTE\":\"BEMATECH\",\"PORTA\":\"" + bema + "\"}");
		String raw = call("l2sPrinterAdvOpen", "nome", PRINTER, "parametros", "{\"IMPRESSORA_FABRICANTE\":\"RAW\",\"IMPRESSORA_NOME\":\"" + PRINTER + "\"}");
		assertTrue(h, h.startsWith("PRINT:") && !h.equals(raw));
		assertEquals("true", call("l2sPrinterAdvPrintText", "impressoraO", h, "text", "BEMATECH 1\n"));
		assertEquals("true", call("l2sPrinterAdvClose", "impressoraO", h));
		assertEquals("true", call("l2sPrinterAdvClose", "impressoraO", raw));
		assertTrue(new String(Files.readAllBytes(bema.toPath()), StandardCharsets.ISO_8859_1).contains("BEMATECH 1\n"));
		assertEquals("\n\n\n\n", printed());
	}
}
