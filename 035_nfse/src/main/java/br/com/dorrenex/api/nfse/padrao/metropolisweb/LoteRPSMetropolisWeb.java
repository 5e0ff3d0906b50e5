/*
 * Builds ABRASF lotes for MetropolisWeb. It normalizes the CNPJ and the inscrição municipal,
 * derives the lote id from them, and creates a RPSMetropolisWeb for each RPS.
 */
package br.com.dorrenex.api.nfse.padrao.metropolisweb;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.utils.StrUtils;

public class LoteRPSMetropolisWeb extends LoteRPSABRASF {

	public LoteRPSMetropolisWeb(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// The CNPJ keeps only its digits. The inscrição keeps only its digits and then goes
		// through StrUtils.concatLeft with length 13 and fill "0".
		super(conector, razaoSocial, StrUtils.somenteNumeros(cnpj), StrUtils.concatLeft(StrUtils.somenteNumeros(inscricaoMunicipal), 13, "0"), numeroLote);
	}

	@Override
	protected String getIdValue(int loteNumero) {
		// With getCNPJ() returning 12345678000199, getInscricaoMunicipal() returning 0000000012345
		// and lote 7, the id is "Lote1234567800019900000000123457".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(loteNumero);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSMetropolisWeb(this, numero, serie, tipo, sequencia);
	}

}
