/*
 * Talks to the Sicoob V2 cobrança API to register, change, write off and query boletos, turning
 * the library's flat parameter maps into the JSON bodies the bank expects. init must run first. In
 * production it builds a client certificate from PEM strings or a PFX file and fetches an OAuth
 * token with it. Outside production it takes a ready access token and keeps no certificate. The
 * cert field then decides in httpRequest whether requests use the certificate's SSL socket
 * factory. Each operation builds its URL from getBaseURLVersao and calls the inherited callSicoob;
 * incluirBoleto and consultarBoleto pass the filled map to mapearBoleto when that call returns
 * true.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertPEM;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

public class WsSicoobV2 extends WsSicoob {

  /**
   * Parameter keys for the PFX route; the PEM keys PARAM_CERTIFICADO_KEY and PARAM_CERTIFICADO_CER
   * are inherited.
   */
  private final static String PARAM_CERTIFICADO_ARQUIVO = "CERTIFICADO_ARQUIVO";
  private final static String PARAM_CERTIFICADO_SENHA = "CERTIFICADO_SENHA";
  
  /**
   * Client certificate for mutual TLS; null outside production, which httpRequest treats as the
   * sandbox case.
   */
  private X509Cert cert;
  
  /**
   * Record of the last token request and reply (headers, body, URL, method, status, response),
   * rebuilt by each refreshAccessToken call and exposed through getAuth.
   */
  private Map<String, Object> auth;
  
  @Override
  public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws Exception {
    super.init(producao, params, flowExecutor);
    
    // Both values are read before branching, and the PEM key is tested first, so when a key is
    // present the PFX file name is ignored.
    String key = getString(params, PARAM_CERTIFICADO_KEY, null);
    String cerArquivo = getString(params, PARAM_CERTIFICADO_ARQUIVO, null);
    if (!producao) {
      // Em homologação, coloco o access token de acesso direto.
      setAccessToken(getString(params, "ACCESS_TOKEN", null));
      // Para o token não expirar e não da problema quando executarem vários métodos.
      // 2678400 = 31 dias
      long expiresAt = System.currentTimeMillis() + (2678400L * 1000L);
      // The L suffixes matter: 2678400 × 1000 = 2,678,400,000 ms, above Integer.MAX_VALUE, so int
      // arithmetic would wrap to a negative offset.
      setAccessTokenExpiresDate(new Date(expiresAt));
      // Without a certificate, httpRequest sends requests without a client SSL factory.
      cert = null;
    } else {
      // PEM route: a non-empty key makes the certificate text mandatory, otherwise getStringObg
      // fails with the given message.
      if (!StrUtils.isNullOrEmpty(key)) {
        String cer = getStringObg(params, PARAM_CERTIFICADO_CER, "O certificado 'CER' e a chave privada 'KEY' devem ser informados.");
        cert = new X509CertPEM(key, cer, null);
      } else 
      if (!StrUtils.isNullOrEmpty(cerArquivo)) {
        String senha = getStringObg(params, PARAM_CERTIFICADO_SENHA, "A senha do arquivo do certificado (PFX) deve ser informada: " + PARAM_CERTIFICADO_SENHA);
        // PFX route: the file name and its required password open an A1 certificate.
        cert = new X509CertA1(cerArquivo, senha);
      } else {
        // With neither a key nor a file, production has no way to authenticate, so init stops
        // here.
        throw new L2Exception(String.format("O certificado deve ser informado em formato PEM '%s' (chave privada) e '%s' (certificado), " +
            "ou em formato PFX '%s' (arquivo) e '%s' (senha).", PARAM_CERTIFICADO_KEY, PARAM_CERTIFICADO_CER, PARAM_CERTIFICADO_ARQUIVO, PARAM_CERTIFICADO_SENHA));
      }
      // Only the handshake-size SSLProtocolException is turned into an L2Exception; any other
      // SSLProtocolException is rethrown as is.
      try {
        // The token is fetched during init in production, so certificate or credential problems
        // surface before any boleto call.
        refreshAccessToken();
      } catch (SSLProtocolException e) {
        // getMessage may be null, hence the null check before contains.
        String msg = e.getMessage();
        if (msg != null && msg.contains("size of the handshake")) {
          throw new L2Exception("Problema na configuração SSL do Java. " + e.getLocalizedMessage());
        }
        throw e;
      }
    }
    
  }

  @Override
  protected Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
    // A null map is replaced by a new TreeMap, so callers must use the returned map rather than
    // their argument.
    if (headers == null) {
      headers = new TreeMap<>();
    }
    // Authorization is always overwritten with the current value; a caller's Content-Type is kept
    // and only defaulted to JSON.
    headers.put("Authorization", getAuthorization());
    if (!headers.containsKey("Content-Type")) {
      headers.put("Content-Type", "application/json");
    }
    // client_id travels as a header on every API call, alongside the bearer token.
    headers.put("client_id", client_id);
    return headers;
  }

  public Map<String, Object> getAuth() {
    return auth;
  }

  @Override
  protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String body) throws Exception {
    // The body is encoded once as UTF-8 so Content-Length counts bytes, not characters; for
    // example 'ção' is 3 characters but 5 bytes.
    byte[] bodyBytes = body == null ? null : body.getBytes("UTF-8");
    // With null headers the length header is skipped, but HttpRequest still receives the bytes.
    if (bodyBytes != null && headers != null) {
      headers.put("Content-Length", String.valueOf(bodyBytes.length));
    }
    HttpRequest http = new HttpRequest(url, method, headers, bodyBytes);
    if (cert == null) {
      // into sandbox
      if (!http.execute()) {
        // Only a status of 0 with a recorded exception is thrown; a failed execute with any other
        // status falls through, and its body and status are returned for the caller to inspect.
        if (http.getStatus() == 0 && http.getException() != null) {
          throw http.getException();
        }
      }
    } else {
      // into production
      if (!http.execute(cert.getSSLSocketFactory())) {
        if (http.getStatus() == 0 && http.getException() != null) {
          throw http.getException();
        }
      }
    }
    // Text and status are wrapped together even for error statuses.
    return new HttpResponse(http.getStringResponse(), http.getStatus());
  }
  
  @Override
  protected boolean refreshAccessToken() throws Exception {
    // IMPORTANTE: LISTAR OS ESCOPOS NECESSARIOS NO CERTIFICADO DIGITAL
    Map<String, String> headers = new LinkedHashMap<String, String>();
    // OAuth client-credentials grant sent as a form: client_id and the scope list go in the body,
    // and no client secret is sent; identity rests on the TLS client certificate.
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    Map<String, String> params = new LinkedHashMap<>();
    params.put("grant_type", "client_credentials");
    params.put("client_id", client_id);
    params.put("scope", getScopes());
    byte[] body = HttpRequest.wwwFormUrlEncoded(params);

    // auth is replaced before the request, so getAuth reflects this attempt even when it fails
    // partway.
    auth = new LinkedHashMap<>();
    String uri = "https://auth.sicoob.com.br/auth/realms/cooperado/protocol/openid-connect/token";
    auth.put("HTTP_REQUISICAO_CABECALHOS", headers);
    auth.put("HTTP_REQUISICAO", new String(body));
    auth.put("HTTP_URL", uri);
    auth.put("HTTP_METODO", "POST");

    HttpRequest http = new HttpRequest(uri, "POST", headers, body);
    // cert is used without a null check, so this method needs the production certificate set in
    // init.
    boolean executou = http.execute(cert.getSSLSocketFactory());
    String resposta = http.getStringResponse();
    // Status, message, response headers and body are recorded whether or not execute succeeded.
    auth.put("HTTP_STATUS_CODE", http.getStatus());
    auth.put("HTTP_STATUS_MESSAGE", http.getStatusMessage());
    auth.put("HTTP_RESPOSTA_CABECALHOS", http.getResponseHeaders());
    auth.put("HTTP_RESPOSTA", resposta);

    if (executou) {
      Map<String, Object> map = new TreeMap<>();
      // A reply that is not JSON or lacks access_token leaves the current token unchanged and
      // raises nothing.
      if (JsonUtils.jsonToMap(resposta, map) && map.containsKey("access_token")) {
        setAccessToken((String) map.get("access_token"));
        // expires_in is parsed from its string form, so it must read as an integer such as 300; a
        // missing value becomes the text null and Long.parseLong throws NumberFormatException.
        long expires = Long.parseLong(String.valueOf(map.get("expires_in")));
        // substraio 5 segundos
        long expiresAt = System.currentTimeMillis() + (expires * 1000) - 5 * 1000;
        setAccessTokenExpiresDate(new Date(expiresAt));
      }
    } else {
      // On failure the body is printed only in DEBUG mode, and only an exception recorded by
      // HttpRequest is thrown; an HTTP error reply alone returns normally and leaves the old token
      // in place.
      if (DEBUG) {
        System.out.println("Refresh token error: " + resposta);
      }
      if (http.getException() != null) {
        throw http.getException();
      }
    }
    // Returns false on every path; the outcome shows only through the token setters and the auth
    // map.
    return false;
  }

  @Override
  public Map<String, Object> incluirBoleto(String json) throws L2Exception {
    Map<String, Object> ret = new TreeMap<>();
    // Raw JSON is posted unchanged, and mapearBoleto runs only when callSicoob reports success.
    if (callSicoob(getBaseURLVersao() + "boletos", "POST", null, json, ret)) {
      mapearBoleto(ret);
    }
    return ret;
  }
  
  /**
   * Every operation here builds its path from this method, so outside production they all throw,
   * even though init accepted a token there.
   */
  protected String getBaseURLVersao() throws L2Exception {
    if (!getProducao()) {
      throw new L2Exception("Ambiente de homologação não disponível (Sicoob V2).");
    }
    return "cobranca-bancaria/v2/";
  }
  
  @Override
  public Map<String, Object> incluirBoleto(Map<String, Object> params) throws L2Exception {
    Map<String, Object> res = new LinkedHashMap<>();
    
    // CORPO DA REQUISIÇÃO EM DICIONÁRIO DE DADOS OBRIGATORIOS
    Map<String, Object> boleto = new LinkedHashMap<>();
    
    // LinkedHashMap keeps the fields in insertion order, following the sequence below.
    boleto.put("numeroContrato", getNumeroContrato());
    // modalidade is fixed at 1 in every request this class builds.
    boleto.put("modalidade", 1);
    // Account number and check digit are joined into one string; for example '12345' and '6' give
    // '123456'.
    boleto.put("numeroContaCorrente", getStringObg(params, "CONTA_CORRENTE_NUMERO", "Informe a 'CONTA_CORRENTE_DV'.") + getStringObg(params, "CONTA_CORRENTE_DV", "Informe a 'CONTA_CORRENTE_DV'."));
    boleto.put("especieDocumento", getEspecie(getStringObg(params, "DOCUMENTO_ESPECIE", "Informe a espécie do documento 'DOCUMENTO_ESPECIE'.")));
    // The emission date defaults to the current time when DATA_PROCESSAMENTO is absent.
    boleto.put("dataEmissao", formatDate(getDate(params, "DATA_PROCESSAMENTO", new Date())));
    String nosso_numero = getString(params, "NOSSO_NUMERO", null);
    // nossoNumero is optional here; when empty it is left out of the body entirely.
    if (!StrUtils.isNullOrEmpty(nosso_numero)) {
      boleto.put("nossoNumero", nosso_numero);
    } 
    boleto.put("seuNumero", getStringObg(params, "DOCUMENTO_NUMERO", "Informe a identificação do boleto 'DOCUMENTO_NUMERO'."));
    // 2 - identificacao da Emissao do Bloqueto pelo Cooperado:= 2
    boleto.put("identificacaoEmissaoBoleto", 2);
    // 2 - Identificacao da Distribuicao do Bloqueto pelo Cooperado:= 2
    boleto.put("identificacaoDistribuicaoBoleto", 2);
    boleto.put("valor", getDecimal(params, "VALOR_BOLETO", null));
    Date venc = getDate(params, "DATA_VENCIMENTO", null);
    // The due date is required, and it also anchors the default charge date further down, so it is
    // checked before that use.
    if (venc == null) {
      throw new L2Exception("Informe a data de vencimento 'DATA_VENCIMENTO'.");
    }
    boleto.put("dataVencimento", formatDate(venc));
    Date limite = getDate(params, "PAGAMENTO_DATA_LIMITE", null);
    // dataLimitePagamento is sent only when PAGAMENTO_DATA_LIMITE is given.
    if (limite != null) {
      boleto.put("dataLimitePagamento", formatDate(limite));
    }
    
    String valor_desconto = getString(params, "DESCONTO_VALOR", null);
    // Any non-empty DESCONTO_VALOR selects type 1, and the value is sent as the original string,
    // not parsed.
    if (!StrUtils.isNullOrEmpty(valor_desconto)) {
      // 1 = Valor fixo até a data informada; 2 = Percentual até a data informada; 3 = Valor por antecipacao dia corrido; 4 = Valor por antecipacao dia util; 5 = Percentual por antecipacao dia corrido; 6 = Percentual por antecipacao dia util; 
      boleto.put("tipoDesconto", 1);
      boleto.put("dataPrimeiroDesconto", formatDate(getDate(params, "DESCONTO_DATA_LIMITE", null)));
      boleto.put("valorPrimeiroDesconto", valor_desconto);
    } else {
      // 0  Quando nao houver valor de desconto.
      boleto.put("tipoDesconto", 0);
    }
    // 0 - Quando nao houver valor de Multa/Percentual de Multa; 1 - Valor Fixo a partir da data informada; 2 - Percentual a partir da data informada
    
    // Data padrão dos encargos: um dia após o vencimento
    Date dataPadraoEncargos = new Date(venc.getTime() + DIA);
    
    // Fine: a positive fixed value wins over a positive percentage, and MULTA_ATRASO_DATA
    // overrides the default date. When neither is positive, tipoMulta 0 is sent with no date or
    // value.
    Double jurosValor = getDouble(params, "MULTA_ATRASO_VALOR", 0d);
    Double jurosPerc = getDouble(params, "MULTA_ATRASO_PERCENTUAL", 0d);
    if (jurosValor > 0) {
      boleto.put("tipoMulta", 1);
      boleto.put("dataMulta", formatDate(getDate(params, "MULTA_ATRASO_DATA", dataPadraoEncargos)));
      boleto.put("valorMulta", jurosValor);
    } else if (jurosPerc > 0) {
      boleto.put("tipoMulta", 2);
      boleto.put("dataMulta", formatDate(getDate(params, "MULTA_ATRASO_DATA", dataPadraoEncargos)));
      boleto.put("valorMulta", jurosPerc);
    } else {
      boleto.put("tipoMulta", 0);
    }

    // 1 - Valor Fixo a partir da data informada; 2 - Taxa mensal a partir da data informada; 3 - Isento
    jurosValor = getDouble(params, "JUROS_VALOR_DIARIO", 0d);
    jurosPerc = getDouble(params, "JUROS_VALOR_MENSAL", 0d);
    if (jurosValor > 0) {
      boleto.put("tipoJurosMora", 1);
      boleto.put("dataJurosMora", formatDate(getDate(params, "JUROS_MENSAL_DATA", dataPadraoEncargos)));
      boleto.put("valorJurosMora", jurosValor);
    } else if (jurosPerc > 0) {
      boleto.put("tipoJurosMora", 2);
      boleto.put("dataJurosMora", formatDate(getDate(params, "JUROS_MENSAL_DATA", dataPadraoEncargos)));
      boleto.put("valorJurosMora", jurosPerc);
    } else {
      boleto.put("tipoJurosMora", 3);
    }
    
    // Always a single installment.
    boleto.put("numeroParcela", 1);
    // aceite is true only for exactly 'S'. A missing ACEITE defaults to 'S', so true, while 's' or
    // 'N' give false.
    boleto.put("aceite", "S".equals(getString(params, "ACEITE", "S")));
    
    // NEGATIVAÇÃO
    Integer diasNegativa = getInt(params, "NEGATIVAR_DIAS_UTEIS");
    // A null or non-positive day count means no negativação.
    if (diasNegativa != null && diasNegativa > 0) {
      // Negativar caso não seja pago até a data vencimento do boleto
      // 2 -> Informar dias para negativação em "numeroDiasNegativacao"
      boleto.put("codigoNegativacao", 2);
      boleto.put("numeroDiasNegativacao", diasNegativa);
    } else {
      // 3 -> Não negativar (padrão)
      boleto.put("codigoNegativacao", 3);
    }
    
    // PROTESTO
    Integer diasProtestoCorridos = getInt(params, "PROTESTO_DIAS_CORRIDOS");
    Integer diasProtestoUteis = getInt(params, "PROTESTO_DIAS_UTEIS");
    // Calendar days (code 1) take precedence over business days (code 2) when both are positive.
    if (diasProtestoCorridos != null && diasProtestoCorridos > 0) {
      boleto.put("codigoProtesto", 1);
      boleto.put("numeroDiasProtesto", diasProtestoCorridos);
    } else if (diasProtestoUteis != null && diasProtestoUteis > 0){
      // Informar dias para protesto em "numeroDiasProtesto"
      // 2 -> Dias Úteis
      boleto.put("codigoProtesto", 2);
      boleto.put("numeroDiasProtesto", diasProtestoUteis);
    } else {
      // 3 -> Não protestar (padrão)
      boleto.put("codigoProtesto", 3);
    }

    String cpf_cnpj = StrUtils.somenteNumeros(getString(params, "PAGADOR_DOCUMENTO", ""));
    // The digits-only document goes to concatLeft with width 11 (CPF) when it has up to 11 digits,
    // and width 14 (CNPJ) when longer; an empty document takes the 11 branch.
    if (cpf_cnpj.length() <= 11) {
      cpf_cnpj = StrUtils.concatLeft(cpf_cnpj, 11, "0");
    } else {
      cpf_cnpj = StrUtils.concatLeft(cpf_cnpj, 14, "0");
    }
    
    Map<String, Object> pagador = new LinkedHashMap<>();
    pagador.put("numeroCpfCnpj", cpf_cnpj);
    // The last argument passes a per-field length to getString: 80 name, 60 street, 15 district,
    // 20 city, 2 state.
    pagador.put("nome", getString(params, "PAGADOR_NOME", "", 80));
    pagador.put("endereco", getString(params, "PAGADOR_LOGRADOURO", "", 60));
    pagador.put("bairro", getString(params, "PAGADOR_BAIRRO", "", 15));
    pagador.put("cidade", getString(params, "PAGADOR_MUNICIPIO", "", 20));
    // The CEP is sent as digits only, so a hyphen or dot is dropped.
    pagador.put("cep", StrUtils.somenteNumeros(getString(params, "PAGADOR_CEP", "")));
    pagador.put("uf", getString(params, "PAGADOR_UF", "", 2));
    String email = getString(params, "PAGADOR_EMAIL", null);
    // A single e-mail is wrapped in a list because the field is sent as an array.
    if (!StrUtils.isNullOrEmpty(email)) {
      List<String> emails = new ArrayList<>(); 
      emails.add(email);
      pagador.put("email", emails);
    }
    boleto.put("pagador", pagador);

    // Avalista
    String cpf_cnpj_avalista = StrUtils.somenteNumeros(getString(params, "AVALISTA_DOCUMENTO", null));
    // The guarantor block is sent only when the document yields digits, and unlike the payer's it
    // is not padded.
    if (!StrUtils.isNullOrEmpty(cpf_cnpj_avalista)) {
      Map<String, Object> avalista = new TreeMap<String, Object>();
      avalista.put("numeroCpfCnpjSacadorAvalista", cpf_cnpj_avalista);
      avalista.put("nomeSacadorAvalista", getString(params, "AVALISTA_NOME", null));
      boleto.put("sacadorAvalista", avalista);
    }

    String instrucoes = getString(params, "INSTRUCOES", null);
    if (!StrUtils.isNullOrEmpty(instrucoes)) {
      Map<String, Object> extra = new TreeMap<String, Object>();
      // Each line becomes one entry of the mensagens array; for example 'A\nB' gives ['A','B'].
      extra.put("mensagens", instrucoes.split("\n"));
      boleto.put("mensagensInstrucao", extra);
    }
    
    
    boleto.put("gerarPdf", getBoolean(params, "BOLETO_GERAR_PDF", false));
    // PIX code has three states: key absent gives 0, present and true gives 1, present and false
    // gives 2.
    if (params.containsKey("BOLETO_GERAR_PIX")) {
      boleto.put("codigoCadastrarPIX", getBoolean(params, "BOLETO_GERAR_PIX", true) ? 1 : 2);
    } else {
      boleto.put("codigoCadastrarPIX", 0);
    }

    // The endpoint takes a list of boletos, so the single boleto goes in a one-element list.
    List<Map<String, Object>> boletos = new ArrayList<Map<String, Object>>();
    boletos.add(boleto);
    if (callSicoob(getBaseURLVersao() + "boletos", "POST", null, boletos, res)) {
      mapearBoleto(res);
    }
    return res;
  }
  
  
  @Override
  public Map<String, Object> alterarBoleto(Map<String, Object> params) throws L2Exception {
    // Each kind of change goes to its own PATCH endpoint in a fixed order: value, dates, fine,
    // interest. All share one resposta map. The first failing call returns at once, so later
    // changes are not attempted and earlier ones stay applied.
    TreeMap<String, Object> resposta = new TreeMap<>();
    
    // ALTERAR O VALOR
    Double valor = getDouble(params, "VALOR_BOLETO", null);
    // Only a positive value triggers the change; zero or a missing value skips it.
    if (valor != null && valor > 0) {
      Map<String, Object> json = new TreeMap<>();
      json.put("valor", valor);
      if (!alterarBoleto(getBaseURLVersao() + "boletos/valor-nominal", json, params, resposta)) {
        return resposta;
      }
    }
    
    // ALTERAR O VENCIMENTO E LIMITE PARA PAGAR
    Date venc = getDate(params, "DATA_VENCIMENTO", null);
    Date limite = getDate(params, "PAGAMENTO_DATA_LIMITE", null); 
    // Due date and payment limit travel in one call when either is present.
    if (venc != null || limite != null) {
      Map<String, Object> json = new TreeMap<>();
      if (venc != null) {
        json.put("dataVencimento", formatDate(venc));
      }
      if (limite != null) {
        json.put("dataLimitePagamento", formatDate(limite));
      }
      if (!alterarBoleto(getBaseURLVersao() + "boletos/prorrogacoes/data-limite-pagamento", json, params, resposta)) {
        return resposta;
      }
    }
    
    // MULTA
    // 0 - Quando nao houver valor de Multa/Percentual de Multa; 1 - Valor Fixo a partir da data informada; 2 - Percentual a partir da data informada
    Date multa_data = getDate(params, "MULTA_ATRASO_DATA", null);
    Double multa_valor = getDouble(params, "MULTA_ATRASO_VALOR", null);
    Double multa_perc = getDouble(params, "MULTA_ATRASO_PERCENTUAL", null);
    // The fine changes only with MULTA_ATRASO_DATA plus a value or percentage, and unlike
    // incluirBoleto there is no default date. A value or percentage present but not positive sends
    // tipoMulta 0.
    if (multa_data != null && (multa_valor != null || multa_perc != null)) {
      Map<String, Object> json = new LinkedHashMap<>();
      if (multa_valor != null && multa_valor > 0) {
        json.put("tipoMulta", 1);
        json.put("dataMulta", formatDate(multa_data));
        json.put("valorMulta", multa_valor);
      } else if (multa_perc != null && multa_perc > 0) {
        json.put("tipoMulta", 2);
        json.put("dataMulta", formatDate(multa_data));
        json.put("valorMulta", multa_perc);
      } else {
        json.put("tipoMulta", 0);
      }
      if (!alterarBoleto(getBaseURLVersao() + "boletos/encargos/multas", json, params, resposta)) {
        return resposta;
      }
    }
    
    // JUROS
    // 1 - Valor Fixo a partir da data informada; 2 - Taxa mensal a partir da data informada; 3 - Isento
    Date juros_data = getDate(params, "JUROS_MENSAL_DATA", null);
    Double juros_valor = getDouble(params, "JUROS_VALOR_DIARIO", null);
    Double juros_perc = getDouble(params, "JUROS_VALOR_MENSAL", null);
    // With a date and no positive value or rate, tipoJurosMora 3 is sent.
    if (juros_data != null && (juros_perc != null || juros_valor != null)) {
      Map<String, Object> json = new LinkedHashMap<>();
      if (juros_valor != null && juros_valor > 0) {
        json.put("tipoJurosMora", 1);
        json.put("dataJurosMora", formatDate(juros_data));
        json.put("valorJurosMora", juros_valor);
      } else if (juros_perc != null && juros_perc > 0) {
        json.put("tipoJurosMora", 2);
        json.put("dataJurosMora", formatDate(juros_data));
        json.put("valorJurosMora", juros_perc);
      } else {
        json.put("tipoJurosMora", 3);
      }
      if (!alterarBoleto(getBaseURLVersao() + "boletos/encargos/juros-mora", json, params, resposta)) {
        return resposta;
      }
    }
    return resposta;
  }
  
  @Override
  public Map<String, Object> alterarBoleto(String json) throws L2Exception {
    // Only the map-based alterarBoleto is supported for this bank.
    throw new L2Exception("Dados em JSON (Letras) não suportado por esse banco (Sicoob). Utilize o mapeamento.");
  }
  
  /**
   * Adds contract, modalidade and the required NOSSO_NUMERO to the caller's map, which is modified
   * in place. It PATCHes the map as a one-element list and returns callSicoob's result so callers
   * can stop on failure.
   */
  private boolean alterarBoleto(String url, Map<String, Object> json, Map<String, Object> params, Map<String, Object> resposta) throws L2Exception {
    List<Map<String, Object>> payload = new ArrayList<>();
    json.put("numeroContrato", getNumeroContrato());
    json.put("modalidade", 1);
    json.put("nossoNumero", getStringObg(params, "NOSSO_NUMERO", "Informe o 'NOSSO_NUMERO' do boleto."));
    payload.add(json);
    return callSicoob(url, "PATCH", null, payload, resposta);
  }
  
  @Override
  protected String getEspecie(String especie) {
    // A null species returns null instead of falling back to 'OU'.
    if (especie == null) {
      return null;
    }
    //DM -> Duplicata Mercantil (DM)
    //DS -> Duplicata de Serviço (DS)
    //LC -> Letra de Câmbio (LC)
    //PL -> Apólice de Seguro (PL)
    //NP -> Nota Promissória (NP)
    //CH -> Cheque (CH)
    //NS -> Nota de Seguro (NS)
    //RC -> Recibo (RC)
    //BP -> Boleto de Proposta (BP)
    //AP -> Apólice de Seguro (AP)
    //FI -> Financiamento (FI)
    //BA -> Boleto de Aposta (BA)
    //CI -> Cobrança Imediata – FININCIAL (CI)
    //CD -> Cartão de Débito (CD)
    //CC -> Clube de Compras (CC)
    //CM -> Cartão de Compras (CM)
    //FS -> Cartão Private Label (FS)
    //OD -> Outros Documentos (OD)
    //ME -> Mensalidade Escolar (ME)
    //RI -> Nota Fiscal/Conta de Prestação de Serviços (RI)
    //OU -> Outros (OU)
    //BDP -> Boleto de Proposta (BDP)
    //WAR -> Cobrança de WARRANT – CORRETORA DE SEGUROS (WAR)

    // Códigos de até três letras são enviados como estão; os demais viram 'OU'.
    if (especie.length() <= 3) {
      // For example, 'DM' and 'BDP' pass unchanged, while 'DUPLICATA' becomes 'OU'.
      return especie;
    }
    return "OU";
  }
    
  @Override
  public Map<String, Object> baixarBoleto(Map<String, Object> params) throws L2Exception {
    Map<String, Object> json = new LinkedHashMap<>();
    // The values are copied with plain get. The private alterarBoleto then overwrites nossoNumero
    // through getStringObg, so NOSSO_NUMERO is required.
    json.put("nossoNumero", params.get("NOSSO_NUMERO"));
    json.put("seuNumero", params.get("DOCUMENTO_NUMERO"));
    List<Map<String, Object>> payload = new ArrayList<>();
    payload.add(json);
    LinkedHashMap<String, Object> resposta = new LinkedHashMap<>();
    // The boolean result is ignored; the outcome is whatever callSicoob left in resposta.
    this.alterarBoleto(getBaseURLVersao() + "boletos/baixa", json, params, resposta);
    return resposta;
  }  
  
  @Override
  public Map<String, Object> consultarBoleto(Map<String, Object> params) throws L2Exception {
    List<Map<String, Object>> payload = new ArrayList<>();
    
    TreeMap<String, Object> resposta = new TreeMap<>();
    StringBuilder url = new StringBuilder();
    // A PDF request switches to the segunda-via endpoint with gerarPdf=true; otherwise the plain
    // boletos query is used. Both leave the URL ending in '?' or '&', so each filter can append
    // 'name=value&'.
    if (getBoolean(params, "BOLETO_GERAR_PDF", false)) {
      url.append(getBaseURLVersao() + "boletos/segunda-via" + "?gerarPdf=true&");
    } else {
      url.append(getBaseURLVersao() + "boletos?");
    }
    
    // Filtro por numero do contrato é obrigatório
    url.append("numeroContrato=").append(getNumeroContrato()).append("&");
    url.append("modalidade=1&");
    
    // Filters are appended without URL encoding, each with a trailing '&'; for example
    // numeroContrato=123&modalidade=1&nossoNumero=45&.
    String nosso_numero = getString(params, "NOSSO_NUMERO", null);
    if (!StrUtils.isNullOrEmpty(nosso_numero)) {
      url.append("nossoNumero=").append(nosso_numero).append("&");
    }
    
    String linha_digitavel = getString(params, "LINHA_DIGITAVEL", null);
    if (!StrUtils.isNullOrEmpty(linha_digitavel)) {
      url.append("linhaDigitavel=").append(linha_digitavel).append("&");
    }
    
    String codigoBarra = getString(params, "CODIGO_BARRAS", null);
    if (!StrUtils.isNullOrEmpty(codigoBarra)) {
      url.append("codigoBarras=").append(codigoBarra).append("&");
    }
    
    Map<String, String> headers = new TreeMap<>();
    headers.put("accept", "application/json");
    // A GET carries no body, so a null string is passed.
    if (callSicoob(url.toString(), "GET", headers, (String)null, resposta)) {
      mapearBoleto(resposta);
    }
    return resposta;
  }
  
	@Override
	public Map<String, Object> getInfos() {
	  // Uses the parent's info built from the certificate and adds the version label from
	  // getSicoobVersao.
	  Map<String, Object> infos = super.getInfos(cert);
	  infos.put("SICOOB_VERSAO", getSicoobVersao());
	  return infos;
	}
  
  protected String getSicoobVersao() {
    // Version label reported through getInfos.
    return "V2";
  }

}
