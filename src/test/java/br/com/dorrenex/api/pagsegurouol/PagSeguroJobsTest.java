/*
 * Runs the checkout flow through MakerProxy. It builds a payment request with one item, gets the
 * checkout link and takes the code from it, then looks that transaction up by code, by
 * notification and by time interval, and checks that another account cannot see it. A second case
 * checks that an unlicensed item above the price limit is refused.
 */
package br.com.dorrenex.api.pagsegurouol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.uol.pagseguro.domain.PaymentRequest;

/** The PagSeguro checkout job through pagsegurouol/MakerProxy, on the 2.x library stand-in. */
public class PagSeguroJobsTest {

	@Test
	public void checkoutLinkThenTransactionByCodeNotificationAndInterval() throws Exception {
		PaymentRequest r = MakerProxy.newPaymentRequest("PED-9", "Maria", "maria@example.com");
		// Two units at 1.50 plus the last argument 0.50 give the gross value 3.5 asserted below.
		MakerProxy.addItem(r, "SKU-1", "Caneta", 2, 1.50, 10L, 0.50);
		String link = MakerProxy.getRequestURL(r, "loja@example.com", "TK", "TKS");
		// The transaction code is everything after the first code= in the link.
		String code = link.substring(link.indexOf("code=") + 5);
		Map<String, Object> t = MakerProxy.getTransactionByCode(code, "loja@example.com", "TK", "TKS");
		assertEquals(true, t.get("SUCESSO"));
		assertEquals("PED-9", t.get("REFERENCIA"));
		assertEquals("WAITING_PAYMENT", t.get("SITUACAO"));
		assertEquals(3.5, ((Number) t.get("VALOR_BRUTO")).doubleValue(), 0.0);
		assertEquals(code, MakerProxy.getTransactionByNotification(code, "loja@example.com", "TK", "TKS").get("CODIGO"));
		// The interval runs from the epoch to a day ahead, so a transaction made in this run falls
		// inside it.
		Map<String, Object> l = MakerProxy.geNotificationsByTimeInterval(new Date(0), new Date(System.currentTimeMillis() + 86400000L), "loja@example.com", "TK", "TKS");
		assertTrue(((List<?>) l.get("TRANSACOES")).size() >= 1);
		// another account (production, same e-mail) does not see it
		assertEquals(false, MakerProxy.getTransactionByCode(code, "loja@example.com", "TK").get("SUCESSO"));
	}

	@Test(expected = L2LicenseException.class)
	public void unlicensedItemOverFiveReaisIsRefused() throws Exception {
		// An item of 12.00 is over the unlicensed limit, so addItem itself throws
		// L2LicenseException.
		MakerProxy.addItem(MakerProxy.newPaymentRequest("PED-10", "Maria", "m@example.com"), "SKU", "Caderno", 1, 12.0, 1L, 0.0);
	}
}
