/*
 * Builds the parameter map for the generic ABRASF 2 superclass: both environment URLs as given and
 * the data version fixed at 2.04, keyed by inherited constants.
 */
package br.com.dorrenex.api.nfse.padrao.ginfes;

import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2Dyn;

import java.util.Map;
import java.util.TreeMap;

/**
 * GINFES version 2.0.4 (webservices/versao): the ABRASF 2.04 layout, through the generic ABRASF 2
 * municipality with the GINFES URLs.
 */
public class MunicipioGINFESv204 extends MunicipioABRASF2Dyn {

	public MunicipioGINFESv204(int codigoIBGE, String ambHomologacao, String ambProducao) {
		super(codigoIBGE, parametros(ambHomologacao, ambProducao));
	}

	/**
	 * Static because it runs inside the super(...) argument, before the instance exists.
	 */
	private static Map<String, Object> parametros(String ambHomologacao, String ambProducao) {
		Map<String, Object> p = new TreeMap<String, Object>();
		p.put(URL_HOMOLOGACAO, ambHomologacao);
		p.put(URL_PRODUCAO, ambProducao);
		p.put(PARAM_VERSAO_DADOS, "2.04");
		return p;
	}

	/**
	 * Overrides the standard name so these municipalities report GINFES.
	 */
	@Override
	public String getPadrao() {
		return "GINFES";
	}
}
