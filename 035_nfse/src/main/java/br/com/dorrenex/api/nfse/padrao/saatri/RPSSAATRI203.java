/*
 * Version 2.03 RPS that differs from RPSSAATRI only in number masks: Aliquota gets a ten-decimal
 * mask and every other field keeps the inherited one.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.LoteRPS;

public class RPSSAATRI203 extends RPSSAATRI {

	public RPSSAATRI203(LoteRPS loteRPS, int numero, String serie, int tipo, int sequencia) {
		super(loteRPS, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getNumberMask( String fieldName ) {
		if ( "Aliquota".equals( fieldName ) ) {
			return "0.0000000000";
		}
		return super.getNumberMask( fieldName );
	}
}
