/*
 * Builds the RPS batch XML for the MODERNIZACAOPUBLICA pattern on top of the ABRASF 2 batch. Three
 * steps are specialized: writing the provider's CpfCnpj block, forming the batch Id, and creating
 * each RPS as an RPSModernizacaoPublica. Everything else, including signing and serialization,
 * stays in LoteRPSABRASF2.
 */
package br.com.dorrenex.api.nfse.padrao.modernizacaopublica;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSModernizacaoPublica extends LoteRPSABRASF2 {
	public LoteRPSModernizacaoPublica(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected void buildCpfCNPJ(Element parentElement) {
		Element cpfCnpjElement = Util.addXMLElement(parentElement, "CpfCnpj");
		Util.addXMLElement(cpfCnpjElement, "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int numeroLote) {
		// The parts are concatenated without separators. For example, CNPJ "11222333000144",
		// municipal registration "987" and batch 5 give "Lote112223330001449875".
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSModernizacaoPublica(this, numero, serie, tipo, sequencia);
	}
}
