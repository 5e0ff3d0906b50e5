package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * RPS for the RPS standard; it keeps all ABRASF behaviour unchanged.
 */
public class RPSRPS extends RPSABRASF {

    public RPSRPS(LoteRPS p_Lote, int Numero, String Series, int Tipo, int Status) {

	super(p_Lote, Numero, Series, Tipo, Status);

    }

}
