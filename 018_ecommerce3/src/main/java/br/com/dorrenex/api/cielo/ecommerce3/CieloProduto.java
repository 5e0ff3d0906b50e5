package br.com.dorrenex.api.cielo.ecommerce3;

import java.util.Map;
import java.util.TreeMap;

public class CieloProduto {

	private Map<String,Object> dados = new TreeMap<>();
	

	public CieloProduto(String produtoId, String produtoDesc) {
		dados.put("Sku", produtoId);
		dados.put("Name", produtoDesc);
	}

	
	/**
	 * Define o valor em reais; é gravado em centavos.
	 * @param valorUnitario - Valor unitário em reais.
	 */
	public void setValorUnitario(Double valorUnitario) {
		// Stored in cents, rounded to the nearest cent, so 1.13 gives 113. Null throws on unboxing.
		dados.put("UnitPrice", Integer.valueOf(CieloConexao.toCurrency(valorUnitario)));
	}


	
	public void setQuantidade(int quantidade) {
		dados.put("Quantity", quantidade);
	}
	
	
	public Map<String, Object> getMap() {
		return dados;
	}
	
}
