// Stand-in for the PagSeguro 2.x Java library: transaction look-ups by code and by date interval.
package br.com.uol.pagseguro.service;

import br.com.uol.pagseguro.domain.Credentials;
import br.com.uol.pagseguro.domain.Transaction;
import br.com.uol.pagseguro.domain.TransactionSearchResult;
import br.com.uol.pagseguro.domain.TransactionSummary;
import br.com.uol.pagseguro.exception.PagSeguroServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionSearchService {
	public static Transaction searchByCode(Credentials credentials, String code) throws PagSeguroServiceException {
		return TransactionStore.get(credentials, code);
	}

	public static TransactionSearchResult searchByDate(Credentials credentials, Date initialDate, Date finalDate, Integer page, Integer maxPageResults) throws PagSeguroServiceException {
		if (initialDate == null || finalDate == null || finalDate.before(initialDate))
			throw new PagSeguroServiceException("Intervalo de datas invalido");
		List<TransactionSummary> found = new ArrayList<TransactionSummary>();
		// Only transactions registered in this process under the same account key are searched,
		// where the library asks the PagSeguro web service.
		for (Transaction t : TransactionStore.all(credentials))
			if (!t.getDate().before(initialDate) && !t.getDate().after(finalDate)) found.add(t);
		int from = Math.min(found.size(), (page - 1) * maxPageResults);
		return new TransactionSearchResult(found.subList(from, Math.min(found.size(), from + maxPageResults)));
	}
}
