/*
 * RPS item for the unversioned GovBR batch. It differs from the ABRASF base only in how its Id
 * value is formed.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSGovBR extends RPSABRASF {
	
	public RPSGovBR(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
		// Concatenates sequence, number, series and type, e.g. 12, 1, "A", 1 gives "Rps121A1".
		return "Rps"+String.valueOf(sequencia)+numero+serie+tipo;
	}
}
