/*
 * Keeps a registry of license holders, each keyed by a configuration directory or by one of two
 * reserved keys and each holding a map of accounts (local, server or referer) that report which
 * licenses exist and when they expire. Static entry points find or create a holder through get and
 * then pass work to its accounts: initAccount registers a server account, loginUserAccount
 * authenticates, getApiLicense and licReload fetch licenses, and getAll and getExpirationDate read
 * across every holder. A holder built for a real directory keeps its uid, active flag, token and
 * user id in a JSON file in that directory. Authentication is a JSON POST that falls back to a
 * second host when the first attempt throws.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Each instance is one entry of _instances; the static methods are the only way callers reach
 * instances, so get decides when a holder and its config file come into existence.
 */
class ServerLicense {
    /**
     * Relative path that sendPayload appends to each base host.
     */
    private static final String AUTH_URL = "api/v1/auth";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static final boolean DEBUG_LOCAL = false;
    /**
     * File name joined with configDir to build fJson, the per-directory persisted state.
     */
    private static final String DATA_JSON = "l2maker-api-local.json";
    /**
     * Sorted by key, so getAll and every lookup loop visit holders in key order; keys are config
     * directories plus LOCAL and REFERER.
     */
    private static final Map<String, ServerLicense> _instances = new TreeMap<String, ServerLicense>();

    private static final String CLIENT_VERSION = "2.1.1";
    private static final String COMPILACAO_DATA = "2023-07-01";
    /**
     * Reserved keys that the constructor checks so these holders never touch a config file or the
     * hardware serial.
     */
    private static final String LOCAL = "_LOCAL";
    private static final String REFERER = "_REFERER";
    /**
     * Starts near zero, so the first expiry miss in getExpirationDate is far past the ten-minute
     * window and may go online at once.
     */
    private static long _lastUpdateMS = 10L;
    private static Thread _tSync = null;

    private File fJson;
    private String uid;
    private boolean active;
    private String userToken;
    private String userId;
    private final String hw_serial;
    /**
     * Keyed by account code or reserved key; putting an existing key replaces the previous
     * account.
     */
    private Map<String, LicAccount> accounts = new TreeMap<String, LicAccount>();
    private String configDir;
    /**
     * Last referer prefix accepted by setReferer, compared against new values so an unchanged
     * referer does not rebuild the account.
     */
    private static String referer = null;

    static {
        // Runs at class load: get(LOCAL) builds a holder through the LOCAL branch, so no file is
        // read, and it then receives the single local account.
        ServerLicense inst = get(LOCAL);
        inst.addAccount(LOCAL, new LocalAccount());
        _instances.put(LOCAL, inst);
    }

    @SuppressWarnings("unused")
    public ServerLicense(String configDir) {
        // Referer holder gets fixed identifiers and is active at once; fJson and configDir stay
        // null.
        if (REFERER.equals(configDir)) {
            this.hw_serial = "agente";
            this.uid = "agente";
            this.active = true;
        } else if (LOCAL.equals(configDir)) {
            // Local holder uses empty identifiers and is also active without any config file.
            this.hw_serial = "";
            this.uid = "";
            this.active = true;
        } else {
            this.configDir = configDir;
            String home = this.configDir;
            this.fJson = new File(home + File.separator + DATA_JSON);
            boolean restore = true;
    
            // readConfig is true only when the file parsed and held a non-empty uid; any other
            // outcome sets restore, so saveConfig rewrites the file with a freshly generated uid.
            if (this.fJson.exists())
                restore = !readConfig(this.fJson);
    
            if (restore)
                saveConfig(this.fJson);
    
            String hw_serial;
            // Any failure reading the serial falls back to "-", so construction never fails here;
            // the final field is assigned exactly once on every branch.
            try {
                hw_serial = Hardware.getSerialNumber();
            } catch (Exception e) {
                hw_serial = "-";
            }
            this.hw_serial = hw_serial;
        }
    }

