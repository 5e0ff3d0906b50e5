/*
 * Sends MDFe request XML through a SEFAZConector and returns the response string it gives back.
 * Each call method first rejects a null or empty payload with an L2Exception. It then takes the
 * connector from getConector, which sets its service type to MDFE, and posts the XML under the
 * service method name with the version from getVersaoDados. The connector is passed in at
 * construction and kept for the object's life, so every call goes through the same instance.
 */
package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class MDFe implements Serializable
{
  private static final long serialVersionUID = -1;
  
  private static final String MDFE_RECEPCAO_METHOD = "MDFeRecepcao";
  private static final String MDFE_RET_RECEPCAO_METHOD = "MDFeRetRecepcao";
  private static final String MDFE_RECEPCAO_EVENTO_METHOD = "MDFeRecepcaoEvento";
  private static final String MDFE_CONSULTA_METHOD = "MDFeConsulta";
  private static final String MDFE_STATUS_SERVICO_METHOD = "MDFeStatusServico";
  private static final String MDFE_CONS_NAO_ENC_METHOD = "MDFeConsNaoEnc";
  
  protected String[] autoSignContexts = { "infMdfe" };
  
  protected static Object syncObject = new Object();
  
  /**
   * Data version sent with every post; nothing in this class changes it, so each request carries
   * the value set here.
   */
  private String versaoDados = "1.0";
  private SEFAZConector conn;
  
  public MDFe(SEFAZConector conn) throws L2Exception, XPathException, IOException
  {
    this.conn = conn;
  }
  
  /**
   * Re-applies the MDFE service type on each access, so any type set on the connector earlier is
   * replaced before every post; a null connector is returned as is.
   */
  public SEFAZConector getConector()
  {
    if (conn != null) {
      conn.setTipoServico("MDFE");
    }
    return conn;
  }
  
  public String getVersaoDados()
  {
    return versaoDados;
  }
  
  public String getVersaoDados(String tag)
  {
    return "1.0";
  }
  
  public String callMDFeRecepcao(String xmlDados)
    throws Exception
  {
    // The check runs before the connector is touched, so an empty payload fails with an
    // L2Exception and nothing is sent.
    if (Utils.isNullOrEmpty(xmlDados)) {
      throw new L2Exception("Informe o XML do MDFeRecepcao.");
    }
    return getConector().postSEFAZ("MDFeRecepcao", getVersaoDados(), xmlDados);
  }
  
  public String callMDFeRetRecepcao(String xmlLote)
    throws L2Exception, Exception
  {
    if (Utils.isNullOrEmpty(xmlLote)) {
      throw new L2Exception("Informe o XML do MDFeRetRecepcao.");
    }
    // Whatever postSEFAZ returns or throws reaches the caller unchanged; the response is not
    // parsed here.
    return getConector().postSEFAZ("MDFeRetRecepcao", getVersaoDados(), xmlLote);
  }
  
  public String callMDFeRecepcaoEvento(String xmlLote)
    throws L2Exception, Exception
  {
    if (Utils.isNullOrEmpty(xmlLote)) {
      throw new L2Exception("Informe o XML do MDFeRecepcaoEvento.");
    }
    return getConector().postSEFAZ("MDFeRecepcaoEvento", getVersaoDados(), xmlLote);
  }
  
  public String callMDFeConsNaoEnc(String xmlConsultaLote)
    throws L2Exception, Exception
  {
    if (Utils.isNullOrEmpty(xmlConsultaLote)) {
      throw new L2Exception("Informe o XML do MDFeConsNaoEnc.");
    }
    return getConector().postSEFAZ("MDFeConsNaoEnc", getVersaoDados(), xmlConsultaLote);
  }
  
  public String callMDFeStatusServico(String xml)
    throws Exception
  {
    if (Utils.isNullOrEmpty(xml)) {
      throw new L2Exception("Informe o XML do MDFeStatusServico.");
    }
    return getConector().postSEFAZ("MDFeStatusServico", getVersaoDados(), xml);
  }
  
  public String callMDFeConsulta(String xmlEvento)
    throws Exception
  {
    if (Utils.isNullOrEmpty(xmlEvento)) {
      throw new L2Exception("Informe o XML do MDFeConsulta.");
    }
    return getConector().postSEFAZ("MDFeConsulta", getVersaoDados(), xmlEvento);
  }
}
