/*
 * Builds SOAP envelopes for the bank's collection web service, posts them over HTTP and turns the
 * XML reply into a flat map of tag names to text. init must run first, because it fills the
 * beneficiary code, beneficiary document, branch and production flag that every request and the
 * authentication hash read. Registering and changing a boleto share incluirAlterarBoleto, which
 * writes a full TITULO block; write-off and query send only the beneficiary code and NOSSO_NUMERO.
 * Each supported operation runs builder, getAutenticacao, callWS and checkResposta in that order,
 * and catches failures into ERRO_MENSAGEM in the returned map instead of throwing.
 */
package br.com.dorrenex.api.boleto.ws.caixa;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.HttpResponse;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Integração com o web service SOAP de cobrança bancária da Caixa Econômica Federal.
 */
public class WsCEF extends WsBase implements BancoWS {

    /** UNIDADE */
    public static final String PARAM_UNIDADE = "AGENCIA_NUMERO";
    /** CÓDIGO DO BENEFICIÁRIO */
    public static final String PARAM_BENEFICIARIO_CODIGO = "BENEFICIARIO_CODIGO";
    /** CNPJ/CPF DO BENEFICIÁRIO */
    public static final String PARAM_BENEFICIARIO_DOC = "BENEFICIARIO_DOCUMENTO";

    /**
     * Static and shared by every instance, and SimpleDateFormat is not thread-safe, so
     * getAutenticacao formats with it only inside a synchronized block. The result is day, month
     * and four-digit year with no separators.
     */
    private static final SimpleDateFormat SDF_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

    /**
     * Set from the prod argument of init; getAutenticacao combines it with isTrial to decide
     * whether the amount limit applies.
     */
    private boolean producao;
    /**
     * Sent as UNIDADE in every request header, and left out of the header when null or empty.
     */
    private String agenciaNumero;

    /**
     * Written into CODIGO_BENEFICIARIO of every request and placed first in the authentication
     * hash input.
     */
    private String beneficiarioCodigo;
    /**
     * Only used in the hash, left-padded with zeros to 14 characters, so an 11-digit CPF gets
     * three leading zeros.
     */
    private String beneficiarioDoc;

    /**
     * Per-instance formatter that formatarJuros reconfigures on each call with US symbols and the
     * pattern 0.0000.
     */
    private final DecimalFormat JUROS_15 = (DecimalFormat) NumberFormat.getInstance();

    /**
     * Starts true and can only change from true to false; once hasAuth succeeds, isTrial stops
     * asking again.
     */
    private boolean _isTrial = true;

    public WsCEF() {
        super("104", "CAIXA ECONOMICA FEDERAL");
    }

