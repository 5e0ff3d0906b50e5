/*
 * Builds or passes through GNRE request XML and sends it through the GNRe wrapper obtained from
 * the resolved connector. Lot results and state configuration can be requested with short input, a
 * receipt number or a state. That input is wrapped in a GNRE-namespace envelope carrying the
 * connector's environment type, while other input is sent as ready-made XML. Creating a builder is
 * gated by an authorization check in environment type 1.
 */
package br.com.dorrenex.api.sefaz.gnre;

import br.com.dorrenex.api.sefaz.AbsMakerProxy;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.xml.GNReXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathException;

public final class MakerProxy extends AbsMakerProxy {

  //SEFAZ GNRE : envia xml com as GNRE
	public static final String l2sSEFAZGnreLoteRecepcao(Object conO, String xmlLote)throws Exception{
    GNRe conn = getGNRe(conO);
    return conn.callGnreLoteRecepcao(xmlLote);
  }

  //SEFAZ GNRE : consulta o resultado do lote
  public static final String l2sSEFAZGnreResultadoLote(Object conO, String xmlConsultaLote) throws Exception {
    GNRe conn = getGNRe(conO);
    // Under 20 characters the text is taken as a receipt number, so "123456" becomes a
    // TConsLote_GNRE with that numeroRecibo. An empty string also lands here and gets wrapped, so
    // GNRe's empty check never sees it, while null fails on length().
    if(xmlConsultaLote.length()<20) { //numero do recibo
      StringBuilder sb = new StringBuilder();
      sb.append("<TConsLote_GNRE xmlns=\"http://www.gnre.pe.gov.br\">");
      sb.append("<ambiente>").append(conn.getConector().getTipoAmbiente()).append("</ambiente>");
      sb.append("<numeroRecibo>").append(xmlConsultaLote).append("</numeroRecibo>");
      sb.append("</TConsLote_GNRE>");
      xmlConsultaLote = sb.toString();
    }    
    return conn.callGnreResultadoLote(xmlConsultaLote);
  }

  //SEFAZ GNRE : informacoes de Gnre para um UF
  public static final String l2sSEFAZGnreConfigUF(Object conO, Object xmlO) throws Exception {
    GNRe conn = getGNRe(conO);
    String xmlLote = null;
    String uf="",receita="";
    if(xmlO instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,String> param = (Map<String,String>)xmlO;
      uf = getString(param, "uf");//nome ou sigla da uf
      receita = getString(param, "receita");//receita
    } else if(String.valueOf(xmlO).trim().length()==2) {
      uf = String.valueOf(xmlO).trim();//uf com 2 letras é sigla
    } else {
      xmlLote = xmlO==null ? "" : String.valueOf(xmlO);
    }   
    if(xmlLote==null) {
      // Runs for both the map branch and the two-letter branch; receita stays empty in the latter,
      // so no receita element is written.
      uf = BRUtils.getUFSigla(uf);//pega a sigla apartir do nome
      StringBuilder sb = new StringBuilder();
      sb.append("<TConsultaConfigUf xmlns=\"http://www.gnre.pe.gov.br\">");
      sb.append("<ambiente>").append(conn.getConector().getTipoAmbiente()).append("</ambiente>");
      sb.append("<uf>").append(uf).append("</uf>");
      if(!StrUtils.isNullOrEmpty(receita)) sb.append("<receita>").append(receita).append("</receita>");
      sb.append("</TConsultaConfigUf>");
      xmlLote = sb.toString();
    } 
    return conn.callGnreConfigUF(xmlLote);
  }

  //SEFAZ GNRE : criar o XML 
  public static final XMLBuilderIntf l2sSEFAZGNREXMLCriarLote(Object conector,final String versaoDados) throws Exception {
    if(getConector(conector).getTipoAmbiente() == 1) Authorization.checkAuth("SEFAZ-XML",BUILD_DATE);
    return GNReXMLBuilder.criarXML(versaoDados);
  }
  
  //UTILS
  private static GNRe getGNRe(Object connector) throws L2Exception, XPathException, IOException {
    return getConector(connector).getGNRe();
  }
  
}
