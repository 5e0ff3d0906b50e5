/*
 * RPS builder for this standard on ABRASF 2: it writes no Id on InfDeclaracaoPrestacaoServico and
 * writes Competencia and DataEmissao as dates without time.
 */
package br.com.dorrenex.api.nfse.padrao.prodata;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSProdata extends RPSABRASF2 {

	public RPSProdata(LoteRPS parLote, int parNumeroRPS, String parRPSSerie, int parRPSType, int parSequencia) {

		super(parLote, parNumeroRPS, parRPSSerie, parRPSType, parSequencia);
	}

	@Override
	protected void setInfDeclaracaoPrestacaoServicoId(Element eInfRps, String rps) {
		// No Id attribute is set on InfDeclaracaoPrestacaoServico for this standard
	}
		
	@Override
	protected boolean getIncludeTime(Element pElemento, String pNomeCampo) {

		// Calling equals on the literal means a null field name does not throw; null and any other
		// name return true.
		if ("Competencia".equals(pNomeCampo)) {
			
			return false;
		}

		if ("DataEmissao".equals(pNomeCampo)) {
			
			return false;
		}
		
		return true;
	}
}
