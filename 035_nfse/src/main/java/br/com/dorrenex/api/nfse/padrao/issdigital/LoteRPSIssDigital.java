/*
 * Customises the ABRASF 2 lot for ISS Digital. The provider is identified only by a Cnpj element
 * inside CpfCnpj, the lot Id joins CNPJ, municipal registration and lot number, and every RPS is
 * created as RPSIssDigital.
 */
package br.com.dorrenex.api.nfse.padrao.issdigital;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSIssDigital extends LoteRPSABRASF2
{

	public LoteRPSIssDigital(final Conector conector, final String razaoSocial, final String cnpj, final String inscricaoMunicipal, final int numeroLote) throws Exception
	{
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	@Override
	protected void buildCpfCNPJ(Element InfDeclaracaoPrestacaoServico)
	{
		// No Cpf branch exists here; the CpfCnpj element always holds the lot's CNPJ.
		final Element cpfCnpj = Util.addXMLElement(InfDeclaracaoPrestacaoServico, "CpfCnpj");
		Util.addXMLElement(cpfCnpj, "Cnpj", getCNPJ());
	}
	@Override
	protected String getIdValue(final int numeroLote)
	{
		// The parts are joined with no separator. For example, CNPJ "12345678000199", registration
		// "5678" and lot 3 give "1234567800019956783".
		return getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) 
	{
		return new RPSIssDigital(this, numero, serie, tipo, sequencia);
	}

}
