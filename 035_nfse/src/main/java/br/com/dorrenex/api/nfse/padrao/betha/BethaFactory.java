/*
 * Builds a MunicipioBetha for a municipality code and passes it the parameter map that
 * getParametros returns for that same code.
 */
package br.com.dorrenex.api.nfse.padrao.betha;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

public class BethaFactory extends PadraoFactory {

	public static Municipio get(int codMunicipio) throws L2Exception {
		return new MunicipioBetha(codMunicipio, getParametros(codMunicipio));
	}
	
}
