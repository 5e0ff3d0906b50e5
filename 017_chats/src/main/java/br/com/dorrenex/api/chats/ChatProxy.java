package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

/**
 * Classe abstrata com os 'services' especÃ­ficas para conectar com cada plataforma de chat (Telegram, WhatsApp, etc).<br><br>
 * Quando o nÃºmero de destino for brasileiro, em algumas implementaÃ§Ãµes poderÃ¡ ter mais de 1 tentativa quando:
 * <ul style="margin-top: 0;">
 * <li>
 * Número de celular de 12 dígitos, transforma-o para 13 dígitos (DDI + DD + 9 + número).
 * </li>
 * <li>
 * Número de celular de 13 dígitos, transforma-o para 12 dígitos (DDI + DD + número, sem o nono dígito).
 * </li>
 * </ul>
 *
 */
public abstract class ChatProxy implements Serializable {

    private static final long serialVersionUID = -3472552534757379343L;

    /* Debug desta classe */
    public static boolean DEBUG = false;

    /* Constantes gerais */
    public static final String        MSG_ID                     = "ID";
    public static final String        MSG_TIPO                   = "TIPO";
    public static final String        MSG_TIPO_TEXTO             = "TEXTO";
    public static final String        MSG_TIPO_LOCALIZACAO       = "LOCALIZACAO";
    public static final String        MSG_TIPO_IMAGEM            = "IMAGEM";
    public static final String        MSG_TIPO_VIDEO             = "VIDEO";
    public static final String        MSG_TIPO_AUDIO             = "AUDIO";
    public static final String        MSG_TIPO_ANEXO             = "ANEXO";
    public static final String        MSG_TIPO_CONTATO           = "VCARD";
    public static final String        MSG_CONTEUDO               = "CONTEUDO";
    public static final String        MSG_ANEXO_DESCRICAO        = "ANEXO_DESCRICAO";
    public static final String        MSG_ANEXO_NOME             = "ANEXO_NOME";
    public static final String        MSG_ANEXO                  = "ANEXO";
    public static final String        MSG_ANEXO_ERRO             = "ANEXO_ERRO";
    public static final String        MSG_DE                     = "DE";
    public static final String        MSG_DE_ID                  = "DE_ID";
    public static final String        MSG_DE_NOME                = "DE_NOME";
    public static final String        MSG_DE_FOTO                = "DE_FOTO";
    public static final String        MSG_PARA                   = "PARA";
    public static final String        MSG_DATA_HORA              = "DATA_HORA";
    public static final String        MSG_ENVIADA                = "ENVIADA";
    public static final String        MSG_CONVERSA_ID            = "CONVERSA_ID";
    public static final String        MSG_MENSAGEM_NUMERO        = "MENSAGEM_NUMERO";
    public static final String        MSG_LATITUDE               = "LATITUDE";
    public static final String        MSG_LONGITUDE              = "LONGITUDE";
    /* Sub-objetos vindo de 'getMessages(...)', implementaÃ§Ãµes pode alterar o nome da chave. */
    protected static final String     MSG_GRUPO_CONFIRMACOES     = "CONFIRMACOES";
    protected static final String     MSG_GRUPO_MENSAGENS_RECEBIDAS = "MENSAGENS_RECEBIDAS";
    protected static final String     MSG_GRUPO_MENSAGENS_ENVIADAS  = "MENSAGENS_ENVIADAS";
    /* Opcionais: Mantem o conteÃºdo 'payload' original do webhook. */
    protected static final String     MSG_PAYLOAD                = "ORIGINAL";
    /* Templates de mensagem */
    public static final String        TEMPLATE_ID                = "TEMPLATE_ID";
    public static final String        TEMPLATE_NAMESPACE         = "NAMESPACE";
    public static final String        TEMPLATE                   = "TEMPLATE";
    public static final String        TEMPLATE_LINGUAGEM_CODIGO  = "LINGUAGEM";
    public static final String        TEMPLATE_DH_CRIACAO        = "TEMPLATE_DH_CRIACAO";
    public static final String        TEMPLATE_SITUACAO          = "TEMPLATE_SITUACAO";
    public static final String        TEMPLATE_TEXTO             = "TEMPLATE_TEXTO";
    public static final String        TEMPLATE_NOME              = "TEMPLATE_NOME";
    public static final String        TEMPLATE_CATEGORIA         = "TEMPLATE_CATEGORIA";
    /* Quando ERRO preenche os campos */
    public static final String        MSG_ERRO_DESCRICAO         = "ERRO_DESCRICAO";
    /* SituaÃ§Ã£o altera quando soliciatar atualizaÃ§Ã£o com 'getMessages'. */
    public static final String        MSG_SITUACAO               = "SITUACAO";
    public static final String        MSG_SITUACAO_ENTREGUE      = "ENTREGUE";
    public static final String        MSG_SITUACAO_VISUALIZADA   = "VISUALIZADA";
    public static final String        MSG_SITUACAO_ERRO          = "ERRO";
    
    /* Constantes gerais do GetChat */
    public static final String     ATIVO                         = "ATIVO";
    public static final String     DESCRICAO                     = "DESCRICAO";
    public static final String     KEY_REBOOT                    = "REBOOT";

    /* Chaves de inicialização. */
    protected static final String  KEY_UID                       = "UID";
    protected static final String  KEY_INSTANCIA                 = "INSTANCIA";
    protected static final String  KEY_TOKEN                     = "TOKEN";
    protected static final String  KEY_WEBHOOK                   = "WEBHOOK";
    protected static final String  KEY_PASSWORD                  = "PASSWORD";
    protected static final String  KEY_TEMP_DIR                  = "TMP_DIR";
    protected static final String  KEY_TEMP_URL                  = "TMP_URL";
    protected static final String  KEY_SANDBOX                   = "SANDBOX";

    /* Lista vazia usada para lista de mensagens. */
    private static final List<Map<String, Object>> EMPTY_LIST = new ArrayList<Map<String, Object>>();
    /**
     * The same map instance is returned to every caller of getTemplatesMessages, so callers must
     * not modify it or its list.
     */
    private static final Map<String, Object>       EMPTY_TEMPLATE_LIST;
    static {
        EMPTY_TEMPLATE_LIST = new TreeMap<String, Object>();
        EMPTY_TEMPLATE_LIST.put("SUCESSO", false);
        EMPTY_TEMPLATE_LIST.put("ITENS", EMPTY_LIST);
    }

    /* Tipos de protocolos que serã usados na conexÃ£o por SSL/TLS */
    private static final String[] SSL_PROTOCOLS = new String[]{
        "TLSv1.3",
        "TLSv1.2"
    };

    /* ReferÃªncia do client/session para os canais de comunicaÃ§Ã£o. */
    private String id;
    private ChatCallback callback;
    /* Última situação (ATIVO) avisada ao callback. */
    private Boolean ultimoAtivo;

