/*
 * Connects ChatProxy to a remote chat gateway over HTTP. init reads the instance, server and token
 * from the config map, and may then restart the instance or register a webhook. Most later calls
 * build the URL as server, then endpoint, then instance name. post, put, get and logout all go
 * through _serverCall, which returns a map with a SUCESSO flag and the HTTP_CONTENT text;
 * isSuccess checks the flag before any JSON is parsed. Messages fetched by getMessages or pushed
 * to processReply are rewritten in place into uppercase keys. Subclasses supply the default server
 * and the trial check.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proxy para API de Gestão WhatsApp Evolution.
 */
abstract class EvolutionAPIAbsProxy extends ChatProxy {

    /**
     * Keys of the map built by _serverCall: SUCESSO holds the Boolean from HttpRequest.execute, or
     * false after an exception, and HTTP_CONTENT holds the response text.
     */
    private static final String SUCESSO          = "SUCESSO";
    private static final String HTTP_CONTENT     = "HTTP_CONTENT"; 
    private static final long serialVersionUID   = 7130377906817469133L;
    /**
     * Keys read from the config map given to init.
     */
    private static final String KEY_SERVIDOR     = "SERVIDOR";
    private static final String KEY_INSTANCIA    = "INSTANCIA";
    private static final String KEY_TOKEN        = "TOKEN";
    private static final String CONTENT_TYPE_JSON= "application/json";    
    private static       boolean _trial          = true;
    /**
     * Base URL, which init makes end with a slash so endpoints can be appended directly; instancia
     * is appended to most endpoints and token is sent in the API key header.
     */
    private String servidor;
    private String instancia;
    private String token;    
    
    /**
     * The id is handed to ChatProxy. The fields here are filled in init.
     */
    protected EvolutionAPIAbsProxy(String id) {
        super(id);
    }

    @Override
    public void init(Map<String, Object> config) throws Exception {
        // The parent is initialized first. reboot and setWebHook run last because every request
        // needs servidor, instancia and token to be set already.
        super.init(config);
        //Instancia...
        this.instancia = (String) config.get(KEY_INSTANCIA);
        if (StrUtils.isNullOrEmpty(this.instancia)) {
            throw new L2Exception("O parâmetro 'INSTANCIA' deve ser informado.");
        }
        //Servidor...
        this.servidor = (String) config.get(KEY_SERVIDOR);        
        // An empty SERVIDOR falls back to the subclass default: EvolutionAPIProxy returns null, so
        // there the parameter is required, while L2APIProxy supplies a fixed address.
        if (StrUtils.isNullOrEmpty(this.servidor)) {
            this.servidor = this.getDefaultServer();
        }
        if (StrUtils.isNullOrEmpty(this.servidor)) {
            throw new L2Exception("O parâmetro 'SERVIDOR' deve ser informado.");
        }
        // Example: 'base' becomes 'base/', so 'instance/connect/x' joins to
        // 'base/instance/connect/x' without a doubled or missing slash.
        if (!this.servidor.endsWith("/")) {
            this.servidor += "/";
        }
        //Token...
        this.token = (String) config.get(KEY_TOKEN);
        if (StrUtils.isNullOrEmpty(this.token)) {
            throw new L2Exception("O parâmetro 'TOKEN' deve ser informado.");
        }
        //Reboot...
        if(this.getBool(config.get("REBOOT"), Boolean.FALSE)){
            this.reboot();
        }
        //WebHook...
        String webHook = (String) config.get("WEBHOOK");
        // A webhook is registered only when WEBHOOK is set, and its result is ignored as well.
        if(!StrUtils.isNullOrEmpty(webHook)){
           this.setWebHook(webHook);
        }
    }
    
    /**
     * Servidor padrão em função da implementação.
     * 
     * @return servidor padrão ou null quando não houver
     */
    protected abstract String getDefaultServer();

