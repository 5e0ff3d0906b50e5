/*
 * Builds one RPS for this pattern on top of RPSABRASF2. No default country code is written. The
 * aliquota element is added only when the rate is above zero, so a zero or negative rate leaves it
 * out.
 */
package br.com.dorrenex.api.nfse.padrao.modernizacaopublica;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSModernizacaoPublica extends RPSABRASF2 {
	public RPSModernizacaoPublica(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected void addCodigoPaisPadrao(Element parentElement)
	{
	}

	@Override
	protected void addAliquota(Element parentElement, double aliquota) {
		if (aliquota > 0) {
			super.addAliquota(parentElement, aliquota);
		}
	}
}
