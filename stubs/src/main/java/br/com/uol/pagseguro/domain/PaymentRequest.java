// Stand-in for the PagSeguro 2.x Java library: a checkout request. register() keeps the request
// in the stand-in's memory as an unpaid transaction and answers its checkout link.
package br.com.uol.pagseguro.domain;

import br.com.uol.pagseguro.enums.Currency;
import br.com.uol.pagseguro.enums.ShippingType;
import br.com.uol.pagseguro.exception.PagSeguroServiceException;
import br.com.uol.pagseguro.properties.PagSeguroConfig;
import br.com.uol.pagseguro.service.TransactionStore;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class PaymentRequest {
	private Currency currency;
	private ShippingType shippingType;
	private Sender sender;
	private String reference;
	private String notificationURL;
	private String redirectURL;
	private BigInteger maxUses;
	private BigInteger maxAge;
	private final List<Item> items = new ArrayList<Item>();

	public void setCurrency(Currency currency) { this.currency = currency; }
	public void setShippingType(ShippingType shippingType) { this.shippingType = shippingType; }
	public void setSender(Sender sender) { this.sender = sender; }
	public void setReference(String reference) { this.reference = reference; }
	public void setNotificationURL(String notificationURL) { this.notificationURL = notificationURL; }
	public void setRedirectURL(String redirectURL) { this.redirectURL = redirectURL; }
	public void setMaxUses(BigInteger maxUses) { this.maxUses = maxUses; }
	public void setMaxAge(BigInteger maxAge) { this.maxAge = maxAge; }
	public String getReference() { return reference; }
	public Sender getSender() { return sender; }
	public List<Item> getItems() { return items; }

	public void addItem(String id, String description, Integer quantity, BigDecimal amount, Long weight, BigDecimal shippingCost) {
		items.add(new Item(id, description, quantity, amount, weight, shippingCost));
	}

	public String register(Credentials credentials) throws PagSeguroServiceException {
		if (currency == null) throw new PagSeguroServiceException("currency obrigatorio");
		if (items.isEmpty()) throw new PagSeguroServiceException("a requisicao precisa de ao menos um item");
		if (maxAge != null && maxAge.signum() <= 0) throw new PagSeguroServiceException("maxAge invalido: " + maxAge);
		if (maxUses != null && maxUses.signum() <= 0) throw new PagSeguroServiceException("maxUses invalido: " + maxUses);
		// Unlike the library, whose register posts the request to the PagSeguro web service, the
		// checks above are all this stub does before storing it.
		return PagSeguroConfig.getCheckoutUrl() + TransactionStore.create(credentials, this).getCode();
	}
}
