/*
 * Runs a register, alter, query and write-off cycle for each bank family through ws.MakerProxy,
 * against an HTTPS server on loopback that BankStandin starts once for the class and LoopbackHttps
 * stops at the end. l2sBoletoWSinit takes a bank key, a production flag and a configuration map
 * and returns a handle. Each later call takes that handle plus a map and returns a result map,
 * whose SUCESSO, ERRO_MENSAGEM, HTTP_URL and HTTP_REQUISICAO entries are read next to the bank's
 * own response fields. start() makes one RSA key and a self-signed certificate and shares them
 * both as PEM text and as a PKCS12 file. Tests that replace a route with LoopbackHttps.handle at a
 * fixed path call BankStandin.start() again afterwards to bring the normal routes back.
 */
package br.com.dorrenex.api.boleto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.utils.L2LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.bancos.BankStandin;
import stubs.https.LoopbackHttps;

/**
 * One job per bank family through ws.MakerProxy against the loopback bank stand-in: init, register
 * (codes computed by the boleto rules), query, alter, write off; and a refused credential.
 */
public class BancoWSTest {

	/**
	 * Filled by start(). key is the private key as unencrypted PKCS#8 PEM, cer is the certificate
	 * as PEM, and pfx is the path of the PKCS12 file.
	 */
	static String key, cer, pfx;
	/**
	 * Current milliseconds modulo 100000, so a value from 0 to 99999 with no leading zeros. It
	 * varies between runs and feeds the document numbers and nosso números.
	 */
	static String cnt = String.valueOf(System.currentTimeMillis() % 100000);

