/*
 * License account backed by a license server. It builds a request payload from its system, account
 * and customer fields, sends it through ServerLicense, and caches the returned XML in a file under
 * the config directory. The file name combines the account code, a hash of account code and token,
 * and the system code, so different accounts and systems keep separate files. A successful
 * download is followed by refresh, so the next getLicencas call rereads the file. Failures are
 * recorded in the status and last error cause rather than thrown. Setters that change the folder
 * or the credentials also call refresh.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class ServerAccount extends LicAccount {

    private static final String LICENSE_URL = "api/v1/license";

    private String configDir;
    private final String sysCode;
    private final String sysDescription;
    private String accountCode;
    private String accessToken;
    private String customerIdentity;
    private int userNumber;
    private boolean developerMode;

    /**
     * Hash of the account code and token, fixed at construction. setAuthorization replaces the
     * code and token but not this value, so the file name keeps the hash of the original pair.
     */
    private final String fileSufix;

    public ServerAccount(String configDir, String sysCode, String sysDescription, String accountCode, String accessToken,
            String customerIdentity, int usersNumber, boolean developerMode) {
        // When the folder is missing or not writable, the system temp folder is found by creating
        // a temporary file and taking its parent. If even that fails, the given path is kept.
        File path = new File(configDir);
        if (!path.exists() || !path.canWrite()) {
            try {
                configDir = File.createTempFile("lic", ".xml").getParentFile().getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.configDir = configDir;
        this.accountCode = accountCode;
        this.accessToken = accessToken;
        this.fileSufix = StrUtils.md5String(accountCode + "_:_" + accessToken);
        this.sysCode = sysCode;
        this.sysDescription = sysDescription;
        this.customerIdentity = customerIdentity;
        this.userNumber = usersNumber;
        this.developerMode = developerMode;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getSysDescription() {
        return sysDescription;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCustomerIdentity() {
        return customerIdentity;
    }

    public int getUsersNumber() {
        return userNumber;
    }

    @Override
    protected File getLicFileXml() {
        // For account "ABC" and system "SYS" this gives configDir/l2s-licencas-ABC-<hash>-SYS.xml.
        String path = configDir + File.separator;
        String fname = "l2s-licencas-" + accountCode + "-" + fileSufix + "-" + sysCode + ".xml";
        File file = new File(path + fname);
        return file;
    }

    @Override
    protected boolean allowDynamicLics() {
        return true;
    }

    /**
     * Overwrites the cached file with the XML encoded as UTF-8. Any I/O failure prints its stack
     * trace and returns false.
     */
    public boolean saveXml(String xml) {
        File cacheXmlFile = getLicFileXml();
        try {
            FileOutputStream out = new FileOutputStream(cacheXmlFile);
            byte[] bytes;
            bytes = xml.getBytes("UTF-8");
            out.write(bytes);
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean getLicense(String client_version, String client_uid, String client_trust_uid, String system_version, Date expiry_date) {
        if (downloadLicense(client_version, client_uid, client_trust_uid, system_version, expiry_date)) {
            refresh();
        } else {
            System.err.printf("Falha ao tentar atualizar a licen\u00e7a: %s / %s.\n", client_uid, system_version);
        }
        return true;
    }

    /**
     * The argument named client_identity is sent as the license "api" value. The client section's
     * customer_identity comes from the field set at construction or by setUserIdentity.
     */
    public boolean downloadLicense(String client_version, String client_uid, String client_trust_uid, String client_identity, Date expiry_date) {

        String system_key = getSysCode();
        String system_desc = getSysDescription();
        String client_acc_code = getAccountCode();
        String client_acc_id = getAccessToken();
        String identity_type = getCustomerIdentity();
        int users_number = getUsersNumber();

        String mac = Hardware.getSerialNumber();

        Map<String, Object> data = new TreeMap<>();

        Map<String, Object> system = new TreeMap<>();
        data.put("system", system);
        system.put("code", system_key);
        system.put("description", system_desc);
        // Only a masked form and an md5 hash of the token are put in the payload, not the token
        // itself.
        system.put("token", maskToken(client_acc_id));
        system.put("token_hash", getAccessTokenHash(client_acc_id));

        Map<String, Object> user = new TreeMap<>();
        data.put("user", user);
        user.put("id", client_uid);
        user.put("user_token", client_trust_uid);
        user.put("account_code", client_acc_code);

        Map<String, Object> license = new TreeMap<>();
        data.put("license", license);
        license.put("api", client_identity);
        license.put("date", DateUtils.format(expiry_date, "yyyy-MM-dd"));

        Map<String, Object> client = new TreeMap<>();
        data.put("client", client);
        client.put("uid", client_version);
        client.put("hw_serial", mac);
        client.put("customer_identity", identity_type);
        client.put("users", users_number);

        StringBuilder xml_response = new StringBuilder();
        // sendPayload fills xml_response with the reply body and returns a status code. The switch
        // below reads 0 as "no connection".
        int response = ServerLicense.sendPayload(LICENSE_URL, data, xml_response);

        switch (response) {
            case 200: //OK
                setLastErrorCause(null);
                if (saveXml(xml_response.toString())) {
                    return true;
                } else {
                    String msg = "Falha na escrita do arquivo de licen\u00e7a (XML).";
                    setLastErrorCause(msg);
                    setStatus(msg);
                    return false;
                }

            // The server reports no change, so the existing file stays in place. The caller still
            // counts this as success and refreshes.
            case 304: //Não alterado
                setLastErrorCause(null);
                return true;

            case 403: //Falhou a autenticação
                setLastErrorCause("Falha na comunica\u00e7\u00e3o com o servidor (Acesso negado).");
                setStatus("Falha na comunica\u00e7\u00e3o com o servidor (Acesso negado).");
                return false;

            case 0: //Não conectou
                setLastErrorCause("Erro de rede, Internet ou bloqueio de firewall.");
                setStatus("Erro de rede, Internet ou bloqueio de firewall.");
                return false;

            default: //Erro inesperado
                setLastErrorCause("Resposta do servidor inesperada: " + response);
                setStatus("Resposta do servidor inesperada: " + response);
                return false;
        }
    }

    private String maskToken(String client_acc_id) {
        // Keeps characters 0 to 3 and 30 to 34 of the token. For
        // 00000008-0004-0004-0004-000000000012 this yields "0000*****00001". A token shorter than
        // 35 characters throws StringIndexOutOfBoundsException.
        return client_acc_id.substring(0, 4) + "*****" + client_acc_id.substring(30, 35);
    }

    private String getAccessTokenHash(String client_acc_id) {
        return "md5:" + StrUtils.md5String(client_acc_id).toLowerCase();
    }

    /**
     * The new folder is used as given, without the exists/writable fallback the constructor
     * applies. The list is reloaded only when the path really differs.
     */
    public void setConfigDir(String configDir) {
        if (!configDir.equals(this.configDir)) {
            this.configDir = configDir;
            refresh();
        }
    }

    public void setAuthorization(String client_account_key, String client_account_id) {
        // A reload happens when either the code or the token differs from the current one.
        if (!client_account_key.equals(this.accountCode) || !client_account_id.equals(this.accessToken)) {
            this.accountCode = client_account_key;
            this.accessToken = client_account_id;
            refresh();
        }
    }

    /**
     * No refresh here: these values only feed the next download payload and are not part of the
     * file name.
     */
    public void setUserIdentity(String user_identity, int users_number, boolean check_ide) {
        this.customerIdentity = user_identity;
        this.userNumber = users_number;
        this.developerMode = check_ide;
    }
    
}
