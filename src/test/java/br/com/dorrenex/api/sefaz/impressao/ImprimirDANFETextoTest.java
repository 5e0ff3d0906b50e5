package br.com.dorrenex.api.sefaz.impressao;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.MakerProxy;

/** Job 2: text receipts through l2sSEFAZImprimirDANFE to a raw printer (javax.print file stand-in). */
public class ImprimirDANFETextoTest {

	private File porta;

	@Before
	public void printer() throws Exception {
		porta = File.createTempFile("porta", ".bin");
		System.setProperty("standin.printer.file", porta.getPath());
	}

	@After
	public void clear() {
		System.clearProperty("standin.printer.file");
	}

	private String print(String xml, int colunas, Map<String, Object> extras) throws Exception {
		Map<String, Object> cfg = new HashMap<>();
		cfg.put("IMPRESSORA_FABRICANTE", "EPSON");
		cfg.put("COLUNAS_NUM", String.valueOf(colunas));
		Object p = MakerProxy.l2sSEFAZImpressaoConfiguraImpressora("L2S STANDIN", cfg);
		String arquivo = xml.startsWith("/") ? xml : new File(getClass().getResource(xml).toURI()).getPath();
		assertTrue(MakerProxy.l2sSEFAZImprimirDANFE(arquivo, "", "000001",
				"0123456789ABCDEF0123456789ABCDEF", extras, p));
		return new String(Files.readAllBytes(porta.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void nfceIn40Columns() throws Exception {
		String out = print("nfce.xml", 40, new HashMap<>());
		assertTrue(out.contains(" VALOR TOTAL DA NOTA:              36,30"));
		assertTrue(out.contains("\u001d(k") && out.contains("1P0https://") && out.contains("35250111222333000181650010000004561000004569|2|2|1|"));
	}

	/** Compact mode on a text printer draws the header and QR as an ESC/POS raster image. */
	@Test
	public void compactModeSendsRaster() throws Exception {
		Map<String, Object> extras = new HashMap<>();
		extras.put("MODO_COMPACTO", "S");
		String out = print("nfce.xml", 48, extras);
		int i = out.indexOf("\u001dv0\u0000");
		assertTrue(i >= 0);
		int bytesPerRow = out.charAt(i + 4) | out.charAt(i + 5) << 8, rows = out.charAt(i + 6) | out.charAt(i + 7) << 8;
		assertTrue(bytesPerRow > 0 && rows > 0 && out.length() >= i + 8 + bytesPerRow * rows);
		// the NFC-e has no infNFeSupl: the key's URL is the state's QR code URL
		assertTrue(out.contains("CHAVE DE ACESSO:\nhttps://www.homologacao.nfce.fazenda.sp.gov.br/"));
	}

	/** vTroco is optional: a compact receipt without it prints the payment and no change. */
	@Test
	public void compactReceiptWithoutChange() throws Exception {
		File semTroco = File.createTempFile("nfce", ".xml");
		String xml = new String(Files.readAllBytes(new File(getClass().getResource("nfce.xml").toURI()).toPath()), StandardCharsets.UTF_8);
		Files.write(semTroco.toPath(), xml.replace("<vTroco>13.70</vTroco>", "").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> extras = new HashMap<>();
		extras.put("MODO_COMPACTO", "S");
		String out = print(semTroco.getPath(), 48, extras);
		assertTrue(out.contains("01-Dinheiro: R$ 50,00") && !out.contains("TROCO"));
	}

	/** A CF-e with no item discounts prints in 40 columns. */
	@Test
	public void cfeIn40Columns() throws Exception {
		String out = print("cfe.xml", 40, new HashMap<>());
		assertTrue(out.contains("CAFE TORRADO 500G   (        )     31,80"));
		assertTrue(out.contains("TROCO: R$ 13,70"));
	}

	/** In 40 columns the "(VL TR R$)" column holds the item's approximate tax (imposto/vItem12741). */
	@Test
	public void cfeItemTaxIn40Columns() throws Exception {
		File cfe = File.createTempFile("cfe", ".xml");
		String xml = new String(Files.readAllBytes(new File(getClass().getResource("cfe.xml").toURI()).toPath()), StandardCharsets.UTF_8);
		Files.write(cfe.toPath(), xml.replaceFirst("<imposto>", "<imposto><vItem12741>5.10</vItem12741>").getBytes(StandardCharsets.UTF_8));
		String out = print(cfe.getPath(), 40, new HashMap<>());
		assertTrue(out, out.contains("CAFE TORRADO 500G   (    5,10)     31,80"));
	}

	/** A CF-e with a delivery address and a 29-character description keeps each item in 40 columns. */
	@Test
	public void cfeDeliveryAndLongDescription() throws Exception {
		File cfe = File.createTempFile("cfe", ".xml");
		String xml = new String(Files.readAllBytes(new File(getClass().getResource("cfe.xml").toURI()).toPath()), StandardCharsets.UTF_8);
		Files.write(cfe.toPath(), xml.replace("<CPF>12345678909</CPF></dest>", "<CPF>12345678909</CPF><enderDest><xLgr>RUA DAS FLORES</xLgr><nro>10</nro><xMun>SAO PAULO</xMun><UF>SP</UF></enderDest></dest>")
				.replace("CAFE TORRADO 500G", "CAFE TORRADO EXTRA FORTE 500G").getBytes(StandardCharsets.UTF_8));
		String out = print(cfe.getPath(), 40, new HashMap<>());
		assertTrue(out.contains("RUA DAS FLORES, 10, SAO PAULO - SP"));
		assertTrue(out.contains("CAFE TORRADO EXTRA F(        )     31,80"));
	}
}
