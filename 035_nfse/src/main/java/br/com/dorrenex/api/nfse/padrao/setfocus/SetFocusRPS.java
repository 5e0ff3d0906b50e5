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
	public void setDadosServico(String aItemListaServico, String aCodigoCnae, String aCodigoTributacaoMunicipio, String aDiscriminacao, int aCodigoMunicipio, int aCodigoMunicipioIncidencia) {
		// An aCodigoMunicipioIncidencia of 0 is replaced by aCodigoMunicipio.
		if (aCodigoMunicipioIncidencia == 0)
			aCodigoMunicipioIncidencia = aCodigoMunicipio;
		super.setDadosServico(aItemListaServico, aCodigoCnae, aCodigoTributacaoMunicipio, aDiscriminacao, aCodigoMunicipio, aCodigoMunicipioIncidencia);
	}
}
