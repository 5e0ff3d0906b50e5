package br.com.dorrenex.api.nfse.uf.ba;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class SalvadorLoteRPS extends LoteRPSABRASF {

	public SalvadorLoteRPS(Conector conector, String versaoDados, String numeroLote, String serie, int tipoRPS) throws Exception {
		super(conector, versaoDados, numeroLote, serie, tipoRPS);
	}

	/**
	 * Fixes versaoDados to empty, as Salvador.getVersaoDados returns.
	 */
	public SalvadorLoteRPS(Conector conector, String numeroLote, String serie, int tipoRPS) throws Exception {
		super(conector, "", numeroLote, serie, tipoRPS);
	}

	@Override
	protected String getIdValue(int numero) {
        // Lote id is "lote" plus the number, e.g. 15 gives "lote15".
        return "lote" + String.valueOf(numero);
	}

	@Override
	protected RPSABRASF createRPS(int numeroRPS, String serie, int tipoRPS, int status) {
		// Every RPS in this lote is a SalvadorRPS.
		return new SalvadorRPS(this, numeroRPS, serie, tipoRPS, status);
	}

}
