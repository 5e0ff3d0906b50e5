package br.com.dorrenex.api.nfse.padrao.webiss;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * RPS WebISS
 * 
 */
public class RPSWebISS extends RPSABRASF
{
        
	public RPSWebISS(LoteRPS loteRPS, int numero, String serie, int tipo, int sequencia)
	{
		super(loteRPS, numero, serie, tipo, sequencia);
	}	
	
	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo)
	{
		// Parts are joined with no separator. For example, sequencia 10, numero 5, serie "A" and tipo 1
		// give "Rps105A1".
		return "Rps" + String.valueOf(sequencia) + numero + serie + tipo;
	}
	
}
