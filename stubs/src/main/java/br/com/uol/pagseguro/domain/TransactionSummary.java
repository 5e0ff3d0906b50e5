// Stand-in for the PagSeguro 2.x Java library: a transaction as listed by a date search.
package br.com.uol.pagseguro.domain;

import br.com.uol.pagseguro.enums.TransactionStatus;
import br.com.uol.pagseguro.enums.TransactionType;

import java.math.BigDecimal;
import java.util.Date;

public class TransactionSummary {
	protected String code;
	protected String reference;
	protected Date date;
	protected TransactionStatus status;
	protected BigDecimal grossAmount;
	protected BigDecimal netAmount;
	protected BigDecimal feeAmount;
	protected BigDecimal discountAmount;
	protected PaymentMethod paymentMethod;
	protected TransactionType type;
	protected Integer itemCount;

	public String getCode() { return code; }
	public String getReference() { return reference; }
	public Date getDate() { return date; }
	public TransactionStatus getStatus() { return status; }
	public BigDecimal getGrossAmount() { return grossAmount; }
	public BigDecimal getNetAmount() { return netAmount; }
	public BigDecimal getFeeAmount() { return feeAmount; }
	public BigDecimal getDiscountAmount() { return discountAmount; }
	public PaymentMethod getPaymentMethod() { return paymentMethod; }
	public TransactionType getType() { return type; }
	public Integer getItemCount() { return itemCount; }
}
