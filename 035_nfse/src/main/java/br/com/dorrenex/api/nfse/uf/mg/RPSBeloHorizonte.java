/*
 * RPS for Belo Horizonte that differs from the ABRASF RPS only in its Id, which is built from the
 * sequence alone.
 */
package br.com.dorrenex.api.nfse.uf.mg;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSBeloHorizonte extends RPSABRASF {
    
    public RPSBeloHorizonte(LoteRPS loteRPS, int numero, String serie, int tipo, int sequence) {
        super(loteRPS, numero, serie, tipo, sequence);
    }
    
    /**
     * numero, serie and tipo are ignored, so sequence 3 gives Rps_3, and two RPS with the same
     * sequence would share an Id.
     */
    protected String getIdValue(int sequence, int numero, String serie, int tipo) {
        return "Rps_" + String.valueOf(sequence);
    }
}