	@BeforeClass
	public static void start() throws Exception {
		// The loopback server is started once for the whole class, before any handle is created.
		BankStandin.start();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=EMPRESA TESTE LTDA:12345678000195, C=BR");
		// The certificate is self-signed, with the same name as subject and issuer and serial
		// number 1. It is valid from one minute ago (60000 ms) to 24 hours ahead (86400000 ms),
		// and signed with SHA256withRSA by its own key.
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), dn, kp.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		// A null encryptor writes the key unencrypted.
		key = pem(new JcaPKCS8Generator(kp.getPrivate(), null));
		cer = pem(c);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The entry holds the key with a one-certificate chain. The entry password and the store
		// password are the same, and the tests pass that one password under SENHA or PFX_SENHA.
		ks.setKeyEntry("cli", kp.getPrivate(), "senha".toCharArray(), new X509Certificate[] { c });
		File p = File.createTempFile("cli", ".pfx");
		// The file is removed when the JVM exits, not when this class finishes.
		p.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(p)) {
			ks.store(out, "senha".toCharArray());
		}
		pfx = p.getPath();
	}

	@AfterClass
	public static void stop() {
		// Shuts the loopback HTTPS side down after the last test.
		LoopbackHttps.stopAll();
	}

	static String pem(Object o) throws Exception {
		StringWriter sw = new StringWriter();
		// Closing the writer flushes it, so the StringWriter is read only after the try block.
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		return sw.toString();
	}

	/**
	 * Pairs up kv into an ordered map. A non-String key throws ClassCastException, and an odd
	 * count fails on the last key.
	 */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	/**
	 * Default payer and title fields with no bank data. The kv pairs are applied last and replace
	 * any default with the same key, and DOCUMENTO_NUMERO is cnt.
	 */
	static Map<String, Object> boleto(Object... kv) {
		Map<String, Object> b = m("VALOR_BOLETO", 8.5, "DATA_VENCIMENTO", "2027-01-20", "DOCUMENTO_NUMERO", cnt, "DOCUMENTO_ESPECIE", "DM",
				"PAGADOR_NOME", "Fulano de Tal", "PAGADOR_DOCUMENTO", "12345678909", "PAGADOR_LOGRADOURO", "Rua A", "PAGADOR_NUMERO", "10",
				"PAGADOR_BAIRRO", "Centro", "PAGADOR_MUNICIPIO", "Brasilia", "PAGADOR_UF", "DF", "PAGADOR_CEP", "70000000");
		b.putAll(m(kv));
		return b;
	}

	static boolean ok(Map<String, Object> r) {
		// Only a Boolean TRUE counts as success; a missing key, a null or the String "true" count
		// as failure.
		return Boolean.TRUE.equals(r.get("SUCESSO"));
	}

	/** Register: success, and the digitable line and barcode are those of the same boleto. */
	static Map<String, Object> incluir(Object ws, Map<String, Object> b) throws Exception {
		// Besides SUCESSO, the first nine digits of the line must be barcode digits 0–3 plus
		// 19–23, and the last 14 must be barcode digits 5–18. A mismatch means the line and the
		// barcode were built from different data.
		Map<String, Object> r = MakerProxy.l2sBoletoWSincluirBoleto(ws, b);
		assertTrue(String.valueOf(r), ok(r));
		// A missing line becomes "null" and then, once \\D has stripped the non-digits, the empty
		// string, which makes the substring checks throw.
		String linha = String.valueOf(r.get("LINHA_DIGITAVEL")).replaceAll("\\D", "");
		String barras = String.valueOf(r.get("CODIGO_BARRAS"));
		assertEquals(barras.substring(0, 4) + barras.substring(19, 24), linha.substring(0, 9));
		assertEquals(barras.substring(5, 19), linha.substring(33));
		return r;
	}

	@Test
	public void bancoDoBrasil() throws Exception {
		// Bank 001 gets OAuth client credentials, an application key, and the convenio, carteira
		// and variation in the handle.
		Object ws = MakerProxy.l2sBoletoWSinit("001", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"developer_application_key", BankStandin.API_KEY, "CONVENIO_NUMERO", "3128557", "CARTEIRA", "17", "CARTEIRA_VARIACAO", "35"));
		// The nosso número is 0003128557 followed by cnt zero-filled to 10 digits: with cnt 42 it
		// is 00031285570000000042. BOLETO_GERAR_PDF asks for a PDF file as well.
		Map<String, Object> r = incluir(ws, boleto("BOLETO_GERAR_PDF", true, "NOSSO_NUMERO", String.format("0003128557%010d", Long.parseLong(cnt)),
				"AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345", "CONVENIO_NUMERO", "3128557"));
		// More than 1000 bytes shows that a real PDF was written; on failure, ERRO_MENSAGEM_PDF is
		// printed.
		assertTrue(String.valueOf(r.get("ERRO_MENSAGEM_PDF")), new File(String.valueOf(r.get("ARQUIVO_PDF"))).length() > 1000);
		// The BOLETO_ID returned by the registration is sent back as NOSSO_NUMERO to identify the
		// boleto.
		Map<String, Object> id = m("NOSSO_NUMERO", r.get("BOLETO_ID"), "CONVENIO_NUMERO", "3128557");
		// An alter map holding only identifiers, with no new value, must fail. id is then extended
		// and reused for the query and the write-off.
		assertTrue(!ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, id))); // no change given: refused
		id.putAll(m("DATA_VENCIMENTO", "2027-02-15", "VALOR_BOLETO", 9.1));
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, id)));
		Map<String, Object> q = MakerProxy.l2sBoletoWSconsultarBoleto(ws, id);
		// The query returns the bank's own fields, with the date written as dd.MM.yyyy.
		assertEquals("15.02.2027", q.get("dataVencimentoTituloCobranca"));
		assertEquals(9.1, ((Number) q.get("valorOriginalTituloCobranca")).doubleValue(), 0.001);
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("BOLETO_SITUACAO"));
		// A wrong client_secret. This bank reports the failure by throwing, whereas bank 077
		// returns it in ERRO_MENSAGEM.
		Object bad = MakerProxy.l2sBoletoWSinit("001", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", "x", "developer_application_key", "k"));
		try {
			MakerProxy.l2sBoletoWSincluirBoleto(bad, boleto());
			fail();
		} catch (Exception e) {
			// Only the prefix "Falha na autentica" is matched, which leaves out the accented
			// ending.
			assertTrue(e.getMessage(), e.getMessage().contains("Falha na autentica"));
		}
	}

	/** The list query by emission date sends the registration range in dd.MM.yyyy, as the due-date range. */
	@Test
	public void bancoDoBrasilListaPorEmissao() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("001", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"developer_application_key", BankStandin.API_KEY, "CONVENIO_NUMERO", "3128557", "CARTEIRA", "17", "CARTEIRA_VARIACAO", "35"));
		// With dates and no nosso número, the query lists boletos, and HTTP_URL exposes the URL
		// that was requested.
		Map<String, Object> q = MakerProxy.l2sBoletoWSconsultarBoleto(ws, m("AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345",
				"CONVENIO_NUMERO", "3128557", "DATA_EMISSAO", "2027-01-15", "DATA_VENCIMENTO", "2027-01-20"));
		String url = String.valueOf(q.get("HTTP_URL"));
		// Each single date serves as both the start and the end of its range. The trailing & makes
		// sure nothing else follows the date inside the parameter.
		assertTrue(url, url.contains("dataInicioVencimento=20.01.2027&dataFimVencimento=20.01.2027&"));
		assertTrue(url, url.contains("dataInicioRegistro=15.01.2027&dataFimRegistro=15.01.2027&"));
	}

	/** Caixa: write-off and query with the NOSSO_NUMERO as given at registration (fewer than 17 digits). */
	@Test
	public void caixaNossoNumeroCurto() throws Exception {
		// Bank 104 is identified by beneficiary code, CNPJ and agency, with no OAuth keys.
		Object ws = MakerProxy.l2sBoletoWSinit("104", false, m("BENEFICIARIO_CODIGO", "1234567", "BENEFICIARIO_DOCUMENTO", "12345678000195", "AGENCIA_NUMERO", "1234"));
		// 140000001 plus cnt gives a number of 10 to 14 digits.
		String nn = "140000001" + cnt;
		assertNotNull(MakerProxy.l2sBoletoWSincluirBoleto(ws, boleto("NOSSO_NUMERO", nn)).get("LINHA_DIGITAVEL"));
		Map<String, Object> id = m("NOSSO_NUMERO", nn);
		// The write-off result is not checked. The query afterwards shows its effect under
		// SITUACAO, a different key from BOLETO_SITUACAO.
		MakerProxy.l2sBoletoWSbaixarBoleto(ws, id);
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("SITUACAO"));
	}

	@Test
	public void interECora() throws Exception {
		// The same keys and flow serve bank 077 and the name key "Cora". KEY and CER are the PEM
		// strings made by start().
		for (String banco : new String[] { "077", "Cora" }) {
			Object ws = MakerProxy.l2sBoletoWSinit(banco, false, m("CLIENT_ID", BankStandin.CLIENT_ID, "CLIENT_SECRET", BankStandin.CLIENT_SECRET, "KEY", key, "CER", cer));
			Map<String, Object> r = incluir(ws, boleto("NOSSO_NUMERO", cnt));
			// The write-off goes by BOLETO_ID and carries a cancellation reason.
			Map<String, Object> id = m("BOLETO_ID", r.get("BOLETO_ID"), "MOTIVO_CANCELAMENTO", "APEDIDODOCLIENTE");
			assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
			// The query answer nests the status under cobranca, in situacao.
			assertEquals("CANCELADO", ((Map<?, ?>) MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("cobranca")).get("situacao"));
		}
		Object bad = MakerProxy.l2sBoletoWSinit("077", false, m("CLIENT_ID", BankStandin.CLIENT_ID, "CLIENT_SECRET", "x", "KEY", key, "CER", cer));
		// For this bank, a wrong secret is returned under ERRO_MENSAGEM instead of being thrown.
		assertTrue(String.valueOf(MakerProxy.l2sBoletoWSincluirBoleto(bad, boleto()).get("ERRO_MENSAGEM")).contains("Falha na autentica"));
	}

	/** A 207 (multi-status) answer is a success unless it carries an error message (Inter, Cora, Cresol, Santander). */
	@Test
	public void multiStatus207() throws Exception {
		Map<String, Object> interCora = m("CLIENT_ID", BankStandin.CLIENT_ID, "CLIENT_SECRET", BankStandin.CLIENT_SECRET, "KEY", key, "CER", cer);
		// Each row holds a handle, plus the host and path prefix the proxy calls for a query. The
		// boleto id is appended to the prefix, so each route matches a single query.
		Object[][] bancos = { { MakerProxy.l2sBoletoWSinit("077", false, interCora), "cdpj-sandbox.partners.uatinter.co", "/cobranca/v3/cobrancas/" },
				{ MakerProxy.l2sBoletoWSinit("Cora", false, interCora), "matls-clients.api.stage.cora.com.br", "/cobranca/v3/cobrancas/" },
				{ MakerProxy.l2sBoletoWSinit("133", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
						"username", BankStandin.USER, "password", BankStandin.PASSWORD)), "api-dev.governarti.com.br", "/titulos/" },
				{ MakerProxy.l2sBoletoWSinit("033", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
						"WORKSPACE_ID", "ws", "CONVENIO_NUMERO", "1234567", "KEY", key, "CER", cer)), "trust-sandbox.api.santander.com.br", "/collection_bill_management/v2/bills/1234567." } };
		for (Object[] b : bancos) {
			// Each bank gets two ids: "207"+cnt is answered with a body holding only the id, and
			// "2070"+cnt with an error body. Both replies use status 207.
			for (String id : new String[] { "207" + cnt, "2070" + cnt }) {
				String body = br.com.dorrenex.api.utils.JsonUtils.toJson(id.startsWith("2070") ? m("status", 400, "title", "Erro", "detail", "Item recusado", "message", "Item recusado") : m("id", id));
				// Registers a route for exactly this path on that host, answering 207 with the
				// chosen JSON.
				LoopbackHttps.handle((String) b[1], b[2] + id, ex -> LoopbackHttps.reply(ex, 207, "application/json", body));
				// One identifying map carries every key the four banks use, so the same call works
				// for each of them.
				Map<?, ?> r = MakerProxy.l2sBoletoWSconsultarBoleto(b[0], m("BOLETO_ID", id, "CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", id));
				if (r.containsKey("RESPOSTA_BAIXA")) { // Santander: the settlement query is the second call
					r = (Map<?, ?>) r.get("RESPOSTA_BAIXA");
				}
				// SUCESSO must be TRUE for the plain body and FALSE for the body that carries an
				// error message.
				assertEquals(b[1] + " " + r, !id.startsWith("2070"), r.get("SUCESSO"));
			}
		}
	}

	@Test
	public void santander() throws Exception {
		// Bank 033 needs a workspace id and the convenio in the handle, as well as the PEM key and
		// certificate.
		Object ws = MakerProxy.l2sBoletoWSinit("033", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"WORKSPACE_ID", "ws", "CONVENIO_NUMERO", "1234567", "KEY", key, "CER", cer));
		incluir(ws, boleto("CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", cnt));
		Map<String, Object> id = m("CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", cnt);
		// The alter identifies the boleto by convenio plus nosso número and changes only the due
		// date.
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, m("CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", cnt, "DATA_VENCIMENTO", "2027-02-01"))));
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("BOLETO_SITUACAO"));
	}

	@Test
	public void sicredi() throws Exception {
		// The bank 748 configuration is kept in a map that is reused at the end to build a failing
		// handle.
		Map<String, Object> conta = m("x-api-key", BankStandin.API_KEY, "password", BankStandin.PASSWORD, "cooperativa", "0100", "posto", "02", "codigoBeneficiario", "12345");
		Object ws = MakerProxy.l2sBoletoWSinit("748", false, conta);
		// The nosso número returned by the registration identifies the boleto for the alter, the
		// write-off and the query; the due date in the same map is the change.
		Map<String, Object> id = m("NOSSO_NUMERO", incluir(ws, boleto()).get("NOSSO_NUMERO"), "DATA_VENCIMENTO", "2027-02-01");
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, id)));
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("situacao"));
		// The map is changed only after the first handle's calls are done. A new handle built from
		// it must fail with a message that contains Falha.
		conta.put("password", "x");
		assertTrue(String.valueOf(MakerProxy.l2sBoletoWSincluirBoleto(MakerProxy.l2sBoletoWSinit("748", false, conta), boleto()).get("ERRO_MENSAGEM")).contains("Falha"));
	}

	/** Homologation reaches Cresol's development host; registration and the rest use its titulos API. */
	@Test
	public void cresol() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("133", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"username", BankStandin.USER, "password", BankStandin.PASSWORD));
		Map<String, Object> r = incluir(ws, boleto()); // the stand-in refuses a CEP that isn't 8 digits
		// numeroDocumento is the bank's own response field and must echo DOCUMENTO_NUMERO, which
		// is cnt.
		assertEquals(cnt, r.get("numeroDocumento"));
		// BOLETO_ID is turned into a String before it is used.
		Map<String, Object> id = m("BOLETO_ID", String.valueOf(r.get("BOLETO_ID")), "DATA_VENCIMENTO", "2027-02-01");
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, id)));
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("situacao"));
	}

	/**
	 * v1: the authorization code is exchanged at init and the tokens go to the host's flow; alter
	 * by due date alone and the write-off (PATCH) reach the bank. v3 sandbox; production needs the
	 * licence.
	 */
	@Test
	public void sicoob() throws Exception {
		// Asks the authorize endpoint for a code without following the redirect, so that the
		// Location header can be read.
		HttpURLConnection c = (HttpURLConnection) new URL("https://sandbox.sicoob.com.br/oauth2/authorize?response_type=code&client_id="
				+ BankStandin.CLIENT_ID + "&redirect_uri=https%3A%2F%2Fhost.example%2Fcb").openConnection();
		c.setInstanceFollowRedirects(false);
		// The greedy .*code= removes everything up to the last "code=", leaving the value after
		// it; any later parameters would stay attached to that value.
		String code = c.getHeaderField("Location").replaceFirst(".*code=", "");
		// Collects each (name, payload) pair that init passes to the callback given as its last
		// argument.
		List<Object[]> flows = new ArrayList<>();
		// TOKEN_BASIC is the Base64 of the client id and secret joined by a colon, encoded by
		// getBytes() with the platform default charset. CODE makes init exchange the authorization
		// code.
		Object ws = MakerProxy.l2sBoletoWSinit("756", false, m("versao", "v1", "CLIENT_ID", BankStandin.CLIENT_ID, "CARTEIRA_CONVENIO", "25546454",
				"COOPERATIVA", "4321", "CONTA_CORRENTE", "12345", "TOKEN_BASIC", Base64.getEncoder().encodeToString((BankStandin.CLIENT_ID + ":" + BankStandin.CLIENT_SECRET).getBytes()),
				"CALLBACK_URL", "https://host.example/cb", "FLUXO_ATUALIZACAO_DADOS", "Salvar", "CODE", code), (n, p) -> flows.add(new Object[] { n, p }));
		// The flow name passed back is the FLUXO_ATUALIZACAO_DADOS value, and the payload is a
		// list whose first map carries REFRESH_TOKEN.
		assertEquals("Salvar", flows.get(0)[0]);
		assertNotNull(((Map<?, ?>) ((List<?>) flows.get(0)[1]).get(0)).get("REFRESH_TOKEN"));
		// The registration is given CONTA_CORRENTE_NUMERO. Its returned nosso número, with
		// DOCUMENTO_NUMERO and a new due date, forms the map reused for alter, write-off and
		// query.
		Map<String, Object> id = m("NOSSO_NUMERO", String.valueOf(incluir(ws, boleto("CONTA_CORRENTE_NUMERO", "12345")).get("NOSSO_NUMERO")),
				"DOCUMENTO_NUMERO", cnt, "DATA_VENCIMENTO", "2027-02-01");
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(ws, id)));
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(ws, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("BOLETO_SITUACAO"));

		// v3 takes a ready ACCESS_TOKEN instead of exchanging a code.
		Object v3 = MakerProxy.l2sBoletoWSinit("756", false, m("versao", "v3", "CLIENT_ID", BankStandin.CLIENT_ID, "CARTEIRA_CONVENIO", "25546454", "ACCESS_TOKEN", "standin-sandbox-token"));
		incluir(v3, boleto("CONTA_CORRENTE_NUMERO", "1234", "CONTA_CORRENTE_DV", "5"));
		try {
			// true as the second argument selects production, and without a licence init itself
			// throws.
			MakerProxy.l2sBoletoWSinit("756", true, m("versao", "v3", "CLIENT_ID", BankStandin.CLIENT_ID, "CARTEIRA_CONVENIO", "25546454"));
			fail();
		} catch (L2LicenseException e) {
			// the demo version is refused in production
		}
	}

	/** v1 registers only; v2 registers (with its PDF), alters by due date and writes off. */
	@Test
	public void itau() throws Exception {
		// v1 carries its key and client credentials in the handle, while agency, account and
		// carteira travel with the boleto.
		Object v1 = MakerProxy.l2sBoletoWSinit("341", false, m("versao", "v1", "BENEFICIARIO_DOCUMENTO", "12345678000195", "ITAU_CHAVE", BankStandin.API_KEY,
				"CLIENT_ID", BankStandin.CLIENT_ID, "CLIENT_SECRET", BankStandin.CLIENT_SECRET));
		incluir(v1, boleto("NOSSO_NUMERO", cnt, "CARTEIRA", "109", "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345", "CONTA_CORRENTE_DV", "6"));
		// Here the handle takes lower-case client_id and client_secret plus the account, so the
		// boleto then needs only carteira and nosso número.
		Object v2 = MakerProxy.l2sBoletoWSinit("341", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "12345", "CONTA_CORRENTE_DV", "6"));
		Map<String, Object> r = incluir(v2, boleto("NOSSO_NUMERO", cnt, "CARTEIRA", "109", "BOLETO_GERAR_PDF", true));
		assertTrue(new File(String.valueOf(r.get("ARQUIVO_PDF"))).length() > 1000);
		// Alter, write-off and query all identify the boleto by nosso número and carteira.
		Map<String, Object> id = m("NOSSO_NUMERO", cnt, "CARTEIRA", "109", "DATA_VENCIMENTO", "2027-02-01");
		assertTrue(ok(MakerProxy.l2sBoletoWSalterarBoleto(v2, id)));
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(v2, id)));
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(v2, id).get("BOLETO_SITUACAO"));
	}

	@Test
	public void safra() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("422", false, m("CLIENTE_ID", BankStandin.CLIENT_ID, "USUARIO", BankStandin.USER, "SENHA", BankStandin.PASSWORD));
		// The registration carries agency, account and a client code inside the boleto itself.
		Map<String, Object> r = MakerProxy.l2sBoletoWSincluirBoleto(ws, boleto("AGENCIA_NUMERO", "12345", "CONTA_CORRENTE_NUMERO", "123456789",
				"BENEFICIARIO_COD_CLIENTE", "12345678000195", "NOSSO_NUMERO", cnt));
		assertTrue(ok(r));
		// The query uses CONTA_NUMERO instead of the CONTA_CORRENTE_NUMERO given at registration,
		// and must return the same barcode.
		assertEquals(r.get("CODIGO_BARRAS"), MakerProxy.l2sBoletoWSconsultarBoleto(ws, m("AGENCIA_NUMERO", "12345", "CONTA_NUMERO", "123456789",
				"BENEFICIARIO_COD_CLIENTE", "12345678000195", "NOSSO_NUMERO", cnt)).get("CODIGO_BARRAS"));
	}

	@Test
	public void caixa() throws Exception {
		// A punctuated CNPJ is accepted in the handle.
		Object ws = MakerProxy.l2sBoletoWSinit("104", false, m("BENEFICIARIO_CODIGO", "1234567", "BENEFICIARIO_DOCUMENTO", "12.345.678/0001-95", "AGENCIA_NUMERO", "1234"));
		// 140000000 plus cnt gives 10 to 14 digits.
		String nn = "140000000" + cnt;
		Map<String, Object> r = MakerProxy.l2sBoletoWSincluirBoleto(ws, boleto("NOSSO_NUMERO", nn));
		assertNotNull(String.valueOf(r), r.get("LINHA_DIGITAVEL"));
		// The write-off and the query use the nosso número returned by the registration.
		Map<String, Object> id = m("NOSSO_NUMERO", r.get("NOSSO_NUMERO"));
		MakerProxy.l2sBoletoWSbaixarBoleto(ws, id);
		assertEquals("BAIXADO", MakerProxy.l2sBoletoWSconsultarBoleto(ws, id).get("SITUACAO"));
		// A handle for another CNPJ: the registration reports AUTENTICACAO INVALIDA in
		// ERRO_MENSAGEM instead of throwing.
		Object bad = MakerProxy.l2sBoletoWSinit("104", false, m("BENEFICIARIO_CODIGO", "1234567", "BENEFICIARIO_DOCUMENTO", "98765432000198", "AGENCIA_NUMERO", "1234"));
		assertTrue(String.valueOf(MakerProxy.l2sBoletoWSincluirBoleto(bad, boleto("NOSSO_NUMERO", nn)).get("ERRO_MENSAGEM")).contains("AUTENTICACAO INVALIDA"));
	}

	/** Caixa: a SOAP fault (HTTP 500) is reported under ERRO_MENSAGEM with its text. */
	@Test
	public void caixaSoapFault() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("104", false, m("BENEFICIARIO_CODIGO", "1234567", "BENEFICIARIO_DOCUMENTO", "12345678000195", "AGENCIA_NUMERO", "1234"));
		// Replaces the query route for this bank with an HTTP 500 that carries a SOAP fault; its
		// faultstring is checked below.
		LoopbackHttps.handle("barramento.caixa.gov.br", "/sibar/ConsultaCobrancaBancaria/Boleto", ex -> LoopbackHttps.reply(ex, 500, "text/xml",
				"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode>"
						+ "<faultstring>Servico indisponivel</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>"));
		// The finally block restores the routes even when the assertion fails, so later tests on
		// bank 104 get normal answers.
		try {
			Map<String, Object> r = MakerProxy.l2sBoletoWSconsultarBoleto(ws, m("NOSSO_NUMERO", "14000000001"));
			assertTrue(String.valueOf(r), String.valueOf(r.get("ERRO_MENSAGEM")).contains("Servico indisponivel"));
		} finally {
			BankStandin.start(); // the stand-in's own Caixa routes back
		}
	}

	/** Registration signed with the PFX (with its PDF); híbrido: JWT-bearer token and signed requests (PFX key). */
	@Test
	public void bradesco() throws Exception {
		// Account fields shared by both bank-237 handles, copied into the boleto and into the
		// hybrid configuration.
		Map<String, Object> conta = m("BENEFICIARIO_DOCUMENTO", "12345678000195", "CARTEIRA", "09", "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "1234567");
		// The first handle signs with the PKCS12 file and its password.
		Object ws = MakerProxy.l2sBoletoWSinit("237", false, m("CERTIFICADO", pfx, "SENHA", "senha"));
		Map<String, Object> b = boleto("NOSSO_NUMERO", cnt);
		b.putAll(conta);
		// The copy carries BOLETO_GERAR_PDF, so b itself is later registered without asking for a
		// PDF.
		Map<String, Object> pdf = new LinkedHashMap<>(b);
		pdf.put("BOLETO_GERAR_PDF", true);
		Map<String, Object> r = MakerProxy.l2sBoletoWSincluirBoleto(ws, pdf);
		assertTrue(String.valueOf(r.get("ERRO_MENSAGEM_PDF")), new File(String.valueOf(r.get("ARQUIVO_PDF"))).length() > 1000);
		// HIBRIDO selects the other registration path, which takes the PKCS12 file under different
		// keys plus a client_id.
		Map<String, Object> h = m("HIBRIDO", true, "client_id", BankStandin.CLIENT_ID, "PFX_ARQUIVO", pfx, "PFX_SENHA", "senha");
		h.putAll(conta);
		Object hib = MakerProxy.l2sBoletoWSinit("237", false, h);
		// codigoBaixa 57 travels in id, and after the write-off the query reports that same code
		// as BOLETO_SITUACAO.
		Map<String, Object> id = m("NOSSO_NUMERO", incluir(hib, b).get("NOSSO_NUMERO"), "codigoBaixa", "57");
		// alt copies id, so the changed due date and value go to the alter call only.
		Map<String, Object> alt = new LinkedHashMap<>(id);
		alt.putAll(m("DATA_VENCIMENTO", "2027-02-15", "VALOR_BOLETO", 9.1));
		assertTrue(String.valueOf(alt), ok(MakerProxy.l2sBoletoWSalterarBoleto(hib, alt)));
		// The query reads the bank's valorTitulo field, which must show the altered 9.1.
		assertEquals(9.1, ((Number) MakerProxy.l2sBoletoWSconsultarBoleto(hib, id).get("valorTitulo")).doubleValue(), 0.001);
		assertTrue(ok(MakerProxy.l2sBoletoWSbaixarBoleto(hib, id)));
		assertEquals("57", MakerProxy.l2sBoletoWSconsultarBoleto(hib, id).get("BOLETO_SITUACAO"));
	}

	/** Bradesco híbrido: a daily interest value goes in cents to vdiaJuroMora; the monthly percentage stays in ptxJuroVcto. */
	@Test
	public void bradescoHibridoJurosDiario() throws Exception {
		Map<String, Object> h = m("HIBRIDO", true, "client_id", BankStandin.CLIENT_ID, "PFX_ARQUIVO", pfx, "PFX_SENHA", "senha", "BENEFICIARIO_DOCUMENTO", "12345678000195",
				"CARTEIRA", "09", "AGENCIA_NUMERO", "1234", "CONTA_CORRENTE_NUMERO", "1234567", "CONVENIO_NUMERO", "98765");
		// The same boleto is given both a monthly percentage and a daily value.
		Map<String, Object> b = boleto("JUROS_PERCENTUAL_MENSAL", 2.0, "JUROS_VALOR_DIARIO", 0.05);
		b.putAll(h);
		// The conversion runs once on a handle from init and once on a directly constructed
		// WsBradescoHibrido, so the output must not depend on anything init sets.
		for (Object ws : new Object[] { MakerProxy.l2sBoletoWSinit("237", false, h), new br.com.dorrenex.api.boleto.ws.bradesco.WsBradescoHibrido() }) {
			// getDeclaredMethod finds only methods declared by the object's own class, so
			// converterDados must be declared there and not inherited; setAccessible opens it even
			// if it is private.
			java.lang.reflect.Method converter = ws.getClass().getDeclaredMethod("converterDados", Map.class);
			converter.setAccessible(true);
			Map<?, ?> json = (Map<?, ?>) converter.invoke(ws, b);
			// 2.0 percent must appear as the eight digits 00200000, while 0.05 per day becomes 5
			// cents, written without padding.
			assertEquals("00200000", json.get("ptxJuroVcto"));
			assertEquals("5", json.get("vdiaJuroMora"));
		}
	}

	/**
	 * Parses the JSON request body in HTTP_REQUISICAO into a map. jsonToMap must report true;
	 * otherwise the assertion prints the whole result.
	 */
	static Map<String, Object> requisicao(Map<String, Object> r) {
		Map<String, Object> m = new LinkedHashMap<>();
		assertTrue(String.valueOf(r), br.com.dorrenex.api.utils.JsonUtils.jsonToMap(String.valueOf(r.get("HTTP_REQUISICAO")), m));
		return m;
	}

	/** Cresol's numeric id with the PDF asked for: the register still succeeds; a punctuated CPF is a CPF. */
	@Test
	public void cresolPdfPagadorPontuado() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("133", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"username", BankStandin.USER, "password", BankStandin.PASSWORD));
		// 123.456.789-09 must be sent as payer type 0.
		Map<String, Object> r = incluir(ws, boleto("BOLETO_GERAR_PDF", true, "PAGADOR_DOCUMENTO", "123.456.789-09"));
		assertEquals(0, ((Number) requisicao(r).get("tipoPagador")).intValue());
	}

	/** A punctuated CPF is a CPF; the discount carries its date; the write-off follows PAGAMENTO_DATA_LIMITE. */
	@Test
	public void santanderPagadorDescontoBaixa() throws Exception {
		Object ws = MakerProxy.l2sBoletoWSinit("033", false, m("client_id", BankStandin.CLIENT_ID, "client_secret", BankStandin.CLIENT_SECRET,
				"WORKSPACE_ID", "ws", "CONVENIO_NUMERO", "1234567", "KEY", key, "CER", cer));
		// cnt + "7" gives a nosso número different from the one santander() registers.
		Map<String, Object> q = requisicao(incluir(ws, boleto("CONVENIO_NUMERO", "1234567", "NOSSO_NUMERO", cnt + "7", "PAGADOR_DOCUMENTO", "123.456.789-09",
				"DESCONTO_VALOR", 1.0, "DESCONTO_DATA_LIMITE", "2027-01-10", "PAGAMENTO_DATA_LIMITE", "2027-04-20")));
		assertEquals("CPF", ((Map<?, ?>) q.get("payer")).get("documentType"));
		assertEquals("2027-01-10", ((Map<?, ?>) ((Map<?, ?>) q.get("discount")).get("discountOne")).get("limitDate"));
		// writeOffQuantityDays counts from the boleto's default due date to PAGAMENTO_DATA_LIMITE:
		// three months of 31, 28 and 31 days, 90 in all.
		assertEquals(90, ((Number) q.get("writeOffQuantityDays")).intValue());
	}

	/** Sicoob v3: a due-date change sends the modality under the key the register and write-off use. */
	@Test
	public void sicoobV3Alterar() throws Exception {
		Object v3 = MakerProxy.l2sBoletoWSinit("756", false, m("versao", "v3", "CLIENT_ID", BankStandin.CLIENT_ID, "CARTEIRA_CONVENIO", "25546454", "ACCESS_TOKEN", "standin-sandbox-token"));
		// Account 1234 with DV 5 goes with the boleto.
		Object nn = incluir(v3, boleto("CONTA_CORRENTE_NUMERO", "1234", "CONTA_CORRENTE_DV", "5")).get("NOSSO_NUMERO");
		Map<String, Object> r = MakerProxy.l2sBoletoWSalterarBoleto(v3, m("NOSSO_NUMERO", String.valueOf(nn), "DATA_VENCIMENTO", "2027-02-01"));
		assertTrue(String.valueOf(r), ok(r));
		// The alter request body must carry codigoModalidade 1.
		assertEquals(1, ((Number) requisicao(r).get("codigoModalidade")).intValue());
	}
}
