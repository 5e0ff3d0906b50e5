package br.com.dorrenex.api.utils;

/**
 * Erro de negócio da API: a mensagem é mostrada ao usuário (agentes: HTTP 400).
 */
public class L2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public L2Exception(String message) {
		super(message);
	}

	public L2Exception(Throwable cause) {
		super(cause != null && cause.getMessage() != null ? cause.getMessage() : String.valueOf(cause), cause);
	}
}
