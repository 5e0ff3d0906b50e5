/*
 * Wraps a ready-made batch XML string as a LoteRPS. It passes a null CNPJ and batch 0 to the base
 * class, whose document stays null because initXML returns null. getXML returns the stored string
 * whatever the signing flag, and getRPS wraps that same XML in a new RPSXML on each call.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.utils.L2Exception;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSXML extends LoteRPS {
  private String xml;

  public LoteRPSXML(Conector conector, String xml) throws Exception {
    super(conector, conector.getRazaoSocial(), null, conector.getInscricaoMunicipal(), 0);
    this.xml = xml;
  }

  @Override
  public RPS novoRPS(int numero, String serie, int tipo) {
    return null;
  }

  @Override
  public Element getListaRPS() {
    return null;
  }

  @Override
  protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception {
    return null;
  }

  @Override
  public String getXML(boolean assinar) throws Exception {
    return this.xml;
  }

  @Override
  public RPS getRPS(int i) throws L2Exception {
    return new RPSXML(this, this.xml);
  }
}
