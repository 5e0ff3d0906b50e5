/*
 * Connects the program's generic bank-slip operations to one bank's JSON API, sending every
 * request through the SSL socket factory of a client certificate. init must run first: it sets the
 * credentials, base address, certificate and PIX default that all later calls read. Issue, cancel
 * and query build a request map or JSON text and pass it to callBancoCora. That method adds a
 * bearer token cached by getAuthorization and refreshAccessToken, sends the request, parses the
 * reply into the caller's result map and sets SUCESSO, SITUACAO_DESCRICAO and error keys. The
 * two-argument dadosBoleto then copies the bank's field names onto the program's uppercase keys,
 * maps the status and can download the PDF. The token, its expiry and the trial flag are instance
 * state shared by every call.
 */
package br.com.dorrenex.api.boleto.ws.cora;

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
 * Registered with WsBase under the numeric code and the name that isCompatible also accepts; a new
 * instance has no certificate or base address until init runs.
 */
public class WsCora extends WsBase implements BancoWS {

    /**
     * Set only by init and read by every request, including token and PDF calls, so no network
     * call can work before init.
     */
    private X509Cert cert;
    /**
     * Bearer token cached across calls; null until the first refresh that returns an access_token.
     */
    private String   access_token;
    /**
     * Starts at the epoch so the first isAccessTokenValid check is false; after a refresh it holds
     * the server's expiry minus 5 seconds.
     */
    private Date     accessTokenExpiresDate = new Date(0);

    private String client_id;
    private String client_secret;

    /**
     * Starts true and can only become false: isTrial repeats the authorization check only while
     * the flag is still true.
     */
    private boolean _isTrial = true;

    /**
     * Used when init gets producao false; endpoint paths and /token are appended to it directly.
     */
    private static final String URL_HOMOLOGACAO = "https://matls-clients.api.stage.cora.com.br";
    private static final String URL_PRODUCAO    = "https://matls-clients.api.cora.com.br";

    /**
     * Base address set in init from producao; every endpoint path must start with a slash because
     * it is concatenated as is.
     */
    private String serverUrl;
    private String scope;

    /**
     * Record of the latest token request (URL, body, headers, success, reply, status), exposed
     * through getAuth and replaced on each refresh.
     */
    private Map<String, Object> auth;

    private String xContaCorrente;

    /**
     * Instance default for the per-call BOLETO_GERAR_PIX key; init sets it to true when the bank
     * data has no such key.
     */
    private boolean gerarPix; // Gera PIX

    /**
     * Case-insensitive match on either the name or the numeric code given to the super
     * constructor; a null identifier gives false, since equalsIgnoreCase on a literal returns
     * false for null.
     */
    public static boolean isCompatible(String identificador)
    {
        return "Cora".equalsIgnoreCase(identificador) || "077".equalsIgnoreCase(identificador);
    }

    public WsCora()
    {
        super("077", "Cora");
    }

    @Override
    public void init(boolean producao, Map<String, Object> dadosBanco, FlowExecutor executor) throws L2Exception
    {
        // Reads the trial state once at start-up; isTrial may clear it here if the authorization
        // check succeeds.
        this._isTrial   = isTrial();

        this.client_id     = getStringObg2(dadosBanco, "CLIENT_ID"    , null);
        this.client_secret = getStringObg2(dadosBanco, "CLIENT_SECRET", null);

        // ESCOPO gives the first default and SCOPE, when present, overrides it; with neither key
        // the scope is invoice.
        this.scope = getString(dadosBanco, "ESCOPO", "invoice");
        this.scope = getString(dadosBanco, "SCOPE" , this.scope);

        this.serverUrl = producao ? URL_PRODUCAO : URL_HOMOLOGACAO;

        // Certificado e Private Key em PEM
        if (dadosBanco.containsKey("KEY"))
        {
            // The PEM branch is chosen by the presence of KEY alone; CER is read without a check,
            // so it is null when the key is absent.
            String pemPrivateKey = (String) dadosBanco.get("KEY");
            String pemCertificate = (String) dadosBanco.get("CER");

            cert = new X509CertPEM(pemPrivateKey, pemCertificate, null);
        }
        else
        {	// Certificado A1 em PFX
            String certificateA1File;
            String certificateA1passw;

            // Without KEY both the PFX path and its password are required, read through
            // getStringObg2.
            certificateA1File  = getStringObg2(dadosBanco, "CERTIFICADO_PFX", null);
            certificateA1passw = getStringObg2(dadosBanco, "CERTIFICADO_SENHA", null);

            cert = new X509CertA1(certificateA1File, certificateA1passw);
        }

        try
        {
            // Reads the document number from the certificate to prove that the file, format and
            // password load; any exception becomes an L2Exception with a readable message after
            // the stack trace is printed.
            cert.getCPFCNPJ(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new L2Exception("BOLETO CORA: Falha ao tentar ler o certificado. Verifique o formato e a senha do arquivo.");
        }

        // Read after the certificate check, so a certificate error leaves this at its field
        // default.
        this.gerarPix = getBoolean(dadosBanco, "BOLETO_GERAR_PIX", true);
    }

    /**
     * Requests a client-credentials token as a form-encoded POST to serverUrl plus /token, over
     * the certificate's socket factory. Returns true only when the HTTP call succeeds and the JSON
     * reply has access_token; the token and its expiry are then cached. A successful call with
     * non-JSON text or no token returns false, and a failed call rethrows the request's exception
     * if it kept one, else returns false.
     */
    private boolean refreshAccessToken() throws Exception
    {
        Map headers = new LinkedHashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map params = new LinkedHashMap();
        params.put("client_id"  , this.client_id);
        params.put("grant_type", "client_credentials");

        // Request details are stored and the map assigned to auth before execute runs, so getAuth
        // shows the attempt even when execute throws.
        Map map = newResponseMap();

        String urlRequisicao = serverUrl + "/token";
        byte[] arr_params = HttpRequest.wwwFormUrlEncoded(params);
        map.put("REQUISICAO_CONTEUDO", arr_params);
        map.put("REQUISICAO_URL"     , urlRequisicao);
        map.put("P_REQUISICAO_HEADERS", headers);
        this.auth = map;

        HttpRequest request = new HttpRequest(urlRequisicao, "POST", headers, arr_params);
        boolean success = request.execute(cert.getSSLSocketFactory());
        String respWS = request.getStringResponse();

        map.put("SUCESSO", success);
        map.put("SERVIDOR_RESPOSTA", respWS);
        map.put("SERVIDOR_RESPOSTA_CODIGO", request.getStatus());

        if (success)
        {
            Map tmap = new TreeMap();
            if (JsonUtils.jsonToMap(respWS, tmap))
            {
                if (tmap.containsKey("access_token"))
                {
                    this.setAccessToken( (String) tmap.get("access_token"));

                    // Parsed from its string form, so a number or numeric text both work; an
                    // absent expires_in becomes the text null and parseLong throws
                    // NumberFormatException.
                    long expires_in = Long.parseLong(String.valueOf(tmap.get("expires_in")));

                    // Example: expires_in 3600 at time T gives T + 3,600,000 - 5,000 ms, so the
                    // token counts as expired 3595 seconds after the request.
                    long miliisUtlExpires = System.currentTimeMillis() + (expires_in * 1000) - (5 * 1000); // decrementa 5 segundos

                    this.setAccessTokenExpiresDate(new Date(miliisUtlExpires));
                    // Sucesso
                    return true;
                }
            }
        }
        else
        {
            if (DEBUG)
            {
                System.out.println("Banco Cora: Refresh token error: " + respWS);
            }

            // Reached only when execute reported failure; a kept exception is rethrown, so
            // getAuthorization's caller receives it instead of the authentication message.
            if (request.getException() != null)
            {
                throw request.getException();
            }
        }

        return false;
    }

    /**
     * Posts caller-built JSON to the invoices path with a trailing slash and returns the parsed
     * reply with the program's keys added; no trial check runs before the request.
     */
    @Override
    public Map<String, Object> incluirBoleto(String json) throws L2Exception
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The JSON text is sent unchanged as the body. The response map doubles as the input, so
        // the PDF is fetched only if the response itself carries BOLETO_GERAR_PDF.
        callBancoCora("/v2/invoices/", "POST", null, json, map);

        dadosBoleto(map, map); // Corrige os dados de retorno

        return map;
    }

