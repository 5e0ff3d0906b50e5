package br.com.dorrenex.api.nfse.padrao.elotech;

import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

/**
 * ELOTECH RPS: the ABRASF 2 RPS; the lote renames the elements it needs.
 */
public class RPSEloTech extends RPSABRASF2 {

	public RPSEloTech(LoteRPSEloTech lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}
}
