/*
 * Sends and receives chat messages through an HTTP server whose base URL is given at init, turning
 * each outgoing text, media link or template into a JSON body posted to /v1/messages. init must
 * run first: it stores the server address and credentials and logs in at /v1/users/login with
 * Basic credentials, which yields a bearer token and its expiry. Each later request gets its
 * headers from getAuthHeaders, which logs in again once that expiry has passed. Phone numbers
 * starting with "+" are checked at /v1/contacts before sending. Incoming payloads go through
 * processReply, which normalizes messages and delivery statuses into upper-case keys and downloads
 * attached media into temporary files.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps per-instance connection state (server address, credentials, current token and expiry) and
 * calls inherited helpers such as sendData2, getFileURL, getMimeType, readPayload, addLocation and
 * newTempFile. Failures are mostly reported as returned strings starting with "ERRO:" rather than
 * as exceptions, so callers must check that prefix.
 */
public abstract class WAAbsOfficialAppProxy extends ChatProxy {

    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is shared by every instance and subclass. It starts true and, once isTrial
     * finds an authorization, it stays false for the rest of the process.
     */
    private static boolean _trial = true;

    /**
     * Keys read from the parameter map passed to init. SERVER holds the base URL, and every
     * endpoint path is appended to it directly.
     */
    protected static final String KEY_INSTANCIA = "SERVER";
    private static final String KEY_USER = "USER";
    protected static final String KEY_PASSWORD = "PASSWORD";
    private static final String KEY_NEW_PASSWORD = "NEW_PASSWORD";
    private static final String KEY_TOKEN = "USER";

    private String instancia;
    private String token;
    /**
     * Starts at the epoch so that the first getToken call logs in unless auth has already stored a
     * later expiry.
     */
    private Date expires_after = new Date(0);
    private String username;
    private String password;
    private String newPassword;
    /**
     * Keyed by the phone number exactly as passed, including the leading "+". getWhatsAppContactID
     * reads it before it calls the contacts endpoint.
     */
    private Map<String, String> wa_idsCache = new ConcurrentHashMap<>();

    protected WAAbsOfficialAppProxy(String id) {
        super(id);
    }

    @Override
    public void init(Map<String, Object> parametros) throws Exception {
        // The parent's init runs before the fields below are read and before the login request is
        // made.
        super.init(parametros);

        instancia = (String) parametros.get(KEY_INSTANCIA);
        token = (String) parametros.get(KEY_USER);

        username = (String) parametros.get(KEY_USER);
        password = (String) parametros.get(KEY_PASSWORD);
        newPassword = (String) parametros.get(KEY_NEW_PASSWORD);

        // Must come last, because auth reads instancia, username, password and newPassword from
        // the lines above. auth catches its own exceptions, so a failed login does not make init
        // throw.
        auth();
    }

    /**
     * Always returns an empty list. Incoming messages reach this class only through processReply.
     */
    @Override
    public List<Map<String, Object>> getMessages(@SuppressWarnings("unused") Object parametros) {
        // Não tem...
        return new ArrayList<>();
    }

    @Override
    public String sendMessage(String telefone, String mensagem) throws Exception {
        // TreeMap sorts keys, so the JSON fields come out in alphabetical order, e.g.
        // {"text":{"body":"oi"},"type":"text"}. sendMessageBody adds the recipient fields later.
        Map<String, Object> msg = new TreeMap<>();
        msg.put("type", "text");

        Map<String, Object> txt = new TreeMap<>();
        txt.put("body", mensagem);
        msg.put("text", txt);

        return sendMessageBody(telefone, msg);
    }

