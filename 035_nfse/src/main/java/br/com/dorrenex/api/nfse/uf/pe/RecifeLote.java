package br.com.dorrenex.api.nfse.uf.pe;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;

/**
 * Creates RecifeRPS instances so every RPS in the batch gets Recife's identification attributes.
 */
public class RecifeLote
	extends LoteRPSABRASF
{
	public RecifeLote(Conector conn, String cnpj, String inscricaoMunicipal, String versao, int numLote) throws Exception
	{
		super(conn, cnpj, inscricaoMunicipal, versao, numLote);
	}

	@Override
	protected RecifeRPS createRPS(int numeroRPS, String serie, int tipo, int status)
	{
		return new RecifeRPS(this, numeroRPS, serie, tipo, status);
	}
}
