/*
 * Drives the national NFS-e jobs of MakerProxy end to end against a local HTTPS server that uses
 * mutual TLS. It covers connector init from a generated A1 certificate, building a DPS from
 * path/value pairs, posting and lookups, events and cancellation, DANFSe PDFs, municipal
 * parameters, DF-e distribution and value formatting. setUp must run first: it issues three
 * certificate files, starts the server and keeps the one shared connector in con. DPS numbers come
 * from the shared counter nDps, which emitir advances for each note it issues.
 */
package br.com.dorrenex.api.nfsenacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.icp.TestPki;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.https.LoopbackHttps;
import stubs.nfsenacional.NFSeNacionalStandin;

/** National NFS-e jobs from MakerProxy, against the SEFIN/ADN stand-in (mutual TLS on loopback). */
public class NFSeNacionalTest {
	/**
	 * Milliseconds in a day; the certificate validity windows in setUp are offsets from now in
	 * this unit.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * Every issued certificate gets this subject; its CNPJ 11222333000181 is the value a
	 * cancellation is expected to carry as CNPJAutor when no CNPJ is passed.
	 */
	static final String SUBJECT = "CN=EMPRESA TESTE NFSE LTDA:11222333000181,OU=PJ A1,O=ICP-Brasil,C=BR";
	static String a1, expired, graced;
	static NFSeConector con;
	/**
	 * Clock milliseconds modulo 100000, times ten: 1234567 ms gives 34567, then 345670. emitir
	 * pre-increments the counter, and the tests rebuild the expected DPS Id from its current
	 * value.
	 */
	static int nDps = (int) (System.currentTimeMillis() % 100000) * 10;

	@BeforeClass
	public static void setUp() throws Exception {
		TestPki pki = new TestPki();
		long now = System.currentTimeMillis();
		// Three files from one TestPki: valid from yesterday for a year, expired ten days ago, and
		// expired yesterday, the last still inside the grace init allows.
		a1 = pfx(pki, now - DAY, now + 365 * DAY);
		expired = pfx(pki, now - 60 * DAY, now - 10 * DAY);
		graced = pfx(pki, now - 60 * DAY, now - DAY);
		// The server has to be listening before init; with production false, init gives the
		// environment-2 connector that every case shares.
		NFSeNacionalStandin.start();
		con = MakerProxy.l2sNFSeNacionalInit(false, "A1", a1, "123456");
	}

	@AfterClass
	public static void tearDown() {
		LoopbackHttps.stopAll();
	}

