// Stand-in for the PagSeguro 2.x Java library: currencies.
package br.com.uol.pagseguro.enums;

public enum Currency { BRL }
