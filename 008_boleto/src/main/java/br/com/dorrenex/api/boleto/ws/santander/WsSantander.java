/*
 * Registers, changes, writes off and queries boletos through the bank's collection REST API over
 * mutual TLS, translating between the program's upper-case key maps and the API's JSON fields.
 * init must run first: it loads the client certificate, stores credentials and defaults, and then
 * either creates the workspace or fetches an OAuth client-credentials token. Each boleto operation
 * builds a request and sends it through callBancoSantander, which adds a bearer token obtained
 * lazily by getAuthorization, merges the JSON reply into a result map and records status and
 * errors. The operation then passes that map to dadosBoleto, which adds normalized keys and
 * optionally a PDF. Token, expiry, certificate and trial flag are instance state shared by all
 * calls.
 */
package br.com.dorrenex.api.boleto.ws.santander;

import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
 * Extends WsBase for its config readers and debug flag, and overrides getMoeda, httpRequest and
 * getTipoEspecie to fit this API's formats.
 */
public class WsSantander
extends WsBase
implements BancoWS {
    /**
     * Client certificate loaded in init; it supplies the SSLSocketFactory for every HTTP call,
     * including the token request, and backs the CPF/CNPJ check in init.
     */
    private X509Cert cert;
    /**
     * Bearer token from the last successful refresh; null until then.
     */
    private String access_token;
    /**
     * Moment after which the token is treated as expired.
     */
    private Date accessTokenExpiresDate;
    private String client_id;
    private String client_secret;
    /**
     * Cached trial state; it starts true and only flips to false once isTrial finds an
     * authorization.
     */
    private boolean _isTrial;
    private static final String URL_PRODUCAO = "https://trust-open.api.santander.com.br/";
    private static final String URL_HOMOLOGACAO = "https://trust-sandbox.api.santander.com.br/";
    /**
     * Base URL chosen in init from producao; relative API paths are appended to it, and both
     * constants end in a slash for that reason.
     */
    private String serverUrl;
    /**
     * Request and response details of the most recent token request, exposed by getAuth and
     * getAuthentication.
     */
    private Map<String, Object> auth;
    /**
     * Workspace inserted into the registration, update and write-off paths.
     */
    private String workspace_id;
    private boolean producao;
    /**
     * Defaults from init. A per-call BOLETO_GERAR_PIX key overrides gerarPix, and a
     * BOLETO_GERAR_PDF key in the response map overrides gerarPdf.
     */
    private boolean gerarPdf;
    private boolean gerarPix;
    /**
     * PIX key defaults from init; they are required there when PIX generation is on, and optional
     * otherwise.
     */
    private String pixChaveTipo;
    private String pixChaveCodigo;
    /**
     * Covenant from init, used as a fallback in alterarBoleto and baixarBoleto and as the single
     * covenant given to createWorkspace.
     */
    private String convenioNumero;

    /**
     * Case-insensitive match on two forms of the bank name or on its code with or without the
     * leading zero, so both "33" and "033" are accepted.
     */
    public static boolean isCompatible(String banco) {
        if (!("Banco Santander".equalsIgnoreCase(banco) || "Santander".equalsIgnoreCase(banco) || "33".equalsIgnoreCase(banco) || "033".equalsIgnoreCase(banco))) return false;
        return true;
    }

    public WsSantander() {
        // Bank code and display name handed to WsBase.
        super("033", "Santander");
        // Epoch zero makes isAccessTokenValid fail until a token has been fetched.
        this.accessTokenExpiresDate = new Date(0L);
        this._isTrial = true;
    }

    /**
     * Reads config and prepares the connection, so it must run before any other operation. Missing
     * required keys raise through getStringObg, and a certificate that cannot be read becomes an
     * L2Exception.
     */
    public void init(boolean producao, Map<String, Object> config, FlowExecutor flowExecutor) throws Exception {
        // Called for its side effect of checking and caching the authorization state early.
        this.isTrial();
        this.producao = producao;
        this.client_id = this.getStringObg(config, "client_id", "O item 'CLIENT_ID' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        this.client_secret = this.getStringObg(config, "client_secret", "O item 'CLIENT_SECRET' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        this.workspace_id = this.getStringObg(config, "WORKSPACE_ID", "O item 'WORKSPACE_ID' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        this.serverUrl = producao ? "https://trust-open.api.santander.com.br/" : "https://trust-sandbox.api.santander.com.br/";
        // A KEY entry selects a PEM key and certificate pair, with CER passed as whatever config
        // holds, possibly null. Otherwise a PFX file and its password are both required.
        if (config.containsKey("KEY")) {
            String key = (String)config.get("KEY");
            String cer = (String)config.get("CER");
            this.cert = new X509CertPEM(key, cer, null);
        } else {
            String certificado_pfx = this.getStringObg(config, "CERTIFICADO_PFX", "O item 'CERTIFICADO_PFX' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
            String certificado_senha = this.getStringObg(config, "CERTIFICADO_SENHA", "O item 'CERTIFICADO_SENHA' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
            this.cert = new X509CertA1(certificado_pfx, certificado_senha);
        }
        try {
            // Reading the CPF/CNPJ forces the certificate to be parsed, so a wrong format or
            // password fails here instead of on the first request.
            this.cert.getCPFCNPJ(true);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new L2Exception("BOLETO SANTANDER: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
        }
        this.convenioNumero = this.getString(config, "CONVENIO_NUMERO", null);
        this.gerarPdf = this.getBoolean(config, "BOLETO_GERAR_PDF", false);
        this.gerarPix = this.getBoolean(config, "BOLETO_GERAR_PIX", false);
        // With PIX on by default, both key fields must be present now; otherwise they are kept if
        // given and may still be supplied per boleto.
        if (this.gerarPix) {
            this.pixChaveTipo = this.getStringObg2(config, "PIX_RECEBEDOR_CHAVE_TIPO", "Informe o tipo da chave PIX do recebedor.");
            this.pixChaveCodigo = this.getStringObg2(config, "PIX_RECEBEDOR_CHAVE_CODIGO", "Informe a chave PIX do recebedor.");
        } else {
            this.pixChaveTipo = this.getString(config, "PIX_RECEBEDOR_CHAVE_TIPO", null);
            this.pixChaveCodigo = this.getString(config, "PIX_RECEBEDOR_CHAVE_CODIGO", null);
        }
        // With WORKSPACE_CREATE no token is fetched here; the workspace calls get one lazily
        // through setupHeaders.
        if (this.getBoolean(config, "WORKSPACE_CREATE", false)) {
            this.createWorkspace(this.workspace_id, this.convenioNumero);
        } else {
            this.refreshAccessToken();
        }
    }

    /**
     * Looks up the workspace first and returns true if that GET succeeds. Only otherwise does it
     * POST a billing workspace with one covenant and both webhooks disabled.
     */
    private boolean createWorkspace(String workspaceId, String convenio) {
        LinkedHashMap<String, Object> bank_response = new LinkedHashMap<String, Object>();
        if (this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s", this.workspace_id), "GET", null, (String)null, bank_response)) {
            return true;
        }
        LinkedHashMap<String, Object> workspace = new LinkedHashMap<String, Object>();
        workspace.put("id", workspaceId);
        workspace.put("type", "BILLING");
        workspace.put("description", "Cobran\u00c3\u00a7a via Boleto");
        ArrayList<Map<String, Object>> covenants = new ArrayList<Map<String, Object>>();
        LinkedHashMap<String, Object> covenant = new LinkedHashMap<String, Object>();
        covenant.put("code", convenio);
        covenants.add(covenant);
        workspace.put("covenants", covenants);
        workspace.put("bankSlipBillingWebhookActive", false);
        workspace.put("pixBillingWebhookActive", false);
        return this.callBancoSantander("collection_bill_management/v2/workspaces", "POST", null, JsonUtils.toJson(workspace), bank_response);
    }

    /**
     * Requests a client-credentials token by form POST over the certificate's TLS factory and
     * stores the token and its expiry. Returns true only when the reply is a JSON object with
     * access_token. On an HTTP failure it rethrows the request's exception if there is one, and
     * otherwise returns false.
     */
    private boolean refreshAccessToken() throws Exception {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", this.client_id);
        params.put("client_secret", this.client_secret);
        params.put("grant_type", "client_credentials");
        Map<String, Object> respCert = this.newResponseMap();
        String url = String.valueOf(this.serverUrl) + "auth/oauth/v2/token";
        byte[] byteArray = HttpRequest.wwwFormUrlEncoded(params);
        respCert.put("REQUISICAO_CONTEUDO", byteArray);
        respCert.put("REQUISICAO_URL", url);
        respCert.put("P_REQUISICAO_HEADERS", headers);
        // auth is replaced before sending, so getAuth shows this attempt even if execute throws.
        this.auth = respCert;
        HttpRequest request = new HttpRequest(url, "POST", headers, byteArray);
        boolean sucesso = request.execute(this.cert.getSSLSocketFactory());
        String respstr = request.getStringResponse();
        respCert.put("SUCESSO", sucesso);
        respCert.put("SERVIDOR_RESPOSTA", respstr);
        respCert.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());
        if (sucesso) {
            TreeMap<String, Object> resp = new TreeMap<String, Object>();
            if (JsonUtils.jsonToMap(respstr, resp) != false && resp.containsKey("access_token")) {
                this.setAccessToken((String)resp.get("access_token"));
                // A missing expires_in makes String.valueOf yield "null", and parseLong then
                // throws NumberFormatException to the caller after the token has already been
                // stored.
                long expires_in = Long.parseLong(String.valueOf(resp.get("expires_in")));
                // token considered expired 5 seconds early
                long expiresAt = System.currentTimeMillis() + expires_in * 1000L - 5000L;
                // For example, expires_in 300 gives now plus 300000 ms minus 5000 ms, that is 295
                // seconds of use.
                this.setAccessTokenExpiresDate(new Date(expiresAt));
                return true;
            }
        } else {
            if (DEBUG) {
                System.out.println("Banco Santander: Refresh token error: " + respstr);
            }
            if (request.getException() != null) {
                throw request.getException();
            }
        }
        return false;
    }

    /**
     * Sends a ready JSON body as a new boleto and returns the response map. The boolean from
     * callBancoSantander is not checked, so callers read SUCESSO and ERRO_MENSAGEM in the map.
     */
    public Map<String, Object> incluirBoleto(String json) throws L2Exception {
        LinkedHashMap<String, Object> bank_response = new LinkedHashMap<String, Object>();
        this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips", this.workspace_id), "POST", null, json, bank_response);
        // The same map is both source and target, so the normalized keys sit next to the raw API
        // fields.
        this.dadosBoleto(bank_response, bank_response);
        return bank_response;
    }

    public Map<String, Object> incluirBoleto(Map<String, Object> config) throws L2Exception {
        // The trial limit applies only in production: a VALOR_BOLETO above 10.0 is refused before
        // any request, so 10.01 fails and 10.0 passes.
        if (this.producao) {
            Double valor_boleto;
            if (this.isTrial() && (valor_boleto = this.getDouble(config, "VALOR_BOLETO", null)) != null && valor_boleto > 10.0) {
                throw new L2Exception("A vers\u00c3\u00a3o TRIAL do SANTANDER (WS) s\u00c3\u00b3 pode gerar boletos de at\u00c3\u00a9 R$ 10,00.");
            }
        }
        LinkedHashMap<String, Object> boleto = new LinkedHashMap<String, Object>();
        boleto.put("environment", this.producao ? "PRODUCAO" : "TESTE");
        // Production sends the current millisecond count as a number and test mode sends it as a
        // string with a TST prefix, so the NSU differs between calls made in different
        // milliseconds.
        boleto.put("nsuCode", this.producao ? Long.valueOf(System.currentTimeMillis()) : "TST" + System.currentTimeMillis());
        boleto.put("nsuDate", DateUtils.format(new Date(), "yyyy-MM-dd"));
        boleto.put("covenantCode", config.get("CONVENIO_NUMERO"));
        boleto.put("bankNumber", config.get("NOSSO_NUMERO"));
        boleto.put("clientNumber", config.get("DOCUMENTO_NUMERO"));
        // Dates are sent as yyyy-MM-dd; formatDate yields null for a missing or unreadable value.
        boleto.put("dueDate", this.formatDate(config, "DATA_VENCIMENTO"));
        boleto.put("issueDate", this.formatDate(config, "DATA_EMISSAO"));
        // Amounts go through the overridden getMoeda, so the API receives a dot-decimal string; a
        // missing value falls back to 0.0.
        this.addMoeda(boleto, "nominalValue", config, "VALOR_BOLETO");
        LinkedHashMap<String, Object> payer = new LinkedHashMap<String, Object>();
        String endereco_pagador = WsSantander.getString(config, "PAGADOR_DOCUMENTO", "");
        payer.put("name", config.get("PAGADOR_NOME"));
        // Up to 11 digits is CPF and more is CNPJ, counting digits only.
        payer.put("documentType", StrUtils.somenteNumeros(endereco_pagador).length() > 11 ? "CNPJ" : "CPF");
        // The document number is sent as given, punctuation included; only the CPF/CNPJ choice
        // counts digits.
        payer.put("documentNumber", endereco_pagador);
        String logradouro = WsSantander.getString(config, "PAGADOR_LOGRADOURO", "");
        // Number and complement are appended with ", " only when their keys exist, for example
        // "X", "10" and "B" give "X, 10, B".
        if (config.containsKey("PAGADOR_NUMERO")) {
            logradouro = String.valueOf(logradouro) + ", " + WsSantander.getString(config, "PAGADOR_NUMERO", "");
        }
        if (config.containsKey("PAGADOR_COMPLEMENTO")) {
            logradouro = String.valueOf(logradouro) + ", " + config.get("PAGADOR_COMPLEMENTO");
        }
        payer.put("address", logradouro);
        payer.put("neighborhood", config.get("PAGADOR_BAIRRO"));
        payer.put("city", config.get("PAGADOR_MUNICIPIO"));
        payer.put("state", config.get("PAGADOR_UF"));
        // Only an 8-digit CEP gets a hyphen, for example "12345678" becomes "12345-678"; other
        // lengths are sent as digits only.
        String cep = StrUtils.somenteNumeros(this.getString(config, "PAGADOR_CEP", null));
        if (!StrUtils.isNullOrEmpty(cep) && cep.length() == 8) {
            cep = String.valueOf(cep.substring(0, 5)) + "-" + cep.substring(5);
        }
        payer.put("zipCode", cep);
        boleto.put("payer", payer);
        // Species abbreviations are converted by getTipoEspecie, and an absent key defaults to
        // OUTROS.
        boleto.put("documentKind", this.getTipoEspecie(this.getString(config, "DOCUMENTO_ESPECIE", "OUTROS")));
        // A discount is sent only when both its date and its value are present, as a single
        // fixed-date value discount.
        if (config.containsKey("DESCONTO_DATA_LIMITE") && config.containsKey("DESCONTO_VALOR")) {
            LinkedHashMap<String, Object> discount = new LinkedHashMap<String, Object>();
            discount.put("type", "VALOR_DATA_FIXA");
            LinkedHashMap<String, Object> discountOne = new LinkedHashMap<String, Object>();
            this.addMoeda(discountOne, "value", config, "DESCONTO_VALOR");
            this.addDataOpcional(discountOne, "limitDate", config, "DESCONTO_DATA_LIMITE");
            discount.put("discountOne", discountOne);
            boleto.put("discount", discount);
        }
        // Fine and monthly interest percentages are omitted when they are zero or absent.
        Double perc_multa = this.getDouble(config, "MULTA_ATRASO_PERCENTUAL", new Double(0.0));
        if (perc_multa > 0.0) {
            boleto.put("finePercentage", perc_multa);
        }
        Double juros_mensal = this.getDouble(config, "JUROS_PERCENTUAL_MENSAL", new Double(0.0));
        if (juros_mensal > 0.0) {
            boleto.put("interestPercentage", juros_mensal);
        }
        // A positive day count selects calendar-day protest; a zero or absent count sends
        // SEM_PROTESTO.
        Integer qtde_dias_protesto = this.getInt(config, "PROTESTO_DIAS_CORRIDOS");
        if (qtde_dias_protesto != null && qtde_dias_protesto > 0) {
            boleto.put("protestType", "DIAS_CORRIDOS");
            this.addInteiroOpcional(boleto, "protestQuantityDays", config, "PROTESTO_DIAS_CORRIDOS");
        } else {
            boleto.put("protestType", "SEM_PROTESTO");
        }
        // Write-off defaults to 60 days after the due date when no payment limit date is given.
        int qtde_dias_baixa = 60;
        Date data_venc = DateUtils.getDate(config.get("DATA_VENCIMENTO"));
        Date limite_baixa_pagamento = DateUtils.getDate(config.get("PAGAMENTO_DATA_LIMITE"));
        // For example, a due date on the 1st and a limit on the 21st of the same month give 20
        // days, a limit 90 days later gives 60, and a limit before the due date gives 0. Integer
        // division drops partial days.
        if (limite_baixa_pagamento != null) {
            // days between due date and payment limit, kept between 0 and 60
            qtde_dias_baixa = (int)Math.min(Math.max(0L, (limite_baixa_pagamento.getTime() - data_venc.getTime()) / 86400000L), 60L);
        }
        boleto.put("writeOffQuantityDays", qtde_dias_baixa);
        boleto.put("paymentType", "REGISTRO");
        // Messages go in this order: INSTRUCAO_COBRANCA1, INSTRUCAO_COBRANCA2, then one entry per
        // line of INSTRUCOES, with empty lines inside INSTRUCOES kept.
        ArrayList<String> messages = new ArrayList<String>();
        if (config.containsKey("INSTRUCAO_COBRANCA1")) {
            messages.add(String.valueOf(config.get("INSTRUCAO_COBRANCA1")));
        }
        if (config.containsKey("INSTRUCAO_COBRANCA2")) {
            messages.add(String.valueOf(config.get("INSTRUCAO_COBRANCA2")));
        }
        String instrucoes = this.getString(config, "INSTRUCOES", null);
        if (!StrUtils.isNullOrEmpty(instrucoes)) {
            String[] vet = instrucoes.split("\n");
            for (String msg : vet) {
                messages.add(msg);
            }
        }
        // A per-call BOLETO_GERAR_PIX wins over the init default. Each key part comes from config
        // and is required when init stored none; otherwise config may override the stored value.
        if (this.getBoolean(config, "BOLETO_GERAR_PIX", this.gerarPix)) {
            String pix_key_tipo;
            String pix_key_codigo;
            if (StrUtils.isNullOrEmpty(this.pixChaveTipo)) {
                pix_key_tipo = this.getStringObg(config, "PIX_RECEBEDOR_CHAVE_TIPO", String.format("O par\u00c3\u00a2metro '%s' deve ser informado. O tipo de chave PIX deve ser informado (CPF, CNPJ, CELULAR, EMAIL ou EVP).", "PIX_RECEBEDOR_CHAVE_TIPO"));
            } else {
                pix_key_tipo = this.getString(config, "PIX_RECEBEDOR_CHAVE_TIPO", this.pixChaveTipo);
            }
            if (StrUtils.isNullOrEmpty(this.pixChaveCodigo)) {
                pix_key_codigo = this.getStringObg(config, "PIX_RECEBEDOR_CHAVE_CODIGO", String.format("O par\u00c3\u00a2metro '%s' deve ser informado. A chave PIX vinculada a conta de cobran\u00c3\u00a7a de boleto deve ser informada.", "PIX_RECEBEDOR_CHAVE_CODIGO"));
            } else {
                pix_key_codigo = this.getString(config, "PIX_RECEBEDOR_CHAVE_CODIGO", this.pixChaveCodigo);
            }
            LinkedHashMap<String, Object> chave = new LinkedHashMap<String, Object>();
            chave.put("type", pix_key_tipo);
            chave.put("dictKey", pix_key_codigo);
            boleto.put("key", chave);
        }
        boleto.put("messages", messages);
        // The map is serialized and sent through the String overload, which also normalizes the
        // response.
        return this.incluirBoleto(JsonUtils.toJson(boleto));
    }

    /**
     * Adds settlement results to map: the status translated to the program's situation words, with
     * unknown texts kept as sent; VALOR_RECEBIDO as the sum of all settlement and write-off
     * amounts; and DATA_PAGAMENTO as the latest of their dates.
     */
    private void dadosBaixaBoleto(Map<String, Object> settlement, Map<String, Object> map) throws L2Exception {
        String status = WsSantander.getString(settlement, "status", null);
        if (status != null) {
            if ("Ativo".equalsIgnoreCase(status)) {
                status = "EM ABERTO";
            } else if ("Baixado".equalsIgnoreCase(status)) {
                status = "BAIXADO";
            } else if ("Liquidado".equalsIgnoreCase(status) || "Liquidado parcialmente".equalsIgnoreCase(status)) {
                status = "LIQUIDADO";
            }
            map.put("BOLETO_SITUACAO", status);
        }
        // For example, settlements of 50.0 and 30.0 with no write-offs give 80.0, dated by the
        // later settlement; with no usable entries the result is 0.0 and a null date.
        Double valor_recebido = 0.0;
        Date data_baixa = null;
        if (settlement.containsKey("settlementData") && settlement.get("settlementData") instanceof List) {
            for (Map item : (List<Map>)settlement.get("settlementData")) {
                Date data = WsSantander.getDate(item, "settlementDate", null);
                Double valor = WsSantander.getDouble(item, "settlementValue", null);
                // Entries lacking either a date or a value are skipped entirely, adding nothing to
                // the sum or the date.
                if (data == null || valor == null) continue;
                if (data_baixa == null || data.after(data_baixa)) {
                    data_baixa = data;
                }
                valor_recebido = valor_recebido + valor;
            }
        }
        // Write-off entries feed the same total and latest date as settlements.
        if (settlement.containsKey("writeOffData") && settlement.get("writeOffData") instanceof List) {
            for (Map item : (List<Map>)settlement.get("writeOffData")) {
                Date data = WsSantander.getDate(item, "writeOffDate", null);
                Double valor = WsSantander.getDouble(item, "writeOffValue", null);
                if (data == null || valor == null) continue;
                if (data_baixa == null || data.after(data_baixa)) {
                    data_baixa = data;
                }
                valor_recebido = valor_recebido + valor;
            }
        }
        map.put("DATA_PAGAMENTO", data_baixa);
        map.put("VALOR_RECEBIDO", valor_recebido);
    }

    /**
     * Copies the API's English response fields onto the program's keys, applies the trial limit
     * and optionally downloads the PDF. Every caller passes the same map as resp and map.
     */
    private void dadosBoleto(Map<String, Object> resp, Map<String, Object> map) throws L2Exception {
        if (this.isNotEmpty(resp, "barcode")) {
            map.put("CODIGO_BARRAS", resp.get("barcode"));
        }
        if (this.isNotEmpty(resp, "digitableLine")) {
            map.put("LINHA_DIGITAVEL", resp.get("digitableLine"));
        }
        if (this.isNotEmpty(resp, "txId")) {
            map.put("PIX_TXID", WsSantander.getString(resp, "txId", null));
        }
        if (this.isNotEmpty(resp, "qrCodePix")) {
            map.put("PIX_QRCODE", WsSantander.getString(resp, "qrCodePix", null));
        }
        // bankNumber and clientNumber are copied whenever the key exists, even when empty, unlike
        // the other fields.
        if (resp.containsKey("bankNumber")) {
            map.put("NOSSO_NUMERO", resp.get("bankNumber"));
        }
        if (resp.containsKey("clientNumber")) {
            map.put("DOCUMENTO_NUMERO", resp.get("clientNumber"));
        }
        if (this.isNotEmpty(resp, "nominalValue")) {
            map.put("VALOR_BOLETO", resp.get("nominalValue"));
        }
        if (this.isNotEmpty(resp, "issueDate")) {
            map.put("DATA_EMISSAO", DateUtils.getDate(resp.get("issueDate")));
        }
        if (this.isNotEmpty(resp, "dueDate")) {
            map.put("DATA_VENCIMENTO", DateUtils.getDate(resp.get("dueDate")));
        }
        // Reads status from map, which here is the response itself, so the API's status text
        // drives BOLETO_SITUACAO.
        if (map.containsKey("status")) {
            String status = WsSantander.getString(map, "status", null);
            this.definirSituacaoCobranca(map, status);
        }
        // In production, a trial setup rejects a response whose value exceeds 10.0, throwing after
        // the bank has already answered.
        if (this.isTrial()) {
            Double valor_boleto = WsSantander.getDouble(map, "VALOR_BOLETO", null);
            if (this.producao && valor_boleto != null && valor_boleto > 10.0) {
                throw new L2Exception("A vers\u00c3\u00a3o TRIAL de Boleto (Santander) via WebService s\u00c3\u00b3 pode processar boletos de at\u00c3\u00a9 R$ 10,00.");
            }
        }
        // The PDF needs the digitable line. Its digits form the bill path for a request whose
        // reply holds a download link, which httpRequestFile then fetches.
        if (this.getBoolean(resp, "BOLETO_GERAR_PDF", this.gerarPdf)) {
            String linhadigitavel = StrUtils.somenteNumeros(WsSantander.getString(map, "LINHA_DIGITAVEL", null));
            if (!StrUtils.isNullOrEmpty(linhadigitavel)) {
                try {
                    HttpResponse response = this.callBancoSantander(String.format("collection_bill_management/v2/bills/%s/bank_slips", linhadigitavel), "POST", this.setupHeaders(null), null);
                    TreeMap<String, Object> resp_map = new TreeMap<String, Object>();
                    if (response.isOK() && JsonUtils.jsonToMap(response.text, resp_map) != false) {
                        this.httpRequestFile(String.valueOf(resp_map.get("link")), this.setupHeaders(null), map);
                    }
                }
                catch (Exception e) {
                    // Failures while fetching the PDF are only printed, so the boleto data is
                    // still returned.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the API status to the program's situation words, ignoring case; any other text,
     * including null, is stored unchanged.
     */
    private void definirSituacaoCobranca(Map<String, Object> map, String status) {
        if ("ATIVO".equalsIgnoreCase(status)) {
            map.put("BOLETO_SITUACAO", "EM ABERTO");
        } else if ("BAIXADO".equalsIgnoreCase(status)) {
            map.put("BOLETO_SITUACAO", "BAIXADO");
        } else if ("LIQUIDADO".equalsIgnoreCase(status) || "LIQUIDADO PARCIALMENTE".equalsIgnoreCase(status)) {
            map.put("BOLETO_SITUACAO", "LIQUIDADO");
        } else {
            map.put("BOLETO_SITUACAO", status);
        }
    }

    /**
     * Puts an integer copy of config[baseField] when present: strings are trimmed and parsed,
     * numbers are truncated with intValue, and blank strings or null skip the field. A non-numeric
     * string throws NumberFormatException, and any other type stores null.
     */
    private void addInteiroOpcional(Map<String, Object> object, String realField, Map<String, Object> config, String baseField) {
        Object value = config.get(baseField);
        if (value == null) {
            return;
        }
        Integer i = null;
        if (value instanceof String) {
            String s = ((String)value).trim();
            if (s.length() == 0) {
                return;
            }
            i = Integer.parseInt(s);
        } else if (value instanceof Number) {
            i = ((Number)value).intValue();
        }
        object.put(realField, i);
    }

    /**
     * Omits the field when getDate returns null; otherwise writes the date as yyyy-MM-dd.
     */
    private void addDataOpcional(Map<String, Object> object, String realField, Map<String, Object> config, String baseField) {
        Date data = WsSantander.getDate(config, baseField, null);
        if (data == null) {
            return;
        }
        object.put(realField, DateUtils.format(data, "yyyy-MM-dd"));
    }

    /**
     * Always writes the field, defaulting to 0.0 when the key is absent.
     */
    private void addMoeda(Map<String, Object> object, String realField, Map<String, Object> config, String baseField) {
        object.put(realField, this.getMoeda(config, baseField, new Double(0.0)));
    }

    private void addMoedaOpcional(Map<String, Object> object, String realField, Map<String, Object> config, String baseField) {
        String valor = this.getMoeda(config, baseField, new Double(0.0));
        if ("0.00".equals(valor)) {
            return;
        }
        object.put(realField, valor);
    }

    /**
     * Turns the base class's formatted amount into a dot-decimal string by removing dots and then
     * turning commas into dots, so "1.234,56" becomes "1234.56".
     */
    @Override
    protected String getMoeda(Map<String, Object> config, String key, Double _default) {
        String value = super.getMoeda(config, key, _default);
        value = value.replace(".", "");
        value = value.replaceAll(",", ".");
        return value;
    }

    /**
     * Returns null for an absent key or for a value DateUtils.getDate cannot turn into a Date;
     * otherwise returns the yyyy-MM-dd text.
     */
    private Object formatDate(Map<String, Object> config, String key) {
        Object dt = config.get(key);
        if (dt == null) {
            return null;
        }
        Date date = DateUtils.getDate(dt);
        if (date == null) {
            return null;
        }
        return DateUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * Changes one attribute per call: the due date if DATA_VENCIMENTO is present, else the value
     * if VALOR_BOLETO is present. With both, only the date is sent; with neither, an L2Exception
     * is thrown before any request.
     */
    public Map<String, Object> alterarBoleto(Map<String, Object> config) throws L2Exception {
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        // Without a covenant from init the caller must supply one; with one, config may override
        // it.
        if (StrUtils.isNullOrEmpty(this.convenioNumero)) {
            data.put("covenantCode", this.getStringObg2(config, "CONVENIO_NUMERO", "O n\u00ef\u00bf\u00bdmero de conv\u00ef\u00bf\u00bdnio deve ser informado."));
        } else {
            data.put("covenantCode", this.getString(config, "CONVENIO_NUMERO", this.convenioNumero));
        }
        data.put("bankNumber", this.getStringObg2(config, "NOSSO_NUMERO", "Nosso n\u00ef\u00bf\u00bdmero do boleto."));
        if (config.containsKey("DATA_VENCIMENTO")) {
            data.put("dueDate", formatDate(config, "DATA_VENCIMENTO"));
        } else if (config.containsKey("VALOR_BOLETO")) {
            data.put("nominalValue", config.get("VALOR_BOLETO"));
        } else throw new L2Exception(String.format("Opera\u00c3\u00a7\u00c3\u00a3o n\u00c3\u00a3o suportada. Informe a data de vencimento ('%s') ou o valor do boleto ('%s')", "DATA_VENCIMENTO", "VALOR_BOLETO"));
        LinkedHashMap<String, Object> bank_response = new LinkedHashMap<String, Object>();
        // PATCH on the workspace's bank slip collection, with the boleto identified by covenant
        // and bank number in the body.
        this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips", this.workspace_id), "PATCH", null, data, bank_response);
        this.dadosBoleto(bank_response, bank_response);
        return bank_response;
    }

    /**
     * Requests a write-off through the same PATCH as alterarBoleto, with operation BAIXAR. The
     * response is normalized and returned whether or not the call succeeded.
     */
    public Map<String, Object> baixarBoleto(Map<String, Object> config) throws L2Exception {
        LinkedHashMap<String, Object> data = new LinkedHashMap<String, Object>();
        if (StrUtils.isNullOrEmpty(this.convenioNumero)) {
            data.put("covenantCode", this.getStringObg2(config, "CONVENIO_NUMERO", "O n\u00c3\u00bamero de conv\u00c3\u00aanio deve ser informado."));
        } else {
            data.put("covenantCode", this.getString(config, "CONVENIO_NUMERO", this.convenioNumero));
        }
        data.put("bankNumber", this.getStringObg2(config, "NOSSO_NUMERO", "Nosso n\u00c3\u00bamero do boleto."));
        data.put("operation", "BAIXAR");
        LinkedHashMap<String, Object> bank_response = new LinkedHashMap<String, Object>();
        this.callBancoSantander(String.format("collection_bill_management/v2/workspaces/%s/bank_slips", this.workspace_id), "PATCH", null, data, bank_response);
        this.dadosBoleto(bank_response, bank_response);
        return bank_response;
    }

    /**
     * Unlike the PATCH operations, both covenant and bank number must be in config; there is no
     * fallback to the init covenant.
     */
    public Map<String, Object> consultarBoleto(Map<String, Object> config) throws L2Exception {
        String conv_number = this.getStringObg2(config, "CONVENIO_NUMERO", "O n\u00c3\u00bamero de conv\u00c3\u00aanio deve ser informado.");
        String bankNumber = this.getStringObg2(config, "NOSSO_NUMERO", "O nosso n\u00c3\u00bamero deve ser informado.");
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        // The bill is addressed as covenant, dot, bank number, so covenant 123 and number 456 give
        // bills/123.456.
        this.callBancoSantander(String.format("collection_bill_management/v2/bills/%s.%s?tipoConsulta=bankslip", conv_number, bankNumber), "GET", null, (String)null, map);
        this.dadosBoleto(map, map);
        LinkedHashMap<String, Object> settlement = new LinkedHashMap<String, Object>();
        // A second query fills a separate map so its fields do not overwrite the first reply;
        // dadosBaixaBoleto then copies only the status and the settlement totals into the result.
        this.callBancoSantander(String.format("collection_bill_management/v2/bills/%s.%s?tipoConsulta=settlement", conv_number, bankNumber), "GET", null, (String)null, settlement);
        this.dadosBaixaBoleto(settlement, map);
        return map;
    }

    /**
     * Reuses the cached token while it is valid and refreshes it otherwise. A refresh that returns
     * false becomes an L2Exception, while one that throws propagates its own exception.
     */
    private String getAuthorization() throws Exception {
        if (this.isAccessTokenValid()) {
            return "Bearer " + this.access_token;
        }
        if (this.refreshAccessToken()) {
            return "Bearer " + this.access_token;
        }
        throw new L2Exception("Falha na autentica\u00c3\u00a7\u00c3\u00a3o junto ao banco Santander. Verifique os dados de acesso.");
    }

    private boolean isAccessTokenValid() {
        if (this.access_token == null) {
            return false;
        }
        // A token exactly at its expiry instant is already invalid, because after is strict.
        return this.accessTokenExpiresDate.after(new Date());
    }

    private void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    private void setAccessTokenExpiresDate(Date expires) {
        this.accessTokenExpiresDate = expires;
    }

    /**
     * With null, builds the full header set including a bearer token, which may trigger a token
     * request. A caller-supplied map gets no Authorization header, only a JSON Content-Type when
     * it lacks one.
     */
    private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new LinkedHashMap<String, String>();
            headers.put("Authorization", this.getAuthorization());
            headers.put("X-Application-Key", this.client_id);
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "*/*");
        }
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
        }
        return headers;
    }

    /**
     * Serializes the request map to JSON before delegating; a null map sends no body.
     */
    private boolean callBancoSantander(String url, String httpMethod, Map<String, String> headers, Map<String, Object> requestMap, Map<String, Object> respMap) {
        return this.callBancoSantander(url, httpMethod, headers, requestMap == null ? null : JsonUtils.toJson(requestMap, true), respMap);
    }

    /**
     * Sends the request and fills respMap with the request data, raw reply, status code, parsed
     * JSON fields, SITUACAO_DESCRICAO, error keys and SUCESSO. Returns true for 2xx replies,
     * except a 207 that carries an error message.
     */
    private boolean callBancoSantander(String url, String httpMethod, Map<String, String> headers, String strRequest, Map<String, Object> respMap) {
        boolean sucesso = false;
        try {
            // Headers are prepared inside the try, so a failed token refresh ends in ERRO_MENSAGEM
            // and a false result rather than an exception.
            headers = this.setupHeaders(headers);
            if (DEBUG) {
                System.out.println(strRequest);
            }
            // Metadata keys are written before sending, so they appear even when the request
            // fails.
            respMap.put("API_VERSAO", "3.6.15");
            respMap.put("API_DATA_COMPILACAO", "2025-07-11");
            respMap.put("HTTP_REQUISICAO", strRequest);
            respMap.put("HTTP_URL", String.valueOf(this.serverUrl) + url);
            HttpResponse response = this.callBancoSantander(url, httpMethod, headers, strRequest);
            respMap.put("SERVIDOR_RESPOSTA", response.text);
            respMap.put("HTTP_STATUS_CODE", response.responseCode);
            // Error bodies of 400 and 422 are parsed from the error text when there is one, else
            // from the main text. A 403 throws, and the generic catch below turns that into
            // ERRO_MENSAGEM and a false result.
            if (response.responseCode == 400 || response.responseCode == 422) {
                JsonUtils.jsonToMap(response.textErr == null ? response.text : response.textErr, respMap);
            } else if (response.responseCode == 403) {
                throw new L2Exception("Acesso n\u00c3\u00a3o autorizado (403).");
            }
            // Successful bodies are merged into respMap, so API fields become top-level keys next
            // to the metadata.
            if (response.responseCode >= 200 && response.responseCode <= 299) {
                if (!StrUtils.isNullOrEmpty(response.text)) {
                    JsonUtils.jsonToMap(response.text, respMap);
                }
            }
            sucesso = response.responseCode >= 200 && response.responseCode <= 299;
            switch (response.responseCode) {
                case 200: 
                case 201: 
                case 202: {
                    // Adds normalized keys for the Portuguese-named fields. Each element of an
                    // items list is normalized too, and the list is also exposed as ITENS.
                    this.dadosBoleto(respMap);
                    if (respMap.containsKey("items")) {
                        List itens = (List)respMap.get("items");
                        for (Map item : (List<Map>)itens) {
                            this.dadosBoleto(item);
                        }
                        respMap.put("ITENS", itens);
                    }
                    respMap.put("SITUACAO_DESCRICAO", "OK");
                    break;
                }
                case 207: {
                    // A 207 multi-status counts as success only when checkErros finds no error
                    // message in the merged body.
                    sucesso = !this.checkErros(respMap);
                    if (sucesso) {
                        respMap.put("SITUACAO_DESCRICAO", "OK");
                        break;
                    }
                    respMap.put("SITUACAO_DESCRICAO", "Resposta de erro.");
                    break;
                }
                case 401: {
                    respMap.put("SITUACAO_DESCRICAO", "Os dados de acesso (usu\u00ef\u00bf\u00bdrio / senha) N\u00ef\u00bf\u00bdO s\u00ef\u00bf\u00bdo v\u00ef\u00bf\u00bdlidos.");
                    break;
                }
                case 403: {
                    respMap.put("SITUACAO_DESCRICAO", "O acesso \u00ef\u00bf\u00bd API est\u00ef\u00bf\u00bd bloqueado ou o usu\u00ef\u00bf\u00bdrio est\u00ef\u00bf\u00bd bloqueado.");
                    break;
                }
                case 429: {
                    respMap.put("SITUACAO_DESCRICAO", "O usu\u00ef\u00bf\u00bdrio atingiu o limite de requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdes");
                    break;
                }
                case 400: {
                    respMap.put("SITUACAO_DESCRICAO", "A requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd inv\u00ef\u00bf\u00bdlida, dados inv\u00ef\u00bf\u00bdlidos.");
                    break;
                }
                case 422: {
                    respMap.put("SITUACAO_DESCRICAO", "A Requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd v\u00ef\u00bf\u00bdlida, mas os dados passados n\u00ef\u00bf\u00bdo s\u00ef\u00bf\u00bdo v\u00ef\u00bf\u00bdlidos.");
                    break;
                }
                case 500: {
                    respMap.put("SITUACAO_DESCRICAO", "Internal Server Error");
                    break;
                }
                // Other 2xx codes, such as 204, are reported as OK; any remaining code gets a
                // generic text with its number.
                default: {
                    if (sucesso) {
                        respMap.put("SITUACAO_DESCRICAO", "OK");
                        break;
                    }
                    respMap.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
                }
            }
            // Runs for every status, so error fields in any body reach ERRO_CODIGO and
            // ERRO_MENSAGEM; its result is used only for 207.
            this.checkErros(respMap);
            respMap.put("SUCESSO", sucesso);
            return sucesso;
        }
        catch (SSLProtocolException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            // A handshake size error gets an extra prefix pointing to Java's SSL configuration.
            // SUCESSO is not written on this path.
            if (msg != null && msg.contains("size of the handshake")) {
                respMap.put("ERRO_MENSAGEM", "Problema na configura\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo SSL do Java. " + e.getLocalizedMessage());
            } else {
                respMap.put("ERRO_MENSAGEM", e.getLocalizedMessage());
            }
            return sucesso;
        }
        catch (Exception e) {
            e.printStackTrace();
            // The result is whatever sucesso held when the exception hit, which is false for
            // failures before the reply is classified.
            respMap.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }
        return sucesso;
    }

    /**
     * Maps the Portuguese-named response fields to the program's keys; dates and amounts go
     * through getDate and getDouble, and the other fields are copied as they are.
     */
    private void dadosBoleto(Map<String, Object> map) {
        if (map.containsKey("linhaDigitavel")) {
            map.put("LINHA_DIGITAVEL", map.get("linhaDigitavel"));
        }
        if (map.containsKey("codigoBarras")) {
            map.put("CODIGO_BARRAS", map.get("codigoBarras"));
        }
        if (map.containsKey("nossoNumero")) {
            map.put("NOSSO_NUMERO", map.get("nossoNumero"));
        }
        if (map.containsKey("seuNumero")) {
            map.put("DOCUMENTO_NUMERO", map.get("seuNumero"));
        }
        if (map.containsKey("qrCode")) {
            map.put("PIX_QRCODE", map.get("qrCode"));
        }
        if (map.containsKey("txid")) {
            map.put("PIX_TXID", map.get("txid"));
        }
        if (map.containsKey("dataMovimento")) {
            map.put("DATA_OCORRENCIA", WsSantander.getDate(map, "dataMovimento", null));
        }
        if (map.containsKey("dataPagamento")) {
            map.put("DATA_PAGAMENTO", WsSantander.getDate(map, "dataPagamento", null));
        }
        if (map.containsKey("valorLiquidado")) {
            map.put("VALOR_RECEBIDO", WsSantander.getDouble(map, "valorLiquidado", null));
        }
        if (map.containsKey("jurosLiquido")) {
            map.put("JUROS_VALOR_LIQUIDO", WsSantander.getDouble(map, "jurosLiquido", null));
        }
        if (map.containsKey("multaLiquida")) {
            map.put("MULTA_ATRASO_VALOR", WsSantander.getDouble(map, "multaLiquida", null));
        }
        if (map.containsKey("descontoLiquido")) {
            map.put("DESCONTO_VALOR", WsSantander.getDouble(map, "descontoLiquido", null));
        }
    }

    private HttpResponse callBancoSantander(String url, String httpMethod, Map<String, String> headers, String envelope) throws Exception {
        // Paths are relative and must not start with a slash, because the base URL already ends in
        // one.
        url = String.valueOf(this.serverUrl) + url;
        if (DEBUG) {
            System.out.println("URL: " + url);
            System.out.println(envelope);
        }
        // Delegates to the overridden httpRequest, which applies the client certificate.
        HttpResponse response = this.httpRequest(url, httpMethod, headers, envelope);
        if (DEBUG) {
            System.out.println("HTTP STATUS CODE: " + response.responseCode);
            System.out.println("HTTP CHARSET: " + response.charset);
            System.out.println("HTTP TEXT:\n" + response.text);
            System.out.println("HTTP ERRO:\n" + response.textErr);
            System.out.println("HTTP TEXT: **FIM**");
        }
        return response;
    }

    /**
     * When both title and detail exist they become "title - detail", replacing any message.
     * Returns true when an error message was found, false when none was or one of these fields
     * is not a String.
     */
    private boolean checkErros(Map<String, Object> map) {
        try {
            String titulo;
            // status is copied as ERRO_CODIGO whenever present. An ERRO_MENSAGEM set by an earlier
            // step also makes the method return true.
            if (map.containsKey("status")) {
                map.put("ERRO_CODIGO", String.valueOf(map.get("status")));
            }
            if (map.containsKey("message")) {
                map.put("ERRO_MENSAGEM", (String)map.get("message"));
            }
            titulo = null;
            if (map.containsKey("title")) {
                titulo = (String)map.get("title");
            }
            String detalhes = null;
            if (map.containsKey("detail")) {
                detalhes = (String)map.get("detail");
            }
            if (titulo != null || detalhes != null) {
                map.put("ERRO_MENSAGEM", titulo != null && detalhes != null ? String.valueOf(titulo) + " - " + detalhes : (detalhes != null ? detalhes : titulo));
            }
            return map.containsKey("ERRO_MENSAGEM");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the body as UTF-8 bytes with the certificate's TLS factory. A transport exception
     * recorded by HttpRequest is rethrown; otherwise the text and status are wrapped, whatever the
     * status code.
     */
    @Override
    protected HttpResponse httpRequest(String url, String httpMethod, Map<String, String> headers, String envelope) throws Exception {
        HttpRequest request = new HttpRequest(url, httpMethod, headers, envelope == null ? null : envelope.getBytes("UTF-8"));
        if (DEBUG) {
            System.out.println("envelope:\n" + envelope);
        }
        request.execute(this.cert.getSSLSocketFactory());
        if (request.getException() != null) {
            throw request.getException();
        }
        HttpResponse response = new HttpResponse(request.getStringResponse(), request.getStatus());
        return response;
    }

    /**
     * Downloads the PDF from an absolute URL, so serverUrl is not prepended. On a successful JSON
     * reply it stores the raw text as _PDF_RESPONSE and, when a pdf field is present,
     * Base64-decodes it into a temp file whose path goes to ARQUIVO_PDF; the file is removed when
     * the JVM exits.
     */
    protected boolean httpRequestFile(String url, Map<String, String> headers, Map<String, Object> map) throws Exception {
        HttpRequest request = new HttpRequest(url, "GET", headers);
        boolean sucesso = request.execute(this.cert.getSSLSocketFactory());
        String respstr = request.getStringResponse();
        if (sucesso) {
            TreeMap<String, Object> resp = new TreeMap<String, Object>();
            if (JsonUtils.jsonToMap(respstr, resp) != false) {
                map.put("_PDF_RESPONSE", respstr);
                String pdfBase64 = WsSantander.getString(resp, "pdf", null);
                if (!StrUtils.isNullOrEmpty(pdfBase64)) {
                    File file = File.createTempFile("boleto_bancosantander_", ".pdf");
                    byte[] pdf = Base64.decode(pdfBase64);
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(pdf);
                    fos.close();
                    map.put("ARQUIVO_PDF", file.getAbsolutePath());
                    file.deleteOnExit();
                }
            }
        }
        return sucesso;
    }

    /**
     * Converts short species codes, ignoring case, to the API's names, so "dm" gives
     * DUPLICATA_MERCANTIL. Null or empty gives OUTROS, and any other value passes through
     * unchanged, so API names can be given directly.
     */
    @Override
    protected String getTipoEspecie(String value) {
        if (StrUtils.isNullOrEmpty(value)) {
            return "OUTROS";
        }
        if ("DM".equalsIgnoreCase(value)) {
            return "DUPLICATA_MERCANTIL";
        }
        if ("DMI".equalsIgnoreCase(value)) {
            return "DUPLICATA_MERCANTIL_INDICACAO";
        }
        if ("DR".equalsIgnoreCase(value)) {
            return "DUPLICATA_RURAL";
        }
        if ("NP".equalsIgnoreCase(value)) {
            return "NOTA_PROMISSORIA";
        }
        if ("NPR".equalsIgnoreCase(value)) {
            return "NOTA_PROMISSORIA_RURAL";
        }
        if ("NS".equalsIgnoreCase(value)) {
            return "NOTA_SEGUROS";
        }
        if ("REC".equalsIgnoreCase(value)) {
            return "RECIBO";
        }
        if ("LC".equalsIgnoreCase(value)) {
            return "LETRA_CAMBIO";
        }
        if ("ND".equalsIgnoreCase(value)) {
            return "NOTA_DEBITO";
        }
        if ("DSI".equalsIgnoreCase(value)) {
            return "DUPLICATA_SERVICO_INDICACAO";
        }
        if ("BDP".equalsIgnoreCase(value)) {
            return "BOLETO_PROPOSTA";
        }
        if ("CC".equalsIgnoreCase(value)) {
            return "CARTAO_CREDITO";
        }
        return value;
    }

    /**
     * Asks Authorization.hasAuth only while still in trial; once it reports an authorization, the
     * false result is cached and no further checks are made.
     */
    private boolean isTrial() {
        if (this._isTrial) {
            this._isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "SANTANDER", "2025-07-11");
        }
        return this._isTrial;
    }

    /**
     * Null until the first token request; afterwards it holds that request's URL, body and headers
     * and, when the call returned, its outcome.
     */
    public Map<String, Object> getAuth() {
        return this.auth;
    }

    /**
     * Delegates to the inherited getInfos with the loaded certificate, so init must have run
     * first.
     */
    @Override
    public Map<String, Object> getInfos() {
        return WsSantander.getInfos(this.cert);
    }

    /**
     * With refresh set, fetches a new token first. Any failure is printed and swallowed, so the
     * returned map may describe a failed attempt or be null.
     */
    @Override
    public Map<String, Object> getAuthentication(boolean refresh) throws L2Exception {
        if (refresh) {
            try {
                this.refreshAccessToken();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.auth;
    }
}
