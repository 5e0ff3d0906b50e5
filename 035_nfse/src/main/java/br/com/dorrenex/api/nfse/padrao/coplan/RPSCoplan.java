/*
 * Tailors the ABRASF 2 RPS builder for this padrao. It adds no default country code, writes the
 * tax rate only when it is non-zero, formats numbers with the pattern 0.00 and ignores
 * complementary information.
 */
package br.com.dorrenex.api.nfse.padrao.coplan;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSCoplan extends RPSABRASF2 {
    public RPSCoplan(LoteRPS loteRPS, int numeroRPS, String serieRPS, int tipoRPS, int sequencia) {
        super(loteRPS, numeroRPS, serieRPS, tipoRPS, sequencia);
    }

    @Override
    protected void addCodigoPaisPadrao(Element servico) {
        // Não utiliza!
    }

    @Override
    protected void addAliquota(Element elIss, double aliquota) {
        // A rate of 0 or below adds nothing; a rate of 5.0 is passed to the base unchanged.
        if (aliquota > 0) {
            super.addAliquota(elIss, aliquota);
        }
    }

    @Override
    protected String getNumberMask() {
        return "0.00";
    }

    @Override
    public void setInformacoesComplementares(String observacoes) {
        // Não aceita
    }

    @Override
    protected boolean canAddAliquota(double aliquota) {
        return aliquota != 0;
    }
}
