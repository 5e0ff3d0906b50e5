package br.com.dorrenex.api.nfse.padrao.govbr2;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;

public class GovBR2Lote extends LoteRPSABRASF2 {

	public GovBR2Lote(Conector conn, String cnpj, String inscricaoMunicipal, String versaoXML, int numeroLote) throws Exception {
		super(conn, cnpj, inscricaoMunicipal, versaoXML, numeroLote);
	}

	/**
	 * Every RPS in this batch is a GovBR2RPS, so its service data gets the incidence municipality
	 * fallback.
	 */
	@Override
	protected GovBR2RPS createRPS(int pedidoId, String serie, int tipo, int numero) {
		return new GovBR2RPS(this, pedidoId, serie, tipo, numero);
	}
}
