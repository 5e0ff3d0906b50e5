/*
 * Connects the generic boleto operations to a bank's cobrança REST API (v2) over HTTPS,
 * authenticated by OAuth client credentials. init reads the credentials, optional sandbox hosts,
 * an optional client certificate and default convênio/carteira values. Every operation then builds
 * headers through getAuthorizationHeaders, which lazily refreshes the bearer token kept in
 * expireAt and access_token, and sends the request through newHttpRequest. Creation maps the
 * caller's upper-case keys onto the bank's JSON field names. Every reply is gathered into one
 * response map holding the raw HTTP details, SUCESSO and ERRO_MENSAGEM, and for creation and query
 * also normalized boleto fields and a PDF produced by gerarPDF.
 */
package br.com.dorrenex.api.boleto.ws.bb;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance keeps its own token and configuration, so init must run before any operation,
 * because the URLs, credentials and basicAuth all come from it.
 */
public class WsBB extends WsBase implements BancoWS
{
   /**
    * Matches the bank's short code or its number, ignoring case; for example "bb", "1" and "001"
    * match, while "01" does not.
    */
   public static boolean isCompatible(String code)
   {
      if ("BB".equalsIgnoreCase(code) || "1".equalsIgnoreCase(code) || "001".equalsIgnoreCase(code)) return true;
      return false;
   }

   // Data no passado: força a renovação do token na primeira requisição
   private static final Date OLD_DATE = new Date(1L);

   /**
    * These sandbox hosts are used only when producao is false, and init can replace each one from
    * config.
    */
   private String servidorHomologacao = "api.sandbox.bb.com.br";
   private String servidorOAuthHomologacao = "oauth.sandbox.bb.com.br";

   /**
    * Client certificate for mutual TLS. It stays null when config has neither KEY nor a non-empty
    * CERTIFICADO_PFX, and requests then go without a client certificate.
    */
   private X509Cert cert;
   private boolean producao;
   private String client_id;
   private String client_secret;
   /**
    * Starts at OLD_DATE, so the first getAccessToken call always finds it in the past and fetches
    * a token.
    */
   private Date expireAt = OLD_DATE;
   private String access_token;
   /**
    * Sent twice on each call: as the gw-dev-app-key header and as the query parameter of the same
    * name.
    */
   private String developer_application_key;
   /**
    * Holds the ready-made "Basic ..." header value, which is used only for the token request.
    */
   private String basicAuth;
   /**
    * Optional scope taken from ESCOPO or ESCOPOS; when null, the token request carries no scope.
    */
   private String oAuthEscopes;

   /**
    * Two-digit day and month and a four-digit year separated by dots; used for every date in the
    * creation body and for the multa date.
    */
   private SimpleDateFormat DMA = new SimpleDateFormat("dd.MM.yyyy");

   /**
    * Defaults used by buildJsonBoleto when a boleto map lacks CONVENIO_NUMERO, CARTEIRA or
    * CARTEIRA_VARIACAO; each may be null.
    */
   private String numeroConvenio;
   private String numeroCarteira;
   private String numeroVariacaoCarteira;

   public WsBB()
   {
      // Bank number and display name handed to WsBase.
      super("001", "Banco do Brasil");
   }

   /**
    * client_id, client_secret and developer_application_key are required; getStringObg throws with
    * the given message when one is missing. KEY takes precedence over CERTIFICADO_PFX, and with
    * KEY the PEM private key is paired with the CER content. A PFX path that is empty leaves cert
    * null.
    */
   @Override
   public void init(boolean isProducao, Map<String, Object> config, FlowExecutor flow) throws L2Exception
   {
      this.producao = isProducao;
      this.client_id = getStringObg(config, "client_id", "O item 'client_id' deve ser informado.");
      this.client_secret = getStringObg(config, "client_secret", "O item 'client_secret' deve ser informado.");
      this.developer_application_key = getStringObg(config, "developer_application_key", "O item 'developer_application_key' deve ser informado.");

      if (config.containsKey("SERVIDOR_HOMOLOGACAO"))
         this.servidorHomologacao = (String) config.get("SERVIDOR_HOMOLOGACAO");
      if (config.containsKey("SERVIDOR_OAUTH_HOMOLOGACAO"))
         this.servidorOAuthHomologacao = (String) config.get("SERVIDOR_OAUTH_HOMOLOGACAO");

      if (config.containsKey("KEY"))
      {
         String chavePrivadaPEMContent = (String) config.get("KEY");
         String chavePublicaPEMContent = (String) config.get("CER");

         this.cert = new X509CertPEM(chavePrivadaPEMContent, chavePublicaPEMContent, null);
      }
      else if (config.containsKey("CERTIFICADO_PFX"))
      {
         String a1path = (String) config.get("CERTIFICADO_PFX");
         String a1pass = (String) config.get("CERTIFICADO_SENHA");
         if (!StrUtils.isNullOrEmpty(a1path))
            this.cert = new X509CertA1(a1path, a1pass);
      }

      // Joins the credentials with a colon as HTTP Basic requires. getBytes uses the platform
      // default charset, so non-ASCII secrets depend on it.
      this.basicAuth = client_id + ":" + client_secret;
      this.basicAuth = "Basic " + Base64.encode(this.basicAuth.getBytes());
      // The scope is read from the same config map, not from a boleto.
      this.oAuthEscopes = getEscopos(config);

      // These values are read without a default, so each may stay null when config lacks the key.
      this.numeroConvenio = getString(config, "CONVENIO_NUMERO", null);
      this.numeroCarteira = getString(config, "CARTEIRA", null);
      this.numeroVariacaoCarteira = getString(config, "CARTEIRA_VARIACAO", null);

   }
   
