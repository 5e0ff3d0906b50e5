package br.com.dorrenex.api.nfse.padrao.tiplan2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSTiplan2 extends LoteRPSABRASF2 {

	public LoteRPSTiplan2(Conector connector, String cnpj,
			String inscricaoMunicipal, String senha, int idLote)
			throws Exception {
		super(connector, cnpj, inscricaoMunicipal, senha, idLote);
	}

	@Override
	protected void buildCpfCNPJ(Element RPS) {
		// The wrapper always gets a Cnpj child taken from the lot's CNPJ, with no Cpf alternative.
		Element CpfCnpj = Util.addXMLElement(RPS, "CpfCnpj");
		Util.addXMLElement(CpfCnpj, "Cnpj", getCNPJ());
	}

	@Override
	protected String getIdValue(int loteId) {
		// Example: CNPJ "11222333000181", inscricao "12345" and lot 7 give
		// "Lote11222333000181123457", with no separators.
		return "Lote" + this.getCNPJ() + this.getInscricaoMunicipal() + loteId;
	}

	@Override
	protected RPSABRASF2 createRPS(int id, String serie, int tipo, int status) {
		return new RPSTiplan2(this, id, serie, tipo, status);
	}

	@Override
	protected String getTopTagName() {
		return "EnviarLoteRpsEnvio";
	}
}
