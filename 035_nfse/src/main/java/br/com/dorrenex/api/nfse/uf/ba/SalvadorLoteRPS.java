/*
 * Lote of RPS for Salvador. It sets the lote id format and makes createRPS return SalvadorRPS
 * instances.
 */
package br.com.dorrenex.api.nfse.uf.ba;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class SalvadorLoteRPS extends LoteRPSABRASF {

	public SalvadorLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * This form passes an empty razaoSocial to the superclass.
	 */
	public SalvadorLoteRPS(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, "", cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected String getIdValue(int numero) {
        // The lote number is prefixed with "lote", e.g. 12 gives "lote12".
        return "lote" + String.valueOf(numero);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new SalvadorRPS(this, numero, serie, tipo, sequencia);
	}

}
