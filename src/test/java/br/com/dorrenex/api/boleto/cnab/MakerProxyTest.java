/*
 * Drives cnab.MakerProxy in both CNAB directions. For a remittance, l2sBoletoCNABCriarArquivo
 * takes a bank code (an int or a String), a layout width of 240 or 400 and the beneficiary map,
 * and returns a handle. l2sBoletoCNABAdicionarBoleto adds one title map or a list of them to the
 * handle, and l2sBoletoCNABFinalizar builds the file: it returns the text when the path is null
 * and the path otherwise. For a return file, rec() and arquivo() write fixed-width records to a
 * temporary ISO-8859-1 file, which l2sBoletoCNABLerArquivo reads as a RESUMO map or a BOLETOS
 * list. Positions named in the comments are 1-based as in the layouts, while substring indices are
 * 0-based.
 */
package br.com.dorrenex.api.boleto.cnab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CNAB remittance and return files through cnab.MakerProxy, as the host calls them. */
public class MakerProxyTest {

	/**
	 * Each test gets a fresh directory for the files it writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pairs up kv into an ordered map. Keys are cast to String, so a non-String key throws
	 * ClassCastException, and an odd count fails on the last key.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Beneficiary fields shared by most remittances. ARQUIVO_NUM_SEQUENCIAL is an Integer and the
	 * rest are Strings, and each call returns a new map.
	 */
	private static Map<String, Object> cedente() {
		return map("BENEFICIARIO_NOME", "Padaria Teste Ltda", "BENEFICIARIO_DOCUMENTO", "11222333000181", "BENEFICIARIO_CODIGO", "4567890",
				"AGENCIA_NUMERO", "1234", "AGENCIA_DV", "3", "CONTA_CORRENTE_NUMERO", "56789", "CONTA_CORRENTE_DV", "0", "CARTEIRA", "17",
				"CONVENIO_NUMERO", "1234567", "ARQUIVO_NUM_SEQUENCIAL", 1);
	}

	/**
	 * Builds a title whose nosso número nn also forms DOCUMENTO_NUMERO as "NF-" + nn. Every title
	 * carries carteira 09 whatever the bank, and the payer document is 11 digits unless a test
	 * replaces it.
	 */
	private static Map<String, Object> titulo(String nn, double valor) {
		return map("NOSSO_NUMERO", nn, "CARTEIRA", "09", "DOCUMENTO_NUMERO", "NF-" + nn, "VALOR_BOLETO", valor, "DATA_VENCIMENTO", "2026-12-31",
				"DATA_EMISSAO", "2026-12-01", "DOCUMENTO_ESPECIE", "DM", "PAGADOR_NOME", "Maria Souza", "PAGADOR_DOCUMENTO", "12345678909",
				"PAGADOR_LOGRADOURO", "Rua A", "PAGADOR_NUMERO", "1", "PAGADOR_BAIRRO", "Centro", "PAGADOR_CEP", "01001000",
				"PAGADOR_MUNICIPIO", "Sao Paulo", "PAGADOR_UF", "SP");
	}

	private static List<String> remessa(Object banco, int tipo, Map<String, Object> cedente, Object titulos) throws Exception {
		// String.valueOf turns an int code such as 341 into "341". Codes with leading zeros are
		// therefore passed as Strings ("001", "004") so the zeros are kept.
		Object h = MakerProxy.l2sBoletoCNABCriarArquivo(String.valueOf(banco), tipo, cedente);
		MakerProxy.l2sBoletoCNABAdicionarBoleto(h, titulos);
		// A null path makes Finalizar return the file content instead of writing a file.
		String txt = MakerProxy.l2sBoletoCNABFinalizar(h, null);
		// The last record must end in CRLF too. split then drops the empty tail, leaving one
		// element per record.
		assertTrue(txt.endsWith("\r\n"));
		List<String> l = Arrays.asList(txt.split("\r\n"));
		// Every record, header and trailer included, must be exactly as wide as the layout.
		for (String linha : l) assertEquals(linha, tipo, linha.length());
		return l;
	}

