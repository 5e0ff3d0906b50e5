/*
 * Connects to the Sicoob boleto API through OAuth2 and uses it to create, change, write off and
 * query boletos. init reads the account settings and can exchange an authorization code at once;
 * processReply does the same with a code delivered later. requestToken stores the access token,
 * refresh token and early expiry, then dataUpdated passes getData to a configured flow. The boleto
 * methods build JSON bodies and send them through the inherited callSicoob. refreshAccessToken
 * reuses the stored refresh token when the base class asks for a new access token.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the cooperative, account, OAuth tokens and the encoded callback URL as instance state;
 * init must run before any token or boleto call.
 */
public class WsSicoobV1 extends WsSicoob {

    /**
     * The scopes are already joined with %20, so getOAuthURL appends them without further
     * encoding.
     */
    private static final String REQUEST_SCOPES = "cobranca_boletos_incluir%20cobranca_boletos_consultar%20cobranca_boletos_segunda_via" +
            "%20cobranca_boletos_prorrogacao%20cobranca_boletos_descontos%20cobranca_boletos_abatimentos%20cobranca_boletos_encargos" +
            "%20cobranca_boletos_valor_nominal%20cobranca_boletos_seu_numero%20cobranca_boletos_especie_documento%20cobranca_boletos_baixa" +
            "%20cobranca_boletos_pagador%20cobranca_boletos_negativacoes_incluir%20cobranca_boletos_negativacoes_alterar" +
            "%20cobranca_boletos_negativacoes_baixar%20cobranca_boletos_protestos_incluir%20cobranca_boletos_protestos_alterar" +
            "%20cobranca_boletos_protestos_desistir%20cobranca_boletos_solicitacao_movimentacao_incluir%20cobranca_boletos_solicitacao_movimentacao_consultar" +
            "%20cobranca_boletos_solicitacao_movimentacao_download";

    private static final String PARAM_COOPERATIVA = "COOPERATIVA";
    private static final String PARAM_CONTA_CORRENTE = "CONTA_CORRENTE";
    private static final String PARAM_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String PARAM_CALLBACK_URL = "CALLBACK_URL";
    private static final String PARAM_FLUXO_ATUALIZACAO_DADOS = "FLUXO_ATUALIZACAO_DADOS";

    private String cooperativa;
    protected String contaCorrente;
    private String callbackFlow;

    private static final String PARAM_CODE = "CODE";

    /**
     * Replaced by every successful token response; while it is null or empty, refreshAccessToken
     * returns false without calling the server.
     */
    private String refresh_token;
    private String token_basic;
    private static final String PARAM_TOKEN_BASIC = "TOKEN_BASIC";

    /**
     * Encoded once in init, then used both in the authorize URL and as redirect_uri in the code
     * exchange, so the two requests carry the same value.
     */
    private String callbackUrlEncoded;

    public WsSicoobV1() {

    }

    @Override
    public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws Exception {
        super.init(producao, params, flowExecutor);

        this.cooperativa = this.getStringObg(params, PARAM_COOPERATIVA, "Informe a cooperativa do emissor/beneficiário'" + PARAM_COOPERATIVA + "'.");
        this.contaCorrente = this.getStringObg(params, PARAM_CONTA_CORRENTE, "Informe a conta corrente do emissor/beneficiário'" + PARAM_CONTA_CORRENTE + "'.");

        this.token_basic = "Basic " + this.getStringObg(params, PARAM_TOKEN_BASIC, "Informe o parâmetro '" + PARAM_TOKEN_BASIC + "' fornecido pelo Sicoob.");
        // The stored value is the raw parameter; requestToken adds the "Basic " prefix when it
        // builds the header, and getData returns this same raw value.
        this.token_basic = this.getStringObg(params, PARAM_TOKEN_BASIC, "Informe o parâmetro '" + PARAM_TOKEN_BASIC + "' fornecido pelo Sicoob.");
        // Optional here; with no stored refresh token, the access token can only be renewed
        // through a new authorization code.
        this.refresh_token = this.getString(params, PARAM_REFRESH_TOKEN, null);

        this.callbackFlow = this.getStringObg(params, PARAM_FLUXO_ATUALIZACAO_DADOS, "Informe o nome do fluxo de '" + PARAM_FLUXO_ATUALIZACAO_DADOS + "'.");
        this.callbackUrlEncoded = URLEncoder.encode(this.getStringObg(params, PARAM_CALLBACK_URL, "Informe o parâmetro '" + PARAM_CALLBACK_URL + "' com o caminho do fluxo Web que irá processar a resposta do servidor."), "UTF-8");

        // When a code is passed in params, the exchange runs inside init, so tokens exist as soon
        // as init returns. A failed exchange only prints a message and does not make init throw.
        String code = getString(params, PARAM_CODE, null);
        if (!StrUtils.isNullOrEmpty(code)) {
            this.requestTokenWithCode(code);
        }

    }

