/*
 * Helpers behind MakerProxy: they cast the opaque request object, turn Double prices into
 * two-decimal BigDecimal amounts, turn an expiry date into seconds from now, and copy PagSeguro
 * transactions and summaries into TreeMaps with Portuguese keys. Amount conversion and both
 * encoders call Authorization.hasAuth with the two constants below. When it returns false, amounts
 * above 5 either throw L2LicenseException or are replaced by capped values and placeholder text.
 * The maps are filled in place, so callers add their own result keys afterwards.
 */
package br.com.dorrenex.api.pagsegurouol;

import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.v1.Authorization;
import br.com.uol.pagseguro.domain.Item;
import br.com.uol.pagseguro.domain.PaymentRequest;
import br.com.uol.pagseguro.domain.Transaction;
import br.com.uol.pagseguro.domain.TransactionSummary;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class PagSeguroUolUtils {

	/**
	 * Both constants go together into every Authorization.hasAuth call here, and the resource name
	 * is also the message of the thrown L2LicenseException.
	 */
	private static final String COMPILATION_DATE = "2016-06-28";
	private static final String API_RESOURCE_NAME = "PAGSEGURO";
	
	// Convert a given date to how many seconds it is away from current timestamp
	public static BigInteger convertToAge(Date futureDate) {
		Date now = new Date();
		// Integer division drops the fraction: a date 90.9 seconds ahead gives 90, and a date
		// already past gives a negative age.
		long seconds = (futureDate.getTime() - now.getTime()) / 1000;
		return BigInteger.valueOf(seconds);
	}

	// Returns true when the value holds non-blank text
	public static boolean hasText(String value) {
		return value!= null && !value.trim().equals("");
	}
	
	public static PaymentRequest getRequest(Object pRequestO) {
	  // Any object that is not a PaymentRequest causes a ClassCastException here; null passes
	  // through as null.
	  return (PaymentRequest)pRequestO;
    }
	
	public static BigDecimal toCurrency(Double value) throws L2LicenseException {
		// The amount test runs first, so values of 5 or less never call hasAuth; a null value
		// fails on unboxing before any check.
		if ((value>5) && !Authorization.hasAuth(API_RESOURCE_NAME, COMPILATION_DATE))  {
    		throw new L2LicenseException(API_RESOURCE_NAME);
    	}	
		// The BigDecimal keeps the double's exact binary value: 2.675 is stored slightly below
		// 2.675 and rounds to 2.67, while an exact tie such as 0.125 rounds half-even to 0.12.
		BigDecimal bigValue = new BigDecimal(value);
		return bigValue.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}
	
	public static void encodeTransaction(Transaction transaction, Map<String, Object> tMap) {
		// The flag is computed once and used for both the item maps and the top-level map; the
		// gross amount is read only when hasAuth returns false.
		boolean _isTrial = !Authorization.hasAuth(API_RESOURCE_NAME, COMPILATION_DATE)  && (transaction.getGrossAmount().doubleValue()>5);
		tMap.put("CODIGO", transaction.getCode()); // CASE versão demo	
		tMap.put("REFERENCIA", transaction.getReference());
		tMap.put("DATA_CODIGO", transaction.getDate());
		tMap.put("SITUACAO", transaction.getStatus().name());
		tMap.put("VALOR_BRUTO", transaction.getGrossAmount()); // CASE versão demo
		tMap.put("VALOR_LIQUIDO", transaction.getNetAmount()); // CASE versão demo
		tMap.put("VALOR_TAXAS", transaction.getFeeAmount()); // CASE versão demo
		tMap.put("VALOR_DESCONTO", transaction.getDiscountAmount());
		tMap.put("FORMA_PAGAMENTO", transaction.getPaymentMethod().getType().name());
		tMap.put("DATA_ULTIMO_EVENTO", transaction.getLastEventDate());
		tMap.put("TIPO_TRANSACAO", transaction.getType().name());
		tMap.put("NUM_ITENS", transaction.getItemCount());
		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		for (Item item : transaction.getItems()) {
			Map<String, Object> itemMap = new TreeMap<String, Object>();
			itemMap.put("CODIGO", item.getId());
			itemMap.put("DESCRICAO", item.getDescription());;
			itemMap.put("QUANTIDADE", item.getQuantity());
			itemMap.put("VALOR_UNITARIO", item.getAmount()); // CASE versão demo
			itemMap.put("PESO_UNITARIO", item.getWeight());
			itemMap.put("CUSTO_FRETE", item.getShippingCost());			
			itemMap.put("PESO_UNITARIO", item.getWeight());
			// Overrides replace the BigDecimal values with Double values capped at 9.99, so 25.00
			// becomes 9.99 while 3.00 stays 3.0.
			if (_isTrial) {
				itemMap.put("CODIGO", "Versão de demonstração");
				itemMap.put("OBSERVACAO", "Versão de avaliação: Valores alterados, não pode ser usado em produção. Teste com valores abaixo de R$ 10,00.");
				if (item.getAmount()!=null) itemMap.put("VALOR_UNITARIO", Math.min(item.getAmount().doubleValue(), 9.99));
				if (item.getShippingCost()!=null) itemMap.put("CUSTO_FRETE", Math.min(item.getShippingCost().doubleValue(), 9.99));
			}
			itens.add(itemMap);
		}	
		tMap.put("ITENS", itens);
		// This runs after all the earlier puts, so these values overwrite the ones already stored;
		// gross is always capped, while net and fee are capped only when present.
		if (_isTrial) {
			tMap.put("CODIGO", "Versão de demonstração: **REMOVIDO**");
			tMap.put("OBSERVACAO", "Versão de demonstração: Valores alterados, não pode ser usado em produção. Teste com valores abaixo de R$ 10,00.");
			tMap.put("VALOR_BRUTO", Math.min(transaction.getGrossAmount().doubleValue(), 9.99));
			if (transaction.getNetAmount()!=null) tMap.put("VALOR_LIQUIDO", Math.min(transaction.getNetAmount().doubleValue(), 9.99));
			if (transaction.getFeeAmount()!=null) tMap.put("VALOR_TAXAS", Math.min(transaction.getFeeAmount().doubleValue(), 9.99));
		}
	}

	public static void encodeTransactionSummary(TransactionSummary transaction, Map<String, Object> tMap) {
		tMap.put("CODIGO", transaction.getCode()); // CASE versão demo	
		tMap.put("REFERENCIA", transaction.getReference());
		tMap.put("DATA_CODIGO", transaction.getDate());
		tMap.put("SITUACAO", transaction.getStatus().name());
		tMap.put("VALOR_BRUTO", transaction.getGrossAmount()); // CASE versão demo
		tMap.put("VALOR_LIQUIDO", transaction.getNetAmount()); // CASE versão demo
		tMap.put("VALOR_TAXAS", transaction.getFeeAmount());
		tMap.put("VALOR_DESCONTO", transaction.getDiscountAmount());
		tMap.put("FORMA_PAGAMENTO", transaction.getPaymentMethod().getType().name());	
		tMap.put("NUM_ITENS", transaction.getItemCount());
		tMap.put("TIPO_TRANSACAO", transaction.getType().name());
		// Unlike encodeTransaction, this branch caps only the gross and net amounts, and fees keep
		// their original value.
		if (!Authorization.hasAuth(API_RESOURCE_NAME, COMPILATION_DATE)  && (transaction.getGrossAmount().doubleValue()>5) ) {
			tMap.put("CODIGO", "** Versão de demonstração **"); 
			tMap.put("OBSERVACAO","** Versão de demonstração ** Teste com valores abaixo de R$ 10,00.");
			tMap.put("VALOR_BRUTO", Math.min(transaction.getGrossAmount().doubleValue(), 9.99));
			tMap.put("VALOR_LIQUIDO", Math.min(transaction.getNetAmount().doubleValue(), 9.99));
		}
	}

}