	@Test
	public void remessa400Bradesco() throws Exception {
		File f = new File(tmp.getRoot(), "remessa.txt");
		// The int 237 is accepted directly, just like the String codes.
		Object h = MakerProxy.l2sBoletoCNABCriarArquivo(237, 400, cedente());
		Map<String, Object> cpf = titulo("1001", 1.20), cnpj = titulo("1002", 2.30);
		// With a punctuated CPF and CNPJ, the writer has to strip the marks before it pads and
		// types the document.
		cpf.put("PAGADOR_DOCUMENTO", "123.456.789-09");
		cnpj.put("PAGADOR_DOCUMENTO", "11.444.777/0001-61");
		MakerProxy.l2sBoletoCNABAdicionarBoleto(h, Arrays.asList(cpf, cnpj));
		// Given a path, Finalizar writes the file and returns that same path.
		assertEquals(f.getAbsolutePath(), MakerProxy.l2sBoletoCNABFinalizar(h, f.getAbsolutePath()));
		// The file is read as ISO-8859-1, the same charset the return tests write in.
		String[] l = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("\r\n");
		// The four records are the header, two details and the trailer.
		assertEquals(4, l.length);
		assertTrue(l[0].startsWith("01REMESSA01COBRANCA"));
		// Header positions 77–79 carry the bank code.
		assertEquals("237", l[0].substring(76, 79));
		assertTrue(l[1].startsWith("1") && l[2].startsWith("1") && l[3].startsWith("9"));
		for (int i = 0; i < 4; i++) {
			assertEquals(400, l[i].length());
			// Positions 395–400 number the records 000001 to 000004 in file order.
			assertEquals(String.format("%06d", i + 1), l[i].substring(394));
		}
		// 22-37: carteira, agência, conta (7 digits), DV; 71-82 nosso número + DV; 219-234 payer
		assertEquals("0090123400567890", l[1].substring(21, 37));
		// Nosso número 1001 is zero-filled to 11 digits and followed by its DV 7.
		assertEquals("000000010017", l[1].substring(70, 82));
		// Type 01 is followed by 123.456.789-09 as 14 zero-filled digits. The next detail gets
		// type 02 with the 14-digit CNPJ, so the type follows the digit count once the marks are
		// removed.
		assertEquals("0100012345678909", l[1].substring(218, 234));
		assertEquals("0211444777000161", l[2].substring(218, 234));
		// Itaú 400: the payer document as digits, zero-filled, typed by its digits
		l = remessa(341, 400, cedente(), Arrays.asList(cpf, cnpj)).toArray(new String[0]);
		assertEquals("0100012345678909", l[1].substring(218, 234));
		assertEquals("0211444777000161", l[2].substring(218, 234));
		// Caixa 240: the nosso número at P 38-57 (10 blanks, then the number)
		l = remessa(104, 240, cedente(), Arrays.asList(titulo("1400001001", 1.20), titulo("1002", 2.30))).toArray(new String[0]);
		assertEquals("P", l[2].substring(13, 14));
		// A 10-digit number is preceded by 10 blanks, and a 4-digit one by 16, so the number is
		// right-aligned in the 20-character field.
		assertEquals("          1400001001", l[2].substring(37, 57));
		assertEquals("                1002", l[4].substring(37, 57));
		// Caixa (SICOB) and Banco do Nordeste 400: conta in 7 digits, DV after it (detail 30-37, BNB header 31-40)
		assertEquals("00567890", remessa(104, 400, cedente(), titulo("1003", 1.20)).get(1).substring(29, 37));
		Map<String, Object> bnb = titulo("1004", 1.20);
		// This title carries an Integer zero discount rather than a Double.
		bnb.put("DESCONTO_VALOR", 0);
		l = remessa("004", 400, cedente(), bnb).toArray(new String[0]);
		assertEquals("00567890", l[1].substring(29, 37));
		// The header of bank 004 holds the conta in 10 digits: 0000567890.
		assertEquals("0000567890", l[0].substring(30, 40));
	}

	@Test
	public void remessaValorAcimaDe21Milhoes() throws Exception {
		// Cents above 2^31 are written whole: Bradesco 400 detail 127-139, Caixa 240 segment P 86-100.
		assertEquals("0002500000055", remessa(237, 400, cedente(), titulo("1001", 25000000.55)).get(1).substring(126, 139));
		// The same cents appear in the 15-digit value field of segment P, which is record index 2.
		assertEquals("000002500000055", remessa(104, 240, cedente(), titulo("1002", 25000000.55)).get(2).substring(85, 100));
	}

