/*
 * Drives the NFS-e jobs end to end through MakerProxy's static entry points. Class setup starts
 * the municipal web service, creates a self-signed certificate in a PKCS#12 file and hands that
 * file to the Windows key store provider through system properties, so connectors of type "MsCapi"
 * open it. Most tests build a lote of RPS, obtain its XML or send it, and pass each server reply
 * to l2sNFSeProcessarRespostaServidor, checking keys of the returned map. Password connectors are
 * exercised without signing. Two helpers capture outgoing requests on a loopback server or call
 * the HTTP agent. The static rps counter is shared by every test that sends.
 */
package br.com.dorrenex.api.nfse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import br.com.dorrenex.api.nfse.padrao.betha.MunicipioBetha;
import br.com.dorrenex.api.nfse.padrao.coplan.MunicipioCoplan;
import br.com.dorrenex.api.nfse.padrao.dfsnet.MunicipioDFSNET;
import br.com.dorrenex.api.nfse.padrao.etransparencia.MunicipioETransparencia;
import br.com.dorrenex.api.utils.L2LicenseException;
import stubs.https.LoopbackHttps;
import stubs.mscapi.WindowsKeyStoreProvider;
import stubs.nfse.MunicipalWS;

/**
 * The NFS-e jobs from their start (MakerProxy, the agent) against the municipal web-service
 * stand-in (needs @stubs/https/https.args). The certificate, made here, is in the Windows-store
 * stand-in, opened as the host opens it: an "MsCapi" connector.
 */
public class NFSeJobsTest {

	/**
	 * Holds the PKCS#12 file and the files made by tests. The folder is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String p12;
	/**
	 * Seeded from the clock modulo 100000 (0 to 99999), so runs against an already running server
	 * send new RPS numbers. Each sending test pre-increments it: a seed of 12345 makes the first
	 * RPS 12346.
	 */
	private static int rps = (int) (System.currentTimeMillis() % 100000);

	@BeforeClass
	public static void setUp() throws Exception {
		// Fails early unless the JVM got the hosts file from the https args, which maps the
		// service hosts to the local server.
		assertNotNull("run with @stubs/https/https.args (surefire argLine)", System.getProperty("jdk.net.hosts.file"));
		try {
			// A BindException means the ports are already served, and that running server is used
			// instead.
			MunicipalWS.start();
		} catch (BindException e) {
			// a stand-in started from the command line already serves these hosts
		}
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		// The CN ends in ":11222333000181", the CNPJ later expected in the signed lote and in the
		// certificate data.
		X500Name dn = new X500Name("CN=EMPRESA TESTE LTDA:11222333000181,O=ICP-Brasil,C=BR");
		long now = System.currentTimeMillis();
		// Self-signed: issuer and subject are the same name, serial 1. Validity runs from one day
		// (86400000 ms) before now to 30 days after.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(now - 86400000L),
				new Date(now + 86400000L * 30), dn, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// Alias "empresa" and password "senha" are the values conector passes as the MsCapi
		// connector's configuration.
		ks.setKeyEntry("empresa", kp.getPrivate(), "senha".toCharArray(), new java.security.cert.Certificate[] { cert });
		p12 = new File(tmp.getRoot(), "empresa.p12").getAbsolutePath();
		try (FileOutputStream out = new FileOutputStream(p12)) {
			ks.store(out, "senha".toCharArray());
		}
		// The provider is registered once for the class. tearDown clears only the properties.
		Security.addProvider(new WindowsKeyStoreProvider());
		System.setProperty("mscapi.pkcs12", p12);
		System.setProperty("mscapi.password", "senha");
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty("mscapi.pkcs12");
		System.clearProperty("mscapi.password");
	}

