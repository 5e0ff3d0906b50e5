/*
 * Keeps a registry of license holders keyed by location, each holding license accounts of the
 * local, server or referrer kind, and answers whether an API is licensed and until when. Static
 * entry points look up or create an instance through get, then call instance methods that loop
 * over its accounts and call getLicense on each. Instances created for a directory store uid,
 * active flag, user token and user id in a JSON file there, and loginUserAccount sends credentials
 * through sendPayload, which tries a fixed list of servers. All instances share static state: the
 * registry, throttling timestamps for refreshes, the map of used API versions and the current
 * referer.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class ServerLicense {

    private static final String 		AUTH_URL			= "api/v1/auth";
    /**
     * TreeMap, so the loops in getAll, getExpirationDate and refreshAll visit locations in sorted
     * key order.
     */
    private static final Map<String, ServerLicense> _instances			= new TreeMap<>();
    private static final boolean 		DEBUG				= false;	// NAO ALTERAR
    private static final boolean 		DEBUG_LOCAL 		= false;	// NAO ALTERAR

    private static final String         DATA_JSON 			= "l2maker-api-local.json";
    public static final String          CLIENT_VERSION 		= "3.2.0";
    public static final String          COMPILACAO_DATA 	= "2026-10-06";

    /**
     * Set when setUsedApiVersion records a new API name. It makes getAll force an update once 15
     * minutes have passed since _lastUpdateAllMS, and an updating getAll clears it.
     */
    private static boolean              usedApisVersionsOutdated = false;
    private final String 				hw_serial;
    private       String 				uid;
    private       String 				configDir;
    private       Map<String, LicAccount>   accounts =        new TreeMap<>();
    private       String 				userToken;
    private       boolean 				active;
    private       File 					fJson;
    private       String 				userId;

    private static final String         LOCAL =             "_LOCAL";
    private static final String         REFERER =           "_REFERER";
    private static final Map<String, String>      usedApisVersions =  new TreeMap<>();
    /**
     * These start as tiny epoch offsets, so the first elapsed-time check always exceeds its
     * window. loginUserAccount writes 11 or 12 back into _lastUpdateMS for the same reason: now
     * minus 12 ms after the epoch is far above 600000 ms.
     */
    private static long 				_lastUpdateAllMS =  11L;
    private static long 				_lastUpdateMS =     10L;
    private static Thread 				_tSync;
    /**
     * Last trimmed value accepted by setReferrer, compared there so that an unchanged value does
     * not re-register the account.
     */
    private static String 				referer =           null;

    static {
        // The static block runs after every static field above it has been initialised, so
        // _instances already exists when get is called here. Moving the block above those
        // declarations would leave it null. get already stores the instance, so the put below
        // stores the same object again.
        ServerLicense license = get(LOCAL);
        license.addAccount("_LOCAL", new LocalAccount());
        _instances.put(LOCAL, license);
    }

    /**
     * configDir doubles as the registry key: REFERER and LOCAL build in-memory instances with no
     * config file, leaving configDir and fJson null, and any other value is treated as a
     * directory.
     */
    public ServerLicense(String configDir) {

        if (REFERER.equals(configDir)) {
            this.hw_serial = "agente";
            this.uid = "agente";
            this.active = true;
        } else if (LOCAL.equals(configDir)) {
            // nao faz nada. apenas usa o caminho padrao e new LocalAccount
            this.hw_serial = "";
            this.uid = "";
            this.active = true;
        } else {

            this.configDir = configDir;

            this.fJson = new File(this.configDir + File.separator + DATA_JSON);
            // readConfig returns false for a missing or unparsable file or an empty uid, and
            // saveConfig then writes a fresh file. Reading first keeps an existing uid across
            // restarts.
            if (!this.fJson.exists() || !this.readConfig(this.fJson)) {
                this.saveConfig(this.fJson);
            }

            String hwSerial;
            try {
                // A failure reading the hardware serial is not fatal: the instance is sent "-" as
                // its serial in login requests.
                hwSerial = Hardware.getSerialNumber();
            } catch (Exception e) {
                hwSerial = "-";
            }
            this.hw_serial = hwSerial;
        }
    }

    /**
     * Builds a report of every account, optionally narrowed to one account key, with the merged
     * latest expiry per API and a summary status text. With atualizar set, each server account
     * fetches its licences again before it is reported.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Object> getAll(String conta, boolean atualizar) {

        // Automatic upgrade to an update: new API versions are pending and more than 15 minutes
        // (900000 ms) have passed since the last updating call.
        if (!atualizar && usedApisVersionsOutdated) {
            long cMS = System.currentTimeMillis();
            long s = cMS - _lastUpdateAllMS;

            if (s > 1000 * 60 * 15) {
                atualizar = true;
            }
        }

        Map<String, Object> mapRet = new LinkedHashMap();

        mapRet.put("VERSAO", CLIENT_VERSION);
        mapRet.put("COMPILACAO_DATA", COMPILACAO_DATA);

        List lstC = new ArrayList();
        Map mapCId = new LinkedHashMap();
        Map mapL = new LinkedHashMap();

        Date maxdhGeracao = null;
        Date maxDtExpiracao = null;
        int countAtivas = 0;
        int isDev = 0;

        for (ServerLicense serverLicense : ServerLicense._instances.values()) {
            for (Map.Entry<String, LicAccount> entry : serverLicense.accounts.entrySet()) {

                // A null, empty or "*" account matches every account. Otherwise only the entry
                // whose key equals it is reported.
                if (!StrUtils.isNullOrEmpty(conta) && !"*".equals(conta) && !entry.getKey().equals(conta)) {
                    continue;
                }

                LicAccount licenseConta = entry.getValue();

                // Local accounts are reported under the fixed id "LOCAL" and count as active, but
                // their dates do not feed the overall maximum dates.
                if (licenseConta instanceof LocalAccount) {

                    Map mapLi = licenseConta.getLicencas();

                    Map mapC = new LinkedHashMap();
                    mapC.put("CONTA", "LOCAL");
                    mapC.put("XML", licenseConta.getLicFileXml().getAbsolutePath());
                    mapC.put("SITUACAO", licenseConta.getStatus());
                    mapC.put("LICENCAS", mapLi);
                    mapC.put("DH_GERACAO", licenseConta.getDhGeracao());
                    mapC.put("DATA_EXPIRACAO", licenseConta.getDtExpiracao());

                    lstC.add(mapC);
                    mapCId.put("LOCAL", mapC);

                    if (mapLi.size() > 0) {
                        countAtivas++;
                    }

                    mergeLicences(mapL, mapLi);

                } else if (licenseConta instanceof ServerAccount) {

                    ServerAccount sa = (ServerAccount) licenseConta;

                    // Only server accounts are fetched again here. Local and referrer accounts are
                    // reported from what they already hold.
                    if (atualizar) {

                        sa.getLicense(serverLicense.getUid(),
                                serverLicense.userId,
                                serverLicense.userToken,
                                "*", new Date());
                    }

                    Map mapLi = sa.getLicencas();

                    Map mapC = new TreeMap();
                    mapC.put("CONTA", sa.getAccountCode());
                    mapC.put("SITUACAO", sa.getStatus());
                    mapC.put("IDENTIFICADOR", sa.getCustomerIdentity());
                    mapC.put("SERIAL", sa.getSerial());
                    mapC.put("TAGS", sa.getTags());
                    mapC.put("CLIENTE_ID", sa.getClientId());
                    mapC.put("DH_GERACAO", licenseConta.getDhGeracao());
                    mapC.put("DATA_EXPIRACAO", licenseConta.getDtExpiracao());
                    mapC.put("LICENCAS", mapLi);

                    if (sa.getLastErrorCause() != null) {
                        mapC.put("ERRO", sa.getLastErrorCause());
                    }

                    lstC.add(mapC);
                    // Keyed by account code, so the same code under two locations keeps only the
                    // last one here, while lstC lists both.
                    mapCId.put(sa.getAccountCode(), mapC);

                    if (mapLi.size() > 0) {
                        countAtivas++;
                    }
                    // The result is marked as a developer one when any instance with a server
                    // account has a non-empty user token.
                    if (!StrUtils.isNullOrEmpty(serverLicense.userToken)) {
                        isDev = 1;
                    }

                    // Keeps the latest date seen. A null first value is replaced by the next
                    // non-null one, and later nulls never replace a date.
                    if (maxdhGeracao == null) {
                        maxdhGeracao = licenseConta.getDhGeracao();
                    } else {
                        if (licenseConta.getDhGeracao() != null && licenseConta.getDhGeracao().after(maxdhGeracao)) {
                            maxdhGeracao = licenseConta.getDhGeracao();
                        }
                    }
                    if (maxDtExpiracao == null) {
                        maxDtExpiracao = licenseConta.getDtExpiracao();
                    } else {
                        if (licenseConta.getDtExpiracao() != null && licenseConta.getDtExpiracao().after(maxDtExpiracao)) {
                            maxDtExpiracao = licenseConta.getDtExpiracao();
                        }
                    }

                    mergeLicences(mapL, mapLi);

                } else if (licenseConta instanceof ReferrerAccount) {
                    ReferrerAccount ra = (ReferrerAccount) licenseConta;

                    Map mapLi = ra.getLicencas();

                    Map mapC = new TreeMap();
                    mapC.put("CONTA", "SERVIDOR");
                    mapC.put("SITUACAO", ra.getStatus());
                    mapC.put("LICENCAS", mapLi);

                    lstC.add(mapC);
                    mapCId.put("SERVIDOR", mapC);

                    mergeLicences(mapL, mapLi);
                }
            }
        }

        mapRet.put("CONTAS", lstC);
        mapRet.put("CONTAS_ID", mapCId);
        mapRet.put("LICENCAS", mapL);
        mapRet.put("DH_GERACAO", maxdhGeracao);
        mapRet.put("DH_EXPIRACAO", maxDtExpiracao);

        String sit;
        // Text from the number of accounts that hold licences: for example 0 gives "INATIVO", 1
        // gives "1 CONTA" and 3 gives "3 CONTAS", plus " (DEV)" when a user token was seen.
        switch (countAtivas) {
            case 0:
                sit = "INATIVO";
                break;
            case 1:
                sit = "1 CONTA";
                break;
            default:
                sit = countAtivas + " CONTAS";
                break;
        }
        if (isDev == 1) {
            sit += " (DEV)";
        }
        mapRet.put("SITUACAO", sit);

        // Only an updating call, including one promoted above, resets the 15-minute window and
        // clears the pending-versions flag.
        if (atualizar) {
            ServerLicense._lastUpdateAllMS = System.currentTimeMillis();
            ServerLicense.usedApisVersionsOutdated = false;
        }

        return mapRet;
    }

    /**
     * Merges in place and keeps the latest expiry per API name. If target has A→d1 and source has
     * A→d2 with d2 after d1, A becomes d2. A null source date never overwrites or adds an entry,
     * and a null key is skipped when the name is new.
     */
    public static void mergeLicences(Map<String, Date> target, Map<String, Date> source) {

        for (Map.Entry<String, Date> eLi : source.entrySet()) {
            if (target.containsKey(eLi.getKey())) {

                Date dtEx = target.get(eLi.getKey());

                if (eLi.getValue() == null) {
                    continue;
                }
                if (dtEx == null) {
                    target.put(eLi.getKey(), eLi.getValue());
                } else {
                    if (dtEx.before(eLi.getValue())) {
                        target.put(eLi.getKey(), eLi.getValue());
                    }
                }

            } else {
                if (eLi.getKey() == null || eLi.getValue() == null) {
                    continue;
                }
                target.put(eLi.getKey(), eLi.getValue());
            }
        }
    }

    /**
     * Returns the HTTP status of the first server that answers, and 0 when none does. Only an
     * exception from sendPayload2 moves on to the next server, in the fixed order below. That
     * covers 404, 421, 5xx, status 0 and I/O failures. Any other answer from the first server
     * (e.g. 403) ends the call here. The same json is reused for every attempt.
     */
    public static int sendPayload(String strURL, Map<String, Object> payload, StringBuilder retPload) {
        int result = -1;
        // Serialised once outside the attempts, so every server gets identical bytes.
        String json = JsonUtils.toJson(payload, true);

        try {

            result = sendPayload2("https://api.primary-license.example/", strURL, json, retPload);

            if ((result >= 200 && result <= 299) || result == 304) {
                return result;
            }
            // servidor principal respondeu sem sucesso: nao tenta os demais
            return result;

        } catch (Exception e) {
            // An exception here means the server was unreachable or rejected as above, so control
            // falls through to the next server.
            e.printStackTrace();
        }

        try {

            result = sendPayload2("https://api.secondary-license.example/", strURL, json, retPload);

            if ((result >= 200 && result <= 299) || result == 304) {
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            result = sendPayload2("https://api2.primary-license.example/", strURL, json, retPload);

            if ((result >= 200 && result <= 299) || result == 304) {
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            result = sendPayload2("https://api2.secondary-license.example/", strURL, json, retPload);

            if ((result >= 200 && result <= 299) || result == 304) {
                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when every attempt threw or returned a non-success status.
        return 0;
    }

    /**
     * Writes the instance state as JSON, generating a random UUID first if uid is empty, so the
     * file always gets an identity. Failures are only printed.
     */
    private void saveConfig(File fJson) {
        try {

            if (StrUtils.isNullOrEmpty(uid)) {
                uid = UUID.randomUUID().toString();
            }

            Map<String, String> map = new TreeMap<>();
            map.put("uid", uid);
            // Stored as "YES"/"NO", the exact text readConfig tests when it loads the file.
            map.put("active", this.active ? "YES" : "NO");
            map.put("user_token", userToken);
            map.put("user_id", userId);

            String json = JsonUtils.toJson(map);
            FileOutputStream out = new FileOutputStream(fJson);
            byte[] b = json.getBytes("UTF-8");
            out.write(b);
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads uid, active, token and user id from the file. The fields are assigned before the uid
     * check, so on a false return saveConfig writes these values back with a newly generated uid.
     */
    private boolean readConfig(File fJson) {
        try {

            String str = readFile(fJson);
            if (StrUtils.isNullOrEmpty(str)) {
                return false;
            }

            Map<String, String> map = new TreeMap<>();
            if (!JsonUtils.jsonToMap(str, map)) {
                return false;
            }

            this.uid = map.get("uid");
            this.active = "YES".equals(map.get("active"));
            this.userToken = map.get("user_token");
            this.userId = map.get("user_id");

            return !StrUtils.isNullOrEmpty(uid);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the whole file line by line, appending the platform line separator after each line,
     * including the last. readConfig only parses the text as JSON.
     */
    private static String readFile(File file) throws IOException {

        BufferedReader reader = null;

        reader = new BufferedReader(new FileReader(file));

        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        reader.close();

        byte[] b = stringBuilder.toString().getBytes();
        return new String(b, "UTF-8");
    }

    /**
     * Creates and registers an instance on first use for a key. For a directory key, the
     * constructor reads or writes that directory's JSON file at that moment.
     */
    private static final ServerLicense get(String key) {
        ServerLicense ret = _instances.get(key);
        if (ret == null) {
            ret = new ServerLicense(key);
            _instances.put(key, ret);
        }
        return ret;
    }

    /**
     * Registers or updates a server account under acc. An existing ServerAccount keeps its cached
     * licences and gets the new directory, credentials and identity. Any other kind of account
     * stored under acc is replaced.
     */
    @SuppressWarnings("unchecked")
    private boolean init(String acc, String accName, final String authUser, final String authPassword,
                         String username, int clientId, final boolean atualizarAgora) {

        LicAccount licens = accounts.get(acc);
        ServerAccount sAcc;
        if (licens == null || !(licens instanceof ServerAccount)) {
            sAcc = new ServerAccount(this.configDir, acc, accName, authUser, authPassword, username, clientId, atualizarAgora);
            accounts.put(acc, sAcc);
        } else {
            sAcc = (ServerAccount) licens;
            sAcc.setConfigDir(this.configDir);
            sAcc.setAuthorization(authUser, authPassword);
            sAcc.setUserIdentity(username, clientId, atualizarAgora);
        }

        // Licences are fetched at once only when the account holds none, so calling init again
        // with licences cached makes no request here.
        if (sAcc.getLicencas().size() == 0) {
            // se nao existir nenhuma licenca, entao atualiza de uma vez.
            sAcc.getLicense(getUid(), userId, userToken, "*", new Date());
        }

        return sAcc.getLicencas().size() > 0;
    }

    /**
     * location selects the instance, and a new instance also uses it as its config directory.
     */
    public static final boolean initAccount(final String acc, final String accName, final String authUser, final String authPassword, String username, int clientId, final boolean atualizarAgora, String location) {
        ServerLicense slInst = get(location);
        return slInst.init(acc, accName, authUser, authPassword, username, clientId, atualizarAgora);
    }

    /**
     * After a successful login, every account of that instance fetches all licences ("*") at once.
     */
    public static final boolean loginUserAccount(String account, String user, String pass, String location) {
        ServerLicense slInst = get(location);
        boolean b = slInst.loginUserAccount(account, user, pass);
        if (b) {
            slInst.getLicense("*", new Date());
        }
        return b;
    }

    public static final boolean licReload(String location) {
        ServerLicense slInst = get(location);
        return slInst.refresh();
    }

    /**
     * Each instance has its own try block, so an exception in one does not stop the others from
     * refreshing.
     */
    private static void refreshAll() {

        for (ServerLicense serverLicense : ServerLicense._instances.values()) {
            try {
                serverLicense.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET when json is null, otherwise a POST with the UTF-8 bytes of json, and returns
     * the HTTP status. Statuses 404, 421, 500 and above, and 0, become L2Exception so that
     * sendPayload tries another server.
     */
    public static int sendPayload2(String serverURL, String strURL, String json, StringBuilder retPload) throws IOException, L2Exception {
        String strURL2 = serverURL + strURL;

        HttpRequest gi;
        if (json == null) {
            gi = new HttpRequest(strURL2, "GET", null);
        } else {
            gi = new HttpRequest(strURL2, "POST", null);
            gi.setPayload(json.getBytes("UTF-8"));
        }
        gi.setTimeout(15000);

        gi.setDisableSSLHostVerifier(false);
        gi.execute();
        int result = gi.getStatus();

        switch (result) {
            case 404:
                throw new L2Exception(String.format("Not Found (HTTP status 404), '%s'.", serverURL));
            case 421:
                throw new L2Exception(String.format("Misdirected Request (HTTP status 421), '%s'.", serverURL));
            default:
                break;
        }

        if (result >= 500) {
            throw new L2Exception(String.format("Erro Interno (HTTP status %s), '%s'.", result, serverURL));
        }

        if (result == 0) {
            throw new L2Exception(String.format("Internet Erro (ZERO), '%s'.", serverURL));
        }

        // The body is appended, not replaced, so callers pass an empty builder to get a single
        // response.
        retPload.append(gi.getStringResponse());

        return result;
    }

    /**
     * |= does not short-circuit, so every instance is queried even after one has returned true.
     */
    public static final boolean getApiLicense(String apiName, Date dataMax) {
        boolean tem = false;

        for (ServerLicense serverLicense : ServerLicense._instances.values()) {
            tem |= serverLicense.getLicense(apiName, dataMax);
        }

        return tem;
    }

    /**
     * Every account is asked, and the result is true if any of them reports the licence.
     */
    private boolean getLicense(String apiName, Date dataMax) {
        boolean tem = false;

        for (LicAccount licenseConta : this.accounts.values()) {
            tem |= licenseConta.getLicense(getUid(), this.userId, getUserToken(), apiName, dataMax);
        }

        return tem;
    }

    /**
     * Uses cached licences first. It fetches again only when none is found or the cached one
     * expires before dataMax, and at most once per 10 minutes (600000 ms), counted across all
     * APIs. _lastUpdateMS moves forward even when the fetch still finds nothing.
     */
    public static final Date getExpirationDate(String apiName, Date dataMax) {

        if (apiName.endsWith(":*")) {
            // nomes de API com curinga nao sao verificados
            return null;
        }

        Date ret = getExpirationDate(apiName, dataMax, false);

        if (ret == null || dataMax.after(ret)) {

            long milisegundosAtuais = System.currentTimeMillis();
            long diferencaMilisegundos = milisegundosAtuais - _lastUpdateMS;

            if (diferencaMilisegundos > 1000 * 60 * 10) {
                ret = getExpirationDate(apiName, dataMax, true);
                _lastUpdateMS = System.currentTimeMillis();
            }
        }

        return ret;
    }

    /**
     * Returns the latest expiry for apiName across all accounts of all instances, fetching first
     * when atualizar is set. The result may be earlier than dataMax, and callers compare it
     * themselves.
     */
    @SuppressWarnings("deprecation")
    private static final Date getExpirationDate(String apiName, Date dataMax, boolean atualizar) {

        Date retFim = null;
        String erro = "";

        setUsedApiVersion(apiName, dataMax);

        for (ServerLicense serverLicense : ServerLicense._instances.values()) {

            for (LicAccount licenseConta : serverLicense.accounts.values()) {

                if (atualizar) {
                    licenseConta.getLicense(serverLicense.getUid(), serverLicense.userId, serverLicense.userToken, apiName, dataMax);
                }

                Date ret = licenseConta.getLicencas().get(apiName);

                // Falls back to a wildcard entry for the text before the first colon: "abc:def"
                // and "abc:def:ghi" both look up "abc:*".
                if (ret == null && apiName.contains(":")) {
                    String[] vApiName = apiName.split(":");
                    ret = licenseConta.getLicencas().get(vApiName[0] + ":*");
                }

                if (ret != null) {
                    if (retFim == null) {
                        retFim = ret;
                    } else if (retFim.before(ret)) {
                        retFim = ret;
                    }
                } else {
                    // Accounts without a match add a line to the diagnostic, naming their licence
                    // file if they have one and otherwise their class.
                    File licFileXml = licenseConta.getLicFileXml();

                    if (licFileXml != null) {
                        erro += String.format("Arquivo de licença não retornou nenhuma licença para a API '%s': (%s) %s;\n", apiName, licenseConta.getStatus(), licFileXml.getAbsolutePath());
                    } else {
                        erro += String.format("Arquivo de licença não retornou nenhuma licença para a API '%s': (%s) [%s];\n", apiName, licenseConta.getStatus(), licenseConta.getClass().getSimpleName());
                    }
                }
            }
        }

        // Prints a diagnostic to stderr when no licence exists or the latest one ends before
        // dataMax. It never throws.
        if (retFim == null || retFim.before(dataMax)) {

            System.err.printf("%s: API '%s' compilada em '%s', data máxima liberada '%s';\n%s\n",
                    DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"),
                    apiName,
                    DateUtils.format(dataMax, "yyyy-MM-dd"),
                    retFim == null ? "NENHUMA" : DateUtils.format(retFim, "yyyy-MM-dd"), erro);
        }

        return retFim;
    }

    private String getUserToken() {
        return userToken;
    }

    private String getUid() {
        return uid;
    }

    private void addAccount(String acc, LicAccount l) {
        accounts.put(acc, l);
    }

    /**
     * Clears token, user id and active before the request, so any failure leaves the instance
     * logged out. The uid and hardware serial identify this installation to the auth endpoint.
     */
    private boolean loginUserAccount(String account, String user, String pass) {

        userToken = "";
        userId = null;
        active = false;

        Map<String, Object> map = new TreeMap<>();
        map.put("username", user);
        map.put("password", pass);
        map.put("account_code", account);

        map.put("hw_serial", this.hw_serial);
        map.put("client_version", CLIENT_VERSION);
        map.put("client_date", COMPILACAO_DATA);

        map.put("uid", getUid());

        StringBuilder retPload = new StringBuilder();
        int result = sendPayload(AUTH_URL, map, retPload);

        switch (result) {
            case 200:

                Map<String, String> mapRes = new TreeMap<>();
                // The login counts only when the body parses as a JSON map and its status field is
                // "OK". Only then are the new token and id saved to the file.
                boolean tOk = JsonUtils.jsonToMap(retPload.toString(), mapRes) && "OK".equals(mapRes.get("status"));
                if (tOk) {
                    userToken = mapRes.get("user_token");
                    userId = mapRes.get("user_id");
                    this.active = true;
                    saveConfig(this.fJson);
                    // Resets the throttle so the next getExpirationDate call fetches again
                    // immediately.
                    _lastUpdateMS = 12L;
                }
                return tOk;
            // On 304 the instance becomes active, but the token and user id stay cleared from
            // above and the file is not rewritten.
            case 304:
                this.active = true;
                _lastUpdateMS = 11L;
                return true;
            case 403:
                return false;
            case 421:
                return false;
        }

        // Any status not handled above, including 0 when every server failed, leaves the instance
        // inactive.
        this.active = false;
        return false;
    }

    private static final void checkSyncThread() {

        if (_tSync == null || !_tSync.isAlive()) {

            _tSync = new Thread() {

                @Override
                public void run() {

                    while (true) {

                        try {

                            refreshAll();

                            Thread.sleep(1000 * 60 * 60 * 24);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            _tSync.start();
        }
    }

    /**
     * Asks every account to fetch all licences ("*"), and returns true if any of them reports one.
     */
    private boolean refresh() {
        boolean ret = false;
        for (LicAccount licenseConta : accounts.values()) {
            ret |= licenseConta.getLicense(getUid(), userId, userToken, "*", new Date());
        }
        return ret;
    }

    /**
     * Returns the live registry, so changes made by callers affect every lookup.
     */
    public static final Map<String, ServerLicense> getInstances() {
        return _instances;
    }

    public final Map<String, LicAccount> getAccounts() {
        return accounts;
    }

    public static void setReferer(String ref) {
        setReferrer(ref);
    }

    /**
     * Drops the last path segment when a "/" appears after the first character: "a/b/c" becomes
     * "a/b", while "abc" and "/abc" are kept as they are. A changed value replaces the referrer
     * account in the shared "_REFERER" instance.
     */
    public static void setReferrer(String ref) {
        if (ref != null) {

            int lastIndex = ref.lastIndexOf("/");
            if (lastIndex > 0) {
                ref = ref.substring(0, lastIndex);
            }

            if (!ref.equals(referer)) {
                referer = ref;

                ServerLicense serverLicense = ServerLicense.get("_REFERER");
                serverLicense.addAccount("_REFERER", new ReferrerAccount(referer));
                ServerLicense._instances.put("_REFERER", serverLicense);
            }
        }
    }

    /**
     * Records the first date seen per API name, and later dates for that name are ignored. Each
     * new name marks the versions as pending, so getAll updates within its next 15-minute window.
     */
    @SuppressWarnings("deprecation")
    public static void setUsedApiVersion(String apiName, Date dtCompilacao) {
        if ("*".equals(apiName)) {
            return;
        }
        if (!usedApisVersions.containsKey(apiName)) {
            usedApisVersions.put(apiName, DateUtils.format(dtCompilacao, "yyyy-MM-dd"));
            usedApisVersionsOutdated = true;
        }
    }

    public static Map<String, String> getUsedApisVersions() {
        return usedApisVersions;
    }

}
