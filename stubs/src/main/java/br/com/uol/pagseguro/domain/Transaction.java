// Stand-in for the PagSeguro 2.x Java library: a transaction with its items.
package br.com.uol.pagseguro.domain;

import br.com.uol.pagseguro.enums.PaymentMethodType;
import br.com.uol.pagseguro.enums.TransactionStatus;
import br.com.uol.pagseguro.enums.TransactionType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Transaction extends TransactionSummary {
	private Date lastEventDate;
	private List<Item> items;

	/** a new unpaid transaction for a registered request */
	public Transaction(String code, PaymentRequest request) {
		this.code = code;
		this.reference = request.getReference();
		this.date = new Date();
		this.lastEventDate = this.date;
		this.status = TransactionStatus.WAITING_PAYMENT;
		this.type = TransactionType.PAYMENT;
		this.paymentMethod = new PaymentMethod(PaymentMethodType.NOT_CHOSEN);
		this.items = new ArrayList<Item>(request.getItems());
		this.itemCount = items.size();
		BigDecimal gross = BigDecimal.ZERO;
		for (Item i : items) {
			gross = gross.add(i.getAmount().multiply(BigDecimal.valueOf(i.getQuantity())));
			if (i.getShippingCost() != null) gross = gross.add(i.getShippingCost());
		}
		this.grossAmount = gross.setScale(2);
		this.discountAmount = BigDecimal.ZERO.setScale(2);
		// Fee and discount are fixed at zero here, so net always equals gross, whereas the real
		// service reports its own charges.
		this.feeAmount = BigDecimal.ZERO.setScale(2);
		this.netAmount = this.grossAmount;
	}

	public Date getLastEventDate() { return lastEventDate; }
	public List<Item> getItems() { return items; }
}
