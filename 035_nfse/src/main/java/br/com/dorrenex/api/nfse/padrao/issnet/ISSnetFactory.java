package br.com.dorrenex.api.nfse.padrao.issnet;

import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

/**
 * Factory Class para o padrão ISSnet
 * 
 */
public class ISSnetFactory extends PadraoFactory {
  /**
   * Cria uma nova instância do objeto MunicipioISSnet
   * 
   * @param codigo do município
   * @return objeto MunicipioISSnet com o código de município fornecido
   * 
   * @throws L2Exception em caso de URLs inválidas para o webservice
   * @throws XPathExpressionException
   * @throws IOException
   */
  public static MunicipioISSnet get(int codigo) throws L2Exception, XPathExpressionException, IOException {
    // Only the production URL is required. If it is absent, the exception below is thrown and no
    // municipality object is built.
    String tmp = getParamValue(codigo, "webservices/producao", null);
    if (tmp != null) {
      if (!tmp.toLowerCase().startsWith("http"))
        throw new L2Exception("URL inv\ufffdlida para o munic\ufffdpio: '" + codigo + "'. URL: " + tmp);

      String urlProducao = tmp;
      // Homologation falls back to the shared ISSnet test endpoint when the municipality
      // configures none.
      String urlHomologacao = getParamValue(codigo, "webservices/homologacao", "https://abrasf.issnetonline.com.br/webserviceabrasf/homologacao/servicos.asmx");

      return new MunicipioISSnet(codigo, urlProducao, urlHomologacao);
    }

    throw new L2Exception("Sem uma URL v\ufffdlida para o munic\ufffdpio: '" + codigo + "'. URL: " + tmp);
  }
}
