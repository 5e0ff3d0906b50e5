/*
 * ABRASF 2 batch variant whose root element is EnviarLoteRpsEnvio, whose entries are RPSFintel and
 * whose Id joins "Lote", CNPJ, municipal registration and number with no separator, so CNPJ 123,
 * registration 45 and batch 7 give Lote123457.
 */
package br.com.dorrenex.api.nfse.padrao.fintel;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

public class LoteRPSFintel extends LoteRPSABRASF2 {

	public LoteRPSFintel(Conector connector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(connector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);		
	}

	@Override
	protected String getIdValue(int numLote) {
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSFintel(this, numero, serie, tipo, sequencia);
	}

	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsEnvio";
	}
	
}
