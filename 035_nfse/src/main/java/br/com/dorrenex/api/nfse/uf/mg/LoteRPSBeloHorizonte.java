/*
 * RPS lot for Belo Horizonte that keeps the ABRASF lot behaviour and only changes how the lot Id
 * is formed and which RPS class createRPS builds.
 */
package br.com.dorrenex.api.nfse.uf.mg;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSBeloHorizonte extends LoteRPSABRASF {

    public LoteRPSBeloHorizonte(Conector con, String cnpj, String InscricaoMunicipal, int numLote) throws Exception {
        super(con, cnpj, InscricaoMunicipal, numLote);
    }

    /**
     * The value depends only on the lot number, so lot 7 gives LoteRps_7.
     */
    protected String getIdValue(int numLote) {
        return "LoteRps_" + String.valueOf(numLote);
    }

    /**
     * Passes this lot in so each RPS refers back to the lot that created it.
     */
    protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequence) {
        return new RPSBeloHorizonte(this, numero, serie, tipo, sequence);
    }
}
