/*
 * Sends CT-e web-service requests, including OS reception and DF-e distribution, through a
 * SEFAZConector held from construction. Every call method first rejects null or empty XML with an
 * L2Exception. It then fetches the connector through getConector, which stamps its service type as
 * CTE, and posts the XML under a fixed service name. All services use data version "3.00" except
 * CTeDistribuicaoDFe, which posts with the tag-based version "1.00". The connector's service type
 * is the only state changed, and it is set again on each call.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class CTe3 implements Serializable {
  private static final long serialVersionUID = -2205431295329978931L;
  
  private static final String CTE_RECEPCAO_METHOD = "CteRecepcao";
  
  private static final String CTE_RET_RECEPCAO_METHOD = "CteRetRecepcao";
  
  private static final String CTE_INUTILIZACAO_METHOD = "CteInutilizacao";
  
  private static final String CTE_CONSULTA_PROTOCOLO_METHOD = "CteConsultaProtocolo";
  
  private static final String CTE_STATUS_SERVICO_METHOD = "CteStatusServico";
  
  private static final String CTE_CANCELAMENTO_METHOD = "CteCancelamento";
  
  private static final String CTE_RECEPCAO_EVENTO_METHOD = "CteRecepcaoEvento";
  
  private static final String CTE_DISTRIBUICAO_DFE_METHOD = "CTeDistribuicaoDFe";
  
  private static final String CTE_RECEPCAO_OS_METHOD = "CTeRecepcaoOS";
  

  protected String[] autoSignContexts = { "infCte" };
  protected static Object syncObject = new Object();

  private String versaoDados = "3.00";

  private SEFAZConector conn = null;


  /**
   * Stores the connector without touching its service type; getConector sets the type at each
   * access instead.
   */
  public CTe3(SEFAZConector conn) throws L2Exception, XPathException, IOException {
    this.conn = conn;
  }



  public SEFAZConector getConector() {
    // Setting the type on every access means a connector whose type was switched elsewhere, for
    // example to GNRE by GNRe, is put back to CTE right before each post. A null connector skips
    // this and is returned as null.
    if(this.conn != null) this.conn.setTipoServico("CTE");
    return this.conn;
  }

  public String getVersaoDados() {
    return versaoDados;
  }


  
  /**
   * Ignores the tag and always returns "1.00"; only callCteDistribuicaoDFe uses this overload.
   */
  public String getVersaoDados(String tag) {
    return "1.00";
  }


  public String callCteRecepcao(String xmlDados) throws Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do CteRecepcao.");
    
    return getConector().postSEFAZ(CTE_RECEPCAO_METHOD, getVersaoDados(), xmlDados);
  }
  
  public String callCteRetRecepcao(String xmlLote) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlLote)) throw new L2Exception("Informe o XML do CteRetRecepcao.");
    
    return getConector().postSEFAZ(CTE_RET_RECEPCAO_METHOD, getVersaoDados(), xmlLote);
  }
  
  public String callCteRecepcaoEvento(String xmlLote) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlLote)) throw new L2Exception("Informe o XML do CteRecepcaoEvento.");
    
    return getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xmlLote);
  }

  public String callCteCancelamento(String xmlConsultaLote) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlConsultaLote)) throw new L2Exception("Informe o XML do CteCancelamento.");
    
    return getConector().postSEFAZ(CTE_CANCELAMENTO_METHOD, getVersaoDados(), xmlConsultaLote);
  }

  public String callCteInutilizacao(String xmlConsultaCadastro) throws Exception {
    if(Utils.isNullOrEmpty(xmlConsultaCadastro)) throw new L2Exception("Informe o XML do CteInutilizacao.");
    
    return getConector().postSEFAZ(CTE_INUTILIZACAO_METHOD, getVersaoDados(), xmlConsultaCadastro);
  }

  public String callCteStatusServico(String xml) throws Exception {
    if(Utils.isNullOrEmpty(xml)) throw new L2Exception("Informe o XML do CteStatusServico.");
    
    return getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, getVersaoDados(), xml);
  }

  public String callCteConsultaProtocolo(String xmlEvento) throws Exception {
    if(Utils.isNullOrEmpty(xmlEvento)) throw new L2Exception("Informe o XML do CteConsultaProtocolo.");
    
    return getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlEvento);
  }

  

  /**
   * Posts under "CTeRecepcaoOS" with the standard data version "3.00".
   */
  public String callCTeRecepcaoOS(String xmlEvento) throws Exception {
    if(Utils.isNullOrEmpty(xmlEvento)) throw new L2Exception("Informe o XML do CTeRecepcaoOS.");
    
    return getConector().postSEFAZ(CTE_RECEPCAO_OS_METHOD, getVersaoDados(), xmlEvento);
  }

  public String callCteDistribuicaoDFe(String xmlDados) throws Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do CteDistribuicaoDFe.");
    
    // Here the version comes from the tag overload, so the request goes out as version "1.00"
    // rather than "3.00".
    return getConector().postSEFAZ(CTE_DISTRIBUICAO_DFE_METHOD, getVersaoDados(CTE_DISTRIBUICAO_DFE_METHOD), xmlDados);
  }


}
