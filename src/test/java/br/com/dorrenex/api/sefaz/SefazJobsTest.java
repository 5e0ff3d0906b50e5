/*
 * Runs the fiscal-document commands of MakerProxy and related classes end to end, in homologation,
 * against a loopback HTTPS service, using an A1 certificate generated by the test. Class setup
 * creates the certificate, calls SefazStandin.start() and takes the truststore path from
 * LoopbackHttps.dir(); conector() builds connectors from these three values, so setUp must run
 * first. The helpers nfeAssinada and tag build signed NF-e lotes and pull status codes out of the
 * replies. Each test chains build, sign, send and query calls on its own connector. The shared
 * counter nNF numbers the documents, so documents built in one run do not reuse a number.
 */
package br.com.dorrenex.api.sefaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.dorrenex.api.sefaz.xml.AbsXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.DataFormatUtils;
import br.com.dorrenex.api.sefaz.xml.HashCSRT;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XMLValidator;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.https.LoopbackHttps;
import stubs.sefaz.SefazStandin;

/**
 * The fiscal-document jobs against the SEFAZ stand-in (loopback HTTPS with the client
 * certificate), in homologation with an A1 made here.
 */
public class SefazJobsTest {

	static File a1;
	static String trust;
	/**
	 * Starts from a value taken from the clock, in the range 1000 to 900999, so runs started at
	 * different moments use different numbers; most documents built here take the next value.
	 */
	static int nNF = (int) (System.currentTimeMillis() % 900000) + 1000;

	@BeforeClass
	public static void setUp() throws Exception {
		// The text after the colon in this CN is what the connector later reports as DOCUMENTO and
		// what the signature lists as its signer.
		a1 = a1("EMPRESA TESTE LTDA:11222333000181");
		SefazStandin.start();
		trust = new File(LoopbackHttps.dir(), "truststore.p12").getPath();
	}

	@AfterClass
	public static void tearDown() {
		LoopbackHttps.stopAll();
	}

