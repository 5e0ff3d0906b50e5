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
	 * Only the sequence counts; number, series and type are ignored. The seventh RPS of the lote
	 * becomes "Rps_7".
	 */
	protected String getIdValue(int sequencia, int numeroRPS, String serieRPS, int tipoRPS) {
    	return "Rps_" + String.valueOf(sequencia);
    }
	
}
