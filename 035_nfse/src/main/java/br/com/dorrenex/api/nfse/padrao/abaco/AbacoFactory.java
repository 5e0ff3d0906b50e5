package br.com.dorrenex.api.nfse.padrao.abaco;

import br.com.dorrenex.api.nfse.PadraoFactory;

/**
 * Factory class to create new instances of {@link MunicipioAbaco}, the main
 * class of this package to treat specific features for each city using a padrao ABACO.
 */
public class AbacoFactory extends PadraoFactory {

	/**
	 * Creates a new {@link MunicipioAbaco} for the given city code.
	 */
	public static MunicipioAbaco get(final int munCod) throws Exception {
		// Both environment URLs are read up front; MunicipioAbaco picks one on each call according
		// to the environment.
		return new MunicipioAbaco(munCod, getWebServiceURL(munCod, "producao"), getWebServiceURL(munCod, "homologacao"));
	}

	/**
	 * Load the specific endpoint for the web service, according to the environment
	 * parameter given as 'webservices/' followed by the environment name.
	 */
	private static String getWebServiceURL(final int munIBGE, final String tpAmbiente) throws Exception {
		// The parameter key is "webservices/producao" or "webservices/homologacao".
		return getParamValue(munIBGE, new StringBuilder("webservices/").append(tpAmbiente).toString(), null);
	}
}
