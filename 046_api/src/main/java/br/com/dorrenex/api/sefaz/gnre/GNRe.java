/*
 * Sends GNRE web-service requests through a SEFAZConector: lot submission, lot result lookup and
 * per-state configuration lookup. Each call method rejects null or empty XML with an L2Exception,
 * then posts it unchanged with a fixed service name and data version "1.00", returning the
 * response text. The connector's service type is set to GNRE both when it is stored and every time
 * it is fetched, so it is right at posting time even if other code changed it in between.
 */
package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class GNRe implements Serializable {
  private static final long serialVersionUID = -1L;
  
  private static final String GNRE_LOTE_RECEPCAO_METHOD = "GnreLoteRecepcao";
  
  private static final String GNRE_RESULTADO_LOTE_METHOD = "GnreResultadoLote";
  
  private static final String GNRE_CONFIG_URL_METHOD = "GnreConfigUF";


  protected String[] autoSignContexts = { "infGnre" };
  protected static Object syncObject = new Object();

  private String versaoDados = "1.00";

  private SEFAZConector conn = null;

  public GNRe(SEFAZConector conn) throws L2Exception, XPathException, IOException {
    setConector(conn);
  }
  
  private void setConector(SEFAZConector conn) {
    if(conn != null) conn.setTipoServico("GNRE");
    this.conn = conn;
  }


  /**
   * Setting the type here as well as in setConector covers a connector whose type another wrapper
   * changed, such as CTe3 setting CTE.
   */
  public SEFAZConector getConector() {
    if(this.conn != null) this.conn.setTipoServico("GNRE");
    return this.conn;
  }


  public String getVersaoDados() {
    return versaoDados;
  }


  
  /**
   * Returns "1.0" for any tag, which differs from the "1.00" the call methods post with.
   */
  public String getVersaoDados(String tag) {
    return "1.0";
  }


  
  public String callGnreLoteRecepcao(String xmlDados) throws Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do GnreLoteRecepcao.");
    
    return getConector().postSEFAZ(GNRE_LOTE_RECEPCAO_METHOD, getVersaoDados(), xmlDados);
  }
  
  public String callGnreResultadoLote(String xmlLote) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlLote)) throw new L2Exception("Informe o XML do GnreResultadoLote.");
    
    return getConector().postSEFAZ(GNRE_RESULTADO_LOTE_METHOD, getVersaoDados(), xmlLote);
  }
  
  public String callGnreConfigUF(String xmlEvento) throws Exception {
    if(Utils.isNullOrEmpty(xmlEvento)) throw new L2Exception("Informe o XML do GnreConfigUF.");
    
    return getConector().postSEFAZ(GNRE_CONFIG_URL_METHOD, getVersaoDados(), xmlEvento);
  }

}