    /* Pasta e web context para arquivos temporÃ¡rios. */
    private String tempFileDir;
    private String tempFileUrl;
    private String tempFileHost;
    
    /* Protocolo usando em cada URL conectada com sucesso. */
    private static Map<String, String> protocoloUsado = new ConcurrentHashMap<>();

    /* Proxies criados com um id, pelo id (o ultimo criado para um id vale). */
    private static Map<String, ChatProxy> instancias = new ConcurrentHashMap<>();

    /**
     * Proxy criado com este id, ou null.
     */
    public static ChatProxy getInstance(final String id) {
        return id == null ? null : instancias.get(id);
    }

    /**
     * Inicializa esta instancia pronta para enviar/receber mensagem.
     *
     * @param inicializacao Dados de inicializacao especÃ­fico para cada chat.
     * @throws Exception
     */
    public void init(Map<String, Object> inicializacao) throws Exception {

        // Both keys are optional, but their values must be Strings or a ClassCastException is
        // raised. The temp settings are set only here, so an override that skips this method
        // leaves file URLs unavailable.
        this.tempFileDir = inicializacao.containsKey(KEY_TEMP_DIR) ? ((String) inicializacao.get(KEY_TEMP_DIR)) : null;
        this.tempFileUrl = inicializacao.containsKey(KEY_TEMP_URL) ? ((String) inicializacao.get(KEY_TEMP_URL)) : null;
        this.tempFileHost = null;
        if (!StrUtils.isNullOrEmpty(this.tempFileUrl)) {
            try {
                // A TMP_URL that cannot be parsed is only printed and the host stays null.
                // isExternalUrl then falls back to the prefix comparison.
                this.tempFileHost = URI.create(tempFileUrl).getHost();
            } catch (Exception 		ex) {
                ex.printStackTrace();
            }
        }
        
    }

    /**
     * Construtor usada pelas subclasses.
     *
     * @param id Id obrigatÃ³rio para identificar o canal de comunicaÃ§Ã£o.
     */
    protected ChatProxy(final String id) {
        // The id is stored as given, with no null check; a non-null id is registered for getInstance.
        this.id = id;
        if (id != null) {
            instancias.put(id, this);
        }
    }

    /**
     * Conecta-se na URL e envia dados.
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo opcional para enviar via 'POST'.
     * @param mimeType Conteudo opcional para enviar via 'POST'.
     * @return NULL se ocorrer algum erro, legivel de outra forma.
     * @throws Exception
     */
    protected String sendData(final String address, final String method, final String body, final String mimeType) throws Exception {
    	final StringBuilder resposta = new StringBuilder();
        // Returns null for any status of 299 or above. The error body is discarded because no
        // error builder is passed.
        return (sendData(address, method, body, mimeType, resposta, null)) ? resposta.toString() : null;
    }

    /**
     * Conecta-se na URL e envia dados como "application/json".
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo opcional para enviar via 'POST'.
     * @return NULL se ocorrer algum erro, legivel de outra forma.
     * @throws Exception
     */
    protected String sendData(final String address, final String method, final String body) throws Exception {
    	final StringBuilder resposta = new StringBuilder();
        return (sendData(address, method, body, "application/json", resposta, null)) ? resposta.toString() : null;
    }

    /**
     * Conecta-se na URL e envia dados.
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo para enviar via 'POST'. NULL envia sem conteÃºdo.
     * @param mimeType Conteudo opcional para enviar via 'POST'.
     * @param resposta Dados recebidos pela URL em caso de sucesso (se nÃ£o sucesso, envia no 'erro').
     * @param erro Dados recebidos pela URL em caso de falha, pode ser nulo.
     * @return Verdadeiro se o status HTTP recebido for menor que 299. Caso contrÃ¡rio, Falso.
     * @throws Exception
     */
    protected boolean sendData(final String address, final String method, final String body, final String mimeType, final StringBuilder resposta, final StringBuilder erro) throws Exception {
        Map<String, String> headers = new TreeMap<String, String>();
        // The mime type becomes the only request header. A null mimeType is stored in the map as
        // is.
        headers.put("Content-Type", mimeType);
        return sendData(address, method, body, headers, resposta, erro);
    }

    /**
     * Prepara conectar-se na URL e envia dados.
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo para enviar via 'POST'. NULL envia sem conteÃºdo.
     * @param headers Dados enviado no HEADER exemplo: "Content-Type" -> "application/json"
     * @param resposta Dados recebidos pela URL em caso de sucesso (se nÃ£o sucesso, envia no 'erro').
     * @param erro Dados recebidos pela URL em caso de falha, pode ser nulo.
     * @return Verdadeiro se o status HTTP recebido for menor que 299. Caso contrÃ¡rio, Falso.
     * @throws Exception
     */
    protected boolean sendData(final String address, final String method, final String body, final Map<String, String> headers, final StringBuilder resposta, final StringBuilder erro) throws Exception {
        // This converts the status with the same "< 299" threshold. A failed protocol search still
        // throws and is not turned into false.
        return (sendData2(address, method, body, headers, resposta, erro) < 299);
    }

    /**
     * Prepara conectar-se na URL e envia dados, tentando os protocolos SSL/TLS disponíveis.
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo para enviar via 'POST'. NULL envia sem conteÃºdo.
     * @param headers Dados enviado no HEADER exemplo: "Content-Type" -> "application/json"
     * @param resposta Dados recebidos pela URL em caso de sucesso (se nÃ£o sucesso, envia no 'erro').
     * @param erro Dados recebidos pela URL em caso de falha, pode ser nulo.
     * @return HTTP status code. Se nenhum protocolo conectar, lança exceção.
     * @throws Exception
     */
    protected int sendData2(final String address, final String method, final String body, final Map<String, String> headers, final StringBuilder resposta, final StringBuilder erro) throws Exception {
        // The TLS protocol that last produced a status below 299 for this exact address string is
        // tried first. The cache key is the full address, so the same host with another path or
        // query starts a new search.
        String protocoloAntigo = protocoloUsado.get(address);
        if (protocoloAntigo != null) {
            // Only a handshake failure or an unknown protocol name evicts the cached entry and
            // falls through to the full list. Any other exception, such as a timeout or a refused
            // connection, propagates from here and no other protocol is tried.
            try {
                return sendData2(address, protocoloAntigo, method, body, headers, resposta, erro);
            }
            // TODO: Contabilizar o numero de falhas, para nao tentar mais.
            catch (SSLHandshakeException 	ex) {
                protocoloUsado.remove(address);
            }
            catch (NoSuchAlgorithmException 	ex) {
                protocoloUsado.remove(address);
            }	
        }
        // Candidates are tried in the order of SSL_PROTOCOLS, newest first. The first candidate
        // that gets past the handshake decides the result even when its HTTP status is an error,
        // so a 4xx or 5xx answer is returned, not retried with the next protocol. An evicted
        // protocol is tried again here as an ordinary candidate.
        for (String protocoleCandidate : SSL_PROTOCOLS) {
            try {
                int statusCode = sendData2(address, protocoleCandidate, method, body, headers, resposta, erro);
                // Only a success status is cached. An error status from a working protocol leaves
                // the address uncached, so the next call searches the list again.
                if (statusCode < 299) {
                    protocoloUsado.put(address, protocoleCandidate);
                }
                return statusCode;
            }
            // TODO: Contabilizar o numero de falhas, para nao tentar mais.
            catch (SSLHandshakeException ex) {
                System.out.printf("Protocolo n\u00e3o suportado '%s' para '%s'.\n", protocoleCandidate, address);
                continue;
            }
            catch (NoSuchAlgorithmException ex) {
                System.out.printf("Protocolo n\u00e3o existe '%s' para '%s'.\n", protocoleCandidate, address);
                continue;
            }
        }

        // This is reached only when every candidate failed with a handshake or unknown-protocol
        // error.
        throw new L2Exception("Falha na comunica\u00e7\u00e3o");
    }

