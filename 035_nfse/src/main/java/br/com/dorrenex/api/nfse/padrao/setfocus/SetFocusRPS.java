package br.com.dorrenex.api.nfse.padrao.setfocus;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

/**
 * Implementcao do RPS neste padrco
 * Geralmente nco sobrescrito portanto pode ser reutilizado. Mas é preciso sobrescrever `createRPS()` na classe de lote para nco utilizar esta.
 * Porém nem este método é obrigatório.
 *
 */
public class SetFocusRPS extends RPSABRASF2 {
	/**
	 * Construtor
	 * @param aLoteRPS Lote de RPS ao qual este RPS pertence
	 * @param aNumero Nï¿½mero do RPS
	 * @param aSerie Sï¿½rie do RPS
	 * @param aTipo Tipo do RPS
	 * @param aSequencia Ordem do RPS no lote
	 */
	public SetFocusRPS(LoteRPS aLoteRPS, int aNumero, String aSerie, int aTipo, int aSequencia) {
		super(aLoteRPS, aNumero, aSerie, aTipo, aSequencia);
	}

	@Override
	public void setDadosServico(String aCodServico, String aDesc, String aExigibilidaISSQN, String aMuniIncide, int aAliquotaEmCentesimos, int aItemListaComplementar) {
		// A complementary item of 0 is replaced by the rate in hundredths, e.g. a rate of 250
		// (2.50%) also gives item 250.
		if (aItemListaComplementar == 0)
			aItemListaComplementar = aAliquotaEmCentesimos;
		super.setDadosServico(aCodServico, aDesc, aExigibilidaISSQN, aMuniIncide, aAliquotaEmCentesimos, aItemListaComplementar);
	}
}
