/*
 * Adapts the ABRASF lot to the RPS pattern. It keeps all inherited lot behaviour and changes only
 * the RPS type it creates, which is RPSRPS.
 */
package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSRPS extends LoteRPSABRASF {

    public LoteRPSRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
	super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }


	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSRPS(this, numero, serie, tipo, sequencia);
	}

}