    /**
     * Builds a summary map with version fields, per-account entries (list and map by code), merged
     * licenses, latest generation and expiry dates and a status text. A null, empty or "*"
     * customerIdentity includes all accounts; any other value keeps only accounts stored under
     * that key.
     */
    public static Map<String, Object> getAll(String customerIdentity, boolean reloadIfFileNotExists) {
        Map<String, Object> result = new TreeMap<String, Object>();
        result.put("VERSAO", CLIENT_VERSION);
        result.put("COMPILACAO_DATA", COMPILACAO_DATA);
        List<Map<String, Object>> lContas = new ArrayList<>();
        Map<String, Map<String, Object>> lContasId = new TreeMap<String, Map<String, Object>>();
        Map<String, Date> lLicencas = new TreeMap<>();
        int countActive = 0;
        boolean credito = false;
        Date dhGeracao_DataMax = null;
        Date dhExpiracao_DataMax = null;
        
        for (ServerLicense inst : _instances.values()) {
            for (Map.Entry<String, LicAccount> acc : inst.accounts.entrySet() ) {
                if ( ( ! StrUtils.isNullOrEmpty(customerIdentity) ) && ( ! "*".equals(customerIdentity) )
                    && ( ! acc.getKey().equals(customerIdentity) ) ) {
                    continue;
                }
                
                LicAccount licAcc = acc.getValue();
                // Local accounts are listed and counted as active when they hold licenses, but
                // they never feed the max dates or the token flag.
                if ( licAcc instanceof LocalAccount ) {
                    Map<String, Date> lLicencasConta = licAcc.getLicencas();
                    Map<String, Object> confConta = new TreeMap<String, Object>();
                    confConta.put("CONTA", "LOCAL");
                    confConta.put("XML", licAcc.getLicFileXml().getAbsoluteFile());
                    confConta.put("SITUACAO", licAcc.getStatus());
                    confConta.put("LICENCAS", lLicencasConta);
                    confConta.put("DH_GERACAO", licAcc.getDhGeracao());
                    confConta.put("DATA_EXPIRACAO", licAcc.getDtExpiracao());
                    lContas.add(confConta);
                    lContasId.put( "LOCAL", confConta );
                    if ( lLicencasConta.size() > 0 ) {
                        countActive++;
                    }
                    mergeLicences(lLicencas, lLicencasConta);
                } else if ( licAcc instanceof ServerAccount ) {
                    ServerAccount servAcc = (ServerAccount) licAcc;
                    // Only server accounts are fetched online here, always with the "*" license
                    // and the current time.
                    if (reloadIfFileNotExists)
                        servAcc.getLicense(inst.getUid(), inst.userId, inst.userToken, "*", new Date());
                    Map<String, Date> lLicencasConta = servAcc.getLicencas();
                    Map<String, Object> confConta = new TreeMap<String, Object>();
                    confConta.put("CONTA", servAcc.getAccountCode());
                    confConta.put("SITUACAO", servAcc.getStatus());
                    confConta.put("IDENTIFICADOR", servAcc.getCustomerIdentity());
                    confConta.put("SERIAL", servAcc.getSerial());
                    confConta.put("TAGS", servAcc.getTags());
                    confConta.put("CLIENTE_ID", servAcc.getClientId());
                    confConta.put("DH_GERACAO", licAcc.getDhGeracao());
                    confConta.put("DATA_EXPIRACAO", licAcc.getDtExpiracao());
                    confConta.put("LICENCAS", lLicencasConta);
                    lContas.add(confConta);
                    // lContasId is keyed by account code, so equal codes under two holders
                    // overwrite each other there while lContas keeps both.
                    lContasId.put( servAcc.getAccountCode(), confConta );
                    if ( lLicencasConta.size() > 0 ) {
                        countActive++;
                    }
                    // A stored token on the holder adds the " (DEV)" suffix to the status text.
                    if ( ! StrUtils.isNullOrEmpty(inst.userToken) ) {
                        credito = true;
                    }
                    // Keeps the latest date; a null first value is replaced by the next account's
                    // value because the null branch assigns unconditionally.
                    if ( dhGeracao_DataMax == null ) {
                        dhGeracao_DataMax = licAcc.getDhGeracao();
                    } else if ( licAcc.getDhGeracao() != null && licAcc.getDhGeracao().after(dhGeracao_DataMax) ) {
                        dhGeracao_DataMax = licAcc.getDhGeracao();
                    }
                    if ( dhExpiracao_DataMax == null ) {
                        dhExpiracao_DataMax = licAcc.getDtExpiracao();
                    } else if ( licAcc.getDtExpiracao() != null && licAcc.getDtExpiracao().after(dhExpiracao_DataMax) ) {
                        dhExpiracao_DataMax = licAcc.getDtExpiracao();
                    }
                    mergeLicences(lLicencas, lLicencasConta);
                } else if ( licAcc instanceof RefererAccount ) {
                    RefererAccount refAcc = (RefererAccount) licAcc;
                    Map<String, Date> lLicencasConta = refAcc.getLicencas();
                    Map<String, Object> confConta = new TreeMap<String, Object>();
                    confConta.put("CONTA", "SERVIDOR");
                    confConta.put("SITUACAO", refAcc.getStatus());
                    confConta.put("LICENCAS", lLicencasConta);
                    lContas.add(confConta);
                    lContasId.put( "SERVIDOR", confConta );
                    mergeLicences(lLicencas, lLicencasConta);
                }
            }
        }
        
        result.put("CONTAS", lContas);
        result.put("CONTAS_ID", lContasId);
        result.put("LICENCAS", lLicencas);
        result.put("DH_GERACAO", dhGeracao_DataMax);
        result.put("DH_EXPIRACAO", dhExpiracao_DataMax);
        String sContas;
        // Example: two accounts with licenses plus a stored token give "2 CONTAS (DEV)"; none
        // gives "INATIVO".
        switch (countActive) {
            case 0:
                sContas = "INATIVO";
                break;
            case 1:
                sContas = "1 CONTA";
                break;
            default:
                sContas = countActive + " CONTAS";
                break;
        }
        if ( credito )
            sContas += " (DEV)";
        result.put("SITUACAO", sContas);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    public static void mergeLicences( Map<String, Date> licencas, Map<String, Date> licencasMerge ) {
        for ( Map.Entry<String, Date> mergeEntry : licencasMerge.entrySet() ) {
            if ( licencas.containsKey( mergeEntry.getKey() ) ) {
                Date oldDt = licencas.get( mergeEntry.getKey() );
                if ( oldDt.before(mergeEntry.getValue()) ) {
                    licencas.put( mergeEntry.getKey(), mergeEntry.getValue() );
                }
            } else {
                licencas.put( mergeEntry.getKey(), mergeEntry.getValue() );
            }
        }
    }
    
    /**
     * Replaces any account already stored under the same key.
     */
    private void addAccount(String customerIdentity, LicAccount acc) {
        accounts.put(customerIdentity, acc);
    }

    @SuppressWarnings("unused")
    private void saveConfig(File file) {
        try {
            String json;

            if (StrUtils.isNullOrEmpty(this.uid))
                this.uid = UUID.randomUUID().toString();

            Map<String, Object> mMapConfig = new TreeMap<String, Object>();
            mMapConfig.put("uid", this.uid);
            mMapConfig.put("active", this.active ? "YES" : "NO");
            mMapConfig.put("user_token", this.userToken);
            mMapConfig.put("user_id", this.userId);
            json = JsonUtils.toJson(mMapConfig);
            FileOutputStream out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean readConfig(File file) {
        try {
            String data = readFile(file);
            if (StrUtils.isNullOrEmpty(data)) {
                return false;
            }
            Map<String, Object> mMapConfig = new TreeMap<String, Object>();
            if (!JsonUtils.jsonToMap(data, mMapConfig))
                return false;
            else {
                this.uid = (String) mMapConfig.get("uid");
                this.active = "YES".equals(mMapConfig.get("active"));
                this.userToken = (String) mMapConfig.get("user_token");
                this.userId = (String) mMapConfig.get("user_id");
                return !StrUtils.isNullOrEmpty(this.uid);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Joins lines with the system line separator, then re-decodes the text's platform-default
     * bytes as UTF-8.
     */
    private static String readFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }
        reader.close();
        return new String(stringBuilder.toString().getBytes(), "UTF-8");
    }

    /**
     * Lazily creates and registers a holder, so each key maps to a single instance and its
     * constructor runs once.
     */
    private static final ServerLicense get(String configDiretorio) {
        ServerLicense inst = _instances.get(configDiretorio);
        if (inst == null) {
            inst = new ServerLicense(configDiretorio);
            _instances.put(configDiretorio, inst);
        }
        return inst;
    }

    /**
     * Replaces any account with the same code, fetches online only when the new account has no
     * licenses yet, and reports whether it holds any afterwards.
     */
    private boolean init(String account_code, String customerIdentity, String serial, String tags, String clientId,
                         int level, boolean offline) {
        ServerAccount servAcc = new ServerAccount(
                configDir,
                account_code,
                customerIdentity,
                serial,
                tags,
                clientId,
                level,
                offline
        );
        this.accounts.put(account_code, servAcc);

        if (servAcc.getLicencas().size() == 0) {
            servAcc.getLicense(this.getUid(), this.userId, this.userToken, "*", new Date());
        }
        return servAcc.getLicencas().size() > 0;
    }

    public static final boolean initAccount(String account_code, String customerIdentity, String serial, String tags,
                                            String clientId, int level, boolean offline, String configDiretorio) {
        return get(configDiretorio).init(account_code,
                customerIdentity,
                serial,
                tags,
                clientId,
                level,
                offline);
    }

    /**
     * A successful login is followed by a "*" fetch on every account of that holder.
     */
    public static final boolean loginUserAccount(String accountCode, String email, String psw, String configDiretorio) {
        ServerLicense serverConsole = get(configDiretorio);
        boolean sucesso = serverConsole.loginUserAccount(accountCode, email, psw);
        if (sucesso)
            serverConsole.getLicense("*", new Date());
        return sucesso;
    }

    public static final boolean licReload(String configDiretorio) {
        return get(configDiretorio).refresh();
    }

    @SuppressWarnings("unused")
    private static void refreshAll() {
        for (ServerLicense instance : _instances.values()) {
            try {
                instance.refresh();
            } catch ( Exception e ) { e.printStackTrace(); }
        }
    }

    @SuppressWarnings("unchecked")
    public static int sendPayload(String api_path, Map<String, Object> payload, StringBuilder sb) {
        int retVal;

        String json = JsonUtils.toJson(payload, true);
        try {
            retVal = sendPayload2("https://api.license-server.example/" + api_path, json, sb);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retVal = sendPayload2("https://api2.license-server.example/" + api_path, json, sb);
            } catch (IOException e1) {
                e1.printStackTrace();
                retVal = 0;
            }
        }
        return retVal;
    }

    @SuppressWarnings("unused")
    public static int sendPayload2(String url, String payload, StringBuilder sb) throws IOException {
        URL object = new URL(url);
        HttpURLConnection con = (HttpURLConnection) object.openConnection();
        con.setRequestProperty("User-Agent", "L2MAKER/2021-12-01");

        int retVal;
        BufferedReader in;
        if (payload != null) {
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(payload);
            wr.flush();
        } else {
            con.setRequestMethod("GET");
            con.setDoOutput(false);
        }

        // 2xx responses are read from the input stream and others from the error stream; lines are
        // appended with no separator.
        retVal = con.getResponseCode();
        if ((retVal >= 200) && (retVal <= 299)) {
            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } else {
            in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
        }

        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            sb.append(inputLine);
        }

        return retVal;
    }

    /**
     * Clears token, user id and active before calling out, so any failure leaves the holder logged
     * out in memory; the config file is rewritten only on a 200 with status OK.
     */
    private boolean loginUserAccount(String accountCode, String email, String psw) {
        boolean refreshOk = false;
        this.userToken = "";
        this.userId = null;
        this.active = false;

        Map<String, Object> mPayloadBuilder = new TreeMap<String, Object>();
        mPayloadBuilder.put("username", email);
        mPayloadBuilder.put("password", psw);
        mPayloadBuilder.put("account_code", accountCode);
        mPayloadBuilder.put("hw_serial", hw_serial);
        mPayloadBuilder.put("client_version", CLIENT_VERSION);
        mPayloadBuilder.put("client_date", COMPILACAO_DATA);
        mPayloadBuilder.put("uid", getUid());

        StringBuilder sb = new StringBuilder();
        // 0 means both hosts failed; 200 also needs parsable JSON with status "OK"; 304 marks the
        // holder active and returns true while the token stays empty; any other code marks it
        // inactive.
        switch (sendPayload(AUTH_URL, mPayloadBuilder, sb)) {
            case 0:
                refreshOk = false;
                break;
            case 403:
                refreshOk = false;
                break;
            case 200:
                Map<String, Object> mPayload = new TreeMap<String, Object>();
                if ((JsonUtils.jsonToMap(sb.toString(), mPayload)) && ("OK".equals(mPayload.get("status")))) {
                    this.userToken = (String) mPayload.get("user_token");
                    this.userId = (String) mPayload.get("user_id");
                    this.active = true;
                    saveConfig(this.fJson);
                    refreshOk = true;
                } else {
                    refreshOk = false;
                }
                break;
            case 304:
                this.active = true;
                return true;
            default:
                this.active = false;
                refreshOk = false;
                break;
        }
        return refreshOk;
    }

    /**
     * Asks every holder; |= evaluates each call, so all holders fetch even after one succeeds.
     */
    public static final boolean getApiLicense(String license, Date maxDate) {
        boolean ok = false;
        for (ServerLicense inst : _instances.values()) {
            ok |= inst.getLicense(license, maxDate);
        }
        return ok;
    }
    
    private boolean getLicense(String license, Date maxDate) {
        boolean ok = false;
        for ( LicAccount acc : accounts.values() ) {
            ok |= acc.getLicense(this.getUid(), userId, this.getUserToken(), license, maxDate);
        }
        return ok;
    }
    
    /**
     * A license ending in ":*" returns null without lookup. Otherwise the cached maximum expiry is
     * used, and only when it is missing or earlier than maxDate and more than 600000 ms have
     * passed since the last online pass is the lookup repeated with fetching.
     */
    public static final Date getExpirationDate(String license, Date maxDate) {
        if ( license.endsWith(":*") ) {
            return null;
        }
        Date dtExp = getExpirationDate(license, maxDate, false);
        if ( ( dtExp == null || maxDate.after(dtExp) ) && 
                (System.currentTimeMillis()-_lastUpdateMS) > (60L*10L*1000L)    ) { // 10 minutos
            dtExp = getExpirationDate(license, maxDate, true);
            _lastUpdateMS = System.currentTimeMillis();
        }
        return dtExp;
    }
    
    /**
     * Takes the latest expiry across every account of every holder, falling back to the first
     * segment plus ":*": "a:b:c" missing tries "a:*". Accounts with no match add a line to a
     * message printed when the result is null or earlier than maxDate.
     */
    private static final Date getExpirationDate(String license, Date maxDate, boolean refreshOnline) {
        String fileNotFound = "";
        Date ret = null;
        for ( ServerLicense lic : _instances.values() ) {
            for ( LicAccount acc : lic.accounts.values() ) {
                if ( refreshOnline ) {
                    acc.getLicense(lic.getUid(), lic.userId, lic.userToken, license, maxDate);
                }
                Date exp = acc.getLicencas().get(license);
                if ( exp == null && license.contains(":") ) {
                    // fatiar em ':' e buscar o curinga '*':
                    String[] licPn = license.split(":");
                    exp = acc.getLicencas().get(licPn[0]+":*");
                }
                if ( exp != null ) {
                    if ( ret == null ) {
                        ret = exp;
                    } else {
                        if ( ret.before(exp) ) {
                            ret = exp;
                        }
                    }
                } else {
                    File xmlFile = acc.getLicFileXml();
                    if ( xmlFile != null ) {
                        fileNotFound += "Arquivo de licença não retornou nenhuma licença para a API '" + license + "': "
                                + "(" + acc.getStatus() + ") "
                                + xmlFile.getAbsolutePath() + ";\n";
                    } else {
                        fileNotFound += "Arquivo de licença não retornou nenhuma licença para a API '" + license + "': "
                                + "(" + acc.getStatus() + ") "
                                + "[" + acc.getClass().getSimpleName() + "];\n";
                    }
                }
            }
        }
        if ( ret == null || ret.before(maxDate) ) {
            System.out.println("API: "
                    + "Data máxima = '" + maxDate + "';\n"
                    + fileNotFound);
        }
        return ret;
    }

    private String getUserToken() {
        return this.userToken;
    }

    private String getUid() {
        return this.uid;
    }

    @SuppressWarnings("unused")
    private static final void checkSyncThread() {
        if (_tSync == null || !_tSync.isAlive()) {
            _tSync = new Thread() {
                @SuppressWarnings("static-access")
                public void run() {
                    for (;;) {
                        try {
                            refreshAll();
                            Thread.currentThread().sleep(60L * 60L * 24L * 1000L); // 24 horas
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
     * Fetches "*" for every account at the current time and reports whether any fetch succeeded.
     */
    private boolean refresh() {
        boolean ok = false;
        for (LicAccount acc : accounts.values()) {
            ok |= acc.getLicense(this.getUid(), this.userId, this.userToken, "*", new Date());
        }
        return ok;
    }

    public static final Map<String, ServerLicense> getInstances() {
        // Returns the registry field itself, so callers see and can change the live map.
        return _instances;
    }

    public final Map<String, LicAccount> getAccounts() {
        return this.accounts;
    }

    /**
     * Drops everything from the last '/' on when it is past the first character: "x/y/z" becomes
     * "x/y", while "/abc" is kept. A changed value replaces the REFERER holder's account with a
     * new RefererAccount.
     */
    public static void setReferer(String newReferer) {
        if ( newReferer != null ) {
            // fatiar a referência
            int idx = newReferer.lastIndexOf("/");
            if ( idx > 0 ) {
                newReferer = newReferer.substring(0, idx);
            }
            // Iniciar ou atualizar APIs:
            if ( ! newReferer.equals(referer) ) {
                referer = newReferer;
                ServerLicense inst = get(REFERER);
                inst.addAccount(REFERER, new RefererAccount(referer));
                _instances.put(REFERER, inst);
            }
        }
    }
}
