/*
 * RPS type of the DFSNET ABRASF 2.03 batch, passing every argument to the ABRASF 2 parent
 * unchanged.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnetabrasf203;

import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

public class RPSDfsNetAbrasf extends RPSABRASF2 
{
	public RPSDfsNetAbrasf(LoteRPSDfsNetAbrasf loteRPS, int numeroRPS, String serieRPS, int tipoRPS , int sequencia) 
	{
		super(loteRPS, numeroRPS, serieRPS, tipoRPS, sequencia);
	}

}
