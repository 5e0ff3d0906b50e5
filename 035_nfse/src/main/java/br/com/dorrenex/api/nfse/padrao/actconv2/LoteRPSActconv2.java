/*
 * Adapts the ABRASF 2 lote builder for ACTCONV2. It writes the provider's CpfCnpj with only a Cnpj
 * child and forms the lote id from fixed parts. It also creates RPSActconv2 instances, so each RPS
 * added to the lote follows this standard's rules.
 */
package br.com.dorrenex.api.nfse.padrao.actconv2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSActconv2 extends LoteRPSABRASF2 {

	public LoteRPSActconv2(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	@Override
	protected void buildCpfCNPJ(Element parent) {
		Element cpfcnpj = Util.addXMLElement(parent, "CpfCnpj");
		Util.addXMLElement(cpfcnpj, "Cnpj", getCNPJ());
	}
	
	@Override
	protected String getIdValue(int numeroLote) {
		// The id joins the literal prefix, CNPJ, municipal registration and lote number with no
		// separator, e.g. 12345678000199, 123 and 1 give Lote123456780001991231.
		return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
	}
	
	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSActconv2(this, numero, serie, tipo, sequencia);
	}
	
}
