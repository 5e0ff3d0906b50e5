/*
 * Runs MakerProxy's eSocial and EFD-Reinf operations against ESocialStandin over mutual TLS, with
 * an A1 made in setUp. setUp starts that service, issues a certificate from TestPki valid from a
 * day back for 30 days, and stores it in a temporary PKCS12 file. Tests open connectors on that
 * file through connector(), build events, then assemble, sign and send lots, and read single
 * values from the replies with tag. tearDown stops the loopback HTTPS servers through
 * LoopbackHttps.stopAll.
 */
package br.com.dorrenex.api.esocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.icp.TestPki;
import br.com.dorrenex.api.utils.L2LicenseException;
import stubs.esocial.ESocialStandin;
import stubs.https.LoopbackHttps;

/**
 * eSocial / EFD-Reinf jobs against the loopback stand-in (mutual TLS), with an A1 made here.
 * Runs with @stubs/https/https.args (surefire argLine).
 */
public class ESocialTest {

	/**
	 * Path of the temporary .p12, which is deleted when the JVM exits.
	 */
	static String a1;

	@BeforeClass
	public static void setUp() throws Exception {
		ESocialStandin.start();
		TestPki pki = new TestPki();
		KeyPair k = TestPki.keys();
		X509Certificate c = pki.issue(k, "CN=EMPRESA TESTE LTDA:11222333000181,L=Sao Paulo,ST=SP,O=Teste,C=BR",
				new Date(System.currentTimeMillis() - 86400_000L), new Date(System.currentTimeMillis() + 30 * 86400_000L), null, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("a1", k.getPrivate(), "123456".toCharArray(), new Certificate[] { c });
		File f = File.createTempFile("esocial-a1-", ".p12");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, "123456".toCharArray());
		}
		a1 = f.getPath();
	}

	@AfterClass
	public static void tearDown() {
		LoopbackHttps.stopAll();
	}

	/** Connector of the restricted production (2); trusts the JVM store (stand-in CA) instead of ICPBR. */
	static Object connector(String doc) throws Exception {
		// doc is passed for both of the first two identifiers that l2sESocialInit takes.
		Object con = MakerProxy.l2sESocialInit(2, doc, doc, "A1", a1, "123456");
		ESocialConector.get(con).getCert().setTrustStore(null, null);
		return con;
	}

	static String tag(String xml, String name) {
		int i = xml.indexOf("<" + name + ">");
		// Returns the text of the first element whose opening tag is written exactly as <name>, or
		// null if there is none. For example, with <tpInsc>1</tpInsc>, i points at the "<" and
		// skipping name.length()+2 characters lands on the 1.
		return i < 0 ? null : xml.substring(i + name.length() + 2, xml.indexOf("</" + name + ">", i));
	}

	@Test
	public void eventLotIsSignedSentAndProcessed() throws Exception {
		Object con = connector("11.222.333/0001-81");
		assertEquals("11222333000181", ((Map<?, ?>) MakerProxy.l2sESocialGetCertificateInfos(con)).get("DOCUMENTO"));
		ESocialXMLBuilder ev = MakerProxy.l2sESocialXMLCriarEvento(con, "evtInfoEmpregador", "1", "_S.01.02.00");
		// Each path runs from the event root down, with slashes between levels; the last argument
		// is left null.
		MakerProxy.l2sESocialXMLDefinirValor(ev, "evtInfoEmpregador/ideEvento/tpAmb", "2", null);
		MakerProxy.l2sESocialXMLDefinirValor(ev, "evtInfoEmpregador/ideEmpregador/tpInsc", "1", null);
		MakerProxy.l2sESocialXMLDefinirValor(ev, "evtInfoEmpregador/ideEmpregador/nrInsc", "11222333", null);
		String lote = MakerProxy.l2sESocialXMLMontarLoteEventos(con, 1, ev);
		// a formatted CNPJ (18 characters) is still a CNPJ: tpInsc 1
		assertEquals("1", tag(lote, "tpInsc"));
		// The lot carries an XML signature once it has been assembled.
		assertTrue(lote.contains("<Signature"));

		String envio = MakerProxy.l2sESocialEnviarLoteEventos(con, lote);
		// cdResposta 201 marks the lot as accepted, and its protocoloEnvio is then used for the
		// query.
		assertEquals("201", tag(envio, "cdResposta"));
		String consulta = MakerProxy.l2sESocialConsultarLoteEventos(con, tag(envio, "protocoloEnvio"));
		Map<String, Object> res = MakerProxy.l2sESocialXMLProcessar(consulta);
		assertEquals("201", res.get("ConsultarLoteEventosResponse/ConsultarLoteEventosResult/eSocial/retornoProcessamentoLoteEventos"
				+ "/retornoEventos/evento/retornoEvento/eSocial/retornoEvento/processamento/cdResposta"));

		// the stand-in checks each event's signature: a changed event is refused
		String alterado = lote.replace("<tpAmb>2</tpAmb>", "<tpAmb>1</tpAmb>");
		// The altered lot is sent as it stands, without being signed again, so its signature no
		// longer matches its content.
		consulta = MakerProxy.l2sESocialConsultarLoteEventos(con, tag(MakerProxy.l2sESocialEnviarLoteEventos(con, alterado), "protocoloEnvio"));
		// The refusal appears as cdResposta 401 inside processamento in the query reply.
		assertTrue(consulta, consulta.contains("<processamento><cdResposta>401</cdResposta>"));
	}

	@Test
	public void formattedCpfIsACpf() throws Exception {
		// NULO with a null path and password opens a connector with no certificate, which is still
		// enough to build events and lots.
		Object con = MakerProxy.l2sESocialInit(2, "111.444.777-35", "111.444.777-35", "NULO", null, null);
		ESocialXMLBuilder ev = MakerProxy.l2sESocialXMLCriarEvento(con, "evtInfoEmpregador", "1", "_S.01.02.00");
		// A CPF of 11 digits, even with its dots and dash, gives tpInsc 2.
		assertEquals("2", tag(MakerProxy.l2sESocialXMLMontarLoteEventos(con, 1, ev), "tpInsc"));
	}

	@Test
	public void reinfOneLineEventIsWrappedSignedAndAccepted() throws Exception {
		Object con = connector("11222333000181");
		String r1000 = "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/evtInfoContribuinte/v2_01_02\"><evtInfoContri id=\"ID1112223330000002026010100000000001\">"
				+ "<ideEvento><tpAmb>2</tpAmb></ideEvento><ideContri><tpInsc>1</tpInsc><nrInsc>11222333</nrInsc></ideContri></evtInfoContri></Reinf>";
		// A single event string goes in as the lot; cdStatus 0, cdRetorno 0 and tpEv R1000 are
		// read back from the reply.
		String ret = MakerProxy.l2sEFDReinfEnviarLote(con, r1000);
		assertEquals(ret, "0", tag(ret, "cdStatus"));
		assertEquals("0", tag(ret, "cdRetorno"));
		assertEquals("R1000", tag(ret, "tpEv"));
	}

	@Test
	public void reinfAsyncLotIsQueriedByProtocolAndReceipt() throws Exception {
		Object con = connector("11222333000181");
		String r4010 = "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/evt4010PagtoBeneficiarioPF/v2_01_02\"><evtRetPF id=\"ID1112223330000002026010100000000002\">"
				+ "<ideEvento><perApur>2026-01</perApur></ideEvento><ideContri><tpInsc>1</tpInsc><nrInsc>11222333</nrInsc></ideContri></evtRetPF></Reinf>";
		String prot = tag(MakerProxy.l2sEFDReinfEnviarLote(con, r4010), "protocoloEnvio");
		// This send answers with a protocol starting with "2.", and ConsultaLote on that protocol
		// returns cdResposta 2.
		assertTrue(prot, prot.startsWith("2."));
		assertEquals("2", tag(MakerProxy.l2sEFDReinfConsultasReinf(con, "ConsultaLote", prot), "cdResposta"));
		Map<String, String> filtros = new TreeMap<String, String>();
		filtros.put("perApur", "2026-01");
		// The receipt query takes the event type, inscription type and number, plus perApur as a
		// filter; the TreeMap keeps the filters in key order.
		String recibo = MakerProxy.l2sEFDReinfConsultasReciboEvento(con, "R4010", "1", "11222333", filtros);
		assertEquals(recibo, "0", tag(recibo, "cdRetorno"));
	}

	@Test
	public void productionNeedsALicence() throws Exception {
		try {
			// Environment 1 without a licence throws L2LicenseException, whose message names
			// ESOCIAL-A1.
			MakerProxy.l2sESocialInit(1, "11222333000181", "11222333000181", "A1", a1, "123456");
			fail("ambiente de produção sem licença");
		} catch (L2LicenseException e) {
			assertTrue(e.getMessage().contains("ESOCIAL-A1"));
		}
	}
}
