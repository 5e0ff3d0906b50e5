/*
 * Adapts the batch to the ABRASF 2 layout. RPS objects are created as RPSABRASF2 through the
 * newRPS hook, and the per-RPS signed element is InfDeclaracaoPrestacaoServico. The CNPJ is
 * wrapped in CpfCnpj, and the lote id becomes "L" followed by the number zero-padded to 12 digits.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;

import org.w3c.dom.Element;

public class LoteRPSABRASF2 extends LoteRPSABRASF {

	public LoteRPSABRASF2(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		// novoRPS already adds the created RPS to the list
		return newRPS(numero, serie, tipo, sequencia);
	}

	protected RPSABRASF2 newRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSABRASF2(this, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getInfRpsTagName() {
		return "InfDeclaracaoPrestacaoServico";
	}
	
	@Override
	protected void buildCpfCNPJ(Element rootLote) {
		// Unlike the base version, these tag names do not go through fixElementName or
		// setElementAttributes.
		Element cpfcnpj = Util.addXMLElement(rootLote, "CpfCnpj");
		Util.addXMLElement(cpfcnpj, "Cnpj", getCNPJ());
	}

	@Override
	protected String getIdValue(int numLote) {
		// Example: lote 15 gives "L000000000015".
		return String.format("L%012d", numLote);
	}
}