	/** A homologation connector as the host makes it (MakerProxy's "A1" type name is an emptied literal). */
	private static Conector conector(int ibge) throws Exception {
		// Homologation environment with inscrição "123.45". The trust store is set before any call
		// goes over HTTPS to the local server.
		Object c = MakerProxy.l2sNFSeInitConector(String.valueOf(ibge), false, "123.45", "MsCapi", "empresa", "senha");
		MakerProxy.l2sNFSeDefinirTrustStore(c, new File(LoopbackHttps.dir(), "truststore.p12").getPath(), LoopbackHttps.PASSWORD);
		MakerProxy.l2sNFSePrestadorDefinirNomeCnpj(c, "Empresa Teste Ltda", "11.222.333/0001-81");
		return (Conector) c;
	}

	/** The NFS-e number the stand-in gave to the first RPS of a sent lote. */
	private static String emitida(Conector c, LoteRPS l) throws Exception {
		// Two round trips: the send reply gives PROTOCOLO, and the lote query for it gives
		// "1_NUMERO", the number of the first note.
		String protocolo = (String) MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeEnviarLoteRPS(l)).get("PROTOCOLO");
		return (String) MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeConsultarLoteRPS(c, protocolo)).get("1_NUMERO");
	}

	private static LoteRPS lote(Conector c, int numeroRps) throws Exception {
		// Lote 7 with one RPS of series "A", type 1. Every value below is fixed, so replies can be
		// compared across tests.
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 7);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, numeroRps, "A", 1);
		MakerProxy.l2sNFSeRPSDadosBasicos(r, new Date(), 1, 1, false, false, 1);
		// The last two values, 12.40 and 3.75, are the unconditional and conditional discounts.
		// The signed-lote test expects them as 12.4 and 3.75.
		MakerProxy.l2sNFSeRPSValoresTotais(r, 1000.0, 0, 0, 0, 0, 0, 0, false, 50.0, 0, 0, 1000.0, 12.40, 3.75);
		MakerProxy.l2sNFSeRPSDadosServico(r, "01.07", "6201501", "0107", "Desenvolvimento de software", 4205407, 0L);
		MakerProxy.l2sNFSeRPSidentificacaoTomador(r, "22333444000190", "Cliente Exemplo SA", "cliente@exemplo.com", "", "");
		MakerProxy.l2sNFSeRPSenderecoTomador(r, "Rua", "das Flores", "100", "", "Centro", "88010000", "4205407", "SC", "1058", "cliente@exemplo.com", "4833330000");
		MakerProxy.l2sNFSeRPSDadosConstrucaoCivil(r, "OBRA-17", "ART-88");
		return l;
	}

	@Test
	public void connectorPicksTheStandardOfTheMunicipality() throws Exception {
		// A six-digit code, 420540, resolves to the seven-digit IBGE code 4205407. The inscrição
		// "123.45" comes back as "12345".
		Conector c = new Conector(420540, false, "123.45");
		assertEquals(4205407, c.getMunicipio().getCodIBGE());
		assertEquals("MunicipioABRASF2Dyn", c.getMunicipioPadrao());
		assertEquals("12345", c.getInscricaoMunicipal());
		assertTrue(new Conector(1100205, false, "1").getMunicipio() instanceof br.com.dorrenex.api.nfse.uf.ro.PortoVelho);
		Object senha = MakerProxy.l2sNFSeInitConector("3525300", false, "98765", "SENHA", "usuario", "segredo");
		assertEquals("MunicipioSIGISS", ((Conector) senha).getMunicipioPadrao());
	}

	@Test
	public void gifLoteCarriesTheNetValue() throws Exception {
		Object c = MakerProxy.l2sNFSeInitConector("4314407", false, "12345", "SENHA", "usuario", "segredo");
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 3);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, 11, "A", 1);
		// The net value 935.0 must appear with two decimals as 935.00.
		MakerProxy.l2sNFSeRPSValoresTotais(r, 1000.0, 0, 15.0, 0, 0, 0, 0, true, 50.0, 0, 0, 935.0, 0, 0);
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, false);
		assertTrue(xml, xml.contains("<vtLiq>935.00</vtLiq>"));
	}

	@Test
	public void passwordConnectorBuildsTheLayoutFileLote() throws Exception {
		Object c = MakerProxy.l2sNFSeInitConector("3525300", false, "98765", "SENHA", "usuario", "segredo");
		// The password set here is the one expected in the <senha> element.
		MakerProxy.l2sNFSeDefinirParametro(c, "SENHA", "segredo");
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 1);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, 41, "A", 1);
		MakerProxy.l2sNFSeRPSValoresTotais(r, 300.0, 0, 0, 0, 0, 0, 0, false, 15.0, 0, 0, 300.0, 0, 0);
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, false);
		// This layout writes amounts with a decimal comma: 300.0 becomes "300,00".
		assertTrue(xml, xml.startsWith("<GerarNota><QuantidadeRps>1</QuantidadeRps><DescricaoRps><ccm>98765</ccm>"));
		assertTrue(xml, xml.contains("<senha>segredo</senha>") && xml.contains("<valor>300,00</valor>"));
	}

	@Test
	public void layoutFileLoteKeepsEveryRps() throws Exception {
		Object c = MakerProxy.l2sNFSeInitConector("3506003", false, "12345", "SENHA", "usuario", "segredo");
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 7);
		// Two RPS, 101 and 102, in one lote. Both must be present, not just the last.
		for (int n = 101; n <= 102; n++) {
			RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, n, "A", 1);
			MakerProxy.l2sNFSeRPSDadosBasicos(r, new Date(), 1, 1, false, false, 1);
			MakerProxy.l2sNFSeRPSValoresTotais(r, 500.0, 0, 0, 0, 0, 0, 0, false, 25.0, 0, 0, 500.0, 0, 0);
		}
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, false);
		assertTrue(xml, xml.contains("<NumRps>101</NumRps>") && xml.contains("<NumRps>102</NumRps>"));
	}

	@Test
	public void passwordConnectorLoteKeepsTheTakersStateRegistration() throws Exception {
		Object c = MakerProxy.l2sNFSeInitConector("3525300", false, "98765", "SENHA", "usuario", "segredo");
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 2);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, 42, "A", 1);
		// The fifth and sixth arguments, 5544 and 123456789, must reach tomador_im and tomador_ie.
		MakerProxy.l2sNFSeRPSidentificacaoTomador(r, "22333444000190", "Cliente Exemplo SA", "Cliente", "5544", "123456789");
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, false);
		assertTrue(xml, xml.contains("<tomador_im>5544</tomador_im><tomador_ie>123456789</tomador_ie>"));
	}

	@Test
	public void passwordConnectorReplyKeepsAccentsAndEveryMessage() throws Exception {
		Object c = MakerProxy.l2sNFSeInitConector("3525300", false, "98765", "SENHA", "usuario", "segredo");
		// A <Message>/<Description> entry and a <mensagens> entry each count as a message,
		// numbered in order. assertEquals(2, ...) boxes 2 to an Integer, so the count must be
		// stored as Integer.
		Map<String, Object> m = MakerProxy.l2sNFSeProcessarRespostaServidor(c, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GerarNotaResposta>"
				+ "<Message><Id>E10</Id><Description>Não autorizado</Description></Message><mensagens>Serviço inválido</mensagens></GerarNotaResposta>");
		assertEquals("Não autorizado", m.get("MSG1_MENSAGEM"));
		assertEquals("Serviço inválido", m.get("MSG2_MENSAGEM"));
		assertEquals(2, m.get("QTD_MENSAGENS"));
	}

	@Test
	public void productionConnectorNeedsALicence() throws Exception {
		try {
			// Production (true) without a licence must throw L2LicenseException. Reaching the next
			// line fails the test.
			new Conector(4205407, true, "1");
			fail("a production connector was made without a licence");
		} catch (L2LicenseException e) {
			// the licence check stays in force
		}
	}

	@Test
	public void signedLoteIsAcceptedAndTamperedOneRefused() throws Exception {
		Conector c = conector(4205407);
		LoteRPS l = lote(c, ++rps);
		// true asks for the signed XML.
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, true);
		assertTrue(xml.contains("<SignatureValue>"));
		assertTrue(xml.contains("<Cnpj>11222333000181</Cnpj>"));
		assertTrue(xml, xml.contains("<DescontoIncondicionado>12.4</DescontoIncondicionado>") && xml.contains("<DescontoCondicionado>3.75</DescontoCondicionado>"));
		assertTrue(xml, xml.matches("(?s).*</Tomador>\\s*<ConstrucaoCivil>\\s*<CodigoObra>OBRA-17</CodigoObra>\\s*<Art>ART-88</Art>\\s*</ConstrucaoCivil>\\s*<RegimeEspecialTributacao>.*"));
		Map<String, Object> ok = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeEnviarLoteRPS(l));
		assertNotNull(ok.get("PROTOCOLO"));

		// Changing ValorServicos from 1000 to 1 after signing must make the server refuse the lote
		// with code E500. The tampered text is wrapped in a lote through the overload that takes
		// XML.
		String adulterado = xml.replace("<ValorServicos>1000</ValorServicos>", "<ValorServicos>1</ValorServicos>");
		LoteRPS lx = MakerProxy.l2sNFSeCriarLote(c, adulterado);
		Map<String, Object> nok = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeEnviarLoteRPS(lx));
		assertEquals("E500", nok.get("MSG1_CODIGO"));
	}

	@Test
	public void exportedServiceCarriesTheCountryCode() throws Exception {
		Conector c = conector(4205407);
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 8);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, ++rps, "A", 1);
		MakerProxy.l2sNFSeRPSDadosBasicos(r, new Date(), 1, 1, false, false, 1);
		// With municipality code 9999999 and country code 2496, the service is written as
		// exported, with CodigoPais 2496.
		MakerProxy.l2sNFSeRPSDadosServico(r, "01.07", "6201501", "0107", "Desenvolvimento de software", 9999999, 2496L);
		String xml = MakerProxy.l2sNFSeLoteRPSobterXML(l, false);
		assertTrue(xml, xml.contains("<CodigoPais>2496</CodigoPais>"));
	}

	@Test
	public void sendQueryAndCancel() throws Exception {
		Conector c = conector(4205407);
		LoteRPS l = lote(c, ++rps);
		String protocolo = (String) MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeEnviarLoteRPS(l)).get("PROTOCOLO");

		Map<String, Object> lote = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeConsultarLoteRPS(c, protocolo));
		assertEquals("4", lote.get("LOTE_SITUACAO_CODIGO"));
		String numero = (String) lote.get("1_NUMERO");
		// The RPS number reported back is the one just sent, compared as a String.
		assertEquals(String.valueOf(rps), lote.get("1_RPS_NUMERO"));

		// the agent hands the lote where the connector is expected
		Map<String, Object> porRps = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeConsultarRPS(l, rps, "A", 1));
		// The query by RPS must find the same note as the lote query.
		assertEquals(numero, porRps.get("1_NUMERO"));

		Map<String, Object> dados = new TreeMap<String, Object>();
		dados.put("NFSE_NUMERO", numero);
		dados.put("PROTOCOLO", "2");
		dados.put("MOTIVO", "Erro na emissao");
		Map<String, Object> cancel = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeCancelarNFSeRPS(c, dados));
		assertEquals(Boolean.TRUE, cancel.get("CANCELAMENTO_SUCESSO"));
		// Cancelling the same number a second time is refused with code E68.
		Map<String, Object> denovo = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeCancelarNFSeComMotivo(c, numero, "2", "de novo"));
		assertEquals("E68", denovo.get("MSG1_CODIGO"));

		// Protocol "0" is unknown to the server, which answers E86.
		Map<String, Object> desconhecido = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeConsultarSituacaoLoteRPS(c, "0"));
		assertEquals("E86", desconhecido.get("MSG1_CODIGO"));
	}

	@Test
	public void coplanQueriesCarryTheirMessage() throws Exception {
		Conector c = conector(4205407);
		String protocolo = (String) MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeEnviarLoteRPS(lote(c, ++rps))).get("PROTOCOLO");
		// Built directly with the local hosts, so its requests reach the same server that took the
		// lote sent through c.
		Municipio coplan = new MunicipioCoplan(4205407, "https://nfse-abrasf2.example/nfse/producao", "https://nfse-abrasf2.example/nfse/homologacao");
		Map<String, Object> lote = MakerProxy.l2sNFSeProcessarRespostaServidor(c, coplan.consultaLoteRPS(c, "11222333000181", null, "12345", protocolo));
		assertEquals("4", lote.get("LOTE_SITUACAO_CODIGO"));
		// The lote query and the RPS query must give the same note number.
		assertEquals(lote.get("1_NUMERO"), MakerProxy.l2sNFSeProcessarRespostaServidor(c, coplan.consultaRPS(c.getCert(), "11222333000181", "12345", rps, "A", 1)).get("1_NUMERO"));
	}

	@Test
	public void eTransparenciaCancelByNumberSendsTheReason() throws Exception {
		Conector c = (Conector) MakerProxy.l2sNFSeInitConector("3506003", false, "12345", "SENHA", "usuario", "segredo");
		// Captures the request without any real service. The lambda gets the loopback URL as both
		// production and homologation address.
		String pedido = pedido("/sp.bauru/nfe/webservice/aws_nfe.aspx",
				url -> new MunicipioETransparencia(3506003, url, url).cancelarNFSe(c.getCert(), "11222333000181", "12345", "77", "1", "Erro na emissao"));
		assertTrue(pedido, pedido.contains("<nfe:NumeroNota>77</nfe:NumeroNota>") && pedido.contains("<nfe:MotivoCancelamento>Erro na emissao</nfe:MotivoCancelamento>"));
		// The series must not be filled from the user name, and no element may be left holding a
		// lone "?".
		assertTrue(pedido, !pedido.contains("usuario</nfe:SerieNota>") && !pedido.contains(">?<"));
	}

	@Test
	public void dfsnetLoteQueryIsSigned() throws Exception {
		Conector c = conector(4205407);
		String pedido = pedido("/WsNFe2/LoteRps.jws",
				url -> new MunicipioDFSNET(4205407, url, url, new TreeMap<String, Object>(), 11).consultaLoteRPS(c.getCert(), "11222333000181", null, "12345", "77"));
		assertTrue(pedido, pedido.contains("&lt;/Cabecalho&gt;&lt;Signature "));
	}

	@Test
	public void bethaSynchronousLoteHasABody() throws Exception {
		Municipio betha = new MunicipioBetha(4205407, new TreeMap<String, Object>());
		// The lote is placed escaped into the message body.
		String sincrono = betha.prepararMensagem(Municipio.NFS_ENVIAR_LOTE_SINCRONO, "<EnviarLoteRpsSincronoEnvio/>");
		assertTrue(sincrono, sincrono.contains("&lt;EnviarLoteRpsSincronoEnvio/&gt;"));
	}

	@Test
	public void blumenauRpsQueryHasAnAction() throws Exception {
		Municipio blumenau = Municipio.get(4202404);
		assertTrue(blumenau.prepararMensagem(Municipio.NFS_CONSULTAR_NFS_POR_RPS, "<PedidoConsultaNFe/>").contains("&lt;PedidoConsultaNFe/&gt;"));
		// The SOAP action used for the query by RPS.
		assertEquals("http://nfse.blumenau.sc.gov.br/ws/consultaNFe", blumenau.getSOAPAction(Municipio.NFS_CONSULTAR_NFS_POR_RPS));
	}

	@Test
	public void cancelReasonWithAmpersandIsSent() throws Exception {
		Conector c = conector(4205407);
		String numero = emitida(c, lote(c, ++rps));
		// An "&" in the reason must still produce an accepted request.
		Map<String, Object> cancel = MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeCancelarNFSeComMotivo(c, numero, "2", "Valor & tomador errados"));
		assertEquals(Boolean.TRUE, cancel.get("CANCELAMENTO_SUCESSO"));
	}

	@Test
	public void hardCodedCitySendsInItsOwnLayout() throws Exception {
		Conector c = conector(2304400); // Fortaleza: GINFES v3, default host
		LoteRPS l = lote(c, ++rps);
		// This layout writes the RPS with the tipos: prefix.
		assertTrue(MakerProxy.l2sNFSeLoteRPSobterXML(l, false).contains("tipos:InfRps"));
		String numero = emitida(c, l);
		// GINFES cancels by NumeroNfse and answers Sucesso
		assertEquals("true", MakerProxy.l2sNFSeProcessarRespostaServidor(c, MakerProxy.l2sNFSeCancelarNFSeComMotivo(c, numero, "1", "Erro na emissao")).get("CANCELAMENTO_SUCESSO"));
	}

	@Test
	public void gifReplyKeepsAccentsAndCountsAcceptedFileAsAlert() throws Exception {
		Object gif = MakerProxy.l2sNFSeInitConector("4314407", false, "12345", "SENHA", "usuario", "segredo");
		String mot = "<return>&lt;retorno&gt;&lt;mot&gt;Arquivo Aceito para processamento&lt;/mot&gt;&lt;mot&gt;Código inválido&lt;/mot&gt;&lt;/retorno&gt;</return>";
		// The same escaped reply is parsed with and without an XML declaration. "Arquivo Aceito"
		// is counted as an alert, while the accented second message stays MSG2.
		for (String declaracao : new String[] { "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "" }) {
			Map<String, Object> r = MakerProxy.l2sNFSeProcessarRespostaServidor(gif, declaracao + "<ns2:enviarLoteNotasResponse xmlns:ns2=\"http://ws.pc.gif.com.br/\">" + mot + "</ns2:enviarLoteNotasResponse>");
			assertEquals("Código inválido", r.get("MSG2_MENSAGEM"));
			assertEquals(1, r.get("QTD_MENSAGENS_ALERTA"));
		}
	}

	@Test
	public void saoPauloLoteHasOneIssRate() throws Exception {
		Conector c = conector(3550308);
		LoteRPS l = MakerProxy.l2sNFSeCriarLote(c, 8);
		RPS r = MakerProxy.l2sNFSeAdicionarRPS(l, 43, "A", 1);
		MakerProxy.l2sNFSeRPSDadosBasicos(r, new Date(), 1, 1, false, false, 1);
		MakerProxy.l2sNFSeRPSValoresTotais(r, 1000.0, 0, 0, 0, 0, 0, 0, false, 50.0, 0, 0, 1000.0, 0, 0);
		// A rate of 5.0 must be written once as 0.05. indexOf equal to lastIndexOf proves there is
		// only one AliquotaServicos element.
		MakerProxy.l2sNFSeRPSsetAliquotas(r, 5.0, 0, 0, 0, 0, 0);
		String xml = MakerProxy.l2sNFSeRPSobterXML(r);
		assertTrue(xml, xml.matches("(?s).*<AliquotaServicos>0.05</AliquotaServicos>\\s*<ISSRetido>.*") && xml.indexOf("<AliquotaServicos") == xml.lastIndexOf("<AliquotaServicos"));
	}

	@Test
	public void saoPauloReplyListsANoteIssuedWithoutRps() throws Exception {
		String retorno = "<RetornoConsulta xmlns=\"http://www.prefeitura.sp.gov.br/nfe\"><Cabecalho Versao=\"1\"><Sucesso>true</Sucesso></Cabecalho><NFe><ChaveNFe>"
				+ "<InscricaoPrestador>12345</InscricaoPrestador><NumeroNFe>77</NumeroNFe><CodigoVerificacao>AB12CD34</CodigoVerificacao></ChaveNFe></NFe></RetornoConsulta>";
		// The reply sits escaped inside RetornoXML, and a note issued without an RPS still appears
		// as NFS1.
		Map<String, Object> m = MakerProxy.l2sNFSeProcessarRespostaServidor(conector(3550308),
				"<ConsultaNFeResponse><RetornoXML>" + Util.escapeXMLString(retorno) + "</RetornoXML></ConsultaNFeResponse>");
		assertEquals("77", m.get("NFS1_NUMERO"));
		assertEquals("AB12CD34", m.get("NFS1_CODIGO_VERIFICACAO"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void processarLoteSendsAndPolls() throws Exception {
		Conector c = conector(4205407);
		// Sends and then polls within one call. The map is read unchecked.
		Map<String, Object> r = (Map<String, Object>) MakerProxy.l2sNFSeProcessarLoteRPS(c, lote(c, ++rps), false, null);
		assertEquals(Boolean.TRUE, r.get("SUCESSO"));
	}

	@Test
	public void giapReplyWithErrorHeaderIsNoSuccess() throws Exception {
		Object giap = MakerProxy.l2sNFSeInitConector("3547809", false, "12345", "SENHA", "usuario", "segredo");
		// An Answer header holding an error text must give SUCESSO false even though a NumeroNfse
		// element is present.
		Map<String, Object> recusado = MakerProxy.l2sNFSeProcessarRespostaServidor(giap, "<ns:r xmlns:ns=\"urn:giap\"><return>&lt;nfe&gt;&lt;Header Answer=\"Erro: RPS ja enviado\"/&gt;&lt;NumeroNfse/&gt;&lt;/nfe&gt;</return></ns:r>");
		assertEquals(Boolean.FALSE, recusado.get("SUCESSO"));
	}

	@Test
	public void ginfesReplyDeclaringLatin1KeepsAccents() throws Exception {
		// The inner reply declares ISO-8859-1 while travelling escaped in the outer text. The
		// accented "não" must come through intact.
		String resposta = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><ns3:ConsultarLoteRpsResposta xmlns:ns3=\"http://www.ginfes.com.br/servico_consultar_lote_rps_resposta_v03.xsd\" xmlns:tipos=\"http://www.ginfes.com.br/tipos_v03.xsd\">"
				+ "<ns3:ListaMensagemRetorno><tipos:MensagemRetorno><tipos:Codigo>E4</tipos:Codigo><tipos:Mensagem>Lote não encontrado</tipos:Mensagem></tipos:MensagemRetorno></ns3:ListaMensagemRetorno></ns3:ConsultarLoteRpsResposta>";
		Map<String, Object> m = MakerProxy.l2sNFSeProcessarRespostaServidor(conector(3548708),
				"<ns2:ConsultarLoteRpsV3Response xmlns:ns2=\"http://homologacao.ginfes.com.br\"><return>" + Util.escapeXMLString(resposta) + "</return></ns2:ConsultarLoteRpsV3Response>");
		assertEquals("Lote não encontrado", m.get("MSG1_MENSAGEM"));
	}

	@Test
	public void certificateData() throws Exception {
		// DOCUMENTO is the CNPJ after the colon in the certificate's CN.
		Map<String, Object> d = MakerProxy.l2sNFSeCertificadoObterDados(conector(4205407));
		assertEquals("11222333000181", d.get("DOCUMENTO"));
		assertEquals("MunicipioABRASF2Dyn", d.get("NFSE_PADRAO"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void barueriFileExchange() throws Exception {
		Conector c = conector(3505708);
		File f = tmp.newFile("rps.txt");
		Files.write(f.toPath(), "1RPS 001\n2RPS 002\n".getBytes("UTF-8"));
		Map<String, Object> env = MakerProxy.l2sNFSeEnviarArquivo(c, "rps.txt", false, f.getAbsolutePath());
		assertEquals(200, env.get("HTTP_STATUS_CODE"));
		String resp = Util.unescapeXMLString((String) env.get("HTTP_RESPOSTA"));
		// Takes the digits of ProtocoloRemessa. If the tag is missing, replaceAll returns the
		// whole text and the listing check fails.
		String protocolo = resp.replaceAll("(?s).*<ProtocoloRemessa>(\\d+)</ProtocoloRemessa>.*", "$1");
		Map<String, Object> lista = MakerProxy.l2sNFSeListarArquivos(c, new Date(), "");
		assertTrue(Util.unescapeXMLString((String) lista.get("HTTP_RESPOSTA")).contains("RET_" + protocolo + "_rps.txt"));
		Map<String, Object> baixa = MakerProxy.l2sNFSeBaixarArquivo(c, "RET_" + protocolo + "_rps.txt");
		// HTTP_RESPOSTA is not unescaped here, so the expected text is escaped to match.
		assertTrue(((String) baixa.get("HTTP_RESPOSTA")).contains("<Sucesso>true</Sucesso>".replace("<", "&lt;").replace(">", "&gt;")));
	}

	@Test
	public void agentAnswersCommands() throws Exception {
		// Binding port 0 and closing the socket yields a free port number for the agent.
		final java.net.ServerSocket probe = new java.net.ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		// The agent runs on a daemon thread, so it cannot keep the JVM alive after the tests. Its
		// exceptions end only that thread.
		Thread t = new Thread(() -> {
			try {
				HttpHandler.init(port);
			} catch (Exception e) {
				// ends with the JVM
			}
		});
		t.setDaemon(true);
		t.start();
		// Gives the agent time to bind before the first request.
		Thread.sleep(500);
		// The reply's "CONECTOR:" text is a handle that later commands pass back as conO.
		String con = get(port, "l2sNFSeInitConector?munIBGE=4205407&ambProducao=false&inscricaoMunicipal=12345&authType=SENHA&authConfig=u&authPassword=s");
		assertTrue(con, con.startsWith("CONECTOR:"));
		String lote = get(port, "l2sNFSeCriarLote?numLote=3&conO=" + URLEncoder.encode(con, "UTF-8"));
		assertTrue(lote, lote.startsWith("LOTE:"));
		// cancel by map: a password connector cancels without a trust store
		Conector c = conector(4205407);
		// The cancel data is sent as JSON, with the number of a note just issued through c.
		String dados = "{\"NFSE_NUMERO\":\"" + emitida(c, lote(c, ++rps)) + "\",\"PROTOCOLO\":\"2\",\"MOTIVO\":\"Erro na emissao\"}";
		String cancel = get(port, "l2sNFSeCancelarNFSeRPS?conO=" + URLEncoder.encode(con, "UTF-8") + "&dadosO=" + URLEncoder.encode(dados, "UTF-8"));
		assertEquals(cancel, Boolean.TRUE, MakerProxy.l2sNFSeProcessarRespostaServidor(c, cancel).get("CANCELAMENTO_SUCESSO"));
		// An unknown command must answer with text naming it.
		String erro = get(port, "l2sNFSeNaoExiste");
		assertTrue(erro, erro.contains("l2sNFSeNaoExiste"));
	}

	private interface Chamada {
		void com(String url) throws Exception;
	}

	/** The request body that chamada sends to a loopback server at path, which answers an empty SOAP body. */
	private static String pedido(String path, Chamada chamada) throws Exception {
		StringBuilder recebido = new StringBuilder();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			recebido.append(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			byte[] r = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body/></soap:Envelope>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		srv.start();
		try {
			chamada.com("http://127.0.0.1:" + srv.getAddress().getPort() + path);
		} finally {
			srv.stop(0);
		}
		return recebido.toString();
	}

	/**
	 * For status 400 and above the error stream is read, so the agent's error text is returned
	 * instead of an exception being thrown.
	 */
	private static String get(int port, String cmd) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + cmd).openConnection();
		InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8").trim();
	}

	static String hoje() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