    /**
     * Sends a one-element list holding getData to the flow named in FLUXO_ATUALIZACAO_DADOS. It
     * runs after every successful token response, so the flow receives the newly issued refresh
     * token.
     */
    private void dataUpdated() {

        if (!StrUtils.isNullOrEmpty(this.callbackFlow)) {
            List lista = new ArrayList();
            lista.add(this.getData());
            this.flowExecutor.execute(this.callbackFlow, lista);
        }

    }

    /**
     * Retorna um Map com os dados desta interface, incluindo o refresh token
     * e o token basic.
     */
    @Override
    protected Map<String, Object> getData() {
        // The added keys are the same parameter names that init reads, so the returned map can be
        // fed back into a later init to restore the tokens.
        Map<String, Object> data = super.getData();
        data.put(PARAM_REFRESH_TOKEN, this.refresh_token);
        data.put(PARAM_TOKEN_BASIC, this.token_basic);
        return data;
    }

    /**
     * Calls readPayload first. A servlet request has its "code" query parameter exchanged and
     * returned, or returns null when there is none. Any other object is converted with
     * String.valueOf and exchanged, and the method returns null even when that succeeds. A null
     * request takes that branch and sends the text "null" as the code.
     */
    @Override
    public Object processReply(Object request) throws Exception {

        this.readPayload(request);

        // chamada via servlet.
        if (request instanceof HttpServletRequest) {
            String code = ((HttpServletRequest) request).getParameter("code");
            if (!StrUtils.isNullOrEmpty(code)) {
                this.requestTokenWithCode(code);
                return code;
            }
        } else {
            // o próprio objeto é o code
            this.requestTokenWithCode(String.valueOf(request));
        }
        return null;
    }

    @Override
    protected boolean refreshAccessToken() throws Exception {
        // Delegates to the refresh grant; the result is false when no refresh token is held or
        // when the server rejects it.
        return this.requestTokenWithRefreshToken(this.refresh_token);
    }

    private boolean requestTokenWithCode(String code) throws Exception {
        // The code goes into the form body as received; redirect_uri uses the value encoded in
        // init.
        String s = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + this.callbackUrlEncoded;
        return this.requestToken(s);
    }

    private boolean requestTokenWithRefreshToken(String refreshToken) throws Exception {

        if (StrUtils.isNullOrEmpty(refreshToken)) {
            return false;
        }

        // prepara os dados para autenticar
        String s = "grant_type=refresh_token&refresh_token=" + refreshToken;
        return this.requestToken(s);
    }

