// Stand-in for the PagSeguro 2.x Java library: the transaction a notification code refers to.
package br.com.uol.pagseguro.service;

import br.com.uol.pagseguro.domain.Credentials;
import br.com.uol.pagseguro.domain.Transaction;
import br.com.uol.pagseguro.exception.PagSeguroServiceException;

public class NotificationService {
	public static Transaction checkTransaction(Credentials credentials, String notificationCode) throws PagSeguroServiceException {
		return TransactionStore.get(credentials, notificationCode);
	}
}
