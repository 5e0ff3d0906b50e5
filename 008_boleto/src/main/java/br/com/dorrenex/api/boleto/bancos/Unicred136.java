/*
 * Unicred variant using bank number "136"; isCompatible accepts "Unicred" or "136", ignoring case,
 * so the bare name selects this variant.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;

public class Unicred136 extends Unicred {
	
	public Unicred136(DadosBoleto boleto){
		super(boleto, "136");
	}
	
	public static boolean isCompatible(String identificacao) {
		if (! (
				"Unicred".equalsIgnoreCase(identificacao)
				|| "136".equalsIgnoreCase(identificacao)
			))
			return false;
		
		return true;
	}

}