    /**
     * Posts the form body to the token endpoint. On success it updates both tokens and the expiry,
     * then notifies the flow. On failure it prints the cause and returns false without throwing,
     * so callers only see the boolean.
     */
    private boolean requestToken(String dados) throws Exception {

        // prepara os dados para autenticar
        Map<String, String> hd = new TreeMap<String, String>();
        hd.put("authorization", "Basic " + this.token_basic);
        hd.put("content-type", "application/x-www-form-urlencoded");
        HttpResponse httpResponse = this.callSicoob("token", "POST", hd, dados);

        // autenticou...
        if (httpResponse.isOK()) {

            // recupera o JSON
            Map<String, Object> json = new TreeMap<String, Object>();
            JsonUtils.jsonToMap(httpResponse.text, json);

            // pega as tags.
            this.setAccessToken((String) json.get("access_token"));
            // If the response has no refresh_token, the field becomes null and the next
            // refreshAccessToken returns false.
            this.refresh_token = (String) json.get("refresh_token");

            // calcula o tempo de expiração
            int expires_in = Integer.parseInt(String.valueOf(json.get("expires_in")));
            // Subtracts five minutes so the token counts as expired early. For example, expires_in
            // 3600 gives now + 3,600,000 − 300,000 ms, which is now + 55 minutes.
            long tempoExpiracao = new Date().getTime() + (expires_in * 1000) - 1000 * 60 * 5;
            setAccessTokenExpiresDate(new Date(tempoExpiracao));

            // avisa que os dados foram alterados.
            dataUpdated();

            return true;
        } // não conseguiu autenticar.
        else {

            Map<String, Object> mapErro = new TreeMap<String, Object>();
            // The error body is parsed as JSON; its "error" field is reported when present, and
            // the whole error text otherwise.
            JsonUtils.jsonToMap(httpResponse.textErr, mapErro);
            String cuasa = "";
            if (mapErro.containsKey("error")) {
                cuasa = String.valueOf(mapErro.get("error"));
            } else {
                cuasa = httpResponse.textErr;
            }

            System.out.println("Falha na autenticação junto ao banco Sicoob. Causa: " + cuasa);
        }
        return false;
    }

    /**
     * Monta a URL de autorização OAuth do Sicoob.
     */
    private String getOAuthURL() throws Exception {

        StringBuilder builder = new StringBuilder();
        // getProducao selects the production or sandbox host. The client_id, cooperativa and
        // contaCorrente values are appended without encoding.
        builder.append(this.getProducao() ? "https://api.sicoob.com.br/" : "https://sandbox.sicoob.com.br/");
        builder.append("oauth2/authorize?response_type=code&redirect_uri=").append(this.callbackUrlEncoded);
        builder.append("&client_id=").append(this.client_id);
        builder.append("&cooperativa=").append(this.cooperativa);
        builder.append("&contaCorrente=").append(this.contaCorrente);
        builder.append("&versaoHash=3&scope=").append(REQUEST_SCOPES);

        return builder.toString();
    }

    public Map<String, Object> incluirBoleto(String stringBoleto) throws L2Exception {
        // Only the map form is supported; this overload always throws.
        throw new L2Exception("Não suportado.");
    }

