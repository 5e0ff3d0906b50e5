package br.com.dorrenex.api.sefaz.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.NativeStandins;

/**
 * Job 3 on the brands with their own SDK: Bematech and Elgin (stand-in native libraries of
 * stubs/native, found through jna.library.path) and Daruma (stand-in DUAL class). Each port is a file.
 */
public class DevicePrintersTest {

	@BeforeClass
	public static void libraries() throws Exception {
		NativeStandins.addToJnaPath(NativeStandins.build("bematech_standin", "libmp2064.so"));
		NativeStandins.addToJnaPath(NativeStandins.build("elgin_standin", "libE1_Impressora01.so"));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static Map<String, Object> props(String porta) {
		Map<String, Object> p = new HashMap<>();
		p.put("PORTA", porta);
		p.put("COLUNAS_NUM", "48");
		return p;
	}

	/** Loads from the jna.library.path already set; the Code128 length byte is the code's length. */
	@Test
	public void bematechCode128CarriesItsLength() throws Exception {
		File porta = File.createTempFile("bema", ".bin");
		DirectPrinterInterface p = PrinterFactory.get("BEMATECH", props(porta.getPath()));
		p.lock();
		String chave = "35250161099008000141599000040190000011234567";
		p.printCode128(chave, 50);
		p.unlock();
		assertTrue(read(porta).contains("\u001dkI" + (char) 44 + chave));
	}

	/** Loads E1_Impressora01 by name and uses the configured port and column count. */
	@Test
	public void elginUsesConfiguredPortAndColumns() throws Exception {
		File porta = File.createTempFile("elgin", ".bin");
		DirectPrinterInterface p = PrinterFactory.get("ELGIN_E1", props(porta.getPath()));
		assertEquals(48, p.getNumColunas());
		p.printText("ELGIN\n", null, 12, false, false, false);
		p.cortarPapel(true);
		assertTrue(read(porta).endsWith("ELGIN\n\u001bd\u0001\u001dV\u0000"));
	}

	/** The Daruma QR markup closes every tag it opens. */
	@Test
	public void darumaQrMarkupIsClosed() throws Exception {
		File porta = File.createTempFile("daruma", ".txt");
		DirectPrinterInterface p = PrinterFactory.get("DARUMA", props(porta.getPath()));
		p.printQrCode("https://qr.example/?p=1", 0, 0);
		assertTrue(read(porta).contains("<qrcode>https://qr.example/?p=1<lmodulo>5</lmodulo><correcao>H</correcao></qrcode>"));
	}
}
