/*
 * RPS item for versioned GovBR batches, built on the ABRASF 2 RPS, that changes only how the
 * provider document is written.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSGovBRVersao extends RPSABRASF2 {
	
	public RPSGovBRVersao(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected void buildCpfCNPJ(Element elemento, String cnpj) {
		// elemento is reassigned so that Cnpj nests inside the new CpfCnpj. The given document is
		// always written as Cnpj.
		elemento = Util.addXMLElement(elemento, fixElementName(elemento, "CpfCnpj"));
	    elemento = Util.addXMLElement(elemento, fixElementName(elemento, "Cnpj"), cnpj);
	}
}
