// Stand-in for the PagSeguro 2.x Java library (not served by any registry): error of a service call.
package br.com.uol.pagseguro.exception;

public class PagSeguroServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PagSeguroServiceException(String message) {
		super(message);
	}
}
