/*
 * Wraps the bank's boleto collection REST API behind the BancoWS operations for creating,
 * changing, settling and querying boletos. init stores credentials and picks the production or
 * sandbox base URL, so it must run before any other call. Each operation turns the caller's
 * upper-case field map into a JSON body or query string and sends it through callSicredi, which
 * gets a bearer token via getAuthorization and refreshAccessToken, adds the beneficiary headers
 * and merges the JSON reply back into the output map under upper-case aliases. Token values and
 * their expiry live in instance fields and are reused across calls. When asked, a PDF is
 * downloaded after creation or query.
 */
package br.com.dorrenex.api.boleto.ws.sicredi;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.bancos.Sicredi;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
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
 * Integração com a API de cobrança do Sicredi.
 */
public class WsSicredi extends WsBase implements BancoWS {
    /**
     * Sent as the body of the baixa PATCH so it serializes as an empty JSON object; it is static
     * and shared by every instance, so nothing may put entries into it.
     */
    private static final Map<String, Object> EMPTY_MAP = new TreeMap<>();
    private String access_token;
    /**
     * Starts at the epoch so isAccessTokenValid reports false and the first API call always
     * requests a token.
     */
    private Date accessTokenExpiresDate = new Date(0);

    private String refresh_token;
    private Date refreshTokenExpiresDate = new Date(0);

    private String xApiKey;

    private String cooperativa;
    private String posto;
    private String codigoBeneficiario;
    private String username;
    private String password;

    private boolean producao;

    private boolean _isTrial = true;

    /* URLs da API SICREDI */
    private static final String URL_PRODUCAO = "https://api-parceiro.sicredi.com.br";
    private static final String URL_HOMOLOGACAO = "https://api-parceiro.sicredi.com.br/sb";

    private String serverUrl;
    private String scope;
    /**
     * Record of the most recent token request and response, returned by getAuth; null until the
     * first token request.
     */
    private Map<String, Object> auth;

    public WsSicredi() {
        super("748", "SICREDI");
    }

