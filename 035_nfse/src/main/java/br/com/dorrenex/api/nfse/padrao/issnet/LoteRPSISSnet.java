/*
 * Builds the RPS batch XML for this standard by overriding hooks that LoteRPSABRASF calls while
 * building. Every element name gets a "tc:" prefix except the root and LoteRps, and the root
 * carries the default and tc namespace declarations. Each novoRPS increments the RPS counter
 * first, so the new RPSISSnet gets the updated count as its sequence.
 */
package br.com.dorrenex.api.nfse.padrao.issnet;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

/**
 * Implementação de Lote de RPSs para o padrão ISSnet
 * 
 *
 */
public class LoteRPSISSnet extends LoteRPSABRASF {

  public LoteRPSISSnet(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
    super(conector, cnpj, inscricaoMunicipal, numeroLote);
  }

  @Override
  protected void buildCpfCNPJ(Element elem) {
    // CpfCnpj always wraps a Cnpj child filled from getCNPJ(), whatever its length.
    Element cpfcnpj = Util.addXMLElement(elem, fixElementName(elem, "CpfCnpj"));
    setElementAttributes(cpfcnpj);

    Element cnpj = Util.addXMLElement(cpfcnpj, fixElementName(cpfcnpj, "Cnpj"), getCNPJ());
    setElementAttributes(cnpj);
  }

  @Override
  protected void setElementAttributes(Element elem) {
    // NumeroLote returns before the parent's attributes are applied, so it gets none.
    String n = elem.getNodeName();
    if (n.equals("NumeroLote"))
      return;

    super.setElementAttributes(elem);
    if (n.equals("EnviarLoteRpsEnvio")) {
      elem.setAttribute("xmlns", "http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_enviar_lote_rps_envio.xsd");
      elem.setAttribute("xmlns:tc", "http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_complexos.xsd");
    }
  }

  @Override
  protected String fixElementName(Element elem, String tag) {
    if (tag.equals("LoteRps"))
      return tag;

    if (!tag.equals("EnviarLoteRpsEnvio"))
      return "tc:" + tag;

    return super.fixElementName(elem, tag);
  }

  @Override
  public RPSABRASF novoRPS(int numero, String serie, int tipo) {
    incRPS();
    return new RPSISSnet(this, numero, serie, tipo, getRpsCount());
  }
  
  /**
   * The RPS flag is forced to false and only the batch flag reaches the parent.
   */
  @Override
  protected String getXML(boolean assinarRPS, boolean assinarLote) throws Exception {
    // Não assina o XML aqui
    return super.getXML(false, assinarLote);
  }
}
