// Stand-in for the PagSeguro 2.x Java library: transaction types.
package br.com.uol.pagseguro.enums;

public enum TransactionType { PAYMENT }
