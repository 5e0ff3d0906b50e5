/*
 * Connects the generic boleto operations to the Sicredi partner REST API: init stores the
 * credentials and picks the production or sandbox base URL, and each operation (include, alter,
 * write-off, query) turns the caller's uppercase-keyed map into a request sent through
 * callSicredi. callSicredi gets its headers from setupHeaders, which asks getAuthorization for a
 * bearer token; that method renews the token through refreshAccessToken only when none is cached
 * or it has expired. The reply is parsed into the same result map, dadosBoleto copies the bank's
 * field names to uppercase keys, and the HTTP status is turned into SUCESSO and
 * SITUACAO_DESCRICAO. When BOLETO_GERAR_PDF is set, baixarPDF fetches the PDF by linha digitável
 * into a temporary file. Tokens and credentials live on the instance and are shared by every call,
 * and all operations rely on the fields init sets.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
 * Implementação da API de boletos do Sicredi.
 */
public class WsSicredi extends WsBase implements BancoWS {
    /**
     * Passed as the body of the write-off PATCH, so a serialized empty map is sent instead of a
     * null body, which the Map overload of callSicredi uses for GET requests.
     */
    private static final Map<String, Object> EMPTY_MAP = new TreeMap<String, Object>();

    /**
     * Cached bearer token, reused by getAuthorization until accessTokenExpiresDate passes.
     */
    private String access_token;
    /**
     * Starts at the epoch, so isAccessTokenValid is false until the first successful renewal sets
     * a real expiry.
     */
    private Date accessTokenExpiresDate = new Date(0);

    /**
     * May come from init's parameters, is replaced by any refresh_token the token endpoint
     * returns, and is set to null when a refresh grant is rejected.
     */
    private String refresh_token;
    private Date refreshTokenExpiresDate = new Date(0);

    private String xApiKey;
    private String cooperativa;
    private String posto;
    private String codigoBeneficiario;
    /**
     * Built in init and used only by the password grant.
     */
    private String username;
    private String password;

    private boolean producao;

    private boolean _isTrial = true;

    private static final String URL_PRODUCAO = "https://api-parceiro.sicredi.com.br";
    private static final String URL_HOMOLOGACAO = "https://api-parceiro.sicredi.com.br/sb";
    /**
     * Base URL chosen in init; every resource path, including the token and PDF endpoints, is
     * appended to it.
     */
    private String serverUrl;

    private String scope;

    /**
     * Request and response details of the latest token request, exposed through getAuth.
     */
    private Map<String, Object> auth;

    public WsSicredi() {
        super("748", "SICREDI");
    }

    /**
     * Reads the five required parameters with getStringObg, passing the message for a missing
     * item, and the optional refresh_token and scope with getString. The refresh_token given here
     * lets the first renewal skip the password grant.
     */
    @Override
    public void init(boolean producao, Map<String, Object> parametros, FlowExecutor flowExecutor)
        throws L2Exception, Exception {
        this.xApiKey = getStringObg(parametros, "x-api-key", "O item 'x-api-key' é obrigatório.");
        this.password = getStringObg(parametros, "password", "O item 'password' é obrigatório.");
        this.cooperativa = getStringObg(parametros, "cooperativa", "O item 'cooperativa' é obrigatório.");
        this.posto = getStringObg(parametros, "posto", "O item 'posto' é obrigatório.");
        this.codigoBeneficiario = getStringObg(parametros, "codigoBeneficiario", "O item 'codigoBeneficiario' é obrigatório.");
        this.refresh_token = getString(parametros, "refresh_token", null);

        // The "scope" key wins over "escopo", which wins over the default: with only escopo=X the
        // scope is X; with both keys the value of scope is used.
        this.scope = getString(parametros, "escopo", "cobranca");
        this.scope = getString(parametros, "scope", this.scope);

        // Example: codigoBeneficiario "12345" and cooperativa "0100" give username "123450100".
        this.username = this.codigoBeneficiario + this.cooperativa;

        this.producao = producao;
        this.serverUrl = producao ? URL_PRODUCAO : URL_HOMOLOGACAO;
        // In the sandbox only Authorization.hasAuth is called; in production checkAuth runs only
        // when isTrial returns false.
        if (! producao) {
            Authorization.hasAuth("BOLETO-ONLINE", "SICREDI", "2026-08-25");  
        } else if (producao && ! isTrial()) {
            Authorization.checkAuth("BOLETO-ONLINE", "SICREDI", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.45 (2026-08-25)");
        }
    }

    /**
     * Posts a form-encoded grant to /auth/openapi/token and, on success, caches the access token,
     * any new refresh token and a shortened expiry. Returns true only when the call succeeds, the
     * body parses and it contains access_token; a transport exception is rethrown.
     */
    private boolean refreshAccessToken() throws Exception {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        // The token request carries only these identification headers; no Authorization header is
        // sent here.
        headers.put("context", "COBRANCA");
        headers.put("x-api-key", this.xApiKey);

        Map<String, String> args = new LinkedHashMap<String, String>();
        // While a refresh_token is known (given to init or the last one returned), the renewal
        // uses it. Otherwise the password grant is sent with username, password and scope.
        if (! StrUtils.isNullOrEmpty(this.refresh_token)) {
            args.put("grant_type", "refresh_token");
            args.put("refresh_token", this.refresh_token);
        } else {
            args.put("grant_type", "password");
            args.put("username", this.username);
            args.put("password", this.password);
            args.put("scope", this.scope);
        }

        Map<String, Object> ret = newResponseMap();

        String restUrl = this.serverUrl + "/auth/openapi/token";

        byte[] body = HttpRequest.wwwFormUrlEncoded(args);

        ret.put("REQUISICAO_CONTEUDO", body);
        ret.put("REQUISICAO_URL", restUrl);
        ret.put("P_REQUISICAO_HEADERS", headers);
        // Stored before the request runs, so getAuth shows the attempt even when execute fails or
        // an exception is thrown.
        this.auth = ret;

        HttpRequest request = new HttpRequest(restUrl, "POST", headers, body);
        boolean sucesso = request.execute();
        String response = request.getStringResponse();
        ret.put("SUCESSO", sucesso);
        ret.put("SERVIDOR_RESPOSTA", response);
        ret.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());
        // A successful HTTP call is not enough: the body must parse as JSON and contain
        // access_token, otherwise the method reports false.
        if (sucesso) {
            Map<String, Object> map = new TreeMap<String, Object>();
            sucesso = JsonUtils.jsonToMap(response, map);
            if (sucesso && map.containsKey("access_token")) {
                setAccessToken((String) map.get("access_token"));
                // A reply without refresh_token keeps the previous one, so later renewals still
                // use the refresh grant.
                if (map.get("refresh_token") != null) {
                    this.refresh_token = String.valueOf(map.get("refresh_token"));
                }

                // A missing expires_in becomes the text "null", and Long.parseLong then throws
                // NumberFormatException, which propagates to the caller.
                long expiraEm = Long.parseLong(String.valueOf(map.get("expires_in")));
                // Example: expires_in 300 at time T gives T + 300000 − 5000 = T + 295000 ms, so
                // the token is renewed 5 s before the server's expiry.
                long expira = System.currentTimeMillis() + expiraEm * 1000L - 5 * 1000L; // garante margem de 5s
                setAccessTokenExpiresDate(new Date(expira));
            } else {
                sucesso = false;
            }
        } else {
            if (DEBUG) {
                System.out.println("Refresh token error: " + response);
            }
            // An exception from the transport is rethrown rather than turned into a false result.
            if (request.getException() != null) {
                throw request.getException();
            }
            // A rejected refresh grant falls back to the password grant.
            if ("refresh_token".equals(args.get("grant_type"))) {
                // Clearing the token first makes the recursive call take the password branch, so
                // the fallback recurses at most once.
                this.refresh_token = null;
                return refreshAccessToken();
            }
        }

        return sucesso;
    }