    /**
     * Prepara conectar-se na URL e envia dados.
     *
     * @param address URL de entrada com webservices/pÃ¡gina HTTPS.
     * @param protocol TLS(1.3, 1.2).
     * @param method Método HTTP da requisição (GET, POST, etc).
     * @param body Conteudo para enviar via 'POST'. NULL envia sem conteÃºdo.
     * @param headers Dados enviado no HEADER exemplo: "Content-Type" -> "application/json"
     * @param resposta Dados recebidos pela URL em caso de sucesso (se nÃ£o sucesso, envia no 'erro').
     * @param erro Dados recebidos pela URL em caso de falha, pode ser nulo.
     * @return HTTP status code recebido.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    private int sendData2(final String address, final String protocol, final String method, final String body, final Map<String, String> headers, final StringBuilder resposta, final StringBuilder erro) throws IOException, NoSuchAlgorithmException {
        // For a plain http address the protocol argument is never used. The loop in the caller
        // therefore returns on its first candidate and caches that name for the address.
        HttpURLConnection connection = (HttpURLConnection)(new URL(address)).openConnection();
        // The connect timeout is 30 s and the read timeout 120 s. A timeout is an IOException, so
        // it is not treated as a protocol failure by the caller.
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(120_000);
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // Usa o protocolo informado com a validação padrão de certificados.
            try {
                // getInstance throws NoSuchAlgorithmException when this JVM does not know the
                // protocol name. It is left to propagate so the caller can move on to the next
                // candidate.
                SSLContext sc = SSLContext.getInstance(protocol);
                // Null key managers, trust managers and random make the context fall back to the
                // JVM defaults, so server certificates are checked against the default trust
                // store.
                sc.init(null, null, null);
                https.setSSLSocketFactory(sc.getSocketFactory());
            } catch (KeyManagementException 	e) {
                e.printStackTrace();
            }
        }

        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);
        for (Map.Entry<String, String> itemHeader : headers.entrySet()) {
            connection.addRequestProperty(itemHeader.getKey(), itemHeader.getValue());
        }

        // A null body sends no content and leaves output off, which suits GET. Any non-null body,
        // even an empty one, switches the connection to output mode.
        if (body != null) {
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-length", String.valueOf(bodyBytes.length));
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
            try {
                wr.write(bodyBytes);
            } finally {
                wr.close();
            }
        }

        // Success means a status below 299, so 299 itself counts as failure. The wrappers use the
        // same threshold, so their boolean always agrees with this status. readLine strips line
        // ends, so a multi-line body arrives joined into a single line.
        if (connection.getResponseCode() < 299) {
            String inputLine = "";
            // The response is decoded as UTF-8.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                while ((inputLine = in.readLine()) != null) {
                    resposta.append(inputLine);
                }
            } finally {
                in.close();
            }
            return connection.getResponseCode();
        }
        else if (erro == null) {
            return connection.getResponseCode();
        }
        else {
            String inputLine = "";
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                return connection.getResponseCode();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8));
            try {
                while ((inputLine = in.readLine()) != null) {
                    erro.append(inputLine);
                }
            } finally {
                in.close();
            }
            return connection.getResponseCode();
        }
    }

    /**
     * Envia um arquivo ao destinatário.
     *
     * @param chatId Identificador de destinatário.
     * @param file Arquivo a ser enviado (imagem, documento, etc).
     * @param title Texto complementar repassado para a implementação.
     * @return Resultado do envio de acordo com a implementação.
     * @throws Exception
     */
    public String sendFile(final String chatId, final Object file, final String title) throws Exception {
        // extraFile and desc are passed as null, and title stays in the fourth position.
        return sendFile(chatId, file, null, title, null);
    }

    /**
     * Envia um arquivo ao destinatário.
     *
     * @param chatId Identificador de destinatário.
     * @param file Arquivo a ser enviado (imagem, documento, etc).
     * @param extraFile Arquivo complementar, pode ser nulo.
     * @param title Texto complementar repassado para a implementação.
     * @param desc Texto complementar, pode ser nulo.
     * @return Resultado do envio de acordo com a implementação.
     * @throws Exception
     */
    public abstract String sendFile(final String chatId, final Object file, final Object extraFile, final String title, final String desc) throws Exception;

    /**
     * Informa se a sessÃ£o deve ser encerra. Se verdadeiro, o serviÃ§o chamarÃ¡ 'logout' para remover credenciais.
     *
     * @return Informa se o usuÃ¡rio permanece ou nÃ£o.
     * @throws Exception
     */
    public boolean logout() throws Exception {
        return false;
    }

    /**
     * Informa o status da conexÃ£o ou instalaÃ§Ã£o, serÃ¡ usado o primeiro item que estiver ATIVO=true.
     *
     * @return Chaves possÃ­veis:-<br>
     * 'ATIVO' = "true" ou "false", usada para determinar o status atual.<br>
     * 'DESCRICAO' = Mensagem a ser exibida para o usuÃ¡rio.
     * @throws Exception
     */
    public Map<String, Object> getStatus() throws Exception {
        // An empty map contains no entry with ATIVO set to true.
        return new TreeMap<String, Object>();
    }

    /**
     * Indica se a sessÃ£o Ã© de uso gratuÃ­to/demonstraÃ§Ã£o.
     *
     * @return Verdadeiro se gratuÃ­to/demostraÃ§Ã£o.
     * @throws Exception
     */
    public abstract boolean isTrial();

    /**
     * Processa as respostas do Webhooks. Valor serÃ¡ usado para verificar se o webhook Ã© legÃ­vel.
     *
     * @param webhookAnswer Resposta vindo do Webhook, sai "payload" do 'POST'.
     * @return Dados para usar na plataforma. Por padrão retorna o próprio valor recebido.
     */
    public Object processReply(final Object webhookAnswer) throws Exception {
        return webhookAnswer;
    }