   /**
    * Adds gw-dev-app-key into the caller's own header map, so the key also shows in
    * HTTP_REQUISICAO_CABECALHOS when a caller records those headers. The request is executed
    * before it is returned, so callers only read status, body and headers from it. Without a
    * certificate, a plain connection is used.
    */
   private HttpRequest newHttpRequest (String url, String metodo, Map<String, String> headersAuthorization, byte[] body) throws Exception
   {
      headersAuthorization.put("gw-dev-app-key", developer_application_key);
      
      if (this.cert == null)
      {
         HttpRequest req = new HttpRequest(url, metodo, headersAuthorization, body);
         req.execute();
         return req;
      }

      try
      {
         // The result is discarded: the call only forces the certificate to be opened, so a wrong
         // format or password surfaces as a readable L2Exception instead of a TLS failure.
         cert.getCPFCNPJ(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         throw new L2Exception("BOLETO BB: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
      }

      HttpRequest req = new HttpRequest(url, metodo, headersAuthorization, body);
      // The certificate's socket factory presents the client certificate during the handshake.
      req.execute(cert.getSSLSocketFactory());
      return req;
   }

   /**
    * Case-insensitive map from a document species name or abbreviation to the bank's numeric title
    * type. Several names share one code; for example "dm", "DM" and "Duplicata Mercantil" all give
    * 2. Codes 26 to 30 have no entry.
    */
   private static Map<String, Integer> especies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
   static
   {
      especies.put("CH", 1);
      especies.put("Cheque", 1);
      especies.put("DM", 2);
      especies.put("Duplicata de Venda Mercantil", 2);
      especies.put("DUPLICATA MERCANTIL", 2);
      especies.put("DUPLICATA MTIL POR INDICACAO", 3);
      especies.put("MTIL", 3);
      especies.put("DUPLICATA DE SERVICO", 4);
      especies.put("DS", 4);
      especies.put("DUPLICATA DE SRVC P/INDICACAO", 5);
      especies.put("DUPLICATA RURAL", 6);
      especies.put("LETRA DE CAMBIO", 7);
      especies.put("LETRA DE C\uFFFDMBIO", 7);
      especies.put("LC", 7);
      especies.put("NOTA DE CREDITO COMERCIAL", 8);
      especies.put("NOTA DE CREDITO A EXPORTACAO", 9);
      especies.put("NOTA DE CREDITO INDULTRIAL", 10);
      especies.put("NOTA DE CREDITO INDUSTRIAL", 10);
      especies.put("NOTA DE CREDITO RURAL", 11);
      especies.put("NOTA PROMISSORIA", 12);
      especies.put("NOTA PROMISSORIA RURAL", 13);
      especies.put("TRIPLICATA MERCANTIL", 14);
      especies.put("TRIPLICATA DE SERVICO", 15);
      especies.put("NOTA DE SEGURO", 16);
      especies.put("RECIBO", 17);
      especies.put("FATURA", 18);
      especies.put("FAT", 18);
      especies.put("NOTA DE DEBITO", 19);
      especies.put("APOLICE DE SEGURO", 20);
      especies.put("MENSALIDADE ESCOLAR", 21);
      especies.put("PARCELA DE CONSORCIO", 22);
      especies.put("DIVIDA ATIVA DA UNIAO", 23);
      especies.put("DIVIDA ATIVA DE ESTADO", 24);
      especies.put("DIVIDA ATIVA DE MUNICIPIO", 25);
      especies.put("CARTAO DE CREDITO", 31);
      especies.put("BOLETO PROPOSTA", 32);
      especies.put("BP", 32);
      especies.put("BOLETO APORTE", 33);
      especies.put("Outros", 99);
   }

   /**
    * Copies the bank's fields into the normalized upper-case keys inside the same map, so resp
    * ends up holding both sets. The PIX keys are set only when the reply has qrCode. The original
    * boleto map, which is an empty TreeMap when the caller sent raw JSON, goes to gerarPDF along
    * with resp.
    */
   private static void readJsonBoleto(Map<String, Object> boleto, Map<String, Object> resp)
   {
      resp.put("LINHA_DIGITAVEL", resp.get("linhaDigitavel"));
      resp.put("CODIGO_BARRAS", resp.get("codigoBarraNumerico"));
      resp.put("BOLETO_ID", resp.get("numero"));

      if (resp.containsKey("qrCode"))
      {
         Map infoPix = (Map) resp.get("qrCode");
         resp.put("PIX_QRCODE", infoPix.get("emv"));
         resp.put("PIX_TXID", infoPix.get("txId"));
      }

      gerarPDF(resp, boleto, "001", "BANCO DO BRASIL");

   }

   /**
    * The caller's JSON is sent unchanged, and no boleto data is available for the PDF.
    */
   @Override
   public Map<String, Object> incluirBoleto(String json) throws L2Exception
   {
      return incluirBoleto(new TreeMap<String, Object>(), json);
   }

   /**
    * The token is fetched before the try, so an authentication failure propagates as an
    * L2Exception instead of a SUCESSO=false map. Success needs both a successful HTTP status and a
    * body that parses into resp; otherwise buildError fills ERRO_MENSAGEM from the body.
    */
   private Map<String, Object> incluirBoleto(Map<String, Object> boleto, String json) throws L2Exception
   {
      Map<String, Object> resp = VersionInfo.createResponseMap();
      
      Map<String, String> headers = getAuthorizationHeaders();

      try
      {
         String url = getServerUrl() + "/boletos?gw-dev-app-key=" + developer_application_key;
         // The body is encoded as UTF-8 explicitly, independent of the platform charset.
         HttpRequest req = newHttpRequest(url, "POST", headers, json.getBytes("UTF-8"));
         boolean ok = req.isSuccess();

         resp.put("HTTP_REQUISICAO", json);
         resp.put("HTTP_REQUISICAO_CABECALHOS", headers);
         resp.put("HTTP_URL", url);
         resp.put("HTTP_METODO", "POST");
         resp.put("HTTP_STATUS_CODE", req.getStatus());
         resp.put("HTTP_STATUS_MESSAGE", req.getStatusMessage());
         resp.put("HTTP_RESPOSTA", req.getStringResponse());
         resp.put("HTTP_RESPOSTA_CABECALHOS", req.getResponseHeaders());

         if (ok && JsonUtils.jsonToMap(req.getStringResponse(), resp))
         {
            readJsonBoleto(boleto, resp);
         }
         else
         {
            // buildError parses the body again into resp to extract the bank's error list or
            // message.
            buildError(resp, req);
            ok = false;
         }

         resp.put("SUCESSO", ok);
         return resp;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         resp.put("SUCESSO", false);
         resp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
      }

      return resp;
   }

   /**
    * A Map is translated into the bank's creation JSON, a String is returned untouched, and
    * anything else is rejected. DATA_VENCIMENTO and VALOR_BOLETO are required; every other field
    * is optional. LinkedHashMap keeps the fields in insertion order in the output.
    */
   private String buildJsonBoleto(Object opcoes) throws L2Exception
   {
      if (opcoes == null) throw new L2Exception("Informe os dados da cobrança (Boleto).");
      
      if (opcoes instanceof Map)
      {
         Map<String, Object> boleto = (Map) opcoes;
         Object requisicao = null;

         Map<String, Object> req = new LinkedHashMap<>();
         // A per-boleto value overrides the default from init.
         req.put("numeroConvenio", getString(boleto, "CONVENIO_NUMERO", numeroConvenio));
         req.put("numeroCarteira", getString(boleto, "CARTEIRA", numeroCarteira));
         req.put("numeroVariacaoCarteira", getString(boleto, "CARTEIRA_VARIACAO", numeroVariacaoCarteira));
         // The modality is always sent as 1.
         req.put("codigoModalidade", 1);

         addDate(boleto, "DATA_EMISSAO", req, "dataEmissao", false);
         addDate(boleto, "DATA_VENCIMENTO", req, "dataVencimento", true);
         // addMoney rounds the value to two decimals before it is placed in the request.
         addMoney(boleto, "VALOR_BOLETO", req, "valorOriginal", true);
         addMoney(boleto, "ABATIMENTO_VALOR", req, "valorAbatimento", false);
         addInteger(boleto, "PROTESTO_DIAS_CORRIDOS", req, "quantidadeDiasProtesto", false);
         addInteger(boleto, "NEGATIVAR_DIAS_CORRIDOS", req, "quantidadeDiasNegativacao", false);
         addString(boleto, "DOCUMENTO_ACEITE", req, "codigoAceite", false);

         // Puts null when DOCUMENTO_ESPECIE is missing or not recognized by getCodigoEspecie.
         req.put("codigoTipoTitulo", getCodigoEspecie(getString(boleto, "DOCUMENTO_ESPECIE", null)));
         // When DOCUMENTO_ACEITE is absent or empty, codigoAceite falls back to "N".
         addString(boleto, "DOCUMENTO_ACEITE", req, "codigoAceite", false, "N");
         addString(boleto, "DOCUMENTO_NUMERO", req, "numeroTituloBeneficiario", false);
         // NOSSO_NUMERO is sent as the client's title number.
         addString(boleto, "NOSSO_NUMERO", req, "numeroTituloCliente", false);
         addString(boleto, "INSTRUCAO_COBRANCA1", req, "mensagemBloquetoOcorrencia", false);

         // Desconto
         boolean desconto = (boleto.get("DESCONTO_DATA_LIMITE") != null && boleto.get("DESCONTO_VALOR") != null);

         // A discount needs both a limit date and a value; otherwise an object with tipo 0 and no
         // other fields is sent. The desconto object is always present.
         Map<String, Object> descontoObj = new LinkedHashMap<>();
         if (desconto)
         {
            descontoObj.put("tipo", 1);
            addDate(boleto, "DESCONTO_DATA_LIMITE", descontoObj, "dataExpiracao", false);
            addMoney(boleto, "DESCONTO_VALOR", descontoObj, "valor", false);
         }
         else
         {
            descontoObj.put("tipo", 0);
         }

         req.put("desconto", descontoObj);

         // Juros (mora)
         Double jurosValor = getMoeda2(boleto, "JUROS_VALOR_DIARIO", null);
         Double jurosPercentual = getMoeda2(boleto, "JUROS_PERCENTUAL_MENSAL", null);

         // A daily value takes priority over a monthly percentage, and zero or negative counts as
         // absent. When neither is positive, jurosMora is left out entirely. The tipos are sent as
         // the strings "1" and "2".
         if (jurosValor != null && jurosValor > 0)
         {
            Map<String, Object> juros = new LinkedHashMap<>();
            juros.put("tipo", "1");
            juros.put("valor", jurosValor);

            req.put("jurosMora", juros);
         }
         else if (jurosPercentual != null && jurosPercentual > 0)
         {
            Map<String, Object> juros = new LinkedHashMap<>();
            juros.put("tipo", "2");
            juros.put("porcentagem", jurosPercentual);

            req.put("jurosMora", juros);
         }

         // Multa
         Map<String, Object> multa1 = new LinkedHashMap<>();

         // Uses the same priority as juros, value before percentage. Unlike juros, multa is always
         // sent, with tipo "0" when neither is positive, and the date is optional in both positive
         // cases.
         Double multaValor = getMoeda2(boleto, "MULTA_ATRASO_VALOR", null);
         Double multaPercentual = getMoeda2(boleto, "MULTA_ATRASO_PERCENTUAL", null);
         Date multaData = getDate(boleto, "MULTA_ATRASO_DATA", null);

         if (multaValor != null && multaValor > 0)
         {
            multa1.put("tipo", "1");
            if (multaData != null) multa1.put("data", DMA.format(multaData));
            multa1.put("valor", multaValor);

         }
         else if (multaPercentual != null && multaPercentual > 0)
         {
            multa1.put("tipo", "2");
            if (multaData != null) multa1.put("data", DMA.format(multaData));
            multa1.put("porcentagem", multaPercentual);
         }
         else
         {
            multa1.put("tipo", "0");
         }

         req.put("multa", multa1);

         Map<String, Object> pagador = new LinkedHashMap<>();
         addString(boleto, "PAGADOR_NOME", pagador, "nome", false);

         String pagadorDocumento = getString(boleto, "PAGADOR_DOCUMENTO", null);
         if (!StrUtils.isNullOrEmpty(pagadorDocumento))
         {
            // Mais de 11 dígitos: CNPJ; senão CPF
            pagadorDocumento = StrUtils.somenteNumeros(pagadorDocumento);
            // Counts only digits, so a formatted 14-digit number gives tipoInscricao 2 and an
            // 11-digit one gives 1.
            if (pagadorDocumento.length() > 11)
            {
               pagador.put("tipoInscricao", 2);
            }
            else
            {
               pagador.put("tipoInscricao", 1);
            }
         }

         // Put even when the document is absent, in which case the value is null or the empty
         // string as read, and tipoInscricao is not set.
         pagador.put("numeroInscricao", pagadorDocumento);
         addString(boleto, "PAGADOR_NOME", pagador, "nome", false);

         // Missing parts become empty strings. For example, logradouro "Rua A", numero "10" and
         // bairro "Centro" give "Rua A, 10. Centro", and all three missing give ", . ".
         pagador.put("endereco", getString(boleto, "PAGADOR_LOGRADOURO", "") + ", " + getString(boleto, "PAGADOR_NUMERO", "") + ". " + getString(boleto, "PAGADOR_BAIRRO", ""));

         addString(boleto, "PAGADOR_CEP", pagador, "cep", false);
         addString(boleto, "PAGADOR_MUNICIPIO", pagador, "cidade", false);
         addString(boleto, "PAGADOR_UF", pagador, "uf", false);

         req.put("pagador", pagador);

         // BOLETO_GERAR_PIX defaults to false, which yields "N".
         req.put("indicadorPix", getBoolean(boleto, "BOLETO_GERAR_PIX", false) ? "S" : "N");

         return JsonUtils.toJson(req, true);
      }
      else if (opcoes instanceof String)
      {
         // A String is taken as finished JSON and is not validated.
         return (String) opcoes;
      }

      throw new L2Exception("Dados da cobrança (BOLETO) inválidos.");
   }

   /**
    * A Number is used as is. A string first gets an exact table match, ignoring case, and then
    * falls back to its digits; for example "Especie 04" is not in the table, its digits "04" parse
    * to 4. A name with no digits gives null, and so do digits that overflow an int (the exception
    * is printed).
    */
   private Integer getCodigoEspecie(Object especie)
   {
      if (especie == null) return null;
      if (especie instanceof Number) return ((Number) especie).intValue();
      String speStr = String.valueOf(especie);

      if (especies.containsKey(speStr)) return especies.get(speStr);
      
      String onlyNumbers = StrUtils.somenteNumeros(speStr);
      if (!StrUtils.isNullOrEmpty(onlyNumbers))
      {
         try
         {
            return Integer.parseInt(onlyNumbers);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         
         return null;
      }

      return null;
   }

   /**
    * Accepts a Number or a string Double.parseDouble can read, so "12,50" fails, is printed, and
    * returns def. Unlike addMoney, no rounding is done.
    */
   private Double getMoeda2(Map<String, Object> boleto, String property, Double def)
   {
      Object value = boleto.get(property);
      if (value == null) return def;

      Double v = null;

      if (value instanceof Number)
         v = ((Number) value).doubleValue();
      else if (value instanceof String)
      {
         try
         {
            v = Double.parseDouble((String) value);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }

      return (v != null) ? v : def;
   }

   /**
    * A missing value throws only when obrigatorio is true. A string that is not a plain integer,
    * such as "5.0", is printed and then treated as absent.
    */
   private void addInteger(Map<String, Object> boleto, String boletoProperty, Map<String, Object> reqJosn, String reqJosnProperty, boolean obrigatorio) throws L2Exception
   {
      Object property = boleto.get(boletoProperty);

      if (property == null)
      {
         if (obrigatorio) throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe um valor v\ufffdlido.");
         return;
      }

      Integer value = null;
      if (property instanceof Number) value = ((Number) property).intValue();
      else if (property instanceof String)
      {
         try
         {
            value = Integer.parseInt((String) property);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      if (value != null)
         reqJosn.put(reqJosnProperty, value);
      else if (obrigatorio)
         throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe um inteiro v\ufffdlido.");
   }

   private void addString(Map<String, Object> boleto, String boletoProperty, Map<String, Object> reqJosn, String reqJosnProperty, boolean obrigatorio) throws L2Exception
   {
      addString(boleto, boletoProperty, reqJosn, reqJosnProperty, obrigatorio, null);
   }

   /**
    * A non-String value is turned into text with String.valueOf, so Integer 123 becomes "123". An
    * empty string counts as absent, and def is used only when the item is not required.
    */
   private void addString(Map<String, Object> boleto, String boletoProperty, Map<String, Object> reqJosn, String reqJosnProperty, boolean obrigatorio, String def) throws L2Exception
   {
      Object property = boleto.get(boletoProperty);
      String value;

      if (property instanceof String)
         value = (String) property;
      else
         value = (property == null) ? null : String.valueOf(property);

      if (value != null && value.length() > 0)
         reqJosn.put(reqJosnProperty, value);
      else if (obrigatorio)
         throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe um texto v\ufffdlido.");
      else if (def != null)
         reqJosn.put(reqJosnProperty, def);
   }

   /**
    * Parsing is left to the base class getDate. A missing or unreadable date throws only when the
    * item is required.
    */
   private void addDate(Map<String, Object> boleto, String boletoProperty, Map<String, Object> reqJosn, String reqJosnProperty, boolean obrigatorio) throws L2Exception
   {
      Date date = getDate(boleto, boletoProperty, null);
      if (date != null)
         reqJosn.put(reqJosnProperty, DMA.format(date));
      else if (obrigatorio)
         throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe uma data v\ufffdlida.");
   }

   /**
    * A Number or a dot-decimal string is accepted, and a string that does not parse is printed and
    * then treated as absent.
    */
   private void addMoney(Map<String, Object> boleto, String boletoProperty, Map<String, Object> reqJosn, String reqJosnProperty, boolean obrigatorio) throws L2Exception
   {
      Object property = boleto.get(boletoProperty);

      if (property == null)
      {
         if (obrigatorio) throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe um valor v\ufffdlido.");
         return;
      }

      Double value = null;
      if (property instanceof Number) value = ((Number) property).doubleValue();
      else if (property instanceof String)
      {
         try
         {
            value = Double.parseDouble((String) property);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      if (value != null)
      {
         // Arredonda para duas casas decimais
         value = (Double) (Math.round(value * Math.pow(10, 2)) / Math.pow(10, 2));
         reqJosn.put(reqJosnProperty, value);
      }
      else if (obrigatorio)
         throw new L2Exception("O item '" + boletoProperty + "' \ufffd obrigat\ufffdrio. Informe um valor v\ufffdlido.");
   }

   /**
    * Removes every comma and dot from the base class text, so "1.234,56" becomes "123456", and
    * passes the digits to concatLeft with length 17 and "0".
    */
   @Override
   protected String getMoeda(Map map, String param, Double def)
   {
      return StrUtils.concatLeft(super.getMoeda(map, param, def).replace(",", "").replaceAll("\\.", ""), 17, "0");
   }

   /**
    * Sends a PATCH to /boletos/{BOLETO_ID} whose body holds only numeroConvenio. BOLETO_ID is cast
    * to String, and CONVENIO_NUMERO is checked here and again by addInteger. The convênio check
    * and the token fetch both throw before the try. On an HTTP failure no buildError call is made,
    * so ERRO_MENSAGEM stays unset, and no normalized fields or PDF are produced.
    */
   @Override
   public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception
   {
      
      String url;
      
      String nossonumero = (String)boleto.get("BOLETO_ID");

      Integer convenio = getInt(boleto, "CONVENIO_NUMERO");
      if (convenio == null) throw new L2Exception("O item 'CONVENIO_NUMERO'. Informe esta informa\ufffd\ufffdo.");

      Map<String, Object> body = new LinkedHashMap<>();

      addInteger(boleto, "CONVENIO_NUMERO", body, "numeroConvenio", true);

      String req = JsonUtils.toJson(body);

      Map<String, Object> resp = VersionInfo.createResponseMap();

      Map<String, String> headers = getAuthorizationHeaders();
      
      try
      {
         // The developer key also travels as a query parameter.
         url = getServerUrl() + "/boletos/" + nossonumero + "?gw-dev-app-key=" + developer_application_key;
         HttpRequest res = newHttpRequest(url, "PATCH", headers, req.getBytes("UTF-8"));

         boolean ok = res.isSuccess();

         resp.put("HTTP_REQUISICAO", req);
         resp.put("HTTP_REQUISICAO_CABECALHOS", headers);
         resp.put("HTTP_URL", url);
         resp.put("HTTP_METODO", "PATCH");
         resp.put("HTTP_STATUS_CODE", res.getStatus());
         resp.put("HTTP_STATUS_MESSAGE", res.getStatusMessage());
         resp.put("HTTP_RESPOSTA", res.getStringResponse());
         resp.put("HTTP_RESPOSTA_CABECALHOS", res.getResponseHeaders());

         if (ok && JsonUtils.jsonToMap(res.getStringResponse(), resp))
         {
            // OK
         }
         else
         {
            ok = false;
         }

         resp.put("SUCESSO", ok);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         resp.put("SUCESSO", false);
         resp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
      }

      return resp;
   }

   /**
    * Posts to /boletos/{BOLETO_ID}/baixar. The body is built by String.format, so convenio 1234567
    * gives { "numeroConvenio": 1234567 }. Errors are handled as in alterarBoleto: the convênio
    * check and the token fetch throw before the try, and an HTTP failure leaves ERRO_MENSAGEM
    * unset.
    */
   @Override
   public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception
   {
      
      String url;
      
      String nossonumero = (String)boleto.get("BOLETO_ID");
      
      Integer convenio = getInt(boleto, "CONVENIO_NUMERO");
      if (convenio == null) throw new L2Exception("O item 'CONVENIO_NUMERO'. Informe esta informa\ufffd\ufffdo.");

      String req = String.format("{ \"numeroConvenio\": %d }", convenio);

      Map<String, Object> resp = VersionInfo.createResponseMap();

      Map<String, String> headers = getAuthorizationHeaders();
      
      try
      {
         url = getServerUrl() + "/boletos/" + nossonumero + "/baixar?gw-dev-app-key=" + developer_application_key;
         HttpRequest res = this.newHttpRequest(url, "POST", headers, req.getBytes("UTF-8"));

         boolean ok = res.isSuccess();

         resp.put("HTTP_REQUISICAO", req);
         resp.put("HTTP_REQUISICAO_CABECALHOS", headers);
         resp.put("HTTP_URL", url);
         resp.put("HTTP_METODO", "POST");
         resp.put("HTTP_STATUS_CODE", res.getStatus());
         resp.put("HTTP_STATUS_MESSAGE", res.getStatusMessage());
         resp.put("HTTP_RESPOSTA", res.getStringResponse());
         resp.put("HTTP_RESPOSTA_CABECALHOS", res.getResponseHeaders());

         if (ok && JsonUtils.jsonToMap(res.getStringResponse(), resp))
         {
            // OK
         }
         else
         {
            ok = false;
         }

         resp.put("SUCESSO", ok);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         resp.put("SUCESSO", false);
         resp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
      }

      return resp;
   }

   /**
    * Builds the JSON from the map and keeps the map, so gerarPDF can use the caller's data.
    */
   @Override
   public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception
   {
      return incluirBoleto(boleto, buildJsonBoleto(boleto));
   }

   /**
    * Parses the body into resp and picks the first matching case. A body that is not JSON becomes
    * ERRO_MENSAGEM as raw text. An "erros" list with two entries yields "Erros (2): c1 - m1\nc2 -
    * m2\n". Otherwise a "message" key is copied. When none of these apply, no ERRO_MENSAGEM is
    * set.
    */
   @SuppressWarnings("rawtypes")
   private void buildError(Map<String, Object> resp, HttpRequest req)
   {
      if (!JsonUtils.jsonToMap(req.getStringResponse(), resp))
      {
         resp.put("ERRO_MENSAGEM", req.getStringResponse());
      }
      else if (resp.containsKey("erros"))
      {
         List errosObj = (List) resp.get("erros");
         
         if (errosObj.size() > 0)
         {
            StringBuilder builder = new StringBuilder();
            builder.append("Erros (").append(errosObj.size()).append("): ");

            for (Map aux : (List<Map>) errosObj)
            {
               String codigo = (String) aux.get("codigo");
               String mensagem = (String) aux.get("mensagem");
               builder.append(codigo).append(" - ").append(mensagem).append("\n");
            }

            resp.put("ERRO_MENSAGEM", builder.toString());
         }
      }
      else if (resp.containsKey("message"))
      {
         resp.put("ERRO_MENSAGEM", resp.get("message"));
      }
   }

   /**
    * Issues a GET on /boletos with query parameters. indicadorSituacao defaults to "A",
    * AGENCIA_NUMERO and CONTA_CORRENTE_NUMERO are required, and nosso_numero and data_inclusao are
    * added only when present. Every parameter ends with "&", so the URL keeps a trailing one. A
    * successful reply is treated like a creation reply and also goes through readJsonBoleto and
    * gerarPDF.
    */
   @Override
   public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception
   {
      
      Map<String, String> headers = getAuthorizationHeaders();
      Map<String, Object> resp = VersionInfo.createResponseMap();

      StringBuilder url = new StringBuilder();
      url.append(getServerUrl()).append("/boletos?gw-dev-app-key=" + developer_application_key).append("&");

      String indSituacao = getString(boleto, "indicadorSituacao", "A");
      url.append("indicadorSituacao=").append(URLEncoder.encode(indSituacao)).append("&");

      String ag = getStringObg(boleto, "AGENCIA_NUMERO", "Número da agência do beneficiário, sem o dígito verificador.");
      url.append("agenciaBeneficiario=").append(URLEncoder.encode(ag)).append("&");

      String conta = getStringObg(boleto, "CONTA_CORRENTE_NUMERO", "Número da conta do beneficiário, sem o dígito verificador. Ex: 123873. CAMPO OBRIGATÓRIO.");
      url.append("contaBeneficiario=").append(URLEncoder.encode(conta)).append("&");

      String nossoNumero = getString(boleto, "NOSSO_NUMERO", null);
      if (!StrUtils.isNullOrEmpty(nossoNumero)) url.append("nosso_numero=").append(URLEncoder.encode(nossoNumero)).append("&");

      Date dtInclusao = getDate(boleto, "DATA_EMISSAO", null);
      // This date uses yyyy-MM-dd, unlike the dotted format of the creation body.
      if (dtInclusao != null) url.append("data_inclusao=").append(DateUtils.format(dtInclusao, "yyyy-MM-dd")).append("&");

      try
      {
         HttpRequest res = newHttpRequest(url.toString(), "GET", headers, null);
         boolean ok = res.isSuccess();

         resp.put("HTTP_URL", url.toString());
         resp.put("HTTP_METODO", "GET");
         resp.put("HTTP_REQUISICAO", "");
         resp.put("HTTP_RESPOSTA", res.getStringResponse());
         resp.put("HTTP_STATUS_CODE", res.getStatus());
         resp.put("HTTP_STATUS_MESSAGE", res.getStatusMessage());

         if (ok && JsonUtils.jsonToMap(res.getStringResponse(), resp))
         {
            readJsonBoleto(boleto, resp);
         }
         else
         {
            buildError(resp, res);
            ok = false;
         }

         resp.put("SUCESSO", ok);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         resp.put("SUCESSO", false);
         resp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
         
      }

      return resp;
   }

   /**
    * A fresh map is built on each call, because newHttpRequest adds the developer key into it and
    * the callers record it.
    */
   private Map<String, String> getAuthorizationHeaders() throws L2Exception
   {
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("Authorization", getAccessToken());
      headers.put("Content-Type", "application/json");
      headers.put("Accept", "application/json");
      return headers;
   }

   /**
    * The cached token is reused until expireAt passes, and only then is refreshAuth called.
    */
   protected String getAccessToken() throws L2Exception
   {
      if (expireAt.before(new Date()))
         refreshAuth();
      return "Bearer " + access_token;
   }

   /**
    * Posts a form with grant_type=client_credentials and the optional scope to the token URL,
    * using Basic auth. On failure the token is cleared and expireAt reset to OLD_DATE, so the next
    * call tries again; the L2Exception then carries the best message found. On success expireAt
    * becomes now plus expires_in seconds.
    */
   private void refreshAuth() throws L2Exception
   {
      Map<String, String> headers = new TreeMap<>();
      headers.put("Authorization", basicAuth);
      headers.put("Content-Type", "application/x-www-form-urlencoded");

      Map<String, Object> body = new TreeMap<>();
      body.put("grant_type", "client_credentials");

      // -H "Authorization: Basic base64(client_id:client_secret)"
      // -H "Content-Type: application/x-www-form-urlencoded"
      // -d "grant_type=client_credentials"
      // --data-urlencode "scope=cobrancas.boletos-requisicao"

      if (this.oAuthEscopes != null) body.put("scope", this.oAuthEscopes);

      try
      {
         Map<String, Object> respMap = new TreeMap<>();
         // Despite its name, this holds the form-encoded request body, not a response.
         byte[] respStr = HttpRequest.wwwFormUrlEncoded(body);
         // Goes through newHttpRequest, so the token call also carries gw-dev-app-key and uses the
         // client certificate when one is set.
         HttpRequest res = newHttpRequest(getUrlOAuth(), "POST", headers, respStr);

         // A reply without expires_in counts as a failure even when the status is a success.
         if (!res.isSuccess() || !JsonUtils.jsonToMap(res.getStringResponse(), respMap) || !respMap.containsKey("expires_in"))
         {
            String cause = "Erro desconhecido. Code: " + res.getStatus() + ", Content: " + res.getStringResponse();
            expireAt = OLD_DATE;
            access_token = null;

            try
            {
               // Reuses the error extraction to get a better message, and an exception from it
               // falls back to that exception's own message.
               buildError(respMap, res);
               if (respMap.containsKey("ERRO_MENSAGEM"))
                  cause = (String) respMap.get("ERRO_MENSAGEM");
            }
            catch (Exception e)
            {
               e.printStackTrace();
               cause = e.getMessage();
            }

            System.out.println("Boleto BB:\n" + res.getStatus());
            throw new L2Exception("Falha na autentica\ufffd\ufffdo do acesso ao servidor do Boleto BB V2: " + cause + ", Java: " + VersionInfo.getJavaVersion());
         }
         
         // This check runs before the new token is stored, so if it throws, the previous token
         // state is left in place.
         if (this.producao)
         {
            // Se for produção, verifica se libera...
            Authorization.checkAuth("BOLETO-ONLINE", "BB", VersionInfo.BUILD_DATE,
                  "A vers\ufffdo de desenvolvimento/demonstra\ufffd\ufffdo s\ufffd pode ser utilizada em homologa\ufffd\ufffdo. (Saiba mais em: HTTPS://www.fornecedor-boletos.example/). Vers\ufffdo: 3.7.27.");
         }

         // Goes through String.valueOf so that expires_in works whether it was parsed as a number
         // or a string; for example 600 adds 600000 ms to the current time.
         long expirationTime = new Date().getTime() + ((Integer.valueOf(String.valueOf(respMap.get("expires_in"))) * 1000));
         expireAt = new Date(expirationTime);
         access_token = (String) respMap.get("access_token");
      }
      catch (L2Exception e)
      {
         throw e;
      }
      catch (Exception e)
      {
         System.out.println("Falha ao tentar autorizar o acesso ao Boleto BB V2.");
         e.printStackTrace();
         throw new L2Exception(e);
      }
   }

   /**
    * ESCOPO wins over ESCOPOS. An empty value is skipped, and null means no scope at all.
    */
   private String getEscopos(Map<String, Object> boleto)
   {
      if (boleto.containsKey(PARAM_ESCOPO))
      {
         String temp = (String) boleto.get(PARAM_ESCOPO);
         if (!StrUtils.isNullOrEmpty(temp)) return temp;
      }
      if (boleto.containsKey(PARAM_ESCOPOS))
      {
         String temp = (String) boleto.get(PARAM_ESCOPOS);
         if (!StrUtils.isNullOrEmpty(temp)) return temp;
      }

      return null;
   }

   // Params

   public static final String PARAM_ESCOPO = "ESCOPO";
   public static final String PARAM_ESCOPOS = "ESCOPOS";

   /**
    * The production host is fixed, while the sandbox host can be set by config. Every operation
    * appends its path, such as /boletos, to this base.
    */
   protected String getServerUrl()
   {
      return producao ? "https://api.bb.com.br/cobrancas/v2" : "https://" + servidorHomologacao + "/cobrancas/v2";
   }

   /**
    * Token endpoint, chosen the same way as the API base URL.
    */
   private String getUrlOAuth()
   {
      return producao ? "https://oauth.bb.com.br/oauth/token" : "https://" + servidorOAuthHomologacao + "/oauth/token";
   }

   protected String getEscopoPadrao()
   {
      return "cobrancas.boletos-requisicao";
   }

   public static final String PARAM_DEVELOPER_APPLICATION_KEY = "developer_application_key";

   /**
    * Passes cert, which is null when init found no certificate configuration.
    */
   @Override
   public Map<String, Object> getInfos()
   {
      return getInfos(cert);
   }

}
