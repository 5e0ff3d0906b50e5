/*
 * RPS for the GovBR2 standard that differs from the ABRASF 2 RPS only in defaulting the incidence
 * municipality.
 */
package br.com.dorrenex.api.nfse.padrao.govbr2;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

public class GovBR2RPS extends RPSABRASF2 {

	public GovBR2RPS(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}

	/**
	 * A zero incidence code counts as absent. With prestação 1234567 and incidência 0, both codes
	 * passed on are 1234567, while any non-zero incidence is kept.
	 */
	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipioPrestacao, int codigoMunicipioIncidencia) {
		// sem municipio de incidencia, usa o da prestacao
		super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipioPrestacao, codigoMunicipioIncidencia == 0 ? codigoMunicipioPrestacao : codigoMunicipioIncidencia);
	}
}
