// Stand-in for the PagSeguro 2.x Java library: the payment method of a transaction.
package br.com.uol.pagseguro.domain;

import br.com.uol.pagseguro.enums.PaymentMethodType;

public class PaymentMethod {
	private final PaymentMethodType type;

	public PaymentMethod(PaymentMethodType type) {
		this.type = type;
	}

	public PaymentMethodType getType() {
		return type;
	}
}
