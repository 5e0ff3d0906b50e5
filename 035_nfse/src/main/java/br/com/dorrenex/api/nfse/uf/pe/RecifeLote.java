/*
 * ABRASF lot for Recife whose only change is creating RecifeRPS, so every RPS added gets Recife's
 * Id and namespace attributes.
 */
package br.com.dorrenex.api.nfse.uf.pe;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;

public class RecifeLote
	extends LoteRPSABRASF
{
	public RecifeLote(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected RecifeRPS createRPS(int numero, String serie, int tipo, int sequencia)
	{
		return new RecifeRPS(this, numero, serie, tipo, sequencia);
	}
}