    /**
     * Sends the caller's JSON unchanged. baixarPDF reads BOLETO_GERAR_PDF from ret itself, which
     * holds newResponseMap's entries and the parsed reply, not from the caller's input.
     */
    @Override
    public Map<String, Object> incluirBoleto(String json) throws L2Exception {
        Map<String, Object> ret = newResponseMap();
        callSicredi("/cobranca/boleto/v1/boletos", "POST", null, json, ret);
        baixarPDF(ret, ret);
        return ret;
    }

    /**
     * Translates the uppercase boleto keys into Sicredi's JSON, posts it, then downloads the PDF
     * when the input asks for it. Request data, reply fields and errors are all written into the
     * returned map.
     */
    @Override
    public Map<String, Object> incluirBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> retorno = newResponseMap();
        Map<String, Object> json = new LinkedHashMap<String, Object>();

        // HIBRIDO = cobrança com Pix
        // NORMAL = somente boleto
        json.put("tipoCobranca", this.getBoolean(boleto, "BOLETO_GERAR_PIX", true) ? "HIBRIDO" : "NORMAL");

        json.put("codigoBeneficiario", this.codigoBeneficiario);

        // Pagador
        Map<String, Object> pagador = new LinkedHashMap<String, Object>();
        // Only the digit count decides the person type: "123.456.789-01" has 11 digits and gives
        // PESSOA_FISICA, a 14-digit CNPJ gives PESSOA_JURIDICA, and a missing document is an empty
        // string and so counts as PESSOA_FISICA.
        String documento = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_DOCUMENTO", ""));
        boolean isPessoaJuridica = documento != null && documento.length() > 11;
        /*
         * Sicredi somente permite:
         * PESSOA_FISICA
         * PESSOA_JURIDICA
         */
        pagador.put("tipoPessoa", isPessoaJuridica ? "PESSOA_JURIDICA" : "PESSOA_FISICA");
        // The document is sent exactly as given, punctuation included.
        pagador.put("documento", boleto.get("PAGADOR_DOCUMENTO"));
        pagador.put("nome", boleto.get("PAGADOR_NOME"));

        //
        //  endereço pagador
        //
        String pagadorEndereco = getStringValue(boleto, "PAGADOR_LOGRADOURO") + ", " + getStringValue(boleto, "PAGADOR_NUMERO");
        if (! StrUtils.isNullOrEmpty(getString(boleto, "PAGADOR_COMPLEMENTO", null))) {
            pagadorEndereco += ", " + getStringValue(boleto, "PAGADOR_COMPLEMENTO");
        }
        // The address is cut to its first 40 characters. A missing logradouro or número comes back
        // null from getStringValue and appears as the text "null" in the concatenation.
        if (pagadorEndereco.length() > 40) {
            pagadorEndereco = pagadorEndereco.substring(0, 40);
        }

