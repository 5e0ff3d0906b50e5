/*
 * Exercises boleto.MakerProxy's static entry points the way a host would call them, without a
 * licence, so demo-limit refusals are checked alongside the computed results. Input boletos are
 * LinkedHashMaps built by boleto() and seteBancos(), and the proxy returns one result map per
 * input boleto, in input order. Barcode and digitable-line check digits are recomputed by dvBarras
 * and mod10, which share no code with the proxy, so a wrong digit on either side fails the test.
 * PDF and HTML outputs are written into a TemporaryFolder that JUnit creates for each test and
 * deletes afterwards.
 */
package br.com.dorrenex.api.boleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.boleto.bancos.BancoCore;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Boleto jobs through boleto.MakerProxy, as the host calls them. No licence: demo limits apply. */
public class MakerProxyTest {

	/**
	 * Gives each test a fresh directory, deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a boleto with a fixed due date, beneficiary and payer, then adds the key/value pairs
	 * in kv. A pair may overwrite a default, and an odd-length kv throws
	 * ArrayIndexOutOfBoundsException on its last key. VALOR_BOLETO is stored as a Double, while
	 * every kv value is a String.
	 */
	private static Map<String, Object> boleto(String banco, double valor, String... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("BANCO", banco);
		m.put("VALOR_BOLETO", valor);
		m.put("DATA_VENCIMENTO", "2026-12-31");
		m.put("BENEFICIARIO_NOME", "Padaria Teste Ltda");
		m.put("PAGADOR_NOME", "José da Silva");
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** Seven banks whose total stays under the R$ 9 demo limit. */
	private static List<Map<String, Object>> seteBancos() {
		// The values 1.00, 1.10, 1.20, 1.25, 1.30, 1.35 and 1.40 sum to 8.60, so the list passes
		// the demo limit until one value is raised. Each call builds new maps, so tests may change
		// them freely.
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		l.add(boleto("001", 1.00, "AGENCIA_NUMERO", "1234", "AGENCIA_DV", "3", "CONTA_CORRENTE_NUMERO", "56789", "CONTA_CORRENTE_DV", "0", "CARTEIRA", "17", "CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", "123"));
		l.add(boleto("237", 1.10, "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "98765", "CARTEIRA", "09", "NOSSO_NUMERO", "1001"));
		l.add(boleto("341", 1.20, "AGENCIA_NUMERO", "0057", "CONTA_CORRENTE_NUMERO", "12345", "CARTEIRA", "109", "NOSSO_NUMERO", "12345678"));
		l.add(boleto("104", 1.25, "AGENCIA_NUMERO", "1234", "CARTEIRA", "14", "CARTEIRA_TIPO", "SIGCB", "CARTEIRA_CONVENIO", "123456", "NOSSO_NUMERO", "123"));
		l.add(boleto("033", 1.30, "AGENCIA_NUMERO", "4321", "CONTA_CORRENTE_NUMERO", "13000123", "BENEFICIARIO_COD_CLIENTE", "1234567", "CARTEIRA", "101", "NOSSO_NUMERO", "1234567"));
		l.add(boleto("748", 1.35, "AGENCIA_NUMERO", "0710", "CONTA_CORRENTE_NUMERO", "12345", "CARTEIRA", "1", "NOSSO_NUMERO", "26200123"));
		l.add(boleto("756", 1.40, "AGENCIA_NUMERO", "4027", "CONTA_CORRENTE_NUMERO", "12345", "CARTEIRA", "1", "CARTEIRA_CONVENIO", "123456", "CARTEIRA_CONVENIO_DV", "7", "CARTEIRA_MODALIDADE", "01", "NOSSO_NUMERO", "21"));
		return l;
	}

	/** FEBRABAN barcode DV, written here independently: weights 2..9 from the right, 0/10/11 give 1. */
	private static int dvBarras(String s43) {
		// Worked example on "12": 2×2 + 1×3 = 7, and 11 − 7 = 4. A sum divisible by 11 gives 11
		// and a remainder of 1 gives 10; the last line maps both of these, and a 0, to 1. The
		// input is the 43 barcode digits without the DV position, and a non-digit character is
		// weighted as some other number instead of being rejected.
		int soma = 0, peso = 2;
		for (int i = s43.length() - 1; i >= 0; i--) {
			soma += (s43.charAt(i) - '0') * peso;
			// After weight 9 the cycle starts again at 2.
			peso = peso == 9 ? 2 : peso + 1;
		}
		int dv = 11 - soma % 11;
		return (dv == 0 || dv == 10 || dv == 11) ? 1 : dv;
	}

	/** Module 10 of a digitable-line field: weights 2,1 from the right, products' digits summed. */
	private static int mod10(String s) {
		// Example "123": 3×2=6, 2×1=2 and 1×2=2 give a sum of 10, so the DV is (10 − 0) % 10 = 0.
		// For "9", 9×2=18 counts as 1+8=9 and the DV is 1. The outer % 10 turns a sum that is
		// already a multiple of 10 into 0 instead of 10.
		int soma = 0, peso = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			int p = (s.charAt(i) - '0') * peso;
			soma += p / 10 + p % 10;
			// 3 − peso alternates the weight between 2 and 1.
			peso = 3 - peso;
		}
		return (10 - soma % 10) % 10;
	}

	@Test
	public void calculaBoletosDeVariosBancosNumaChamada() throws Exception {
		// One call takes the whole list. The results must come back in the same order, because
		// index i is matched with bancos[i].
		List<Map<String, String>> r = MakerProxy.l2sCalcularBoletoBancario(seteBancos());
		String[] bancos = { "001", "237", "341", "104", "033", "748", "756" };
		assertEquals(7, r.size());
		for (int i = 0; i < 7; i++) {
			String cb = r.get(i).get("CODIGO_BARRAS");
			// The bank code is used as the failure message, so a failure names the bank.
			assertEquals(bancos[i], 44, cb.length());
			assertEquals(bancos[i], cb.substring(0, 3));
			// All seven boletos share the due date set in boleto(), so all of them carry the same
			// due-date factor at indices 5–8.
			assertEquals("fator 2026-12-31", "1677", cb.substring(5, 9));
			// The general DV at index 4 is recomputed over the other 43 digits, joined back
			// together around it.
			assertEquals(bancos[i], dvBarras(cb.substring(0, 4) + cb.substring(5)), cb.charAt(4) - '0');
			// Dots and spaces of the formatted line are dropped, which leaves the 47 digits.
			String ld = r.get(i).get("LINHA_DIGITAVEL").replaceAll("[^0-9]", "");
			assertEquals(47, ld.length());
			// Converting the line back must give exactly the barcode, which ties the field order
			// of the two outputs together.
			assertEquals(cb, BancoCore.converterLinhaDigitavelParaCodigoBarras(ld));
			// Each of the three fields of the line ends in a mod-10 DV: digits 0–8 are checked by
			// digit 9, digits 10–19 by 20, and digits 21–30 by 31.
			assertEquals(mod10(ld.substring(0, 9)), ld.charAt(9) - '0');
			assertEquals(mod10(ld.substring(10, 20)), ld.charAt(20) - '0');
			assertEquals(mod10(ld.substring(21, 31)), ld.charAt(31) - '0');
			// CAMPO_LIVRE must be the barcode's last 25 digits, starting at index 19.
			assertEquals(r.get(i).get("CAMPO_LIVRE"), cb.substring(19));
		}
		// Bradesco: carteira 09 + nosso número, module 11 base 7 → 7; Itaú 0057 12345 109 12345678 → 0.
		assertEquals("09/00000001001-7", r.get(1).get("NOSSO_NUMERO_COMPLETO"));
		assertEquals("0", r.get(2).get("NOSSO_NUMERO_DV"));
	}

	@Test
	public void calculoRecusaBancoSemSuporteELimiteDeDemonstracao() throws Exception {
		try {
			// A single map is also accepted. The call fails before returning any result, because
			// 999 is not a supported bank code.
			MakerProxy.l2sCalcularBoletoBancario(boleto("999", 1.0, "NOSSO_NUMERO", "1"));
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Banco não suportado: '999'"));
		}
		List<Map<String, Object>> l = seteBancos();
		// Raising the first value lifts the list total past R$ 9. The whole call is then refused
		// with L2LicenseException, and no result list comes back.
		l.get(0).put("VALOR_BOLETO", 2.41); // total 9.01
		try {
			MakerProxy.l2sCalcularBoletoBancario(l);
			fail("over R$ 9 without a licence");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("R$ 9,00"));
		}
	}

	@Test
	public void hsbcCnrUsaDiaJulianoNoCampoLivre() throws Exception {
		Map<String, Object> b = boleto("399", 1.0, "AGENCIA_NUMERO", "0001", "CONTA_CORRENTE_NUMERO", "1234567", "CARTEIRA", "CNR", "NOSSO_NUMERO", "123");
		// The same map is computed twice with only DATA_VENCIMENTO changed, so the different tails
		// of CAMPO_LIVRE come from the due date alone.
		b.put("DATA_VENCIMENTO", "2025-02-01");
		// Even for a single map the result is a list, which is read here at index 0.
		assertTrue(MakerProxy.l2sCalcularBoletoBancario(b).get(0).get("CAMPO_LIVRE").endsWith("03252"));
		b.put("DATA_VENCIMENTO", "2024-12-31"); // leap year: day 366
		assertTrue(MakerProxy.l2sCalcularBoletoBancario(b).get(0).get("CAMPO_LIVRE").endsWith("36642"));
	}

	@Test
	public void calculaAbcCaixaBaneseEHsbcCsb() throws Exception {
		// Abc: an agency shorter than 4 digits is padded inside the campo livre.
		Map<String, String> r = MakerProxy.l2sCalcularBoletoBancario(boleto("246", 1.0, "AGENCIA_NUMERO", "12", "AGENCIA_DV", "3", "CARTEIRA", "110", "CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", "123")).get(0);
		// Agency "12" becomes "0012" and is followed by carteira "110", which gives the prefix
		// 0012110.
		assertTrue(r.get("CAMPO_LIVRE"), r.get("CAMPO_LIVRE").startsWith("0012110"));
		// Caixa: carteira tipo 14 without modalidade defaults it to RG, which formats as "RG".
		r = MakerProxy.l2sCalcularBoletoBancario(boleto("104", 1.0, "AGENCIA_NUMERO", "1234", "CARTEIRA", "14", "CARTEIRA_TIPO", "14", "CARTEIRA_CONVENIO", "123456", "NOSSO_NUMERO", "123")).get(0);
		// Only the length is checked: the call must accept this carteira-tipo-14 boleto and still
		// produce a 44-digit barcode.
		assertEquals(44, r.get("CODIGO_BARRAS").length());
		// Banese: the ASBACE key's second DV leaves remainder 1 with DV1 = 2, so DV1 becomes 3.
		r = MakerProxy.l2sCalcularBoletoBancario(boleto("047", 1.0, "AGENCIA_NUMERO", "0123", "CONTA_CORRENTE_NUMERO", "123456", "NOSSO_NUMERO", "7")).get(0);
		// The full 25-digit campo livre is compared, so any change in padding, in field order or
		// in either DV of the key makes the test fail.
		assertEquals("2300012345600000007304738", r.get("CAMPO_LIVRE"));
		// HSBC CSB: the general DV covers the campo livre that is in the barcode.
		String cb = MakerProxy.l2sCalcularBoletoBancario(boleto("399", 1.0, "AGENCIA_NUMERO", "0001", "CONTA_CORRENTE_NUMERO", "1234567", "CARTEIRA", "CSB", "NOSSO_NUMERO", "1234567890")).get(0).get("CODIGO_BARRAS");
		// Same recomputation as for the seven banks: the DV at index 4 is taken over the other 43
		// digits.
		assertEquals(cb, dvBarras(cb.substring(0, 4) + cb.substring(5)), cb.charAt(4) - '0');
	}

	@Test
	public void geraPdfEHtml() throws Exception {
		File pdf = new File(tmp.getRoot(), "boletos.pdf");
		// Model M2 with two boletos and a .pdf target must give one page per boleto. The first
		// result's ARQUIVO_PDF must be the requested path.
		List<Map<String, String>> r = MakerProxy.l2sGerarBoletoBancario(seteBancos().subList(0, 2), "M2", pdf.getAbsolutePath());
		assertEquals(pdf.getAbsolutePath(), r.get(0).get("ARQUIVO_PDF"));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
			String txt = new PDFTextStripper().getText(doc);
			// All whitespace is removed from both sides, so line breaks or spacing in the
			// extracted text can't hide the second boleto's digitable line.
			assertTrue(txt.replaceAll("\\s+", "").contains(r.get(1).get("LINHA_DIGITAVEL").replaceAll("\\s+", "")));
			assertTrue("unlicensed watermark", txt.contains("NÃO RECEBER"));
		}
		File html = new File(tmp.getRoot(), "boletos.html");
		// A single map with model M1 and an .html path writes UTF-8 HTML in which the barcode
		// image is inlined as a base64 JPEG data URI.
		MakerProxy.l2sGerarBoletoBancario(seteBancos().get(1), "M1", html.getAbsolutePath());
		String h = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		assertTrue(h.contains("data:image/jpg;base64,"));
		try {
			// An unknown model name is refused with L2Exception, and the message quotes the name.
			MakerProxy.l2sGerarBoletoBancario(seteBancos().get(1), "M9", html.getAbsolutePath());
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("'M9'"));
		}
		try {
			// A single boleto of 10.0 is refused, and the message must state R$ 10,00 in Brazilian
			// number format.
			MakerProxy.l2sGerarBoletoBancario(boleto("237", 10.0, "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "98765", "CARTEIRA", "09", "NOSSO_NUMERO", "7"), "M1", pdf.getAbsolutePath());
			fail("R$ 10 without a licence");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage().contains("R$ 10,00"));
		}
	}

