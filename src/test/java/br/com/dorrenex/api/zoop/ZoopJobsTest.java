/*
 * Runs the marketplace calls of the zoop MakerProxy against a loopback server started once. Each
 * test uses its own marketplace id, so records and events do not mix. A transaction map from
 * l2sZoopTransacaoCriar is given a payment method, and optionally a split rule, then sent with
 * l2sZoopTransacaoExecutar. The result holds the request body under _REQUISICAO, which the tests
 * decode to check what went out.
 */
package br.com.dorrenex.api.zoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.utils.JsonUtils;
import stubs.zoop.ZoopStandin;

/** The Zoop marketplace jobs through zoop/MakerProxy, against the loopback stand-in (stubs.zoop). */
public class ZoopJobsTest {

	@BeforeClass
	public static void standin() throws Exception {
		ZoopStandin.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boletoWithSplitRuleIsSentInCentsAndItsEventRead() throws Exception {
		// A connection with a key and a marketplace id. Events are later read back for this
		// marketplace id.
		Object z = MakerProxy.l2sZoopConexaoCriar("zpk_test_k1", "MPT1");
		Map<String, Object> buyer = new TreeMap<>();
		buyer.put("first_name", "Maria");
		buyer.put("taxpayer_id", "123.456.789-09");
		String buyerId = (String) MakerProxy.l2sZoopCompradorCadastrar(z, buyer).get("COMPRADOR_ID");
		// A lookup by the bare digits finds the buyer that was registered with a masked taxpayer
		// id.
		assertEquals(buyerId, MakerProxy.l2sZoopCompradorObterPorDoc(z, "12345678909").get("COMPRADOR_ID"));
		// The amount is in currency units: 0.05 must be sent as 5, in cents.
		Map<String, Object> t = MakerProxy.l2sZoopTransacaoCriar(z, buyerId, 0.05, "Pedido", "LOJA", "REF-T1", "seller1", new TreeMap<>());
		MakerProxy.l2sZoopTransacaoDefinirBoleto(t, new Date(), "Instrucao");
		// Added to the transaction map before execution, so the split travels in the same request.
		// Its 0.02 comes out as amount 2.
		MakerProxy.l2sZoopTransacaoSplitCriar(z, t, "seller1", true, false, 0, 0.02);
		Map<String, Object> r = MakerProxy.l2sZoopTransacaoExecutar(z, t);
		Map<String, Object> sent = new TreeMap<>();
		JsonUtils.jsonToMap((String) r.get("_REQUISICAO"), sent);
		// Amounts are decoded as text, so the expected values are strings.
		assertEquals("5", sent.get("amount"));
		assertEquals("2", ((Map<String, Object>) ((List<?>) sent.get("split_rules")).get(0)).get("amount"));
		assertTrue(r.get("BOLETO_CODIGO_BARRAS") != null);
		assertEquals("pending", MakerProxy.l2sZoopTransacaoObterPorID(z, (String) r.get("TRANSACAO_ID")).get("SITUACAO"));
		List<Map<String, Object>> events = ZoopStandin.events("MPT1");
		// The last event recorded for this marketplace is turned into a webhook POST body and read
		// back to the same transaction id.
		String hook = JsonUtils.toJson(events.get(events.size() - 1));
		Map<String, Object> e = MakerProxy.l2sZoopWebhooksObterEvento(z, "", stubs.host.HostRequest.post(hook));
		assertEquals(r.get("TRANSACAO_ID"), e.get("TRANSACAO_ID"));
	}

	@Test
	public void splitRulesAreCreatedListedAndDeleted() throws Exception {
		Object z = MakerProxy.l2sZoopConexaoCriar("zpk_test_k1", "MPT2");
		Map<String, Object> t = MakerProxy.l2sZoopTransacaoCriar(z, "b1", 5.0, "Pedido", "LOJA", "REF-T2", "seller1", new TreeMap<>());
		MakerProxy.l2sZoopTransacaoDefinirCartaoCredito(t, "MARIA", "4111111111111111", 30, 12, "123", 1, false, false);
		String id = (String) MakerProxy.l2sZoopTransacaoExecutar(z, t).get("TRANSACAO_ID");
		// Here the split is added by transaction id after execution, as its own call, and its
		// DIVISAO_ID is kept for the delete.
		String rule = (String) MakerProxy.l2sZoopTransacaoSplitCriar(z, id, "seller1", false, true, 10.5, 0).get("DIVISAO_ID");
		assertEquals(1, ((List<?>) MakerProxy.l2sZoopTransacaoSplitListar(z, id).get("DIVISOES")).size());
		assertEquals(true, MakerProxy.l2sZoopTransacaoSplitDeletar(z, id, rule).get("SUCESSO"));
		// The list goes from one split to none, so the delete removed the split on the server.
		assertEquals(0, ((List<?>) MakerProxy.l2sZoopTransacaoSplitListar(z, id).get("DIVISOES")).size());
	}

	@Test
	public void transactionGivenAsJsonTextGetsItsCardAndBoleto() throws Exception {
		Object z = MakerProxy.l2sZoopConexaoCriar("zpk_test_k1", "MPT3");
		// The transaction is passed as JSON text, and the payment setters accept it and return a
		// map.
		String t = JsonUtils.toJson(MakerProxy.l2sZoopTransacaoCriar(z, "b1", 5.0, "Pedido", "LOJA", "REF-T3", "seller1", new TreeMap<>()));
		Map<String, Object> cartao = MakerProxy.l2sZoopTransacaoDefinirCartaoCredito(t, "MARIA", "4111111111111111", 30, 12, "123", 1, false, false);
		Map<String, Object> sent = new TreeMap<>();
		JsonUtils.jsonToMap((String) MakerProxy.l2sZoopTransacaoExecutar(z, cartao).get("_REQUISICAO"), sent);
		assertEquals("credit", sent.get("payment_type"));
		// t is a String, so the earlier card call could not change it. The boleto is set on the
		// original transaction, without the card.
		Map<String, Object> boleto = MakerProxy.l2sZoopTransacaoDefinirBoleto(t, new Date(), "Instrucao");
		assertTrue(MakerProxy.l2sZoopTransacaoExecutar(z, boleto).get("BOLETO_CODIGO_BARRAS") != null);
	}
}
