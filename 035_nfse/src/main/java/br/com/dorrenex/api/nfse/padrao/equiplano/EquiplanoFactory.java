/*
 * Creates the Equiplano municipality configuration for an IBGE code from per-municipality
 * parameters. Each value falls back to a default when no parameter is set.
 */
package br.com.dorrenex.api.nfse.padrao.equiplano;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class EquiplanoFactory extends PadraoFactory
{

    public static MunicipioEquiplano get(final int codigoIBGE) throws XPathExpressionException, IOException, L2Exception
    {
        // Production and homologation endpoints each fall back to a fixed Equiplano URL when the
        // municipality has no parameter for them.
        final String baseURLProd = getParamValue(codigoIBGE, "webservices/producao", "https://www.esnfs.com.br:8444/enfsws/services/Enfs.EnfsHttpsSoap11Endpoint/");
        final String baseURLHomolog = getParamValue(codigoIBGE, "webservices/homologacao", "https://www.esnfs.com.br:9444/homologacaows/services/Enfs.EnfsHttpsSoap11Endpoint/");
        // idEntidade has no default and stays null when the parameter is missing. It is later
        // written into the lote and into cancellation requests.
        final String idEntidade = getParamValue(codigoIBGE, "idEntidade", null);
        return new MunicipioEquiplano(codigoIBGE, idEntidade, baseURLProd, baseURLHomolog);
    }

    public static boolean isCompatible(final String padrao)
    {
        // The match on the standard name ignores case.
        return "EQUIPLANO".equalsIgnoreCase(padrao);
    }

}
