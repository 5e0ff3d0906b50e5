/*
 * A lote for SIMPLISS2 that reuses the parent's lote handling and only supplies its own RPS type.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;

public class LoteRPSSIMPLISS2 extends LoteRPSABRASF2 {
    
    public LoteRPSSIMPLISS2(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, "", cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    public RPSSIMPLISS2 novoRPS(int numero, String serie, int tipo) {
        // The count is raised before it is read, so each new RPS receives the updated count as its
        // id.
        incRPS();
        return new RPSSIMPLISS2(this, numero, serie, tipo, getRpsCount());
    }
}