	/** An A1 certificate (PKCS#12, password 123456) whose CN is "NAME:CNPJ" or "NAME:CPF", as ICP-Brasil A1s. */
	static File a1(String cn) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair k = g.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn + ",OU=Teste,O=ICP-Brasil,C=BR");
		// The certificate is self-signed, with the same name as issuer and subject and serial 1.
		// It is valid from one day back to 30 days ahead, counting 86400000 ms as one day, so it
		// is current whenever the test runs.
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 30),
				name, k.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key and its one-certificate chain go under the alias a1, with the same password for
		// the entry and the store; conector() passes that same password.
		ks.setKeyEntry("a1", k.getPrivate(), "123456".toCharArray(), new Certificate[] { c });
		File pfx = File.createTempFile("a1-", ".pfx");
		// The .pfx file is removed when the JVM exits, since the tests read it by path until the
		// end.
		pfx.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(pfx)) {
			ks.store(out, "123456".toCharArray());
		}
		return pfx;
	}

	static Object conector(String tipo) throws Exception {
		// The UF is SP and production is false, which is why the conector test expects tpAmb 2 and
		// cUF 35. The trust store is set so that the connector's HTTPS calls to the loopback
		// service are accepted.
		Object c = MakerProxy.l2sSEFAZInitConector("SP", false, "A1", a1.getPath(), "123456");
		MakerProxy.l2sSEFAZConectorDefinirTrustStore(c, trust, LoopbackHttps.PASSWORD);
		MakerProxy.l2sSEFAZConectorDefinirTipoServico(c, tipo);
		return c;
	}

	static String nfeAssinada(Object c, String modelo, int indSinc) throws Exception {
		// Each call takes a fresh nNF, so the lotes built in one run never duplicate one another.
		// The destination CNPJ is given with punctuation, and the TCnpj mask reduces it to digits.
		NFeXMLBuilder n = MakerProxy.l2sSEFAZNfeXMLCriarNFe(c, new Date(), modelo, "1", String.valueOf(nNF++), 1, "12345678", "4.00");
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/dest/CNPJ", "11.222.333/0001-81", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/det[@nItem='1']/prod/qCom", 2.5, null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/total/ICMSTot/vNF", 25, null);
		// An indSinc of 1 gets the result in the reply and 0 gets a receipt, as nfeLoteAssincrono
		// shows; the lote is then signed on its infNFe element.
		String lote = MakerProxy.l2sSEFAZNfeXMLMontarLote(c, "4.00", 1, indSinc, n);
		return MakerProxy.l2sSEFAZAssinarXML(c, lote, "infNFe");
	}

	/**
	 * Finds the first opening tag written exactly as <tag> and returns the text up to the next
	 * matching close tag, or null when the tag is absent. For example,
	 * tag("<r><cStat>100</cStat></r>", "cStat") starts 7 characters past "<cStat>" and returns
	 * "100".
	 */
	static String tag(String xml, String tag) {
		int i = xml.indexOf("<" + tag + ">");
		return i < 0 ? null : xml.substring(i + tag.length() + 2, xml.indexOf("</" + tag + ">", i));
	}

	/** Job 1: connector set-up; production without a licence is refused. */
	@Test
	public void conector() throws Exception {
		Object c = conector("NFE");
		Map<String, Object> dados = MakerProxy.l2sSEFAZCertificadoObterDados(c);
		assertEquals("11222333000181", dados.get("DOCUMENTO"));
		// The value 2 comes from producao=false, and 35 is the code the connector derives from
		// "SP".
		assertEquals(2, SEFAZConector.getConector(c).getTipoAmbiente());
		assertEquals(35, SEFAZConector.getConector(c).getCodUF());
		try {
			// The same call with producao=true must throw L2Exception; reaching fail means
			// production was allowed without a licence.
			MakerProxy.l2sSEFAZInitConector("SP", true, "A1", a1.getPath(), "123456");
			fail("produção sem licença");
		} catch (L2Exception e) {
			// licence refused
		}
	}

	/** Connectors timing their calls from several threads at once share one statistics map and lose none of its entries. */
	@Test
	public void estatisticasDeVariasThreads() throws Exception {
		// Eight threads each write 5000 keys that differ by thread and index, so exactly 8 × 5000
		// = 40000 "thread" keys must remain; a put lost to concurrent writes would show as a lower
		// count.
		final Map<String, Object> stats = SEFAZConector.getConector(conector("NFE")).getStats();
		Thread[] t = new Thread[8];
		for (int i = 0; i < t.length; i++) {
			final int n = i;
			t[i] = new Thread(() -> {
				for (int k = 0; k < 5000; k++) {
					stats.put("thread" + n + " : " + k, k);
				}
			});
			t[i].start();
		}
		for (Thread thread : t) {
			thread.join();
		}
		assertEquals(40000, stats.keySet().stream().filter(k -> k.startsWith("thread")).count());
		// The test keys are removed afterwards because the map is shared, and later tests would
		// otherwise see them.
		stats.keySet().removeIf(k -> k.startsWith("thread"));
	}

	/** A UF entry in a later configuration file wins over a PADRAO template: the files are searched in order for the UF first. */
	@Test
	public void configuracaoDaUFEmArquivoPosterior() throws Exception {
		// Both configuration files are written into the folder that ServersXML was loaded from.
		File dir = new File(ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File especifico = new File(dir, "l2s-sefaz-PRECEDENCIA-config.xml");
		File padrao = new File(dir, "l2s-sefaz-config.xml");
		String metodo = "<metodo nome=\"Precedencia\" versao=\"4.00\"><url>";
		// The PRECEDENCIA file holds only a PADRAO template, with tpAmb 0 and the @@cUF@@
		// placeholder, while the general file holds a concrete entry for UF 35 in tpAmb 2.
		Files.write(especifico.toPath(), ("<servidores><servidor uf=\"PADRAO\" tpAmb=\"0\">" + metodo + "https://padrao/@@cUF@@</url></metodo></servidor></servidores>").getBytes());
		Files.write(padrao.toPath(), ("<servidores><servidor uf=\"35\" tpAmb=\"2\">" + metodo + "https://uf35</url></metodo></servidor></servidores>").getBytes());
		try {
			assertEquals("https://uf35", ServersXML.get("PRECEDENCIA").getURL("35", 35, 2, "Precedencia", "4.00"));
		} finally {
			// Both files are deleted in finally, so other tests never read these extra server
			// entries.
			especifico.delete();
			padrao.delete();
		}
	}

	/** A connector encoded in another run and handed back again is read back as itself, not as this run's connector of the same index. */
	@Test
	public void conectorDeOutraExecucao() throws Exception {
		SEFAZConector local = SEFAZConector.getConector(conector("NFE"));
		// The encoded connector has the same idx as the local one, but owner "1" and cUF 31.
		// Resolved by index alone, it would come back as the local connector with 35.
		String outro = "{\"SEFAZCONECTOR\":{\"idx\":\"" + local.getIndex() + "\", \"owner\":\"1\", \"nome\":\"OUTRA LTDA\", \"cpfCnpj\":\"\""
				+ ", \"tipoServico\": \"NFE\", \"servidor\": \"null\", \"versao\": \"4.00\", \"tpAmb\":\"2\", \"cUF\":\"31\"} }";
		String devolvido = MakerProxy.l2sSEFAZDefinirDocEmissor(outro, "11222333000181", "ISENTO", "OUTRA LTDA").toString();
		assertEquals(31, SEFAZConector.getConector(devolvido).getCodUF());
		// The local connector, fetched by its id, must still report 35 after the other run's
		// connector was read back.
		assertEquals(35, SEFAZConector.getConector(local.getId()).getCodUF());
	}

	/** The values set on an XML builder are in the XML it gives. */
	@Test
	public void absXmlBuilderGetXml() throws Exception {
		// An anonymous subclass gives the settings file name and calls init() itself. A value set
		// by path must then appear as an element in getXML().
		AbsXMLBuilder b = new AbsXMLBuilder("4.00", "NFe") {
			private static final long serialVersionUID = 1L;
			{
				init();
			}

			@Override
			protected String getXMLSettingsFile() {
				return "l2s-nfe-xml-config.xml";
			}
		};
		b.setValue("infNFe/ide/natOp", "VENDA", null);
		assertTrue(b.getXML().contains("<natOp>VENDA</natOp>"));
	}

	/** Jobs 2-4: build, sign, authorise, query, cancel, distribution. */
	@Test
	public void nfeAutorizacaoConsultaCancelamento() throws Exception {
		Object c = conector("NFE");
		assertEquals("107", tag(MakerProxy.l2sSEFAZNfeStatusServico(c, ""), "cStat"));
		String lote = nfeAssinada(c, "55", 1);
		// Captures the 44 digits after Id="NFe, with (?s) letting .* cross line breaks. If nothing
		// matches, replaceAll returns the whole lote and the check-digit assertion fails.
		String chave = lote.replaceAll("(?s).*Id=\"NFe(\\d{44})\".*", "$1");
		// access key check digit (modulo 11)
		int soma = 0, peso = 2;
		// Modulo-11 sum over the first 43 digits, taken from the right, with weights 2, 3 … 9 and
		// then back to 2.
		for (int i = 42; i >= 0; i--) {
			soma += (chave.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		// The check digit is 11 − sum mod 11, except that remainders 0 and 1 (which give 11 and
		// 10) become 0; for example, a remainder of 4 gives 7.
		assertEquals((11 - soma % 11) >= 10 ? 0 : 11 - soma % 11, chave.charAt(43) - '0');
		String ret = MakerProxy.l2sSEFAZNfeAutorizacao(c, lote);
		// Nesting the tag calls reads the cStat inside infProt rather than the first cStat in the
		// reply.
		assertEquals("100", tag(tag(ret, "infProt"), "cStat"));
		String nProt = tag(ret, "nProt");
		assertEquals("100", tag(MakerProxy.l2sSEFAZNfeConsultaProtocolo(c, chave), "cStat"));

		String canc = MakerProxy.l2sSEFAZXmlGerarEventoCancelamento(false, 2L, "SP", "11222333000181", chave, nProt, new Date(), 1,
				"Cancelamento por erro de digitacao");
		// The cancellation event is signed on infEvento before it is sent.
		ret = MakerProxy.l2sSEFAZNfeRecepcaoEvento(c, MakerProxy.l2sSEFAZAssinarXML(c, canc, "infEvento"));
		assertEquals("135", tag(tag(ret, "infEvento"), "cStat"));
		// After the event is accepted, the same protocol query that returned 100 before now
		// returns 101.
		assertEquals("101", tag(MakerProxy.l2sSEFAZNfeConsultaProtocolo(c, chave), "cStat"));

		// The distribution reply is processed into a map, and the map's text must hold an nfeProc
		// carrying this key.
		Map<String, Object> dist = MakerProxy.l2sSEFAZProcessarXML(MakerProxy.l2sSEFAZNfeDistribuicaoDFe(c, chave));
		assertTrue(String.valueOf(dist).contains("<nfeProc") && String.valueOf(dist).contains(chave));
	}

	/** The page script's distribution call reaches the distribution service. */
	@Test
	public void appletDistribuicaoDFe() throws Throwable {
		String ret = SEFAZApplet.l2sSEFAZNfeDistribuicaoDFe(String.valueOf(conector("NFE")), "0");
		assertTrue(ret, ret.contains("<retDistDFeInt"));
	}

	/** NF-e number voiding, then its distribution XML under the layout's root procInutNFe. */
	@Test
	public void nfeInutilizacaoDistribuicao() throws Exception {
		Object c = conector("NFE");
		String inut = MakerProxy.l2sSEFAZAssinarXML(c, MakerProxy.l2sSEFAZXmlInutilizarNFe(c, 2026, "55", "1", 900, 910, "Numeracao pulada por erro de sistema"), "infInut");
		String ret = MakerProxy.l2sSEFAZNfeInutilizacao(c, inut);
		assertEquals("102", tag(ret, "cStat"));
		// a line break keeps XmlUtils from taking the short answer for a file path
		String proc = MakerProxy.l2sSEFAZXmlDistribuicao(inut, ret + "\n", "");
		// The regex skips the XML declaration and captures the first element name followed by a
		// space, which is the root element with its attributes.
		assertEquals("procInutNFe", proc.replaceAll("(?s)^<\\?xml[^>]*\\?><(\\w+) .*", "$1"));
	}

	/** Two items each keep what was set and get their own defaults, in order; cancel by the cancel service. */
	@Test
	public void nfeDoisItensCancelamento() throws Exception {
		Object c = conector("NFE");
		NFeXMLBuilder n = MakerProxy.l2sSEFAZNfeXMLCriarNFe(c, new Date(), "55", "1", String.valueOf(nNF++), 1, "12345678", "4.00");
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/det[@nItem='1']/prod/cProd", "P1", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/det[@nItem='1']/prod/cEAN", "7891234567895", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/det[@nItem='2']/prod/cProd", "P2", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(n, "infNFe/det[@nItem='2']/prod/xProd", "Lapis", null);
		String lote = MakerProxy.l2sSEFAZAssinarXML(c, MakerProxy.l2sSEFAZNfeXMLMontarLote(c, "4.00", 1, 1, n), "infNFe");
		// Item 1 keeps its cEAN and gets the defaults cEANTrib SEM GTIN and indTot 1. Item 2 had
		// no cEAN set, so it gets SEM GTIN placed before the xProd it was given.
		assertTrue(lote.contains("<det nItem=\"1\"><prod><cProd>P1</cProd><cEAN>7891234567895</cEAN><cEANTrib>SEM GTIN</cEANTrib><indTot>1</indTot></prod></det>"
				+ "<det nItem=\"2\"><prod><cProd>P2</cProd><cEAN>SEM GTIN</cEAN><xProd>Lapis</xProd><cEANTrib>SEM GTIN</cEANTrib><indTot>1</indTot></prod></det>"));
		String chave = lote.replaceAll("(?s).*Id=\"NFe(\\d{44})\".*", "$1");
		String nProt = tag(MakerProxy.l2sSEFAZNfeAutorizacao(c, lote), "nProt");
		// Three cancellations in turn: one with a protocol number that is not the note's, then one
		// with the real number, then the real number again. Each gets its own cStat, in this
		// order.
		String[] cStat = { "222", "101", "218" };
		for (int i = 0; i < 3; i++) {
			String canc = MakerProxy.l2sSEFAZXmlCancelarNFe(false, chave, i == 0 ? "135000000000000" : nProt, "Cancelamento por erro de digitacao");
			assertEquals(cStat[i], tag(MakerProxy.l2sSEFAZNfeCancelamento(c, MakerProxy.l2sSEFAZAssinarXML(c, canc, "infCanc")), "cStat"));
		}
		assertEquals("101", tag(MakerProxy.l2sSEFAZNfeConsultaProtocolo(c, chave), "cStat"));
	}

	/** An emitter with a CPF: the access key carries it padded to 14 digits. */
	@Test
	public void nfeEmitenteCpf() throws Exception {
		Object c = MakerProxy.l2sSEFAZInitConector("SP", false, "A1", a1("PRODUTOR TESTE:12345678909").getPath(), "123456");
		// Only the access key is built here, so this connector needs no trust store and makes no
		// service call.
		String chave = MakerProxy.l2sSEFAZNfeXMLCriarNFe(c, new Date(), "55", "1", "1", 1, "12345678", "4.00").getChaveAcesso();
		// The key is "NFe" and six digits, then the 11-digit CPF left-padded with three zeros to
		// 14 places, then 24 more digits, for 44 digits in all.
		assertTrue(chave, chave.matches("NFe\\d{6}00012345678909\\d{24}"));
	}

	/** Async lote: receipt, then the result by receipt. */
	@Test
	public void nfeLoteAssincrono() throws Exception {
		Object c = conector("NFE");
		String ret = MakerProxy.l2sSEFAZNfeAutorizacao(c, nfeAssinada(c, "55", 0));
		// The receipt reply carries nRec, which the next call uses to fetch the lote's result.
		assertEquals("103", tag(ret, "cStat"));
		ret = MakerProxy.l2sSEFAZNfeRetAutorizacao(c, tag(ret, "nRec"));
		assertEquals("100", tag(tag(ret, "infProt"), "cStat"));
	}

	/**
	 * Recipient manifestation: event type, cOrgao 91 and key in their places (MDEvento order); the
	 * int-lote generic event writes its text as xCorrecao, with no nProt or xJust.
	 */
	@Test
	public void manifestacaoDestinatario() throws Exception {
		// The generic event writes its text as xCorrecao and adds an xCondUso, and tag returns
		// null for nProt and xJust because neither element is written.
		String cce = MakerProxy.l2sSEFAZXmlEventoGenerico(false, "110110", "Carta de Correcao", 7, "35", "11222333000181",
				"35261211222333000181550010000009991123456782", new Date(), 1, "Fulano", "Corrige o endereco");
		assertEquals("Corrige o endereco", tag(cce, "xCorrecao"));
		assertTrue(tag(cce, "xCondUso").startsWith("A Carta de Correcao"));
		assertNull(tag(cce, "nProt"));
		assertNull(tag(cce, "xJust"));
		Object c = conector("NFE");
		String xml = MakerProxy.l2sSEFAZXmlManifestacaoDestinatarioEvento(c, "Ciencia da Operacao", 3, "11222333000181",
				"35261211222333000181550010000009991123456782", null, new Date(), 1, "1.00");
		assertEquals("210210", tag(xml, "tpEvento"));
		assertEquals("91", tag(xml, "cOrgao"));
		assertEquals("35261211222333000181550010000009991123456782", tag(xml, "chNFe"));
		// The connector is switched to the AN server before sending, since this event's cOrgao is
		// 91 rather than the connector's UF code.
		MakerProxy.l2sSEFAZDefinirServidor(c, "AN");
		assertEquals("136", tag(tag(MakerProxy.l2sSEFAZNfeRecepcaoEvento(c, xml), "infEvento"), "cStat"));
	}

	/** Raw SOAP call: the envelope goes in the body, the action in the header. */
	@Test
	public void callSoap() throws Exception {
		Object c = conector("NFE");
		String env = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ "<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4\"><consStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
				+ "<tpAmb>2</tpAmb><cUF>35</cUF><xServ>STATUS</xServ></consStatServ></nfeDadosMsg></soap12:Body></soap12:Envelope>";
		// The envelope is built by hand with its own tpAmb and cUF, and the URL, SOAP version and
		// action are passed explicitly; tag still finds cStat in the raw reply.
		String ret = MakerProxy.l2sSEFAZCallSoap(c, "https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx", "1.2", env,
				"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4/nfeStatusServicoNF");
		assertEquals("107", tag(ret, "cStat"));
	}

	/** Job 3: XSD validation (with an imported schema) and its error; the MakerProxy call needs a licence. */
	@Test
	public void validarXML() throws Exception {
		File dir = Files.createTempDirectory("xsd").toFile();
		// tipos.xsd is written beside the main schema because the import names it by a relative
		// schemaLocation.
		Files.write(new File(dir, "tipos.xsd").toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\">"
				+ "<xs:simpleType name=\"TUf\"><xs:restriction base=\"xs:string\"><xs:pattern value=\"[A-Z]{2}\"/></xs:restriction></xs:simpleType></xs:schema>").getBytes());
		File xsd = new File(dir, "consCad_v2.00.xsd");
		Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" elementFormDefault=\"qualified\">"
				+ "<xs:import namespace=\"urn:t\" schemaLocation=\"tipos.xsd\"/><xs:element name=\"ConsCad\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"UF\" type=\"t:TUf\"/></xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes());
		// An empty string means the XML is valid; for the invalid UF, the returned message quotes
		// the value that was rejected.
		assertEquals("", XMLValidator.validarXML("<ConsCad><UF>SP</UF></ConsCad>", xsd.getPath(), false));
		assertTrue(XMLValidator.validarXML("<ConsCad><UF>Sao Paulo</UF></ConsCad>", xsd.getPath(), false).contains("Sao Paulo"));
		try {
			// The MakerProxy entry point takes the schema folder and, without a licence, throws
			// L2Exception before validating.
			MakerProxy.l2sSEFAZValidarXML("<ConsCad><UF>SP</UF></ConsCad>", dir.getPath());
			fail("sem licença");
		} catch (L2Exception e) {
			// licence refused
		}
	}

	/** Listing signatures of a signed lote (the MakerProxy call needs a licence). */
	@Test
	public void assinaturas() throws Exception {
		Object c = conector("NFE");
		String lote = nfeAssinada(c, "55", 1);
		// The lote carries exactly one signature. Its URI points at the NFe Id, which starts with
		// UF 35, and its signer text holds the CNPJ from the certificate's CN.
		List<Map<String, Object>> sigs = SignatureExtractor.extract(lote, true);
		assertEquals(1, sigs.size());
		assertTrue(String.valueOf(sigs.get(0).get("URI")).startsWith("#NFe35"));
		assertTrue(String.valueOf(sigs.get(0).get("ASSINANTE")).contains("11222333000181"));
	}

	/** Job 5: NFC-e QR code 2.00 (hash of key|2|tpAmb|idToken + CSC) and key URL from the NFCE configuration. */
	@Test
	public void nfceQrCode() throws Exception {
		Object c = conector("NFCE");
		String xml = MakerProxy.l2sSEFAZNFCeXMLAdicionarDadosQrCode(nfeAssinada(c, "65", 1), "000001", "CSC123");
		String qr = xml.replaceAll("(?s).*<qrCode><!\\[CDATA\\[(.*?)\\]\\]>.*", "$1");
		String chave = xml.replaceAll("(?s).*Id=\"NFe(\\d{44})\".*", "$1");
		// The expected hash is SHA-1 over key|2|2|1 followed directly by the CSC, where 1 is the
		// token id "000001" with its leading zeros dropped.
		byte[] h = MessageDigest.getInstance("SHA-1").digest((chave + "|2|2|1CSC123").getBytes(StandardCharsets.UTF_8));
		// %040X writes the digest as 40 uppercase hex digits, padded with zeros, so a digest whose
		// first byte is 0x0A keeps its leading 0.
		assertEquals("https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode?p=" + chave + "|2|2|1|" + String.format("%040X", new BigInteger(1, h)), qr);
		assertEquals("https://www.homologacao.nfce.fazenda.sp.gov.br/consulta", tag(xml, "urlChave"));
		assertEquals("100", tag(tag(MakerProxy.l2sSEFAZNfeAutorizacao(c, xml), "infProt"), "cStat"));
	}

	/** Job 6: CT-e, MDF-e, NFCom lotes and a GNRE lote sent to the stand-in. */
	@Test
	public void cteMdfeGnreNfcom() throws Exception {
		Object c = conector("CTE");
		MakerProxy.l2sSEFAZConectorDefinirVersao(c, "3.00");
		assertEquals("107", tag(MakerProxy.l2sSEFAZCteStatusServico(c, ""), "cStat"));
		// The columns are: document type, element path prefix, number tag, code tag, model, and
		// the element to sign.
		String[][] docs = { { "CTE", "CTe/infCte", "nCT", "cCT", "57", "infCte" }, { "MDFE", "MDFe/infMDFe", "nMDF", "cMDF", "58", "infMDFe" },
				{ "NFCOM", "infNFCom", "nNF", "cNF", "62", "infNFCom" } };
		for (String[] d : docs) {
			XMLBuilderIntf b = MakerProxy.l2sSEFAZXMLCriarNovo(c, d[0], null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/cUF", "35", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/mod", d[4], null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/serie", "1", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/" + d[2], String.valueOf(nNF++), null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/" + d[3], "1234567", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/dhEmi", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/ide/tpEmis", "1", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, d[1] + "/emit/CNPJ", "11222333000181", null);
			String xml = MakerProxy.l2sSEFAZAssinarXML(c, MakerProxy.l2sSEFAZXMLobterXML(b), d[5]);
			// The Id prefix is derived from the path. "CTe/infCte" loses "CTe/inf" to give "Cte",
			// which then becomes "CTe"; "MDFe/infMDFe" gives "MDFe"; "infNFCom" gives "NFCom".
			assertTrue(xml.contains("Id=\"" + d[1].replaceAll(".*/inf|inf", "").replace("Cte", "CTe") + b.getChaveAcesso() + "\""));
			String ret;
			if ("CTE".equals(d[0])) {
				// CT-e and MDF-e are sent as a receipt and then a result fetched by nRec, while
				// the NFCom reply is read directly.
				ret = MakerProxy.l2sSEFAZCteRetRecepcao(c, tag(MakerProxy.l2sSEFAZCteRecepcao(c, xml), "nRec"));
			} else if ("MDFE".equals(d[0])) {
				ret = MakerProxy.l2sSEFAZMDFeRetRecepcao(c, tag(MakerProxy.l2sSEFAZMDFeRecepcao(c, xml), "nRec"));
			} else {
				ret = br.com.dorrenex.api.sefaz.nfcom.MakerProxy.l2sSEFAZNFComRecepcao(c, xml);
			}
			assertEquals(d[0], "100", tag(tag(ret, "infProt"), "cStat"));
		}
		XMLBuilderIntf g = MakerProxy.l2sSEFAZXMLCriarNovo(c, "GNRE", null);
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(g, "guias/TDadosGNRE/ufFavorecida", "RJ", null);
		// The value 57.3 is formatted to two decimals and must come back as "57.30" in the lote
		// result.
		MakerProxy.l2sSEFAZNfeXMLDefinirValor(g, "guias/TDadosGNRE/valorGNRE", 57.3, null);
		String rec = tag(br.com.dorrenex.api.sefaz.gnre.MakerProxy.l2sSEFAZGnreLoteRecepcao(c, g.getXML()), "numero");
		String res = br.com.dorrenex.api.sefaz.gnre.MakerProxy.l2sSEFAZGnreResultadoLote(c, rec);
		// The GNRE result carries its status in codigo, not in cStat.
		assertEquals("402", tag(res, "codigo"));
		assertEquals("57.30", tag(res, "valorGNRE"));
	}

	/** A version set after the connector's first CT-e call is the one its next CT-e call sends. */
	@Test
	public void cteVersaoDefinidaDepoisDeUmaChamada() throws Exception {
		Object c = conector("CTE");
		// The first CT-e call goes out with the default 4.00, so the 3.00 set afterwards must
		// apply to the next call.
		assertTrue(MakerProxy.l2sSEFAZCteStatusServico(c, "").contains("versao=\"4.00\""));
		MakerProxy.l2sSEFAZConectorDefinirVersao(c, "3.00");
		String ret = MakerProxy.l2sSEFAZCteStatusServico(c, "");
		assertTrue(ret, ret.contains("versao=\"3.00\""));
	}

	/** CT-e and CT-e OS with the connector's default version 4.00; voiding; CT-e distribution DF-e. */
	@Test
	public void cte4CteOSDistribuicao() throws Exception {
		Object c = conector("CTE");
		String chaveOS = null;
		for (int i = 0; i < 2; i++) {
			XMLBuilderIntf b = MakerProxy.l2sSEFAZXMLCriarNovo(c, i == 0 ? "CTE" : "CTEOS", null);
			// A CT-e nests infCte under CTe, while a CT-e OS has infCte directly under its root.
			String p = i == 0 ? "CTe/infCte" : "infCte";
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/vPrest/vTPrest", "250", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/cUF", "35", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/mod", i == 0 ? "57" : "67", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/serie", "1", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/nCT", String.valueOf(nNF++), null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/cCT", "1234567", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/dhEmi", "2026-12-17 16:10:00", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/ide/tpEmis", "1", null);
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(b, p + "/emit/CNPJ", "11222333000181", null);
			String xml = MakerProxy.l2sSEFAZXMLobterXML(b);
			// After the loop this holds the CT-e OS key, which the distribution query below looks
			// up.
			chaveOS = b.getChaveAcesso();
			assertTrue(xml.startsWith(i == 0 ? "<CTe xmlns" : "<CTeOS xmlns"));
			// A dhEmi given without a zone comes out with the JVM's current offset. The UTC
			// offset's id is "Z", so it is replaced by "+00:00" to match the written form.
			assertTrue(xml.contains("versao=\"4.00\"><ide><cUF>35</cUF>") && xml.contains("<dhEmi>2026-12-17T16:10:00" + java.time.OffsetDateTime.now().getOffset().getId().replace("Z", "+00:00") + "</dhEmi><tpEmis>"));
			assertEquals("250.00", tag(xml, "vTPrest"));
			String ret = i == 0 ? MakerProxy.l2sSEFAZCteRecepcao(c, xml) : MakerProxy.l2sSEFAZCTeRecepcaoOS(c, xml);
			assertEquals("100", tag(tag(ret, "infProt"), "cStat"));
		}
		String inut = MakerProxy.l2sSEFAZXmlInutilizarCTe(c, 2026, "57", "1", 900L, 910L, "Numeracao pulada por erro de sistema");
		assertTrue(inut.startsWith("<inutCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"4.00\""));
		assertEquals("102", tag(MakerProxy.l2sSEFAZCteInutilizacao(c, inut), "cStat"));
		String dist = MakerProxy.l2sSEFAZCteDistribuicaoDFe(c, "0");
		// Querying "0" must list both proc schemas at version 4.00 and no NF-e entries, and
		// querying by the OS key must give a cteOSProc.
		assertTrue(dist.contains("schema=\"procCTe_v4.00.xsd\"") && dist.contains("schema=\"procCTeOS_v4.00.xsd\"") && !dist.contains("procNFe"));
		assertTrue(String.valueOf(MakerProxy.l2sSEFAZProcessarXML(MakerProxy.l2sSEFAZCteDistribuicaoDFe(c, chaveOS))).contains("<cteOSProc"));
	}

	/** Job 7: the sefaz agent over HTTP; the MDF-e/NFCom commands use the connector passed, not the last one made. */
	@Test
	public void agenteHttp() throws Exception {
		int port;
		// Binding port 0 picks a free port, and the socket is closed so that HttpHandler.init can
		// bind to it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final int p = port;
		// init runs on a daemon thread so it does not keep the JVM alive after the tests, and the
		// sleep gives it time to start listening.
		Thread t = new Thread(() -> {
			try {
				HttpHandler.init(p);
			} catch (Exception e) {
				// stops with the JVM
			}
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
		String con = http(p, "l2sSEFAZInitConector", "uf=SP&certTipo=A1&producao=false&certPass=123456&certConfPath=" + enc(a1.getPath()));
		assertTrue(con.contains("11222333000181"));
		http(p, "l2sSEFAZConectorDefinirTrustStore", "conO=" + enc(con) + "&trustStoreFileName=" + enc(trust) + "&trustStorePassword=changeit");
		assertEquals("107", tag(http(p, "l2sSEFAZNfeStatusServico", "conO=" + enc(con) + "&xmlDados="), "cStat"));
		// A second connector, for RJ, becomes the last one created, while con still refers to the
		// SP connector.
		http(p, "l2sSEFAZInitConector", "uf=RJ&certTipo=A1&producao=false&certPass=123456&certConfPath=" + enc(a1.getPath()));
		// A cOrgao of 35 shows that the MDF-e event used the SP connector passed in, not the RJ
		// connector created last.
		assertEquals("35", tag(http(p, "l2sSEFAZMDFeXMLEventoCancelamento", "connector=" + enc(con) + "&chMDFe=35261211222333000181580010000000011123456780"
				+ "&nSeqEvento=1&dhEvento=2026-12-17+10:00:00&nProt=135260000000010&xJust=Cancelamento+por+erro"), "cOrgao"));
		assertTrue(http(p, "l2sSEFAZNFComStatusServico", "conO=" + enc(con) + "&xmlDados=").contains("<cStat>107</cStat>"));
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String http(int port, String cmd, String form) throws Exception {
		// setDoOutput makes the request a POST with the form as its body, and the reply is read as
		// UTF-8.
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + cmd).openConnection();
		h.setDoOutput(true);
		h.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Masks of the XML layouts and the CSRT hash. */
	@Test
	public void mascarasEHashCSRT() throws Exception {
		// A value of 25 is padded to two decimals, 2.5 keeps its single decimal under TDec_1104v,
		// and 0.12345 is rounded to four places as 0.1235. An empty TCnpjVar gives null, and a
		// CNPJ loses its punctuation.
		assertEquals("25.00", DataFormatUtils.formatarValor(25, "TDec_1302", null));
		assertEquals("2.5", DataFormatUtils.formatarValor(2.5, "TDec_1104v", null));
		assertEquals("0.1235", DataFormatUtils.formatarValor(0.12345, "TDec_0302a04", null));
		assertNull(DataFormatUtils.formatarValor("", "TCnpjVar", null));
		assertEquals("11222333000181", DataFormatUtils.formatarValor("11.222.333/0001-81", "TCnpj", null));
		// an instant is written in the connector's zone, whatever the JVM's zone
		assertEquals("2026-12-17T09:00:00-04:00", DataFormatUtils.formatarValor(Date.from(Instant.parse("2026-12-17T13:00:00Z")), "TDateTimeUTC", "-04:00"));
		// The ${cUF} mask turns UF letters into the UF code, so SP becomes 35.
		assertEquals("35", DataFormatUtils.formatarValor("SP", "${cUF}", null));
		assertEquals("16jRAjlPk9LTNmYvq4nLMzv2eFI=",
				HashCSRT.calcularHashCSRT("G8063VRTNDMO886SFNK5LDUDEI24XJ22YIPO", "NFe35261211222333000181550010000009991123456782"));
	}
}