    @Override
    public List<Map<String, Object>> getMessages(Object token) throws Exception {
        // Starts empty so that callers get an empty list, not an exception, when the request or
        // the parsing fails.
        List<Map<String, Object>> messages = new ArrayList<>();
        String data = "{}";
        try {
            // Posts an empty JSON filter '{}' to findMessages and expects a JSON array of message
            // objects in return.
            Map<String, Object> retorno = this.post("chat/findMessages/"+this.instancia, data, this.getAuthHeader(CONTENT_TYPE_JSON));
            if (this.isSuccess(retorno)) {
                // The cast erases to List, so a response that is a JSON object throws
                // ClassCastException here; it is caught below and the empty list is returned.
                messages = (List<Map<String,Object>>) JsonUtils.jsonToObject(String.valueOf(retorno.get(HTTP_CONTENT)));
                for(Map<String,Object> m : messages){
                    // Each entry is normalized on its own, so a malformed entry is printed and
                    // left without the uppercase keys while the others are still normalized.
                    try{
                      this.normalizeMessage(m);
                    }catch (Exception e){
                      e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("CHAT MESSAGES ERRO: " + this.servidor + " - " + this.instancia);
            e.printStackTrace();
        }
        return messages;
    }
    
    /**
     * Reads the nested data, data.key and data.message maps and adds uppercase fields to the same
     * map, keeping the original keys. A missing data, key or message map, or a null fromMe, throws
     * NullPointerException.
     */
    private void normalizeMessage(Map<String, Object> m){
        Map<String, Object> data = (Map<String, Object>) m.get("data");                
        Map<String, Object> key  = (Map<String, Object>) data.get("key");        
        Map<String, Object> message = (Map<String, Object>) data.get("message");                
        Object id = key.get("id");
        Object texto = null;
        // Text comes from extendedTextMessage.text when present, otherwise from conversation;
        // other message kinds give a null CONTEUDO.
        if(message.containsKey("extendedTextMessage")){
            Map<String, Object> objTexto = (Map<String, Object>) message.get("extendedTextMessage");
            texto = objTexto.get("text");
        }else{
            texto = message.get("conversation");
        }
        Boolean fromMe = (Boolean) key.get("fromMe");
        // For sent messages the author is the outer sender field, and for received ones it is the
        // remote JID; the conversation id is the remote JID in both cases.
        Object de = fromMe ?  m.get("sender") : key.get("remoteJid");
        Object deNome = data.get("pushName");
        Object conversaId = key.get("remoteJid");
        Date data_hora = DateUtils.getDate(m.get("date_time"));
        //Padrão 
        m.put("ID", id);
        m.put("CONTEUDO", texto);
        m.put("DE", de);
        m.put("DE_NOME", deNome);
        m.put("DATA_HORA", data_hora);
        m.put("ENVIADA", fromMe);
        m.put("CONVERSA_ID", conversaId);
    }

    @Override
    public String sendMessage(String telefone, String mensagem) {
        /*
        {
          "number": "string",
          "options": {
            "delay": 0,
            "presence": "composing"
          },
          "textMessage": {
            "text": "string"
          }
        }
        */
        Map<String, Object> data = new TreeMap<>();
        // Builds {number, textMessage:{text}}; the TreeMap writes the keys in alphabetical order.
        data.put("number", telefone);        
        Map<String, Object> textMessage = new TreeMap<>();
        textMessage.put("text", mensagem);
        data.put("textMessage", textMessage);        
        String payload = JsonUtils.toJson(data, true);       
       
        // Stays null on HTTP failure, on a non-JSON response or on any exception; otherwise it
        // becomes the key.id of the sent message, as a string.
        String messageId = null;
        try {
            Map<String, Object> retorno = this.post("message/sendText/"+this.instancia, payload, this.getAuthHeader(CONTENT_TYPE_JSON));
            if (this.isSuccess(retorno)) {                
                Map<String, Object> obj = new TreeMap<>();
                if (JsonUtils.jsonToMap(String.valueOf(retorno.get(HTTP_CONTENT)), obj)) {
                    // A response without key throws NullPointerException here, which the catch
                    // below turns into a null result.
                    messageId = String.valueOf(((Map<String, Object>) obj.get("key")).get("id"));
                }                
            }
        } catch (Exception e) {
            System.out.println("CHAT ERRO: " + this.servidor + " - " + this.instancia);
            e.printStackTrace();
        }

        return messageId;
    }

    private boolean isSuccess(Map<String, Object> retorno) {
        // True only when SUCESSO is Boolean.TRUE, so a missing key and false both count as
        // failure.
        return retorno.containsKey(SUCESSO) && Boolean.TRUE.equals(retorno.get(SUCESSO));
    }
    
    private Map<String, String> getAuthHeader(String contentType){
        // The token goes under the header name from getApiKeyHeader. Content-Type is added only
        // when a type is passed, which is done for JSON bodies; GET, DELETE and the bodiless PUT
        // pass null.
        Map<String, String> authHeader = new TreeMap<>();
        authHeader.put(this.getApiKeyHeader(), this.token);
        if(contentType!=null){
           //JSON...
           authHeader.put("Content-Type", contentType);
        }
        return authHeader;
    }

    /**
     * Cabeçalho padrão de credencial.
     * 
     * @return nome do cabeçalho da chave de API
     */
    protected String getApiKeyHeader(){
        // Subclasses may override this name; neither subclass shown does, so both send 'apikey'.
        return "apikey";
    }
    
    private Map<String, Object> post(String endPoint, String payload, Map<String, String> headers) {
        // post, put and get only fix the HTTP method; get always sends no body.
        return this._serverCall(endPoint, "POST", payload, headers);
    }

    private Map<String, Object> put(String endPoint, String payload, Map<String, String> headers) {
        return this._serverCall(endPoint, "PUT", payload, headers);
    }

    private Map<String, Object> get(String endPoint, Map<String, String> headers) {
        return this._serverCall(endPoint, "GET", null, headers);
    }

    private Map<String, Object> _serverCall(String endPoint, String method, String payload, Map<String, String> headers) {
        // Never throws. Any exception is printed and turned into SUCESSO false with no
        // HTTP_CONTENT, and getStatus reads that as a connection failure.
        Map<String, Object> retorno = new LinkedHashMap<>();
        try {
            HttpRequest http = new HttpRequest(this.servidor + endPoint, method, headers);
            // A null payload means no body, as used by get, reboot and logout.
            if (payload != null) {
                //Envia como binário para não repercutir problemas com caracteres especiais...
                http.setPayload(payload.getBytes("UTF-8"));
            }
            // The body is stored even when execute returns false, so getStatus can read the
            // server's error JSON.
            retorno.put(SUCESSO, http.execute());
            retorno.put(HTTP_CONTENT, http.getStringResponse());
        } catch (Exception e) {
            e.printStackTrace();
            retorno.put(SUCESSO, false);
        }
        return retorno;
    }
    
    @Override
    public String getQrCode() {
        /*
        { 
          "base64": "..."
        }
        */
        Map<String, Object> retorno = this.get("instance/connect/"+this.instancia, this.getAuthHeader(null));
        // Returns the base64 field of the connect response, or null on failure or a non-JSON body;
        // a JSON object without base64 gives the text 'null' through String.valueOf.
        if (this.isSuccess(retorno)) {
            Map<String, Object> obj = new TreeMap<>();
            if (JsonUtils.jsonToMap(String.valueOf(retorno.get(HTTP_CONTENT)), obj)) {
                return String.valueOf(obj.get("base64"));
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getStatus() throws Exception {
        /*
        {
          "instance": {
            "instanceName": "teste",
            "state": "open"
          }
        }
        */
        Map<String, Object> obj = new TreeMap<>();
        // The result is the _serverCall map itself, so callers also see SUCESSO and HTTP_CONTENT
        // next to ATIVO and DESCRICAO.
        Map<String, Object> ret = this.get("instance/connectionState/"+this.instancia, this.getAuthHeader(null));
        if (this.isSuccess(ret)) {
            // When the body is not JSON, neither ATIVO nor DESCRICAO is set. A JSON body without
            // instance throws NullPointerException to the caller.
            if(JsonUtils.jsonToMap(String.valueOf(ret.get(HTTP_CONTENT)), obj)){
                Map<String, Object> instance = (Map<String, Object>)obj.get("instance");                
                String status = String.valueOf(instance.get("state"));
                // 'connecting' and 'close' mean the instance waits for a QR scan; any other state,
                // such as 'open', counts as active.
                if("connecting".equals(status) || "close".equals(status)){
                    ret.put("ATIVO", false);
                    ret.put("DESCRICAO", "Aguardando ativação via QR CODE.");                    
                }else{
                    ret.put("ATIVO", true);
                    ret.put("DESCRICAO", "Ativo.");
                }
            }
        } else {
            ret.put("ATIVO", false);
            // After an exception in _serverCall there is no HTTP_CONTENT, so this is null and the
            // network message is used.
            String httpContent = (String)ret.get(HTTP_CONTENT);
            if(StrUtils.isNullOrEmpty(httpContent)){
                ret.put("DESCRICAO", "Falha na comunicação verifique a conexão com a Internet e/ou Firewall. Servidor: "+this.servidor);
            }else{
                try{
                   //Obtêm o Content...
                   Map<String, Object> objContent = new TreeMap<>();
                   if(JsonUtils.jsonToMap(httpContent, objContent)){
                       // Example: {"status":401,"error":"Unauthorized"} gives 'Status: 401. Dados
                       // inválidos, verifique a INSTANCIA e o TOKEN.'; with an error but no
                       // status, the text starts with '. '.
                       String desc = "";
                       if(objContent.containsKey("status")){
                         desc = "Status: "+objContent.get("status");
                       }                       
                       if(objContent.containsKey("error")){
                         // A non-string error value throws ClassCastException, which is caught
                         // below and reported as an unexpected error.
                         String error = (String)objContent.get("error");
                         if("Unauthorized".equals(error)){
                            desc += ". Dados inválidos, verifique a INSTANCIA e o TOKEN.";
                         }else if("Not Found".equals(error)){
                            desc += ". Instância não encontrada.";
                         }else{
                            desc += ". Erro: "+error;
                         }
                       }
                       ret.put("DESCRICAO", desc);
                   }else{
                     ret.put("DESCRICAO", "Resposta inválida: "+httpContent);
                   }
                }catch (Exception e){
                   e.printStackTrace();
                   ret.put("DESCRICAO", "Erro inesperado: "+e.getMessage());
                }
            }
        }
        return ret;
    }

    /**
     * Redeclared abstract so that each concrete subclass must decide the trial state itself.
     */
    @Override
    public abstract boolean isTrial();

    @Override
    public String sendFile(String telefone, Object file, Object inputType, String caption, String fullFileName) throws Exception {           
        /*
        {
           "number": "string",
           "options": {
                "delay": 0,
                "presence": "composing"
            },
            "mediaMessage": {
                "mediatype": "document",
                "fileName": "string",
                "caption": "string",
                "media": "string"
            }
        }
        */           
        String type  = "";
        // Exactly one of base64 or url ends up set; type stays empty for URLs, so they are sent as
        // documents.
        byte[] array = null;
        String base64= null;
        String url   = null;
        String cap = null;
        String name;
        //Converte para Array...
        if(file instanceof InputStream){                
            //Normaliza para array...
            InputStream is = (InputStream)file;
            // The stream is read to its end and then handled as a byte array; closing it is left
            // to the caller.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int lidos;
            while ((lidos = is.read(buffer)) != -1) {
                baos.write(buffer, 0, lidos);
            }
            file = baos.toByteArray();
        }
        if(file instanceof String && ((String)file).startsWith("data:")){
            //Data URI (data:<mime>;base64,<conteudo>)...
            String b64 = (String) file;
            // Example: 'data:image/png;base64,xyz' gives base64 'xyz', the text after the 8
            // characters of ';base64,', and type 'image/png', the text after 'data:' up to the
            // first ';' or ','. Without ';base64,', indexOf returns -1 and the substring starts at
            // index 7.
            base64 = b64.substring(b64.indexOf(";base64,")+8);
            type = b64.substring(5).split("[;,]")[0];
            String ext = this.getMimeFileExtension(type);   
            name = "anexo"+ext;
        }else if(file instanceof byte[]){
            //Array original...
            array = (byte[])file;
            // Byte arrays, including a drained stream, are base64-encoded and typed by getMimeType
            // from their content.
            base64 = Base64.encode(array);
            type = this.getMimeType(array);
            String ext = this.getMimeFileExtension(type);   
            name = "anexo"+ext;
        }else{
            // Any other value is treated as text: an http or https prefix means a URL sent as is,
            // and anything else is a local file path read fully into memory.
            String s = String.valueOf(file);
            if(s.startsWith("http://") || s.startsWith("https://")){
               url = s;
            }else{
               //Local...
               File f = new File(s);
               if(! f.exists()){
                   throw new L2Exception("Arquivo não encontrado: "+s);
               }
               FileInputStream fis = new FileInputStream(f);
               try{
                   // The buffer is sized from the file length cast to int.
                   byte[] vetor = new byte[(int)f.length()];
                   fis.read(vetor);
                   //Type...
                   type = this.getMimeType(vetor);
                   //Sempre via base64 para evitar problemas com caracteres especiais...
                   base64 = Base64.encode(vetor);                
               }finally{
                  fis.close(); 
               }
            }
            // Both URLs and local paths take their name from extractFileNameFromURL.
            name = this.extractFileNameFromURL(s);
        }    
        if(!StrUtils.isNullOrEmpty(caption)){
            cap = caption;
        }      
        Map<String, Object> data = new TreeMap<>();
        data.put("number", telefone);        
        // Audio goes in audioMessage with only the data or URL and no caption or name; everything
        // else uses mediaMessage, with mediatype chosen by the MIME prefix.
        if(type.startsWith("audio")){
            Map<String, Object> audio = new TreeMap<>();            
            audio.put("audio", url==null ? base64 : url);
            data.put("audioMessage", audio);
        }else{
            Map<String, Object> media = new TreeMap<>();
            if(type.startsWith("video")){
                media.put("mediatype", "video");
            }else if(type.startsWith("image")){
                media.put("mediatype", "image");
            }else{
                media.put("mediatype", "document");
            }        
            if(cap!=null){
               media.put("caption", cap);
            }
            if(name!=null){
               media.put("fileName", name);
            }
            // A URL takes precedence over base64 as the media value.
            if(url!=null){
               media.put("media", url);
            }else{
               media.put("media", base64);
            } 
            data.put("mediaMessage", media);        
        }
        String payload = JsonUtils.toJson(data, true);                
        String messageId = null;
        Map<String, Object> retorno = this.post("message/sendMedia/"+this.instancia, payload, this.getAuthHeader(CONTENT_TYPE_JSON));
        if (this.isSuccess(retorno)) {
            Map<String, Object> obj = new TreeMap<>();
            if (JsonUtils.jsonToMap(String.valueOf(retorno.get(HTTP_CONTENT)), obj)) {
                // Unlike sendMessage, there is no catch here, so a response without key throws to
                // the caller.
                messageId = String.valueOf(((Map<String, Object>) obj.get("key")).get("id"));
            }                
        }
        return messageId;
    }
    
    @Override
    public boolean logout() throws Exception {
        // DELETE has no helper, so _serverCall is called directly. Success needs both HTTP success
        // and a JSON status of 'SUCCESS'; a non-JSON body leaves obj empty and gives false.
        Map<String, Object> retorno = this._serverCall("instance/logout/"+this.instancia, "DELETE", null, this.getAuthHeader(null));
        if (this.isSuccess(retorno)) {
            Map<String, Object> obj = new TreeMap<>();
            JsonUtils.jsonToMap((String)retorno.get(HTTP_CONTENT), obj);
            return "SUCCESS".equals(obj.get("status"));
        }
        return false;
    }
    
    /**
     * Backslashes become slashes, then the text after the last slash is returned. Example:
     * 'C:\docs\a.pdf' gives 'a.pdf'. A name with no slash, or whose only slash is at index 0,
     * gives 'anexo.arquivo'; a trailing slash gives an empty string.
     */
    private String getFileNameFromURI(String uri){      
        //Windows
        uri = uri.replaceAll(Pattern.quote("\\"), Matcher.quoteReplacement("/"));
        //Obtem o último "/"
        int i = uri.lastIndexOf("/");
        if(i>0 && i<uri.length()){
           return uri.substring(i+1);
        }
        return "anexo.arquivo";
    } 
    
    private boolean reboot() {
        // A PUT without a body restarts the instance; the result is true only when the JSON status
        // is 'SUCCESS'.
        Map<String, Object> retorno = this.put("instance/restart/"+this.instancia, null, this.getAuthHeader(null));
        if (this.isSuccess(retorno)) {
            Map<String, Object> obj = new TreeMap<>();
            JsonUtils.jsonToMap((String)retorno.get(HTTP_CONTENT), obj);
           return "SUCCESS".equals(obj.get("status"));
        }
        return false;    
    }
    
    private boolean setWebHook(String url){
        Map<String, Object> webHook = new TreeMap<>();
        webHook.put("url", url);
        // Registers one URL for three events: message upserts, message updates and sent messages.
        webHook.put("webhook_by_events", false);
        List<String> events = new ArrayList<>();
        events.add("MESSAGES_UPSERT");
        events.add("MESSAGES_UPDATE");
        events.add("SEND_MESSAGE");
        webHook.put("events", events);    
        //Payload...
        String payload = JsonUtils.toJson(webHook);
        Map<String, Object> retorno = this.post("webhook/set/"+this.instancia, payload, this.getAuthHeader(CONTENT_TYPE_JSON));
        // Any HTTP success returns true; the parsed body does not affect the result.
        if (this.isSuccess(retorno)) {
            TreeMap<String, Object> obj = new TreeMap<>();
            JsonUtils.jsonToMap((String)retorno.get(HTTP_CONTENT), obj);   
            return true;
        }    
        return false;
    }
    
    @Override
    public Object processReply(Object post) throws Exception {
        // Parses a pushed webhook body; the raw text is always returned under ORIGINAL, even when
        // it is not JSON.
        String payload = this.readPayload(post);
        Map<String, Object> retorno = new TreeMap<>();        
        Map<String, Object> decode = new TreeMap<>();
        if(JsonUtils.jsonToMap(payload, decode)){
            String event = (String) decode.get("event");
            // Singular and plural event names are both accepted. Each event yields a one-element
            // list: upserts under MENSAGENS_RECEBIDAS and updates under CONFIRMACOES.
            if("message.upsert".equals(event) || "messages.upsert".equals(event)){
                List<Map<String, Object>> mensagens = new ArrayList<>();
                //Normaliza para Retorno padrão...
                this.normalizeMessage(decode);                
                mensagens.add(decode);
                retorno.put("MENSAGENS_RECEBIDAS", mensagens);
            }
            if("message.update".equals(event) || "messages.update".equals(event)){
                List<Map<String, Object>> acks = new ArrayList<>();
                //Normaliza para Retorno padrão...
                this.normalizeACK(decode);
                acks.add(decode);
                retorno.put("CONFIRMACOES", acks);  
            }
        }        
        retorno.put("ORIGINAL", payload);
        return retorno;
    }
    
    /**
     * Copies id, body, status and chatId of an update into uppercase keys. ENTREGUE is true for
     * 'delivered' or 'viewed', and VISUALIZADA only for 'viewed'.
     */
    private void normalizeACK(Map<String, Object> m){
        //Padrão de retorno
        Object id = m.get("id");
        Object texto = m.get("body");
        Object status = m.get("status");
        Object conversaId = m.get("chatId");
        // A missing messageNumber becomes the text 'null', so Long.parseLong throws
        // NumberFormatException and processReply fails.
        Long messageNumber = Long.parseLong(String.valueOf(m.get("messageNumber")));
        m.put("ID", id);
        m.put("CONTEUDO", texto);
        m.put("SITUACAO", status);
        m.put("ENTREGUE", "delivered".equals(status) || "viewed".equals(status));
        m.put("VISUALIZADA", "viewed".equals(status));
        m.put("CONVERSA_ID", conversaId);
        m.put("MENSAGEM_NUMERO", messageNumber);
    }
    
    @Override
    public String sendMessageOptions(String to, String header, String text, String button, String listBtn, Object options, String footer) throws L2Exception, UnsupportedEncodingException {
        //OBS: As opções são os itens dentro do menu...
        /*      
        {   
            "phone": "5519999999999",   
            "body": "Body message",   
            "header": "Header message",   
            "footer": "Footer message",   
            "action": {"list": {"list_title": "List title","button_title": "Button title"},    
            "sections": [{"title":"Section 1",   
                "rows": [ {"title":"Title 1","description": "Text 1", "rowId": "rowId1"},      
                  {"title": "Title 2",      
                   "description": "Text 2",         
                   "rowId": "rowId2"}]}]
             }
        }
        */
        //Monta o reply...
        Map<String, Object> data = new TreeMap<>();
        // Targets containing '@' are sent as chatId, plain numbers as phone.
        if(to.contains("@")){
            data.put("chatId", to);
        }else{
            data.put("phone", to);
        }                
        //Descrição
        data.put("body", text);
        data.put("header", header);
        data.put("footer", footer);
        data.put("action", button);
       
        Object btnOptions = null;
        if (options == null) {
            throw new L2Exception("A lista não pode estar vazia.");
        }
        // String options are parsed as JSON; a List is expanded or passed through; any other
        // object is serialized to a JSON string.
        if (options instanceof String) {
            //JSON direto...            
            btnOptions = JsonUtils.jsonToObject((String) options);
        } else if (options instanceof List) {
            List<Object> items = (List<Object>) options;
            if (items.size() > 0) {
                Object obj = items.get(0);
                // Only the first item decides the shape. Example: ['Sim','Não'] becomes one
                // section titled 'Opções' with rows {id:'Sim',title:'Sim'} and
                // {id:'Não',title:'Não'}; a later non-string item fails the cast.
                if(obj instanceof String){                  
                    //####################################1 Dimensão (id/title)...######################################################
                    List<Map<String, Object>> newItems = new ArrayList<>();
                    Map<String, Object> sec = new LinkedHashMap<>();
                    sec.put("title","Opções");
                    List<Object> lista = new ArrayList<>();
                    for(Object opcao : items){
                        Map<String, Object> n = new LinkedHashMap<>();
                        String item = (String) opcao;
                        //Formato padrão: 1 dimensão, id e title iguais...
                        n.put("id", item);
                        n.put("title", item);
                        lista.add(n);            
                    }  
                    sec.put("rows", lista);
                    newItems.add(sec);
                    btnOptions = newItems;
                }else{
                    //##################################### n Dimensões (Listar a estrutura)...######################################################
                    btnOptions = items;
                } 
            } else {
                throw new L2Exception("A lista  de opções não pode estar vazia.");
            }
        } else {
            btnOptions = JsonUtils.toJson(options, true);
        }        
        data.put("sections", btnOptions);
        //Data...
        String payload = JsonUtils.toJson(data, true);
        //Post...
        String messageId = null;
        try {
            // This call goes through sendData to sendList, with the token in the query string
            // instead of the API key header.
            String retorno = this.sendData(this.servidor + "sendList?token=" + this.token, "POST", payload);
            Map<String, Object> obj = new TreeMap<>();
            JsonUtils.jsonToMap(retorno, obj);  
            // The id is set only when sent is true; it is queueNumber when present, otherwise id.
            // Errors are printed and a null id is returned.
            if (this.getBool(obj.get("sent"), false)) {
                messageId = String.valueOf(obj.containsKey("queueNumber") ? obj.get("queueNumber") : obj.get("id"));
            }
        } catch (Exception e) {
            System.out.println("chat-api ERRO: " + this.instancia);
            e.printStackTrace();
        }
        return messageId;
    }
    
}
