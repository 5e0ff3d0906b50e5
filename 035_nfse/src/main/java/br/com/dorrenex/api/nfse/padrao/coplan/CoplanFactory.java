/*
 * Builds a MunicipioCoplan for a municipality code from the per-city configuration. It reads one
 * web service address for production and one for homologation, and it reports whether a padrao
 * name selects this implementation. get calls getWebServiceConfig twice and passes both results to
 * the constructor, so a failure in either lookup stops construction.
 */
package br.com.dorrenex.api.nfse.padrao.coplan;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class CoplanFactory extends PadraoFactory {
    public static Municipio get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
        return new MunicipioCoplan(
            codigoMunicipio,
            getWebServiceConfig(codigoMunicipio, "producao", null),
            getWebServiceConfig(codigoMunicipio, "homologacao", "https://www.gp.srv.br/tributario/homologacao/anfse_web_service")
        );
    }

    /**
     * Reads the key webservices/<ambiente>, with urlPadrao as the fallback given to getParamValue;
     * production passes null, so it has no fallback. A result that StrUtils.isNullOrEmpty flags
     * aborts with an IOException naming the environment, so a MunicipioCoplan built here gets no
     * empty address.
     */
    private static String getWebServiceConfig(int codigoMunicipio, String ambiente, String urlPadrao) throws XPathExpressionException, IOException, L2Exception {
        String valor = getParamValue(codigoMunicipio, "webservices/" + ambiente, urlPadrao);

        if (StrUtils.isNullOrEmpty(valor)) {
            throw new IOException("A configura\ufffd\ufffdo '" + ambiente + "' n\ufffdo retornou um valor v\ufffdlido.");
        }

        return valor;
    }

    public static boolean isCompatible(String padrao) {
        // Matches "Coplan" in any letter case; a null padrao gives false.
        return ("Coplan".equalsIgnoreCase(padrao));
    }
}
