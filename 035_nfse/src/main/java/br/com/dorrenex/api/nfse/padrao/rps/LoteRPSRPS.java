package br.com.dorrenex.api.nfse.padrao.rps;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * Lot for the RPS standard; it differs from the ABRASF lot only in creating RPSRPS entries.
 */
public class LoteRPSRPS extends LoteRPSABRASF {

    public LoteRPSRPS(Conector p_Conector, String CpfCnpj, String InscricaoMunicipal, String ChaveKey, int Id) throws Exception {
	super(p_Conector, CpfCnpj, InscricaoMunicipal, ChaveKey, Id);
    }


	@Override
	protected RPSABRASF createRPS(int Numero, String Series, int Tipo, int Status) {
		return new RPSRPS(this, Numero, Series, Tipo, Status);
	}

}
