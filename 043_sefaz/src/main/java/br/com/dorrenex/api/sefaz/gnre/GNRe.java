/*
 * Wraps a SEFAZConector and sends GNRE XML requests through it. Each of the three call methods
 * rejects a null or empty payload with L2Exception, then posts it through postSEFAZ under its own
 * method name with the data version "2.00". The connector's service type is set to GNRE when it is
 * stored and again on every getConector call, so posts go out as GNRE even if the same connector
 * object was switched to another type in between.
 */
package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class GNRe
  implements Serializable
{
  private static final long serialVersionUID = -1L;
  private static final String GNRE_LOTE_RECEPCAO_METHOD = "GnreLoteRecepcao";
  private static final String GNRE_RESULTADO_LOTE_METHOD = "GnreResultadoLote";
  private static final String GNRE_CONFIG_URL_METHOD = "GnreConfigUF";
  protected String[] autoSignContexts = { "infGnre" };
  protected static Object syncObject = new Object();
  
  private String versaoDados = "2.00";
  private SEFAZConector conn;
  
  public GNRe(SEFAZConector conector)
    throws L2Exception, XPathException, IOException
  {
    setConector(conector);
  }
  
  /**
   * A null connector is stored as it is; only the setTipoServico step is skipped.
   */
  private void setConector(SEFAZConector conector)
  {
    if (conector != null)
    {
      conector.setTipoServico("GNRE");
    }
    
    conn = conector;
  }
  
  public SEFAZConector getConector()
  {
    if (conn != null)
    {
      conn.setTipoServico("GNRE");
    }
    
    return conn;
  }
  
  public String getVersaoDados()
  {
    return versaoDados;
  }
  
  public String getVersaoDados(String dados)
  {
    return versaoDados;
  }
  
  /**
   * The payload is checked before getConector is called, so an empty payload fails without
   * touching the connector.
   */
  public String callGnreLoteRecepcao(String xmlLoteDados)
    throws Exception
  {
    if (StrUtils.isNullOrEmpty(xmlLoteDados)) {
      throw new L2Exception("Informe o XML do GnreLoteRecepcao.");
    }
    return getConector().postSEFAZ(GNRE_LOTE_RECEPCAO_METHOD, getVersaoDados(), xmlLoteDados);
  }
  
  public String callGnreResultadoLote(String xmlPedidoRetornoDados)
    throws L2Exception, Exception
  {
    if (StrUtils.isNullOrEmpty(xmlPedidoRetornoDados)) {
      throw new L2Exception("Informe o XML do GnreResultadoLote.");
    }
    return getConector().postSEFAZ(GNRE_RESULTADO_LOTE_METHOD, getVersaoDados(), xmlPedidoRetornoDados);
  }
  
  public String callGnreConfigUF(String xmlSolicitacaoDados)
    throws Exception
  {
    if (StrUtils.isNullOrEmpty(xmlSolicitacaoDados)) {
      throw new L2Exception("Informe o XML do GnreConfigUF.");
    }
    return getConector().postSEFAZ(GNRE_CONFIG_URL_METHOD, getVersaoDados(), xmlSolicitacaoDados);
  }
}
