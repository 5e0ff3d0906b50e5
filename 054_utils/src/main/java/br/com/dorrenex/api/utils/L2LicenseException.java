/*
 * The message names the resource. Non-blank restrictions follow after ". ", and blank or null
 * restrictions add nothing.
 */
package br.com.dorrenex.api.utils;

/**
 * Recurso sem licença válida (agentes: HTTP 403).
 */
public class L2LicenseException extends L2Exception {

	private static final long serialVersionUID = 1L;

	public L2LicenseException(String recurso) {
		this(recurso, null);
	}

	public L2LicenseException(String recurso, String restricoes) {
		super("Licença não encontrada ou expirada para o recurso: " + recurso
				+ (restricoes == null || restricoes.trim().isEmpty() ? "" : ". " + restricoes));
	}
}
