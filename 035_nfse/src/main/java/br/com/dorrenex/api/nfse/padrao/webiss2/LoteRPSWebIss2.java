/*
 * Builds WebISS 2 lots on top of the ABRASF 2 lot, with EnviarLoteRpsSincronoEnvio as the root
 * tag. It changes how the provider's CNPJ is written, sets the format of the lot Id and makes each
 * entry a RPSWebIss2.
 */
package br.com.dorrenex.api.nfse.padrao.webiss2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

/**
 * Lote RPS WebISS versao 2
 * 
 */
public class LoteRPSWebIss2 extends LoteRPSABRASF2
{

	public LoteRPSWebIss2(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected void buildCpfCNPJ(Element nodePrestador)
	{
		// The provider is always written with a Cnpj child under CpfCnpj; this method never writes
		// a CPF.
		Element cpfCnpj = Util.addXMLElement(nodePrestador, "CpfCnpj");
		Util.addXMLElement(cpfCnpj, "Cnpj", this.getCNPJ());
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2#getIdValue(int) */
	@Override
	protected String getIdValue(int id)
	{
		// Uses the same format as LoteWebISS: "Lote" + CNPJ + inscricao + id with no separator, so
		// "123", "45" and 7 give "Lote123457".
		return "Lote" + this.getCNPJ() + this.getInscricaoMunicipal() + String.valueOf(id);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSWebIss2(this, numero, serie, tipo, sequencia);
	}	

	@Override
	protected String getTopTagName()
	{

		return "EnviarLoteRpsSincronoEnvio";
	}

}
