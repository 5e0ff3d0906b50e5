/*
 * Supplies the DUETO municipality object for an IBGE code by constructing a MunicipioDUETO.
 */
package br.com.dorrenex.api.nfse.padrao.dueto;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;

public abstract class DUETOFactory extends PadraoFactory {

	public static Municipio get(int codIBGE) throws Exception
	{
		return new MunicipioDUETO(codIBGE);
	}
}
