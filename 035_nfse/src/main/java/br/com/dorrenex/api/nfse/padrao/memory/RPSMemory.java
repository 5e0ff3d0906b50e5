/*
 * Adjusts ABRASF RPS formatting for Memory. It sets number masks and a separator-free id, and
 * passes the aliquota through as given. Any municipal tributação code is blanked in the service
 * data.
 */
package br.com.dorrenex.api.nfse.padrao.memory;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

public class RPSMemory extends RPSABRASF {

	public RPSMemory(LoteRPS loteRps, int numero, String serie, int tipo, int sequencia) {
		super(loteRps, numero, serie, tipo, sequencia);
	}
	
	@Override
	protected String getNumberMask() {
		return "0.##";
	}
	
	@Override
	public void setDadosServico(String servicoCodigo, String servicoCnae, String servicoCodigoTributacaoMunicipio, String servicoDiscriminacao, int servicoMunicipio, int servicoMunicipioIncidencia) {
		// The servicoCodigoTributacaoMunicipio argument is replaced by an empty string before it
		// reaches the superclass. The other values pass through unchanged.
		super.setDadosServico(servicoCodigo, servicoCnae, "", servicoDiscriminacao, servicoMunicipio, servicoMunicipioIncidencia);
	}
	
	@Override
	protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
		// No separators are used. For example, sequencia 12, numero 1, serie "A" and tipo 0 give
		// "Rps121A0".
		return "Rps" + String.valueOf(sequencia) + numero + serie + tipo;
	}
	
	@Override
	protected double getValorAliquota(double aliquota) {
		// No conversion is applied; the aliquota comes back exactly as received.
		return aliquota;
	}
	
	@Override
	protected String getNumberMask(String valueName) {
		// Aliquota uses mask "0" and Numero uses "0000000"; every other value name falls back to
		// the superclass mask.
		if ("Aliquota".equals(valueName)) {
			return "0";
		} else if ("Numero".equals(valueName)) {
			return "0000000";
		}
		return super.getNumberMask(valueName);
	}
	
}
