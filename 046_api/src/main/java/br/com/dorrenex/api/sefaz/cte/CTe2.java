/*
 * Sends CT-e web-service requests through a SEFAZConector held from construction. Each call method
 * rejects a null or empty XML argument with an L2Exception, then hands the XML unchanged to
 * postSEFAZ with a fixed service name and the data version "3.00", and returns the connector's
 * response text. The class changes no state besides holding the connector, and it leaves the
 * connector's service type as the caller set it.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class CTe2 implements Serializable {
  private static final long serialVersionUID = -2205431295329978931L;
  
  private static final String CTE_RECEPCAO_METHOD = "CteRecepcao";
  
  private static final String CTE_RET_RECEPCAO_METHOD = "CteRetRecepcao";
  
  private static final String CTE_INUTILIZACAO_METHOD = "CteInutilizacao";
  
  private static final String CTE_CONSULTA_PROTOCOLO_METHOD = "CteConsultaProtocolo";
  
  private static final String CTE_STATUS_SERVICO_METHOD = "CteStatusServico";
  
  private static final String CTE_CANCELAMENTO_METHOD = "CteCancelamento";
  
  private static final String CTE_RECEPCAO_EVENTO_METHOD = "CteRecepcaoEvento";


  protected String[] autoSignContexts = { "infCte" };
  protected static Object syncObject = new Object();

  private String versaoDados = "3.00";

  private SEFAZConector conn = null;


  /**
   * Keeps the connector as passed, including null; with null, every call method passes its input
   * check and then fails when it dereferences getConector().
   */
  public CTe2(SEFAZConector conn) throws L2Exception, XPathException, IOException {
    this.conn = conn;
  }



  /**
   * Returns the stored connector untouched; unlike CTe3, it does not set the service type to CTE
   * before each post.
   */
  public SEFAZConector getConector() {
    return this.conn;
  }

  public String getVersaoDados() {
    return versaoDados;
  }


  
  /**
   * Returns "1.00" whatever tag is passed; the call methods here use the no-argument version
   * instead.
   */
  public String getVersaoDados(String tag) {
    return "1.00";
  }


  /**
   * The emptiness check runs before the connector is touched, so bad input never reaches the web
   * service; the other call methods follow the same pattern with their own service names.
   */
  public String callCteRecepcao(String xmlDados) throws Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do CteRecepcao.");
    
    return getConector().postSEFAZ(CTE_RECEPCAO_METHOD, getVersaoDados(), xmlDados);
  }
  
  public String callCteRetRecepcao(String xmlConsultaLote) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlConsultaLote)) throw new L2Exception("Informe o XML do CteRetRecepcao.");
    
    return getConector().postSEFAZ(CTE_RET_RECEPCAO_METHOD, getVersaoDados(), xmlConsultaLote);
  }
  
  public String callCteRecepcaoEvento(String xmlEvento) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlEvento)) throw new L2Exception("Informe o XML do CteRecepcaoEvento.");
    
    return getConector().postSEFAZ(CTE_RECEPCAO_EVENTO_METHOD, getVersaoDados(), xmlEvento);
  }

  public String callCteCancelamento(String xmlDados) throws L2Exception, Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do CteCancelamento.");
    
    return getConector().postSEFAZ(CTE_CANCELAMENTO_METHOD, getVersaoDados(), xmlDados);
  }

  public String callCteInutilizacao(String xmlDados) throws Exception {
    if(Utils.isNullOrEmpty(xmlDados)) throw new L2Exception("Informe o XML do CteInutilizacao.");
    
    return getConector().postSEFAZ(CTE_INUTILIZACAO_METHOD, getVersaoDados(), xmlDados);
  }

  public String callCteStatusServico(String xml) throws Exception {
    if(Utils.isNullOrEmpty(xml)) throw new L2Exception("Informe o XML do CteStatusServico.");
    
    return getConector().postSEFAZ(CTE_STATUS_SERVICO_METHOD, getVersaoDados(), xml);
  }

  public String callCteConsultaProtocolo(String xmlConsultaProtocolo) throws Exception {
    if(Utils.isNullOrEmpty(xmlConsultaProtocolo)) throw new L2Exception("Informe o XML do CteConsultaProtocolo.");
    
    return getConector().postSEFAZ(CTE_CONSULTA_PROTOCOLO_METHOD, getVersaoDados(), xmlConsultaProtocolo);
  }




}
