/*
 * Builds one RPS for NFE-CIDADES on top of RPSABRASF2. The default country code is left out, and
 * the aliquota element is written only for rates above zero. setAliquotas ignores all six rates it
 * receives. setIdentificacaoTomador forwards the taker's data but always passes null in place of
 * the email.
 */
package br.com.dorrenex.api.nfse.padrao.nfecidades;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSNfeCidades extends RPSABRASF2 {
	public RPSNfeCidades(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected void addCodigoPaisPadrao(Element parentElement) {
	}
	
	@Override
	protected void addAliquota(Element parentElement, double aliquota) {
		if (aliquota > 0) {
			super.addAliquota(parentElement, aliquota);
		}
	}
	
	@Override
	public void setAliquotas(double aliquotaIss, double aliquotaPis, double aliquotaCofins, double aliquotaInss, double aliquotaIr, double aliquotaCsll) {
	}
	
	@Override
	public void setIdentificacaoTomador(String RazaoSocial, String CNPJ, String IM, String endereco, String email) {
		super.setIdentificacaoTomador(RazaoSocial, CNPJ, IM, endereco, null);
	}
}
