package br.com.dorrenex.api.nfse.padrao.equiplano;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

public class EquiplanoFactory extends PadraoFactory
{

    public static MunicipioEquiplano get(final int idConector) throws XPathExpressionException, IOException, L2Exception
    {
        final String baseURLProd = getParamValue(idConector, "webservices/producao", "https://www.esnfs.com.br:8444/enfsws/services/Enfs.EnfsHttpsSoap11Endpoint/");
        final String baseURLHomolog = getParamValue(idConector, "webservices/homologacao", "https://www.esnfs.com.br:9444/homologacaows/services/Enfs.EnfsHttpsSoap11Endpoint/");
        final String idEntidade = getParamValue(idConector, "idEntidade", null);
        return new MunicipioEquiplano(idConector, idEntidade, baseURLProd, baseURLHomolog);
    }

    public static boolean isCompatible(final String padrao)
    {
        return "EQUIPLANO".equalsIgnoreCase(padrao);
    }

}