    /**
     * Builds the invoice request from the program's uppercase keys: NOSSO_NUMERO as code, the
     * payer with document and address, one service with the slip amount, due date, optional
     * discount, interest, fine and payment forms. It posts the map and maps the reply with
     * dadosBoleto. The trial limit is checked before any request, so an amount over 10 is refused
     * without calling the bank; a missing VALOR_BOLETO passes that check.
     */
    @Override
    public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception
    {
        // SIMULACAO true is refused before the trial check or any request.
        if (getBoolean(dados, "SIMULACAO", false))
        {
            throw new L2Exception("Esta banco não suporta simulação de emissão de boleto.");
        }

        if (isTrial())
        {
            // chumbado para R$10
            Double valorBoleto = getDouble(dados, "VALOR_BOLETO", null);
            // A null amount passes here; the same limit is checked again on the reply in
            // dadosBoleto.
            if (valorBoleto != null && valorBoleto > 10)
            {
                throw new L2Exception("A vers\ufffdo TRIAL s\ufffd pode gerar boletos de at\ufffd R$ 10,00.");
            }
        }

        Map<String, Object> retorno = new LinkedHashMap<String, Object>();

        Map<String, Object> map;

        map = new LinkedHashMap<String, Object>();

        // A per-call BOLETO_GERAR_PIX overrides the default read in init.
        boolean gerarPix = getBoolean(dados, "BOLETO_GERAR_PIX", this.gerarPix);

        map.put("code", dados.get("NOSSO_NUMERO")); // Código da cobrança, usa o nosso número
        Map<String, Object> pessoa = new LinkedHashMap<String, Object>();
        map.put("customer", pessoa);
        pessoa.put("name" , dados.get("PAGADOR_NOME"));
        pessoa.put("email", dados.get("PAGADOR_EMAIL"));
        Map<String, Object> documento = new LinkedHashMap<String, Object>();
        pessoa.put("document", documento);
        String CNPJCPF = getString(dados, "PAGADOR_DOCUMENTO", "");
        documento.put("identity", CNPJCPF);
        // Typed by the number of digits: 11 digits gives CPF, 14 gives CNPJ. Punctuation is not
        // counted, so it does not change the result.
        documento.put("type", StrUtils.somenteNumeros(CNPJCPF).length() > 11 ? "CNPJ" : "CPF");
        Map<String, Object> address = new LinkedHashMap<String, Object>();
        pessoa.put("address", address);
        address.put("street"   , dados.get("PAGADOR_LOGRADOURO"));
        address.put("number"   , dados.get("PAGADOR_NUMERO"));
        address.put("district" , dados.get("PAGADOR_BAIRRO"));
        address.put("city"     , dados.get("PAGADOR_MUNICIPIO"));
        address.put("state"    , dados.get("PAGADOR_UF"));
        address.put("complement", dados.get("PAGADOR_COMPLEMENTO"));
        address.put("zip_code" , dados.get("PAGADOR_CEP"));

        //--Serviço(s)

        Map<String, Object> service = new LinkedHashMap<String, Object>();
        // services holds a single object, not a list, with fixed name and description text; only
        // amount comes from the input.
        map.put("services", service);
        service.put("name"       , "Nome do servi\ufffdo prestado." ); // Nome do serviço prestado
        service.put("description", "Descri\ufffd\ufffdo do servi\ufffdo prestado. M\ufffdximo de 100 caracteres."  ); // Descrição do serviço prestado
        // addMoeda always writes amount, using the 0 default when VALOR_BOLETO is missing.
        addMoeda(service, "amount"      , dados, "VALOR_BOLETO"    ); // Valor do serviço, em R$, com 2 casas decimais

        //	= Vencimento
        Map<String, Object> vencimento = new LinkedHashMap<String, Object>();
        // yyyy-MM-dd text, or null when DATA_VENCIMENTO is missing or cannot be parsed; the null
        // is still put under due_date.
        map.put("due_date", formatDate(dados, "DATA_VENCIMENTO")); // Data de vencimento

        // Desconto (antecipação)
        if (dados.containsKey("DESCONTO_DATA_LIMITE") && dados.containsKey("DESCONTO_VALOR"))
        {
            // Written only when both source keys exist; value and date can each still be left out,
            // the value when it formats to 0.00 and the date when it cannot be parsed.
            map.put("tipoDesconto", "VALOR"); // Tipo do desconto: VALOR
            addMoedaOpcional(map, "valorDesconto1" , dados, "DESCONTO_VALOR"       ); // Valor em R$ do desconto
            addDataOpcional(map, "dataDesconto1" , dados, "DESCONTO_DATA_LIMITE"   ); // data limite no formato yyyy-mm-dd
        }

        // = Juros
        // Obs: usa o juros por dia ou, se não informado, o juros mensal; só um dos dois é enviado.
        Double jurosDia          = getDouble(dados, "JUROS_VALOR_DIARIO"       , new Double(0)); // Juros por dia
        // Daily interest takes precedence: JUROS_VALOR_DIARIO 0.10 with JUROS_PERCENTUAL_MENSAL 2
        // sends only mora with taxa 0.1 and codigo VALORDIA; the monthly rate is read only when
        // the daily value is zero or negative.
        if (jurosDia > 0)
        {
            Map<String, Object> juros = new LinkedHashMap<String, Object>();
            juros.put("taxa"  , jurosDia); // VALORDIA: valor em R$ (ex.: 0.1 = R$ 0,10)
            juros.put("codigo", "VALORDIA");
            map.put("mora", juros);
        }
        else
        {
            Double jurosMensal       = getDouble(dados, "JUROS_PERCENTUAL_MENSAL"  , new Double(0)); // Utilizado quando não for informado o juros por dia
            if (jurosMensal > 0)
            {
                Map<String, Object> juros = new LinkedHashMap<String, Object>();
                juros.put("taxa"  , jurosMensal); // TAXAMENSAL: percentual ao mês
                juros.put("codigo", "TAXAMENSAL");
                map.put("mora", juros);
            }
        }

        // = Multa
        Double multaPercentual = getDouble(dados, "MULTA_ATRASO_PERCENTUAL", new Double(0)); // Multa por atraso em percentual
        // A fine is sent only for a positive percentage; zero or a missing key sends no multa
        // entry.
        if (multaPercentual > 0)
        {
            Map<String, Object> multa = new LinkedHashMap<String, Object>();
            multa.put("taxa"  , multaPercentual);
            multa.put("codigo", "PERCENTUAL");
            map.put("multa", multa);
        }

        // Formas de pagamento permitidas
        List<String> payment_forms = new ArrayList<String>();
        payment_forms.add("BANK_SLIP");
        // BANK_SLIP is always listed; PIX is added when the per-call or default flag is true.
        if (gerarPix)
        {
            payment_forms.add("PIX");
        }
        map.put("payment_forms", payment_forms);

        // The Map overload serialises the request to JSON; dados rather than the reply goes to
        // dadosBoleto, so the input's BOLETO_GERAR_PDF decides the PDF download.
        callBancoCora("/v2/invoices", "POST", null, map, retorno);

        dadosBoleto(dados, retorno);

        return retorno;
    }