    /**
     * Builds a single boleto in a LinkedHashMap, so the JSON keys keep insertion order, and posts
     * it wrapped in a one-element list. mapearBoleto runs only when callSicoob reports success;
     * otherwise the caller gets whatever callSicoob put into the map.
     */
    public Map<String, Object> incluirBoleto(Map<String, Object> params) throws L2Exception {

        // valor de retorno
        Map<String, Object> boletoMapeado = new TreeMap<String, Object>();

        // prepara o boleto 
        Map<String, Object> boleto = new LinkedHashMap<String, Object>();

        boleto.put("numeroContrato", this.getNumeroContrato());
        boleto.put("modalidade", 1);
        boleto.put("numeroContaCorrente", this.getStringObg(params, "CONTA_CORRENTE_NUMERO", "Informe a 'CONTA_CORRENTE_NUMERO'."));
        boleto.put("especieDocumento", getEspecie(this.getString(params, "DOCUMENTO_ESPECIE", null)));
        // If DATA_PROCESSAMENTO is missing, the issue date is the current date.
        boleto.put("dataEmissao", formatDate(this.getDate(params, "DATA_PROCESSAMENTO", new java.util.Date())));

        String nossoNumero = this.getString(params, "NOSSO_NUMERO", null);
        if (!StrUtils.isNullOrEmpty(nossoNumero)) {
            boleto.put("nossoNumero", nossoNumero);
        }
        boleto.put("seuNumero", this.getStringObg(params, "DOCUMENTO_NUMERO", "Informe a identificação do boleto 'DOCUMENTO_NUMERO'."));
        boleto.put("identificacaoEmissaoBoleto", 2);
        boleto.put("identificacaoDistribuicaoBoleto", 2);
        boleto.put("valor", this.getDecimal(params, "VALOR_BOLETO", null));

        // The due date is required here, both for the request and as the base for the default fine
        // and interest dates below.
        Date dataVencimento = this.getDate(params, "DATA_VENCIMENTO", null);
        if (dataVencimento == null) {
            throw new L2Exception("Informe a data de vencimento 'DATA_VENCIMENTO'.");
        }
        boleto.put("dataVencimento", formatDate(dataVencimento));

        Date d = this.getDate(params, "PAGAMENTO_DATA_LIMITE", null);
        if (d != null) {
            boleto.put("dataLimitePagamento", formatDate(d));
        }

        // desconto por valor.
        String descontoValor = this.getString(params, "DESCONTO_VALOR", null);
        // When a discount value is present, it is sent as the given string, with tipoDesconto 1
        // and the date from DESCONTO_DATA_LIMITE.
        if (!StrUtils.isNullOrEmpty(descontoValor)) {
            boleto.put("tipoDesconto", 1);
            boleto.put("dataPrimeiroDesconto", formatDate(this.getDate(params, "DESCONTO_DATA_LIMITE", null)));
            boleto.put("valorPrimeiroDesconto", descontoValor);
        } else {
            boleto.put("tipoDesconto", 0);
        }

        // dia seguinte ao vencimento: data padrão para multa e juros
        Date amanha = new Date(dataVencimento.getTime() + DIA);
        Double multaValor = this.getDouble(params, "MULTA_ATRASO_VALOR", new Double(0.0));
        Double multaPercentual = this.getDouble(params, "MULTA_ATRASO_PERCENTUAL", new Double(0.0));
        // A fixed amount wins over a percentage. For example, value 5.0 and percentage 2.0 give
        // tipoMulta 1 with valorMulta 5.0, and the percentage is not sent. Zero or negative values
        // in both give tipoMulta 0.
        if (multaValor > 0) {
            boleto.put("tipoMulta", 1);
            boleto.put("dataMulta", formatDate(this.getDate(params, "MULTA_ATRASO_DATA", amanha)));
            boleto.put("valorMulta", multaValor);
        } else if (multaPercentual > 0) {
            boleto.put("tipoMulta", 2);
            boleto.put("dataMulta", formatDate(this.getDate(params, "MULTA_ATRASO_DATA", amanha)));
            boleto.put("percentualMulta", multaPercentual);
        } else {
            // sem multa
            boleto.put("tipoMulta", 0);
        }

        Double jurosMensal = this.getDouble(params, "JUROS_VALOR_MENSAL", new Double(0.0));
        // A positive monthly amount gives tipoJurosMora 2 with its date; anything else gives 3.
        if (jurosMensal > 0) {
            boleto.put("tipoJurosMora", 2);
            boleto.put("dataJurosMora", formatDate(this.getDate(params, "JUROS_MENSAL_DATA", amanha)));
            boleto.put("valorJurosMora", jurosMensal);
        } else {
            boleto.put("tipoJurosMora", 3); // sem juros 
        }

        boleto.put("numeroParcela", 1);
        // True only for exactly "S"; a missing ACEITE defaults to "S", while a lowercase "s" gives
        // false.
        boleto.put("aceite", ("S".equals(this.getString(params, "ACEITE", "S"))));
        boleto.put("codigoNegativacao", 3);
        boleto.put("codigoProtesto", 3);

        // Keeps only the digits, then passes them to concatLeft with "0" and a target of 11 when
        // there are up to eleven digits, or 14 when there are more. An empty document takes the 11
        // branch.
        String cpfcgp = StrUtils.somenteNumeros(this.getString(params, "PAGADOR_DOCUMENTO", ""));
        if (cpfcgp.length() <= 11) {
            cpfcgp = StrUtils.concatLeft(cpfcgp, 11, "0");
        } else {
            cpfcgp = StrUtils.concatLeft(cpfcgp, 14, "0");
        }

        // o pagador
        Map<String, Object> pagador = new TreeMap<String, Object>();
        pagador.put("numeroCpfCnpj", cpfcgp);
        pagador.put("nome", this.getString(params, "PAGADOR_NOME", "", 80));
        pagador.put("endereco", this.getString(params, "PAGADOR_LOGRADOURO", "", 60));
        pagador.put("bairro", this.getString(params, "PAGADOR_BAIRRO", "", 15));
        pagador.put("cidade", this.getString(params, "PAGADOR_MUNICIPIO", "", 20));
        pagador.put("cep", StrUtils.somenteNumeros(this.getString(params, "PAGADOR_CEP", "")));
        pagador.put("uf", this.getString(params, "PAGADOR_UF", "", 2));

        // The email is sent as a one-element list; it is left out when empty.
        String email = this.getString(params, "PAGADOR_EMAIL", null);
        if (!StrUtils.isNullOrEmpty(email)) {
            List<String> lst = new ArrayList<String>();
            lst.add(email);
            pagador.put("email", lst);
        }
        boleto.put("pagador", pagador);

        // avalista
        cpfcgp = StrUtils.somenteNumeros(this.getString(params, "AVALISTA_DOCUMENTO", null));
        if (!StrUtils.isNullOrEmpty(cpfcgp)) {
            Map<String, Object> sacadorAvalista = new TreeMap<String, Object>();
            sacadorAvalista.put("numeroCpfCnpjSacadorAvalista", cpfcgp);
            sacadorAvalista.put("nomeSacadorAvalista", this.getString(params, "AVALISTA_NOME", null));
            boleto.put("sacadorAvalista", sacadorAvalista);
        }

        String instrucoes = this.getString(params, "INSTRUCOES", null);
        if (!StrUtils.isNullOrEmpty(instrucoes)) {
            Map<String, Object> mensagens = new TreeMap<String, Object>();
            // Each line of INSTRUCOES becomes one message. With "\r\n" line endings, each message
            // keeps a trailing "\r".
            String arraySplit[] = instrucoes.split("\n");
            mensagens.put("mensagens", arraySplit);
            boleto.put("mensagensInstrucao", mensagens);
        }

        // operações após inclusão.
        boleto.put("gerarPdf", this.getBoolean(params, "BOLETO_GERAR_PDF", false));

        // gerar PIX
        if (params.containsKey("BOLETO_GERAR_PIX")) {
            // An absent key gives 0, a true value gives 1 and a false value gives 2.
            boleto.put("codigoCadastrarPIX", this.getBoolean(params, "BOLETO_GERAR_PIX", true) ? 1 : 2);
        } else {
            boleto.put("codigoCadastrarPIX", 0);
        }

        List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
        lista.add(boleto);

        // executa
        if (this.callSicoob("cobranca-bancaria/v1/boletos", "POST", null, lista, boletoMapeado)) {
            this.mapearBoleto(boletoMapeado);
        }

        return boletoMapeado;
    }

