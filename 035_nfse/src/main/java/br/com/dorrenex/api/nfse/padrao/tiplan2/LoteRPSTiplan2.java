/*
 * Builds a TIPLAN2 RPS batch on the ABRASF 2 batch logic. It changes the provider CNPJ block, the
 * batch Id, the root tag and the RPS type created for each entry.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSTiplan2 extends LoteRPSABRASF2 {

	public LoteRPSTiplan2(Conector conector, String razaoSocial,
			String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected void buildCpfCNPJ(Element RPS) {
		// Always writes a Cnpj child, never Cpf.
		Element CpfCnpj = Util.addXMLElement(RPS, "CpfCnpj");
		Util.addXMLElement(CpfCnpj, "Cnpj", getCNPJ());
	}

	@Override
	protected String getIdValue(int loteId) {
		// The parts are joined with no separators; for example, CNPJ 11222333000144, inscricao 55
		// and loteId 7 give "Lote11222333000144557".
		return "Lote" + this.getCNPJ() + this.getInscricaoMunicipal() + loteId;
	}

	@Override
	protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSTiplan2(this, numero, serie, tipo, sequencia);
	}

	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsEnvio";
	}
}
