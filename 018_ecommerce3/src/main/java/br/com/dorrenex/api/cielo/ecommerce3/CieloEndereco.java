package br.com.dorrenex.api.cielo.ecommerce3;

import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;
import java.util.TreeMap;

public class CieloEndereco {

	private Map<String, Object> dados = new TreeMap<>();

	/**
	 * Only non-empty values are stored, so blank parts never appear in the request.
	 */
	public CieloEndereco(String cep, String logradouro, String numero, String complemento,
			String bairro, String cidade, String uf, String pais) {
		
			if(!StrUtils.isNullOrEmpty(logradouro)) dados.put("Street", logradouro);
			if(!StrUtils.isNullOrEmpty(numero)) dados.put("Number", numero);
			if(!StrUtils.isNullOrEmpty(complemento)) dados.put("Complement", complemento);
			if(!StrUtils.isNullOrEmpty(cep)) dados.put("ZipCode", cep);
			if(!StrUtils.isNullOrEmpty(cidade)) dados.put("City", cidade);
			if(!StrUtils.isNullOrEmpty(uf)) dados.put("State", uf);
			if(!StrUtils.isNullOrEmpty(pais)) dados.put("Country", pais);
		
	}
	
	/**
	 * Matches either word in any case. Anything else, including null, makes setEndereco use
	 * "Address".
	 */
	public static boolean isDelivery(String tipo) {
		return "Entrega".equalsIgnoreCase(tipo) || "Delivery".equalsIgnoreCase(tipo);
	}
	
	public Map<String, Object> toMap() {
		return dados;
	}
}