    @Override
    public String sendFile(String telefone, Object anexo, Object anexoEncoded, String descricao, String mensagem)
            throws Exception {

        // Only absolute http or https links are accepted, and the check ignores case. Any other
        // value returns an error string without sending anything.
        String url = getFileURL(anexo);

        if (!(url.toUpperCase().startsWith("HTTP:") || url.toUpperCase().startsWith("HTTPS:")))
            return "ERRO:Esta integração só aceita envio de anexos através de link HTTPS.";

        String mimeType = getMimeType(url);

        // The type is picked by substring match on the MIME type: "image/png" gives image,
        // "video/mp4" gives video, and anything else, such as "application/pdf", gives document.
        String type = "";
        if (mimeType.contains("image"))
            type = "image";
        else if (mimeType.contains("video"))
            type = "video";
        else
            type = "document";

        Map<String, Object> msg = new TreeMap<>();
        msg.put("type", type);

        Map<String, Object> doc = new TreeMap<>();
        doc.put("caption", descricao);
        doc.put("link", url);
        msg.put(type, doc);

        return sendMessageBody(telefone, msg);
    }

    /**
     * A number without a leading "+" is returned unchanged, as if it were already a contact id.
     * For "+" numbers, the stored entry is used if present. Otherwise it POSTs
     * {"blocking":"wait","contacts":["+123"]} and reads the first returned contact. If the
     * response has no contacts list at all, control reaches the end and the number is returned
     * unchanged.
     */
    private String getWhatsAppContactID(String telefone) throws Exception {
        if (telefone.startsWith("+")) {
            String whatsAppID = wa_idsCache.get(telefone);
            if (whatsAppID == null) {
                Map<String, Object> response = new TreeMap<>();

                Map<String, Object> body = new TreeMap<>();
                List<Object> contacts = new ArrayList<>();

                body.put("blocking", "wait");
                contacts.add(telefone);
                body.put("contacts", contacts);

                String _body = JsonUtils.toJson(body, true);

                StringBuilder _response = new StringBuilder();
                StringBuilder _error = new StringBuilder();

                int code = (sendData2(instancia + "/v1/contacts", "POST", _body, getAuthHeaders(), _response, _error));

                // Any status above 299 counts as failure, and getError turns the error body into
                // an "ERRO:" string.
                if (code > 299) {
                    return getError(_error.toString());
                }

                JsonUtils.jsonToMap(_response.toString(), response);

                if (response.containsKey("contacts") && (response.get("contacts") instanceof List)) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> ids = (List<Map<String, Object>>) response.get("contacts");

                    if (ids.size() > 0) {
                        Map<String, Object> wa = ids.get(0);
                        whatsAppID = String.valueOf(wa.get(""));

                        if (!StrUtils.isNullOrEmpty(whatsAppID)) {
                            String status = String.valueOf(wa.get("status"));
                            // The id is returned only when it is non-empty and the contact's
                            // status is exactly "valid".
                            if ("valid".equals(status)) {
                                return whatsAppID;
                            }
                        } else {
                            wa = null;
                        }

                        if (wa == null) {
                            wa = ids.get(0);
                        }

                        // Reached both when the id is empty and when the status is not "valid".
                        // The message reports the first contact's status.
                        String status = String.valueOf(wa.get("status"));
                        return String.format("ERRO: Número inválido '%s', situação '%s'.", telefone, status);
                    }

                    // Reached when the server returned an empty contacts list.
                    return String.format("ERRO: Número não cadastrado '%s'.", telefone);
                }
            } else {
                return whatsAppID;
            }
        }

