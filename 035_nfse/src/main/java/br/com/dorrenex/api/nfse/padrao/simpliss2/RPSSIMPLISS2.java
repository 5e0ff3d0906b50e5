/*
 * An RPS for SIMPLISS2 that takes all behaviour from RPSABRASF2 and only forwards its constructor
 * arguments.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss2;

import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

public class RPSSIMPLISS2 extends RPSABRASF2 {
    
    public RPSSIMPLISS2(LoteRPSSIMPLISS2 loteRPS, int numero, String serie, int tipo, int id) {
        super(loteRPS, numero, serie, tipo, id);
    }    
}