    /**
     * Runs up to two PATCH calls in a fixed order: nominal value, then due date. It stops at the
     * first failure and returns that response. Both calls write into the same retorno map. Params
     * with neither field send nothing and return an empty map.
     */
    public Map<String, Object> alterarBoleto(Map<String, Object> params) throws L2Exception {

        TreeMap<String, Object> retorno = new TreeMap<String, Object>();

        // validando o valor
        String valor = params.get("VALOR_BOLETO") == null ? null : this.getMoeda(params, "VALOR_BOLETO", null);
        if (!StrUtils.isNullOrEmpty(valor)) {

            // prepara a request
            Map<String, Object> conteudo = new TreeMap<String, Object>();
            conteudo.put("valor", valor);

            // se não conseguir alterar, retorna!
            if (!this.alterarBoleto("boletos/valor-nominal", conteudo, params, retorno)) {
                return retorno;
            }
        }

        // alterar o vencimento   	  
        {
            Date d = this.getDate(params, "DATA_VENCIMENTO", null);
            if (d != null) {

                // prepara a request
                Map<String, Object> conteudo = new TreeMap<String, Object>();
                conteudo.put("dataVencimento", formatDate(d));

                // se não conseguir alterar, retorna!
                if (!this.alterarBoleto("boletos/prorrogacao", conteudo, params, retorno)) {
                    return retorno;
                }
            }
        }

        // retorna... NÃO HÁ MAIS OPERAÇÕES PARA SEREM EXECUTADAS.
        return retorno;
    }

