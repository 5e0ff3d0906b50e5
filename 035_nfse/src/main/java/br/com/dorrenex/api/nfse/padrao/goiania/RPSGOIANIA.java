/*
 * Goiânia RPS variant: its hook for setting an Id on the service-declaration element does nothing.
 * getIncludeTime answers true for every parent and field.
 */
package br.com.dorrenex.api.nfse.padrao.goiania;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSGOIANIA extends RPSABRASF2 {

	public RPSGOIANIA(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	protected void setInfDeclaracaoPrestacaoServicoId(Element infDeclaracaoPrestacaoServicoE, String idRPS) {}
	
	protected boolean getIncludeTime(Element parent, String fieldName){
		return true;
	}
	
}
