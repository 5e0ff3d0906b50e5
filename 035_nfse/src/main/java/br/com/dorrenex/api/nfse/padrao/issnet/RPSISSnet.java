/*
 * Adapts the RPS builder of RPSABRASF to this standard. While the parent builds, every tag gets a
 * "tc:" prefix, and CodigoMunicipio and Uf map to this schema's names. The aliquota passes through
 * unscaled. Outside production, the service municipality code is forced to 999 before the parent
 * stores it.
 */
package br.com.dorrenex.api.nfse.padrao.issnet;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class RPSISSnet extends RPSABRASF {

  public RPSISSnet(LoteRPSISSnet lote, int numero, String serie, int tipo, int sequencia) {
    super(lote, numero, serie, tipo, sequencia);
  }

  @Override
  public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
    // Ambiente homologação = 999
    if (!getLote().getConector().getMunicipio().getAmbienteProducao())
      codigoMunicipio = 999;

    // The 999 swap happens before delegating, so in test mode the parent only sees 999;
    // codigoMunicipioIncidencia is passed on unchanged.
    super.setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio, codigoMunicipioIncidencia);
  }

  @Override
  protected String fixElementName(Element elem, String tag) {
    if (tag.equals("CodigoMunicipio")) {
      // If the name of elem's parent node contains Tomador, the tag becomes tc:Cidade; anywhere
      // else it becomes tc:MunicipioPrestacaoServico.
      if (elem.getParentNode().getNodeName().contains("Tomador"))
        return "tc:Cidade";
      else
        return "tc:MunicipioPrestacaoServico";
    }
    else if (tag.equals("Uf"))
      return "tc:Estado";
    else
      return "tc:" + tag;
  }

  @Override
  protected double getValorAliquota(double aliquota) {
    // The rate is returned exactly as given, with no scaling.
    return aliquota;
  }

  @Override
  public void setDadosTomador(String cnpj, String im, String cf, String razao, String endereco, String numero, String complemento, String bairro, String municipio, String uf, String pais, String cep, String fone, String email, String passaporte, String adicional) {
    super.setDadosTomador(cnpj, im, cf, razao, endereco, numero, complemento, bairro, municipio, uf, pais, cep, fone, email, passaporte, adicional);
  }

  @Override
  protected void buildCpfCNPJ(Element root, String cnpj) {
    // Always a Cnpj child, whatever the length of cnpj.
    Element cpfcnpj = Util.addXMLElement(root, "tc:CpfCnpj");
    Util.addXMLElement(cpfcnpj, "tc:Cnpj", cnpj);
  }
}
