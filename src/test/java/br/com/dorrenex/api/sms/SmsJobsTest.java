/*
 * Sends SMS through two clients against a loopback server started once on a free port. The
 * server's MESSAGES list records each delivered message, and the server also answers delivery
 * status and received-message queries. The khomp test covers one success and one refused number.
 * The zenvia test covers a send, its status, an invalid number, and a phone reply injected with
 * receive and read back by date range.
 */
package br.com.dorrenex.api.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.https.LoopbackHttps;
import stubs.sms.SmsStandin;

/** Job 8: an SMS through the Khomp box and through Zenvia, each recorded by the stand-in; Zenvia received messages. */
public class SmsJobsTest {

	/**
	 * Base URL of the loopback server, set once before any test runs and used by the khomp test.
	 */
	static String khomp;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which start returns.
		khomp = "http://127.0.0.1:" + SmsStandin.start(0);
	}

	@AfterClass
	public static void tearDown() {
		// Both the SMS server and any HTTPS servers are stopped after the class.
		SmsStandin.stop();
		LoopbackHttps.stopAll();
	}

	@Test
	public void khomp() {
		Map<String, Object> r = br.com.dorrenex.api.sms.khomp.MakerProxy.l2sKhompSMSEnviar(khomp, 7, "071955550100", "Pedido \"42\" saiu", true, 2000);
		assertEquals(Boolean.TRUE, r.get("SUCESSO"));
		assertEquals("071955550100", r.get("DESTINO"));
		// The last recorded message must equal the text sent, quotes included, so the text reaches
		// the box unaltered.
		assertEquals("Pedido \"42\" saiu", SmsStandin.MESSAGES.get(SmsStandin.MESSAGES.size() - 1).get("msg"));
		// refused number: the error is returned, no retries left
		r = br.com.dorrenex.api.sms.khomp.MakerProxy.l2sKhompSMSEnviar(khomp, 8, "abc", "x", true, 0);
		assertEquals(Boolean.FALSE, r.get("SUCESSO"));
		// The error code is returned as text under ERRO_CODE.
		assertEquals("-32602", r.get("ERRO_CODE"));
	}

	@Test
	public void zenvia() throws Exception {
		String r = Zenvia.l2sSMSZenviaEnviarSMS("conta", "senha", "LOJA", "5571955550100", "Seu codigo 1234", null, "z-1", null);
		assertTrue(r.contains("\"statusCode\":\"00\""));
		assertEquals("5571955550100", SmsStandin.MESSAGES.get(SmsStandin.MESSAGES.size() - 1).get("to"));
		assertTrue(Zenvia.l2sSMSZenviaStatusSMS("conta", "senha", "z-1").contains("Delivered"));
		// An invalid destination does not throw; the answer text carries detailCode 013.
		assertTrue(Zenvia.l2sSMSZenviaEnviarSMS("conta", "senha", "LOJA", "nao-e-numero", "x", null, "z-2", null).contains("\"detailCode\":\"013\""));
		// the phone's reply comes back among the received messages of the day
		SmsStandin.receive("5571955550100", "Sim, confirmo");
		Date hoje = new Date();
		// A two-minute window centred on now brings in the reply injected just before.
		List<Map<String, Object>> recebidas = Zenvia.l2sSMSZenviaReceberMensagens("conta", "senha", new Date(hoje.getTime() - 60000), new Date(hoje.getTime() + 60000));
		assertEquals("Sim, confirmo", recebidas.get(recebidas.size() - 1).get("body"));
		// The reply carries the id of the message it answers, z-1, under mtId.
		assertEquals("z-1", recebidas.get(recebidas.size() - 1).get("mtId"));
	}
}
