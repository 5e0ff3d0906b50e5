/*
 * Ties the GINFES municipality base to the CE_FORTALEZA code, passing null for both remaining
 * constructor arguments.
 */
package br.com.dorrenex.api.nfse.uf.ce;

import br.com.dorrenex.api.nfse.padrao.ginfes.MunicipioGINFES;

public class Fortaleza extends MunicipioGINFES{
	public static final int CE_FORTALEZA = 2304400;

	public Fortaleza() {
		super(CE_FORTALEZA, null, null);
	}

}
