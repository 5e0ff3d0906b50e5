/*
 * Builds a MunicipioDBSeller from two configured addresses, webservices/producao/url and
 * webservices/homologacao/url. It also recognises the padrao name DBSELLER in any letter case.
 */
package br.com.dorrenex.api.nfse.padrao.dbseller;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class DBSellerFactory extends PadraoFactory {
    public static MunicipioDBSeller get(int codigoMunicipio) throws XPathExpressionException, IOException, L2Exception {
        return new MunicipioDBSeller(
            codigoMunicipio,
            getWebServiceURL(codigoMunicipio, "producao"),
            getWebServiceURL(codigoMunicipio, "homologacao")
        );
    }

    private static String getWebServiceURL(int codigoMunicipio, String ambiente) throws XPathExpressionException, IOException, L2Exception {
        // No fallback is given and no emptiness check is made, so whatever getParamValue returns
        // for a key goes straight to the constructor.
        return getParamValue(codigoMunicipio, "webservices/" + ambiente + "/url", null);
    }

    public static boolean isCompatible(String padrao) {
        return ("DBSELLER".equalsIgnoreCase(padrao));
    }
}
