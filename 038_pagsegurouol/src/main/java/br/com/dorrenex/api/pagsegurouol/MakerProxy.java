package br.com.dorrenex.api.pagsegurouol;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.uol.pagseguro.domain.AccountCredentials;
import br.com.uol.pagseguro.domain.PaymentRequest;
import br.com.uol.pagseguro.domain.Sender;
import br.com.uol.pagseguro.domain.Transaction;
import br.com.uol.pagseguro.domain.TransactionSearchResult;
import br.com.uol.pagseguro.domain.TransactionSummary;
import br.com.uol.pagseguro.enums.Currency;
import br.com.uol.pagseguro.enums.ShippingType;
import br.com.uol.pagseguro.exception.PagSeguroServiceException;
import br.com.uol.pagseguro.properties.PagSeguroConfig;
import br.com.uol.pagseguro.service.NotificationService;
import br.com.uol.pagseguro.service.TransactionSearchService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {

	public static PaymentRequest newPaymentRequest(String paymentRef, String bName, String bEmail) {
		// The request is fixed to BRL with no shipping type. Items and URLs are added afterwards
		// through the other helpers.
		PaymentRequest paymentRequest = new PaymentRequest();

	    paymentRequest.setCurrency(Currency.BRL);
	    paymentRequest.setShippingType(ShippingType.NOT_SPECIFIED);

	    Sender buyer = new Sender();
	    buyer.setName(bName);
	    buyer.setEmail(bEmail);
	    paymentRequest.setSender(buyer);

	    paymentRequest.setReference(paymentRef);
	    
	    return paymentRequest;
	}

	// Without a sandbox token the production environment is used
	private static final AccountCredentials getAuthentication(String uEMail, String uToken, String uTokenSandbox) throws PagSeguroServiceException {
		// This sets the PagSeguro environment for the whole process, so each call switches every
		// later request to production or sandbox. It must run before the service call that uses
		// the returned credentials. A null or blank sandbox token selects production.
		boolean production = (uTokenSandbox == null  ||  uTokenSandbox.trim().equals(""));
		if (production) {
			PagSeguroConfig.setProductionEnvironment();
			return new AccountCredentials(uEMail, uToken);
		}
		else {
			PagSeguroConfig.setSandboxEnvironment();
			return new AccountCredentials(uEMail, uToken, uTokenSandbox);
		}
		
	}
	
	
	public static void addItem(Object pRequestO, String iID, String iDESC, int iQuantidade, Double iValorUnitario, Long iPesoUnitario, Double iValorFrete) throws L2LicenseException {
		// pRequestO must be the PaymentRequest built by newPaymentRequest, otherwise the cast
		// throws ClassCastException. Both amounts must be non-null, because toCurrency unboxes
		// them.
		PaymentRequest paymentRequest = PagSeguroUolUtils.getRequest(pRequestO);
		paymentRequest.addItem(iID,iDESC, iQuantidade, PagSeguroUolUtils.toCurrency(iValorUnitario), iPesoUnitario, PagSeguroUolUtils.toCurrency(iValorFrete));
	}

	public static void setURLs(PaymentRequest paymentRequest, String notificationURL, String redirectURL) {
		// A URL is set only when it holds non-blank text, so null or blank leaves the request's
		// existing value unchanged.
		if (PagSeguroUolUtils.hasText(notificationURL)) paymentRequest.setNotificationURL(notificationURL);
		if (PagSeguroUolUtils.hasText(redirectURL))     paymentRequest.setRedirectURL(redirectURL);
	}

	public static void setPaymentExpiration(PaymentRequest paymentRequest, int maxUses, java.util.Date dateExpiration) {
		// A maxUses of zero or less leaves the limit unset.
		if (maxUses>0)  paymentRequest.setMaxUses(BigInteger.valueOf(maxUses));
		// The age is counted in seconds from the moment of this call, not from registration. Any
		// delay before register therefore shortens the real window.
		if (dateExpiration!=null)  paymentRequest.setMaxAge(PagSeguroUolUtils.convertToAge(dateExpiration));
	}

	/** 
	 * Request "payment link" URL * 
	 * @param pRequestO  Payment request built with newPaymentRequest. 
	 * @param uEMail Valid Pagseguro Credential (EMail)
	 * @param uToken Pagseguro Credential Token.
	 * @param uTokenSandbox Sandbox token; when empty the production environment is used.
	 * @return String with a payment Link (valid for that session only)
	 * @throws PagSeguroServiceException
	 */
	public static String getRequestURL(Object pRequestO, String uEMail, String uToken, String uTokenSandbox) throws PagSeguroServiceException {
		// Credentials are resolved first so the global environment is already switched when
		// register runs.
		AccountCredentials authentication = getAuthentication(uEMail,uToken,uTokenSandbox);
		PaymentRequest paymentRequest = PagSeguroUolUtils.getRequest(pRequestO);
		try {
		    return paymentRequest.register(authentication);
		} catch (PagSeguroServiceException serviceException) {
		    throw serviceException;
		}
	}
	
	
	/** 
	 * Obtém transacção por código de notificação * 
	 * @param notificationCode  NotificationCode obtido via post. 
	 * @param uEMail Valid Pagseguro Credential (EMail)
	 * @param uToken Pagseguro Credential Token.
	 * @return TreeMap contendo a comunicação<br>
	 * SUCESSO: indica se retornou com sucesso (boolean)<br>
	 * ERRO_DESCRICAO: descrição de erro (String).<br> 
	 * @throws PagSeguroServiceException
	 * NOTE: In case of an error, this method will always return an error message and cancel.
	 */
	public static Map<String, Object> getTransactionByNotification(String notificationCode, String uEMail, String uToken, String uTokenSandbox) throws PagSeguroServiceException {
		 // Keys come out in alphabetical order. ERRO_DESCRICAO is present only when SUCESSO is
		 // false.
		 Map<String, Object> tMap = new TreeMap<String, Object>();
		 AccountCredentials authentication = getAuthentication(uEMail,uToken,uTokenSandbox);
	     try {
	       // Looks up the transaction for this notification
	       Transaction transaction = NotificationService.checkTransaction(authentication, notificationCode);
	       PagSeguroUolUtils.encodeTransaction(transaction,tMap);
	       tMap.put("SUCESSO",true);
	       return tMap;
	     } catch (PagSeguroServiceException serviceException) {
		       tMap.put("SUCESSO",false);
		       tMap.put("ERRO_DESCRICAO", serviceException.getMessage());
	           serviceException.printStackTrace();
	       return tMap;
	     }
	}

	/** 
	 * Obtém transacção por código de transação * 
	 * @param transactionCode  Código da transação provavel, obtida por notificação (notificationCode) 
	 * @param uEMail Valid Pagseguro Credential (EMail)
	 * @param uToken Pagseguro Credential Token.
	 * @return TreeMap contendo a comunicação<br>
	 * SUCESSO: indica se retornou com sucesso (boolean)<br>
	 * ERRO_DESCRICAO: descrição de erro (String).<br> 
	 * @throws PagSeguroServiceException
	 * NOTE: In case of an error, this method will always return an error message and cancel.
	 */
	public static Map<String, Object> getTransactionByCode(String transactionCode,  String uEMail, String uToken, String uTokenSandbox) throws PagSeguroServiceException {
		 Map<String, Object> tMap = new TreeMap<String, Object>();
		 AccountCredentials authentication = getAuthentication(uEMail,uToken,uTokenSandbox);
	     try {
	    	 Transaction transaction = TransactionSearchService.searchByCode(authentication, transactionCode);
	       PagSeguroUolUtils.encodeTransaction(transaction,tMap);
	       tMap.put("SUCESSO",true);
	       return tMap;
	     } catch (PagSeguroServiceException serviceException) {
		       tMap.put("SUCESSO",false);
		       tMap.put("ERRO_DESCRICAO", serviceException.getMessage());
	           serviceException.printStackTrace();
	       return tMap;
	     }

	}
	
	/** 
	 * Obtém notificações de transações por intervalos de tempo.
	 * @param initialDate  Data Inicio 
	 * @param finalDate Data Final 
	 * @param uEMail Valid Pagseguro Credential (EMail)
	 * @param uToken Pagseguro Credential Token.
	 * @return TreeMap contendo a comunicação<br>
	 * SUCESSO: indica se retornou com sucesso (boolean)<br>
	 * TRANSACOES: resultado da tabela (ArrayList<TreeMap<String,Object>>).<br> 
	 * ERRO_DESCRICAO: descrição de erro (String).<br> 
	 * @throws PagSeguroServiceException
	 * NOTE: In case of an error, this method will always return an error message and cancel.
	 */
	public static Map<String, Object> geNotificationsByTimeInterval(Date initialDate, Date finalDate, String uEMail, String uToken, String uTokenSandbox) throws PagSeguroServiceException {
		 Map<String, Object> result = new TreeMap<String, Object>();
		 AccountCredentials credentials  = getAuthentication(uEMail,uToken,uTokenSandbox);
	     try {
		 		// Only the first page of up to 100 summaries is fetched. Transactions beyond that
		 		// in the interval are not returned.
		 		int pageNumber = 1;
		 		int resultsPerPage = 100;
		 		// Both bounds go through DateUtils.fixTimezone before the search, so callers pass
		 		// the dates as they have them.
		 		initialDate = DateUtils.fixTimezone(initialDate);
		 		finalDate = DateUtils.fixTimezone(finalDate);
	       TransactionSearchResult transactions = TransactionSearchService.searchByDate(credentials, initialDate, finalDate, pageNumber, resultsPerPage);
	       List<TransactionSummary> summaries = transactions.getTransactionSummaries();
	       List<Map<String, Object>> transacoes = new ArrayList<Map<String, Object>>();
	       for (TransactionSummary transaction : summaries) {
	    	 Map<String, Object> tMap = new TreeMap<String, Object>();
	    	 PagSeguroUolUtils.encodeTransactionSummary(transaction,tMap);
	    	 transacoes.add(tMap);
	      }
	      result.put("TRANSACOES", transacoes);
	      result.put("SUCESSO",true);
	      return result;
	     } catch (PagSeguroServiceException serviceException) {
	   	       result.put("SUCESSO",false);
	   	       result.put("ERRO_DESCRICAO", serviceException.getMessage());
	   	       serviceException.printStackTrace();
	       return result;
	     }

	}
	
	public static String getRequestURL(Object pRequestO, String uEMail, String uToken) throws PagSeguroServiceException  {
		// With a null sandbox token the production environment is used.
		return getRequestURL(pRequestO,uEMail, uToken, null);
		
	}
	
	public static Map<String, Object> geNotificationsByTimeInterval(Date initialDate, Date finalDate, String uEMail, String uToken) throws PagSeguroServiceException  {
		// With a null sandbox token the production environment is used.
		return geNotificationsByTimeInterval(initialDate, finalDate, uEMail, uToken,null);
	}
	
	public static Map<String, Object> getTransactionByCode(String transactionCode,  String uEMail, String uToken) throws PagSeguroServiceException {
		// With a null sandbox token the production environment is used.
		return getTransactionByCode(transactionCode,uEMail, uToken,null);
	}
	
}