    /**
     * Configura a integração.
     *
     * @param config Informações para inicializar
     * @throws L2Exception
     */
    @Override
    public void init(final boolean prod, final Map<String, Object> config, final FlowExecutor flowHandle) throws L2Exception, Exception {
        // Outside production only hasAuth is called; in production checkAuth runs only while
        // isTrial still reports true, and isTrial itself first retries hasAuth.
        if (!prod) {
            Authorization.hasAuth("BOLETO-ONLINE", "CAIXA", "2026-08-13");
        } else if (prod && isTrial()) {
            Authorization.checkAuth("BOLETO-ONLINE", "CAIXA", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.44 (2026-08-13)");
        }
        // The three required parameters are read only after the authorization step, and each
        // stored value is what somenteNumeros returns for the configured text.
        this.beneficiarioCodigo = StrUtils.somenteNumeros(getStringObg(config, PARAM_BENEFICIARIO_CODIGO, "Informe o código do beneficiário 'BENEFICIARIO_CODIGO'"));
        this.beneficiarioDoc = StrUtils.somenteNumeros(getStringObg(config, PARAM_BENEFICIARIO_DOC, "Informe o CPF ou CNPJ do beneficiário 'BENEFICIARIO_DOCUMENTO'"));
        this.agenciaNumero = StrUtils.somenteNumeros(getStringObg(config, PARAM_UNIDADE, "Informe a UNIDADE/AGENCIA de relacionamento 'AGENCIA_NUMERO'"));
        this.producao = prod;
    }

    /**
     * Records the envelope under _REQUISICAO_SOAP and _REQUISICAO and the URL under
     * _REQUISICAO_URL before sending, so the caller's result map shows what was sent even when the
     * reply later fails to parse.
     */
    private void callWS(final String surl, final String action, final String soap, final Map<String, Object> map) throws Exception {
        map.put("_REQUISICAO_SOAP", soap);
        if (DEBUG) {
            System.out.println(soap);
        }
        map.put("_REQUISICAO", soap);
        map.put("_REQUISICAO_URL", surl);
        if (DEBUG) {
            System.out.println("URL: " + surl);
            System.out.println(soap);
        }
        // The only header added here is SOAPAction, taken from the action argument; the POST
        // itself is done by httpRequest from WsBase.
        Map<String, String> headers = new TreeMap<>();
        headers.put("SOAPAction", action);
        HttpResponse ret = httpRequest(surl, "POST", headers, soap);
        if (DEBUG) {
            System.out.println("HTTP STATUS CODE: " + ret.responseCode);
            System.out.println("HTTP CHARSET: " + ret.charset);
            System.out.println("HTTP TEXT:\n" + ret.text);
            System.out.println("HTTP ERRO:\n" + ret.textErr);
            System.out.println("HTTP TEXT: **FIM**");
        }
        // checkResposta reads the body from this key; an HTTP error keeps its body in textErr.
        map.put("SERVIDOR_RESPOSTA", ret.text != null ? ret.text : ret.textErr);
    }

    /**
     * Used only by the query. Unlike buildSoap it opens with an XML declaration and binds the bol
     * prefix to the query namespace; the header fields and the DADOS layout otherwise match. The
     * backslash-r before each text-block line ending makes those lines end in CR LF like the
     * appended ones.
     */
    private String buildSoapConsulta(final String operacao, final String dados, final String unidade, final String autenticacao) {
        final StringBuilder soap = new StringBuilder();

        soap.append("""
            <?xml version="1.0" encoding="UTF-8"?>
            <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"\r
            xmlns:bol="http://caixa.gov.br/sibar/consulta_cobranca_bancaria/boleto"\r
            xmlns:sib="http://caixa.gov.br/sibar">\r
            <soapenv:Header/>\r
            <soapenv:Body>\r
            <bol:SERVICO_ENTRADA>\r
            <sib:HEADER>\r
            <VERSAO>1.2</VERSAO>\r
            """);
        soap.append("<AUTENTICACAO>").append(autenticacao).append("</AUTENTICACAO>\r\n");
        soap.append("<USUARIO_SERVICO>SGCBS02P</USUARIO_SERVICO>\r\n");
        // The operation name appears twice: as the OPERACAO header value and, below, as the
        // element that wraps the data inside DADOS.
        soap.append("<OPERACAO>").append(operacao).append("</OPERACAO>\r\n");
        soap.append("<SISTEMA_ORIGEM>SIGCB</SISTEMA_ORIGEM>\r\n");

        // UNIDADE is written only when the branch is neither null nor empty.
        if (!StrUtils.isNullOrEmpty(unidade)) {
            soap.append("<UNIDADE>").append(unidade).append("</UNIDADE>\r\n");
        }

        // A fresh formatter per call, so nothing is shared between threads; DATA_HORA is the local
        // clock at build time, 14 digits from year to second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        soap.append("<DATA_HORA>").append(sdf.format(new Date())).append("</DATA_HORA>\r\n");

        soap.append("</sib:HEADER>\r\n");
        soap.append("<DADOS>\r\n");
        soap.append("<").append(operacao).append(">\r\n");
        // The data block goes in unchanged, so callers must already have escaped any text they put
        // in it.
        soap.append(dados);
        soap.append("</").append(operacao).append(">\r\n");
        soap.append("</DADOS>\r\n");
        soap.append("</bol:SERVICO_ENTRADA>\r\n");
        soap.append("</soapenv:Body>\r\n");
        soap.append("</soapenv:Envelope>\r\n");
        return soap.toString();
    }

    /**
     * Envelope for the maintenance operations (include, change, write-off), with the ext prefix
     * bound to the external maintenance namespace and no XML declaration.
     */
    private String buildSoap(final String operacao, final String dados, final String unidade, final String autenticacao) {
        final StringBuilder soap = new StringBuilder();

        soap.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n");
        soap.append("xmlns:ext=\"http://caixa.gov.br/sibar/manutencao_cobranca_bancaria/boleto/externo\"\r\n");
        soap.append("xmlns:sib=\"http://caixa.gov.br/sibar\">\r\n");
        soap.append("<soapenv:Header/>\r\n");
        soap.append("<soapenv:Body>\r\n");
        soap.append("<ext:SERVICO_ENTRADA>\r\n");
        soap.append("<sib:HEADER>\r\n");
        soap.append("<VERSAO>1.2</VERSAO>\r\n");
        soap.append("<AUTENTICACAO>").append(autenticacao).append("</AUTENTICACAO>\r\n");
        soap.append("<USUARIO_SERVICO>SGCBS02P</USUARIO_SERVICO>\r\n");
        soap.append("<OPERACAO>").append(operacao).append("</OPERACAO>\r\n");
        soap.append("<SISTEMA_ORIGEM>SIGCB</SISTEMA_ORIGEM>\r\n");

        if (!StrUtils.isNullOrEmpty(unidade)) {
            soap.append("<UNIDADE>").append(unidade).append("</UNIDADE>\r\n");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        soap.append("<DATA_HORA>").append(sdf.format(new Date())).append("</DATA_HORA>\r\n");
        soap.append("</sib:HEADER>\r\n");
        soap.append("<DADOS>\r\n");
        soap.append("<").append(operacao).append(">\r\n");
        soap.append(dados);
        soap.append("</").append(operacao).append(">\r\n");
        soap.append("</DADOS>\r\n");
        soap.append("</ext:SERVICO_ENTRADA>\r\n");
        soap.append("</soapenv:Body>\r\n");
        soap.append("</soapenv:Envelope>\r\n");
        return soap.toString();
    }

    // Autenticação
    private String getAutenticacao(final String nossonumero, final Date dataVencimento, final Double valorBoleto) throws L2Exception {
        // Without a due date, eight zeros take the date's place in the hash input, which is what
        // write-off and query rely on.
        String vencimento = "00000000";
        if (dataVencimento != null) {
            synchronized (SDF_ddMMyyyy) {
                vencimento = SDF_ddMMyyyy.format(dataVencimento);
            }
        }
        // Em produção, a versão de avaliação só aceita boletos com valor abaixo de R$ 10,00.
        if (producao && isTrial() && valorBoleto != null && valorBoleto > 9.99) {
            throw new L2Exception("A versão de avaliação só permite boletos com valor abaixo de R$ 10,00.");
        }
        // valorStr is the text from getValor15 with every dot removed.
        String valorStr = getValor15(valorBoleto).replace(".", "");
        //Autenticacao = Base64( SHA-256 ( codigo do beneficiário ( sem máscara )
        //+ nosso número ( sem máscara ) + data de vencimento ( ddMMyyyy )
        //+ valor ( sem máscara ) + Identificador do beneficiário ( sem máscara, preencher com zeros à esquerda se necessário ) ) )
        return doHashB64(beneficiarioCodigo + nossonumero + vencimento + valorStr + StrUtils.concatLeft(beneficiarioDoc, 14, "0"));
    }

    /**
     * Calls hasAuth only while the cached flag is still true, so an authorized instance pays for
     * the check once.
     */
    private boolean isTrial() {
        if (_isTrial) {
            _isTrial = !Authorization.hasAuth("BOLETO-ONLINE", "CAIXA", "2026-08-13");
        }
        return _isTrial;
    }

    /**
     * SHA-256 over the ISO-8859-1 bytes of the text, then Base64; returns null if the digest or
     * the encoding throws.
     */
    private static String doHashB64(final String data) {
        try {
            return Base64.encode(MessageDigest.getInstance("SHA-256").digest(data.getBytes("ISO8859-1")));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Não suportado por esta integração.
     *
     * @param json
     * @throws L2Exception sempre
     */
    @Override
    public Map<String, Object> incluirBoleto(final String json) throws L2Exception {
        // The JSON form always throws; only the map form below registers a boleto.
        throw new L2Exception("Não suportado.");
    }

    /**
     * Registra um novo boleto.
     *
     * @param boleto Dados relativos ao boleto.
     * @return Dados retornados pelo serviço.
     * @throws L2Exception
     */
    @Override
    public Map<String, Object> incluirBoleto(final Map<String, Object> boleto) throws L2Exception {
        // Same builder as alterarBoleto; only the operation name and SOAPAction differ.
        return incluirAlterarBoleto(boleto, "INCLUI_BOLETO", "IncluiBoleto");
    }

    /**
     * operacao becomes the OPERACAO header and the wrapper inside DADOS, and action becomes the
     * SOAPAction header. Request and reply entries land in one TreeMap, which is returned whether
     * the call succeeds or fails.
     */
    private Map<String, Object> incluirAlterarBoleto(final Map<String, Object> boleto, final String operacao, final String action) throws L2Exception {
        final Map<String, Object> retorno = new TreeMap<>();
        // Dados do boleto
        Long nossoNum = getLong(boleto, "NOSSO_NUMERO");
        // A missing NOSSO_NUMERO becomes 0. The XML gets the plain number while the hash gets it
        // left-padded to 17 digits, so 1234 is sent as 1234 but hashed as 00000000000001234.
        if (nossoNum == null) {
            nossoNum = 0L;
        }
        final String nossonumero = StrUtils.concatLeft(String.valueOf(nossoNum), 17, "0");
        final Date vencimento = getDate(boleto, "DATA_VENCIMENTO", null);
        // The 0.0 default feeds only the hash and the amount limit; the VALOR tag below reads the
        // same key through getMoeda with a null default.
        final Double valorBoleto = getDouble(boleto, "VALOR_BOLETO", 0.0);

        StringBuilder dados = new StringBuilder();
        dados.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>\n");
        dados.append("<TITULO>\n");
        dados.append("<NOSSO_NUMERO>").append(nossoNum).append("</NOSSO_NUMERO>");
        // BOLETO_GERAR_PIX defaults to true, so TIPO HIBRIDO is sent unless the map holds false
        // for it.
        if (getBoolean(boleto, "BOLETO_GERAR_PIX", true)) {
            dados.append("<TIPO>").append("HIBRIDO").append("</TIPO>");
        }
        dados.append("<NUMERO_DOCUMENTO>").append(escapeXml(getString(boleto, "DOCUMENTO_NUMERO", null))).append("</NUMERO_DOCUMENTO>");
        // Both dates go through addTag(Date), which writes yyyy-MM-dd.
        addTag(dados, "DATA_VENCIMENTO", getDate(boleto, "DATA_VENCIMENTO", null));
        addTag(dados, "VALOR", getMoeda(boleto, "VALOR_BOLETO", null));
        addTag(dados, "TIPO_ESPECIE", getTipoEspecie(getString(boleto, "DOCUMENTO_ESPECIE", null)));
        // FLAG_ACEITE defaults to N when DOCUMENTO_ACEITE is absent.
        addTag(dados, "FLAG_ACEITE", getString(boleto, "DOCUMENTO_ACEITE", "N"));
        final Date emissao = getDate(boleto, "DATA_EMISSAO", null);
        // DATA_EMISSAO is sent only when the map has an issue date.
        if (emissao != null) {
            addTag(dados, "DATA_EMISSAO", emissao);
        }

        dados.append("<JUROS_MORA>");
        // Valores informados no formato: ISENTO ou TAXA_MENSAL
        Double jurosTaxa = getDouble(boleto, "JUROS_PERCENTUAL_MENSAL", null);
        // A null rate and a zero rate both produce ISENTO with a zero VALOR; any other rate
        // produces TAXA_MENSAL with PERCENTUAL at four decimals, so 2.5 becomes 2.5000.
        if (jurosTaxa == null) {
            addTag(dados, "TIPO", "ISENTO");
            addTag(dados, "VALOR", "0000000000000.00");
        } else {
            if (jurosTaxa == 0) {
                addTag(dados, "TIPO", "ISENTO");
                addTag(dados, "VALOR", "0000000000000.00");
            } else {
                addTag(dados, "TIPO", "TAXA_MENSAL");
                addTag(dados, "PERCENTUAL", formatarJuros(jurosTaxa));
            }
        }
        dados.append("</JUROS_MORA>\n");

        dados.append("<POS_VENCIMENTO>\n");
        // Action after the due date is fixed at DEVOLVER with 90 days, whatever the boleto map
        // holds.
        addTag(dados, "ACAO", "DEVOLVER");
        addTag(dados, "NUMERO_DIAS", "90");
        dados.append("</POS_VENCIMENTO>\n");
        addTag(dados, "CODIGO_MOEDA", "9");

        dados.append("\n<PAGADOR>\n");
        String doc = StrUtils.somenteNumeros(getString(boleto, "PAGADOR_DOCUMENTO", ""));
        // The digit count picks the tag set: up to 11 digits sends CPF and NOME, more sends CNPJ
        // and RAZAO_SOCIAL; an absent document is an empty string and so takes the CPF branch.
        if (doc.length() <= 11) {
            addTag(dados, "CPF", doc);
            addTag(dados, "NOME", getString(boleto, "PAGADOR_NOME", null, 40));
        } else {
            addTag(dados, "CNPJ", doc);
            addTag(dados, "RAZAO_SOCIAL", getString(boleto, "PAGADOR_NOME", null, 40));
        }
        dados.append("<ENDERECO>\n");
        addTag(dados, "LOGRADOURO", getString(boleto, "PAGADOR_LOGRADOURO", null, 40));
        addTag(dados, "BAIRRO", getString(boleto, "PAGADOR_BAIRRO", null, 15));
        addTag(dados, "CIDADE", getString(boleto, "PAGADOR_MUNICIPIO", null, 15));
        addTag(dados, "UF", getString(boleto, "PAGADOR_UF", null, 2));
        addTag(dados, "CEP", StrUtils.somenteNumeros(getString(boleto, "PAGADOR_CEP", null)));
        dados.append("</ENDERECO>\n");
        dados.append("</PAGADOR>\n");

        Double multaTaxa = getDouble(boleto, "MULTA_ATRASO_PERCENTUAL", null);
        Double multaValor = getDouble(boleto, "MULTA_ATRASO_VALOR", null);

        // A positive fixed fine takes priority over a percentage; with neither positive no MULTA
        // element is written. Both forms date the fine on the due date.
        if (multaValor != null && multaValor > 0) {
            dados.append("<MULTA>\n");
            addTag(dados, "DATA", getDate(boleto, "DATA_VENCIMENTO", null));
            addTag(dados, "VALOR", formatarMoeda(multaValor));
            dados.append("</MULTA>\n");
        } else if (multaTaxa != null && multaTaxa > 0) {
            dados.append("<MULTA>\n");
            addTag(dados, "DATA", getDate(boleto, "DATA_VENCIMENTO", null));
            addTag(dados, "PERCENTUAL", formatarJuros(multaTaxa));
            dados.append("</MULTA>\n");
        }

        // At most two non-blank lines are sent. Blank lines are skipped and not counted, and kept
        // lines are sent untrimmed, so "A\n\nB\nC" sends A and B.
        final String mensagem = getString(boleto, "INSTRUCOES", null);
        if (!StrUtils.isNullOrEmpty(mensagem)) {
            dados.append("<FICHA_COMPENSACAO>\n");
            if (!StrUtils.isNullOrEmpty(mensagem)) {
                int seq = 0;
                dados.append("<MENSAGENS>");
                for (final String linha : mensagem.split("\n")) {
                    if (!StrUtils.isNullOrEmpty(linha.trim())) {
                        addTag(dados, "MENSAGEM", linha);
                        seq++;
                    }
                    if (seq == 2) {
                        break;
                    }
                }
                dados.append("</MENSAGENS>\n");
            }
            dados.append("</FICHA_COMPENSACAO>\n");
        }
        dados.append("</TITULO>\n");

        try {
            // getAutenticacao runs before any request, so the trial amount limit fails here and
            // callWS is never reached; that failure, HTTP errors and parse errors all end up in
            // ERRO_MENSAGEM.
            String soap = buildSoap(operacao, dados.toString(), agenciaNumero, getAutenticacao(nossonumero, vencimento, valorBoleto));
            callWS("https://barramento.caixa.gov.br/sibar/ManutencaoCobrancaBancaria/Boleto/Externo", action, soap, retorno);
            checkResposta(retorno);
        } catch (Exception e) {
            e.printStackTrace();
            retorno.put("ERRO_MENSAGEM", e.getMessage());
        }
        return retorno;
    }

    /**
     * Parses SERVIDOR_RESPOSTA and reads the first element child of the first DADOS element. A
     * CONTROLE_NEGOCIAL child marks a business error, which sets SUCESSO to false and uses the
     * whole DADOS text as the message. Otherwise each child's text is copied into the map under
     * the child's name.
     */
    private void checkResposta(final Map<String, Object> retorno) throws ParserConfigurationException, SAXException, IOException {
        final String serverResposta = (String) retorno.get("SERVIDOR_RESPOSTA");
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Bloqueia DOCTYPE para evitar entidades externas na resposta
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // getBytes(UTF_8) turns the response text back into bytes for the parser.
        final InputStream stream = new ByteArrayInputStream(serverResposta.getBytes(StandardCharsets.UTF_8));
        final Document document = builder.parse(stream);
        final Element raiz = document.getDocumentElement();
        // getElementsByTagName searches the whole tree in document order, and only its first match
        // is read.
        final NodeList itens = raiz.getElementsByTagName("DADOS");
        if (itens.getLength() > 0) {
            Node node = itens.item(0);
            Node data = node.getFirstChild();
            // Skips whitespace and other non-element nodes so that the name check sees the first
            // real element.
            while (data != null && data.getNodeType() != Node.ELEMENT_NODE) {
                data = data.getNextSibling();
            }
            if ("CONTROLE_NEGOCIAL".equals(data.getNodeName())) {
                retorno.put("ERRO_MENSAGEM", node.getTextContent());
                retorno.put("SUCESSO", false);
            } else {
                final NodeList valores = data.getChildNodes();
                for (int i = 0; i < valores.getLength(); i++) {
                    final Node filho = valores.item(i);
                    String nome = filho.getNodeName();
                    if ("URL".equalsIgnoreCase(nome)) {
                        // The reply's URL entry is stored under BOLETO_URL.
                        nome = "BOLETO_URL";
                    }
                    retorno.put(nome, filho.getTextContent());
                }
            }
        } else {
            // A reply without DADOS, such as a SOAP fault, is an error. Its whole text becomes the
            // message.
            retorno.put("ERRO_MENSAGEM", raiz.getTextContent());
            retorno.put("SUCESSO", false);
        }
    }

    /**
     * US symbols keep the decimal point a dot whatever the default locale is, and the pattern
     * fixes four decimals, so 1.25 becomes 1.2500.
     */
    private String formatarJuros(final Double valor) {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        JUROS_15.setDecimalFormatSymbols(dfs);
        JUROS_15.applyPattern("0.0000");
        return JUROS_15.format(valor);
    }

    /**
     * The date overload formats as yyyy-MM-dd through DateUtils, then reuses the String overload.
     */
    private void addTag(final StringBuilder dados, final String tag, final Date data) {
        addTag(dados, tag, DateUtils.format(data, "yyyy-MM-dd"));
    }

    /**
     * Null content yields an empty element such as <CEP></CEP>; any other content is escaped
     * first.
     */
    private void addTag(final StringBuilder dados, final String tag, final String conteudo) {
        dados.append("<").append(tag).append(">").append(conteudo == null ? "" : escapeXml(conteudo)).append("</").append(tag).append(">");
    }

    // Escapa caracteres especiais do XML no conteúdo das tags
    private static String escapeXml(final String texto) {
        // Ampersand is replaced first so that the entities produced for < and > are not escaped a
        // second time; null passes through as null.
        if (texto == null) {
            return null;
        }
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Grava alterações no boleto.
     *
     * @param boleto Dados relativos ao boleto.
     * @return Dados retornados pelo serviço.
     * @throws L2Exception
     */
    @Override
    public Map<String, Object> alterarBoleto(final Map<String, Object> boleto) throws L2Exception {
        // Same builder as incluirBoleto, differing only in the operation name and SOAPAction.
        return incluirAlterarBoleto(boleto, "ALTERA_BOLETO", "AlteraBoleto");
    }

    /**
     * Baixa um boleto.
     *
     * @param boleto Map("NOSSO_NUMERO")
     * @return Dados retornados pelo serviço.
     * @throws L2Exception
     */
    @Override
    public Map<String, Object> baixarBoleto(final Map<String, Object> boleto) throws L2Exception {
        final Map<String, Object> retorno = new TreeMap<>();
        // NOSSO_NUMERO is required here. It goes into the XML escaped as given and into the hash
        // padded to 17 digits, with no due date and amount 0.0. On failure both ERRO_MESSAGE and
        // ERRO_MENSAGEM are filled.
        final String idboleto = getStringObg(boleto, "NOSSO_NUMERO", "Informe o nosso número 'NOSSO_NUMERO'.");
        StringBuilder dados = new StringBuilder();
        dados.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>");
        dados.append("<NOSSO_NUMERO>").append(escapeXml(idboleto)).append("</NOSSO_NUMERO>");
        try {
            String soap = buildSoap("BAIXA_BOLETO", dados.toString(), agenciaNumero, getAutenticacao(StrUtils.concatLeft(idboleto, 17, "0"), null, 0.0));
            callWS("https://barramento.caixa.gov.br/sibar/ManutencaoCobrancaBancaria/Boleto/Externo", "BaixaBoleto", soap, retorno);
            checkResposta(retorno);
        } catch (Exception e) {
            e.printStackTrace();
            retorno.put("ERRO_MESSAGE", e.getMessage());
            retorno.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }
        return retorno;
    }

    /**
     * Consulta um boleto.
     *
     * @param boleto Map("NOSSO_NUMERO")
     * @return Dados retornados pelo serviço.
     * @throws L2Exception
     */
    @Override
    public Map<String, Object> consultarBoleto(final Map<String, Object> boleto) throws L2Exception {
        final Map<String, Object> retorno = new TreeMap<>();
        // NOSSO_NUMERO is optional here. It uses the query URL, the namespaced SOAPAction and
        // buildSoapConsulta instead of buildSoap.
        final String id = getString(boleto, "NOSSO_NUMERO", null);
        StringBuilder dados = new StringBuilder();
        dados.append("<CODIGO_BENEFICIARIO>").append(beneficiarioCodigo).append("</CODIGO_BENEFICIARIO>");
        dados.append("<NOSSO_NUMERO>").append(escapeXml(id)).append("</NOSSO_NUMERO>");
        try {
            // Here, and in baixarBoleto, NOSSO_NUMERO goes into the hash padded with zeros to 17
            // digits. The due date is absent and the amount is 0.0.
            String soap = buildSoapConsulta("CONSULTA_BOLETO", dados.toString(), agenciaNumero, getAutenticacao(StrUtils.concatLeft(id == null ? "" : id, 17, "0"), null, 0.0));
            callWS("https://barramento.caixa.gov.br/sibar/ConsultaCobrancaBancaria/Boleto", "http://caixa.gov.br/sibar/consulta_cobranca_bancaria/boleto/NewOperation", soap, retorno);
            checkResposta(retorno);
        } catch (Exception e) {
            e.printStackTrace();
            retorno.put("ERRO_MESSAGE", e.getMessage());
            retorno.put("ERRO_MENSAGEM", e.getLocalizedMessage());
        }
        return retorno;
    }

    /**
     * The entry must be a Number or the cast throws; an absent key falls back to valorPadrao, and
     * the value is formatted by formatarMoeda.
     */
    @Override
    protected String getMoeda(final Map map, final String name, final Double valorPadrao) {
        Double valor;
        if (map.containsKey(name)) {
            valor = ((Number) map.get(name)).doubleValue();
        } else {
            valor = valorPadrao;
        }
        return formatarMoeda(valor);
    }

    /**
     * Two decimals from BRUtils.formatarNumero, with every comma turned into a dot for the XML.
     */
    protected String formatarMoeda(final Double valor) {
        return BRUtils.formatarNumero(valor, 2).replace(",", ".");
    }
}
