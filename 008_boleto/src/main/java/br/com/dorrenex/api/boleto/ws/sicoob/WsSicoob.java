/*
 * Base for the Sicoob boleto web-service clients: a static factory picks a versioned subclass, and
 * init stores the flow executor, the client id, the contract number and the environment flag that
 * every later call reads. Each request goes through callSicoob. It builds the full URL for
 * production or sandbox and adds a bearer header from getAuthorization, which asks the subclass's
 * refreshAccessToken for a new token when the cached one is missing or expired. It then sends the
 * request through httpRequest and merges the JSON reply, status and a Portuguese description into
 * the caller's result map. mapearBoleto then flattens a registration reply into fixed keys and
 * writes any embedded PDF to a temporary file. init must run before any call, because producao and
 * client_id are only set there.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLProtocolException;

/**
 * Subclasses supply refreshAccessToken and record the token they obtain through setAccessToken and
 * setAccessTokenExpiresDate, which getAuthorization then reuses until expiry.
 */
public abstract class WsSicoob extends WsBase implements BancoWS {

    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, for subclasses that compute
     * dates.
     */
    protected static final long DIA = (24L * 60L * 60L * 1000L);

    private static final String PARAM_CLIENT_ID = "CLIENT_ID";
    public static final String PARAM_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String PARAM_EXPIRES_AT = "EXPIRES_AT";
    protected static final String URL_PRODUCAO = "https://api.sicoob.com.br/";
    protected static final String URL_HOMOLOGACAO = "https://sandbox.sicoob.com.br/";
    private static final String PARAM_CARTEIRA_CONVENIO = "CARTEIRA_CONVENIO";
    private boolean producao;
    /**
     * Starts true so that the first isTrial call queries Authorization.
     */
    private boolean _isTrial = true;

    protected String client_id;
    private String access_token;
    /**
     * Starts at the epoch, so isAccessTokenValid is false until a subclass stores a real expiry.
     */
    private Date accessTokenExpiresDate = new Date(0);
    private String numeroContrato;

    /**
     * Kept for subclasses; nothing in this class calls it.
     */
    protected FlowExecutor flowExecutor;

    /**
     * The "versao" value is turned into text and lower-cased, so "V1" and "v1" both select
     * WsSicoobV1. A missing key, a null args map, a null value (which becomes "null") or any other
     * text falls through to WsSicoobV2.
     */
    public static BancoWS get(Map<String, Object> args) {
        if (args != null) {
            if (args.containsKey("versao")) {
                String v = String.valueOf(args.get("versao")).toLowerCase();
                if ("v1".equals(v)) {
                    return new WsSicoobV1();
                } else if ("v3".equals(v)) {
                    return new WsSicoobV3();
                }
            }
        }
        return new WsSicoobV2();
    }

    /**
     * Passes the bank code 756 and the display name to WsBase.
     */
    public WsSicoob() {
        // código banco sicoob.
        super("756", "Sicoob");
    }

    @Override
    public void init(boolean producao, Map<String, Object> params, FlowExecutor flowExecutor) throws Exception {
        this.flowExecutor = flowExecutor;

        // In test mode hasAuth is called and its result ignored. In production checkAuth runs only
        // when isTrial returns false.
        if (!producao) Authorization.hasAuth("BOLETO-ONLINE", "SICOOB", "2025-07-11");
        else if (producao && !this.isTrial()) Authorization.checkAuth("BOLETO-ONLINE", "SICOOB", VersionInfo.BUILD_DATE, "A vers\u00ef\u00bf\u00bdo de demonstra\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo n\u00ef\u00bf\u00bdo pode ser utilizada no ambiente de produ\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo. v3.6.15 (2025-07-11)");

        // client_id
        this.client_id = this.getStringObg(params, PARAM_CLIENT_ID, "Informe o 'CLIENT_ID' fornecido pelo Sicoob.");

        // carteira / convênio
        this.numeroContrato = this.getStringObg(params, PARAM_CARTEIRA_CONVENIO, "Informe o par\u00ef\u00bf\u00bdmetro \"" + PARAM_CARTEIRA_CONVENIO + "\".").trim();

        this.producao = producao;
    }

