/*
 * Runs a Cielo order through the ecommerce3 MakerProxy: connection, order, buyer data, products,
 * card, authorisation, then capture, query and void by PaymentId. Amounts go in and come back as
 * reais doubles, while cart unit prices are checked in cents. CieloStandin is started once, with
 * paid set, before every test. A connection's fourth call is refused, so the tests keep each
 * connection under that count or test the refusal itself.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import br.com.dorrenex.api.utils.L2Exception;
import stubs.cielo.CieloStandin;

/** The Cielo sale job through cielo/MakerProxy, against the loopback stand-in (stubs.cielo). */
public class CieloJobsTest {

	@BeforeClass
	public static void standin() throws Exception {
		CieloStandin.start();
		CieloStandin.paid = true;
	}

	@Test
	public void orderIsAuthorisedCapturedQueriedAndVoided() throws Exception {
		CieloConexao c = MakerProxy.l2sCieloCriarConexao("M1", "K1", false);
		CieloPedido p = MakerProxy.l2sCieloPedidoNovo(c, "PED-1", 19.99, "LOJA");
		MakerProxy.l2sCieloPedidoDefinirDadosPessoais(p, "123.456.789-09", "Maria", "maria@example.com", null);
		// The unit price 1.13 is expected back as 113 in the cart items.
		MakerProxy.l2sCieloPedidoAdicionarProduto(p, "SKU-1", "Caneta", 1.13, 2);
		MakerProxy.l2sCieloPedidoDefinirCartao(p, MakerProxy.l2sCieloDefinirCartao("Maria", "4111 1111 1111 1111", "12/2099", "123", "visa", false));
		// Authorising with false leaves the sale uncaptured, so CAPTURADO is false and the status
		// code is 1.
		Map<String, Object> a = MakerProxy.l2sCieloPedidoAutorizar(p, false);
		assertEquals(1L, a.get("PAGAMENTO_STATUS_COD"));
		// amounts go out in cents to the nearest cent (19.99 is 1998.999… cents as a double)
		assertEquals(19.99, a.get("VALOR_TOTAL"));
		assertEquals(Boolean.FALSE, a.get("CAPTURADO"));
		// the products of the order are sent with it
		assertEquals("SKU-1", ((Map<?, ?>) ((List<?>) a.get("Cart.Items")).get(0)).get("Sku"));
		assertEquals(113L, ((Map<?, ?>) ((List<?>) a.get("Cart.Items")).get(0)).get("UnitPrice"));
		// This PaymentId is the key for the capture, query and void that follow.
		String id = (String) a.get("Payment.PaymentId");
		assertEquals(2L, MakerProxy.l2sCieloTransacaoCapturar(c, id, 0).get("Status"));
		Map<String, Object> q = MakerProxy.l2sCieloTransacaoConsultar(c, id);
		// The query reports the captured amount back in reais, the same 19.99 as the order.
		assertEquals(19.99, q.get("CAPTURA_VALOR"));
		// A fresh connection for the same merchant and key does the void, since c has already
		// authorised, captured and queried and a connection's fourth call is refused.
		CieloConexao c2 = MakerProxy.l2sCieloCriarConexao("M1", "K1", false);
		assertEquals(10L, MakerProxy.l2sCieloTransacaoCancelamento(c2, id, 0).get("Status"));
	}

	@Test
	public void autoCaptureSetsTheFlagAndABadCardIsRefused() throws Exception {
		CieloConexao c = MakerProxy.l2sCieloCriarConexao("M1", "K1", false);
		CieloPedido p = MakerProxy.l2sCieloPedidoNovo(c, "PED-2", 1.00, "LOJA");
		MakerProxy.l2sCieloPedidoDefinirCartao(p, MakerProxy.l2sCieloDefinirCartao("Maria", "4111111111111111", "12/2099", "123", "visa", false));
		// Authorising with true must report the sale as captured.
		assertEquals(Boolean.TRUE, MakerProxy.l2sCieloPedidoAutorizar(p, true).get("CAPTURADO"));
		CieloPedido r = MakerProxy.l2sCieloPedidoNovo(c, "PED-3", 1.00, "LOJA");
		// This card differs from the accepted one only in its last digit, and its authorisation is
		// expected to come back with status code 3.
		MakerProxy.l2sCieloPedidoDefinirCartao(r, MakerProxy.l2sCieloDefinirCartao("Joao", "4111111111111112", "12/2099", "123", "visa", false));
		assertEquals(3L, MakerProxy.l2sCieloPedidoAutorizar(r, true).get("PAGAMENTO_STATUS_COD"));
	}

	@Test
	public void centsBecomeReaisWithoutLosingACent() {
		// A delta of 0.0 demands exactly the double nearest each value, e.g. 301 must give 3.01
		// with no rounding error.
		for (int cents : new int[] { 1, 2, 11, 301, 99999 })
			assertEquals(cents / 100.0, CieloProxy.getDouble(cents), 0.0);
	}

	@Test
	public void unlicensedConnectionIsRefusedOnItsFourthCall() throws Exception {
		CieloConexao c = MakerProxy.l2sCieloCriarConexao("M1", "K1", false);
		// Three queries for an id that matches no sale still return a map.
		for (int i = 0; i < 3; i++)
			assertNotNull(MakerProxy.l2sCieloTransacaoConsultar(c, "nenhuma"));
		try {
			MakerProxy.l2sCieloTransacaoConsultar(c, "nenhuma");
			fail("demo limit not applied");
		} catch (L2Exception e) {
			// The refusal is an L2Exception whose message contains "demonstra".
			assertTrue(e.getMessage().contains("demonstra"));
		}
	}
}
