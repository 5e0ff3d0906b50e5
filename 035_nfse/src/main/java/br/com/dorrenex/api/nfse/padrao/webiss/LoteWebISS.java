/*
 * Builds WebISS RPS lots on top of the ABRASF lot: it sets the format of the lot Id and makes each
 * RPS it creates a RPSWebISS.
 */
package br.com.dorrenex.api.nfse.padrao.webiss;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

/**
 * Lote RPS WebISS
 * 
 */
public class LoteWebISS extends LoteRPSABRASF
{

	public LoteWebISS(Conector conector, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		super(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF#getIdValue(int) */
	@Override
	protected String getIdValue(int id)
	{
		// Parts are joined with no separator, so CNPJ "123", inscricao "45" and id 7 give
		// "Lote123457".
		return "Lote" + this.getCNPJ() + this.getInscricaoMunicipal() + String.valueOf(id);
	}

	@Override
	protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSWebISS(this, numero, serie, tipo, sequencia);
	}

}
