/*
 * Static entry points for license activation, user login, license summary and expiry lookups, each
 * delegating to ServerLicense. Activation first validates its arguments and makes sure the
 * configuration folder exists, and it throws L2Exception with a user-facing message when a check
 * fails. Summary requests that force an update are capped per clock hour by a counter. That
 * counter lives in static fields shared by every caller in the JVM.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class MakerProxy {

    /**
     * The groups are 8, four times dash-plus-4, then 8 hex digits, which together form the usual
     * 8-4-4-4-12 layout. Because the pattern is used with find(), it only has to appear somewhere
     * inside the string.
     */
    private static final Pattern UUID_VALIDATOR = Pattern.compile("([a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){4}[a-fA-F0-9]{8})");
    private static String _hourHint = "";
    private static int _hourHintCount = 0;

    public static final boolean l2sLicencaAtivar(HttpServletRequest request, String system_key, String system_desc, String client_account_key, String client_account_id, String client_identity, int users_number, boolean check_ide, String raiz_path) throws L2Exception {

        if (StrUtils.isNullOrEmpty(raiz_path))
            throw new L2Exception("Pasta de configuração não informada.");

        // mkdir creates only the last folder. If a parent folder is missing it fails, and the
        // second exists check then throws.
        File file = new File(raiz_path);
        if (!file.exists())
            file.mkdir();
        if (!file.exists())
            throw new L2Exception("Pasta de configuração não existe: " + file.getAbsolutePath());

        if (client_account_key != null)
            client_account_key = client_account_key.trim();
        if (StrUtils.isNullOrEmpty(client_account_key))
            throw new L2Exception("O código da conta deve ser informado.");
        if (StrUtils.isNullOrEmpty(client_account_id))
            throw new L2Exception("O token de acesso deve ser informado.");
        if (!UUID_VALIDATOR.matcher(client_account_id).find())
            throw new L2Exception("O Token de acesso deve ser um UUID/GUID no formato '00000008-0004-0004-0004-000000000012' (contendo A-F e 0-9).");
        // The key was trimmed above but the token was not, so the two are compared in those forms.
        if (client_account_key.equals(client_account_id))
            throw new L2Exception("O Token de acesso não pode ser igual ao código da conta.");

        return ServerLicense.initAccount(system_key, system_desc, client_account_key, client_account_id, client_identity, users_number, check_ide, raiz_path);
    }

    public static boolean l2sLicencaAutenticar(String system_trust_key, String system_trust_id, String client_user, String client_user_trust_uid) {
        return ServerLicense.loginUserAccount(system_trust_key, system_trust_id, client_user, client_user_trust_uid);
    }

    public static Map<String, Object> l2sLicencaObterResumo(String client_uid, boolean check_now) throws L2Exception {
        // Only forced updates are counted; with check_now false the limit is neither tested nor
        // advanced. Going over the limit returns a map with an ERROR entry instead of throwing.
        if (check_now && _hourHintCountReached()) {
            System.out.println("L2MAKER - LICENÇA CLUBE: Você não pode executar essa função mais de 15 vezes por hora forçando atualização.");
            Map<String, Object> m = new TreeMap<>();
            m.put("ERROR", "Você não pode executar essa função mais de 15 vezes por hora forçando atualização. Trocar o último parâmetro para FALSO.");
            return m;
        }
        return ServerLicense.getAll(client_uid, check_now);
    }

    /**
     * Counts calls that fall in the same yyyyMMddHH hour. The first call sets the count to 1, the
     * 15th still returns false, and the 16th returns true. When the hour string changes, the count
     * restarts at 1, so the limit is per clock hour, not per rolling sixty minutes.
     */
    private static boolean _hourHintCountReached() {
        final String hourHint = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        if (hourHint.equals(_hourHint)) {
            _hourHintCount++;
            return _hourHintCount > 15;
        } else {
            _hourHint = hourHint;
            _hourHintCount = 1;
            return false;
        }
    }

    public static final java.util.Date getExpirationDate(final String appKey, final java.util.Date massactionstamp) {
        return ServerLicense.getExpirationDate(appKey, massactionstamp);
    }

    public static void setReferrer(String referrer) {
        ServerLicense.setReferrer(referrer);
    }

    /**
     * Both spellings are forwarded to their own ServerLicense setters.
     */
    public static void setReferer(String referer) {
        ServerLicense.setReferer(referer);
    }
}
