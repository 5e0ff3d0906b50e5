/*
 * Uses the ABRASF 1 batch builder unchanged, except that each RPS it creates is an RPSDBSeller.
 * Unlike the Coplan batch, its constructor takes no razaoSocial.
 */
package br.com.dorrenex.api.nfse.padrao.dbseller;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSDBSeller extends LoteRPSABRASF {
    public LoteRPSDBSeller(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    protected RPSABRASF createRPS(int numeroRPS, String serieRPS, int tipoRPS, int sequencia) {
        return new RPSDBSeller(this, numeroRPS, serieRPS, tipoRPS, sequencia);
    }
}
