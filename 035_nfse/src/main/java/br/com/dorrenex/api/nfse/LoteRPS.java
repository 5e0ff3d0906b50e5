/*
 * Abstract base for a batch of RPS documents held as a DOM Document. The constructor stores the
 * provider's data and then calls the subclass's initXML to build the document. That means initXML
 * runs before any subclass field initializer or constructor body. Subclasses supply the RPS list
 * element, new RPS entries and the final XML. getRPS and setOptanteSIMPLES have default behaviour
 * that subclasses may override.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class LoteRPS implements RecoverableObject {
  Conector con;
  Document doc;
  private String cnpj;
  private String inscMunicipal;
  private String razaoSocial;

  private String uid;

  public LoteRPS(Conector conector, String razaoSocial, String cnpj, String inscMunPrestador, int numeroLote) throws Exception {
    this.con = conector;
    this.cnpj = cnpj;
    this.inscMunicipal = inscMunPrestador;
    this.razaoSocial = razaoSocial;
    this.doc = initXML(numeroLote, this.inscMunicipal);
    // The UID is the CNPJ text followed by the batch number; for example, CNPJ 123 and batch 7
    // give LOTE:1237, and a null CNPJ with batch 0 gives LOTE:null0.
    this.uid = cnpj + numeroLote;
  }

  public abstract RPS novoRPS(int numero, String serie, int tipo);

  public RPS getRPS(int i) throws L2Exception {
    throw new L2Exception("N\uFFFDo implementado: getRPS");
  }

  /**
   * Counts every child node of the list element, text nodes included; with no list element it
   * reports 1.
   */
  public int getQtdRPS() {
    if (getListaRPS() != null && getListaRPS().getChildNodes() != null) {
      return getListaRPS().getChildNodes().getLength();
    }
    return 1;
  }

  public abstract Element getListaRPS();

  protected abstract Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception;

  protected void finalizeXML() throws Exception {}

  public abstract String getXML(boolean assinar) throws Exception;

  protected Document getDocument() {
    return this.doc;
  }

  public String getCNPJ() {
    return this.cnpj;
  }

  public String getInscricaoMunicipal() {
    return this.inscMunicipal;
  }

  public Conector getConector() {
    return this.con;
  }

  public String getRazaoSocial() {
    return this.razaoSocial;
  }

  public void setOptanteSIMPLES(Date data, double aliquota, String anexos) {}

  public String getUID() {
    return "LOTE:" + this.uid;
  }
}
