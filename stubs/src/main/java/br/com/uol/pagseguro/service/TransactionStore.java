// Stand-in for the PagSeguro payment service (none can be had here): keeps the registered
// requests as unpaid transactions in memory, per account (environment, e-mail, token). The
// notification code of a transaction is its code.
package br.com.uol.pagseguro.service;

import br.com.uol.pagseguro.domain.Credentials;
import br.com.uol.pagseguro.domain.PaymentRequest;
import br.com.uol.pagseguro.domain.Transaction;
import br.com.uol.pagseguro.exception.PagSeguroServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TransactionStore {
	private static final Map<String, Map<String, Transaction>> accounts = new LinkedHashMap<String, Map<String, Transaction>>();

	public static synchronized Transaction create(Credentials credentials, PaymentRequest request) {
		String code = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		Transaction t = new Transaction(code, request);
		transactions(credentials).put(code, t);
		return t;
	}

	static synchronized Transaction get(Credentials credentials, String code) throws PagSeguroServiceException {
		Transaction t = code == null ? null : transactions(credentials).get(code.trim().toUpperCase());
		if (t == null) throw new PagSeguroServiceException("Transacao nao encontrada: " + code);
		return t;
	}

	static synchronized List<Transaction> all(Credentials credentials) {
		return new ArrayList<Transaction>(transactions(credentials).values());
	}

	private static Map<String, Transaction> transactions(Credentials credentials) {
		Map<String, Transaction> m = accounts.get(credentials.getAccount());
		if (m == null) accounts.put(credentials.getAccount(), m = new LinkedHashMap<String, Transaction>());
		return m;
	}
}
