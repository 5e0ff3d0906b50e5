// Stand-in for the PagSeguro 2.x Java library: shipping types.
package br.com.uol.pagseguro.enums;

public enum ShippingType { PAC, SEDEX, NOT_SPECIFIED }
