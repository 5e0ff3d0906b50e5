/*
 * Adapts the ABRASF 2 lot builder: it writes the provider's CNPJ inside a CpfCnpj element, builds
 * the lot Id from a fixed prefix, the CNPJ, the municipal inscription and the lot number, and
 * creates each RPS as an RPSProdata bound to this lot.
 */
package br.com.dorrenex.api.nfse.padrao.prodata;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSProdata extends LoteRPSABRASF2 {

	public LoteRPSProdata(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {

		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected void buildCpfCNPJ(Element eCPFCNPJ) {
		
		// The outer call creates CpfCnpj under the given element and the inner one adds Cnpj
		// inside it; only a Cnpj child is written here, never a CPF.
		Util.addXMLElement(Util.addXMLElement(eCPFCNPJ, "CpfCnpj"), "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int numeroLote) {
		
		// No separators or padding, so numeroLote 15 just appends "15" after the inscription.
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {

		// Passes this lot as the owner of the new RPS.
		return new RPSProdata(this, numero, serie, tipo, sequencia);
	}
}