        return telefone;
    }

    /**
     * Reads only the first entry of an "errors" list. With code C, title T and details D it
     * returns "ERRO:C - T (D)", and missing fields appear as "null". A body without that list is
     * returned whole after "ERRO:".
     */
    private String getError(String body) {
        Map<String, Object> err = new TreeMap<>();
        JsonUtils.jsonToMap(body, err);

        if (err.containsKey("errors") && (err.get("errors") instanceof List)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) err.get("errors");

            if (list.size() > 0) {
                Map<String, Object> e = list.get(0);
                String codigo = String.valueOf(e.get("code"));
                String motivo = String.valueOf(e.get("title"));
                String detalhe = String.valueOf(e.get("details"));

                return String.format("ERRO:%s - %s (%s)", codigo, motivo, detalhe);
            }
        }

        return "ERRO:" + body;
    }

    @Override
    public String sendMessageTemplate(String telefone, Map<String, Object> parametros, List<Object> args)
            throws Exception {

        // TEMPLATE and NAMESPACE are read unchecked. LINGUAGEM defaults to an empty string and
        // POLITICA_LINGUAGEM defaults to "deterministic".
        String hsm_Id = (String) parametros.get("TEMPLATE");
        String namespace = (String) parametros.get("NAMESPACE");
        String language = "";
        if (parametros.containsKey("LINGUAGEM"))
            language = (String) parametros.get("LINGUAGEM");

        String policy = "deterministic";
        if (parametros.containsKey("POLITICA_LINGUAGEM"))
            policy = (String) parametros.get("POLITICA_LINGUAGEM");

        Map<String, Object> msg = new TreeMap<>();

        msg.put("type", "template");

        Map<String, Object> template = new TreeMap<>();
        template.put("namespace", namespace);
        template.put("name", hsm_Id);

        Map<String, Object> lang = new TreeMap<>();
        lang.put("code", language);
        lang.put("policy", policy);

        template.put("language", lang);

        List<Object> components = new ArrayList<>();

        // At most one header is added. A document wins over an image, and an image wins over a
        // video. Only the document header also carries a filename taken from the link.
        if (parametros.containsKey("TEMPLATE_DOCUMENTO")) {
            Map<String, Object> headerParam = new TreeMap<>();
            headerParam.put("type", "document");
            Map<String, Object> media = new TreeMap<>();
            String link = (String) parametros.get("TEMPLATE_DOCUMENTO");
            media.put("link", link);
            headerParam.put("document", media);
            headerParam.put("filename", extractFileNameFromURL(link));
            components.add(templateHeader(headerParam));
        } else if (parametros.containsKey("TEMPLATE_IMAGEM")) {
            Map<String, Object> headerParam = new TreeMap<>();
            headerParam.put("type", "image");
            Map<String, Object> media = new TreeMap<>();
            String link = (String) parametros.get("TEMPLATE_IMAGEM");
            media.put("link", link);
            headerParam.put("image", media);
            components.add(templateHeader(headerParam));
        } else if (parametros.containsKey("TEMPLATE_VIDEO")) {
            Map<String, Object> headerParam = new TreeMap<>();
            headerParam.put("type", "video");
            Map<String, Object> media = new TreeMap<>();
            String link = (String) parametros.get("TEMPLATE_VIDEO");
            media.put("link", link);
            headerParam.put("video", media);
            components.add(templateHeader(headerParam));
        }

        // The body component is always added, even when args is null or empty, in which case its
        // parameters list is empty. It comes after the header.
        Map<String, Object> body = new TreeMap<>();
        body.put("type", "body");
        List<Object> parameters = new ArrayList<>();

        if (args != null) {
            for (Object o : args) {
                Map<String, Object> p = new TreeMap<>();
                p.put("type", "text");
                // Each argument becomes a text parameter through String.valueOf, so args [12,
                // "ok"] give the texts "12" and "ok", and a null argument gives "null".
                String s = String.valueOf(o);
                p.put("text", s);
                parameters.add(p);
            }
        }

        body.put("parameters", parameters);

        components.add(body);

        template.put("components", components);

        msg.put("template", template);

        return sendMessageBody(telefone, msg);
    }

    /**
     * LinkedHashMap keeps "type" ahead of "parameters". The single media parameter is wrapped in a
     * list, e.g. {"type":"header","parameters":[{"type":"image","image":{"link":"..."}}]}.
     */
    private Map templateHeader(Map<String, Object> headerParam) {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("type", "header");
        List<Object> params = new ArrayList<>();
        params.add(headerParam);
        header.put("parameters", params);
        return header;
    }

    @SuppressWarnings("unused")
    private String sendMessageTemplateHSM(String telefone, Map<String, Object> parametros, List<Object> args)
            throws Exception {
        String hsm_Id = (String) parametros.get("TEMPLATE");
        String namespace = (String) parametros.get("NAMESPACE");
        String language = "";
        if (parametros.containsKey("LINGUAGEM"))
            language = (String) parametros.get("LINGUAGEM");

        String policy = "fallback";
        if (parametros.containsKey("POLITICA_LINGUAGEM"))
            policy = (String) parametros.get("POLITICA_LINGUAGEM");

        Map<String, Object> msg = new LinkedHashMap<>();

        msg.put("type", "");

        Map<String, Object> hsm = new LinkedHashMap<>();
        hsm.put("namespace", namespace);
        hsm.put("element_name", hsm_Id);

        Map<String, Object> lang = new LinkedHashMap<>();
        lang.put("code", language);
        lang.put("policy", policy);

        hsm.put("language", lang);

        msg.put("", hsm);

        return sendMessageBody(telefone, msg);
    }

    /**
     * Exposes the base URL so that subclasses can build their own endpoint addresses.
     */
    protected String getInstancia() {
        return instancia;
    }

    /**
     * Changes the caller's map: it adds recipient_type and the resolved recipient, then posts the
     * JSON. On a 2xx response it returns a field of the first "messages" entry. A 2xx response
     * without such an entry yields "ERRO:Desconhecido".
     */
    private String sendMessageBody(String telefone, Map<String, Object> msg) throws Exception {
        Map<String, Object> responseMap = new LinkedHashMap<>();
        msg.put("recipient_type", "individual");
        // The lookup and the toJson call sit outside the try block, so exceptions from them still
        // propagate. Only failures inside the try become "ERRO:" strings.
        String whatsTo = getWhatsAppContactID(telefone);
        if (whatsTo.startsWith("ERRO:"))
            return whatsTo;
        msg.put("", whatsTo);

        String json = JsonUtils.toJson(msg, true);
        try {
            StringBuilder response = new StringBuilder();
            StringBuilder err = new StringBuilder();

            int code = sendData2(instancia + "/v1/messages", "POST", json, getAuthHeaders(), response, err);

            if (code >= 200 && code <= 299) {
                JsonUtils.jsonToMap(response.toString(), responseMap);
                if (responseMap.containsKey("messages") && (responseMap.get("messages") instanceof List)) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> retorno = (List<Map<String, Object>>) responseMap.get("messages");
                    if (retorno.size() > 0) {
                        return String.valueOf(retorno.get(0).get(""));
                    }
                }
            } else {
                return getError(err.toString());
            }

            return "ERRO:Desconhecido";
        } catch (Exception e) {
            e.printStackTrace();
            return "ERRO:" + e.getMessage();
        }
    }

    /**
     * Builds a fresh map on each call, so callers may add to it. Because it goes through getToken,
     * any call here can trigger a new login.
     */
    protected Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + getToken());

        return headers;
    }

    /**
     * Logs in again only when the stored expiry is earlier than now. If that login fails, the
     * previous token is returned unchanged.
     */
    private String getToken() {
        Date now = new Date();
        if (expires_after.before(now)) {
            auth();
        }
        return token;
    }

    /**
     * Posts {} or, when a different non-empty newPassword is set, {"new_password":"..."}. The
     * Basic header carries username:password in Base64. On success it takes the token and expiry
     * from the first "users" entry.
     */
    protected void auth() {
        Map<String, Object> user = new TreeMap<>();

        if (!StrUtils.isNullOrEmpty(newPassword) && (!newPassword.equals(password))) {
            user.put("new_password", newPassword);
        }

        String json = JsonUtils.toJson(user, true);

        Map<String, String> headers = new TreeMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Basic " + Base64.encode((username + ":" + password).getBytes()));

        try {
            StringBuilder response = new StringBuilder();
            StringBuilder err = new StringBuilder();

            int code = sendData2(instancia + "/v1/users/login", "POST", json, headers, response, err);

            if (code < 299) {
                String s = response.toString();
                Map<String, Object> users = new TreeMap<>();
                JsonUtils.jsonToMap(s, users);

                if (users.containsKey("users") && (users.get("users") instanceof List)) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> list = (List<Map<String, Object>>) users.get("users");

                    if (list.size() > 0) {
                        Map<String, Object> user2 = list.get(0);
                        token = String.valueOf(user2.get("token"));
                        expires_after = DateUtils.getDate(user2.get("expires_after"));
                        // Cleared after a successful login, so the password change is requested
                        // only once.
                        newPassword = null;
                    }
                }
            } else {
                err.toString();
            }
        } catch (Exception e) {
            // Errors are only printed, and token and expires_after keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Always empty, because login here uses the credentials in auth.
     */
    @Override
    public String getQrCode() {
        return "";
    }

    /**
     * Always records HTTP_STATUS once the request returns. On 200 it merges the health JSON into
     * the map and sets ATIVO to true only when health.gateway_status is "connected". On any other
     * code it merges the error body instead.
     */
    @Override
    public Map<String, Object> getStatus() {
        Map<String, Object> map = new TreeMap<>();

        try {
            StringBuilder _response = new StringBuilder();
            StringBuilder _error = new StringBuilder();

            int responseCode = sendData2(instancia + "/v1/health", "GET", null, getAuthHeaders(), _response, _error);

            map.put("HTTP_STATUS", responseCode);

            if (responseCode == 200) {

                JsonUtils.jsonToMap(_response.toString(), map);
                // If "health" is missing or is not a map, the resulting exception is caught below,
                // and the map keeps what was merged so far.
                String gatewayStatus = (String) ((Map<?, ?>) map.get("health")).get("gateway_status");
                boolean state = "connected".equals(gatewayStatus);
                map.put("ATIVO", state);
                map.put("DESCRICAO", String.format("", gatewayStatus, state ? "" : "ERRO"));
            } else {
                String err2 = _error.toString();
                JsonUtils.jsonToMap(err2, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Parses the payload into a map that is also the return value, so the original keys stay
     * beside the added lists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object processReply(Object request) throws Exception {
        String payload = readPayload(request);

        Map<String, String> nomes = new TreeMap<>();
        Map<String, Object> retorno = new TreeMap<>();

        JsonUtils.jsonToMap(payload, retorno);
        // Names are collected before the messages loop, because normalizeMessage looks up DE_NOME
        // in this phone-to-name map. A contact without a profile throws.
        if (retorno.containsKey("contacts")) {
            List<Map<String, Object>> contatos = (List<Map<String, Object>>) retorno.get("contacts");
            for (Map<String, Object> contato : contatos) {
                Map<String, Object> profile = (Map<String, Object>) contato.get("profile");
                String nome = (String) profile.get("name");
                String telefone = (String) contato.get("");
                nomes.put(telefone, nome);
            }
        }

        List<Map<String, Object>> enviadas = new ArrayList<>();
        List<Map<String, Object>> recebidas = new ArrayList<>();

        if (retorno.containsKey("messages")) {
            List<Map<String, Object>> mensagens = (List<Map<String, Object>>) retorno.get("messages");
            for (Map<String, Object> m : mensagens) {
                normalizeMessage(m, nomes);

                // normalizeMessage always sets ENVIADA to false, so with this code every message
                // goes into MENSAGENS_RECEBIDAS and MENSAGENS_ENVIADAS stays empty.
                boolean enviada = ((Boolean) m.get("ENVIADA")).booleanValue();
                if (enviada) {
                    // mensagem From me
                    enviadas.add(m);
                } else {
                    recebidas.add(m);
                }
            }
        }

        // Each status entry is normalized in place, and the same list is stored back into the
        // result.
        if (retorno.containsKey("statuses")) {
            List<Map<String, Object>> ack = (List<Map<String, Object>>) retorno.get("statuses");
            for (Map<String, Object> status : ack) {
                normalizeACK(status);
            }
            retorno.put("", ack);
        }

        retorno.put("MENSAGENS_RECEBIDAS", recebidas);
        retorno.put("MENSAGENS_ENVIADAS", enviadas);

        return retorno;
    }

    /**
     * Maps the message type to TIPO and CONTENT. Media types download the file and use its caption
     * as content. Location uses the address and calls addLocation. Contacts become a text block.
     * Any other type is treated as text, with null content when "text" is absent.
     */
    private void normalizeMessage(Map<String, Object> m, Map<String, String> contacts) {
        Object msgID = m.get("");
        Object msgType = m.get("type");
        Object msgBody = null;

        if ("audio".equals(msgType)) {
            m.put("TIPO", "AUDIO");
            Map<?, ?> media = (Map<?, ?>) m.get("audio");
            msgBody = mediaDownload(m, media);
        } else if ("document".equals(msgType)) {
            m.put("TIPO", "ANEXO");
            Map<?, ?> media = (Map<?, ?>) m.get("document");
            msgBody = mediaDownload(m, media);
        } else if ("sticker".equals(msgType)) {
            m.put("TIPO", "IMAGEM");
            Map<?, ?> media = (Map<?, ?>) m.get("sticker");
            msgBody = mediaDownload(m, media);
        } else if ("image".equals(msgType)) {
            m.put("TIPO", "IMAGEM");
            Map<?, ?> media = (Map<?, ?>) m.get("image");
            msgBody = mediaDownload(m, media);
        } else if ("location".equals(msgType)) {
            Map<?, ?> media = (Map<?, ?>) m.get("location");
            msgBody = media.get("address");
            String latitude = String.valueOf(media.get("latitude"));
            String longitude = String.valueOf(media.get("longitude"));
            addLocation(m, (String) media.get("name"), (String) media.get("address"), latitude, longitude);
        } else if ("video".equals(msgType)) {
            m.put("TIPO", "VIDEO");
            Map<?, ?> media = (Map<?, ?>) m.get("video");
            msgBody = mediaDownload(m, media);
        } else if ("voice".equals(msgType)) {
            m.put("TIPO", "AUDIO");
            Map<?, ?> media = (Map<?, ?>) m.get("voice");
            msgBody = mediaDownload(m, media);
        } else if ("contacts".equals(msgType)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> cards = (List<Map<String, Object>>) m.get("contacts");
            m.put("TIPO", "VCARD");
            StringBuilder vcards = new StringBuilder();
            // Each card gives lines such as "**** CONTATO-INICIO ****", "Nome completo: F;",
            // "Telefone: P;" and "**** CONTATO-FIM ****". The first-name and phone lines appear
            // only when those fields are present.
            for (Map<String, Object> card : cards) {
                vcards.append("**** CONTATO-INICIO ****\n");
                if (card.containsKey("name")) {
                    Object s = card.get("name");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> ns = (Map<String, Object>) s;
                    String formattedName = (String) ns.get("formatted_name");
                    vcards.append("Nome completo: ").append(formattedName).append(";").append("\n");
                    if (ns.containsKey("first_name"))
                        vcards.append("Primeiro nome: ").append(ns.get("first_name")).append(";").append("\n");
                }
                if (card.containsKey("phones")) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> phones = (List<Map<String, Object>>) card.get("phones");
                    for (Map<String, Object> p : phones) {
                        vcards.append("Telefone: ").append(p.get("phone")).append(";").append("\n");
                    }
                }

                vcards.append("**** CONTATO-FIM ****\n");
            }

            msgBody = vcards.toString();
        } else {
            m.put("TIPO", "TEXTO");
            Object x = m.get("text");
            @SuppressWarnings("unchecked")
            Map<String, Object> o = (Map<String, Object>) x;
            msgBody = o == null ? null : o.get("body");
        }

        // The conversation id and the sender are both taken from "from", so a conversation is
        // identified by the sender's number.
        Object conversation = m.get("from");
        Object from = m.get("from");
        // Looks up the sender by String.valueOf, so a missing sender is looked up as "null". A
        // sender with no match gives DE_NOME null.
        String fromName = contacts.get(String.valueOf(from));
        Date data = getDate(m, "timestamp");
        Boolean enviada = false;

        m.put("", msgID);
        m.put("CONTEUDO", msgBody);
        m.put("", from);
        m.put("DE_NOME", fromName);
        m.put("DATA_HORA", data);
        m.put("ENVIADA", enviada);
        m.put("CONVERSA_ID", conversation);
    }

    /**
     * Builds the address as base URL plus /v1/media/ plus the media id. It returns the caption
     * only after a successful download. On any failure it returns null and puts the error text in
     * ANEXO_DESCRICAO.
     */
    private String mediaDownload(Map<String, Object> m, Map<?, ?> media) {
        Object mediaId = media.get("");
        String mediaURL = instancia + "/v1/media/" + mediaId;

        try {
            boolean ok = false;
            if (media.containsKey("filename")) {
                String fn = (String) media.get("filename");
                // Recorded before the download so that the name survives a failed download. A
                // successful download overwrites it with the final file name.
                m.put("ANEXO_NOME", fn);
            }

            ok = downloadFileMedia(m, mediaURL);

            if (ok) {
                if (media.containsKey("caption")) {
                    String s = (String) media.get("caption");

                    m.put("ANEXO_DESCRICAO", s);

                    return s;
                }
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            m.put("ANEXO_DESCRICAO", "**ERRO AO TENTAR BAIXAR ANEXO: " + e.getMessage() + "**");
            return null;
        } catch (L2Exception e) {
            e.printStackTrace();
            m.put("ANEXO_DESCRICAO", "**ERRO AO BAIXAR ANEXO: " + e.getMessage() + "**");
            return null;
        }

        m.put("ANEXO_DESCRICAO", "**ERRO AO BAIXAR ANEXO**");
        return null;
    }

    private boolean downloadFileMedia(Map<String, Object> m, String url)
            throws IOException, L2Exception {

        // Holds the remote URL until the download succeeds, then it is replaced by the local file
        // path.
        m.put("ANEXO", url);

        Map<String, String> headers = getAuthHeaders();

        if (DEBUG) {
            System.out.println("URL: " + url);
            System.out.println("Metodo: GET");
            System.out.println("HEARDERS:");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    String k = e.getKey();
                    // credentials are not written to the log
                    String v = "Authorization".equalsIgnoreCase(k) ? "***" : String.valueOf(e.getValue());
                    System.out.println("HEADER: " + k + ": " + v);
                }
            }
            System.out.println("---HEARDERS---");
        }

        URL obj = new URL(url);
        HttpURLConnection httpConn = (HttpURLConnection) obj.openConnection();
        httpConn.setRequestMethod("GET");

        Set<String> nomeHeaders = headers.keySet();
        for (String k : nomeHeaders) {
            String v = String.valueOf(headers.get(k));
            httpConn.setRequestProperty(k, v);
        }

        httpConn.setDoOutput(false);

        int responseCode = httpConn.getResponseCode();

        if ((responseCode >= 200) && (responseCode <= 299)) {
            String disposition = "";

            if (httpConn.getHeaderField("content-disposition") != null)
                disposition = httpConn.getHeaderField("content-disposition");
            else
                disposition = httpConn.getHeaderField("Content-Disposition");

            String fileName = null;

            if (disposition != null) {
                // Captures the text after filename=, with or without quotes, up to a quote or a
                // line break. For example, attachment; filename="nota.pdf" gives nota.pdf.
                Pattern regex = Pattern.compile("filename\\s?=\\s?\\\"?([^\\\"\\n\\r]+)\\\"?");
                Matcher matcher = regex.matcher(disposition);

                if (matcher.find()) {
                    fileName = matcher.group(1);
                }
            }

            String mime = "";

            if (httpConn.getHeaderField("content-type") != null)
                mime = httpConn.getHeaderField("content-type");
            else
                mime = httpConn.getHeaderField("Content-Type");

            // With a MIME type but no name, the name is built from the type. A name without a dot
            // gets the extension for that type appended.
            if (!StrUtils.isNullOrEmpty(mime)) {
                if (StrUtils.isNullOrEmpty(fileName))
                    fileName = buildMimeFileName(mime);
                else {
                    if (!fileName.contains("."))
                        fileName += getMimeFileExtension(mime);
                }
            }

            if (fileName != null) {
                fileName = fileName.replaceAll("", "-");
            } else {
                // Used when neither header produced a name.
                fileName = "anexo.desconhecido";
            }

            m.put("ANEXO_NOME", fileName);

            // Splits at the last dot, so "nota.final.pdf" gives prefix "nota.final" and suffix
            // ".pdf". A name with no dot, or whose only dot is at index 0, falls back to prefix
            // "anexo_" and suffix ".bin".
            int lastIndexOf = fileName.lastIndexOf(".");

            String subfix;
            String prefix;

            if (lastIndexOf > 0) {
                subfix = "." + fileName.substring(lastIndexOf + 1);
                prefix = fileName.substring(0, lastIndexOf);
            } else {
                subfix = ".bin";
                prefix = "anexo_";
            }

            File temp = newTempFile(prefix, subfix);

            OutputStream outputStream = new FileOutputStream(temp);
            try {
                // Copies the response in chunks of up to 100 KB until read returns -1.
                byte[] buffer = new byte[100 * 1024];
                int bytesRead = -1;
                while ((bytesRead = httpConn.getInputStream().read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                // The output stream is closed even when reading fails. The partly written file is
                // then left in place, and the exception propagates to mediaDownload.
                outputStream.close();
            }

            m.put("ANEXO", temp.getAbsolutePath());
            m.put("ANEXO_NOME", fileName);
            // The file is removed when the JVM exits normally, so whoever consumes ANEXO must read
            // or copy it before then.
            temp.deleteOnExit();

            if (DEBUG) {
                System.out.println("STATUS:\n" + httpConn.getResponseCode());
                System.out.println("");
            }

            return true;
        } else {
            // Records the status code and message and returns false, so mediaDownload stores its
            // generic error text.
            m.put("ANEXO_ERRO", httpConn.getResponseCode() + " - " + httpConn.getResponseMessage());
            return false;
        }
    }

    /**
     * Treats the field as seconds since the epoch, so "12" becomes 12000 ms. A missing field gives
     * null, and a value that is not an integer string is logged and gives null.
     */
    private Date getDate(Map<String, Object> m, String campo) {
        if (!m.containsKey(campo)) {
            return null;
        }

        String s = String.valueOf(m.get(campo));
        try {
            return new Date(1000L * Long.parseLong(s));
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("WhatsApp: Data inválida: " + s);
            return null;
        }
    }

    /**
     * ENTREGUE is true for "delivered" or "read", and VISUALIZADA only for "read". So "sent"
     * leaves both false. The conversation is taken from recipient_id.
     */
    private void normalizeACK(Map<String, Object> m) {
        Object msgID = m.get("");
        Object msgBody = m.get("body");
        Object status = m.get("status");
        Object conversation = m.get("recipient_id");

        m.put("", msgID);
        m.put("CONTEUDO", msgBody);
        m.put("SITUACAO", status);
        m.put("ENTREGUE", "delivered".equals(status) || "read".equals(status));
        m.put("VISUALIZADA", ("read".equals(status)));
        m.put("CONVERSA_ID", conversation);
        m.put("DATA_HORA", getDate(m, "timestamp"));
    }

    /**
     * Checks Authorization only while the shared flag is still true, so after the first success no
     * more checks are made for any instance.
     */
    @Override
    public boolean isTrial() {
        if (_trial) {
            _trial = !Authorization.hasAuth("CHAT", getResource(), "");
        }

        return _trial;
    }

    /**
     * Subclasses supply the resource name passed to Authorization.hasAuth in isTrial.
     */
    protected abstract String getResource();

}
