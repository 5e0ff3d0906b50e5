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
	 * @param aDTNumber Nï¿½mero do RPS
	 * @param aSerieRPS Sï¿½rie do RPS
	 * @param aRPSType Tipo do RPS
	 * @param aState Situaï¿½ï¿½o do RPS
	 */
	public SetFocusRPS(LoteRPS aLoteRPS, int aDTNumber, String aSerieRPS, int aRPSType, int aState) {
		super(aLoteRPS, aDTNumber, aSerieRPS, aRPSType, aState);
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
