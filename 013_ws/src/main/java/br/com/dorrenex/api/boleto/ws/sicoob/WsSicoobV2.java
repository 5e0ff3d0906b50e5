/*
 * Client for a bank's boleto collection API (version 2): it creates, changes, writes off and
 * queries boletos over HTTPS with a client certificate. init must run first, because it loads the
 * PFX certificate into cert and fetches an OAuth token. Every request made through httpRequest and
 * refreshAccessToken uses that certificate's socket factory. setupHeaders attaches the token and
 * client_id to each call made through the inherited callSicoob. The public operations build a JSON
 * body, usually a list holding one map, send it through callSicoob, and, for creation and queries,
 * pass a successful response to mapearBoleto.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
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

/**
 * Adds certificate-based transport and token refresh to the parent client. The certificate and the
 * auth record are filled by init and reused for every later call on the same instance.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WsSicoobV2 extends WsSicoob {

    // Keys read from the init params map. Both are mandatory: getStringObg fails with the message
    // text when either is absent.
    private static final String PARAM_CERTIFICADO_ARQUIVO = "CERTIFICADO_ARQUIVO";
    private static final String PARAM_CERTIFICADO_SENHA   = "CERTIFICADO_SENHA";

    // Parâmetros
    private String certificadoArquivo;
    private String certificadoSenha;

    // Sessão
    private X509Cert            cert;
    // Request and response details of the latest token call, rebuilt from scratch on each
    // refreshAccessToken. The request fields are stored before the call runs, so they are still
    // present after a failed login.
    private Map<String, Object> auth;

    @Override
    public void init(boolean sandbox, Map<String, Object> params, FlowExecutor flowExecutor) throws Exception {
        // The parent setup runs first; the certificate fields below depend only on params.
        super.init(sandbox, params, flowExecutor);

        this.certificadoArquivo = this.getStringObg(params, PARAM_CERTIFICADO_ARQUIVO, "O caminho arquivo do certificado (PFX) deve ser informado: " + PARAM_CERTIFICADO_ARQUIVO);
        this.certificadoSenha   = this.getStringObg(params, PARAM_CERTIFICADO_SENHA, "A senha do arquivo do certificado (PFX) deve ser informada: " + PARAM_CERTIFICADO_SENHA);

        // Carregando o certificado A1
        this.cert = new X509CertA1(certificadoArquivo, certificadoSenha);

        // The certificate must be loaded before this call, because the token request opens its TLS
        // connection with cert's socket factory.
        try {
            this.refreshAccessToken();

        }
        catch (SSLProtocolException ex) {
            String msg = ex.getMessage();
            
            // Only this handshake-size failure becomes an L2Exception that points to the Java SSL
            // configuration; any other SSL protocol error is rethrown unchanged.
            if (msg != null && msg.contains("size of the handshake")) {
                throw new L2Exception("Problema na configuração SSL do Java. " + ex.getLocalizedMessage());
            }
            throw ex;
        }

    }

    @Override
    protected Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
        // A caller may pass null and still get a mutable map back.
        if (headers == null) { headers = new TreeMap<>(); }

        // Autenticação
        headers.put("Authorization", getAuthorization());

        // Parâmetros padrões
        if (! headers.containsKey("Content-Type")) { headers.put("Content-Type", "application/json"); }
        // Authorization and client_id always overwrite any caller value. Content-Type is set only
        // when the caller gave none, so an explicit type such as a form encoding is kept.
        headers.put("client_id", this.client_id);

        return headers;
    }

    // Returns the live map, not a copy; it is null until the first token refresh has run.
    public Map<String, Object> getAuth() {
        return this.auth;
    }
    
    @Override
    protected HttpResponse httpRequest(String method, String url, Map<String, String> headers, String body) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters. For example, "ção" is 3 characters
        // but 5 bytes. No length header is added when headers is null.
        byte body_ui[] = (body == null? null: body.getBytes("UTF-8"));
        if (body_ui != null && headers != null) { headers.put("Content-Length", String.valueOf(body_ui.length)); }

        HttpRequest httpRequest = new HttpRequest(url, method, headers, body_ui);
        // Throws only when no HTTP response arrived at all (status 0 with a captured exception).
        // An HTTP error status is returned normally, so the caller must inspect the status in
        // HttpResponse.
        if (! httpRequest.execute(this.cert.getSSLSocketFactory()) && httpRequest.getStatus() == 0 && httpRequest.getException() != null) {
            throw httpRequest.getException();
        }

        return new HttpResponse(httpRequest.getStringResponse(), httpRequest.getStatus());
    }

    /**
     * Atualiza o accessToken obtido no login e salva no atributo accessToken.
     * 
     * @return sempre false.
     */
    @Override
    protected boolean refreshAccessToken() throws Exception {
        // Headers
        Map<String, String> headers = new TreeMap();
        headers.put("Content-Type"  , "application/x-www-form-urlencoded");

        // WWW-FORM
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type"   , "client_credentials");
        // The form carries client_id but no client secret. The only other credential in this
        // exchange is the client certificate presented during the TLS handshake.
        form.put("client_id"    , this.client_id);
        // One space-separated scope string covering every boleto operation, so one token serves
        // all methods of this class.
        form.put("scope"        , "cobranca_boletos_consultar cobranca_boletos_incluir cobranca_boletos_pagador cobranca_boletos_segunda_via cobranca_boletos_descontos cobranca_boletos_abatimentos cobranca_boletos_valor_nominal cobranca_boletos_seu_numero cobranca_boletos_especie_documento cobranca_boletos_baixa cobranca_boletos_rateio_credito cobranca_pagadores cobranca_boletos_negativacoes_incluir cobranca_boletos_negativacoes_alterar cobranca_boletos_negativacoes_baixar cobranca_boletos_protestos_incluir cobranca_boletos_protestos_alterar cobranca_boletos_protestos_desistir cobranca_boletos_solicitacao_movimentacao_incluir cobranca_boletos_solicitacao_movimentacao_consultar cobranca_boletos_solicitacao_movimentacao_download cobranca_boletos_prorrogacoes_data_vencimento cobranca_boletos_prorrogacoes_data_limite_pagamento cobranca_boletos_encargos_multas cobranca_boletos_encargos_juros_mora");
        byte[] body = HttpRequest.wwwFormUrlEncoded(form);

        // Para salvar o request de autenticação
        auth = new LinkedHashMap();
        // The token URL is fixed; the sandbox flag is not consulted here.
        String url = "https://auth.sicoob.com.br/auth/realms/cooperado/protocol/openid-connect/token";
        auth.put("HTTP_REQUISICAO_CABECALHOS" , headers);
        auth.put("HTTP_REQUISICAO"            , new String(body));
        auth.put("HTTP_URL"                   , url);
        auth.put("HTTP_METODO"                , "POST");

        // Executar requisição
        HttpRequest httpRequest = new HttpRequest(url, "POST", headers, body);
        // result is true only when execute reports success; the response body is read and recorded
        // whatever the outcome.
        boolean result          = httpRequest.execute(this.cert.getSSLSocketFactory());
        String resp             = httpRequest.getStringResponse();

        // Para salvar o retorno da autenticação
        auth.put("HTTP_STATUS_CODE"       , httpRequest.getStatus());
        auth.put("HTTP_STATUS_MESSAGE"    , httpRequest.getStatusMessage());
        auth.put("HTTP_RESPOSTA_CABECALHOS", httpRequest.getResponseHeaders());
        auth.put("HTTP_RESPOSTA"          , resp);

        if (result) {
            // OK
            Map<String, Object> respMap = new TreeMap();

            // If the body is not JSON or has no access_token, the previous token and expiry stay
            // as they were and nothing is thrown.
            if (JsonUtils.jsonToMap(resp, respMap) && respMap.containsKey("access_token")) {
                this.setAccessToken((String)respMap.get("access_token"));

                // Example: expires_in = 300 gives an expiry 300 × 1000 − 5000 ms from now, i.e.
                // 295 s later, so the token is renewed before the server rejects it. A missing
                // expires_in becomes the text "null", and parseLong throws NumberFormatException.
                long expires_in = Long.parseLong(String.valueOf(respMap.get("expires_in")));
                long expire     = System.currentTimeMillis() + (expires_in * 1000) - 5000; // 5 segundos de margem.

                this.setAccessTokenExpiresDate(new Date(expire));
            }
        }
        else {
            // Erro
            if (DEBUG) { System.out.println("Refresh token error: " + resp); }

            // A failed call with no captured exception (for instance an HTTP error status) returns
            // quietly and leaves the old token in place.
            if (httpRequest.getException() != null) {
                throw httpRequest.getException();
            }
        }

        // The return value never signals success; callers must look at the stored token or at
        // getAuth instead.
        return false;
    }

    // Sends caller-built JSON verbatim. mapearBoleto runs only when callSicoob reports success;
    // otherwise response keeps whatever callSicoob wrote into it.
    public Map<String, Object> incluirBoleto(String jsonRequest) throws L2Exception {
        Map<String, Object> response = new TreeMap();

        if (this.callSicoob("cobranca-bancaria/v2/boletos", "POST", null, jsonRequest, response)) {
            this.mapearBoleto(response);            
        }

        return response;
    }

    // Translates the flat boleto map (upper-case keys) into the API's request object. Required
    // keys throw with the given message when missing; optional ones add fields or select type
    // codes.
    public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> response = new TreeMap();

        Map<String, Object> requestBoleto = new LinkedHashMap();
        requestBoleto.put("numeroContrato"                  , this.getNumeroContrato());
        requestBoleto.put("modalidade"                      , 1);
        // The account number and its check digit are joined with no separator, e.g. "12345" + "6"
        // becomes "123456".
        requestBoleto.put("numeroContaCorrente"             , this.getStringObg(boleto, "CONTA_CORRENTE_NUMERO", "Informe a 'CONTA_CORRENTE_NUMERO'.") + this.getStringObg(boleto, "CONTA_CORRENTE_DV", "Informe a 'CONTA_CORRENTE_DV'."));
        requestBoleto.put("especieDocumento"                , getEspecie(this.getStringObg(boleto, "DOCUMENTO_ESPECIE", "Informe a espécie do documento 'DOCUMENTO_ESPECIE'.")));
        // The issue date defaults to the current moment when DATA_PROCESSAMENTO is absent.
        requestBoleto.put("dataEmissao"                     , formatDate(getDate(boleto, "DATA_PROCESSAMENTO", new Date())));
        String nossoNumero = this.getString(boleto, "NOSSO_NUMERO", null);
        if (! StrUtils.isNullOrEmpty(nossoNumero)) {
            requestBoleto.put("nossoNumero"                 , nossoNumero);
        }
        requestBoleto.put("seuNumero"                       , this.getStringObg(boleto, "DOCUMENTO_NUMERO", "Informe a identificação do boleto 'DOCUMENTO_NUMERO'."));
        requestBoleto.put("identificacaoEmissaoBoleto"      , 2);
        requestBoleto.put("identificacaoDistribuicaoBoleto" , 2);
        requestBoleto.put("valor"                           , this.getDecimal(boleto, "VALOR_BOLETO", null));

        // The due date is effectively required: it is dereferenced below to build the default
        // penalty date, so a missing one ends in a NullPointerException.
        Date dataVencimento = this.getDate(boleto, "DATA_VENCIMENTO", null);
        requestBoleto.put("dataVencimento"                  , formatDate(dataVencimento));
        Date pagamentoDataLimite = this.getDate(boleto, "PAGAMENTO_DATA_LIMITE", null);
        if (pagamentoDataLimite    != null) {
            requestBoleto.put("dataLimitePagamento"         , formatDate(pagamentoDataLimite));
        }

        // Desconto
        String desconto = this.getString(boleto, "DESCONTO_VALOR", null);
        // The discount value is sent as the raw string. Type 1 carries a date and value, and type
        // 0 means no discount.
        if (! StrUtils.isNullOrEmpty(desconto)) {
            requestBoleto.put("tipoDesconto"                , 1);
            requestBoleto.put("dataPrimeiroDesconto"        , formatDate(getDate(boleto, "DESCONTO_DATA_LIMITE", null)));
            requestBoleto.put("valorPrimeiroDesconto"       , desconto);
        }
        else {
            requestBoleto.put("tipoDesconto"                , 0);
        }

        // Default start date for fine and interest: the due date plus 86,400,000 ms (24 hours),
        // e.g. due on the 10th gives the 11th. MULTA_ATRASO_DATA and JUROS_MENSAL_DATA override
        // it.
        Date dataMulta = new Date(dataVencimento.getTime() + (1000L * 60 * 60 * 24));
        Double multa_atraso_valor   = this.getDouble(boleto, "MULTA_ATRASO_VALOR"   , 0D);
        Double multa_atraso_perc    = this.getDouble(boleto, "MULTA_ATRASO_PERCENTUAL" , 0D);
        // A fixed fine takes precedence: when both a value and a percentage are above zero, only
        // the value is sent, with type 1.
        if (multa_atraso_valor > 0D) {
            requestBoleto.put("tipoMulta"                   , 1);
            requestBoleto.put("dataMulta"                   , formatDate(getDate(boleto, "MULTA_ATRASO_DATA", dataMulta)));
            requestBoleto.put("valorMulta"                  , multa_atraso_valor);
        }
        else if (multa_atraso_perc > 0D) {
            requestBoleto.put("tipoMulta"                   , 2);
            requestBoleto.put("dataMulta"                   , formatDate(getDate(boleto, "MULTA_ATRASO_DATA", dataMulta)));
            requestBoleto.put("percentualMulta"             , multa_atraso_perc);
        }
        else {
            requestBoleto.put("tipoMulta"                   , 0);            
        }     
        
        Double juros_mensal_valor = this.getDouble(boleto, "JUROS_VALOR_MENSAL", 0D);
        // A positive monthly interest value selects type 2 and sends a date and value; otherwise
        // type 3 is sent with no amount.
        if (juros_mensal_valor > 0D) {
            requestBoleto.put("tipoJurosMora"               , 2);
            requestBoleto.put("dataJurosMora"               , formatDate(getDate(boleto, "JUROS_MENSAL_DATA", dataMulta)));
            requestBoleto.put("valorJurosMora"              , juros_mensal_valor);
        }
        else {
            requestBoleto.put("tipoJurosMora"               , 3);
        }

        requestBoleto.put("numeroParcela"                   , 1);
        // Only exactly "S" gives true. A missing key defaults to "S" and so to true, while "s" or
        // "N" give false.
        requestBoleto.put("aceite"                          , "S".equals(this.getString(boleto, "ACEITE", "S")));

        // Negativação
        Integer negativar_dias_uteis = this.getInt(boleto, "NEGATIVAR_DIAS_UTEIS");
        // Negative or zero day counts are treated as absent, selecting code 3.
        if (negativar_dias_uteis != null && negativar_dias_uteis > 0) {
            requestBoleto.put("codigoNegativacao"           , 2);
            requestBoleto.put("numeroDiasNegativacao"       , negativar_dias_uteis);
        }
        else {
            requestBoleto.put("codigoNegativacao"           , 3);
        }

        // Protesto
        Integer protesto_dias_corridos  = this.getInt(boleto, "PROTESTO_DIAS_CORRIDOS");
        Integer protesto_dias_uteis     = this.getInt(boleto, "PROTESTO_DIAS_UTEIS");
        // Calendar days win over business days when both are positive: code 1 for calendar days, 2
        // for business days, 3 for none.
        if (protesto_dias_corridos != null && protesto_dias_corridos > 0) {
            requestBoleto.put("codigoProtesto", 1);
            requestBoleto.put("numeroDiasProtesto", protesto_dias_corridos);
        }
        else
        if (protesto_dias_uteis != null && protesto_dias_uteis > 0) {
            requestBoleto.put("codigoProtesto", 2);
            requestBoleto.put("numeroDiasProtesto", protesto_dias_uteis);
        }
        else {
            requestBoleto.put("codigoProtesto", 3);
        }

        // Pagador
        String numeroCpfCnpjPagador = StrUtils.somenteNumeros(this.getString(boleto, "PAGADOR_DOCUMENTO", ""));
        // Digit strings of up to 11 characters are handed to concatLeft with length 11 and longer
        // ones with length 14. So a 10-digit value takes the 11 branch and a 12-digit value the 14
        // branch.
        if (numeroCpfCnpjPagador.length() <= 11) {
            numeroCpfCnpjPagador    = StrUtils.concatLeft(numeroCpfCnpjPagador, 11, "0");
        } else {
            numeroCpfCnpjPagador    = StrUtils.concatLeft(numeroCpfCnpjPagador, 14, "0");
        }
        Map<String, Object> pagador = new TreeMap();
        pagador.put("numeroCpfCnpj"                         , numeroCpfCnpjPagador);
        pagador.put("nome"                                  , this.getString(boleto, "PAGADOR_NOME", "", 80));
        pagador.put("endereco"                              , this.getString(boleto, "PAGADOR_LOGRADOURO", "", 60));
        pagador.put("bairro"                                , this.getString(boleto, "PAGADOR_BAIRRO", "", 15));
        pagador.put("cidade"                                , this.getString(boleto, "PAGADOR_MUNICIPIO", "", 20));
        pagador.put("cep"                                   , StrUtils.somenteNumeros(this.getString(boleto, "PAGADOR_CEP", "")));
        pagador.put("uf"                                    , this.getString(boleto, "PAGADOR_UF", "", 2));

        // Email do pagador
        String email = this.getString(boleto, "PAGADOR_EMAIL", null);
        // The API field takes a list, so the single address is wrapped in a one-element list.
        if (! StrUtils.isNullOrEmpty(email)) {
            List<String> emails = new ArrayList<>();
            emails.add(email);
            pagador.put("email", emails);
        }


        // Adicionar o pagador no boleto
        requestBoleto.put("pagador", pagador);

        // SacadorAvalista
        String avalistaDocumento = StrUtils.somenteNumeros(this.getString(boleto, "AVALISTA_DOCUMENTO", null));
        // The guarantor block is added only when AVALISTA_DOCUMENTO yields a non-empty digit
        // string; the name is then optional.
        if (! StrUtils.isNullOrEmpty(avalistaDocumento)) {
            Map<String, Object> sacadorAvalista = new TreeMap();
            sacadorAvalista.put("numeroCpfCnpjSacadorAvalista"  , avalistaDocumento);
            sacadorAvalista.put("nomeSacadorAvalista"           , this.getString(boleto, "AVALISTA_NOME", null));
            requestBoleto.put("sacadorAvalista" , sacadorAvalista);
        }

        // Instruções
        String instrucoes = this.getString(boleto, "INSTRUCOES", null);
        if (! StrUtils.isNullOrEmpty(instrucoes)) {
            Map<String, Object> mensagensInstrucao = new TreeMap();
            // Each line of INSTRUCOES becomes one message. Text split on "\n" only, so "\r\n"
            // endings leave a trailing "\r" on each message.
            String v[] = instrucoes.split("\n");
            mensagensInstrucao.put("mensagens", v);

            requestBoleto.put("mensagensInstrucao", mensagensInstrucao);
        }

        // Opção gerar PDF
        requestBoleto.put("gerarPdf", this.getBoolean(boleto, "BOLETO_GERAR_PDF", false));

        // Gerar link do pagamento PIX
        if (boleto.containsKey("BOLETO_GERAR_PIX")) {
            requestBoleto.put("codigoCadastrarPIX", (this.getBoolean(boleto, "BOLETO_GERAR_PIX", true)? 1: 2));
        }
        else {
            requestBoleto.put("codigoCadastrarPIX", 0);
        }


        // The endpoint receives a JSON array, here holding exactly one boleto.
        List<Object> requestJson = new ArrayList();
        requestJson.add(requestBoleto);

        if (this.callSicoob("cobranca-bancaria/v2/boletos", "POST", null, requestJson, response)) {
            this.mapearBoleto(response);
        }

        return response;
    }

    /**
     * Altera um boleto na instituição bancaria, atualmente suporta alterar o valor e as datas de vencimento e limite de pagamento.
     * Parâmetros suportados: VALOR_BOLETO, DATA_VENCIMENTO e PAGAMENTO_DATA_LIMITE.
     *  
     * @param boleto         Map com os dados do boleto
     * @return boleto
     * @throws L2Exception em caso de erro
     */
    public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception {
        // Performs up to two independent PATCH calls into the same response map: first the value
        // change, then the date change. It returns at the first failure, so a failed value change
        // skips the dates. With neither change requested, no call is made and an empty map is
        // returned. Unlike creation and query, the response is not passed through mapearBoleto.
        Map<String, Object> response    = new TreeMap();
        Double valor_boleto             = this.getDouble(boleto, "VALOR_BOLETO", null);

        // Para alterar o valor
        if (valor_boleto != null && valor_boleto > 0D) {
            Map<String, Object> reqBody = new TreeMap();
            reqBody.put("valor", valor_boleto);
            if (! this.alterarBoleto("cobranca-bancaria/v2/boletos/valor-nominal", reqBody, boleto, response)) {
                // Ocorreu algum erro
                return response;
            }
        }

        // Para alterar as datas de vencimento
        Date dataVencimento     = this.getDate(boleto, "DATA_VENCIMENTO", null);
        Date pagamentoDataLimite= this.getDate(boleto, "PAGAMENTO_DATA_LIMITE", null);
        if (dataVencimento != null || pagamentoDataLimite != null) {
            Map<String, Object> reqBody = new TreeMap();
            if (dataVencimento != null) {
                reqBody.put("dataVencimento", formatDate(dataVencimento));
            }
            if (pagamentoDataLimite != null) {
                reqBody.put("dataLimitePagamento", formatDate(pagamentoDataLimite));
            }

            // Due date and payment deadline, whichever are present, travel together in a single
            // request to this endpoint.
            if (! this.alterarBoleto("cobranca-bancaria/v2/boletos/prorrogacoes/data-limite-pagamento", reqBody, boleto, response)) {
                // Ocorreu algum erro
                return response;
            }

        }


        return response;
    }


    // Shared PATCH helper. It adds the contract number, modality 1 and the required NOSSO_NUMERO
    // to reqBody, changing the caller's map. It then wraps reqBody as the only element of a list
    // and returns callSicoob's success flag.
    private boolean alterarBoleto(String url, Map<String, Object> reqBody, Map<String, Object> boleto, Map<String, Object> responseJson) throws L2Exception {
        List<Object> requestJson = new ArrayList();
        reqBody.put("numeroContrato", this.getNumeroContrato());
        reqBody.put("modalidade", 1);
        reqBody.put("nossoNumero", this.getStringObg(boleto, "NOSSO_NUMERO", "Informe o 'NOSSO_NUMERO' do boleto."));
        requestJson.add(reqBody);

        return (this.callSicoob(url, "PATCH", null, requestJson, responseJson));
    }

    @Override
    protected String getEspecie(String tipoEspecie) {
        // Codes of up to 3 characters pass through unchanged (e.g. "DM", and also ""). Longer
        // descriptive names all map to "OU", and null stays null.
        if (tipoEspecie == null) { return null; }

        if (tipoEspecie.length() <= 3) {
            return tipoEspecie;
        }

        // Defini OU para todos os documentos não suportados (que tenha nome).
        return "OU";
    }


    public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> reqBody = new LinkedHashMap();
        // alterarBoleto later overwrites nossoNumero with the value from getStringObg, so a
        // missing NOSSO_NUMERO throws before any request is sent.
        reqBody.put("nossoNumero", boleto.get("NOSSO_NUMERO"));
        reqBody.put("seuNumero", boleto.get("DOCUMENTO_NUMERO"));

        List<Object> requestJson = new ArrayList();
        requestJson.add(reqBody);

        Map<String, Object> responseJson = new LinkedHashMap();

        // The success flag is not used; the caller learns the outcome only from what callSicoob
        // put into responseJson.
        this.alterarBoleto("cobranca-bancaria/v2/boletos/baixa", reqBody, boleto, responseJson);

        return responseJson;
    }

    public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception {
        List<Object> requestJson = new ArrayList();

        Map<String, Object> responseJson = new TreeMap();

        // Obter dados
        StringBuilder url = new StringBuilder();
        // BOLETO_GERAR_PDF selects the second-copy endpoint with gerarPdf=true; otherwise the
        // plain query endpoint is used.
        if (this.getBoolean(boleto, "BOLETO_GERAR_PDF", false)) {
            url.append("cobranca-bancaria/v2/boletos/segunda-via?gerarPdf=true&");
        }
        else {
            url.append("cobranca-bancaria/v2/boletos?");
        }
        // Every parameter is appended followed by "&", so the URL always ends with one. For
        // example, NOSSO_NUMERO 123 without PDF gives
        // "cobranca-bancaria/v2/boletos?numeroContrato=<contract>&modalidade=1&nossoNumero=123&".
        url.append("numeroContrato=").append(this.getNumeroContrato()).append("&modalidade=1&");

        String nossoNumero = this.getString(boleto, "NOSSO_NUMERO", null);
        if (! StrUtils.isNullOrEmpty(nossoNumero)) {
            url.append("nossoNumero=").append(nossoNumero).append("&");
        }

        String linhaDigitavel = this.getString(boleto, "LINHA_DIGITAVEL", null);
        if (! StrUtils.isNullOrEmpty(linhaDigitavel)) {
            url.append("linhaDigitavel=").append(linhaDigitavel).append("&");
        }

        String codigoBarras = this.getString(boleto, "CODIGO_BARRAS", null);
        if (! StrUtils.isNullOrEmpty(codigoBarras)) {
            url.append("codigoBarras=").append(codigoBarras).append("&");
        }

        Map<String, String> headers = new TreeMap();
        // setupHeaders will still add Authorization, client_id and a JSON Content-Type to this
        // map.
        headers.put("accept", "application/json");

        // A GET with no body; mapearBoleto runs only when callSicoob reports success.
        if (this.callSicoob(url.toString(), "GET", headers, (String)null, responseJson)) {
            this.mapearBoleto(responseJson);
        }        

        return responseJson;
    }


}