    /**
     * LÃª o conteÃºdo 'raw' da requisiÃ§Ã£o.
     *
     * @param payload Objeto enviado no HTTP Payload, recebido via 'ProcessReply(...)'.
     * @return ConteÃºdo lido vindo do 'webhook' (POST).
     * @throws Exception
     */
    protected String readPayload(final Object payload) throws Exception {
        // A servlet request or a stream is consumed by this call. Any other object is returned
        // through String.valueOf, so null becomes "null". Streams are read as UTF-8.
        if (payload instanceof HttpServletRequest) {
            return getRequestBody((HttpServletRequest) payload);
        }
        else if (payload instanceof InputStream) {
            return getReadInputStream((InputStream) payload, "UTF-8");
        }
        return String.valueOf(payload);
    }
    
    
    
    /**
     * Obtém o QR Code para conectar a sessão.
     *
     * @return QR Code de acordo com a implementação.
     * @throws Exception
     */
    public abstract String getQrCode() throws Exception;

    /**
     * Envia mensagem ao destinatÃ¡rio e esperar resposta de 'getMessages(...)'.
     *
     * @param chatId Identificador de destinatÃ¡rio.
     * @param message Mensagem a ser enviada para o destinatÃ¡rio.
     * @return Nulo se falhou o envio, caso contrÃ¡rio ID da mensagem.
     */
    public abstract String sendMessage(final String chatId, final String message) throws Exception;

    /**
     * Envia mensagem de templates para outro dispositivo.
     *
     * @param whatsAppCode Numero de telefone do destinatÃ¡rio.
     * @param template Mapa do template, vindo do 'getMessageTemplate'.
     * @param parameters ParÃ¢metro(s) das variÃ¡veis para substituir na mensagem.
     * @return Nulo se falhou o envio e sem detalhes do erro, caso contrÃ¡rio nÃ£o nulo (geralmente o ID).<br><br>
     * Em algumas implementaÃ§Ã£o os cÃ³digos de erro ficam no formato: ERRO_CODE:Texto da mensagem.<br>
     * @throws Exception
     */
    public String sendMessageTemplate(final String whatsAppCode, final Map<String, Object> template, final List<Object> parameters) throws Exception {
    	// The template must carry a non-empty TEXTO_ALTERNATIVO. This default never uses the
    	// template id and sends that text as a plain message. A non-String value there raises
    	// ClassCastException.
    	String textoAlternativo = (String)(template.get("TEXTO_ALTERNATIVO"));
    	if (StrUtils.isNullOrEmpty(textoAlternativo)) {
            throw new L2Exception("O item 'TEXTO_ALTERNATIVO' n\u00e3o foi informado.");
    	}
    	// Placeholders are 1-based: list item 0 fills "{{1}}" and item 1 fills "{{2}}". For
    	// example, "Code {{1}} for {{2}}" with ["A1", 7] becomes "Code A1 for 7". A null item is
    	// written as "null". Placeholders numbered past the list size are not touched by this
    	// loop.
    	for (int i = 0; i < parameters.size(); i++) {
            String textoEnviar = String.valueOf(parameters.get(i));
            String textoSubstituir = String.valueOf(i + 1);
            textoAlternativo = StrUtils.replaceAll(textoAlternativo, "{{" + textoSubstituir + "}}", textoEnviar);
    	}
        return sendMessage(whatsAppCode, textoAlternativo);
    }

    /**
     * Envia uma mensagem com menu de opcoes; so os canais que tem menu sobrescrevem.
     */
    public String sendMessageOptions(String to, String header, String text, String button, String listBtn, Object options, String footer) throws Exception {
        throw new L2Exception("Envio de op\u00e7\u00f5es n\u00e3o suportado por este canal.");
    }

