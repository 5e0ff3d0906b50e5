/*
 * Batch for ABRASF 2.04. It is identical to LoteRPSABRASF2 except that newRPS creates
 * RPSABRASF204, so every RPS added through novoRPS is of that type.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.Conector;

public class LoteRpsABRASF204 extends LoteRPSABRASF2 {

	public LoteRpsABRASF204(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected RPSABRASF2 newRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSABRASF204(this, numero, serie, tipo, sequencia);
	}
}
