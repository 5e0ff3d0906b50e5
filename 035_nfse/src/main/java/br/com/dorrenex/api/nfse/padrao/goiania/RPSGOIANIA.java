package br.com.dorrenex.api.nfse.padrao.goiania;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSGOIANIA extends RPSABRASF2 {

	public RPSGOIANIA(LoteRPS lote, int maxRPS, String identificador, int tipo, int status) {
		super(lote, maxRPS, identificador, tipo, status);
	}

	protected void setInfDeclaracaoPrestacaoServicoId(Element infDeclaracaoPrestacaoServicoE, String idRPS) {}
	
	protected boolean getIncludeTime(Element parent, String fieldName){
		return true;
	}
	
}