    /**
     * Snapshot of the credentials in a TreeMap, so the keys come out sorted as ACCESS_TOKEN,
     * CLIENT_ID, EXPIRES_AT; the token may be null before the first refresh.
     */
    protected Map<String,Object> getData() {
        Map<String, Object> params = new TreeMap<>();
        params.put(PARAM_CLIENT_ID, this.client_id);
        params.put(PARAM_ACCESS_TOKEN, access_token);
        params.put(PARAM_EXPIRES_AT, accessTokenExpiresDate);
        return params;
    }

    protected void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    protected void setAccessTokenExpiresDate(Date dt) {
        this.accessTokenExpiresDate = dt;
    }

    @Override
    public Object processReply(Object obj) throws Exception {
        return null;
    }

    /**
     * Only a null map gets a bearer authorization, which may trigger a token refresh here and
     * throw. A caller-supplied map must already carry its own authorization and is changed in
     * place. The key check is case-sensitive in a TreeMap, so a map built here ends up with both
     * "content-type" and "Content-Type".
     */
    protected Map<String, String> setupHeaders(Map<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new TreeMap<>();
            headers.put("authorization", this.getAuthorization());
            headers.put("content-type", "application/json");
        }
        if (!headers.containsKey("Content-Type")) headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Serialises the list to JSON; a null list is sent as a null body.
     */
    protected boolean callSicoob(final String url, String method, Map<String, String> headers, List<Map<String, Object>> reqs, Map<String, Object> result) {
        return this.callSicoob(url, method, headers, reqs == null ? null : JsonUtils.toJson(reqs), result);
    }

