/*
 * Builds a MunicipioSimWeb for a municipality code from the configured entidade/cnpj and
 * entidade/nome parameters. getEntidade returns them as a two-element array, CNPJ at index 0 and
 * name at index 1, and get passes them to the constructor in that order.
 */
package br.com.dorrenex.api.nfse.padrao.simweb;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class SimWebFactory extends PadraoFactory {

	public static MunicipioSimWeb get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		String[] dados = getEntidade(codigoMunicipio);
		return new MunicipioSimWeb(codigoMunicipio, dados[0], dados[1]); // CNPJ, NOME ENTIDADE
	}
	
	private static String[] getEntidade(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
		String cnpjEntidade = getParamValue(codigoMunicipio, "entidade/cnpj", null);
		String nomeEntidade = getParamValue(codigoMunicipio, "entidade/nome", null);
		return new String[] { cnpjEntidade, nomeEntidade };
	}

}
