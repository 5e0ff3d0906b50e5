// Stand-in for the PagSeguro 2.x Java library: transaction states. The stand-in leaves every
// transaction unpaid (WAITING_PAYMENT).
package br.com.uol.pagseguro.enums;

public enum TransactionStatus { WAITING_PAYMENT, IN_ANALYSIS, PAID, AVAILABLE, IN_DISPUTE, REFUNDED, CANCELLED }
