package br.com.dorrenex.api.nfse.padrao.metropolisweb;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * LoteRPSMetropolisWeb.createRPS returns this type. All behaviour comes from RPSABRASF.
 */
public class RPSMetropolisWeb extends RPSABRASF {

	public RPSMetropolisWeb(LoteRPS loteRps, int altRpsNumero, String altRpsSerie, int altRpsTipo, int altFlags) {
		super(loteRps, altRpsNumero, altRpsSerie, altRpsTipo, altFlags);
	}

}
