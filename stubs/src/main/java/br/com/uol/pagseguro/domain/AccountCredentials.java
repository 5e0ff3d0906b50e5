// Stand-in for the PagSeguro 2.x Java library: seller e-mail and token (production or sandbox).
package br.com.uol.pagseguro.domain;

import br.com.uol.pagseguro.exception.PagSeguroServiceException;
import br.com.uol.pagseguro.properties.PagSeguroConfig;

public class AccountCredentials extends Credentials {
	private final String email;
	private final String token;

	public AccountCredentials(String email, String productionToken) throws PagSeguroServiceException {
		this(email, productionToken, null);
	}

	public AccountCredentials(String email, String productionToken, String sandboxToken) throws PagSeguroServiceException {
		this.email = email;
		this.token = PagSeguroConfig.isSandbox() ? sandboxToken : productionToken;
		if (email == null || email.trim().isEmpty() || token == null || token.trim().isEmpty())
			throw new PagSeguroServiceException("Credenciais invalidas: e-mail e token obrigatorios");
	}

	@Override
	public String getAccount() {
		return (PagSeguroConfig.isSandbox() ? "sandbox:" : "production:") + email + ":" + token;
	}
}
