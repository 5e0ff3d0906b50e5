/*
 * Batches RPS documents for the ABACO standard by reusing the ABRASF lot. It only swaps the
 * factory method, so every RPS the lot creates is an RPSAbaco.
 */
package br.com.dorrenex.api.nfse.padrao.abaco;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class LoteRPSAbaco extends LoteRPSABRASF
{

	public LoteRPSAbaco(Conector con, String razaoSocial, String cnpj, String InscricaoMunicipal, int numLote) throws Exception
	{
		super(con, razaoSocial, cnpj, InscricaoMunicipal, numLote);
	}

	/**
	 * The lot itself is passed as owner, so each RPS is linked to the lot that built it.
	 */
	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequence)
	{
		return new RPSAbaco(this, numero, serie, tipo, sequence);
	}
}
