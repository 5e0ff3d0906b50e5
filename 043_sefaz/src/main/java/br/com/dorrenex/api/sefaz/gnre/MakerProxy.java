/*
 * Static entry points that resolve an untyped handle to its SEFAZConector through the inherited
 * getConector, take that connector's GNRe service and forward calls to it. When the caller passes
 * only a receipt number or a UF, the request XML is built here first. Batch creation instead
 * returns a GNReXMLBuilder for the same connector.
 */
package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.xml.GNReXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathException;

public final class MakerProxy
  extends AbsMakerProxy
{
  public static final String l2sSEFAZGnreLoteRecepcao(Object pObj, String pXmlLoteDados)
    throws Exception
  {
    return getGNRe(pObj).callGnreLoteRecepcao(pXmlLoteDados);
  }
  
  public static final String l2sSEFAZGnreResultadoLote(Object pObj, String pXmlPedidoRetornoDados)
    throws Exception
  {
    GNRe gnre = getGNRe(pObj);
    // Input shorter than 20 characters is taken as a bare receipt number and wrapped in a
    // TConsLote_GNRE request carrying the connector's ambiente, so "123456" becomes
    // <numeroRecibo>123456</numeroRecibo> inside it; longer input is sent unchanged. The value
    // must not be null, since length() is called on it first.
    if (pXmlPedidoRetornoDados.length() < 20)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("<TConsLote_GNRE xmlns=\"http://www.gnre.pe.gov.br\">");
      sb.append("<ambiente>").append(gnre.getConector().getTipoAmbiente()).append("</ambiente>");
      sb.append("<numeroRecibo>").append(pXmlPedidoRetornoDados).append("</numeroRecibo>");
      sb.append("</TConsLote_GNRE>");
      
      pXmlPedidoRetornoDados = sb.toString();
    }
    return gnre.callGnreResultadoLote(pXmlPedidoRetornoDados);
  }
  
  public static final String l2sSEFAZGnreConfigUF(Object pObj, Object uf_paramsAdicionais)
    throws Exception
  {
    GNRe gnre = getGNRe(pObj);
    
    String xmlSolicitacaoDados = null;
    
    String uf = "";
    
    String receita = "";
    // Three forms are accepted: a Map holding uf and an optional receita; any value whose trimmed
    // text has exactly two characters, taken as the UF; or anything else, sent as ready XML. A
    // null argument prints as "null" (four characters), lands in the last branch as "", and
    // callGnreConfigUF then rejects it with L2Exception.
    if ((uf_paramsAdicionais instanceof Map))
    {
      Map<String, Object> adicionais = (Map)uf_paramsAdicionais;
      uf = getString(adicionais, "uf");
      receita = getString(adicionais, "receita");
    }
    else if (String.valueOf(uf_paramsAdicionais).trim().length() == 2)
    {
      uf = String.valueOf(uf_paramsAdicionais).trim();
    }
    else
    {
      xmlSolicitacaoDados = uf_paramsAdicionais == null ? "" : String.valueOf(uf_paramsAdicionais);
    }
    if (xmlSolicitacaoDados == null)
    {
      String ufSigla = BRUtils.getUFSigla(uf);
      StringBuilder sb = new StringBuilder();
      sb.append("<TConsultaConfigUf xmlns=\"http://www.gnre.pe.gov.br\">");
      sb.append("<ambiente>").append(gnre.getConector().getTipoAmbiente()).append("</ambiente>");
      sb.append("<uf>").append(ufSigla).append("</uf>");
      if (!StrUtils.isNullOrEmpty(receita)) {
        sb.append("<receita>").append(receita).append("</receita>");
      }
      sb.append("</TConsultaConfigUf>");
      
      xmlSolicitacaoDados = sb.toString();
    }
    return gnre.callGnreConfigUF(xmlSolicitacaoDados);
  }
  
  public static final XMLBuilderIntf l2sSEFAZGNREXMLCriarLote(Object pObj, String versao)
    throws Exception
  {
    SEFAZConector conector = getConector(pObj);
    // The authorization check runs only when the connector's ambiente is 1; any other value skips
    // it.
    if (conector.getTipoAmbiente() == 1) {
      Authorization.checkAuth("SEFAZ-XML", BUILD_DATE);
    }
    return GNReXMLBuilder.criarXML(conector, versao);
  }
  
  private static GNRe getGNRe(Object pObj)
    throws L2Exception, XPathException, IOException
  {
    return getConector(pObj).getGNRe();
  }
}
