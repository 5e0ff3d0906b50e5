/*
 * Unicreds variant for bank number "099"; isCompatible accepts "099", "99" or "Unicreds-099",
 * ignoring case, and getNumeroCompleto returns the fixed "099-4".
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;

public class Unicreds099 extends Unicreds {

	public Unicreds099(DadosBoleto boleto){
		super(boleto, "099");
	}
	
	public static boolean isCompatible(String identificacao) {
		if (! (
				"099".equalsIgnoreCase(identificacao)
				|| "99".equalsIgnoreCase(identificacao)
				|| "Unicreds-099".equalsIgnoreCase(identificacao) 
			))
			return false;
		
		return true;
	}

	@Override
	public String getNumeroCompleto() {
		return "099-4";
	}
}
