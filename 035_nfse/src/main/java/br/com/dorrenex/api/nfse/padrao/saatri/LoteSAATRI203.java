/*
 * Same lote as LoteSAATRI except for createRPS, so every RPS added to it is an RPSSAATRI203 and
 * uses that class's number masks.
 */
package br.com.dorrenex.api.nfse.padrao.saatri;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteSAATRI203 extends LoteSAATRI {

	public LoteSAATRI203( Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote ) throws Exception {
		super( conector, cnpj, inscricaoMunicipal, numeroLote );
	}
	
	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSSAATRI203(this, numero, serie, tipo, sequencia);
	}	
}
