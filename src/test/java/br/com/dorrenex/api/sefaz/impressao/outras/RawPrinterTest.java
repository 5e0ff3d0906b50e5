package br.com.dorrenex.api.sefaz.impressao.outras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.sefaz.impressao.PrinterFactory;

/** Raw ESC/POS printing through javax.print to the file printer stand-in (stubs.print). */
public class RawPrinterTest {

	private File porta;

	@Before
	public void printer() throws Exception {
		porta = File.createTempFile("porta", ".bin");
		System.setProperty("standin.printer.file", porta.getPath());
	}

	@After
	public void clear() {
		System.clearProperty("standin.printer.file");
		porta.delete();
	}

	private String printed() throws Exception {
		return new String(Files.readAllBytes(porta.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Job 3: an unknown brand becomes a raw printer; ESC/POS QR for EPSON, cut sent as one job. */
	@Test
	public void unknownBrandPrintsRawEscPos() throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("IMPRESSORA_FABRICANTE", "EPSON");
		props.put("COLUNAS_NUM", "40");
		DirectPrinterInterface p = PrinterFactory.get("L2S STANDIN", props);
		assertEquals(40, p.getNumColunas());
		p.printText("CUPOM 1\n", null, 12, false, false, false);
		p.printQrCode("https://qr.example/?p=1", 0, 0);
		assertEquals("nothing is sent before the cut", 0, porta.length());
		p.cortarPapel(true);
		String out = printed();
		assertTrue(out.startsWith("CUPOM 1\n\u001b@\u001ba\u0001\u001d(k"));
		assertTrue(out.contains("1P0https://qr.example/?p=1\u001d(k\u0003\u00001Q0"));
	}

	/** Each cut sends only what was printed since the previous one. */
	@Test
	public void secondReceiptDoesNotResendTheFirst() throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("IMPRESSORA_NOME", "L2S STANDIN");
		RawPrinter p = new RawPrinter(props);
		p.printText("PRIMEIRO\n", null, 12, false, false, false);
		p.cortarPapel(false);
		long first = porta.length();
		p.printText("SEGUNDO\n", null, 12, false, false, false);
		p.cortarPapel(false);
		String second = printed().substring((int) first);
		assertTrue(second.contains("SEGUNDO"));
		assertFalse(second.contains("PRIMEIRO"));
	}

	/** With PORTA and VELOCIDADE the printer still takes text (it goes to the default service). */
	@Test
	public void portAndSpeedStillPrint() throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("PORTA", "COM1");
		props.put("VELOCIDADE", "9600");
		RawPrinter p = new RawPrinter(props);
		assertEquals(1, p.printText("TEXTO\n", null, 12, false, false, false));
		p.printLine(false);
	}

	/** The Daruma QR sequence carries the length (content + 2) as a 16-bit little-endian value. */
	@Test
	public void darumaQrLengthIsLittleEndian16Bit() throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("IMPRESSORA_NOME", "L2S STANDIN");
		props.put("IMPRESSORA_FABRICANTE", "DARUMA");
		RawPrinter p = new RawPrinter(props);
		char[] conteudo = new char[300];
		Arrays.fill(conteudo, 'A');
		p.printQrCode(new String(conteudo), 0, 0);
		p.cortarPapel(false);
		String out = printed();
		int i = out.indexOf("\u001b\u0081");
		assertArrayEquals(new byte[] { (byte) (302 % 256), (byte) (302 / 256) }, out.substring(i + 2, i + 4).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Without IMPRESSORA_NOME the default printer is used; the URANO QR is centered after ESC @. */
	@Test
	public void uranoQrCenteredOnDefaultPrinter() throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("IMPRESSORA_FABRICANTE", "URANO");
		RawPrinter p = new RawPrinter(props);
		p.printQrCode("https://qr.example/?p=2", 0, 0);
		p.cortarPapel(false);
		assertTrue(printed().contains("\u001b@\u001ba\u0001\u001d(k"));
	}
}