    /**
     * Copies reply fields onto the program's keys in retorno, first from the nested cobranca,
     * boleto and pix objects and then from top-level keys, so a top-level value overwrites a
     * nested one. It then maps situacao, applies the trial cap to the returned amount and, when
     * dados has BOLETO_GERAR_PDF true, downloads the PDF: first by BOLETO_ID on the v3 path, then
     * by NOSSO_NUMERO on the v2 path when BOLETO_ID is empty or the v3 download throws.
     */
    private void dadosBoleto(Map<String, Object> dados, Map<String, Object> retorno) throws L2Exception
    {
        if (retorno.containsKey("cobranca"))
        {
            // A cobranca key with a null value is skipped by the check below.
            Map<String, Object> vcobranca = (Map<String, Object>) retorno.get("cobranca");
            if (vcobranca != null)
            {
                if (isNotEmpty(vcobranca, "codigoSolicitacao"))
                {
                	retorno.put("BOLETO_ID", vcobranca.get("codigoSolicitacao"));
                }

                if (isNotEmpty(vcobranca, "valorNominal"))
                {
                	retorno.put("VALOR_BOLETO", vcobranca.get("valorNominal"));
                }

                if (isNotEmpty(vcobranca, "dataEmissao"))
                {
                	// DateUtils.getDate turns the bank's text into a Date, so the result keys hold
                	// Date objects rather than strings.
                	retorno.put("DATA_EMISSAO", DateUtils.getDate(vcobranca.get("dataEmissao")));
                }

                if (isNotEmpty(vcobranca, "dataVencimento"))
                {
                	retorno.put("DATA_VENCIMENTO", DateUtils.getDate(vcobranca.get("dataVencimento")));
                }

                if (isNotEmpty(vcobranca, "seuNumero"))
                {
                	retorno.put("DOCUMENTO_NUMERO", vcobranca.get("seuNumero"));
                }

                if (isNotEmpty(vcobranca, "valorTotalRecebimento"))
                {
                	retorno.put("VALOR_RECEBIDO", vcobranca.get("valorTotalRecebimento"));
                }

                // An absent situacao gives null, which matches no branch, so BOLETO_SITUACAO is
                // left as it was.
                String situacao = getString(vcobranca, "situacao", null);
                definirSituacaoCobranca(retorno, situacao);
            }
        }

        if (retorno.containsKey("boleto"))
        {
            Map<String, Object> boleto = (Map<String, Object>) retorno.get("boleto");
            if (isNotEmpty(boleto, "nossoNumero"))
            {
            	retorno.put("NOSSO_NUMERO", boleto.get("nossoNumero"));
            }

            if (isNotEmpty(boleto, "codigoBarras"))
            {
            	retorno.put("CODIGO_BARRAS", boleto.get("codigoBarras"));
            }

            if (isNotEmpty(boleto, "linhaDigitavel"))
            {
            	retorno.put("LINHA_DIGITAVEL", boleto.get("linhaDigitavel"));
            }
        }

        if (retorno.containsKey("pix"))
        {
            Map<String, Object> pix = (Map<String, Object>) retorno.get("pix");
            if (isNotEmpty(pix, "txid"))
            {
            	retorno.put("PIX_TXID", pix.get("txid"));
            }

            if (isNotEmpty(pix, "pixCopiaECola"))
            {
            	retorno.put("PIX_QRCODE", pix.get("pixCopiaECola"));
            }
        }

        // Casos em que o boleto tenha sido emitido corretamente
        if (retorno.containsKey("codigoSolicitacao")) retorno.put("BOLETO_ID"       , retorno.get("codigoSolicitacao"));
        // These flat-reply copies run after the nested ones, so they overwrite any value taken
        // from cobranca, boleto or pix above.
        if (retorno.containsKey("nossoNumero"       )) retorno.put("NOSSO_NUMERO"   , retorno.get("nossoNumero"     ));
        if (retorno.containsKey("seuNumero"         )) retorno.put("DOCUMENTO_NUMERO", retorno.get("seuNumero"       ));
        if (retorno.containsKey("codigoBarras"      )) retorno.put("CODIGO_BARRAS"  , retorno.get("codigoBarras"     ));
        if (retorno.containsKey("linhaDigitavel"    )) retorno.put("LINHA_DIGITAVEL", retorno.get("linhaDigitavel"   ));
        if (retorno.containsKey("valorNominal"      )) retorno.put("VALOR_BOLETO"   , retorno.get("valorNominal"     ));
        if (retorno.containsKey("dataEmissao"       )) retorno.put("DATA_EMISSAO"   , DateUtils.getDate(retorno.get("dataEmissao"   )));
        if (retorno.containsKey("dataVencimento"    )) retorno.put("DATA_VENCIMENTO", DateUtils.getDate(retorno.get("dataVencimento")));

        // Checked again at top level; a recognised value here replaces the status derived from
        // cobranca.
        if (retorno.containsKey("situacao"))
        {
            String situacao = getString(retorno, "situacao", null);
            definirSituacaoCobranca(retorno, situacao);
        }

        if (isTrial())
        {
            // chumbado para R$10
            Double valorBoleto = getDouble(retorno, "VALOR_BOLETO", null);
            // Repeats the trial limit on the amount the bank returned, so it also applies to
            // raw-JSON issues and queries; it throws after the bank call has already completed.
            if (valorBoleto != null && valorBoleto > 10)
            {
                throw new L2Exception("A vers\ufffdo TRIAL s\ufffd pode processar boletos de at\ufffd R$ 10,00.");
            }
        }

        // Obter PDF do boleto
        if (getBoolean(dados, "BOLETO_GERAR_PDF", false))
        {
            // Taken from the reply's codigoSolicitacao copied above, not from dados.
            String BOLETO_ID = getString(retorno, "BOLETO_ID", null);

            if (!StrUtils.isNullOrEmpty(BOLETO_ID))
            {
                // ** API v3
                String urlgetpdf = String.format("%s/cobranca/v3/cobrancas/%s/pdf", this.serverUrl, BOLETO_ID);
                try
                {
                    // The method returns after this call whatever its boolean result; only an
                    // exception, printed below, lets the v2 attempt run.
                    httpRequestFile(urlgetpdf, setupHeaders(null), retorno);
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // ** API v2

            String nossoNumero = (String) retorno.get("NOSSO_NUMERO"   ); // Nosso número do boleto
            // Needs NOSSO_NUMERO copied from the reply; when it is empty no PDF is requested and
            // no error is recorded.
            if (!StrUtils.isNullOrEmpty(nossoNumero))
            {
                String urlgetpdf = String.format("%s/cobranca/v2/boletos/%s/pdf", this.serverUrl, nossoNumero);
                try
                {
                    httpRequestFile(urlgetpdf, setupHeaders(null), retorno);
                }
                catch (Exception e)
                {
                    // Download errors are printed and swallowed, so the slip data is still
                    // returned, without ARQUIVO_PDF.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collapses the bank's status codes, compared case-insensitively, into three program values:
     * EMABERTO, VENCIDO, ATRASADO and A_RECEBER give EM ABERTO; BAIXADO, MARCADO_RECEBIDO,
     * EXPIRADO and CANCELADO give BAIXADO; PAGO and RECEBIDO give LIQUIDADO. Example: recebido
     * gives LIQUIDADO. Any other or null status writes nothing, so a value set earlier survives.
     */
    private void definirSituacaoCobranca(Map<String, Object> retorno, String situacao)
    {
        /*
            BAIXADO	Boleto baixado
            EM ABERTO	Boleto em aberto ou a vencer
            LIQUIDADO	Boleto liquidado
         */
        if ("EMABERTO"      .equalsIgnoreCase(situacao) ||
            "VENCIDO"       .equalsIgnoreCase(situacao) ||
            "ATRASADO"      .equalsIgnoreCase(situacao) ||
            "A_RECEBER"     .equalsIgnoreCase(situacao))
        {
        	retorno.put("BOLETO_SITUACAO", "EM ABERTO");
        }
        else if ("BAIXADO"      .equalsIgnoreCase(situacao) ||
        		 "MARCADO_RECEBIDO".equalsIgnoreCase(situacao))
        {
        	retorno.put("BOLETO_SITUACAO", "BAIXADO");
        }
        else if ("PAGO"         .equalsIgnoreCase(situacao) ||
        		 "RECEBIDO"     .equalsIgnoreCase(situacao))
        {
        	retorno.put("BOLETO_SITUACAO", "LIQUIDADO");
        }
        else if ("EXPIRADO"     .equalsIgnoreCase(situacao) ||
        		 "CANCELADO"    .equalsIgnoreCase(situacao))
        {
        	retorno.put("BOLETO_SITUACAO", "BAIXADO");
        }
    }

    private void addInteiroOpcional(Map<String, Object> map, String campoDestino, Map<String, Object> dados, String campoOrigem)
    {
        Object valor = dados.get(campoOrigem);
        if (valor == null)
        {
            return;
        }

        Integer v = null;

        if (valor instanceof String)
        {
            String sv = ((String) valor).trim();
            if (sv.length() == 0)
            {
                return;
            }

            v = Integer.parseInt(sv);
        }
        else if (valor instanceof Number)
        {
            v = ((Number) valor).intValue();
        }

        map.put(campoDestino, v);
    }

    /**
     * Writes the date as yyyy-MM-dd text with zero-padded month and day; a missing or unparsable
     * source leaves the target key absent.
     */
    private void addDataOpcional(Map<String, Object> map, String campoDestino, Map<String, Object> dados, String campoOrigem)
    {
        Date data = getDate(dados, campoOrigem, null);
        if (data == null)
        {
            return;
        }

        map.put(campoDestino, DateUtils.format(data, "yyyy-MM-dd"));
    }

    /**
     * Adiciona o valor com 2 casas decimais
     */
    private void addMoeda(Map<String, Object> map, String campoDestino, Map<String, Object> dados, String campoOrigem)
    {
        // The zero default means the key is always written, even when the source key is missing.
        String valor = getMoeda(dados, campoOrigem, new Double(0));
        map.put(campoDestino, valor);
    }

    /**
     * Skips the key when the formatted value is exactly 0.00, so a missing or zero amount sends
     * nothing.
     */
    private void addMoedaOpcional(Map<String, Object> map, String campoDestino, Map<String, Object> dados, String campoOrigem)
    {
        String valor = getMoeda(dados, campoOrigem, new Double(0));
        if ("0.00".equals(valor))
        {
            return;
        }

        map.put(campoDestino, valor);
    }

    @Override
    protected String getMoeda(Map map, String campo, Double valorPadrao)
    {
        // Given base text such as 1.234,56, removing dots gives 1234,56 and replacing the comma
        // gives 1234.56. The order matters: replacing the comma first would give 1.234.56 and the
        // dot removal would then leave 123456.
        return super.getMoeda(map, campo, valorPadrao).replace(".", "").replaceAll(",", ".");
    }

    /**
     * Returns null instead of throwing for a missing or unparsable value; otherwise yyyy-MM-dd
     * text for the request.
     */
    private Object formatDate(Map<String, Object> dados, String campo)
    {
        Object dvencimento = dados.get(campo);
        if (dvencimento == null)
        {
            return null;
        }
        Date vencimento = DateUtils.getDate(dvencimento);
        if (vencimento == null)
        {
            return null;
        }

        return DateUtils.format(vencimento, "yyyy-MM-dd");
    }

    @Override
    public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception
    {
        // Throws for every input before any request, so callers must cancel and issue a new slip
        // instead.
        throw new L2Exception("Fun\ufffd\ufffdo n\ufffdo dispon\ufffdvel para este banco. Cancele e emita uma nova cobran\ufffda.");
    }

    /**
     * Cancels by BOLETO_ID on the v3 cancel path, or by NOSSO_NUMERO on the v2 path when no
     * BOLETO_ID key exists; with neither key it throws before any request. The v3 branch requires
     * MOTIVO_CANCELAMENTO while the v2 branch defaults it to APEDIDODOCLIENTE. The reply goes into
     * retorno through callBancoCora.
     */
    @Override
    public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception
    {
        Map<String, Object> retorno = new LinkedHashMap<String, Object>();

        Map<String, Object> map;

        // A BOLETO_ID key selects the v3 branch even when NOSSO_NUMERO is also given.
        if (dados.containsKey("BOLETO_ID"))
        {
            String boletoId = getStringObg(dados, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para baixar o boleto.");

            // The single-key body is turned into JSON text and sent through the String overload.
            map = new TreeMap();
            map.put("motivoCancelamento", getStringObg(dados, "MOTIVO_CANCELAMENTO", "Preencha o item 'MOTIVO_CANCELAMENTO' com at\ufffd 50 caracteres para cancelar o boleto."));
            String json = JsonUtils.toJson(map, true);

            callBancoCora(String.format("/cobranca/v3/cobrancas/%s/cancelar",  boletoId), "POST", null, json, retorno);
        }
        else if (dados.containsKey("NOSSO_NUMERO"))
        {
            // ** API v2
            String nossoNumero = getStringObg(dados, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para baixar o boleto."); // Nosso número do boleto a ser cancelado
            // Only digits are kept, so a formatted value such as 12.345-6 becomes 123456 in the
            // path.
            nossoNumero = StrUtils.somenteNumeros(nossoNumero);

            map = new TreeMap();
            // Motivo do cancelamento do boleto. Padrão: APEDIDODOCLIENTE
            map.put("motivoCancelamento", getString(dados, "MOTIVO_CANCELAMENTO", "APEDIDODOCLIENTE"));

            String json = JsonUtils.toJson(map, true);

            callBancoCora(String.format("/cobranca/v2/boletos/%s/cancelar",  nossoNumero), "POST", null, json, retorno);
        }
        else
        {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' do boleto a ser baixado/cancelado.");
        }

        return retorno;
    }

    /**
     * Queries one slip by BOLETO_ID on the v3 path when it is non-empty, otherwise by NOSSO_NUMERO
     * on the v2 path; either way dadosBoleto adds the program's keys, the status, the trial cap
     * and the optional PDF. Unlike baixarBoleto, an empty BOLETO_ID falls through to the
     * NOSSO_NUMERO branch.
     */
    @Override
    public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception
    {
        Map<String, Object> retorno = new LinkedHashMap<String, Object>();

        if (isNotEmpty(dados, "BOLETO_ID"))
        {
            String boletoId = getStringObg(dados, "BOLETO_ID", "Preencha o item 'BOLETO_ID' para consultar o boleto com PIX.");
            // The cast picks the Map overload, which sends no body for the GET; a bare null would
            // match both overloads and not compile.
            callBancoCora(String.format("/cobranca/v3/cobrancas/%s",  boletoId), "GET", null, (Map<String, Object>) null, retorno);

            dadosBoleto(dados, retorno);
        }
        else if (dados.containsKey("NOSSO_NUMERO"))
        {
            // ** API v2
            String nossoNumero = getStringObg(dados, "NOSSO_NUMERO", "Preencha o item 'NOSSO_NUMERO' para consultar o boleto.");
            // Non-digits are stripped before the number is placed in the path.
            nossoNumero = StrUtils.somenteNumeros(nossoNumero);

            callBancoCora(String.format("/cobranca/v2/boletos/%s",  nossoNumero), "GET", null, (Map<String, Object>) null, retorno);

            // Converte os dados do retorno e obtém o PDF, se solicitado
            dadosBoleto(dados, retorno);
        }
        else
        {
            throw new L2Exception("Informe o 'NOSSO_NUMERO' ou 'DATA_OCORRENCIA' para consulta de boleto(s).");
        }

        return retorno;
    }

    /**
     * Returns the Bearer header value, refreshing only when no token is cached or its adjusted
     * expiry has passed. A refresh that returns false becomes an L2Exception; one that throws
     * passes its exception up through setupHeaders to callBancoCora, which records it in
     * ERRO_MENSAGEM.
     */
    private String getAuthorization() throws Exception
    {
        if (!isAccessTokenValid())
        {
            // Tenta atualizar o access token
            if (this.refreshAccessToken())
            {
                return "Bearer " + this.access_token;
            }
            throw new L2Exception("Falha na autentica\ufffd\ufffdo junto ao banco Cora. Verifique os dados de acesso.");
        }
        else
        {
            return "Bearer " + this.access_token;
        }
    }

    private boolean isAccessTokenValid()
    {
        // Compares with the current time on each call; with a null token and the epoch start
        // value, the first call always refreshes.
        return this.access_token != null && this.accessTokenExpiresDate.after(new Date());
    }

    private void setAccessToken(String access_token)
    {
        this.access_token = access_token;
    }

    private void setAccessTokenExpiresDate(Date date)
    {
        this.accessTokenExpiresDate = date;
    }

    /**
     * With null headers it builds the default set, including a fresh Authorization value, so each
     * such call may trigger a token refresh. Caller-supplied headers get no Authorization; only
     * x-conta-corrente, when set, and a default Content-Type are added.
     */
    private Map<String, String> setupHeaders(Map<String, String> headers) throws Exception
    {
        if (headers == null)
        {
            headers = new TreeMap();
            headers.put("Authorization" , getAuthorization());
            headers.put("Content-Type"  , "application/json");
            headers.put("Accept", "*/*");
        }

        if (!StrUtils.isNullOrEmpty(this.xContaCorrente))
        {
            headers.put("x-conta-corrente", this.xContaCorrente);
        }

        if (!headers.containsKey("Content-Type"))
        {
            headers.put("Content-Type", "application/json");
        }

        return headers;
    }

    private boolean callBancoCora(String endPoint, String httpMethod, Map<String, String> headers, Map<String, Object> body, Map<String, Object> bodyRsp)
    {
        // Serialises the map to JSON, or passes null for a bodiless request, and delegates to the
        // String overload.
        String json = body == null ? null : JsonUtils.toJson(body, true);

        return callBancoCora(endPoint, httpMethod, headers, json, bodyRsp);
    }

    /**
     * Echoed into every response map as API_VERSAO and API_DATA_COMPILACAO; API_DATA is also
     * passed to the authorization check in isTrial.
     */
    private static final String API_VERSAO = "3.7.44";
    private static final String API_DATA   = "2026-08-13";

    /**
     * Never throws: every failure ends in a false return with details in bodyRsp. An
     * SSLProtocolException records its message in ERRO_MENSAGEM, with a configuration hint for
     * the handshake-size message.
     */
    private boolean callBancoCora(String endPoint, String httpMethod, Map<String, String> headers, String json, Map<String, Object> bodyRsp)
    {
        // ret stays false unless a 2xx status or a clean 207 is reached, so every exception path
        // returns false.
        boolean ret = false;

        try
        {
        	// Built inside the try so a token failure is caught below and recorded instead of
        	// propagating.
        	headers = setupHeaders(headers);

            if (DEBUG) System.out.println(json);

            // Versão da API
            bodyRsp.put("API_VERSAO"      , API_VERSAO);
            bodyRsp.put("API_DATA_COMPILACAO", API_DATA  );

            // Request text and endpoint path are recorded before sending, so they remain in
            // bodyRsp even when the call throws.
            bodyRsp.put("HTTP_REQUISICAO", json);
            bodyRsp.put("HTTP_URL", endPoint);

            HttpResponse httpResponse = callBancoCora(endPoint, httpMethod, headers, json);

            bodyRsp.put("SERVIDOR_RESPOSTA", httpResponse.text);
            bodyRsp.put("HTTP_STATUS_CODE", httpResponse.responseCode);

            // The error body, or the normal body when there is none, is parsed so fields such as
            // message, title and detail reach checkErros below.
            if (httpResponse.responseCode == 400 ||
                httpResponse.responseCode == 422) // Requisição com dados inválidos
            {
                // Error
                JsonUtils.jsonToMap(httpResponse.textErr == null ? httpResponse.text : httpResponse.textErr, bodyRsp);
            }
            else if (httpResponse.responseCode == 403)
            {
                // Acesso não autorizado (403).
                throw new L2Exception("Acesso n\ufffdo autorizado (403).");
            }
            else if (httpResponse.responseCode >= 200 &&
                     httpResponse.responseCode <= 299    )
            {
                // An empty 2xx body is not parsed; the map then holds only the fields recorded
                // above.
                if (!StrUtils.isNullOrEmpty(httpResponse.text))
                {
                    JsonUtils.jsonToMap(httpResponse.text, bodyRsp);
                }
            }

            // Any 2xx counts as success here; the 207 branch below can still turn it to false.
            ret = httpResponse.responseCode >= 200 && httpResponse.responseCode <= 299;

            switch (httpResponse.responseCode)
            {
                case 200: // OK
                case 201: // Recurso criado com sucesso.
                case 202: // A requisição foi aceita para processamento.

                    // Applies the item-level key copy to the top-level reply, then to each entry
                    // of items; ITENS refers to the same list, now carrying the program's keys.
                    dadosBoleto(bodyRsp);
                    // Corrige os itens de cada cobrança
                    if (bodyRsp.containsKey("items"))
                    {
                        java.util.List<Map<String, Object>> lst = (java.util.List<Map<String, Object>>) bodyRsp.get("items");

                        for (Map<String, Object> item : lst)
                        {
                            dadosBoleto(item);
                        }

                        bodyRsp.put("ITENS", lst);
                    }
                    bodyRsp.put("SITUACAO_DESCRICAO", "OK");
                    break;

                case 207: // Resposta com múltiplos status
                    // For 207, success is decided by checkErros: any message, title or detail in
                    // the reply makes it false.
                    ret = !checkErros(bodyRsp);

                    if (ret)
                        bodyRsp.put("SITUACAO_DESCRICAO", "OK");
                    else
                        bodyRsp.put("SITUACAO_DESCRICAO", "Resposta de erro.");

                    break;
                case 400: // A requisição é inválida, dados inválidos
                	bodyRsp.put("SITUACAO_DESCRICAO", "A requisi\ufffd\ufffdo \ufffd inv\ufffdlida, dados inv\ufffdlidos.");
                    break;
                case 401: // Os dados de acesso (usuário / senha) NÃO são válidos.
                    bodyRsp.put("SITUACAO_DESCRICAO", "Os dados de acesso (usu\ufffdrio / senha) N\ufffdO s\ufffdo v\ufffdlidos.");
                    break;
                case 403:  // O acesso à API está bloqueado ou o usuário está bloqueado.
                    bodyRsp.put("SITUACAO_DESCRICAO", "O acesso \ufffd API est\ufffd bloqueado ou o usu\ufffdrio est\ufffd bloqueado.");
                    break;
                case 422: // A requisição é válida, mas os dados passados não são válidos
                	bodyRsp.put("SITUACAO_DESCRICAO", "A Requisi\ufffd\ufffdo \ufffd v\ufffdlida, mas os dados passados n\ufffdo s\ufffdo v\ufffdlidos.");
                    break;
                case 429: // O usuário atingiu o limite de requisições
                    bodyRsp.put("SITUACAO_DESCRICAO", "O usu\ufffdrio atingiu o limite de requisi\ufffd\ufffdes");
                    break;
                case 500: // Internal Server Error
                    bodyRsp.put("SITUACAO_DESCRICAO", "Internal Server Error");
                    break;

                default:
                    // Reached for other statuses, including 2xx codes without their own case, such
                    // as 204.
                    if (ret)
                    {
                        bodyRsp.put("SITUACAO_DESCRICAO", "OK");
                    }
                    else
                    {
                        bodyRsp.put("SITUACAO_DESCRICAO", "Erro desconhecido: " + httpResponse.responseCode);
                    }
            }

            // Runs for every status that reaches here, so error fields from any reply land in
            // ERRO_CODIGO and ERRO_MENSAGEM; its result is not used.
            checkErros(bodyRsp);

            // Set only when no exception occurred; both catch branches leave SUCESSO absent.
            bodyRsp.put("SUCESSO", ret);
        }
        catch (SSLProtocolException e)
        {
            String msg = e.getMessage();
            // Default message first, replaced below when the text mentions the handshake size.
            bodyRsp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
            if (msg != null)
            {
                if (msg.contains("size of the handshake"))
                {
                    bodyRsp.put("ERRO_MENSAGEM", "Problema na configura\ufffd\ufffdo SSL do Java. " + e.getLocalizedMessage());
                }
            }
        }
        catch (Exception e)
        {
            // Covers the 403 exception thrown above, token failures and I/O errors; the message
            // goes to ERRO_MENSAGEM and the method returns false.
            e.printStackTrace();
            bodyRsp.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }

        return ret;
    }

    // Converte dados básicos de um boleto (itens).
    private void dadosBoleto(Map<String, Object> item)
    {
        // Copies only keys that are present and keeps the bank keys alongside the new ones; dates
        // and amounts go through getDate and getDouble with null defaults, identifiers are copied
        // as is.
        if (item.containsKey("linhaDigitavel")) item.put("LINHA_DIGITAVEL", item.get("linhaDigitavel"));
        if (item.containsKey("codigoBarras"  )) item.put("CODIGO_BARRAS"  , item.get("codigoBarras"  ));
        if (item.containsKey("nossoNumero"   )) item.put("NOSSO_NUMERO"   , item.get("nossoNumero"   ));
        if (item.containsKey("seuNumero"     )) item.put("DOCUMENTO_NUMERO", item.get("seuNumero"     ));

        // qrCode and txid are read as flat keys here, unlike the nested pix object read by the
        // two-argument dadosBoleto.
        if (item.containsKey("qrCode"        )) item.put("PIX_QRCODE"     , item.get("qrCode"        ));
        if (item.containsKey("txid"          )) item.put("PIX_TXID"       , item.get("txid"          ));

        if (item.containsKey("dataMovimento" )) item.put("DATA_OCORRENCIA", getDate(item, "dataMovimento" , null));
        if (item.containsKey("dataPagamento" )) item.put("DATA_PAGAMENTO" , getDate(item, "dataPagamento" , null));
        if (item.containsKey("valorLiquidado")) item.put("VALOR_RECEBIDO" , getDouble(item, "valorLiquidado", null));

        if (item.containsKey("jurosLiquido"  )) item.put("JUROS_VALOR_LIQUIDO" , getDouble(item, "jurosLiquido"  , null));
        if (item.containsKey("multaLiquida"  )) item.put("MULTA_ATRASO_VALOR"   , getDouble(item, "multaLiquida"  , null));
        if (item.containsKey("descontoLiquido")) item.put("DESCONTO_VALOR"      , getDouble(item, "descontoLiquido", null));
    }

    private HttpResponse callBancoCora(String endPoint, String httpMethod, Map<String, String> headers, String json) throws Exception
    {
        // Joins the base address and the path, so every path must start with a slash; the status
        // is not checked here and the raw response is returned.
        String url = serverUrl + endPoint;

        if (DEBUG)
        {
            System.out.println("URL: " + url);
            System.out.println(json);
        }

        HttpResponse httpResponse = httpRequest(url, httpMethod, headers, json);

        if (DEBUG)
        {
            System.out.println("HTTP STATUS CODE: " + httpResponse.responseCode);
            System.out.println("HTTP CHARSET: " + httpResponse.charset);
            System.out.println("HTTP TEXT:\n" +httpResponse.text);
            System.out.println("HTTP ERRO:\n" +httpResponse.textErr);
            System.out.println("HTTP TEXT: **FIM**");
        }

        return httpResponse;
    }

    /**
     * Copies status and message, then title/detail. When both are present the message becomes
     * "title - detail", for example "Invalid - amount", replacing message. Returns true when an
     * error message was found. A non-string value causes a ClassCastException, which is caught
     * and returns false after a partial write.
     */
    private boolean checkErros(Map<String, Object> bodyRsp)
    {
        try
        {
            if (bodyRsp.containsKey("status"))
            {
                // String.valueOf keeps numeric statuses, so 422 is stored as the text 422.
                bodyRsp.put("ERRO_CODIGO", String.valueOf(bodyRsp.get("status")));
            }

            if (bodyRsp.containsKey("message"))
            {
                bodyRsp.put("ERRO_MENSAGEM", (String) bodyRsp.get("message"));
            }

            String title = null;
            if (bodyRsp.containsKey("title"))
            {
                title = (String) bodyRsp.get("title");
            }

            String detail = null;
            if (bodyRsp.containsKey("detail"))
            {
                detail = (String) bodyRsp.get("detail");
            }

            if (title != null || detail != null)
            {
                String msgerro;

                if (title != null && detail != null)
                {
                    msgerro = title + " - " + detail;
                }
                else
                {
                    if (detail != null)
                    {
                        msgerro = detail;
                    }
                    else
                    {
                        msgerro = title;
                    }
                }

                bodyRsp.put("ERRO_MENSAGEM", msgerro);
            }

            // Checks the map rather than the locals, so an ERRO_MENSAGEM already present from an
            // earlier call also counts as an error.
            return bodyRsp.containsKey("ERRO_MENSAGEM");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected HttpResponse httpRequest(String urladdress, String httpMethod, Map<String, String> moreHeaders, String envelope) throws Exception
    {
        byte[] conteudo;
        if (envelope == null)
        {
            conteudo = null;
        }
        else
        {
            conteudo = envelope.getBytes("UTF-8");
        }

        // Cria conexão
        HttpRequest request = new HttpRequest(urladdress, httpMethod, moreHeaders, conteudo);

        if (DEBUG) System.out.println("envelope:\n" + envelope);

        request.execute(cert.getSSLSocketFactory());

        return new HttpResponse(request.getStringResponse(), request.getStatus());
    }

    /**
     * Obtém arquivo PDF
     * @param urladdress
     * @param moreHeaders
     * @param retorno
     * @return true se foi bem sucedido
     * @throws Exception
     */
    protected boolean httpRequestFile(String urladdress, Map<String, String> moreHeaders, Map<String, Object> retorno) throws Exception
    {
        // Cria conexão
        HttpRequest request = new HttpRequest(urladdress, "GET", moreHeaders);

        // Expects a JSON reply carrying the PDF as base64 under pdf; the result equals the execute
        // result, and parsing only decides whether _PDF_RESPONSE and the file are written.
        boolean sucess = request.execute(cert.getSSLSocketFactory());
        String respWS = request.getStringResponse();
        if (sucess)
        {
            Map tmap = new TreeMap();

            if (JsonUtils.jsonToMap(respWS, tmap))
            {
                retorno.put("_PDF_RESPONSE", respWS);

                String pdfBase64 = getString(tmap, "pdf", null);

                if (!StrUtils.isNullOrEmpty(pdfBase64))
                {
                    // Grava o PDF decodificado em um arquivo temporário
                    File arquivoBoleto = File.createTempFile("boleto_bancocora_", ".pdf");
                    // The file is created before decoding, so ARQUIVO_PDF is set only after the
                    // decoded bytes are written.
                    byte[] decoded = Base64.decode(pdfBase64);

                    // try-with-resources closes the stream even if write throws.
                    try (FileOutputStream fos = new FileOutputStream(arquivoBoleto)) {
                        fos.write(decoded);
                    }

                    retorno.put("ARQUIVO_PDF", arquivoBoleto.getAbsolutePath());
                    // The file is deleted when the JVM exits, so callers must read or copy
                    // ARQUIVO_PDF before then.
                    arquivoBoleto.deleteOnExit();
                }

                return true;
            }
        }

        return sucess;
    }

    @Override
    protected String getTipoEspecie(String especie)
    {
        if (StrUtils.isNullOrEmpty(especie))
        {
            return "OUTROS";
        }
        else if ("DMI".equalsIgnoreCase(especie) || "DM" .equalsIgnoreCase(especie) )
        {
            return  "DUPLICATA_MERCANTIL_INDICACAO";
        }
        else if ("DR"    .equalsIgnoreCase(especie))
        {
            return  "DUPLICATA_RURAL";
        }
        else if ("NP"    .equalsIgnoreCase(especie))
        {
            return  "NOTA_PROMISSORIA";
        }
        else if ("NPR"   .equalsIgnoreCase(especie))
        {
            return  "NOTA_PROMISSORIA_RURAL";
        }
        else if ("NS"    .equalsIgnoreCase(especie))
        {
            return  "NOTA_SEGUROS";
        }
        else if ("REC"   .equalsIgnoreCase(especie))
        {
            return  "RECIBO";
        }
        else if ("LC"    .equalsIgnoreCase(especie))
        {
            return  "LETRA_CAMBIO";
        }
        else if ("ND"    .equalsIgnoreCase(especie))
        {
            return  "NOTA_DEBITO";
        }
        else if ("DSI"   .equalsIgnoreCase(especie))
        {
            return  "DUPLICATA_SERVICO_INDICACAO";
        }
        else if ("BDP"   .equalsIgnoreCase(especie))
        {
            return  "BOLETO_PROPOSTA";
        }
        else if ("CC"   .equalsIgnoreCase(especie))
        {
            return  "CARTAO_CREDITO";
        }
        return especie;
    }

    /**
     * Calls Authorization.hasAuth only while still in trial; a positive answer clears the flag for
     * good, while a negative one repeats the check on the next call. Used by init, before building
     * an issue request, and when mapping each reply.
     */
    private boolean isTrial()
    {
        if (this._isTrial)
        {
            this._isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "BANCOCORA", API_DATA);
        }
        return this._isTrial;
    }

    /**
     * Returns the record of the latest token request, or null before any refresh; each refresh
     * replaces it with a new map.
     */
    public Map<String, Object> getAuth()
    {
        return auth;
    }
}
