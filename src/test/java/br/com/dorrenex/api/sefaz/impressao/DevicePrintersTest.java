package br.com.dorrenex.api.sefaz.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.MakerProxy;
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

	/** The ESC/POS raster images (GS v 0 m xL xH yL yH + data) a port received. */
	private static List<String> rasters(String out) {
		List<String> r = new ArrayList<>();
		for (int i = out.indexOf("\u001dv0\u0000"); i >= 0; i = out.indexOf("\u001dv0\u0000", i + 8)) {
			int fim = Math.min(out.length(), i + 8 + (out.charAt(i + 4) | out.charAt(i + 5) << 8) * (out.charAt(i + 6) | out.charAt(i + 7) << 8));
			r.add(out.substring(i, fim));
			i = fim - 8;
		}
		return r;
	}

	/** Job 2 in compact mode: the raster bytes reach the Bematech and Daruma ports as a raw printer gets them. */
	@Test
	public void compactReceiptRasterArrivesUnchanged() throws Exception {
		String xml = new File(getClass().getResource("nfce.xml").toURI()).getPath();
		Map<String, Object> compacto = new HashMap<>();
		compacto.put("MODO_COMPACTO", "S");
		File raw = File.createTempFile("raw", ".bin"), bema = File.createTempFile("bema", ".bin"), daruma = File.createTempFile("daruma", ".txt");
		Map<String, Object> epson = new HashMap<>();
		epson.put("IMPRESSORA_FABRICANTE", "EPSON");
		epson.put("COLUNAS_NUM", "48");
		System.setProperty("standin.printer.file", raw.getPath());
		try {
			MakerProxy.l2sSEFAZImprimirDANFE(xml, "", "000001", "0123456789ABCDEF0123456789ABCDEF", compacto, MakerProxy.l2sSEFAZImpressaoConfiguraImpressora("L2S STANDIN", epson));
		} finally {
			System.clearProperty("standin.printer.file");
		}
		List<String> esperado = rasters(read(raw));
		assertEquals(2, esperado.size());
		MakerProxy.l2sSEFAZImprimirDANFE(xml, "", "000001", "0123456789ABCDEF0123456789ABCDEF", compacto, MakerProxy.l2sSEFAZImpressaoConfiguraImpressora("BEMATECH", props(bema.getPath())));
		assertTrue("Bematech raster changed", esperado.equals(rasters(read(bema))));
		MakerProxy.l2sSEFAZImprimirDANFE(xml, "", "000001", "0123456789ABCDEF0123456789ABCDEF", compacto, MakerProxy.l2sSEFAZImpressaoConfiguraImpressora("DARUMA", props(daruma.getPath())));
		assertTrue("Daruma raster changed", esperado.equals(rasters(read(daruma))));
	}
}