    /**
     * Adds the contract, modalidade 1 and the required NOSSO_NUMERO into the caller's map, which
     * changes that map, then sends it as a one-element list with PATCH. Every change, write-off
     * included, therefore needs NOSSO_NUMERO.
     */
    private boolean alterarBoleto(String uri, Map<String, Object> boleto, Map<String, Object> params, Map<String, Object> retorno) throws L2Exception {

        List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
        boleto.put("numeroContrato", this.getNumeroContrato());
        boleto.put("modalidade", 1);
        boleto.put("nossoNumero", this.getStringObg(params, "NOSSO_NUMERO", "Informe o 'NOSSO_NUMERO' do boleto."));
        lista.add(boleto);
        {
            return this.callSicoob(uri, "PATCH", null, lista, retorno);
        }
    }

    public Map<String, Object> baixarBoleto(Map<String, Object> params) throws L2Exception {

        Map<String, Object> bodyRequest = new TreeMap<String, Object>();
        // The write-off needs DOCUMENTO_NUMERO as well as the NOSSO_NUMERO that the helper adds;
        // the response map is returned whether or not the call succeeds.
        bodyRequest.put("seuNumero", this.getStringObg(params, "DOCUMENTO_NUMERO", "Informe o 'DOCUMENTO_NUMERO' do boleto."));

        // executa e retorna o Map            
        TreeMap<String, Object> retorno = new TreeMap<String, Object>();

        if (this.alterarBoleto("boletos/baixa", bodyRequest, params, retorno)) {
        }

        return retorno;
    }

    /**
     * Sends a GET whose query carries the contract, modalidade 1 and each identifier that is
     * present, each part ending with "&". For example, only NOSSO_NUMERO 123 gives
     * "cobranca-bancaria/boletos?numeroContrato=<n>&modalidade=1&nossoNumero=123&". Both
     * NOSSO_NUMERO and DOCUMENTO_NUMERO are read as required for the body list, even when a lookup
     * is by barcode or digitable line.
     */
    public Map<String, Object> consultarBoleto(Map<String, Object> params) throws L2Exception {

        List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
        Map<String, Object> m = new TreeMap<String, Object>();
        m.put("numeroContrato", this.getNumeroContrato());
        m.put("modalidade", 1);
        m.put("nossoNumero", this.getStringObg(params, "NOSSO_NUMERO", "Informe o 'NOSSO_NUMERO' do boleto."));
        m.put("seuNumero", this.getStringObg(params, "DOCUMENTO_NUMERO", "Informe o 'DOCUMENTO_NUMERO' do boleto."));

        lista.add(m);

        TreeMap<String, Object> retorno = new TreeMap<String, Object>();
        StringBuilder builder = new StringBuilder();
        builder.append("cobranca-bancaria/boletos").append("?");
        builder.append("numeroContrato=").append(this.getNumeroContrato()).append("&");
        builder.append("modalidade=1").append("&");

        String v = null;
        v = this.getString(params, "NOSSO_NUMERO", null);
        if (!StrUtils.isNullOrEmpty(v)) {
            builder.append("nossoNumero=").append(v).append("&");
        }

        v = this.getString(params, "LINHA_DIGITAVEL", null);
        if (!StrUtils.isNullOrEmpty(v)) {
            builder.append("linhaDigitavel=").append(v).append("&");
        }

        v = this.getString(params, "CODIGO_BARRAS", null);
        if (!StrUtils.isNullOrEmpty(v)) {
            builder.append("codigoBarras=").append(v).append("&");
        }

        // executa
        if (this.callSicoob(builder.toString(), "GET", null, lista, retorno)) {
            // The response is maped with mapearBoleto only when callSicoob reports success.
            this.mapearBoleto(retorno);
        }

        return retorno;
    }
}
