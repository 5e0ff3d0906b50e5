/*
 * Uses the ABRASF 1 RPS builder but renames the ValorIssRetido element to ValorIss. The match
 * ignores case, so valorissretido also becomes ValorIss, and all other names pass through
 * unchanged.
 */
package br.com.dorrenex.api.nfse.padrao.dbseller;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class RPSDBSeller extends RPSABRASF {
    public RPSDBSeller(LoteRPS loteRPS, int numeroRPS, String serieRPS, int tipoRPS, int sequencia) {
        super(loteRPS, numeroRPS, serieRPS, tipoRPS, sequencia);
    }

    @Override
    protected String fixElementName(Element el, String name) {
        return "ValorIssRetido".equalsIgnoreCase(name) ? "ValorIss" : name;
    }
}
