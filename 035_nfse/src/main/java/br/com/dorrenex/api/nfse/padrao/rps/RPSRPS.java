/*
 * Gives the RPS pattern its own RPS type with no changes to RPSABRASF; LoteRPSRPS creates it.
 */
package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSRPS extends RPSABRASF {

    public RPSRPS(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {

	super(lote, numero, serie, tipo, sequencia);

    }

}
