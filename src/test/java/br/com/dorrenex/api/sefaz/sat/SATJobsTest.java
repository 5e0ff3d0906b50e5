/*
 * Runs the SAT jobs end to end against a native library that is built and added to the JNA path
 * once, before any test. driver also activates device 0 with code 12345678, and every sale call
 * below depends on that. venda builds a sale CF-e from path/value pairs through set and returns
 * its XML. The tests then check that XML's element order and masks, a sale that is sent, printed,
 * cancelled and printed again into a temporary printer file, the licence check on CF-e creation,
 * and the linking signature produced without a licence.
 */
package br.com.dorrenex.api.sefaz.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.sefaz.NativeStandins;
import br.com.dorrenex.api.utils.L2LicenseException;

/** Jobs 4 and 5: a CF-e built from path/value pairs, sent, printed and cancelled on the SAT stand-in. */
public class SATJobsTest {


	/**
	 * Runs once for the class. The library must exist and be reachable through JNA before any SAT
	 * call, and activation must return the expected EEEEE code, or the whole class stops here.
	 */
	@BeforeClass
	public static void driver() throws Exception {
		NativeStandins.addToJnaPath(NativeStandins.build("sat_standin", "libx64/SAT.so"));
		assertEquals("04000", MakerProxy.l2sSEFAZSATAtivarSAT(0, 1, "12345678", "61099008000141", "SP").get("EEEEE"));
	}

	/**
	 * Sets one value at an XPath-like path on the CF-e builder through the sefaz-level MakerProxy.
	 * The last argument is null in every call in this class.
	 */
	private static void set(Object cfe, String path, Object value) throws Exception {
		br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(cfe, path, value, null);
	}

	/**
	 * Builds a sale of two units of CAFE at 15.90 each (total 31.80) paid with 50.
	 * sellPrintAndCancel expects valorTotalCFe to be 31.80 for this sale.
	 */
	private static String venda() throws Exception {
		// The pairs below are set out of layout order, with payment first and emitter last.
		// saleXmlFollowsLayout checks that they come out reordered, and that the masked emitter
		// CNPJ comes out as bare digits.
		CFeXMLBuilder cfe = MakerProxy.l2sSEFAZSATCriarCFe("11111111111111", "001", "AC & CIA", "0.07");
		set(cfe, "infCFe/pgto/MP/vMP", 50);
		set(cfe, "infCFe/pgto/MP/cMP", "01");
		set(cfe, "infCFe/total", "");
		set(cfe, "infCFe/det[@nItem='1']/prod/vUnCom", 15.9);
		set(cfe, "infCFe/det[@nItem='1']/prod/qCom", 2);
		set(cfe, "infCFe/det[@nItem='1']/prod/xProd", "CAFE");
		set(cfe, "infCFe/det[@nItem='1']/prod/cProd", "789");
		set(cfe, "infCFe/emit/CNPJ", "61.099.008/0001-41");
		// Serialises the builder. Quantity 2 becomes 2.0000, 15.9 becomes 15.90, 50 becomes 50.00,
		// and the empty total value still yields an element, written as <total/>.
		return MakerProxy.l2sSEFAZSATGetXMLCFe(cfe);
	}

	/** Job 5: pairs come out in layout order, with the masks of l2s-cfe-xml-config.xml. */
	@Test
	public void saleXmlFollowsLayout() throws Exception {
		String xml = venda();
		// Checks one contiguous substring, so both the content and the order ide, emit, det,
		// total, pgto must match exactly. The ampersand in signAC must come out escaped as &amp;.
		assertTrue(xml, xml.contains("<ide><CNPJ>11111111111111</CNPJ><signAC>AC &amp; CIA</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit><CNPJ>61099008000141</CNPJ></emit><det nItem=\"1\"><prod><cProd>789</cProd><xProd>CAFE</xProd>"
				+ "<qCom>2.0000</qCom><vUnCom>15.90</vUnCom></prod></det><total/><pgto><MP><cMP>01</cMP><vMP>50.00</vMP></MP></pgto>"));
	}

	/** Job 5: an item field missing from the settings file stays in its item; the others keep layout order. */
	@Test
	public void unknownItemFieldKeepsLayoutOrder() throws Exception {
		// Twelve items, each given the unknown field xCampoNovo between the two known fields xProd
		// and cProd.
		CFeXMLBuilder cfe = MakerProxy.l2sSEFAZSATCriarCFe("11111111111111", "001", "AC", "0.07");
		for (int i = 1; i <= 12; i++) {
			set(cfe, "infCFe/det[@nItem='" + i + "']/prod/xProd", "ITEM " + i);
			set(cfe, "infCFe/det[@nItem='" + i + "']/prod/xCampoNovo", "N" + i);
			set(cfe, "infCFe/det[@nItem='" + i + "']/prod/cProd", "" + i);
		}
		set(cfe, "infCFe/pgto/MP/cMP", "01");
		// Inside each prod, the unknown field must follow the known cProd and xProd, and it must
		// stay within its own det.
		String xml = MakerProxy.l2sSEFAZSATGetXMLCFe(cfe);
		for (int i = 1; i <= 12; i++) {
			assertTrue(xml, xml.contains("<det nItem=\"" + i + "\"><prod><cProd>" + i + "</cProd><xProd>ITEM " + i + "</xProd><xCampoNovo>N" + i + "</xCampoNovo></prod></det>"));
		}
		// The last det must be followed directly by pgto, so no unknown field ends up after the
		// items.
		assertTrue(xml, xml.endsWith("</det><pgto><MP><cMP>01</cMP></MP></pgto></infCFe></CFe>"));
	}