	@Test
	public void imagemDoCodigoDeBarras() throws Exception {
		// The 44-digit barcode is rendered to JPEG bytes. FF D8 is the JPEG start-of-image marker,
		// and ImageIO must decode the bytes into an image that is wider than it is tall.
		byte[] jpg = MakerProxy.l2sBoletoGerarCodigoBarras("23794167700000001101234090000000100100987650");
		assertEquals(0xFF, jpg[0] & 0xFF);
		assertEquals(0xD8, jpg[1] & 0xFF);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpg));
		assertTrue(img.getWidth() > img.getHeight());
		try {
			MakerProxy.l2sBoletoGerarCodigoBarras("2379A");
			fail("interleaved 2 of 5 takes digits only");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void convenioDeArrecadacao() throws Exception {
		// DateUtils.toDate parses the literal with the given pattern, and the result is used as
		// the due date.
		Date venc = br.com.dorrenex.api.utils.DateUtils.toDate("2026-12-31", "yyyy-MM-dd");
		// The arguments are segment 2, a four-character field that lands at 15–18, the value, the
		// due date and a digit string. One map comes back holding the barcode text, the digitable
		// line, the JPEG bytes and their base64.
		Map<String, Object> r = MakerProxy.l2sConvenioArrecadacaoCalcular(2, "0123", 10.50, venc, "123456789");
		String cb = (String) r.get("CODIGO_BARRAS_TEXTO");
		assertEquals("826", cb.substring(0, 3)); // produto 8, segmento 2, módulo 10
		assertEquals(44, cb.length());
		// 10.50 is written in cents over 11 digits: 1050 becomes 00000001050.
		assertEquals("00000001050", cb.substring(4, 15));
		assertEquals("0123", cb.substring(15, 19));
		// The due date appears as yyyyMMdd at indices 19–26.
		assertEquals("20261231", cb.substring(19, 27));
		// Index 3 is the general DV, computed by mod 10 over the other 43 digits joined around it.
		assertEquals(mod10(cb.substring(0, 3) + cb.substring(4)), cb.charAt(3) - '0');
		String ld = ((String) r.get("LINHA_DIGITAVEL")).replaceAll("[^0-9]", "");
		assertEquals(48, ld.length());
		// The 48-digit line is four blocks of 12. Block i repeats barcode digits 11i to 11i+10 and
		// ends with their mod-10 DV. For i = 1, barcode digits 11–21 sit at line positions 12–22
		// and the DV at 23.
		for (int i = 0; i < 4; i++) {
			assertEquals(cb.substring(11 * i, 11 * i + 11), ld.substring(12 * i, 12 * i + 11));
			assertEquals(mod10(cb.substring(11 * i, 11 * i + 11)), ld.charAt(12 * i + 11) - '0');
		}
		byte[] jpg = (byte[]) r.get("CODIGO_BARRAS_JPEG");
		assertEquals(0xFF, jpg[0] & 0xFF);
		// The base64 form only has to be non-empty; its content is not compared with the JPEG
		// bytes.
		assertFalse(((String) r.get("CODIGO_BARRAS_BASE64")).isEmpty());
		try {
			// 11.01 is one cent over the R$ 11 limit for this call.
			MakerProxy.l2sConvenioArrecadacaoCalcular(2, "0123", 11.01, venc, "1");
			fail("over R$ 11 without a licence");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage().contains("R$ 11,00"));
		}
	}
}