	@Test
	public void remessa240BancoDoBrasil() throws Exception {
		// The String code "001" keeps its leading zeros. Character 8 (index 7) of each record
		// holds the record type checked below.
		List<String> l = remessa("001", 240, cedente(), titulo("123", 1.00));
		assertEquals('0', l.get(0).charAt(7));                    // file header
		assertEquals('1', l.get(1).charAt(7));                    // batch header
		assertEquals("P", l.get(2).substring(13, 14));            // segment P, then Q
		assertEquals("Q", l.get(3).substring(13, 14));
		assertEquals('9', l.get(l.size() - 1).charAt(7));         // file trailer last
	}

	@Test
	public void remessa240TituloSemNossoNumero() throws Exception {
		// The bank issues the number: segments P and Q are still written.
		Map<String, Object> t = titulo("1", 1.00);
		t.remove("NOSSO_NUMERO");
		// Without NOSSO_NUMERO the title is still accepted, and both segments sit at the same
		// indices as when the number is given.
		List<String> l = remessa(104, 240, cedente(), t);
		assertEquals("P", l.get(2).substring(13, 14));
		assertEquals("Q", l.get(3).substring(13, 14));
	}

	@Test
	public void remessaCalculaDvDoNossoNumeroPeloCalculoDoBoleto() throws Exception {
		// CNAB400Posicao.calcNossoNumeroDv (BB 400) reads the DV from the boleto calculation.
		Map<String, Object> t = titulo("123", 1.00);
		// BANCO and carteira 17 in the title let the writer take the nosso número DV from the
		// boleto calculation. The test only requires that writing succeeds with valid record
		// widths.
		t.put("CARTEIRA", "17");
		t.put("BANCO", "001");
		remessa("001", 400, cedente(), t);
		// Daycoval: BENEFICIARIO_CODIGO or CONVENIO_NUMERO in the header, 27-46.
		Map<String, Object> c = cedente();
		// With BENEFICIARIO_CODIGO removed, the header must fall back to CONVENIO_NUMERO.
		c.remove("BENEFICIARIO_CODIGO");
		Object h = MakerProxy.l2sBoletoCNABCriarArquivo("707", 400, c);
		// No title is added, yet Finalizar still returns a file whose first record is the header.
		String header = MakerProxy.l2sBoletoCNABFinalizar(h, null).split("\r\n")[0];
		assertEquals("1234567", header.substring(26, 46).trim());
	}