        pagador.put("endereco", pagadorEndereco);
        pagador.put("cidade", boleto.get("PAGADOR_MUNICIPIO"));
        pagador.put("uf", boleto.get("PAGADOR_UF"));
        pagador.put("cep", boleto.get("PAGADOR_CEP"));
        pagador.put("email", boleto.get("PAGADOR_EMAIL"));

        json.put("pagador", pagador);

        // Maps the caller's abbreviation (e.g. "DM") to the Sicredi enum name; see getTipoEspecie.
        json.put("especieDocumento", this.getTipoEspecie((String) boleto.get("DOCUMENTO_ESPECIE")));

        String nossoNumero = getStringValue(boleto, "NOSSO_NUMERO");
        // Without NOSSO_NUMERO the key is left out of the JSON. With it, an explicit
        // NOSSO_NUMERO_DV is appended; otherwise a number shorter than 9 characters gets a check
        // digit computed from cooperativa, posto+codigoBeneficiario and the number, and one of 9
        // or more characters is sent as is.
        if (! StrUtils.isNullOrEmpty(nossoNumero)) {
            String nossoNumeroDV = getStringValue(boleto, "NOSSO_NUMERO_DV");
            if (! StrUtils.isNullOrEmpty(nossoNumeroDV)) {
                nossoNumero += nossoNumeroDV;
            } else if (nossoNumero.length() < 9) {
                String dv = Sicredi.caclNossoNumeroDv(this.cooperativa, this.posto + this.codigoBeneficiario, nossoNumero);
                nossoNumero += dv;
            }
            json.put("nossoNumero", nossoNumero);
        }
        json.put("seuNumero", boleto.get("DOCUMENTO_NUMERO"));
        // Formatted as yyyy-MM-dd; absent or unparseable dates become null.
        json.put("dataVencimento", this.formatDate(boleto, "DATA_VENCIMENTO"));

        //
        // Data limite de pagamento calculada pela diferença entre a data de vencimento e a data limite
        //
        this.addInteiroOpcional(json, "diasProtestoAuto", boleto, "PROTESTO_DIAS_CORRIDOS");
        // validadeAposVencimento is the whole-day gap from due date to limit, with both taken at
        // start of day so the time of day cannot shift the count. Example: a limit 15 days after
        // the due date sends 15.
        Date dataLimite = this.getDate(boleto, "PAGAMENTO_DATA_LIMITE", null);
        if (dataLimite != null) {
            dataLimite = DateUtils.atStartOfDay(dataLimite);
            Date vencimento = DateUtils.atStartOfDay(this.getDate(boleto, "DATA_VENCIMENTO", null));
            int dias = DateUtils.getDifferenceDays(vencimento, dataLimite);
            // Zero is allowed (limit on the due date); a negative gap means the limit is before
            // the due date and the inclusion stops with an L2Exception before any request.
            if (dias < 0) {
                throw new L2Exception(String.format("A data limite de pagamento ('%s') não pode ser menor que a data de vencimento ('%s').",
                    "PAGAMENTO_DATA_LIMITE", "DATA_VENCIMENTO"));
            }

            json.put("validadeAposVencimento", dias);
        }

        // Always sent; a missing value is formatted from the 0.0 default.
        this.addMoeda(json, "valor", boleto, "VALOR_BOLETO");

        //
        // Desconto 1
        //
        if (boleto.containsKey("DESCONTO_DATA_LIMITE") && boleto.containsKey("DESCONTO_VALOR")) {
            json.put("tipoDesconto", "VALOR");
            this.addMoedaOpcional(json, "valorDesconto1", boleto, "DESCONTO_VALOR");
            this.addDataOpcional(json, "dataDesconto1", boleto, "DESCONTO_DATA_LIMITE");
        }

        //
        // Juros (VALOR ou PERCENTUAL)
        //
        if (this.getDouble(boleto, "JUROS_VALOR_DIARIO", new Double(0.0)) > 0.0) {
            json.put("tipoJuros", "VALOR");
            this.addMoedaOpcional(json, "juros", boleto, "JUROS_VALOR_DIARIO");
        } else if (this.getDouble(boleto, "JUROS_PERCENTUAL_MENSAL", new Double(0.0)) > 0.0) {
            json.put("tipoJuros", "PERCENTUAL");
            this.addMoedaOpcional(json, "juros", boleto, "JUROS_PERCENTUAL_MENSAL");
        }

        //
        // multa opcional
        //
        this.addMoedaOpcional(json, "multa", boleto, "MULTA_ATRASO_PERCENTUAL");

        //
        // Informativos
        //
        List<String> informativos = new ArrayList<String>();
        // The presence of INSTRUCAO_COBRANCAn decides whether its text is sent.
        if (boleto.containsKey("INSTRUCAO_COBRANCA1")) {
            informativos.add(String.valueOf(boleto.get("INSTRUCAO_COBRANCA1")));
        }
        if (boleto.containsKey("INSTRUCAO_COBRANCA2")) {
            informativos.add(String.valueOf(boleto.get("INSTRUCAO_COBRANCA2")));
        }
        // Sent only when at least one instruction key exists, in the order 1 then 2.
        if (informativos.size() > 0) {
            json.put("informativo", informativos);
        }

