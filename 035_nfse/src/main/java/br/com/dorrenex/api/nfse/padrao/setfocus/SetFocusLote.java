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
	 * @param aRazaoSocial RazÃ£o Social do Prestador
	 * @param aCNPJPrestador CNPJ do Prestador
	 * @param aInscricaoMunicipal InscriÃ§Ã£o Municipal
	 * @param aNumeroLote NÃºmero do Lote
	 * @throws Exception
	 */
	public SetFocusLote(Conector aConector, String aRazaoSocial, String aCNPJPrestador, String aInscricaoMunicipal, int aNumeroLote) throws Exception {
		super(aConector, aRazaoSocial, aCNPJPrestador, aInscricaoMunicipal, aNumeroLote);
	}

	/**
	 * Every RPS in this lote is a SetFocusRPS, so its rule for the complementary item applies to
	 * all of them.
	 */
	@Override
	protected SetFocusRPS createRPS(int aNumero, String aSerie, int aTipo, int aSequencia) {
		return new SetFocusRPS(this, aNumero, aSerie, aTipo, aSequencia);
	}
}