	/**
	 * Creating a CF-e for a taxpayer number other than 11111111111111 must throw
	 * L2LicenseException. Any other exception propagates and fails the test.
	 */
	@Test
	public void otherCnpjNeedsLicence() throws Exception {
		try {
			MakerProxy.l2sSEFAZSATCriarCFe("61099008000141", "001", "AC", "0.07");
			fail("built without licence");
		} catch (L2LicenseException e) {
			// licence check in force
		}
	}

	/** Job 4 + 2: sale, its receipt from the raw SAT reply, the cancellation and its receipt from its raw reply. */
	@Test
	public void sellPrintAndCancel() throws Exception {
		// Sends the XML from venda to device 0. The reply map carries the EEEEE code, the total,
		// chaveConsulta and the raw reply under RESPOSTA_COMPLETA.
		Map<String, Object> v = MakerProxy.l2sSEFAZSATEnviarDadosVenda(0, "12345678", venda());
		assertEquals("06000", v.get("EEEEE"));
		assertEquals("31.80", v.get("valorTotalCFe"));
		// The printer output goes to a temporary file named by a system property. The property is
		// cleared in finally so that later tests do not write there.
		File porta = File.createTempFile("porta", ".bin");
		System.setProperty("standin.printer.file", porta.getPath());
		try {
			Map<String, Object> cfg = new HashMap<>();
			cfg.put("IMPRESSORA_FABRICANTE", "EPSON");
			Object p = br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZImpressaoConfiguraImpressora("L2S STANDIN", cfg);
			// The receipt is printed from the raw reply text, not from the parsed map.
			br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZImprimirDANFE((String) v.get("RESPOSTA_COMPLETA"), "", "", "", null, p);
			String chave = (String) v.get("chaveConsulta");
			// The cancellation XML must carry the sale key in chCanc and the escaped signAC before
			// it is sent.
			String canc = MakerProxy.l2sSEFAZSATCancelarVendaMontarXML("11111111111111", "001", chave, "AC & CIA");
			assertTrue(canc.contains("chCanc=\"" + chave + "\"") && canc.contains("<signAC>AC &amp; CIA</signAC>"));
			Map<String, Object> c = MakerProxy.l2sSEFAZSATCancelarUltimaVenda(0, "12345678", chave, canc);
			assertEquals("07000", c.get("EEEEE"));
			// The file length after the first print marks where the sale's receipt ends and the
			// cancellation's receipt begins.
			long venda = porta.length();
			br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZImprimirDANFE((String) c.get("RESPOSTA_COMPLETA"), "", "", "", null, p);
			String out = new String(Files.readAllBytes(porta.toPath()), StandardCharsets.ISO_8859_1);
			// The sale's QR content is expected as 1P0, then the key from its fourth character on,
			// ended by a bar.
			assertTrue(out.substring(0, (int) venda).contains("1P0" + chave.substring(3) + "|"));
			// the cancellation's QR code starts with the cancellation's own key (its 44 digits)
			assertTrue(out.substring((int) venda).contains("1P0" + ((String) c.get("chaveConsulta")).substring(3) + "|"));
		} finally {
			// Runs even when an assertion fails, so the property never outlives this test.
			System.clearProperty("standin.printer.file");
		}
	}

	/** Job 5: without a licence the linking signature is the code's demo answer. */
	@Test
	public void linkingSignatureWithoutLicence() throws Exception {
		// createTempFile makes an empty file, which is deleted so that keytool creates the
		// keystore itself at that path.
		File p12 = File.createTempFile("cert-a1", ".p12");
		p12.delete();
		Process k = new ProcessBuilder("keytool", "-genkeypair", "-alias", "a1", "-keyalg", "RSA", "-dname", "CN=EMPRESA:61099008000141",
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "senha123", "-keypass", "senha123").inheritIO().start();
		// keytool must be on the PATH. A non-zero exit fails the test before the connector is
		// built.
		assertEquals(0, k.waitFor());
		Object con = br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZInitConector("SP", false, "A1", p12.getPath(), "senha123");
		String sig = MakerProxy.l2sSEFAZSATGerarCodigoVinculacao(con, "11111111111111", "61099008000141");
		// Without a licence, the result is 344 zeros rather than a signature made with the
		// generated key.
		assertEquals(344, sig.length());
		assertTrue(sig.matches("0+"));
	}
}
