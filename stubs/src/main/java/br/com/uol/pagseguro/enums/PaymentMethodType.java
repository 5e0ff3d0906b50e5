// Stand-in for the PagSeguro 2.x Java library: payment method types (NOT_CHOSEN until the buyer pays).
package br.com.uol.pagseguro.enums;

public enum PaymentMethodType { NOT_CHOSEN, CREDIT_CARD, BOLETO, ONLINE_TRANSFER, BALANCE }
