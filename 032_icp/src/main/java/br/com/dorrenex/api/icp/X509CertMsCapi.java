/*
 * Loads a private key and certificate from the Windows certificate store. createKeyStore opens the
 * store, getCertificateAlias picks an entry from the configured alias text, and
 * loadCertificateInfos reads that entry's key and certificate into an X509CertParts. The alias
 * text can be a 1-based position ("INDICE:n"), a lookup ranked by calcMatch ("AUTO:", empty or
 * null) or an exact alias.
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
	 * Carrega o certificado A1 do WINDOW BASEADO NO ALIAS FORNECIDO.
	 * 
	 * Se o ALIAS for nulo, tentará obter o primeiro certificado válido.
	 * 
	 * @param certAlias
	 *            - apelido do certificado
	 * @param certPass
	 */
	public X509CertMsCapi(String certAlias, String certPass) {
		this.certificateAlias = certAlias;
	}
	
	/**
	 * getKeyStore builds and loads a new store on each call. The private key is requested with a
	 * null password.
	 */
	@Override
	public X509CertParts loadCertificateInfos() throws Exception {

		final KeyStore ks = getKeyStore();
		final String alias = getCertificateAlias(ks);

		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);

		X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);

		return new X509CertParts(ks, alias, certificate, privateKey);
	}

	@Override
	public String getCertificateAlias(KeyStore keyStore) {

		// "INDICE:2" gives idx 2 and returns the second alias. Out-of-range positions return null,
		// and non-numeric text makes Integer.valueOf throw NumberFormatException.
		if (certificateAlias != null && certificateAlias.startsWith(CERT_INDICE)) {
			int idx = Integer.valueOf(certificateAlias.replace(CERT_INDICE, ""));
			List<String> certs = getCertificados(keyStore);
			// the position is 1-based
			if (idx > 0 && idx <= certs.size()) {
				if (DEBUG) {
					doLog("MSCAPI: Certificado selecionado pela posição: " + idx);
				}
				return certs.get(idx - 1);
			} else {
				if (DEBUG) {
					doLog("MSCAPI: Sem certificado na posição: " + idx);
				}
				return null;
			}
		} else if (certificateAlias == null || "".equals(certificateAlias) || certificateAlias.startsWith(CERT_AUTO)) {
			String lookupFor = certificateAlias != null ? certificateAlias.replace(CERT_AUTO, "") : "";

			List<String> certs = getCertificados(keyStore);
			String bestFit = null;
			for (String name : certs) {
				if (bestMatch(name, bestFit, lookupFor)) {
					bestFit = name;
				}
			}
			if (DEBUG) {
				doLog("MSCAPI: Certificado selecionado automaticamente: " + bestFit);
			}
			if (calcMatch(bestFit, lookupFor) > 0) {
				return bestFit;
			} else {
				return null;
			}
		} else {
			// Any other text is used as the alias verbatim, without checking that it exists.
			return certificateAlias;
		}
	}

	/**
	 * Uses a strict comparison, so on equal scores the alias listed earlier keeps the place. A
	 * null currentValue scores -1, so the first alias always replaces it.
	 */
	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor)) {
			return true;
		}
		return false;
	}

	/**
	 * Ranks similarity from 10 (exact) down to 0, after stripping leading zeros from either side.
	 * For example, value "123" and lookupFor "00123": no exact match, value0 "123" differs from
	 * "00123", but value equals lookupFor0 "123", so the score is 8.
	 */
	private int calcMatch(String value, String lookupFor) {
		if (value == null) {
			return -1;
		}
		if (value.equals(lookupFor)) {
			return 10;
		}
		String lookupFor0 = lookupFor;
		while (lookupFor0.startsWith("0")) {
			lookupFor0 = lookupFor0.substring(1);
		}
		String value0 = value;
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
		// With an empty lookupFor, lookupFor0 is also empty and endsWith succeeds, so every
		// non-empty alias scores 6 and the first one listed wins.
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

	/**
	 * When useBCP() is true, it first tries X509CertMsCapi2, and any failure there is swallowed.
	 * If that gives no store, it asks for "Windows-MY". Only if that lookup throws does it fall
	 * back to "MY".
	 */
	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = null;
		try {

			if (useBCP()) {
				try {
					result = X509CertMsCapi2.createKeyStore();
					if (DEBUG) {
						doLog("MSCAPI2 provider iniciado: " + (result != null ? " OK  " : " ** NULL ** "));
					}
				} catch (Exception e) {
					if (DEBUG) {
						doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
					}
				}
			}

			if (result == null) {
				result = KeyStore.getInstance(WINDOWS_MSCAPI2);
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		// The store is loaded with a null stream and null password, because the store's contents
		// come from the operating system rather than a file.
		result.load(null, null);

		return result;
	}

	@Override
	protected KeyStore getKeyStore() throws Exception {
		KeyStore result = createKeyStore();
		return result;
	}

	@Override
	public List<String> getCertificados() {
		try {
			return getCertificados(getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	private List<String> getCertificados(KeyStore keyStore) {
		List<String> itens = new ArrayList<>();
		try {
			Enumeration<String> certificados = keyStore.aliases();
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
		// No protection parameter is supplied for this store type.
		return null;
	}

	@Override
	protected void forceCleanUp() {
		// Calls the inherited clearCache and finalizeSecurity, then pauses and requests garbage
		// collection twice. An interruption simply ends the sequence early.
		try {
			clearCache();
			finalizeSecurity();
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (InterruptedException e) {
		}
	}
	

	@Override
	public void setStandalone(boolean standalone) {
		// Whatever value is passed, false is forwarded to the parent.
		super.setStandalone(false);
	}
}
