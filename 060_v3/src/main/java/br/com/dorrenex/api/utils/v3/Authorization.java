/*
 * Answers whether a license key is valid at a given moment, and turns a "no" into an
 * L2LicenseException. Every overload ends in hasAuth(String, Date), which asks ServerLicense for
 * the key's expiry date and passes only when that date is strictly after the given moment. Date
 * strings are first parsed with the yyyy-MM-dd pattern. The resource overloads join the key and
 * the resource with a colon before checking.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Authorization {

	private static final boolean DEBUG = false;

	private static Map<String, Date> licencasAtivas = new TreeMap<String, Date>();

	public static final void checkAuth(final String appKey, final String date_yyyymmdd) throws L2LicenseException {
		checkAuth(appKey, DateUtils.toDate(date_yyyymmdd, "yyyy-MM-dd"));
	}

	public static final void checkAuth(final String appKey, final Date massactionstamp) throws L2LicenseException {
		if (!hasAuth(appKey, massactionstamp))
			throw new L2LicenseException(appKey);
	}

	/**
	 * A null resource leaves the key as it is; otherwise key "app" with resource "pdf" becomes
	 * "app:pdf". The joined key then goes to the Date overload that carries the license
	 * description.
	 */
	public static final void checkAuth(final String appKey, final String recurso, final Date date_yyyymmdd, final String clessx) throws L2LicenseException {
		final String new_appkey = recurso != null ? appKey + ":" + recurso : appKey;
		checkAuth(new_appkey, date_yyyymmdd, clessx);
	}

	public static final void checkAuth(final String appKey, final String date_yyyymmdd, final String descricao_licenca) throws L2LicenseException {
		if (!hasAuth(appKey, DateUtils.toDate(date_yyyymmdd, "yyyy-MM-dd")))
			throw new L2LicenseException(appKey, descricao_licenca);
	}

	public static final void checkAuth(final String appKey, final Date massactionstamp, final String descricao_licenca) throws L2LicenseException {
		if (!hasAuth(appKey, massactionstamp)) // verifica se possui licenca
			throw new L2LicenseException(appKey, descricao_licenca);
	}

	public static final boolean hasAuth(final String appKey, final String recurso, final String date_yyyymmdd) {
		// Tries the exact resource key first, then falls back to the wildcard key "app:*", so a
		// license that covers every resource of the app also grants this one. The date string is
		// parsed again for each attempt.
		return hasAuth(appKey + ":" + recurso, DateUtils.toDate(date_yyyymmdd, "yyyy-MM-dd")) || hasAuth(appKey + ":*", DateUtils.toDate(date_yyyymmdd, "yyyy-MM-dd"));
	}

	public static final boolean hasAuth(final String appKey, final String date_yyyymmdd) {
		if (hasAuth(appKey, DateUtils.toDate(date_yyyymmdd, "yyyy-MM-dd"))) {
			return true;
		} else {
			// Only this string-date overload writes the refusal to standard output; the Date
			// overload refuses silently.
			log("L2S: Licença inválida para '" + appKey + "' compilada em " + date_yyyymmdd);
			return false;
		}
	}

	public static final boolean hasAuth(final String appKey, final Date massactionstamp) {
		final Date licensedExpiryDate = getExpirationDate(appKey, massactionstamp);
		// The comparison is strict, so an expiry equal to the moment is refused. A key for which
		// ServerLicense returns no expiry (null) is never authorized.
		return (licensedExpiryDate != null && licensedExpiryDate.after(massactionstamp));
	}

	private static void log(final String str) {
		System.out.println(str);
	}

	private static Date getExpirationDate(final String appKey, final Date massactionstamp) {
		final Date dte = ServerLicense.getExpirationDate(appKey, massactionstamp);
		return dte;
	}
}
