/*
 * A configurable ABRASF 2 municipality adapter. It reads URLs, the SOAP envelope, the namespace,
 * the data version, one SOAP action, one request body and several behaviour flags from a
 * string-keyed parameter map given at construction, and falls back to built-in defaults when a key
 * is absent. All lookups go through the getParametro helpers, which cast stored values to String
 * and treat a flag as true only when it is "yes". prepararMensagem escapes the payload or wraps it
 * in CDATA, then wraps it per operation with the header from getNfseCabecMsg. enviarLote sends
 * through the parent's batch path or through gerarNfse, depending on the suporta_lote flag.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class MunicipioABRASF2Dyn extends MunicipioABRASF2
{

  /**
   * Kept by reference and only read here. A null map makes every lookup throw
   * NullPointerException, and a non-String value throws ClassCastException when read.
   */
  private Map<String, Object> parametros;

  public MunicipioABRASF2Dyn(int iCodIBGE, Map<String, Object> aParametros)
  {
    super(iCodIBGE);
    parametros = aParametros;
  }

  /**
   * #versao# occurs twice, as the attribute and as versaoDados. The whole cabecalho sits inside
   * CDATA, so the service receives it as text.
   */
  private static final String NFSE_MSG_CABEC_ABRAFS2 = "<nfseCabecMsg><![CDATA[<cabecalho xmlns=\"#ns#\" versao=\"#versao#\"><versaoDados>#versao#</versaoDados></cabecalho>]]></nfseCabecMsg>";
  private static final String SOAP_EVELOPE_B = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

  public static final String URL_PRODUCAO = "url_producao";
  public static final String URL_HOMOLOGACAO = "url_homologacao";
  public static final String XML_DADOS_VERSAO = "xml_dados_versao";
  public static final String SVC_RECEPCIONAR_LOTE_RPS = "SVC_Recepcionar_Lote_Rps";
  public static final String PARAM_SOAP_ENVELOPE = "param_soap_envelop";
  public static final String PARAM_SUPORTA_LOTE = "param_suporta_lote";
  public static final String PARAM_RECEPCIONA_LOTE_BODY = "param_recepcionaLote.Body";
  public static final String PARAM_ABRASF_NS = "param_abrasf.ns";
  /**
   * A prefix, not a full key: getIdAttribute appends the element type to it.
   */
  public static final String PARAM_ID_TAG = "param_id_att_";
  public static final String PARAM_VERSAO_DADOS = "param_versao";

  private static final String PARAM_MOTIVO_CANCELAMENTO = "param_cancelamento_usa_motivo";
  private static final String PARAM_XML_ESCAPE = "param_xml_escape";

  protected String getNfseCabecMsg()
  {
    String versao = getVersaoDados();
    String ns = getParametroStr(PARAM_ABRASF_NS, "http://www.abrasf.org.br/nfse.xsd");

    // replaceAll substitutes every placeholder occurrence, so both #versao# slots receive the same
    // version.
    return NFSE_MSG_CABEC_ABRAFS2.replaceAll("#versao#",
        versao).replaceAll("#ns#", ns);
  }

  @Override
  protected String getSoapEnvelop()
  {
    return getParametroStr(PARAM_SOAP_ENVELOPE, SOAP_EVELOPE_B);
  }

  @Override
  public String getURLWebservice(final int iServico)
      throws Exception
  {
    // The URL depends only on the environment, not on iServico. A missing key yields null.
    if (getAmbienteProducao())
      return getParametroStr(URL_PRODUCAO);
    else
      return getParametroStr(URL_HOMOLOGACAO);
  }

  protected boolean getParametroBool(final String sChave, final boolean defaultVal)
  {
    // The default is passed as "yes" or "no". For example, with defaultVal false an absent key
    // gives false, "YES" gives true, and "true" gives false.
    return "yes".equalsIgnoreCase(getParametroStr(sChave, defaultVal ? "yes" : "no"));
  }

  protected String getParametroStr(final String sChave, String sDefault)
  {
    // An absent key and a key mapped to null both return the default.
    Object valor = parametros.get(sChave);
    if (valor == null)
      return sDefault;
    return (String) valor;
  }

  protected String getParametroStr(final String sChave)
  {
    return getParametroStr(sChave, null);
  }

  @Override
  public String getSOAPAction(final int iOperacao)
  {
    // Only the batch-submission action can be configured. Operations not listed fall through to
    // the empty string.
    switch (iOperacao)
    {
      case NFS_ENVIAR_LOTE:
        return getParametroStr(SVC_RECEPCIONAR_LOTE_RPS, "RecepcionarLoteRpsEnvio");
      case NFS_CONSULTAR_NFS:
        return "ConsultarNfseFaixa";
      case NFS_CONSULTAR_SITUACAO_LOTE:
      case NFS_CONSULTAR_LOTE:
        return "ConsultarLoteRps";
      case NFS_CONSULTAR_NFS_POR_RPS:
        return "ConsultarNfsePorRps";
      case NFS_GERAR_NFSE:
        // The GerarNfse and CancelarNfse actions are returned with the double quotes as part of
        // the value.
        return "\"http://nfse.abrasf.org.br/GerarNfse\"";
      case NFS_CANCELAR_NFS:
        return "\"http://nfse.abrasf.org.br/CancelarNfse\"";
      case NFS_ENVIAR_LOTE_SINCRONO:
        return "RecepcionarLoteRpsSincronoEnvio";
    }

    return "";
  }

  @Override
  public String prepararMensagem(final int iOperacao,
      final String sMsg)
  {
    String msgEscaped;
    // The default "ESCAPE" selects XML escaping. Only "CDATA", in any letter case, selects the
    // CDATA wrapper.
    if ("CDATA".equalsIgnoreCase(getParametroStr(PARAM_XML_ESCAPE, "ESCAPE")))
      msgEscaped = "<![CDATA[" + sMsg + "]]>";
    else
      msgEscaped = Util.escapeXMLString(sMsg);

    switch (iOperacao)
    {
      case NFS_ENVIAR_LOTE:
      {
        String body = getParametroStr(PARAM_RECEPCIONA_LOTE_BODY);
        if (body != null)
        {
          // The message, already escaped or wrapped above, replaces every @@XML@@ in the
          // configured body.
          return body.replace("@@XML@@", msgEscaped);
        }
      }
      // sem corpo configurado: envia como gerarNfse

      case NFS_GERAR_NFSE:
      {
        // getXMLSignature contributes nothing here unless a subclass overrides it.
        return "<def:gerarNfse xmlns:def=\"http://DefaultNamespace\">" + getNfseCabecMsg() + "<xmlEnvio>" + msgEscaped
            + "</xmlEnvio>" + getXMLSignature() + "</def:gerarNfse>";
      }

      case NFS_CONSULTAR_NFS:
      {
        // Range queries send an empty body.
        return "";
      }

      case NFS_CONSULTAR_SITUACAO_LOTE:
      case NFS_CONSULTAR_LOTE:
      {
        return "<ConsultarLoteRps>" + getNfseCabecMsg() + "<nfseDadosMsg>" + msgEscaped + "</nfseDadosMsg>"
            + "</ConsultarLoteRps>";
      }

      case NFS_CONSULTAR_NFS_POR_RPS:
      {
        return "<ConsultarNfsePorRps>" + getNfseCabecMsg() + "<nfseDadosMsg>" + msgEscaped + "</nfseDadosMsg>"
            + "</ConsultarNfsePorRps>";
      }

      case 9999:
      {
        return "<RecepcionarLoteRps>" + getNfseCabecMsg() + "<nfseDadosMsg>" + msgEscaped + "</nfseDadosMsg>" + "</RecepcionarLoteRps>";
      }

      case NFS_CANCELAR_NFS:
      {
        String metodo = "CancelarNfseRequest";
        // #metodo# names both the opening and the closing tag, so replaceAll fills both with the
        // same method name.
        String msgPre = "<met:#metodo# xmlns:met=\"http://nfse.abrasf.org.br\">" + getNfseCabecMsg()
            + "<nfseDadosMsg>" + msgEscaped + "</nfseDadosMsg>" + getXMLSignature() + "</met:#metodo#>";
        return msgPre.replaceAll("#metodo#", metodo);

      }

    }
    // Reached by any operation not handled in the switch.
    return "";
  }

  /**
   * Informa o XML de Signature
   */
  protected String getXMLSignature()
  {
    // Returns no signature by default. An override's text is placed into the gerarNfse and
    // cancellation bodies.
    return "";
  }

  //
  // Getters
  //

  @Override
  public String getVersaoDados()
  {
    // Without the parameter, the header declares version 2.02.
    return getParametroStr(PARAM_VERSAO_DADOS, "2.02");
  }

  @Override
  public String getLoteIdAttribute()
  {
    return super.getLoteIdAttribute();
  }

  @Override
  public String getABRASFNS()
  {
    return getParametroStr(PARAM_ABRASF_NS, "http://www.abrasf.org.br/nfse.xsd");
  }

  @Override
  public String enviarLote(final X509Cert iCert, final LoteRPS iLoteRPS) throws Exception
  {
    // With the flag absent, each submission goes through gerarNfse instead of the batch service.
    if (getParametroBool(PARAM_SUPORTA_LOTE, false))
      return super.enviarLote(iCert, iLoteRPS);
    else
      return gerarNfse(iCert, iLoteRPS);
  }

  @Override
  public String getInscricaoMunicipal(String inscricaoMunicipal)
  {
    // Keeps only the digits of the registration number.
    return StrUtils.somenteNumeros(inscricaoMunicipal);
  }

  @Override
  public boolean getIncludeSigantureId(String idReferencia)
  {
    return true;
  }

  @Override
  public String getIdAttribute(String tipo)
  {
    // For example, tipo "Rps" looks up "param_id_att_Rps" and falls back to "Id".
    return getParametroStr(PARAM_ID_TAG + tipo, "Id");
  }

  @Override
  protected boolean getAssinarPedidoCancelamento()
  {
    return false;
  }

  @Override
  protected String getCancelarNFSeXML(final X509Cert iCert, final String sCnpj, final String sInscricaoMunicipal,
      final String sNumero,
      final String codigoCancelamento, final String motivo)
      throws Exception
  {
    String sMotivo = motivo;
    // The reason is kept unless the flag is present and not "yes", because the default is true.
    if (!getParametroBool(PARAM_MOTIVO_CANCELAMENTO, true))
      sMotivo = null;
    return super.getCancelarNFSeXML(iCert, sCnpj, sInscricaoMunicipal, sNumero, codigoCancelamento, sMotivo);
  }

}
