// Stand-in for the PagSeguro 2.x Java library: credentials of a service call.
package br.com.uol.pagseguro.domain;

public abstract class Credentials {
	/** the key the stand-in keeps this account's data under */
	public abstract String getAccount();
}
