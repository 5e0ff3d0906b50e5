/*
 * Creates a new MunicipioTecnos for an IBGE code on every call.
 */
package br.com.dorrenex.api.nfse.padrao.tecnos;

import br.com.dorrenex.api.nfse.PadraoFactory;

public class TecnosFactory extends PadraoFactory {

	public static MunicipioTecnos get(int codigoIbge) {
		return new MunicipioTecnos(codigoIbge);
	}

}
