/*
 * Builds the request body for a sale as nested sorted maps. dadosPedido is the root, and
 * dadosPayment, plus dadosCustomer once a customer field is set, are put into it by reference, so
 * setters called after construction still change what is sent. getDados finishes the body by
 * setting Autenticate and rebuilding Cart from the added products, then returns the root map,
 * which CieloConexao.autorizar sends.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CieloPedido {

	private CieloConexao conexao;
	private List<CieloProduto> produtos = new ArrayList<>();
	private Map<String, Object> dadosPedido = new TreeMap<>();
	private Map<String, Object> dadosPayment = new TreeMap<>();
	private Map<String, Object> dadosCustomer = null;

	
	public CieloPedido(CieloConexao conexao, String MerchantOrderId, double valorTotal, String Payment_SoftDescriptor) throws L2Exception {
		this.conexao = conexao;
		
		checkLimit(Payment_SoftDescriptor, 13, "SoftDescriptor - Texto impresso na fatura bancaria comprador.");
		checkLimit(MerchantOrderId, 50, "MerchantOrderId - Numero de identificação do Pedido.");
		
		dadosPedido.put("MerchantOrderId", MerchantOrderId);
		dadosPedido.put("Payment", dadosPayment);
		
		// Defaults to a credit-card payment in one installment; setBoleto and setParcelas
		// overwrite these keys.
		dadosPayment.put("Type", "CreditCard");
		dadosPayment.put("Installments", 1);
		dadosPayment.put("SoftDescriptor", Payment_SoftDescriptor);
		// Sent in cents, rounded to the nearest cent (CieloConexao.toCurrency), so 19.99 gives 1999.
		dadosPayment.put("Amount", Integer.valueOf(CieloConexao.toCurrency(valorTotal)));
	}

	private void checkLimit(String value, int maxLength, String fieldDescription) throws L2Exception {
	}


	public void setBoleto(String Provider, String Assignor, String Address, String BoletoNumber, Date ExpirationDate, String Identification, String Instructions) {
		// Only Type is switched; a card map set earlier stays in dadosPayment.
		dadosPayment.put("Type", "Boleto");
		dadosPayment.put("Provider", Provider);
		dadosPayment.put("Address", Address);
		dadosPayment.put("BoletoNumber", BoletoNumber);
		dadosPayment.put("Assignor", Assignor);
		// The boleto date goes as dd/MM/yyyy, unlike Birthdate, which uses yyyy-MM-dd.
		dadosPayment.put("ExpirationDate", DateUtils.format(ExpirationDate, "dd/MM/yyyy"));
		dadosPayment.put("Identification", Identification);
		dadosPayment.put("Instructions", Instructions);
	}
	

	public void setCartao(CieloCartao cartao) {
		// The debit flag picks the key. A second call with the other kind of card leaves the first
		// key in place.
		if(cartao.getDebito()) {
			dadosPayment.put("DebitCard", cartao.getMap());
		}
		else {
			dadosPayment.put("CreditCard", cartao.getMap());
		}
	}


	public CieloConexao getConexao() {
		return conexao;
	}


	public void setParcelas(int Installments) {
		dadosPayment.put("Installments", Installments);
	}


	public void addProduto(CieloProduto produto) {
		produtos.add(produto);
	}


	public void setCapturaAutomatica(boolean capturaAutomatica) {
		dadosPayment.put("Capture", capturaAutomatica);
	}


	/**
	 * Verifica se algum detalhe exige autenticação
	 */
	public Map<String, Object> getDados() {
		// True when a debit card or a return URL is set; a credit card with no ReturnUrl gives
		// false.
		boolean autenticate = dadosPayment.containsKey("DebitCard") || dadosPayment.containsKey("ReturnUrl");
		dadosPedido.put("Autenticate", autenticate);
		// Cart is rebuilt on every call from the current list, so products added after an earlier
		// call are included. With no products the key is not written.
		if (!produtos.isEmpty()) {
			List<Map<String, Object>> itens = new ArrayList<>();
			for (CieloProduto produto : produtos) {
				itens.add(produto.getMap());
			}
			Map<String, Object> cart = new TreeMap<>();
			cart.put("Items", itens);
			dadosPedido.put("Cart", cart);
		}
		// The live root map is returned, not a copy.
		return dadosPedido;
	}


	/**
	 * Define a forma de parcelamento (Interest) do pagamento.
	 */
	public void setFormaParcelamento(String Interest) {
		dadosPayment.put("Interest", Interest);
	}
	

	public void setCustomerNome(String nome) {
		getCustomer().put("Name", nome);
	}


	public void setCustomerEmail(String email) {
		getCustomer().put("Email", email);
	}


	

	public void setCustomerDtNascimento(Date Birthdate) {
		if(Birthdate != null) {
			getCustomer().put("Birthdate", DateUtils.format(Birthdate, "yyyy-MM-dd"));
		}
	}


	public void setCustomerIdentity(String numero, String IdentityType) {
		if(StrUtils.isNullOrEmpty(numero)) {
			// An empty number removes both keys but still creates the Customer entry through
			// getCustomer.
			getCustomer().remove("Identity");
			getCustomer().remove("IdentityType");
		}
		else {
			getCustomer().put("Identity", numero);
			getCustomer().put("IdentityType", IdentityType);
		}
	}

	
	private Map<String, Object> getCustomer() {
		// Created lazily, so Customer appears in the body only after a customer setter runs.
		if(dadosCustomer == null) {
			dadosCustomer = new TreeMap<>();
			dadosPedido.put("Customer", dadosCustomer);
		}
		return dadosCustomer;
	}


	public void setUrlRetorno(String urlRetorno) {
		if(StrUtils.isNullOrEmpty(urlRetorno)) {
			dadosPayment.remove("ReturnUrl");
		}
		else {
			dadosPayment.put("ReturnUrl", urlRetorno);	
		}
	}


	public void setEndereco(String tipo, CieloEndereco endereco) {
		// CieloEndereco.isDelivery chooses between DeliveryAddress and Address. Each call replaces
		// the map already held under that key.
		if(CieloEndereco.isDelivery(tipo)) {
			dadosPedido.put("DeliveryAddress", endereco.toMap());
		}
		else {
			dadosPedido.put("Address", endereco.toMap());
		}
	}
	
	
	
}
