// Stand-in for the PagSeguro 2.x Java library: one page of a date search.
package br.com.uol.pagseguro.domain;

import java.util.List;

public class TransactionSearchResult {
	private final List<TransactionSummary> summaries;

	public TransactionSearchResult(List<TransactionSummary> summaries) {
		this.summaries = summaries;
	}

	public List<TransactionSummary> getTransactionSummaries() {
		return summaries;
	}
}
