package br.com.dorrenex.api.nfse.padrao.bhiss;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * Classe que representa o RPS na BHISS
 */
public class RPSBHISS extends RPSABRASF {
	
	public RPSBHISS(LoteRPS loteRPS, int numRPS, String serieRPS, int tipoRPS, int sequencia) {
		super(loteRPS, numRPS, serieRPS, tipoRPS, sequencia);
	}
	
	/**
	 * Series, type and status are ignored. RPS 7 becomes "Rps_7" in any series.
	 */
	protected String getIdValue(int numRPS, int tipoRPS, String serieRPS, int status) {
    	return "Rps_" + String.valueOf(numRPS);
    }
	
}