    /**
     * getStringObg throws with the given message when a required key is absent; until this runs,
     * serverUrl and the credentials are null and every request would fail.
     */
    public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws L2Exception,
            Exception {
        xApiKey = getStringObg(params, "x-api-key", "O item 'x-api-key' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        password = getStringObg(params, "password", "O item 'password' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        cooperativa = getStringObg(params, "cooperativa", "O item 'cooperativa' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        posto = getStringObg(params, "posto", "O item 'posto' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        codigoBeneficiario = getStringObg(params, "codigoBeneficiario", "O item 'codigoBeneficiario' \u00c3\u00a9 obrigat\u00c3\u00b3rio.");
        refresh_token = getString(params, "refresh_token", null);
        scope = getString(params, "escopo", "cobranca");
        // "scope" overrides "escopo", which overrides the default: params with escopo=a and
        // scope=b give b, only escopo=a gives a, neither gives cobranca.
        scope = getString(params, "scope", scope);

        /* Usuário: código do beneficiário + cooperativa */
        username = codigoBeneficiario + cooperativa;

        this.producao = producao;
        serverUrl = producao ? URL_PRODUCAO : URL_HOMOLOGACAO;

        if (!producao)
            Authorization.hasAuth("BOLETO-ONLINE", "SICREDI", "2025-07-23");
        else if (producao && !isTrial())
            Authorization.checkAuth("BOLETO-ONLINE", "SICREDI", VersionInfo.BUILD_DATE,
                    "A vers\u00c3\u00a3o de demonstra\u00c3\u00a7\u00c3\u00a3o n\u00c3\u00a3o pode ser utilizada no ambiente de produ\u00c3\u00a7\u00c3\u00a3o. v3.6.17 (2025-07-23)");
    }

    /**
     * Obtém um novo access_token, pelo refresh_token ou por usuário e senha.
     * 
     * @return true se o token foi obtido
     * @throws Exception
     */
    private boolean refreshAccessToken() throws Exception {
        // The token endpoint takes a form-encoded body, unlike the JSON used by the boleto
        // endpoints, and needs the same x-api-key.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("context", "COBRANCA");
        headers.put("x-api-key", xApiKey);

        /* Autorização */
        Map<String, Object> envelope = new LinkedHashMap<>();
        // A stored refresh token is tried first; the password grant, which is the only one that
        // sends username, password and scope, is used when there is none.
        if (!StrUtils.isNullOrEmpty(refresh_token)) {
            envelope.put("grant_type", "refresh_token");
            envelope.put("refresh_token", refresh_token);
        } else {
            envelope.put("grant_type", "password");
            envelope.put("username", username);
            envelope.put("password", password);
            envelope.put("scope", scope);
        }

        Map<String, Object> output = newResponseMap();
        String url = serverUrl + "/auth/openapi/token";

        byte[] payload = HttpRequest.wwwFormUrlEncoded(envelope);
        output.put("REQUISICAO_CONTEUDO", payload);
        output.put("REQUISICAO_URL", url);
        output.put("P_REQUISICAO_HEADERS", headers);

        // Assigned before the request executes, so getAuth exposes the request details even when
        // execute or a later step throws.
        auth = output;

        HttpRequest http = new HttpRequest(url, "POST", headers, payload);
        boolean success = http.execute();
        String txt = http.getStringResponse();

        output.put("SUCESSO", success);
        output.put("SERVIDOR_RESPOSTA", txt);
        output.put("SERVIDOR_RESPOSTA_CODIGO", http.getStatus());

        if (success) {
            Map<String, Object> tokenMap = new TreeMap<>();
            // A 2xx reply whose text is not JSON or lacks access_token leaves the token unchanged
            // and falls through to return false.
            if (JsonUtils.jsonToMap(txt, tokenMap) && tokenMap.containsKey("access_token")) {
                setAccessToken((String) tokenMap.get("access_token"));
                if (tokenMap.get("refresh_token") != null)
                    refresh_token = String.valueOf(tokenMap.get("refresh_token"));

                // expires_in must be present and numeric; otherwise String.valueOf yields "null"
                // and parseLong throws NumberFormatException to the caller.
                long expires_in = Long.parseLong(String.valueOf(tokenMap.get("expires_in")));
                // Five seconds are taken off so a token is not used right at its end, e.g.
                // expires_in 300 gives now + 300000 - 5000 ms, valid for about 295 seconds.
                long millis = System.currentTimeMillis() + expires_in * 1000 - 5000;
                setAccessTokenExpiresDate(new Date(millis));
                return true;
            }
        } else {
            if (DEBUG)
                System.out.println("Refresh token error: " + txt);
            // A transport failure is rethrown. A rejected refresh grant falls back to the password
            // grant; otherwise an HTTP error status with no exception just returns false.
            if (http.getException() != null)
                throw http.getException();
            // refresh_token is cleared before the recursive call, so the retry always takes the
            // password branch and the recursion goes at most one level deeper.
            if ("refresh_token".equals(envelope.get("grant_type"))) {
                refresh_token = null;
                return refreshAccessToken();
            }
        }

        return false;
    }

    /**
     * The JSON text is sent exactly as given; because both arguments to baixarPDF are the response
     * map, a PDF is fetched only when that reply itself holds a BOLETO_GERAR_PDF that getBoolean
     * reads as true.
     */
    public Map<String, Object> incluirBoleto(String boletoJson) throws L2Exception {
        Map<String, Object> output = new LinkedHashMap<>();
        callSicredi("/cobranca/boleto/v1/boletos", "POST", null, boletoJson, output);
        baixarPDF(output, output);
        return output;
    }

    /**
     * Inclui um boleto na API de cobrança
     * 
     * @return resposta da API
     * @throws L2Exception
     */
    public Map<String, Object> incluirBoleto(Map<String, Object> fields) throws L2Exception {
        // Builds the request from upper-case field keys; fields left out of the map produce null
        // JSON values or are skipped, depending on the helper used.
        Map<String, Object> output = new LinkedHashMap<>();

        Map<String, Object> boleto = new LinkedHashMap<>();
        // With no BOLETO_GERAR_PIX in fields the boleto is HIBRIDO, so a PIX charge is requested
        // unless the caller passes false.
        boolean gerarPix = getBoolean(fields, "BOLETO_GERAR_PIX", true);
        boleto.put("tipoCobranca", gerarPix ? "HIBRIDO" : "NORMAL");
        boleto.put("codigoBeneficiario", codigoBeneficiario);

        Map<String, Object> pagador = new LinkedHashMap<>();
        String documento = StrUtils.somenteNumeros(getString(fields, "PAGADOR_DOCUMENTO", ""));
        // Counts only digits, so "123.456.789-01" has 11 and gives PESSOA_FISICA, while a 14-digit
        // document gives PESSOA_JURIDICA; the value sent at the next lines is the raw field with
        // its punctuation.
        boolean PessoaJuridica = documento != null && documento.length() > 11;
        pagador.put("tipoPessoa", PessoaJuridica ? "PESSOA_JURIDICA" : "PESSOA_FISICA");
        pagador.put("documento", fields.get("PAGADOR_DOCUMENTO"));
        pagador.put("nome", fields.get("PAGADOR_NOME"));
        // The complement is appended only when non-empty, e.g. "Rua A, 10, Sala 2"; the joined
        // text is then cut to its first 40 characters.
        String endereco = getStringValue(fields, "PAGADOR_LOGRADOURO") + ", " + getStringValue(fields, "PAGADOR_NUMERO");
        if (!StrUtils.isNullOrEmpty(getString(fields, "PAGADOR_COMPLEMENTO", null)))
            endereco = endereco + ", " + getStringValue(fields, "PAGADOR_COMPLEMENTO");
        if (endereco.length() > 40)
            endereco = endereco.substring(0, 40); /* Limitado em 40 caracteres */
        pagador.put("endereco", endereco);
        pagador.put("cidade", fields.get("PAGADOR_MUNICIPIO"));
        pagador.put("uf", fields.get("PAGADOR_UF"));
        pagador.put("cep", fields.get("PAGADOR_CEP"));
        pagador.put("email", fields.get("PAGADOR_EMAIL"));
        boleto.put("pagador", pagador);

        // Tipo de documento
        boleto.put("especieDocumento", getTipoEspecie((String) fields.get("DOCUMENTO_ESPECIE")));

        // Nosso Número só é enviado se informado
        String nossoNumero = getStringValue(fields, "NOSSO_NUMERO");
        if (!StrUtils.isNullOrEmpty(nossoNumero)) {
            String nossoNumeroDV = getStringValue(fields, "NOSSO_NUMERO_DV");
            // A caller-supplied check digit is appended verbatim; otherwise a value shorter than 9
            // characters gets the computed digit from Sicredi.caclNossoNumeroDv, and one of 9 or
            // more is sent unchanged.
            if (!StrUtils.isNullOrEmpty(nossoNumeroDV)) {
                nossoNumero += nossoNumeroDV;

            } else if (nossoNumero.length() < 9) { // Adicionar o dígito verificador
                // The second argument joins posto and codigoBeneficiario with no separator.
                String dv = Sicredi.caclNossoNumeroDv(cooperativa, posto + codigoBeneficiario, nossoNumero);
                nossoNumero += dv;
            }
            boleto.put("nossoNumero", nossoNumero);
        }

        boleto.put("seuNumero", fields.get("DOCUMENTO_NUMERO"));

        // formatDate returns null for a missing or unparsable date, which then goes into the JSON
        // as a null dataVencimento.
        boleto.put("dataVencimento", formatDate(fields, "DATA_VENCIMENTO"));

        // Skipped when PROTESTO_DIAS_CORRIDOS is absent or blank.
        addInteiroOpcional(boleto, "diasProtestoAuto", fields, "PROTESTO_DIAS_CORRIDOS");

        // validadeAposVencimento - Validade do boleto após o vencimento (dias)
        Date dataLimite = getDate(fields, "PAGAMENTO_DATA_LIMITE", null);
        // Both dates are moved to the start of the day so their times of day cannot shift the
        // count, e.g. due on day 10 and payable until day 25 gives validadeAposVencimento 15.
        if (dataLimite != null) {
            dataLimite = DateUtils.atStartOfDay(dataLimite);
            Date dataVencimento = getDate(fields, "DATA_VENCIMENTO", null);
            dataVencimento = DateUtils.atStartOfDay(dataVencimento);
            int qtDias = DateUtils.getDifferenceDays(dataVencimento, dataLimite);
            if (qtDias < 0)
                throw new L2Exception(String.format("A data limite de pagamento ('%s') n\u00c3\u00a3o pode ser menor que a data de vencimento ('%s').", "PAGAMENTO_DATA_LIMITE", "DATA_VENCIMENTO"));
            boleto.put("validadeAposVencimento", qtDias); /* Em dias */
        }

        // Unlike the optional variants, this always writes "valor", falling back to getMoeda's
        // default of 0 when VALOR_BOLETO is missing.
        addMoeda(boleto, "valor", fields, "VALOR_BOLETO");

        // A discount is sent only when both the date and the value keys are present; the type is
        // always a fixed amount, never a percentage.
        if (fields.containsKey("DESCONTO_DATA_LIMITE") && fields.containsKey("DESCONTO_VALOR")) {
            boleto.put("tipoDesconto", "VALOR");
            addMoedaOpcional(boleto, "valorDesconto1", fields, "DESCONTO_VALOR");
            addDataOpcional(boleto, "dataDesconto1", fields, "DESCONTO_DATA_LIMITE");
        }

        // juros - Juros de mora (percentual ou valor) ao mês
        double JUROS_VALOR_MENSAL = getDouble(fields, "JUROS_VALOR_MENSAL", new Double(0));
        if (JUROS_VALOR_MENSAL > 0) {
            boleto.put("tipoJuros", "VALOR"); /* VALOR ou PERCENTUAL */
            addMoedaOpcional(boleto, "juros", fields, "JUROS_VALOR_MENSAL");
        } else {
            double JUROS_PERCENTUAL_MENSAL = getDouble(fields, "JUROS_PERCENTUAL_MENSAL", new Double(0));
            if (JUROS_PERCENTUAL_MENSAL > 0) {
                boleto.put("tipoJuros", "PERCENTUAL"); /* VALOR ou PERCENTUAL */
                addMoedaOpcional(boleto, "juros", fields, "JUROS_PERCENTUAL_MENSAL");
            }
        }

        // multa - Multa por descumprimento do vencimento * PERCENTUAL
        addMoedaOpcional(boleto, "multa", fields, "MULTA_ATRASO_PERCENTUAL");

        // informativo - Informativos exibidos no boleto
        List<String> informativo = new ArrayList<>();
        // At most two informative lines, taken from INSTRUCAO_COBRANCA1 and INSTRUCAO_COBRANCA2 in
        // that order; the key is omitted when both are null.
        if (fields.get("INSTRUCAO_COBRANCA1") != null)
            informativo.add(String.valueOf(fields.get("INSTRUCAO_COBRANCA1")));
        if (fields.get("INSTRUCAO_COBRANCA2") != null)
            informativo.add(String.valueOf(fields.get("INSTRUCAO_COBRANCA2")));
        if (informativo.size() > 0)
            boleto.put("informativo", informativo);

        List<String> mensagens = new ArrayList<>();
        String INSTRUCOES = getStringValue(fields, "INSTRUCOES");
        if (!StrUtils.isNullOrEmpty(INSTRUCOES)) {
            // The pattern splits on each \n or \r separately, so "A\r\nB" yields "A", "" and "B";
            // the trim and length check below drop the empty piece.
            String[] split = INSTRUCOES.split("\n|\r"); /* Quebra de linha */
            for (String text : split) {
                text = text.trim(); /* Remover espaços */
                if (text.length() > 0)
                    mensagens.add(text);
            }
        }
        // mensagens is always sent, as an empty list when INSTRUCOES is missing or blank.
        boleto.put("mensagens", mensagens);

        /* Incluir o boleto */
        callSicredi("/cobranca/boleto/v1/boletos", "POST", null, boleto, output);
        // Runs after the create call so LINHA_DIGITAVEL, copied by dadosBoleto from the reply, is
        // available for the PDF URL.
        baixarPDF(fields, output);
        return output;
    }

    /**
     * Any failure is printed and swallowed, so a PDF problem never changes SUCESSO or the boleto
     * data already in output.
     */
    private void baixarPDF(Map<String, Object> input, Map<String, Object> output) {
        // baixar PDF
        if (this.getBoolean(input, "BOLETO_GERAR_PDF", false)) {
            // Only a top-level LINHA_DIGITAVEL is read; when it is absent or empty no request is
            // made and no PDF keys are added.
            String linhaDigitavel = (String) output.get("LINHA_DIGITAVEL");
            if (!StrUtils.isNullOrEmpty(linhaDigitavel)) {
                String url = String.format("%s/cobranca/boleto/v1/boletos/pdf?linhaDigitavel=%s", serverUrl,
                        linhaDigitavel);
                // setupHeaders(null) builds a fresh header set, including a bearer token that may
                // trigger a token request.
                try {
                    Map<String, String> headers = setupHeaders(null);
                    httpRequestFile(url, headers, output);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null or blank values are skipped; a String such as " 15 " becomes 15 and a non-numeric
     * String throws NumberFormatException out of the public call.
     */
    private void addInteiroOpcional(Map<String, Object> params, String el, Map<String, Object> fields, String prop) {
        Object value = fields.get(prop);
        if (value == null)
            return;
        Integer number = null;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.length() == 0)
                return;
            number = Integer.parseInt(text);

        } else if (value instanceof Number) {
            // Fractional numbers are truncated, e.g. 15.9 becomes 15; a value of any other type
            // leaves number null, and the key is still written with null.
            number = ((Number) value).intValue();
        }

        params.put(el, number);
    }

    private void addDataOpcional(Map<String, Object> params, String el, Map<String, Object> fields, String prop) {
        Date date = getDate(fields, prop, null);
        if (date == null)
            return;
        // The API date format, e.g. the 5th of March becomes yyyy-MM-dd with zero padding.
        String value = DateUtils.format(date, "yyyy-MM-dd");
        params.put(el, value);
    }

    /**
     * Always writes the key, with the converted default when the field is missing.
     */
    private void addMoeda(Map<String, Object> params, String el, Map<String, Object> fields, String prop) {
        String value = getMoeda(fields, prop, new Double(0));
        params.put(el, value);
    }

    /**
     * Missing, null and whitespace-only values are skipped; otherwise the untrimmed text is
     * stored.
     */
    private void addTextoOpcional(Map<String, Object> params, String el, Map<String, Object> fields, String prop) {
        if (!fields.containsKey(prop))
            return;
        if (fields.get(prop) == null)
            return;
        String value = String.valueOf(fields.get(prop));
        if ("".equals(value.trim()))
            return;
        params.put(el, value);
    }

    private void addMoedaOpcional(Map<String, Object> params, String el, Map<String, Object> fields, String prop) {
        String value = getMoeda(fields, prop, new Double(0));
        // Only the exact string "0.00" after conversion counts as empty, so a zero value or
        // missing field writes no key.
        if ("0.00".equals(value))
            return;
        params.put(el, value);
    }

    /**
     * Converts the base class's result to the API's decimal form: when the base returns
     * "1.234,56", dropping dots gives "1234,56" and swapping the comma gives "1234.56".
     */
    @Override
    protected String getMoeda(Map<String, Object> fields, String key, Double defaultValue) {
        String result = super.getMoeda(fields, key, defaultValue);
        return result.replace(".", "").replaceAll(",", ".");
    }

    /**
     * Returns null both when the key is missing and when DateUtils.getDate cannot read the value.
     */
    private Object formatDate(Map<String, Object> params, String prop) {
        Object value = params.get(prop);
        if (value == null)
            return null;
        Date date = DateUtils.getDate(value);
        if (date == null)
            return null;
        value = DateUtils.format(date, "yyyy-MM-dd");
        return value;
    }

    /**
     * Each change key found triggers its own PATCH, in the order due date, discount value,
     * discount date, interest, seuNumero; with none present the result is an empty map.
     */
    public Map<String, Object> alterarBoleto(Map<String, Object> fields) throws L2Exception {
        Map<String, Object> output = new LinkedHashMap<>();

        if (!fields.containsKey("NOSSO_NUMERO"))
            throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser alterado.");
        // NOSSO_NUMERO must be a String here and is placed in the URL as given, without the
        // digits-only filter used by baixarBoleto and consultarBoleto.
        String nossoNumero = (String) fields.get("NOSSO_NUMERO");

        // Alterar vencimento
        if (fields.containsKey("DATA_VENCIMENTO")) {
            // Each PATCH records its full result under its own ALTERACAO_ key, while the top-level
            // SUCESSO and SITUACAO_DESCRICAO are overwritten by every call and end up holding the
            // last one's outcome.
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> body = new LinkedHashMap<>();
            String el = DateUtils.format(getDate(fields, "DATA_VENCIMENTO", null), "yyyy-MM-dd");
            body.put("dataVencimento", el);
            String url = String.format("/cobranca/boleto/v1/boletos/%s/data-vencimento", nossoNumero);
            callSicredi(url, "PATCH", null, body, out);
            output.put("ALTERACAO_VENCIMENTO", out);
            output.put("SUCESSO", out.get("SUCESSO"));
            output.put("SITUACAO_DESCRICAO", out.get("SITUACAO_DESCRICAO"));
        }

        // Alterar desconto
        if (fields.containsKey("DESCONTO_VALOR")) {
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> body = new LinkedHashMap<>();
            addMoeda(body, "valorDesconto1", fields, "DESCONTO_VALOR");
            String url = String.format("/cobranca/boleto/v1/boletos/%s/desconto", nossoNumero);
            callSicredi(url, "PATCH", null, body, out);
            output.put("ALTERACAO_DESCONTO_VALOR", out);
            output.put("SUCESSO", out.get("SUCESSO"));
            output.put("SITUACAO_DESCRICAO", out.get("SITUACAO_DESCRICAO"));
        }

        // Alterar data limite para
        // conceder desconto
        if (fields.containsKey("DESCONTO_DATA_LIMITE")) {
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> body = new LinkedHashMap<>();
            String el = DateUtils.format(getDate(fields, "DESCONTO_DATA_LIMITE", null), "yyyy-MM-dd");
            body.put("data1", el);
            String url = String.format("/cobranca/boleto/v1/boletos/%s/data-desconto", nossoNumero);
            callSicredi(url, "PATCH", null, body, out);
            output.put("ALTERACAO_DESCONTO_DATA", out);
            output.put("SUCESSO", out.get("SUCESSO"));
            output.put("SITUACAO_DESCRICAO", out.get("SITUACAO_DESCRICAO"));
        }

        // Alterar valor de juros
        if (fields.containsKey("JUROS_VALOR_MENSAL")) {
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> body = new LinkedHashMap<>();
            // The interest change always uses JUROS_VALOR_MENSAL; a percentage field is not read
            // by this method.
            addMoeda(body, "valorOuPercentual", fields, "JUROS_VALOR_MENSAL");
            String url = String.format("/cobranca/boleto/v1/boletos/%s/juros", nossoNumero);
            callSicredi(url, "PATCH", null, body, out);
            output.put("ALTERACAO_JUROS_VALOR", out);
            output.put("SUCESSO", out.get("SUCESSO"));
            output.put("SITUACAO_DESCRICAO", out.get("SITUACAO_DESCRICAO"));
        }

        // Alterar "seuNumero"
        if (fields.containsKey("DOCUMENTO_NUMERO")) {
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> body = new LinkedHashMap<>();
            // A blank DOCUMENTO_NUMERO leaves body empty, and the PATCH is still sent with "{}".
            addTextoOpcional(body, "seuNumero", fields, "DOCUMENTO_NUMERO");
            String url = String.format("/cobranca/boleto/v1/boletos/%s/seu-numero", nossoNumero);
            callSicredi(url, "PATCH", null, body, out);
            output.put("ALTERACAO_SEU_NUMERO", out);
            output.put("SUCESSO", out.get("SUCESSO"));
            output.put("SITUACAO_DESCRICAO", out.get("SITUACAO_DESCRICAO"));
        }

        return output;
    }

    public Map<String, Object> baixarBoleto(Map<String, Object> fields) throws L2Exception {
        Map<String, Object> output = new LinkedHashMap<>();

        if (fields.containsKey("NOSSO_NUMERO")) {
            String nossoNumero = getStringObg(fields, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para baixar o boleto.");
            // Keeps only digits, so "123-4" becomes "1234" in the URL.
            nossoNumero = StrUtils.somenteNumeros(nossoNumero);
            String url = String.format("/cobranca/boleto/v1/boletos/%s/baixa", nossoNumero);
            // The baixa request carries an empty JSON object rather than no body.
            callSicredi(url, "PATCH", null, EMPTY_MAP, output);

        } else {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser baixado.");
        }

        return output;
    }

    public Map<String, Object> consultarBoleto(Map<String, Object> fields) throws L2Exception {
        Map<String, Object> output = new LinkedHashMap<>();

        // NOSSO_NUMERO wins when both keys are present; the settled-by-day query runs only without
        // it.
        if (fields.containsKey("NOSSO_NUMERO")) {
            String nossoNumero = getStringObg(fields, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para consultar o boleto.");
            nossoNumero = StrUtils.somenteNumeros(nossoNumero);
            String url = String.format("/cobranca/boleto/v1/boletos?codigoBeneficiario=%s&nossoNumero=%s", codigoBeneficiario, nossoNumero);
            // The cast selects the Map overload, which passes a null body, so the GET has no
            // payload.
            callSicredi(url, "GET", null, (Map<String, Object>) null, output);
            baixarPDF(fields, output);

        } else if (fields.containsKey("DATA_OCORRENCIA")) {
            // A DATA_OCORRENCIA key whose value cannot be read as a date raises the L2Exception
            // below rather than sending a query.
            Date date = getDate(fields, "DATA_OCORRENCIA", null);
            if (date == null)
                throw new L2Exception("A data de liquida\u00c3\u00a7\u00c3\u00a3o deve ser informada ('DATA_OCORRENCIA')");
            String pagina = "";
            if (fields.containsKey("PAGINA"))
                pagina = "&pagina=" + fields.get("PAGINA");
            // This endpoint takes the day as dd/MM/yyyy, unlike the yyyy-MM-dd used in request
            // bodies; PAGINA is appended exactly as given.
            String url = String.format("/cobranca/boleto/v1/boletos/liquidados/dia?codigoBeneficiario=%s&dia=%s%s", codigoBeneficiario, DateUtils.format(date, "dd/MM/yyyy"), pagina);
            callSicredi(url, "GET", null, (Map<String, Object>) null, output);

        } else {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' ou 'DATA_OCORRENCIA' para consulta de boleto(s).");
        }

        return output;
    }

    /**
     * Obter Authorization
     * 
     * @return cabeçalho Authorization
     * @throws Exception
     */
    private String getAuthorization() throws Exception {
        // A valid cached token is reused; otherwise one refresh is attempted, and a false result
        // becomes an L2Exception that callSicredi records in ERRO_MENSAGEM.
        if (!isAccessTokenValid()) {
            if (refreshAccessToken())
                return "bearer " + access_token;
            else
                throw new L2Exception("Falha na autentica\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo junto ao banco Sicredi. Verifique os dados de acesso.");
        }
        return "bearer " + access_token;
    }

    /**
     * Testa se access_token é válido
     * 
     * @return true se o token existe e não expirou
     */
    private boolean isAccessTokenValid() {
        // Both a missing token and an expiry at or before now count as invalid.
        return access_token != null && accessTokenExpiresDate.after(new Date());
    }

    private void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    private void setAccessTokenExpiresDate(Date accessTokenExpiresDate) {
        this.accessTokenExpiresDate = accessTokenExpiresDate;
    }

    /**
     * Configura cabeçalhos default e gerencia token
     * 
     * @return cabeçalhos HTTP
     * @throws Exception
     */
    private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
        // Authorization is added only when the caller passes no headers; a caller-supplied map
        // gets no token and is itself modified.
        if (headers == null) {
            headers = new TreeMap<>();
            headers.put("Authorization", getAuthorization());
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "*/*");
        }

        if (!headers.containsKey("Content-Type"))
            headers.put("Content-Type", "application/json");

        // The beneficiary headers are always set, overwriting any caller value with the same name.
        headers.put("cooperativa", cooperativa);
        headers.put("posto", posto);
        headers.put("x-api-key", xApiKey);
        headers.put("codigoBeneficiario", codigoBeneficiario);

        return headers;
    }

    /**
     * Chama a API do Sicredi
     * 
     * @param op
     * @param method
     * @param headers
     * @param body
     * @param output
     * @return
     */
    private boolean callSicredi(String op, String method, Map<String, String> headers, Map<String, Object> body, Map<String, Object> output) {
        // A null map stays null so GET requests go out without a body; otherwise it is serialized
        // to JSON.
        return callSicredi(op, method, headers, body == null ? null : JsonUtils.toJson(body, true), output);
    }

    /**
     * Chama a API do Sicredi
     * 
     * @param op
     * @param method
     * @param headers
     * @param body
     * @param output
     * @return
     */
    private boolean callSicredi(String op, String method, Map<String, String> headers, String body, Map<String, Object> output) {
        boolean success = false;
        // Every exception, including a failed token request, ends in a catch below that sets
        // ERRO_MENSAGEM and returns false, and in that case SUCESSO is not written to output.
        try {
            headers = setupHeaders(headers);
            if (DEBUG)
                System.out.println(body);

            output.put("API_VERSAO", "3.6.17");
            output.put("API_DATA_COMPILACAO", "2025-07-23");
            output.put("_REQUISICAO", body);
            output.put("_REQUISICAO_URL", op);

            // The op string carries its own query string; the three-argument-plus-body overload
            // only prefixes serverUrl.
            HttpResponse response = callSicredi(op, method, headers, body);
            output.put("SERVIDOR_RESPOSTA", response.text);
            output.put("HTTP_STATUS_CODE", response.responseCode);

            // JSON is merged into output only for 2xx, 400 and 422, preferring textErr for errors;
            // other statuses leave just the raw SERVIDOR_RESPOSTA, and a 403 leaves through the
            // generic catch with its message in ERRO_MENSAGEM.
            if (response.responseCode == 400 || response.responseCode == 422)
                JsonUtils.jsonToMap(response.textErr == null ? response.text : response.textErr, output);
            else if (response.responseCode == 403)
                throw new L2Exception("Acesso n\u00c3\u00a3o autorizado (403).");
            else if (response.responseCode >= 200 && response.responseCode <= 299)
                JsonUtils.jsonToMap(response.text, output);

            // Any 2xx counts as success here; a 207 can still change it in the switch.
            success = response.responseCode >= 200 && response.responseCode <= 299;

            switch (response.responseCode) {
            case 200:
            case 201: /* Criado */
            case 202: {
                dadosBoleto(output);
                // Query replies list boletos under "items", each a map that gets the same
                // upper-case aliases and is exposed again as ITENS.
                if (output.containsKey("items")) {
                    List<Map<String, Object>> items = (List<Map<String, Object>>) output.get("items");
                    for (Map<String, Object> map : items) {
                        dadosBoleto(map);
                    }
                    output.put("ITENS", items);
                }

                output.put("SITUACAO_DESCRICAO", "OK");
                break;
            }
            // For multi-status replies success follows checkErros, which returns false only when
            // reading the error fields throws.
            case 207: { /* Multi-status */
                success = checkErros(output);
                if (success) {
                    output.put("SITUACAO_DESCRICAO", "OK");
                } else {
                    output.put("SITUACAO_DESCRICAO", "Resposta de erro.");
                }
                break;
            }
            case 400: {
                output.put("SITUACAO_DESCRICAO", "A requisi\u00c3\u00a7\u00c3\u00a3o \u00c3\u00a9 inv\u00c3\u00a1lida, dados inv\u00c3\u00a1lidos.");
                break;
            }
            case 401: {
                output.put("SITUACAO_DESCRICAO", "Os dados de acesso (usu\u00c3\u00a1rio / senha) N\u00c3\u00a3o s\u00c3\u00a3o v\u00c3\u00a1lidos.");
                break;
            }
            case 403: {
                output.put("SITUACAO_DESCRICAO", "O acesso \u00c3\u00a0 API est\u00c3\u00a1 bloqueado ou o usu\u00c3\u00a1rio est\u00c3\u00a1 bloqueado.");
                break;
            }
            case 422: {
                output.put("SITUACAO_DESCRICAO", "A Requisi\u00c3\u00a7\u00c3\u00a3o \u00c3\u00a9 v\u00c3\u00a1lida, mas os dados passados n\u00c3\u00a3o s\u00c3\u00a3o v\u00c3\u00a1lidos.");
                break;
            }
            case 429: {
                output.put("SITUACAO_DESCRICAO", "O usu\u00c3\u00a1rio atingiu o limite de requisi\u00c3\u00a7\u00c3\u00b5es");
                break;
            }
            case 500: {
                output.put("SITUACAO_DESCRICAO", "Internal Server Error");
                break;
            }
            default: {
                // Covers statuses with no case of their own, e.g. 204 reports OK and 404 reports
                // the unknown-error text with its code.
                if (success) {
                    output.put("SITUACAO_DESCRICAO", "OK");
                } else {
                    output.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
                }
                break;
            }
            }

            // Runs for every status, so any "status" or "message" in the reply is copied to
            // ERRO_CODIGO and ERRO_MENSAGEM even on success.
            checkErros(output);
            output.put("SUCESSO", success);
            output.put("SUCESSO", success);

        } catch (SSLProtocolException ex) {
            // A message about the handshake size gets a prefix pointing to the JVM's SSL setup;
            // any other SSL message is stored as is.
            String msg = ex.getMessage();
            if (msg != null && msg.contains("size of the handshake")) {
                output.put("ERRO_MENSAGEM", "Problema na configura\u00c3\u00a7\u00c3\u00a3o SSL do Java. " + ex.getLocalizedMessage());
            } else {
                output.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            output.put("ERRO_MENSAGEM", ex.getLocalizedMessage());
        }

        return success;
    }

    /**
     * Adds upper-case aliases beside the API's own keys, leaving the originals in place; dates and
     * amounts go through getDate and getDouble, and other values are copied unchanged.
     */
    @SuppressWarnings("unchecked")
    private void dadosBoleto(Map<String, Object> output) {
        // Each alias is set only when its source key exists, so absent fields leave no alias
        // behind.
        if (output.containsKey("linhaDigitavel")) {
            output.put("LINHA_DIGITAVEL", output.get("linhaDigitavel"));
        }
        if (output.containsKey("codigoBarras")) {
            output.put("CODIGO_BARRAS", output.get("codigoBarras"));
        }
        if (output.containsKey("nossoNumero")) {
            output.put("NOSSO_NUMERO", output.get("nossoNumero"));
        }
        if (output.containsKey("seuNumero")) {
            output.put("DOCUMENTO_NUMERO", output.get("seuNumero"));
        }
        if (output.containsKey("qrCode")) { // Código PIX
            output.put("PIX_QRCODE", output.get("qrCode"));
        }
        if (output.containsKey("txid")) { // TXID PIX
            output.put("PIX_TXID", output.get("txid"));
        }
        if (output.containsKey("dataMovimento")) {
            output.put("DATA_OCORRENCIA", getDate(output, "dataMovimento", null));
        }
        if (output.containsKey("dataPagamento")) {
            output.put("DATA_PAGAMENTO", getDate(output, "dataPagamento", null));
        }
        if (output.containsKey("valorLiquidado")) {
            output.put("VALOR_RECEBIDO", getDouble(output, "valorLiquidado", null));
        }
        if (output.containsKey("jurosLiquido")) {
            output.put("JUROS_VALOR_LIQUIDO", getDouble(output, "jurosLiquido", null));
        }
        if (output.containsKey("multaLiquida")) {
            output.put("MULTA_ATRASO_VALOR", getDouble(output, "multaLiquida", null));
        }
        if (output.containsKey("descontoLiquido")) {
            output.put("DESCONTO_VALOR", getDouble(output, "descontoLiquido", null));
        }

    }

    /**
     * Envia requisição para API do Sicredi
     * 
     * @param op
     *            Nome do endpoint
     * @param headers
     *            Cabeçalhos HTTP
     * @return resposta HTTP
     * @throws Exception
     */
    private HttpResponse callSicredi(String op, String method, Map<String, String> headers, String body) throws Exception {
        // op starts with "/", so it joins the base URL directly, e.g. serverUrl +
        // "/cobranca/boleto/v1/boletos".
        String url = serverUrl + op;
        if (DEBUG) {
            System.out.println("URL: " + url);
            System.out.println(body);
        }
        HttpResponse response = httpRequest(url, method, headers, body);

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
     * Copia status e mensagem de erro da resposta
     * 
     * @param result
     * @return false apenas se houver falha ao ler a resposta
     */
    @SuppressWarnings("unchecked")
    private boolean checkErros(Map<String, Object> result) {
        try {
            // status may be numeric, so it is turned into text, e.g. 422 becomes "422".
            if (result.containsKey("status")) {
                result.put("ERRO_CODIGO", String.valueOf(result.get("status")));
            }
            // A non-String message makes this cast throw, which is the one path that returns
            // false.
            if (result.containsKey("message")) {
                result.put("ERRO_MENSAGEM", (String) result.get("message"));
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Numbers become their toString form, e.g. Integer 123 gives "123" and Double 1.0 gives "1.0";
     * null stays null.
     */
    private String getStringValue(Map<String, Object> fields, String prop) {
        Object value = fields.get(prop);
        if (value == null)
            return null;
        if (value instanceof Number) {
            return ((Number) fields.get(prop)).toString();
        }
        return String.valueOf(value);
    }

    @Override
    protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String body) throws Exception {

        // The body is sent as UTF-8 bytes, and a null body sends no payload.
        HttpRequest http = new HttpRequest(url, method, headers, body == null ? null : body.getBytes("UTF-8"));

        if (DEBUG)
            System.out.println("envelope:\n" + body);
        http.execute();
        String txt = http.getStringResponse();

        return new HttpResponse(txt, http.getStatus());
    }

    /**
     * Only a successful download writes a file; the temp file is removed when the JVM exits, so
     * callers must read or copy ARQUIVO_PDF before then.
     */
    protected boolean httpRequestFile(String url, Map<String, String> headers, Map<String, Object> output) throws Exception {
        boolean success;
        HttpRequest http = new HttpRequest(url, "GET", headers);
        success = http.execute();

        if (success) {
            File temp = File.createTempFile("boleto_sicredi_", ".pdf");
            byte[] pdfData = http.getResponse();
            try (FileOutputStream outputStream = new FileOutputStream(temp)) {
                outputStream.write(pdfData);
            }
            output.put("ARQUIVO_PDF", temp.getAbsolutePath());
            temp.deleteOnExit();
        } else {
            // On failure the raw reply bytes and headers are kept so the caller can see what came
            // back.
            output.put("P_RESPOSTA_PDF", http.getResponse());
            output.put("P_RESPOSTA_PDF_CABECALHOS", http.getResponseHeaders());
        }

        output.put("P_REQUISICAO_PDF_CABECALHOS", headers);
        output.put("P_REQUISICAO_PDF_URL", url);
        output.put("P_REQUISICAO_PDF_SUCESSO", success);

        return success;
    }

    @Override
    protected String getTipoEspecie(String especie) {
        // Matching is case-insensitive; a null or empty code becomes OUTROS, and both DM and DMI
        // map to the same type.
        if (StrUtils.isNullOrEmpty(especie))
            return "OUTROS";
        if ("DMI".equalsIgnoreCase(especie) || "DM".equalsIgnoreCase(especie))
            return "DUPLICATA_MERCANTIL_INDICACAO";
        if ("DR".equalsIgnoreCase(especie))
            return "DUPLICATA_RURAL";
        if ("NP".equalsIgnoreCase(especie))
            return "NOTA_PROMISSORIA";
        if ("NPR".equalsIgnoreCase(especie))
            return "NOTA_PROMISSORIA_RURAL";
        if ("NS".equalsIgnoreCase(especie))
            return "NOTA_SEGUROS";
        if ("REC".equalsIgnoreCase(especie))
            return "RECIBO";
        if ("LC".equalsIgnoreCase(especie))
            return "LETRA_CAMBIO";
        if ("ND".equalsIgnoreCase(especie))
            return "NOTA_DEBITO";
        if ("DSI".equalsIgnoreCase(especie))
            return "DUPLICATA_SERVICO_INDICACAO";
        if ("BDP".equalsIgnoreCase(especie))
            return "BOLETO_PROPOSTA";
        if ("CC".equalsIgnoreCase(especie))
            return "CARTAO_CREDITO";
        // Codes not listed pass through unchanged, e.g. "XYZ" is sent as "XYZ".
        return especie;
    }

    private boolean isTrial() {
        if (_isTrial) {
            return Authorization.hasAuth("BOLETO-ONLINE", "SICREDI", "2025-07-23");
        }
        return true;
    }

    public Map<String, Object> getAuth() {
        // Returns the live map of the last token exchange, or null if no token was ever requested.
        return auth;
    }
}
