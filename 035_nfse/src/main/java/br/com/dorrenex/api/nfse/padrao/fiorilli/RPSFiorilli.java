/*
 * Adjusts ABRASF 2 RPS output for Fiorilli. It drops the default country code, the rates given to
 * setAliquotas, any zero or negative ISS rate, and the borrower e-mail.
 */
package br.com.dorrenex.api.nfse.padrao.fiorilli;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSFiorilli extends RPSABRASF2 {

	public RPSFiorilli(LoteRPS loteRPS, int numeroRPS, String serieRPS, int tipoRPS, int statusRPS) {
		super(loteRPS, numeroRPS, serieRPS, tipoRPS, statusRPS);
	}

	@Override
	protected void addCodigoPaisPadrao(Element servico) {
	}

	@Override
	protected void addAliquota(Element valores, double aliquota) {
		
		// A alíquota só é enviada quando maior que zero
		if (aliquota>0) super.addAliquota(valores, aliquota);
	}

	@Override
	public void setAliquotas(double aliquotaIss, double aliquotaPisPasep, double aliquotaCofins, double aliquotaInss,	double aliquotaIr, double aliquotaCsll) {;}	
	
	@Override
	public void setIdentificacaoTomador(String tipoPessoa, String cpfCNPJ,	String inscricaoMunicipal, String razaoSocial, String email) {
		// The e-mail argument is discarded and null is passed in its place.
		super.setIdentificacaoTomador(tipoPessoa, cpfCNPJ, inscricaoMunicipal, razaoSocial, null);
	}

}
