// Stand-in for the PagSeguro 2.x Java library: one item of a payment request or transaction.
package br.com.uol.pagseguro.domain;

import java.math.BigDecimal;

public class Item {
	private final String id;
	private final String description;
	private final Integer quantity;
	private final BigDecimal amount;
	private final Long weight;
	private final BigDecimal shippingCost;

	public Item(String id, String description, Integer quantity, BigDecimal amount, Long weight, BigDecimal shippingCost) {
		this.id = id;
		this.description = description;
		this.quantity = quantity;
		this.amount = amount;
		this.weight = weight;
		this.shippingCost = shippingCost;
	}

	public String getId() { return id; }
	public String getDescription() { return description; }
	public Integer getQuantity() { return quantity; }
	public BigDecimal getAmount() { return amount; }
	public Long getWeight() { return weight; }
	public BigDecimal getShippingCost() { return shippingCost; }
}
