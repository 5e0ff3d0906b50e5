/*
 * Builds an ISSE lot with its own provider identification and lot id. Every RPS it creates is an
 * RPSIsse, so that class's per-note rules apply to each note in the lot.
 */
package br.com.dorrenex.api.nfse.padrao.isse;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSIsse extends LoteRPSABRASF2{


	public LoteRPSIsse(Conector conector, String razaoSocial,
			String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	
	/**
	 * The provider is always written as CpfCnpj/Cnpj, never as Cpf.
	 */
	@Override
	protected void buildCpfCNPJ(Element prestador) {
		Element cnpjNode = Util.addXMLElement(prestador, "CpfCnpj");
		Util.addXMLElement(cnpjNode, "Cnpj", getCNPJ());
	}
	

	
	/**
	 * Parts are joined with no padding or separator. For example, CNPJ "123", inscription "45" and
	 * lot 7 give "Lote123457".
	 */
	@Override
	protected String getIdValue(int numeroLote){
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	
	/**
	 * Each created RPS is an RPSIsse that holds this lot as its owner.
	 */
	@Override	
	protected RPSABRASF2 createRPS(int numero, String serie,
			int tipo, int sequencia) {
		return new RPSIsse(this, numero, serie, tipo, sequencia);
	}
	
	
}
