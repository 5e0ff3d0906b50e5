/*
 * Holds the card fields for the payment API in one sorted map keyed by their JSON names. A
 * separate debit flag tells CieloPedido whether to file the map under DebitCard or CreditCard.
 */
package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;
import java.util.TreeMap;

public class CieloCartao {

	private Map<String, Object> dados = new TreeMap<>();
	private boolean debito;

	/**
	 * A card given by a saved token, so no number or expiry is stored.
	 */
	public CieloCartao(String CardToken, String SecurityCode, String bandeira) {
		dados.put("CardToken", CardToken);
		dados.put("SecurityCode", SecurityCode);
		dados.put("Brand", bandeira);
	}
	/**
	 * The number passes through StrUtils.somenteNumeros. Holder is left out when null or empty,
	 * and SaveCard carries gerarToken.
	 */
	public CieloCartao(String Holder, String numero, String ExpirationDate, String SecurityCode, String bandeira, boolean gerarToken) {
		dados.put("CardNumber", StrUtils.somenteNumeros(numero));
		if(!StrUtils.isNullOrEmpty(Holder)) dados.put("Holder", Holder);
		dados.put("ExpirationDate", ExpirationDate);
		dados.put("SecurityCode", SecurityCode);
		dados.put("SaveCard", gerarToken);
		dados.put("Brand", bandeira);
	}
	
	/**
	 * Returns the live map, so callers that add keys, as CieloConexao.gerarToken does, change this
	 * card.
	 */
	public Map<String, Object> getMap() {
		return dados;
	}
	
	
	public void setDebito(boolean debito) {
		this.debito = debito;
	}
	
	
	public boolean getDebito() {
		return debito;
	}
	
	
}
