/*
 * Opens the Windows personal certificate store and picks one certificate by a configured selector,
 * returning its key and certificate as X509CertParts. The selector can be "INDICE:n" for the n-th
 * alias, or null, empty or "AUTO:text" for a fuzzy search scored by calcMatch. Any other value is
 * used as the alias itself. Each getKeyStore call creates and loads a new store, so
 * loadCertificateInfos and getCertificados each read the store afresh.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {

	private static final String WINDOWS_MSCAPI2 = "Windows-MY";
	private static final String WINDOWS_MSCAPI = "MY";
	private static final String CERT_AUTO = "AUTO:";
	private static final String CERT_INDICE = "INDICE:";
	private String certificateAlias;

	/**
	 * certPass is not stored; keys are read with a null password, and getPasswordProtection
	 * returns null.
	 */
	public X509CertMsCapi(String certAlias, String certPass) {
		super();
		this.certificateAlias = certAlias;
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		X509CertParts result = null;

		KeyStore ks = this.getKeyStore();
		String alias = getCertificateAlias(ks);
		// No password is given to getKey.
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
		X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);

		result = new X509CertParts(ks, alias, certificate, privateKey);

		return result;
	}

	@Override
	public String getCertificateAlias(KeyStore keyStore) {
		if ((this.certificateAlias != null)
				&& this.certificateAlias.startsWith(CERT_INDICE)) {
			// 1-based position in the store's alias list
			int idx = Integer.valueOf(this.certificateAlias.replace(CERT_INDICE, ""));
			List<String> certs = getCertificados(keyStore);
			// Out-of-range positions, including 0 and negatives, give null rather than an
			// exception.
			if (idx > 0 && idx <= certs.size()) {
				if (DEBUG)
					this.doLog("MSCAPI2: Certificado selecionado pela posição: " + idx);
				return certs.get(idx - 1);
			} else {
				if (DEBUG)
					this.doLog("MSCAPI2: Sem certificado na posição: " + idx);
				return null;
			}
		} else if ((this.certificateAlias == null) || ("".equals(this.certificateAlias))
				|| (this.certificateAlias.startsWith(CERT_AUTO))) {
			// A null or empty selector searches for the empty string; "AUTO:123" searches for
			// "123".
			String lookupFor = (this.certificateAlias != null) ? this.certificateAlias.replace(CERT_AUTO, "") : "";
			String bestFit = null;
			List<String> certs = getCertificados(keyStore);
			for (String el : certs) {
				// Only a strictly higher score replaces bestFit, so among equal scores the
				// earliest alias wins. With an empty search text, every alias scores at least 6
				// because endsWith("") is true, so the first alias is usually chosen.
				if (bestMatch(el, bestFit, lookupFor)) {
					bestFit = el;
				}
			}
			if (DEBUG) {
				this.doLog("MSCAPI2: Certificado selecionado automaticamente: " + bestFit);
			}
			// An empty store leaves bestFit null (score -1), and aliases that match nothing score
			// 0; both cases return null.
			if (calcMatch(bestFit, lookupFor) > 0) {
				return bestFit;
			}
			return null;
		} else {
			return this.certificateAlias;
		}
	}

	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scores how well an alias fits the search text, from 10 for exact equality down to 1 when the
	 * alias lies inside the text. Leading zeros are stripped from either side for the 9 to 7
	 * tiers. For example, alias "00123" with text "123" strips to "123" and scores 9, while alias
	 * "ABC123" with text "0123" scores 6 through endsWith("123").
	 */
	private int calcMatch(String value, String lookupFor) {
		String lookupFor0;
		String value0;
		// A null alias scores -1, so any real alias beats the initial null bestFit.
		if (value == null) {
			return -1;
		} else if (value.equals(lookupFor)) {
			return 10;
		} else {
			lookupFor0 = lookupFor;
			while (lookupFor0.startsWith("0")) {
				lookupFor0 = lookupFor0.substring(1);
			}
			value0 = value;
			while (value0.startsWith("0")) {
				value0 = value0.substring(1);
			}
			if (value0.equals(lookupFor)) {
				return 9;
			}
			if (value.equals(lookupFor0)) {
				return 8;
			}
			if (value0.equals(lookupFor0)) {
				return 7;
			}
			if (value.endsWith(lookupFor0)) {
				return 6;
			}
			if (value.equalsIgnoreCase(lookupFor)) {
				return 5;
			}
			if (value.contains(lookupFor)) {
				return 2;
			}
			if (lookupFor.contains(value)) {
				return 1;
			}
			return 0;
		}
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = null;
		try {
			// The X509CertMsCapi2 store is tried first when useBCP() is true; its exceptions are
			// swallowed so the standard type below still gets a chance.
			if (useBCP()) {
				try {
					result = X509CertMsCapi2.createKeyStore();
					if (DEBUG) {
						this.doLog("MSCAPI2 provider iniciado: "
								+ ((result != null) ? " OK  " : " ** NULL ** "));
					}
				} catch (Exception e) {
					if (DEBUG) {
						this.doLog("Falha ao carregar o MSCAPI2: "
								+ e.getMessage());
					}
				}

			}
			if (result == null) {
				result = KeyStore.getInstance(WINDOWS_MSCAPI2);
			}
		} catch (Exception e) {
			// If the Windows-MY type is unavailable, the MY type is tried instead, and a failure
			// here propagates.
			result = KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		// The store is loaded with no stream and no password, as there is no file behind it.
		result.load(null, null);
		return result;
	}

	@Override
	protected KeyStore getKeyStore()
			throws Exception {
		// There is no caching: every call builds and loads a fresh store.
		return this.createKeyStore();
	}

	@Override
	public List<String> getCertificados() {
		try {
			return getCertificados(getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Errors from aliases() are printed, and the list collected so far, possibly empty, is
	 * returned.
	 */
	private List<String> getCertificados(KeyStore keyStore) {
		Enumeration<String> certificados;
		List<String> itens = new ArrayList<>();
		try {
			certificados = keyStore.aliases();
			while (certificados.hasMoreElements()) {
				itens.add(certificados.nextElement());
			}
			return itens;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itens;
	}

	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void forceCleanUp() {
		try {
			this.clearCache();
			this.finalizeSecurity();
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void setStandalone(boolean value) {
		// Ignores the argument, so any call sets standalone to false.
		super.setStandalone(false);
	}

}
