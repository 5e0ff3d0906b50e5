/*
 * Adds no behaviour to RPSABRASF and only forwards its constructor arguments; LoteRPSMetropolisWeb
 * creates one for each RPS.
 */
package br.com.dorrenex.api.nfse.padrao.metropolisweb;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSMetropolisWeb extends RPSABRASF {

	public RPSMetropolisWeb(LoteRPS loteRps, int numero, String serie, int tipo, int sequencia) {
		super(loteRps, numero, serie, tipo, sequencia);
	}

}