    /**
     * Returns true only for a 2xx status, and for 207 only when checkErros finds no error. Every
     * exception is caught, printed and stored in ERRO_MENSAGEM with false returned, so callers
     * must read the result map rather than expect a throw.
     */
    protected boolean callSicoob(final String url, String method, Map<String, String> headers, String body, Map<String, Object> result) {
        boolean ret = false;
        try {
            headers = this.setupHeaders(headers);

            if (DEBUG) System.out.println(body);

            // API_VERSAO
            result.put("API_VERSAO", "3.6.15");
            result.put("API_DATA_COMPILACAO", "2025-07-11");
            // The body and URL are recorded under both key pairs before the request, so they
            // remain in the result even if the call fails. The URL here is the relative path, not
            // the full address.
            result.put("_REQUISICAO", body);
            result.put("_REQUISICAO_URL", url);
            result.put("HTTP_REQUISICAO", body);
            result.put("HTTP_URL", url);

            HttpResponse res = this.callSicoob(url, method, headers, body);
            // The raw reply text is stored before any parsing, so it stays available when the JSON
            // cannot be read.
            result.put("SERVIDOR_RESPOSTA", res.text);
            result.put("HTTP_RESPOSTA", res.text);
            result.put("HTTP_STATUS_CODE", res.responseCode);

            // Only 400 and 422 have their error-stream body parsed into the result, and only 2xx
            // has its normal body parsed. Other statuses keep just the raw text. A 403 throws and
            // leaves through the generic catch with its message in ERRO_MENSAGEM and no SUCESSO
            // key.
            if (res.responseCode == 400 || res.responseCode == 422) {
                JsonUtils.jsonToMap(res.textErr, result);
            } else if (res.responseCode == 403) {
                throw new L2Exception("Acesso n\u00ef\u00bf\u00bdo autorizado (403).");
            } else {
                if (res.responseCode >= 200 && res.responseCode <= 299) {
                    JsonUtils.jsonToMap(res.text, result);
                }
            }

            // Example: 204 gives true and falls to the default branch as "OK"; 404 gives false and
            // becomes "Erro desconhecido: 404"; 207 starts true but is decided again below.
            ret = res.responseCode >= 200 && res.responseCode <= 299;

            switch (res.responseCode) {
                case 207: // Multi-Status - Retorno de mais de um recurso (ex: inclusão em lote)
                    // A 207 can carry rejected items inside a 2xx reply, so success depends on
                    // checkErros finding none.
                    ret = !this.checkErros(result);
                    if (ret) result.put("SITUACAO_DESCRICAO", "OK");
                    else result.put("SITUACAO_DESCRICAO", "Resposta de erro.");
                    break;
                case 400: // Bad Request - A requisição é inválida, dados inválidos
                    result.put("SITUACAO_DESCRICAO", "A requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd inv\u00ef\u00bf\u00bdlida, dados inv\u00ef\u00bf\u00bdlidos.");
                    break;
                case 401: // Unauthorized - O usuário e senha ou token de acesso são inválidos
                    result.put("SITUACAO_DESCRICAO", "O usu\u00ef\u00bf\u00bdrio e senha ou token de acesso s\u00ef\u00bf\u00bdo inv\u00ef\u00bf\u00bdlidos.");
                    break;
                case 403: // Forbidden - O acesso à API está bloqueado ou o usuário está bloqueado
                    result.put("SITUACAO_DESCRICAO", "O acesso \u00ef\u00bf\u00bd API est\u00ef\u00bf\u00bd bloqueado ou o usu\u00ef\u00bf\u00bdrio est\u00ef\u00bf\u00bd bloqueado.");
                    break;
                case 422: // Unprocessable Entity - A Requisição é válida, mas os dados passados não são válidos
                    result.put("SITUACAO_DESCRICAO", "A Requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd v\u00ef\u00bf\u00bdlida, mas os dados passados n\u00ef\u00bf\u00bdo s\u00ef\u00bf\u00bdo v\u00ef\u00bf\u00bdlidos.");
                    break;
                case 429: // Too Many Requests - O usuário atingiu o limite de requisições
                    result.put("SITUACAO_DESCRICAO", "O usu\u00ef\u00bf\u00bdrio atingiu o limite de requisi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdes");
                    break;
                case 500: // Internal Server Error
                    result.put("SITUACAO_DESCRICAO", "Internal Server Error");
                    break;
                default:
                    if (ret) result.put("SITUACAO_DESCRICAO", "OK");
                    else result.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + res.responseCode);
                    break;
            }
            result.put("SUCESSO", ret);

            result.put("SUCESSO", ret);
        } catch (javax.net.ssl.SSLProtocolException e) {
            String erro = e.getMessage();
            // A message mentioning the handshake size gets a prefix pointing at the Java SSL
            // configuration; other SSL errors are printed and stored as they are.
            if (erro != null && erro.contains("size of the handshake")) {
                result.put("ERRO_MENSAGEM", "Problema na configura\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo SSL do Java. " + e.getLocalizedMessage());
            } else {
                e.printStackTrace();
                result.put("ERRO_MENSAGEM", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }
        return ret;
    }

    /**
     * Checks three reply shapes in order and returns true once it has written ERRO_CODIGO and
     * ERRO_MENSAGEM. A "resultado" list with exactly one item whose status code is "200" or "201"
     * returns false at once. A list of any other size skips to the later checks. Any exception,
     * such as a cast failing on an unexpected shape, is printed and gives false.
     */
    private boolean checkErros(Map<String, Object> result) {
        try {
            // Resposta que vem da API de registro de boletos.
            if (result.containsKey("resultado")) {
                Object obj = result.get("resultado");
                if (obj != null && (obj instanceof List)) {
                    List itens = (List) obj;
                    if (itens.size() == 1) {
                        Map<String, Object> item = (Map<String, Object>) itens.get(0);
                        if (item.containsKey("status")) {
                            Map<String, Object> status = (Map) item.get("status");
                            if (status.containsKey("codigo") && status.containsKey("mensagem")) {
                                String codigo = String.valueOf(status.get("codigo"));
                                if (!"200".equals(codigo) && !"201".equals(codigo)) {
                                    String mensagem = String.valueOf(status.get("mensagem"));
                                    result.put("ERRO_CODIGO", codigo);
                                    result.put("ERRO_MENSAGEM", mensagem);
                                    return true;
                                }
                                return false;
                            }
                        }
                    }
                }
            }

            // Resposta da API de status de boleto para 207: múltiplos resultados.
            if (result.containsKey("mensagens")) {
                // Any "mensagens" key counts as an error. With one entry its code and text are
                // used. With several, the texts are joined into one message and the code of the
                // last entry is kept. An empty list still returns true, with both values null.
                List itens = (List) result.get("mensagens");
                String mensagem = null;
                String codigo = null;
                if (itens.size() == 1) {
                    Map<String, Object> item = (Map<String, Object>) itens.get(0);
                    mensagem = String.valueOf(item.get("mensagem"));
                    codigo = String.valueOf(item.get("codigo"));
                } else if (itens.size() > 1){
                    StringBuilder msgs = new StringBuilder();
                    msgs.append("O Sicoob rejeitou a solicita\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo. Retornando a(s) seguinte(s) mensagem(ns):\n");

                    for (Map<String, Object> item : (List<Map<String, Object>>) itens) {
                        mensagem = String.valueOf(item.get("mensagem"));
                        codigo = String.valueOf(item.get("codigo"));
                        msgs.append(" * ").append(codigo).append(" - ").append(mensagem).append(";\n");
                    }

                    mensagem = msgs.toString();
                }


                result.put("ERRO_CODIGO", codigo);
                result.put("ERRO_MENSAGEM", mensagem);
                return true;
            }

            // A top-level codigo plus mensagem is an error. When a "campos" list exists, each
            // entry adds a numbered line to ERRO_MENSAGEM_COMPLETA: two entries give "1 - Campo:
            // ..." and "2 - Campo: ...". Without it, a single sentence quoting the message is
            // stored.
            if (result.containsKey("codigo") && result.containsKey("mensagem")) {
                String codigo = this.getStringValue(result, "codigo");
                result.put("ERRO_CODIGO", codigo);
                String mensagem = (String) result.get("mensagem");
                result.put("ERRO_MENSAGEM", mensagem);

                StringBuilder sb = new StringBuilder();
                List campos = (List) result.get("campos");
                if (campos != null) {
                    sb.append("O banco rejeitou a solicita\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo devido a '").append(mensagem).append("'. Retornando as seguintes cr\u00ef\u00bf\u00bdticas:\n");
                    int i = 0;
                    for (Map m : (List<Map>) campos) {
                        String campo = (String) m.get("campo");
                        String crit = this.getStringValue(m, "mensagem");
                        String vlr = this.getStringValue(m, "valor");
                        i++;
                        sb.append(i)
                                .append(" - Campo: '")
                                .append(campo)
                                .append("', Cr\u00ef\u00bf\u00bdtica '")
                                .append(crit)
                                .append("', valor '")
                                .append(vlr)
                                .append("'.\n");
                    }
                } else {
                    sb.append("O banco rejeitou a solicita\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo devido a '").append(mensagem).append("'.");
                }
                result.put("ERRO_MENSAGEM_COMPLETA", sb.toString());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null for a missing or null value instead of the text "null". Numbers use toString,
     * so an Integer 200 gives "200".
     */
    private String getStringValue(Map<String, Object> m, String prop){
        Object v = m.get(prop);
        if (v == null) return null;
        if (v instanceof Number) {
            return ((Number) m.get(prop)).toString();
        }
        return String.valueOf(v);
    }

    /**
     * The argument is a path appended to the production or sandbox base chosen by the producao
     * flag from init. The response comes back whatever its status, and only transport errors from
     * httpRequest propagate.
     */
    protected HttpResponse callSicoob(final String url, String method, Map<String, String> headers, String body) throws Exception {
        String bancoUrl = (this.producao ? URL_PRODUCAO : URL_HOMOLOGACAO) + url;

        if (DEBUG) {
            System.out.println("URL: " + bancoUrl);
            System.out.println(body);
        }

        HttpResponse res = this.httpRequest(bancoUrl, method, headers, body);


        if (DEBUG) {
            System.out.println("HTTP STATUS CODE: " + res.responseCode);
            System.out.println("HTTP CHARSET: " + res.charset);
            System.out.println("HTTP TEXT:\n" + res.text);
            System.out.println("HTTP ERRO:\n" + res.textErr);
            System.out.println("HTTP TEXT: **FIM**");
        }

        return res;
    }

    /**
     * Refreshes only when the token is missing or past its expiry. A refresh that returns false
     * becomes an L2Exception, which callSicoob catches and records.
     */
    protected String getAuthorization() throws Exception {
        // Se o access_token não está mais disponível, tentar uma atualização junto do banco.
        if (!this.isAccessTokenValid()) {
            if (!this.refreshAccessToken()) {
                throw new L2Exception("Falha na autentica\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo junto ao banco Sicoob. Verifique os dados de acesso.");
            }
        }

        return "Bearer " + access_token;
    }

    /**
     * Must obtain a token and store it and its expiry through the setters; otherwise
     * getAuthorization keeps refreshing on every call.
     */
    protected abstract boolean refreshAccessToken() throws Exception;

    /*
     * Retorna verdadeiro se o TOKEN atual existe e ainda não expirou.
     * @return boolean
     */
    private boolean isAccessTokenValid() {
        // The expiry must be strictly after the current time; a token that expires right now
        // counts as invalid.
        return access_token != null && accessTokenExpiresDate.after(new Date());
    }

    /**
     * Once hasAuth returns true the flag stays false and hasAuth is not called again; while it is
     * true, each call queries again.
     */
    private boolean isTrial() {
        if (_isTrial) {
            _isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "SICOOB", "2025-07-11");
        }
        return _isTrial;
    }

    /*
     * Formata a data recebida em texto.
     */
    protected String formatDate(Date date) {
        // Local date-time pattern without zone, followed by whatever DateUtils.getTimeZone
        // returns.
        return DateUtils.format(date, "yyyy-MM-dd'T'HH:mm:ss") + DateUtils.getTimeZone();
    }

    /**
     * Maps the species name to its short code, ignoring case. Null or empty gives null, and any
     * name not listed gives "OU".
     */
    protected String getEspecie(String especieL2) {
        if (StrUtils.isNullOrEmpty(especieL2)) return null;

        if ("Cheque".equalsIgnoreCase(especieL2)) {
            return "CH";
        } else if ("Duplicata Mercantil".equalsIgnoreCase(especieL2)) {
            return "DM";
        } else if ("Duplicata Mercantil Indica\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo".equalsIgnoreCase(especieL2)) {
            return "DMI";
        } else if ("Recibo".equalsIgnoreCase(especieL2)) {
            return "RC";
        } else if ("Nota Fiscal".equalsIgnoreCase(especieL2)) {
            return "NF";
        }

        return "OU";
    }

    @Override
    protected String getMoeda(Map<String, Object> args, String prop, Double def) {
        String texto = super.getMoeda(args, prop, def);
        // Turns a grouped decimal with a comma into plain dot form. If the parent returns
        // "1.234,56", removing dots gives "1234,56" and then "1234.56".
        return texto.replace(".", "").replaceAll(",", ".");
    }
    /*
     * Após receber uma resposta da API para uma requisição de registro de boleto, trabalha a resposta e prepara para devolver em um formato mais fácil de ser utilizado.
     *
     * Para cada boleto encontrado, salva dados relevantes e recolhe o PDF, salvando em um arquivo temporário cujo caminho fica em ARQUIVO_PDF do boleto.
     */
    protected static void mapearBoleto(Map<String, Object> result) {
        // "resultado" may be a map or a list. An empty list does nothing and a single-element list
        // uses that element. With several elements each one is mapped into its own map, so the
        // top-level result gets no flat keys.
        try {
            Object obj = result.get("resultado");
            if (obj == null) return;

            Map<String, Object> boletoResult = null;
            if (obj instanceof Map) {
                boletoResult = (Map) obj;
            } else if (obj instanceof List) {
                List lst = (List) obj;
                if (lst.size() == 0) return;
                if (lst.size() == 1) {
                    boletoResult = (Map) lst.get(0);
                } else {
                    for (Map<String, Object> m : (List<Map<String, Object>>) lst) {
                        mapearBoleto(m);
                    }
                }
            }
            if (boletoResult == null) return;

            Map<String, Object> boleto = null;
            // The fields are taken either from a nested "boleto" map or from the item itself when
            // it already holds codigoBarras.
            if (boletoResult.containsKey("boleto")) {
                boleto = (Map) boletoResult.get("boleto");
            } else if (boletoResult.containsKey("codigoBarras")) {
                boleto = boletoResult;
            }

            if (boleto != null) {
                result.put("NOSSO_NUMERO", boleto.get("nossoNumero"));
                result.put("DOCUMENTO_NUMERO", boleto.get("seuNumero"));
                result.put("CODIGO_BARRAS", boleto.get("codigoBarras"));
                result.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));
                result.put("VALOR_BOLETO", boleto.get("valor"));
                result.put("DATA_VENCIMENTO", boleto.get("dataVencimento"));
                // The three known states are normalised to upper case. Any other value is copied
                // as it is, and a missing one becomes the text "null".
                String situacao = String.valueOf(boleto.get("situacaoBoleto"));
                if ("Em Aberto".equalsIgnoreCase(situacao)) {
                    result.put("BOLETO_SITUACAO", "EM ABERTO");
                } else if ("Baixado".equalsIgnoreCase(situacao)) {
                    result.put("BOLETO_SITUACAO", "BAIXADO");
                } else if ("Liquidado".equalsIgnoreCase(situacao)) {
                    result.put("BOLETO_SITUACAO", "LIQUIDADO");
                } else {
                    result.put("BOLETO_SITUACAO", situacao);
                }

                if (boleto.containsKey("pdfBoleto")) {
                    try {
                        // The decoded PDF goes to a temporary file that is removed when the JVM
                        // exits. Its path is stored in the boleto map, which is the nested map
                        // when one exists, not in result. Decode or write failures are only
                        // printed.
                        byte[] bs = Base64.decode((String) boleto.get("pdfBoleto"));
                        if (bs != null) {
                            // Mover para o arquivo temporário.
                            File f = FileUtils.getTempFile(null, "sicoob_boleto_", ".pdf");
                            try (FileOutputStream out = new FileOutputStream(f)) {
                                out.write(bs);
                            }
                            f.deleteOnExit();

                            boleto.put("ARQUIVO_PDF", f.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere else in the mapping is stored as ERRO_MENSAGEM and printed; it is
            // not rethrown.
            result.put("ERRO_MENSAGEM", e.getMessage());
            e.printStackTrace();
        }
    }

    protected boolean getProducao() {
        return this.producao;
    }

    public String getNumeroContrato() {
        return numeroContrato;
    }

    /**
     * A missing key yields def and a present non-number throws L2Exception. A present null returns
     * def without rounding. Other values are rounded to two places with HALF_DOWN on the exact
     * binary value of the double: 10.005 is stored as 10.00499999..., so it becomes 10.0.
     */
    protected Double getDecimal(Map<String, Object> args, String prop, Double def) throws L2Exception {
        Double ret;
        if (args.containsKey(prop)) {
            Object obj = args.get(prop);
            if (obj == null) return def;
            if (!(obj instanceof Number)) {
                throw new L2Exception("O item '" + prop + "' n\u00ef\u00bf\u00bdo foi passado como n\u00ef\u00bf\u00bdmero. (" + obj.getClass().getSimpleName()+").");
            }
            ret = ((Number)obj).doubleValue();
        } else {
            ret = def;
        }

        BigDecimal d = new BigDecimal(ret);
        d = d.setScale(2, BigDecimal.ROUND_HALF_DOWN);
        return d.doubleValue();
    }
}
