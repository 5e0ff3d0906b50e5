/*
 * Lote of RPS for the TIPlan pattern, reusing the ABRASF lote and changing only which RPS type it
 * creates and how its Id is formed.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSTIPlan extends LoteRPSABRASF {

	public LoteRPSTIPlan(Conector conector, String razaoSocial, String cnpjPrestador, String inscricaoMunicipalPrestador, int numeroLote) throws Exception {

		super(conector, razaoSocial, cnpjPrestador, inscricaoMunicipalPrestador, numeroLote);
	}
	
	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		
		return new RPSTIPlan(this, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getIdValue(int numeroLote) {

		// e.g. numeroLote 3 gives the lote Id "Lote_3".
		return "Lote_" + numeroLote;
	}
}