        //
        // Mensagens: uma por linha não vazia de INSTRUCOES
        //
        List<String> mensagens = new ArrayList<String>();
        String comentarios = getStringValue(boleto, "INSTRUCOES");
        if (! StrUtils.isNullOrEmpty(comentarios)) {
            // Splitting on either \n or \r turns "a\r\nb" into "a", "", "b"; the empty piece is
            // dropped by the trim and length check below.
            String[] linhas = comentarios.split("\n|\r");
            for (String linha : linhas) {
                linha = linha.trim();
                if (linha.length() > 0) {
                    mensagens.add(linha);
                }
            }
        }
        // Always present, possibly as an empty list.
        json.put("mensagens", mensagens);

        this.callSicredi("/cobranca/boleto/v1/boletos", "POST", null, json, retorno);

        // PDF options are read from the caller's boleto map, while the linha digitável comes from
        // the reply.
        this.baixarPDF(boleto, retorno);

        return retorno;
    }

    /**
     * Baixa o PDF do boleto se a opção BOLETO_GERAR_PDF estiver habilitada.
     * Requer resposta anterior contendo a linha digitável.
     */
    private void baixarPDF(Map<String, Object> boleto, Map<String, Object> resposta) {
        // A failed download is only printed; the result map keeps the boleto data, and
        // httpRequestFile records the PDF request details and outcome in it.
        if (this.getBoolean(boleto, "BOLETO_GERAR_PDF", false)) {
            String linhaDigitavel = (String) resposta.get("LINHA_DIGITAVEL");
            if (! StrUtils.isNullOrEmpty(linhaDigitavel)) {
                String restUrl = String.format("%s/cobranca/boleto/v1/boletos/pdf?linhaDigitavel=%s",
                        this.serverUrl,
                        linhaDigitavel);

                try {
                    // A null map makes setupHeaders build the full set, which may renew the access
                    // token.
                    Map<String, String> headers = this.setupHeaders(null);
                    this.httpRequestFile(restUrl, headers, resposta);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inclui o valor inteiro opcional de 'source' no 'json'
     */
    private void addInteiroOpcional(Map<String, Object> json, String name, Map<String, Object> source, String key) {
        // Blank strings are skipped; other text goes through Integer.parseInt, so non-numeric text
        // throws NumberFormatException. Numbers are truncated by intValue (5.9 becomes 5), and
        // values that are neither String nor Number store null under name.
        Object obj = source.get(key);

        if (obj != null) {
            Integer valor = null;

            if (obj instanceof String) {
                String m = (String) obj;
                m = m.trim();
                if (m.length() == 0) {
                    return;
                }
                valor = Integer.parseInt(m);
            } else if (obj instanceof Number) {
                valor = ((Number) obj).intValue();
            }

            json.put(name, valor);
        }
    }

    /**
     * Omits the field when the key is absent or getDate cannot read it; otherwise writes
     * yyyy-MM-dd.
     */
    private void addDataOpcional(Map<String, Object> json, String name, Map<String, Object> source, String key) {
        Date data = getDate(source, key, null);
        if (data == null) {
            return;
        }

        json.put(name, DateUtils.format(data, "yyyy-MM-dd"));
    }

    /**
     * Always writes the field; a missing value becomes the formatted 0.0 default.
     */
    private void addMoeda(Map<String, Object> json, String name, Map<String, Object> source, String key) {
        json.put(name, this.getMoeda(source, key, new Double(0.0)));
    }

    /**
     * Missing, null and blank values are omitted; any other value is sent untrimmed as its
     * String.valueOf text.
     */
    private void addTextoOpcional(Map<String, Object> json, String name, Map<String, Object> source, String key) {
        if (! source.containsKey(key)) {
            return; // não informado
        }
        if (source.get(key) == null) {
            return; // não informado
        }
        String valor = String.valueOf(source.get(key));
        if ("".equals(valor.trim())) {
            return; // não informado
        }
        json.put(name, valor);
    }

    /**
     * Inclui o parâmetro opcional 'source' no 'json' de acordo com o valor (moeda)
     */
    private void addMoedaOpcional(Map<String, Object> json, String name, Map<String, Object> source, String key) {
        String moeda = this.getMoeda(source, key, new Double(0.0));
        // Relies on getMoeda's two-decimal format: a missing key or a zero value both format as
        // "0.00" and are skipped.
        if ("0.00".equals(moeda)) {
            return; // zerado não incluir
        }

        json.put(name, moeda);
    }

    /**
     * Formata o conteúdo como moeda, sem separador de milhar e com ponto decimal
     */
    @Override
    protected String getMoeda(Map boleto, String key, Double defaultValue) {
        // Example: a base value of "1.234,56" becomes "1234,56" and then "1234.56". The thousands
        // dots must be removed before the comma turns into a dot, or the decimal point would be
        // removed as well.
        return super.getMoeda(boleto, key, defaultValue).replace(".", "").replaceAll(",", ".");
    }

    /**
     * Returns null when the key is absent or DateUtils.getDate cannot read the value, otherwise
     * yyyy-MM-dd text.
     */
    private Object formatDate(Map<String, Object> boleto, String key) {
        Object obj = boleto.get(key);
        if (obj == null) {
            return null;
        }
        Date data = DateUtils.getDate(obj);
        if (data == null) {
            return null;
        }
        return DateUtils.format(data, "yyyy-MM-dd");
    }

    /**
     * Each change key present triggers its own PATCH, in the order due date, discount amount,
     * discount date, interest, seu número. Each reply is kept under its ALTERACAO_* key, while the
     * top-level SUCESSO and SITUACAO_DESCRICAO are overwritten by every call and so reflect the
     * last change; with no change key the map comes back empty.
     */
    @Override
    public Map<String, Object> alterarBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> retorno = new LinkedHashMap<String, Object>();

        if (! boleto.containsKey("NOSSO_NUMERO")) {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser alterado.");
        }

        // Used as given, without digit filtering; a non-String value fails this cast with
        // ClassCastException.
        String nossoNumero = (String) boleto.get("NOSSO_NUMERO");

        //
        // Alteração de vencimento
        //
        if (boleto.containsKey("DATA_VENCIMENTO")) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("dataVencimento", DateUtils.format(this.getDate(boleto, "DATA_VENCIMENTO", null), "yyyy-MM-dd"));
            this.callSicredi(String.format("/cobranca/boleto/v1/boletos/%s/data-vencimento", nossoNumero), "PATCH", null, json, ret);
            retorno.put("ALTERACAO_VENCIMENTO", ret);
            retorno.put("SUCESSO", ret.get("SUCESSO"));
            retorno.put("SITUACAO_DESCRICAO", ret.get("SITUACAO_DESCRICAO"));
        }

        //
        // Alteração desconto
        //
        if (boleto.containsKey("DESCONTO_VALOR")) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            // The key being present is enough; a null value is sent as the formatted zero default.
            this.addMoeda(json, "valorDesconto1", boleto, "DESCONTO_VALOR");
            this.callSicredi(String.format("/cobranca/boleto/v1/boletos/%s/desconto", nossoNumero), "PATCH", null, json, ret);
            retorno.put("ALTERACAO_DESCONTO_VALOR", ret);
            retorno.put("SUCESSO", ret.get("SUCESSO"));
            retorno.put("SITUACAO_DESCRICAO", ret.get("SITUACAO_DESCRICAO"));
        }

        //
        // Alteração data desconto
        //
        if (boleto.containsKey("DESCONTO_DATA_LIMITE")) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("data1", DateUtils.format(this.getDate(boleto, "DESCONTO_DATA_LIMITE", null), "yyyy-MM-dd"));
            this.callSicredi(String.format("/cobranca/boleto/v1/boletos/%s/data-desconto", nossoNumero), "PATCH", null, json, ret);
            retorno.put("ALTERACAO_DESCONTO_DATA", ret);
            retorno.put("SUCESSO", ret.get("SUCESSO"));
            retorno.put("SITUACAO_DESCRICAO", ret.get("SITUACAO_DESCRICAO"));
        }

        //
        // Alteração juros (valor mensal)
        //
        if (boleto.containsKey("JUROS_VALOR_MENSAL")) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            // The monthly amount is sent as valorOuPercentual on the juros endpoint.
            this.addMoeda(json, "valorOuPercentual", boleto, "JUROS_VALOR_MENSAL");
            this.callSicredi(String.format("/cobranca/boleto/v1/boletos/%s/juros", nossoNumero), "PATCH", null, json, ret);
            retorno.put("ALTERACAO_JUROS_VALOR", ret);
            retorno.put("SUCESSO", ret.get("SUCESSO"));
            retorno.put("SITUACAO_DESCRICAO", ret.get("SITUACAO_DESCRICAO"));
        }

        //
        // Alteração seu número
        //
        if (boleto.containsKey("DOCUMENTO_NUMERO")) {
            Map<String, Object> ret = new LinkedHashMap<String, Object>();
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            // A blank DOCUMENTO_NUMERO leaves the JSON empty, yet the PATCH is still sent.
            this.addTextoOpcional(json, "seuNumero", boleto, "DOCUMENTO_NUMERO");
            this.callSicredi(String.format("/cobranca/boleto/v1/boletos/%s/seu-numero", nossoNumero), "PATCH", null, json, ret);
            retorno.put("ALTERACAO_SEU_NUMERO", ret);
            retorno.put("SUCESSO", ret.get("SUCESSO"));
            retorno.put("SITUACAO_DESCRICAO", ret.get("SITUACAO_DESCRICAO"));
        }

        return retorno;
    }

    /**
     * Baixa o boleto no Sicredi.
     *
     * Campos obrigatórios:
     * - NOSSO_NUMERO
     */
    @Override
    public Map<String, Object> baixarBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> retorno = new LinkedHashMap<String, Object>();

        if (boleto.containsKey("NOSSO_NUMERO")) {
            // Only the digits of NOSSO_NUMERO are used in the path.
            String nossoNumero = StrUtils.somenteNumeros(getStringObg(boleto, "NOSSO_NUMERO",
                "Preencha o item 'NOSSO_NUMERO' para baixar o boleto."));

            String restUrl = String.format("/cobranca/boleto/v1/boletos/%s/baixa", nossoNumero);
            this.callSicredi(restUrl, "PATCH", null, EMPTY_MAP, retorno);
        } else {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser baixado.");
        }

        return retorno;
    }

    /**
     * Consulta o boleto no banco, pelo nosso número ou pelos boletos liquidados no dia.
     */
    @Override
    public Map<String, Object> consultarBoleto(Map<String, Object> boleto) throws L2Exception {
        Map<String, Object> ret = newResponseMap();

        // NOSSO_NUMERO takes precedence; DATA_OCORRENCIA is read only when it is absent.
        if (boleto.containsKey("NOSSO_NUMERO")) {
            String nossoNumero = StrUtils.somenteNumeros(getStringObg(boleto, "NOSSO_NUMERO",
                "Preencha o item 'NOSSO_NUMERO' para consultar o boleto."));

            String restUrl = String.format("/cobranca/boleto/v1/boletos?codigoBeneficiario=%s&nossoNumero=%s",
                this.codigoBeneficiario,
                nossoNumero);
            // The (Map) null cast selects the Map overload, which sends no body on the GET.
            this.callSicredi(restUrl, "GET", null, (Map) null, ret);

            this.baixarPDF(boleto, ret);
        } else if (boleto.containsKey("DATA_OCORRENCIA")) {
            Date dataLiquidacao = this.getDate(boleto, "DATA_OCORRENCIA", null);
            if (dataLiquidacao == null) {
                throw new L2Exception("A data de liquidação deve ser informada ('DATA_OCORRENCIA')");
            }

            // PAGINA is appended to the query as given.
            String pagina = boleto.containsKey("PAGINA") ? "&pagina=" + boleto.get("PAGINA") : "";

            // The query uses dd/MM/yyyy, unlike the yyyy-MM-dd used in request bodies; a list
            // reply under "items" is exposed as ITENS by callSicredi.
            String restUrl = String.format("/cobranca/boleto/v1/boletos/liquidados/dia?codigoBeneficiario=%s&dia=%s%s",
                this.codigoBeneficiario,
                DateUtils.format(dataLiquidacao, "dd/MM/yyyy"),
                pagina);
            this.callSicredi(restUrl, "GET", null, (Map) null, ret);
        } else {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' ou 'DATA_OCORRENCIA' para consulta de boleto(s).");
        }

        return ret;
    }

    /**
     * Obtem o token de autorização (header HTTP Authorization)
     *
     * @return string com o valor a ser colocado no header, ex: "bearer ABCDEDFG"
     */
    private String getAuthorization() throws Exception {
        // A token is renewed only when none is cached or it has expired. A failed renewal raises
        // L2Exception, which callSicredi catches and records as ERRO_MENSAGEM.
        if (! isAccessTokenValid()) {
            if (this.refreshAccessToken()) {
                return "bearer " + this.access_token;
            } else {
                throw new L2Exception("Falha na autenticação junto ao banco Sicredi. Verifique os dados de acesso.");
            }
        }

        return "bearer " + this.access_token;
    }

    /**
     * The stored expiry is already 5 s earlier than the server's, so a token is not used in its
     * last seconds.
     */
    private boolean isAccessTokenValid() {
        return this.access_token != null && this.accessTokenExpiresDate.after(new Date());
    }

    private void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    private void setAccessTokenExpiresDate(Date accessTokenExpiresDate) {
        this.accessTokenExpiresDate = accessTokenExpiresDate;
    }

    /**
     * Prepara os cabeçalhos para a requisição HTTP
     */
    private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
        // Every call in this class passes null, so headers are always built here with the bearer
        // token. A caller-supplied map would be used without any Authorization header.
        if (headers == null) {
            headers = new TreeMap<String, String>();
            headers.put("Authorization", this.getAuthorization());
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "*/*");
        }

        if (! headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
        }

        // These identification headers are added to every request, replacing any caller values for
        // the same names.
        headers.put("cooperativa", this.cooperativa);
        headers.put("posto", this.posto);
        headers.put("x-api-key", this.xApiKey);
        headers.put("codigoBeneficiario", this.codigoBeneficiario);

        return headers;
    }

    /**
     * Serializes the body with JsonUtils.toJson; a null map gives a null body, as used by the GET
     * queries.
     */
    private boolean callSicredi(String recurso, String method, Map<String, String> headers, Map<String, Object> json, Map<String, Object> retorno) {
        return this.callSicredi(recurso, method, headers, json == null ? null : JsonUtils.toJson(json, true), retorno);
    }

    /**
     * Performs the request and fills retorno with request data, parsed reply, SITUACAO_DESCRICAO,
     * ERRO_* and SUCESSO. It never throws: every exception is stored as ERRO_MENSAGEM and the
     * method returns false without setting SUCESSO. A 403 raises L2Exception inside the try, so it
     * ends as ERRO_MENSAGEM "Acesso não autorizado (403).".
     */
    private boolean callSicredi(String recurso, String method, Map<String, String> headers, String json, Map<String, Object> retorno) {
        boolean sucesso = false;
        try {
            headers = setupHeaders(headers);

            if (DEBUG) {
                System.out.println(json);
            }

            // Stamps the library's version and build information into every result.
            retorno.put("API_VERSAO", "3.7.45");
            retorno.put("API_DATA_COMPILACAO", "2026-08-25");
            retorno.put("_REQUISICAO", json);

            String restUrl = this.serverUrl + recurso;

            retorno.put("_REQUISICAO_URL", restUrl);
            // The three-argument form prepends serverUrl again and delegates to httpRequest.
            HttpResponse response = callSicredi(recurso, method, headers, json);
            retorno.put("SERVIDOR_RESPOSTA", response.text);
            retorno.put("HTTP_STATUS_CODE", response.responseCode);

            // The body is parsed into retorno only for 400 and 422 (error text when present) and
            // for any 2xx; other statuses keep just the raw SERVIDOR_RESPOSTA.
            if (response.responseCode == HttpURLConnection.HTTP_BAD_REQUEST
            || response.responseCode == 422) { /* UNPROCESSABLE_ENTITY */
                JsonUtils.jsonToMap(response.textErr == null ? response.text : response.textErr, retorno);
            } else if (response.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new L2Exception("Acesso não autorizado (403).");
            } else if (response.responseCode >= 200 && response.responseCode <= 299) {
                JsonUtils.jsonToMap(response.text, retorno);
            }

            // Success is any 2xx; for 207 it is replaced by the result of checkErros.
            sucesso = response.responseCode >= 200 && response.responseCode <= 299;
            switch (response.responseCode) {
            case HttpURLConnection.HTTP_OK: // 200
            case HttpURLConnection.HTTP_CREATED: // 201
            case HttpURLConnection.HTTP_ACCEPTED: // 202
                dadosBoleto(retorno);

                // Each element of items is mapped like a single boleto, and the same list is
                // exposed under ITENS.
                if (retorno.containsKey("items")) {
                    List<Map<String, Object>> itens = (List<Map<String, Object>>) retorno.get("items");
                    for (Map<String, Object> item : itens) {
                        dadosBoleto(item);
                    }
                    retorno.put("ITENS", itens);
                }

                retorno.put("SITUACAO_DESCRICAO", "OK");
                break;
            case 207: // Multi status Batch
                // seria necessário lidar para cada boleto no resultado...
                sucesso = checkErros(retorno);
                if (sucesso) {
                    retorno.put("SITUACAO_DESCRICAO", "OK");
                } else {
                    retorno.put("SITUACAO_DESCRICAO", "Resposta de erro.");
                }
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST: // 400
                retorno.put("SITUACAO_DESCRICAO", "A requisição é inválida, dados inválidos.");
                break;
            case HttpURLConnection.HTTP_FORBIDDEN: // 403
                retorno.put("SITUACAO_DESCRICAO", "O acesso à API está bloqueado ou o usuário está bloqueado.");
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                retorno.put("SITUACAO_DESCRICAO", "Os dados de acesso (usuário / senha) Não são válidos.");
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
                retorno.put("SITUACAO_DESCRICAO", "Internal Server Error");
                break;
            case 422: /* UNPROCESSABLE_ENTITY */
                retorno.put("SITUACAO_DESCRICAO", "A Requisição é válida, mas os dados passados não são válidos.");
                break;
            case 429: // limits
                retorno.put("SITUACAO_DESCRICAO", "O usuário atingiu o limite de requisições");
                break;
            // Other 2xx codes such as 204 count as OK; anything else, e.g. 404, is reported as
            // "Erro desconhecido: 404".
            default:
                 if (sucesso) {
                    retorno.put("SITUACAO_DESCRICAO", "OK");
                } else {
                    retorno.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + response.responseCode);
                }
                break;
            }

            // Runs for every status, so even a successful reply that carries a message gets
            // ERRO_MENSAGEM.
            checkErros(retorno);

            retorno.put("SUCESSO", sucesso);
        } catch (SSLProtocolException e) {
            String msg = e.getMessage();
            // A handshake-size failure gets a message pointing to the Java SSL setup; other SSL
            // errors keep the exception's own text.
            if (msg != null && msg.contains("size of the handshake")) {
                retorno.put("ERRO_MENSAGEM", "Problema na configuração SSL do Java. " + e.getLocalizedMessage());
            } else {
                retorno.put("ERRO_MENSAGEM", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            retorno.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }

        return sucesso;
    }

    /**
     * Copies each known API field to the library's uppercase key, keeping the original key as
     * well; dates go through getDate and amounts through getDouble, and absent fields add nothing.
     */
    private void dadosBoleto(Map<String, Object> itemBoleto) {
        if (itemBoleto.containsKey("linhaDigitavel")) {
            itemBoleto.put("LINHA_DIGITAVEL", itemBoleto.get("linhaDigitavel"));
        }

        if (itemBoleto.containsKey("codigoBarras")) {
            itemBoleto.put("CODIGO_BARRAS", itemBoleto.get("codigoBarras"));
        }

        if (itemBoleto.containsKey("nossoNumero")) {
            itemBoleto.put("NOSSO_NUMERO", itemBoleto.get("nossoNumero"));
        }

        if (itemBoleto.containsKey("seuNumero")) {
            itemBoleto.put("DOCUMENTO_NUMERO", itemBoleto.get("seuNumero"));
        }

        if (itemBoleto.containsKey("qrCode")) {
            itemBoleto.put("PIX_QRCODE", itemBoleto.get("qrCode"));
        }

        if (itemBoleto.containsKey("txid")) {
            itemBoleto.put("PIX_TXID", itemBoleto.get("txid"));
        }

        if (itemBoleto.containsKey("dataMovimento")) {
            itemBoleto.put("DATA_OCORRENCIA", getDate(itemBoleto, "dataMovimento", null));
        }

        if (itemBoleto.containsKey("dataPagamento")) {
            itemBoleto.put("DATA_PAGAMENTO", getDate(itemBoleto, "dataPagamento", null));
        }

        if (itemBoleto.containsKey("valorLiquidado")) {
            itemBoleto.put("VALOR_RECEBIDO", getDouble(itemBoleto, "valorLiquidado", null));
        }

        if (itemBoleto.containsKey("jurosLiquido")) {
            itemBoleto.put("JUROS_VALOR_LIQUIDO", getDouble(itemBoleto, "jurosLiquido", null));
        }

        if (itemBoleto.containsKey("multaLiquida")) {
            itemBoleto.put("MULTA_ATRASO_VALOR", getDouble(itemBoleto, "multaLiquida", null));
        }

        if (itemBoleto.containsKey("descontoLiquido")) {
            itemBoleto.put("DESCONTO_VALOR", getDouble(itemBoleto, "descontoLiquido", null));
        }
    }


    /**
     * Builds the full URL and sends the request, printing the exchange when DEBUG is on; the
     * response is returned for any status.
     */
    private HttpResponse callSicredi(String recurso, String method, Map<String, String> headers, String json) throws Exception {
        String restUrl = this.serverUrl + recurso;
        if (DEBUG) {
            System.out.println("URL: " + restUrl);
            System.out.println(json);
        }

        HttpResponse response = httpRequest(restUrl, method, headers, json);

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
     * Copia o status e a mensagem da resposta para ERRO_CODIGO e ERRO_MENSAGEM.
     *
     * @return false se ocorrer falha ao ler a resposta
     */
    @SuppressWarnings("unchecked")
    private boolean checkErros(Map<String, Object> result) {
        // The String cast on message throws when the value is not a string; that exception is
        // caught and reported as false.
        try {
            if (result.containsKey("status")) {
                result.put("ERRO_CODIGO", String.valueOf(result.get("status")));
            }

            if (result.containsKey("message")) {
                result.put("ERRO_MENSAGEM", (String) result.get("message"));
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

  /**
   * Returns null when the key is absent, the number's toString for numbers (Integer 42 gives "42")
   * and String.valueOf for anything else.
   */
  private String getStringValue(Map<String, Object> json, String name) {
      Object val = json.get(name);
      if (val == null) {
          return null;
      }
      if (val instanceof Number) {
          return ((Number) json.get(name)).toString();
      }

      return String.valueOf(val);
  }

    @Override
    protected HttpResponse httpRequest(String url, String method, Map<String, String> headers, String body) throws Exception {
        // The body is encoded as UTF-8 bytes; a null body sends none.
        HttpRequest http = new HttpRequest(url, method, headers, body == null ? null : body.getBytes("UTF-8"));

        if (DEBUG) {
            System.out.printf("Sicredi.httpRequest:\n%s,\n", body);
        }

        // The boolean from execute is not used; callers judge the outcome from the status code.
        http.execute();
        return new HttpResponse(http.getStringResponse(), http.getStatus());
    }

    /**
     * On success the PDF bytes go to a temporary file whose path is stored as ARQUIVO_PDF and
     * which is deleted when the JVM exits; on failure the raw reply and its headers are stored
     * instead. The URL, request headers and outcome are recorded in both cases.
     */
    protected boolean httpRequestFile(String url, Map<String, String> headers, Map<String, Object> ret) throws Exception {
        HttpRequest http = new HttpRequest(url, "GET", headers);
        boolean sucesso = http.execute();
        if (sucesso) {
            File tmpFile = File.createTempFile("boleto_sicredi_", ".pdf");

            byte[] response = http.getResponse();

            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                out.write(response);
            }

            ret.put("ARQUIVO_PDF", tmpFile.getAbsolutePath());
            tmpFile.deleteOnExit();
        } else {
            ret.put("P_RESPOSTA_PDF", http.getResponse());
            ret.put("P_RESPOSTA_PDF_CABECALHOS", http.getResponseHeaders());
        }
        ret.put("P_REQUISICAO_PDF_CABECALHOS", headers);
        ret.put("P_REQUISICAO_PDF_URL", url);
        ret.put("P_REQUISICAO_PDF_SUCESSO", sucesso);

        return sucesso;
    }

    @Override
    protected String getTipoEspecie(String especie) {
        if (StrUtils.isNullOrEmpty(especie)) {
            return "OUTROS";
        }

        if ("DMI".equalsIgnoreCase(especie) || "DM".equalsIgnoreCase(especie)) {
            return "DUPLICATA_MERCANTIL_INDICACAO";
        }

        if ("DR".equalsIgnoreCase(especie)) {
            return "DUPLICATA_RURAL";
        }

        if ("NP".equalsIgnoreCase(especie)) {
            return "NOTA_PROMISSORIA";
        }

        if ("NPR".equalsIgnoreCase(especie)) {
            return "NOTA_PROMISSORIA_RURAL";
        }

        if ("NS".equalsIgnoreCase(especie)) {
            return "NOTA_SEGUROS";
        }

        if ("REC".equalsIgnoreCase(especie)) {
            return "RECIBO";
        }

        if ("LC".equalsIgnoreCase(especie)) {
            return "LETRA_CAMBIO";
        }

        if ("ND".equalsIgnoreCase(especie)) {
            return "NOTA_DEBITO";
        }

        if ("DSI".equalsIgnoreCase(especie)) {
            return "DUPLICATA_SERVICO_INDICACAO";
        }

        if ("BDP".equalsIgnoreCase(especie)) {
            return "BOLETO_PROPOSTA";
        }

        if ("CC".equalsIgnoreCase(especie)) {
            return "CARTAO_CREDITO";
        }

        return especie;
    }

    /**
     * While _isTrial holds its initial true value the result is Authorization.hasAuth's answer;
     * otherwise it is true.
     */
    private boolean isTrial() {
        if (this._isTrial) {
            return Authorization.hasAuth("BOLETO-ONLINE", "SICREDI", "2026-08-25");
        }

        return true;
    }

    /**
     * Null until the first token renewal; afterwards it holds the latest token request's body,
     * URL, headers, status and response.
     */
    public Map<String, Object> getAuth() {
        return this.auth;
    }
}