    /**
     * Nome do arquivo no fim da URL/caminho ("C:\\docs\\a.pdf" da "a.pdf"); sem barra, "anexo.arquivo".
     */
    protected String extractFileNameFromURL(String uri) {
        String normalized = uri.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("/"));
        int index = normalized.lastIndexOf("/");
        if (index > 0 && index < normalized.length()) {
            return normalized.substring(index + 1);
        }
        return "anexo.arquivo";
    }

    /**
     * Drena as mensagens jÃ¡ recebidas.
     *
     * @param request Request do webhook.
     * @return Lista de mensagens legÃ­vel, formato 'protocoloMensagem'.
     * @throws Exception
     */
    public abstract List<Map<String, Object>> getMessages(final Object request) throws Exception;

    /* --------------------------------------------- */
    /* --- Gerenciamento dos callbacks/webhooks. --- */
    /* --------------------------------------------- */

    /**
     * Configura a 'callback', para as chamadas de recebimento de mensagem (seja por webhook, ou polling).
     *
     * @param callback ReferÃªncia da classe chamadora.
     */
    public void setCallback(final ChatCallback callback) {
        this.callback = callback;
    }

    /**
     * Notifica o callback sobre uma mensagem recebida.
     *
     * @param message Objeto deserializado, vindo do 'getMessages' ou 'callback'.
     */
    protected void notifyReceiveMessage(final Map<String, Object> message) {
        // This prints on every call regardless of DEBUG. A single message is wrapped in a
        // one-element list so the callback always receives a list.
        System.out.println("notifyReceiveMessage: " + message);
        if (callback != null) {
            List<Map<String, Object>> messages = new ArrayList<>();
            messages.add(message);
            callback.onReceive(this, messages);
        }
    }

    /**
     * Notifica o callback sobre uma mensagem enviada.
     *
     * @param message Mensagem enviada.
     */
    protected void notifySendMessage(final Map<String, Object> message) {
        if (DEBUG) {
            System.out.println("notifySendMessage: " + message);
        }
        if (callback != null) {
            List<Map<String, Object>> messages = new ArrayList<>();
            messages.add(message);
            callback.onSend(this, messages);
        }
    }

    /**
     * Notifica o callback sobre uma mensagem recebida.
     *
     * @param messages Objetos deserializado, vindo do 'getMessages' ou 'callback'.
     */
    protected void notifyReceiveMessage(final List<Map<String, Object>> messages) {
        if (DEBUG) {
            System.out.println("notifyReceiveMessage(s): " + messages.size());
        }
        if (callback != null) {
            callback.onReceive(this, messages);
        }
    }

    /**
     * Notifica o callback sobre a mudança de status da conexão.
     *
     * @param status Novo status.
     */
    protected void notifyStatusChanged(final String status) {
        // This also prints regardless of DEBUG. Without a callback, the status is only printed.
        System.out.println("notifyStatusChanged: " + status);
        if (callback != null) {
            callback.onStatus(this, status);
        }
    }

    /**
     * Notifica o callback quando a situação (ATIVO) de getStatus difere da última avisada; a
     * primeira conta como mudança.
     *
     * @param status Retorno de getStatus.
     */
    protected void notifyStatusChanged(final Map<String, Object> status) {
        Boolean ativo = Boolean.TRUE.equals(status.get(ATIVO));
        if (!ativo.equals(ultimoAtivo)) {
            ultimoAtivo = ativo;
            notifyStatusChanged(ativo ? ATIVO : "INATIVO");
        }
    }

    /**
     * Retorna o ID usado para conectar.
     *
     * @return Id informado na criação, indicando o 'sessionid', 'login' ou outra forma de conexão com a plataforma.
     */
    public String getId() {
        return id;
    }

    /* ------------------------------------ */
    /* --- UtilitÃ¡rios internos/finais. --- */
    /* ------------------------------------ */

    /**
     * Extrai a extensÃ£o do arquivo para o MimeType informado.<br><br>
     *
     * @param mimeType Tipo de arquivo, exemplo "image/jpeg", "application/pdf", "text/html", etc.
     * @return Uma extensÃ£o de arquivo, exemplo: ".jpeg", ".pdf", ".html". Sem subtipo retorna ".file".
     */
    protected String getMimeFileExtension(final String mimeType) {
        // Parameters after ";" are dropped; for example, "audio/ogg; codecs=opus" gives ".ogg". A
        // value without "/" and "application/octet-stream" both give ".file". Other subtypes pass
        // through unchanged, so "image/jpeg" gives ".jpeg", not ".jpg". mimeType must not be null.
        String[] mimeTypes = mimeType.split("/");
        if (mimeTypes.length < 2) {
            return ".file";
        }
        int iPos = mimeTypes[1].indexOf(";");
        if (iPos > 0) {
            mimeTypes[1] = mimeTypes[1].substring(0, iPos);
        }
        return ("octet-stream".equals(mimeTypes[1])) ? ".file" : ("." + mimeTypes[1]);
    }

    /**
     * Extrai o nome do arquivo para o MimeType informado.<br><br>
     *
     * @param mimeType Tipo de arquivo, exemplo "image/jpeg", "application/pdf", "text/html", etc.
     * @return Um nome de um arquivo com extensÃ£o, exemplo: "image.jpeg", "application.pdf", "text.html".
     */
    protected String buildMimeFileName(final String mimeType) {
        // This uses the same parsing as getMimeFileExtension, with the main type as the base name:
        // "application/pdf" gives "application.pdf".
        String[] mimeTypes = mimeType.split("/");
        if (mimeTypes.length < 2) {
            return "unknown.file";
        }
        int iPos = mimeTypes[1].indexOf(";");
        if (iPos > 0) {
            mimeTypes[1] = mimeTypes[1].substring(0, iPos);
        }
        return ("octet-stream".equals(mimeTypes[1])) ? "unknown.file" : (mimeTypes[0] + "." + mimeTypes[1]);
    }

    /**
     * Identifica o MimeType pelos primeiros bytes do arquivo.<br><br>
     *
     * @param header Conteúdo (ou início) do arquivo.
     * @return MimeType identificado, ou "application/octet-stream" se desconhecido.
     */
    protected String getMimeType(final byte[] header) {
        // Content of 10 bytes or fewer is always reported as octet-stream, even when it starts
        // with a known signature. Java bytes are signed, so byte values above 127 appear here as
        // negative numbers. The checks run in order and the first match wins. The BMP test looks
        // at only two bytes.
        if( header.length > 10 )
        {
            if ( header[0] ==  -1
                && header[1] ==  -40
                && header[2] ==  -1)
            {
                return "image/jpeg";
            }

            if ( header[0] == -119
                && header[1] == 80
                && header[2] == 78
                && header[3] == 71
                && header[4] == 13)
            {
                return "image/png";
            }

            if ( header[0] == 71
                && header[1] == 73
                && header[2] == 70
                && header[3] == 56)
            {
                return "image/gif";
            }

            if (header[0] == 66
                && header[1] == 77)
            {
                return "image/bmp";
            }

            if ( header[0] == 37
                && header[1] == 80
                && header[2] == 68
                && header[3] == 70)
            {
                return "application/pdf";
            }

            if ( header[0] == 80
                && header[1] == 75
                && header[2] == 3
                && header[3] == 4)
            {
                return "application/zip";
            }
        }

        return "application/octet-stream";
    }

    protected String getMimeType(final Object file) {
        // A byte[] is judged by its content. Anything else, including File and null, goes through
        // String.valueOf and is judged only by its name; null becomes "null", which has no
        // extension.
        if (file instanceof byte[])
        {
            return getMimeType((byte[]) file);
        }
        return getMimeType(String.valueOf(file));
    }

    protected String getMimeType(final String fileName) {
        // Only the last path segment is examined. A dot at position 0 does not count, so ".png" or
        // a name without a dot gives octet-stream. Matching ignores case, and only "tif" is
        // mapped, not "tiff".
        String nomeArquivo = new File(fileName).getName();
        int iPosicao = nomeArquivo.lastIndexOf(".");
        if (iPosicao > 0)
        {
            String extensao = nomeArquivo.substring(iPosicao + 1);

            if (extensao.equalsIgnoreCase("jpeg")
                || extensao.equalsIgnoreCase("jpg"))
            {
                return "image/jpeg";
            }

            if (extensao.equalsIgnoreCase("png"))
            {
                return "image/png";
            }

            if (extensao.equalsIgnoreCase("gif"))
            {
                return "image/gif";
            }

            if (extensao.equalsIgnoreCase("tif"))
            {
                return "image/tiff";
            }

            if (extensao.equalsIgnoreCase("bmp"))
            {
                return "image/bmp";
            }

            if (extensao.equalsIgnoreCase("pdf"))
            {
                return "application/pdf";
            }

            if (extensao.equalsIgnoreCase("zip"))
            {
                return "application/zip";
            }

            if (extensao.equalsIgnoreCase("ogg")
                || extensao.equalsIgnoreCase("oga"))
            {
                return "audio/ogg";
            }
        }
        return "application/octet-stream";
    }
    
    /**
     * ObtÃ©m uma prÃ©via da imagem para quando conectar em 'sendFile' ser usado no 'preview'.
     * @param file Arquivo (InputStream, byte[] ou caminho) da imagem.
     * @return Imagem resumo em base64, ou nulo se não for imagem.
     */
    protected String buildPreview(Object file) throws L2Exception, IOException {        
        // The stream is read to its end into memory and is not closed here, so the caller cannot
        // read it again.
        if (file instanceof InputStream) {
            InputStream is = (InputStream) file;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] bb = new byte[1024];
            int iRead = 0;
            while ((iRead = is.read(bb)) != -1) {
                buffer.write(bb, 0, iRead);
            }
            file = buffer.toByteArray();
        }
        // Byte content that sniffs as an image is encoded at full size. Only a file path goes
        // through the 100x100 resize.
        if (file instanceof byte[]) {
        	byte[] imagem = (byte[]) file;
	        if (getMimeType(imagem).startsWith("image")) {
	            return Base64.encode(imagem);
	        }
        } else {
            String sFile = String.valueOf(file);
            if (sFile.startsWith("http://") || sFile.startsWith("https://")) {
                return null; // TODO: baixar o arquivo.
            }
    
            File f = new File(sFile);
            if (f.exists() == false) {
                return null;
            }
    
            // For a path, the extension alone decides whether it is an image. Any failure while
            // resizing yields a null preview instead of an exception.
            if (this.getMimeType(sFile).startsWith("image")) {
                try {
                    return Base64.encode(imageResize(f));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Redimenciona a imagem para 100x100.
     * Se altura = 0, calcula-se pela proporção da largura especificada.
     * Se largura = 0, calcula-se pela proporção da altura especificada.
     * Se altura e largura = 0, mantem-se a altura/largura da imagem original.
     *
     * @param arquivoImagem Arquivo da imagem para redimencionar.
     * @return Conteúdo em JPEG do arquivo com redimencionada.
     */
    private static byte[] imageResize(final File arquivoImagem) throws IOException {
        // The target size is fixed at 100x100, so the zero-size branches below never run with
        // these values, and the aspect ratio is not kept.
        int largura = 100; 
        int altura = 100;
        int qualidade = 50;
        // ImageIO.read returns null when no reader recognises the file. The getWidth call then
        // throws, which buildPreview turns into a null preview.
        BufferedImage originalImage = ImageIO.read(arquivoImagem);
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();
        if (largura == 0 && altura == 0) {
            largura = originalWidth;
            altura = originalHeight;
        }
        if (largura == 0) {
            float ratio = (float)altura / (float)originalHeight;
            largura = Math.max((int)(ratio * originalWidth), 1);
        }
        if (altura == 0) {
            float ratio = (float)largura / (float)originalWidth;
            altura = Math.max((int)(ratio * originalHeight), 1);
        }

        // The JPEG writer accepts neither alpha nor custom types, so every image is drawn into an
        // RGB image.
        BufferedImage resizedImage = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = resizedImage.createGraphics();
        g.setComposite(AlphaComposite.Src);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        Object renderHint = RenderingHints.VALUE_RENDER_DEFAULT;
        if (qualidade >= 75) {
            renderHint = RenderingHints.VALUE_RENDER_QUALITY;
        } else if (qualidade <= 25) {
            renderHint = RenderingHints.VALUE_RENDER_SPEED;
        }
        g.setRenderingHint(RenderingHints.KEY_RENDERING, renderHint);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, qualidade >= 50 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, qualidade >= 50 ? RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY : RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g.drawImage(originalImage, 0, 0, largura, altura, null);
        g.dispose();

        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts this image in JPEG form, and then
        // null is returned.
        if (ImageIO.write(resizedImage, "jpg", outSteam)) {
            return outSteam.toByteArray();
        }
        return null;
    }
    
    /**
     * Copia o arquivo para a pasta de arquivos temporários e obtém a URL dele.
     * @param file Caminho/URL (String), File ou conteúdo (byte[]) do arquivo.
     * @return URL do arquivo. URLs HTTP(S) são retornadas sem cópia; nulo se o texto for vazio.
     */
    protected String getFileURL(Object file) throws L2Exception, IOException {
        // Strings are classified by prefix. http or https in any letter case is returned
        // unchanged. A "file:" prefix is cut by 5 characters, so "file:/tmp/a.png" becomes
        // "/tmp/a.png". A path starting with "/" or one of the listed drive prefixes becomes a
        // File, and anything else is rejected.
        if (file instanceof String) {
            String sFile = (String)file;
            if (StrUtils.isNullOrEmpty(sFile)) {
                return null;
            }
            String sFileUpper = sFile.toUpperCase();
            if (sFileUpper.startsWith("HTTP:") || sFileUpper.startsWith("HTTPS:")) {
                return sFile;
            }
            if (sFileUpper.startsWith("FILE:")) {
            	file = new File(sFile.substring(5));
            } else if (sFile.startsWith("/")) {
    			file = new File(sFile);
            } else if (sFileUpper.startsWith("C:\\") || sFile.startsWith("E:\\") || sFile.startsWith("F:\\")) {
    			file = new File(sFile);
            } else {
                throw new L2Exception("URL de arquivo n\u00e3o suportada.");
            }
        }
        // The configuration checks come after the string handling, so a web URL works even without
        // TMP_DIR and TMP_URL.
        if (StrUtils.isNullOrEmpty(tempFileDir)) {
            throw new L2Exception("Pasta de arquivos tempor\u00e1rios n\u00e3o foi configurada ('TMP_DIR').");
        }
        if (StrUtils.isNullOrEmpty(tempFileUrl)) {
            throw new L2Exception("A URL da pasta de arquivos tempor\u00e1rios n\u00e3o foi configurada ('TMP_URL').");
        }
        // The random UUID keeps names unique per call. Bytes are saved flat as uuid plus the
        // sniffed extension, for example "<uuid>.png". A File is copied into a uuid subfolder
        // under its own name, for example "<uuid>/a.pdf".
        final String uuid = UUID.randomUUID().toString();
        String folderFile;
        if (file instanceof byte[]) {
            byte[] imagem = (byte[]) file;
            String mimeType = getMimeType(imagem);            
            folderFile = uuid + getMimeFileExtension(mimeType);
            File vFileTo = new File(tempFileDir + File.separator + folderFile);
            FileOutputStream outputStream = new FileOutputStream(vFileTo);
            try {
                outputStream.write(imagem, 0, imagem.length);
            } finally {
                outputStream.close();
            }
            // deleteOnExit removes the file only when the JVM exits normally, so copies accumulate
            // in TMP_DIR until then. For a copied File only the file is registered, not its uuid
            // folder.
            vFileTo.deleteOnExit();
        } else if (file instanceof File) {
            File vFileFrom = (File) file;
            if (vFileFrom.exists() == false) {
                throw new L2Exception("Arquivo n\u00e3o encontrado: " + vFileFrom.getAbsolutePath());
            }
            folderFile = uuid + File.separator + vFileFrom.getName();
            File vFileTo = new File(tempFileDir + File.separator + folderFile);
            try {
                copyFileTo(vFileFrom, vFileTo);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new L2Exception("Falha ao tentar copiar para o arquivo tempor\u00e1rio em: " + vFileTo.getAbsolutePath());
            }            
            vFileTo.deleteOnExit();
        } else {
            throw new L2Exception("Arquivo n\u00e3o suportado: " + file);
        }
        // TMP_URL is joined directly to the relative name, so it needs its own trailing separator.
        return tempFileUrl + folderFile;
    }
    
    /**
     * Deixar de usar o host local pode ser usar um outro servidor.
     * @param file String URL aponta para um host, não precisa ser o 'hostLocal'.
     * @return TRUE se essa url não foi do host local.
     */
    protected boolean isExternalUrl(final Object file) {
        if (file != null && file instanceof String) {
            String sFile = (String)file;
            if (sFile.startsWith("http://")) {
                return true;
            }
            if (!sFile.toUpperCase().startsWith("HTTP")) {
                // a local path is no URL: getFileURL copies it to TMP_URL
                return false;
            }
            if (!StrUtils.isNullOrEmpty(tempFileHost)) {
                // URI.create throws IllegalArgumentException for text that is not a valid URI,
                // such as a path with backslashes.
                URI uri = URI.create(sFile);
                if (tempFileHost.equals(uri.getHost())) {
                    return false;
                }
            }
            return !StrUtils.isNullOrEmpty(tempFileUrl) && !sFile.startsWith(tempFileUrl);
        }
        return false;
    }

    /**
     * Copia um arquivo para outro.
     *
     * @param fileFrom Arquivo origem.
     * @param fileTo Arquivo destino.
     * @throws IOException Falha na cÃ³pia do arquivo.
     * @return TRUE se copiou, FALSE se origem ou destino for nulo.
     */
    private static final boolean copyFileTo(final File fileFrom, final File fileTo) throws Exception {
        if (fileFrom == null || fileTo == null) {
            return false;
        }
        // Missing parent folders are created before the destination is opened. An existing
        // destination is overwritten.
        if (fileTo.exists() == false) {
            fileTo.getParentFile().mkdirs();
        }
        InputStream bis = null;
        OutputStream bos = null;
        try {
            bis = new FileInputStream(fileFrom);
            bos = new FileOutputStream(fileTo);
            int iTam;
            byte[] bb = new byte[512];
            while ((iTam = bis.read(bb)) > 0) {
                bos.write(bb, 0, iTam);
            }
            return true;
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * ObtÃ©m uma bandeira verdadeiro o falso.
     *
     * @param registro Mapa de conteúdo para pegar os dados em buscar a chave informada.
     * @param chave Chave a ser consultada no mapa de registro.
     * @param padrao Caso a chave falte ou o valor seja nulo, assume esse mesmo valor.
     * @return Verdadeiro para "S", "T", "TRUE", "1", Boolean verdadeiro ou número igual a 1. Caso contrÃ¡rio falso.
     */
    protected boolean getBool(final Map<String, Object> registro, final String chave, final boolean padrao) {
        // A key that is present with a null value falls back to the default. Numbers go through
        // intValue, so 1.9 is true and 2 is false. Among strings, only "S", "T" and "true" (any
        // case) or exactly "1" are true. Any other present value, such as "yes" or " 1", is false
        // regardless of the default.
        if (registro.containsKey(chave)) {
            Object valor = registro.get(chave);
            if (valor == null) {
                return padrao;
            }
            if (valor instanceof Boolean) {
                return (Boolean) valor;
            }
            if (valor instanceof Number) {
                return (((Number) valor).intValue() == 1);
            }
            String reply = String.valueOf(valor);
            return "S".equalsIgnoreCase(reply)
                   || "true".equalsIgnoreCase(reply)
                   || "T".equalsIgnoreCase(reply)
                   || "1".equals(reply);
        }
        return padrao;
    }

    /**
     * ObtÃ©m um texto obrigatório, garantindo que não seja vazio.
     *
     * @param registro Mapa de conteúdo para pegar os dados em buscar a chave informada.
     * @param chave Chave a ser consultada no mapa de registro.
     * @param errorMessageZero Mensagem de erro quando nÃ£o encontrar a chave.
     * @return Texto não vazio. Caso contrÃ¡rio lança uma exceção.
     */
    protected String getStringObg(final Map<String, Object> registro, final String chave, final String errorMessageZero) throws L2Exception {
        // A missing key, a null value and an empty text all raise the given message. Any other
        // object is accepted through String.valueOf, so numbers pass.
        if (registro.containsKey(chave)) {
            Object oValue = registro.get(chave);
            if (oValue != null) {
                String retorno = String.valueOf(oValue);
                if (StrUtils.isNullOrEmpty(retorno) == false) {
                    return retorno;
                }
            }
        }
        throw new L2Exception(errorMessageZero);
    }

    /**
     * ObtÃ©m todo o conteÃºdo recebido.
     *
     * @param request Requisição com o conteúdo do webhook (POST).
     * @return ConteÃºdo original enviado no webhook, lido no encoding da requisição (UTF-8 se não informado).
     * @throws Exception Tratar na camada acima.
     */
    private static final String getRequestBody(final HttpServletRequest request) throws Exception {

        /* Assegura o enconding/charset */
        String encoding = null;
        // An exception while reading the encoding is only printed, and the encoding then falls
        // back to UTF-8.
        try {
            encoding = request.getCharacterEncoding();
        } catch (Exception 	ex) {
            ex.printStackTrace();
        }
        if (StrUtils.isNullOrEmpty(encoding)) {
            encoding = "UTF-8";
        }

        return getReadInputStream(request.getInputStream(), encoding);
    }

    /**
     * Le o conteÃºdo do Inputstream e converte para o encoding informado.
     *
     * @param stream conteÃºdo lido da requisiÃ§Ã£o por completo. Pode ser nulo, retornarÃ¡ "".
     * @param charsetEncoding EspecificaÃ§Ã£o do tipo de 'charset encoding'.
     * @return ConteÃºdo lido.
     * @throws IOException
     */
    private static final String getReadInputStream(final InputStream stream, final String charsetEncoding) throws Exception {

        /* LÃª conteÃºdo original (Inputstream -> String) */
        // A null stream yields "". An unknown charset name throws before anything is read. Closing
        // the reader also closes the stream, so a request body can be read only once.
        StringBuilder localRetorno = new StringBuilder();
        BufferedReader localReader = null;
        try {
            if (stream != null) {
                localReader = new BufferedReader(new InputStreamReader(stream, charsetEncoding));
                char[] charBuffer = new char[128];
                int bytesRead = -1;
                while ((bytesRead = localReader.read(charBuffer)) > 0) {
                    localRetorno.append(charBuffer, 0, bytesRead);
                }
            } else {
                localRetorno.append("");
            }
        } catch (IOException 	ex) {
            throw ex;
        }
        finally {
            if (localReader != null) {
                try {
                    localReader.close();
                } catch (IOException 	ex) {
                    throw ex;
                }
            }
        }
        return localRetorno.toString();
    }

    /**
     * Converte o TRUE/FALSE vindo do servidor.
     * @param value Valor vindo do servidor.
     * @param padrao Valor a ser assumido como padrÃ£o.
     * @return TRUE ou FALSE de acordo com a expressÃ£o confirmada.
     */
    protected Boolean getBool(final Object value, final Boolean padrao) {
        // The rules are the same as in the map version, but the boxed default is returned as is
        // and may be null.
        if (value == null) {
            return padrao;
        }
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof Number) {
            return ((Number)value).intValue() == 1;
        }
        final String reply = String.valueOf(value);
        return "S".equalsIgnoreCase(reply) || "true".equalsIgnoreCase(reply) || "T".equalsIgnoreCase(reply) || "1".equals(reply);
    }

    /**
     * Adiciona a localizaÃ§Ã£o recebida na mensagem.
     * @param message Mensagem recebida se houver.
     * @param placeName Nome da localizaÃ§Ã£o.
     * @param placeAddress Nome complementar da localizaÃ§Ã£o.
     * @param latitude Valor da latitude da localizaÃ§Ã£o.
     * @param longitude Valor da longitude da localizaÃ§Ã£o.
     */
    protected void addLocation(final Map<String, Object> message, final String placeName, final String placeAddress, final String latitude, final String longitude) {

        // Name and address lines are optional; when both are empty, a generic line takes their
        // place. Latitude and longitude are inserted verbatim, so "-23.5" and "-46.6" end the
        // content with "Latitude: -23.5, Longitude: -46.6.". Any earlier CONTEUDO and TIPO in the
        // message are overwritten.
        StringBuilder conteudo = new StringBuilder();
        if (!StrUtils.isNullOrEmpty(placeName)) {
            conteudo.append(placeName).append("\n");
        }
        if (!StrUtils.isNullOrEmpty(placeAddress)) {
            conteudo.append(placeAddress).append("\n");
        }
        if (conteudo.length() == 0) {
            conteudo.append("Localiza\u00e7\u00e3o recebida.\n");
        }
        conteudo.append("https://www.google.com.br/maps/?q=").append(latitude).append(",").append(longitude).append("\n");
        conteudo.append("Latitude: ").append(latitude).append(", Longitude: ").append(longitude).append(".");
        message.put(MSG_CONTEUDO, conteudo.toString());
        message.put(MSG_LATITUDE, latitude);
        message.put(MSG_LONGITUDE, longitude);
        message.put(MSG_TIPO, MSG_TIPO_LOCALIZACAO);
    }

    /**
     * Cria um novo arquivo temporÃ¡rio usando a configuraÃ§Ã£o.
     * @param prefix Nome inicial para o arquivo temporÃ¡rio.
     * @param suffix ExtensÃ£o do arquivo temporÃ¡rio.
     * @return Arquivo temporário criado.
     * @throws IOException Falha ao criar arquivo temporÃ¡rio.
     */
    protected File newTempFile(final String prefix, final String suffix) throws IOException, L2Exception {
        if (StrUtils.isNullOrEmpty(tempFileDir)) {
            throw new L2Exception("Pasta de arquivos tempor\u00e1rios n\u00e3o foi configurada ('TMP_DIR').");
        }
        // File.createTempFile needs a prefix of at least 3 characters and uses ".tmp" when suffix
        // is null. Unlike getFileURL, the file is not registered for deletion.
        return File.createTempFile(prefix, suffix, new File(tempFileDir));
    }

    /**
     * ObtÃ©m a URL do arquivo (temporÃ¡rio).
     * @param fileTemp Nome do arquivo temporÃ¡rio.
     * @return URL do arquivo temporÃ¡rio.
     */
    protected String getTempFileURL(final File fileTemp) {
        // This pairs with newTempFile, which creates files directly in TMP_DIR.
        return tempFileUrl + fileTemp.getName(); // TODO: Se houver subpastas no nome do arquivo, sera necessário normaliza-lo.
    }

    /**
     * (Brasil) Indica se o telefone informado Ã© celular.
     * @param brazilianPhone Os dois primeiros dÃ­gito sÃ£o de acordo com o paÃ­s, neste caso "55".
     * @return true se tiver 12 ou 13 dígitos e o quinto caracter for entre (>= '7' && <= '9').
     */
    protected static boolean isBrazilMobileNumber(final String brazilianPhone) {
        // The number is expected to be "55" plus two area digits, so index 4 is the first
        // subscriber digit. For 5511987654321 that digit is '9', and for 551187654321 it is '8'.
        // The length test runs first so that charAt(4) cannot go out of range.
        if (brazilianPhone == null || brazilianPhone.length() < 12) {
        	return false;
        }
        char primeiroDigito = brazilianPhone.charAt(4);
        // Lengths other than 12 or 13 are rejected even when the prefix matches. No check is made
        // that the other characters are digits.
        return brazilianPhone.startsWith("55")
               && primeiroDigito >= '7'
               && primeiroDigito <= '9'
               && (brazilianPhone.length() == 12 || brazilianPhone.length() == 13);
    }

    /**
     * Inclui ou remove o nono dÃ­gito do nÃºmero de telefone.
     * @param brazilianPhoneNumber NÃºmero de telefone celular.
     * @return Com 12 dígitos, inclui o 9 após o DD; caso contrário remove o dígito após o DD.
     */
    protected static String getAlternateMobileNumber(final String brazilianPhoneNumber) {
        // Any length other than 12 is treated as already carrying the ninth digit, and the
        // character at index 4 is removed whatever it is. For example, 551187654321 (12 digits)
        // becomes 5511987654321, and 5511987654321 (13 digits) becomes 551187654321. The input
        // must have at least 5 characters.
        String numeroAlternativo;
        if (brazilianPhoneNumber.length() == 12) {
            numeroAlternativo = brazilianPhoneNumber.substring(0, 4) + "9" + brazilianPhoneNumber.substring(4);
        }
        else {
            numeroAlternativo = brazilianPhoneNumber.substring(0, 4) + brazilianPhoneNumber.substring(5);
        }
        return numeroAlternativo;
    }

    /**
     * Integrações de chat que permitem criação de templates.<br><br>
     * 
     * @param verbose Se TRUE solicita um debug na integração.<br>
     * Solicitar porque algumas integrações pode ser fazer esse custo. Por padrão sempre é FALSE.<br><br>
     * 
     * @return SUCESSO com FALSE or TRUE.<br>
     * ERRO -> Texto com a descrição.<br>
     * ITENS -> Lista/array com objetos chave/valor. Cada item da lista é um arquivo. Algumas chaves é usadas pelo GetChat/ChatPixel:<br>
     * ID -> ID do local/arquivo/objeto/item desta lista. NAMESPACE -> Nome do Namespace usado no WhatsApp.<br>
     * TEMPLATE_ID -> ID para usar para enviar uma mensagem usando 'sendMessageTemplate' ou de acordo com a integração.<br>
     * TEMPLATE_CATEGORIA -> 'MARKETING', 'UTILITY', ou 'AUTHENTICATION'.<br>
     * LINGUAGEM -> Código da linguagem do 'template'. Exemplos: "pt_BR", "es_ES", etc.<br>
     * TEMPLATE_NOME -> Deve ser em letras minúsculas e com palavras unidas sem espaços.<br>
     * Algumas implementações internas do GetChat pode-se encotrar: 'DESCRICAO' (TEXTO_BODY/TEXTO_ALTERNATIVO) e 'TIPO' (ANEXO/TEXTO), etc.<br>
     * etc.<br>
     */
    public Map<String, Object> getTemplatesMessages(boolean verbose) {
        return EMPTY_TEMPLATE_LIST;
    }
}
