/*
 * Holds an account whose licence comes from the calling web server instead of a local file.
 * getLicencas fetches and parses it once and caches the result, refresh drops the cache so the
 * next call fetches again, and getLicense only triggers that refresh. Both are synchronized on the
 * instance, so a fetch and a reset never overlap.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Conta do servidor web que chamou o agente (cabeçalho X-Referrer): a licença assinada é lida de
 * &lt;referrer&gt;/l2s-auth.jsp, como em utils.v1.Authorization.loadFromServer. Não há arquivo local.
 */
class ReferrerAccount extends LicAccount {

	private final String referrer;
	/**
	 * Null means not fetched yet; a failed fetch stores EMPTY_LIC_MAP, so a failure is kept until
	 * the next refresh.
	 */
	private Map<String, Date> licencas;

	ReferrerAccount(String referrer) {
		this.referrer = referrer;
	}

	@Override
	protected File getLicFileXml() {
		return null;
	}

	@Override
	protected boolean allowDynamicLics() {
		return true;
	}

	@Override
	public synchronized Map<String, Date> getLicencas() {
		if (licencas == null) {
			HttpRequest http = new HttpRequest(referrer + (referrer.endsWith("/") ? "" : "/") + "l2s-auth.jsp", "GET");
			http.setTimeout(15000);
			if (http.execute() && http.getResponse() != null) {
				setLastErrorCause(null);
				// Dynamic licences are accepted because allowDynamicLics is true for this account.
				AuthorizationXML loader = new AuthorizationXML(http.getResponse(), allowDynamicLics());
				licencas = loader.getLicencas();
				setStatus(loader.getSituacao());
			} else {
				String msg = "Licença do servidor não obtida (HTTP " + http.getStatus() + "): " + referrer;
				setLastErrorCause(msg);
				setStatus(msg);
				licencas = EMPTY_LIC_MAP;
			}
		}
		return licencas;
	}

	@Override
	public boolean getLicense(String client_version, String client_uid, String client_trust_uid, String system_version, Date expiry_date) {
		refresh();
		return true;
	}

	@Override
	protected synchronized void refresh() {
		licencas = null;
	}

}
