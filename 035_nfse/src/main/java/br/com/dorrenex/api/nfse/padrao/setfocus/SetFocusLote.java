package br.com.dorrenex.api.nfse.padrao.setfocus;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;

/**
 * Implementcao do Lote de NFSe neste padrco
 * Geralmente não sobrescrito portanto pode ser reutilizado. Mas é preciso sobrescrever `createRPS()` para não utilizar a mesma classe.
 * Entretanto este método é opcional.
 *
 */
public class SetFocusLote extends LoteRPSABRASF2 {

	/**
	 * Construtor
	 *
	 * @param aConector Objeto do Conector
	 * @param aCNPJPrestador CNPJ do Prestador
	 * @param aIE InscriÃ§Ã£o Estadual
	 * @param aSerie Numero de SÃ©rie
	 * @param aDTNumber NÃºmero do Lote
	 * @throws Exception
	 */
	public SetFocusLote(Conector aConector, String aCNPJPrestador, String aIE, String aSerie, int aDTNumber) throws Exception {
		super(aConector, aCNPJPrestador, aIE, aSerie, aDTNumber);
	}

	/**
	 * Every RPS in this lote is a SetFocusRPS, so its rule for the complementary item applies to
	 * all of them.
	 */
	@Override
	protected SetFocusRPS createRPS(int aDTNumber, String aSerieRPS, int aRPSType, int aState) {
		return new SetFocusRPS(this, aDTNumber, aSerieRPS, aRPSType, aState);
	}
}
