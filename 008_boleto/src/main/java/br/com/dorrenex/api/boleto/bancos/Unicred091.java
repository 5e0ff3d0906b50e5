/*
 * Unicred variant using bank number "091"; isCompatible accepts "091" or "Unicred-091", ignoring
 * case.
 */
package br.com.dorrenex.api.boleto.bancos;

import br.com.dorrenex.api.boleto.model.DadosBoleto;

public class Unicred091 extends Unicred {

	public Unicred091(DadosBoleto boleto){
		super(boleto, "091");
	}
	
	public static boolean isCompatible(String identificacao) {
		if (! (
				"091".equalsIgnoreCase(identificacao)
				|| "Unicred-091".equalsIgnoreCase(identificacao) 
			))
			return false;
		
		return true;
	}
	
}
