/*
 * Builds the RPS batch for this standard by reusing the ABRASF 2 batch logic. It overrides how the
 * provider's CNPJ is written, how the batch Id is formed and which RPS class is created for each
 * entry.
 */
package br.com.dorrenex.api.nfse.padrao.abase;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSAbase extends LoteRPSABRASF2 {

	public LoteRPSAbase(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	/**
	 * Writes the CpfCnpj wrapper with a Cnpj child only, never a Cpf child.
	 */
	protected void buildCpfCNPJ(Element docRef) {
		Util.addXMLElement(Util.addXMLElement(docRef, "CpfCnpj"), "Cnpj", getCNPJ());
	}
	
	protected String getIdValue(int numeroLote) {
		// Example: CNPJ 12345678000199, inscrição 4567 and lote 7 give Lote1234567800019945677.
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	/**
	 * Makes each RPS in the batch a RPSAbase, so its element rules apply.
	 */
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSAbase(this, numero, serie, tipo, sequencia);
	}

}
