/*
 * Batch of RPS for DFSNET ABRASF 2.03 that creates its own RPS type, numbering each by the batch
 * counter, and renders batch XML through the parent's two-argument getXML.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnetabrasf203;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;

public class LoteRPSDfsNetAbrasf extends LoteRPSABRASF2  {

	public LoteRPSDfsNetAbrasf(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		// No company name is taken here, so the parent receives an empty string.
		super(conector,"",cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	public RPSDfsNetAbrasf novoRPS(int numeroRPS, String serieRPS, int tipoRPS) 
	{
		// The counter is advanced first, so the new RPS takes the count as it stands after
		// incrementing as its sequence.
		incRPS(); 
		final RPSDfsNetAbrasf r = new RPSDfsNetAbrasf(this, numeroRPS, serieRPS, tipoRPS, getRpsCount());
		getRPSs().add(r);
		return r;
	}
	
	@Override
	public String getXML(boolean assinar) throws Exception {
		// The second argument is always false for this layout.
		return getXML(assinar, false);
	}
}