	@Test
	public void remessaRecusaBancoSemLayoutEMaisDeDoisTitulos() throws Exception {
		try {
			// Bank 041 has no CNAB layout, and the error message names the code.
			MakerProxy.l2sBoletoCNABCriarArquivo("041", 400, cedente());
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("041"));
		}
		Object h = MakerProxy.l2sBoletoCNABCriarArquivo(237, 400, cedente());
		// Adding three titles does not throw; the two-record demo limit is raised by Finalizar
		// when it builds the file.
		MakerProxy.l2sBoletoCNABAdicionarBoleto(h, Arrays.asList(titulo("1", 1), titulo("2", 1), titulo("3", 1)));
		try {
			MakerProxy.l2sBoletoCNABFinalizar(h, null);
			fail("three details without a licence");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage().contains("02 registros"));
		}
	}

	/**
	 * Builds an n-character blank record and writes each value of the posValor pairs at its
	 * 1-based position. Positions must be Integers, a later pair overwrites an earlier one, and a
	 * value running past n throws IndexOutOfBoundsException. For example, rec(10, 3, "AB") gives
	 * two blanks, AB, then six blanks.
	 */
	private static String rec(int n, Object... posValor) {
		char[] r = new char[n];
		Arrays.fill(r, ' ');
		for (int i = 0; i < posValor.length; i += 2) {
			String v = String.valueOf(posValor[i + 1]);
			v.getChars(0, v.length(), r, (Integer) posValor[i] - 1);
		}
		return new String(r);
	}

	private String arquivo(String... linhas) throws Exception {
		File f = tmp.newFile();
		// Records are joined with CRLF and the last one is terminated too, encoded in ISO-8859-1.
		Files.write(f.toPath(), (String.join("\r\n", linhas) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return f.getAbsolutePath();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retorno400Bradesco() throws Exception {
		// The header holds a 20-digit code at 27, the name at 47, the bank code and name at 77, a
		// six-digit field at 95 and the sequence at 395. In the detail, positions 71–82 hold the
		// nosso número with its DV, the field at 108 carries occurrence 06, and the field at 254
		// holds the received value in cents (0000000000120).
		String f = arquivo(rec(400, 1, "02RETORNO01COBRANCA", 27, "00000000000004567890", 47, "PADARIA TESTE LTDA", 77, "237BRADESCO", 95, "150127", 395, "000001"),
				rec(400, 1, "1", 26, "01234098765", 71, "000000010017", 108, "906150127", 147, "3112260000000000120", 176, "1601270000195", 254, "0000000000120", 395, "000002"),
				rec(400, 1, "9201237", 395, "000003"));
		Map<String, Object> resumo = (Map<String, Object>) MakerProxy.l2sBoletoCNABLerArquivo(f, "RESUMO");
		assertEquals("237", resumo.get("BANCO"));
		assertEquals("PADARIA TESTE LTDA", resumo.get("BENEFICIARIO_NOME"));
		// The same file is read again, this time asking for the boletos instead of the summary.
		List<Map<String, Object>> b = (List<Map<String, Object>>) MakerProxy.l2sBoletoCNABLerArquivo(f, "BOLETOS");
		assertEquals(1, b.size());
		// The 12 characters at 71–82 are split into an 11-digit nosso número and a one-digit DV.
		assertEquals("00000001001", b.get(0).get("NOSSO_NUMERO"));
		assertEquals("7", b.get(0).get("NOSSO_NUMERO_DV"));
		assertEquals("06", b.get(0).get("TIPO_OCORRENCIA"));
		// Values come back as Double and are compared within 0.001. The fee of 1.95 is read from
		// the field written at 176, which ends in 0195.
		assertEquals(1.20, (Double) b.get(0).get("VALOR_RECEBIDO"), 0.001);
		assertEquals(1.95, (Double) b.get(0).get("VALOR_TARIFAS"), 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retorno400BradescoAgenciaEConta() throws Exception {
		// Detail 21 zero, 22-24 carteira, 25-29 agência, 30-36 conta (7 digits), 37 DV, as the remittance writes them.
		String f = arquivo(rec(400, 1, "02RETORNO01COBRANCA", 77, "237BRADESCO", 95, "150127", 395, "000001"),
				rec(400, 1, "1", 21, "00090123412345670", 71, "000000010017", 108, "906150127", 395, "000002"),
				rec(400, 1, "9201237", 395, "000003"));
		// This record is written with only the account block at 21–37, the nosso número and the
		// occurrence field.
		Map<String, Object> b = ((List<Map<String, Object>>) MakerProxy.l2sBoletoCNABLerArquivo(f, "BOLETOS")).get(0);
		// Agência 01234 comes back without its leading zero, while conta 1234567 keeps all 7
		// digits.
		assertEquals("1234", b.get("AGENCIA_NUMERO"));
		assertEquals("1234567", b.get("CONTA_CORRENTE_NUMERO"));
		assertEquals("0", b.get("CONTA_CORRENTE_DV"));
		// The layout has no agency DV, so get returns null, whether the key is absent or mapped to
		// null.
		assertEquals(null, b.get("AGENCIA_DV"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retorno400ValorAcimaDe21Milhoes() throws Exception {
		String f = arquivo(rec(400, 1, "02RETORNO01COBRANCA", 77, "237BRADESCO", 95, "150127", 395, "000001"),
				rec(400, 1, "1", 71, "000000010017", 108, "906150127", 147, "3112260002500000055", 254, "0002500000055", 395, "000002"),
				rec(400, 1, "9201237", 395, "000003"));
		List<Map<String, Object>> b = (List<Map<String, Object>>) MakerProxy.l2sBoletoCNABLerArquivo(f, "BOLETOS");
		// The 13 digits after the six at 147, and the 13 at 254, both read as 25000000.55, a
		// number of cents that does not fit in an int.
		assertEquals(25000000.55, (Double) b.get(0).get("VALOR_BOLETO"), 0.001);
		assertEquals(25000000.55, (Double) b.get(0).get("VALOR_RECEBIDO"), 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retorno400BancoDoBrasilDvDaConta() throws Exception {
		// Detail 18-21 agência, 22 DV, 23-30 conta, 31 DV da conta.
		String f = arquivo(rec(400, 1, "02RETORNO01COBRANCA", 77, "001BANCO DO BRASIL", 95, "150127", 395, "000001"),
				rec(400, 1, "10211222333000181", 18, "12343000567890", 64, "12345670000001001", 108, "906150127", 395, "000002"),
				rec(400, 1, "9201001", 395, "000003"));
		Map<String, Object> b = ((List<Map<String, Object>>) MakerProxy.l2sBoletoCNABLerArquivo(f, "BOLETOS")).get(0);
		// The conta keeps its 8 digits with leading zeros, 00056789, and its DV is taken from
		// position 31.
		assertEquals("00056789", b.get("CONTA_CORRENTE_NUMERO"));
		assertEquals("0", b.get("CONTA_CORRENTE_DV"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void retorno240BancoDoBrasilECaixaComLinhasSemBrancosFinais() throws Exception {
		// A header whose trailing blanks were cut is still read with the 240 layout, not by its length;
		// the bank is its code (1-3), the beneficiary code 33-52, each boleto a segment T + U.
		for (String banco : new String[] { "001", "104" }) {
			// The header holds the bank plus 00000, with type 0 at position 8 as in the remittance
			// test, the beneficiary code 001234567 at 33, the name at 73, and at 143 a field that
			// contains the sequence 000007.
			String f = arquivo(rec(240, 1, banco + "00000", 33, "001234567", 73, "PADARIA TESTE LTDA", 103, "OFICINA", 143, "215012027093000000007030").trim(),
					rec(240, 1, banco + "00011T", 14, "042"),
					rec(240, 1, banco + "0001300001T 06012343000000056789", 38, "12345670000000123", 58, "7NF-1001", 74, "31122026000000000000100", 199, "000000000000150"),
					rec(240, 1, banco + "0001300002U 06", 18, "000000000000000000000000000000000000000000000000000000000000", 78, "000000000000100000000000000100", 138, "1401202715012027"),
					rec(240, 1, banco + "0001300003T 02012343000000056789", 38, "12345670000000124", 58, "7NF-1002", 74, "10012027000000000000230"),
					rec(240, 1, banco + "0001300004U 02", 78, "000000000000000", 138, "1401202700000000"),
					rec(240, 1, banco + "00015"), rec(240, 1, banco + "99999"));
			Map<String, Object> resumo = (Map<String, Object>) MakerProxy.l2sBoletoCNABLerArquivo(f, "RESUMO");
			assertEquals(banco, resumo.get("BANCO"));
			assertEquals("001234567", resumo.get("BENEFICIARIO_CODIGO"));
			// The sequence comes back as text with its zeros, taken from inside the field written
			// at 143.
			assertEquals("000007", resumo.get("ARQUIVO_NUM_SEQUENCIAL"));
			// Each T record carries lot 0001, type 3 and a sequence before the segment letter at
			// 14, and the occurrence at 16–17. The 17-digit nosso número at 38 is returned without
			// the blanks that fill its field, and DOCUMENTO_NUMERO starts at 59, after one digit
			// at 58. At 74, an eight-digit date comes before the 15-digit value 000000000000100,
			// which is read as 1.00.
			List<Map<String, Object>> b = (List<Map<String, Object>>) MakerProxy.l2sBoletoCNABLerArquivo(f, "BOLETOS");
			assertEquals(2, b.size());
			assertEquals("12345670000000123", b.get(0).get("NOSSO_NUMERO"));
			assertEquals("06", b.get(0).get("TIPO_OCORRENCIA"));
			assertEquals("NF-1001", b.get(0).get("DOCUMENTO_NUMERO"));
			assertEquals(1.00, (Double) b.get(0).get("VALOR_BOLETO"), 0.001);
			assertEquals(1.00, (Double) b.get(0).get("VALOR_RECEBIDO"), 0.001); // from segment U
			// The 1.50 in fees comes from the 15 digits at 199 of segment T.
			assertEquals(1.50, (Double) b.get(0).get("VALOR_TARIFAS"), 0.001);
			assertEquals("12345670000000124", b.get(1).get("NOSSO_NUMERO"));
			assertEquals("02", b.get(1).get("TIPO_OCORRENCIA"));
			assertEquals(2.30, (Double) b.get(1).get("VALOR_BOLETO"), 0.001);
		}
	}
}
