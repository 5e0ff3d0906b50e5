package br.com.dorrenex.api.nfse.padrao.prodata;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

/**
 * Lote for the Prodata standard: only the CNPJ node, the lote Id and the RPS class differ from
 * ABRASF 2.
 */
public class LoteRPSProdata extends LoteRPSABRASF2 {

	public LoteRPSProdata(Conector parConector, String cnpj, String inscricaoMunicipal, String municipio, int lote) throws Exception {

		super(parConector, cnpj, inscricaoMunicipal, municipio, lote);
	}
	
	@Override
	protected void buildCpfCNPJ(Element eCPFCNPJ) {
		
		// The CNPJ is nested as CpfCnpj/Cnpj under the given element.
		Util.addXMLElement(Util.addXMLElement(eCPFCNPJ, "CpfCnpj"), "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int lote) {
		
		// No separators or padding, so lote 15 just appends "15" after the inscription.
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(lote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int natureza) {

		return new RPSProdata(this, numero, serie, tipo, natureza);
	}
}