	/**
	 * Writes a PKCS12 file holding a fresh key pair and a certificate for SUBJECT valid from from
	 * to to, under alias a1, with one password for both the key and the store, and returns its
	 * absolute path.
	 */
	static String pfx(TestPki pki, long from, long to) throws Exception {
		KeyPair keys = TestPki.keys();
		X509Certificate cert = pki.issue(keys, SUBJECT, new Date(from), new Date(to), null, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store; setKeyEntry throws on a store that was
		// never loaded.
		ks.load(null, null);
		ks.setKeyEntry("a1", keys.getPrivate(), "123456".toCharArray(), new Certificate[] { cert });
		File f = File.createTempFile("nfsen-a1-", ".pfx");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, "123456".toCharArray());
		}
		return f.getAbsolutePath();
	}

	/** A DPS built from path/value pairs (set out of layout order on purpose). */
	static Object dps(int numero) throws Exception {
		// The CNPJ and CPF are given with masks and vServ as a bare 1500, leaving the builder to
		// strip and format them (1500 becomes 1500.00); tpEmit is not set, so it comes from the
		// layout default.
		Object x = MakerProxy.l2sNFSeNacionalXmlCreate(con, "DPS", "1.00");
		String[][] v = { { "infDPS/valores/vServPrest/vServ", "1500" }, { "infDPS/tpAmb", "2" },
				{ "infDPS/dhEmi", "2026-12-17 10:15:00" }, { "infDPS/verAplic", "TESTE" }, { "infDPS/serie", "1" },
				{ "infDPS/nDPS", String.valueOf(numero) }, { "infDPS/dCompet", "2026-12-17" }, { "infDPS/cLocEmi", "3550308" },
				{ "infDPS/prest/CNPJ", "11.222.333/0001-81" }, { "infDPS/prest/regTrib/opSimpNac", "1" },
				{ "infDPS/prest/regTrib/regEspTrib", "0" }, { "infDPS/toma/CPF", "123.456.789-09" },
				{ "infDPS/toma/xNome", "José da Silva" }, { "infDPS/serv/locPrest/cLocPrestacao", "3550308" },
				{ "infDPS/serv/cServ/cTribNac", "010701" }, { "infDPS/serv/cServ/xDescServ", "Suporte técnico" },
				{ "infDPS/valores/trib/tribMun/tribISSQN", "1" }, { "infDPS/valores/trib/tribMun/tpRetISSQN", "1" },
				{ "infDPS/valores/trib/totTrib/indTotTrib", "0" } };
		for (String[] p : v)
			MakerProxy.l2sNFSeNacionalXmlSetValue(x, p[0], p[1], null);
		return x;
	}

	static String emitir() throws Exception {
		// Posts a signed DPS with the next number and fails with the server's ERRO_MENSAGEM if
		// SUCESSO is not true; the returned access key is what the lookups, events and DANFSe
		// calls take.
		Map<String, Object> r = MakerProxy.l2sNFSeNacionalNfsePost(con, MakerProxy.l2sNFSeNacionalXmlGet(dps(++nDps), true));
		assertEquals(r.get("ERRO_MENSAGEM") + "", true, r.get("SUCESSO"));
		return (String) r.get("RESPOSTA_CHAVE_ACESSO");
	}

	// ---- job 1: init
	@Test
	public void initRestrictedProductionAndExpiredCertificates() throws Exception {
		// A connector built with production false reports environment 2.
		assertEquals(2, con.getTpAmb());
		try {
			// The certificate that ended ten days ago is refused by init itself, with a message
			// starting Certificado expirou em.
			MakerProxy.l2sNFSeNacionalInit(false, "A1", expired, "123456");
			fail("expired certificate accepted");
		} catch (L2Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Certificado expirou em"));
		}
		// up to two days past expiry still builds the connector
		assertNotNull(MakerProxy.l2sNFSeNacionalInit(false, "A1", graced, "123456"));
	}

	@Test(expected = L2LicenseException.class)
	public void productionNeedsLicence() throws Exception {
		// Production without a licence throws L2LicenseException, even with a valid certificate.
		MakerProxy.l2sNFSeNacionalInit(true, "A1", a1, "123456");
	}

	// ---- job 2: DPS build and signing
	@Test
	public void buildDpsInLayoutOrderWithIdAndSign() throws Exception {
		Object x = dps(7);
		String xml = MakerProxy.l2sNFSeNacionalXmlGet(x, false);
		// The Id is DPS, then cLocEmi 3550308, a 2, the CNPJ digits, serie padded to 00001 and
		// nDPS padded to 15 digits, so 7 ends in 000000000000007; the Id sits on infDPS, and tpAmb
		// comes first inside it.
		assertTrue(xml, xml.contains("<infDPS Id=\"DPS355030821122233300018100001000000000000007\"><tpAmb>2</tpAmb>"));
		assertTrue(xml, xml.contains("<tpEmit>1</tpEmit><cLocEmi>3550308</cLocEmi>")); // default from the layout
		assertTrue(xml, xml.contains("<vServ>1500.00</vServ>"));
		// prest was set after valores/vServ yet must come first, so the builder follows the layout
		// order rather than the order of the calls.
		assertTrue(xml, xml.indexOf("<prest>") < xml.indexOf("<valores>"));
		// The signature reference is the same Id with a leading #, so it points at infDPS.
		String signed = MakerProxy.l2sNFSeNacionalXmlSign(con, xml, null);
		assertTrue(signed, signed.contains("URI=\"#DPS355030821122233300018100001000000000000007\""));
	}

	@Test
	public void dpsRejectsBadLocationDocumentAndPath() throws Exception {
		Object x = dps(8);
		// A six-digit cLocEmi is accepted by SetValue and refused only when the XML is built, with
		// the tag named in the message.
		MakerProxy.l2sNFSeNacionalXmlSetValue(x, "infDPS/cLocEmi", "355030", null);
		try {
			MakerProxy.l2sNFSeNacionalXmlGet(x, false);
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("cLocEmi"));
		}
		// With only cLocEmi set, the build fails first on the missing provider document; once a
		// CNPJ is set, it fails next on the missing serie, one error per attempt.
		Object y = MakerProxy.l2sNFSeNacionalXmlCreate(con, "DPS", "1.00");
		MakerProxy.l2sNFSeNacionalXmlSetValue(y, "infDPS/cLocEmi", "3550308", null);
		try {
			MakerProxy.l2sNFSeNacionalXmlGet(y, false);
			fail();
		} catch (L2Exception e) {
			assertEquals("Tipo de documento não suportado.", e.getMessage());
		}
		MakerProxy.l2sNFSeNacionalXmlSetValue(y, "infDPS/prest/CNPJ", "11222333000181", null);
		try {
			MakerProxy.l2sNFSeNacionalXmlGet(y, false);
			fail("DPS without serie built");
		} catch (L2Exception e) {
			assertEquals("A tag 'infDPS/serie' precisa ser informada.", e.getMessage());
		}
		try {
			// A path with an empty segment is refused by SetValue itself, and the message names
			// the path.
			MakerProxy.l2sNFSeNacionalXmlSetValue(y, "infDPS//serie", "1", null);
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("infDPS//serie"));
		}
	}

	// ---- job 3: post, get NFS-e and DPS, events, cancel
	@Test
	public void postGetEventsAndCancel() throws Exception {
		String chave = emitir();
		// Access keys are 50 characters long; the NFS-e fetched by key carries an Id of NFS
		// followed by that key.
		assertEquals(50, chave.length());
		Map<String, Object> nfse = MakerProxy.l2sNFSeNacionalNfseGet(con, chave);
		assertTrue(((String) nfse.get("XML_RETORNO")).contains("Id=\"NFS" + chave + "\""));
		// The expected DPS Id, rebuilt from nDps as emitir just used it, in the layout checked
		// when the DPS was built.
		String id = "DPS3550308211222333000181" + "00001" + String.format("%015d", nDps);
		assertEquals(200, MakerProxy.l2sNFSeNacionalDpsHead(con, id).get("HTTP_SITUACAO_CODIGO"));
		assertEquals(chave, MakerProxy.l2sNFSeNacionalDpsGet(con, id).get("RESPOSTA_CHAVE_ACESSO"));
		// Adding a digit gives an Id the server does not know; HEAD then reports DPS não
		// localizado. in ERRO_MENSAGEM instead of throwing.
		assertEquals("DPS não localizado.", MakerProxy.l2sNFSeNacionalDpsHead(con, id + "9").get("ERRO_MENSAGEM"));
		// a request that fails before any status comes back gives the error map
		assertEquals(false, MakerProxy.l2sNFSeNacionalDpsHead(new NFSeConector(false, null), id).get("SUCESSO"));
		try {
			// A null event XML is refused with an L2Exception.
			MakerProxy.l2sNFSeNacionalNfsePostEventos(con, chave, null);
			fail("null event XML sent");
		} catch (L2Exception e) {
			assertEquals("O XML do EVENTO da NFS-e deve ser enviado.", e.getMessage());
		}

		// With an empty author CNPJ, the cancellation still sends CNPJAutor 11222333000181, the
		// CNPJ in SUBJECT, and the reason's markup characters come back escaped in the echoed
		// xMotivo.
		Map<String, Object> canc = MakerProxy.l2sNFSeNacionalCancelamentoNFSe(con, "", chave, new Date(), 1, "Erro <valor> & mais");
		assertEquals(canc.get("ERRO_MENSAGEM") + "", true, canc.get("SUCESSO"));
		assertTrue(((String) canc.get("XML_ENVIO")).contains("<CNPJAutor>11222333000181</CNPJAutor>"));
		assertTrue(((String) canc.get("XML_RETORNO")).contains("<xMotivo>Erro &lt;valor&gt; &amp; mais</xMotivo>"));
		// Events of type 101101 (the cancellation event, as the event XML below names it) can then
		// be read for the note.
		Map<String, Object> ev = MakerProxy.l2sNFSeNacionalNfseGetEventos(con, chave, "101101", 1);
		assertEquals(true, ev.get("SUCESSO"));
		// A second cancellation of the same key, this time with a null CNPJ, gives SUCESSO false
		// and a message saying the note is already cancelled.
		Map<String, Object> again = MakerProxy.l2sNFSeNacionalCancelamentoNFSe(con, null, chave, new Date(), 1, "de novo");
		assertEquals(false, again.get("SUCESSO"));
		assertTrue(String.valueOf(again.get("ERRO_MENSAGEM")).contains("já cancelada"));
	}

	@Test
	public void unsignedDpsIsSignedSignedOneSentAsIsAndTamperingRefused() throws Exception {
		// The Id attribute is removed and a newline is appended, so the post must rebuild the Id
		// and sign the XML itself; RESPOSTA_ID_DPS must then hold the Id it computed.
		String xml = MakerProxy.l2sNFSeNacionalXmlGet(dps(++nDps), false).replaceFirst(" Id=\"DPS[0-9]+\"", "");
		Map<String, Object> r = MakerProxy.l2sNFSeNacionalNfsePost(con, xml + "\n");
		assertEquals(r.get("ERRO_MENSAGEM") + "", true, r.get("SUCESSO"));
		assertTrue(((String) r.get("XML_ENVIO")).contains("Signature"));
		assertEquals("DPS3550308211222333000181" + "00001" + String.format("%015d", nDps), r.get("RESPOSTA_ID_DPS"));

		// A signed DPS whose vServ is changed after signing is sent exactly as given, since
		// XML_ENVIO equals it, and the server rejects it with E0714.
		String signed = MakerProxy.l2sNFSeNacionalXmlGet(dps(++nDps), true).replace("<vServ>1500.00</vServ>", "<vServ>15.00</vServ>");
		Map<String, Object> t = MakerProxy.l2sNFSeNacionalNfsePost(con, signed);
		assertEquals(signed, t.get("XML_ENVIO"));
		assertEquals(false, t.get("SUCESSO"));
		assertTrue(String.valueOf(t.get("ERRO_MENSAGEM")).contains("E0714"));
	}

	@Test
	public void oneLineEventXmlIsSentAsText() throws Exception {
		String chave = emitir();
		// A complete pedRegEvento on one line, with its XML declaration, for the note just issued;
		// the event post has to accept it as text.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pedRegEvento xmlns=\"http://www.sped.fazenda.gov.br/nfse\" versao=\"1.01\"><infPedReg>"
				+ "<tpAmb>2</tpAmb><verAplic>TESTE</verAplic><dhEvento>2026-12-17T10:20:00-03:00</dhEvento><CNPJAutor>11222333000181</CNPJAutor>"
				+ "<chNFSe>" + chave + "</chNFSe><e101101><xDesc>Cancelamento de NFS-e</xDesc><cMotivo>1</cMotivo><xMotivo>Erro na emissao</xMotivo></e101101></infPedReg></pedRegEvento>";
		Map<String, Object> canc = MakerProxy.l2sNFSeNacionalNfsePostEventos(con, chave, xml);
		assertEquals(canc.get("ERRO_MENSAGEM") + "", true, canc.get("SUCESSO"));
	}

	// ---- job 4: DANFSe remote and local
	@Test
	public void danfseRemoteLocalAndInMemory() throws Exception {
		String chave = emitir();
		File remoto = File.createTempFile("danfse-remoto", ".pdf");
		File local = File.createTempFile("danfse-local", ".pdf");
		remoto.deleteOnExit();
		local.deleteOnExit();
		// With true the PDF comes from the server; with false it is built locally from the NFS-e
		// XML, which the call also returns in XML_RETORNO. Both write a file starting with %PDF
		// and report its absolute path.
		Map<String, Object> r = MakerProxy.l2sNFSeNacionalDanfseGet(con, chave, remoto.getPath(), true);
		assertEquals(remoto.getAbsolutePath(), r.get("RESPOSTA_ARQUIVO"));
		assertTrue(new String(Files.readAllBytes(remoto.toPath()), "ISO-8859-1").startsWith("%PDF"));
		Map<String, Object> l = MakerProxy.l2sNFSeNacionalDanfseGet(con, chave, local.getPath(), false);
		assertEquals(l.get("ERRO_MENSAGEM") + "", local.getAbsolutePath(), l.get("RESPOSTA_ARQUIVO"));
		assertTrue(new String(Files.readAllBytes(local.toPath()), "ISO-8859-1").startsWith("%PDF"));
		// DanfseBuild renders from the XML alone and returns the PDF bytes as Base64.
		String b64 = MakerProxy.l2sNFSeNacionalDanfseBuild(l.get("XML_RETORNO"), null);
		assertTrue(new String(Base64.decode(b64), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void danfseOfMissingOrWrongXml() throws Exception {
		// 3550308 plus 43 zero-padded digits makes a 50-character key the server does not know;
		// the call reports failure and names no file.
		Map<String, Object> r = MakerProxy.l2sNFSeNacionalDanfseGet(con, "3550308" + String.format("%043d", 1), null, false);
		assertEquals(false, r.get("SUCESSO"));
		assertNull(r.get("RESPOSTA_ARQUIVO"));
		try {
			// A DPS is not an NFS-e: building from it is refused with a message naming infNFSe.
			MakerProxy.l2sNFSeNacionalDanfseBuild("<?xml version=\"1.0\"?>\n<DPS><infDPS/></DPS>", null);
			fail();
		} catch (L2Exception e) {
			assertTrue(e.getMessage().contains("infNFSe"));
		}
	}

	// ---- job 5: parametrisation and DF-e
	@Test
	@SuppressWarnings("unchecked")
	public void parametrisationAndDfe() throws Exception {
		// 3550308 is listed as using the national issuer but not MAN; an unknown code still
		// returns a map with a message rather than throwing.
		Map<String, Object> conv = MakerProxy.l2sNFSeNacionalMunicipioConveniosGet(con, "3550308");
		assertEquals(true, conv.get("RESPOSTA_ADERENTE_EMISSOR_NACIONAL"));
		assertEquals(false, conv.get("RESPOSTA_ADERENTE_MAN"));
		assertNotNull(MakerProxy.l2sNFSeNacionalMunicipioConveniosGet(con, "9999999").get("RESPOSTA_MENSAGEM"));
		// the competence date goes in the calendar year (29/12/2026 is in week-year 2027)
		Map<String, Object> aliq = MakerProxy.l2sNFSeNacionalMunicipioAliquotasGet(con, "3550308", "01.07.01",
				br.com.dorrenex.api.utils.DateUtils.getDate("2026-12-29"));
		// The URL must contain 2026-12-29; a week-year pattern would print 2027-12-29. The rate
		// comes back as a Number, 2.9 here.
		assertTrue((String) aliq.get("HTTP_URL"), ((String) aliq.get("HTTP_URL")).endsWith("/2026-12-29/aliquota"));
		assertEquals(2.9, ((Number) aliq.get("RESPOSTA_ALIQUOTA")).doubleValue(), 0.001);

		String chave = emitir();
		// The DF-e listing from 0 must include the note just issued, matched by ChaveAcesso, with
		// its full NFS-e XML (containing nNFSe) in ArquivoXml.
		Map<String, Object> dfe = MakerProxy.l2sNFSeNacionalDfeGet(con, 0L, true);
		List<Map<String, Object>> docs = (List<Map<String, Object>>) dfe.get("RESPOSTA_DOCUMENTOS");
		boolean achou = false;
		for (Map<String, Object> d : docs)
			achou |= chave.equals(d.get("ChaveAcesso")) && ((String) d.get("ArquivoXml")).contains("<nNFSe>");
		assertTrue(achou);
	}

	@Test
	public void formatRules() throws Exception {
		// Decimal types get two places (1500 becomes 1500.00), Int gives 2 for 2.5, a CNPJ with no
		// digits formats to null, NBS codes lose their dots and free text loses its tabs.
		assertEquals("1500.00", DataFormatUtils.formatarValor("1500", "TSDec_15V2", null));
		assertEquals("2", DataFormatUtils.formatarValor(Double.valueOf(2.5), "Int", null));
		assertNull(DataFormatUtils.formatarValor("../-", "TSCNPJVar", null));
		assertEquals("1110100", DataFormatUtils.formatarValor("1.11.01.00", "TSCodNBS", null));
		assertFalse(DataFormatUtils.formatarValor("a\tb ", "TString", null).contains("\t"));
		// dhEmi states the instant it was given, whatever offset the JVM's zone is labelled with
		Instant dhEmi = Instant.parse("2026-12-17T13:00:00Z");
		// The formatted text must parse as an ISO-8601 date-time with offset, and 13:00Z must come
		// back as the same instant.
		assertEquals(dhEmi, OffsetDateTime.parse(DataFormatUtils.formatarValor(Date.from(dhEmi), "TSDateTimeUTC", null)).toInstant());
	}
}
