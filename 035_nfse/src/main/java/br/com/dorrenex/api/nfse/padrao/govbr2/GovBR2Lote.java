/*
 * Batch of RPS for the GovBR2 standard that reuses the ABRASF 2 batch logic. It differs only in
 * creating GovBR2RPS entries, which fill in a missing incidence municipality.
 */
package br.com.dorrenex.api.nfse.padrao.govbr2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;

public class GovBR2Lote extends LoteRPSABRASF2 {

	public GovBR2Lote(Conector conn, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conn, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected GovBR2RPS createRPS(int numero, String serie, int tipo, int sequencia) {
		return new GovBR2RPS(this, numero, serie, tipo, sequencia);
	}
}
