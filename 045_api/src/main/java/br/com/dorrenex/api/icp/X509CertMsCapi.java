/*
 * Resolves a certificate and its private key from the Windows certificate store through a Java
 * KeyStore. loadCertificateInfos opens a fresh store, picks an alias with getCertificateAlias, and
 * bundles the store, alias, certificate and key into X509CertParts. The selector given at
 * construction chooses the mode: "INDICE:n" takes the nth alias, "AUTO:text" scores aliases
 * against the text, and any other non-empty value is used as the alias itself.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.icp.token.PasswordInputCallback;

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

	public X509CertMsCapi(String certPath, String certPass) {
		this.certificateAlias = certPath;
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {

		KeyStore ks = getKeyStore();

		String alias = getCertificateAlias(ks);
		// The key is read with a null password, consistent with getPasswordProtection returning
		// null.
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
		X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);

		return new X509CertParts(ks, alias, certificate, privateKey);
	}

	@Override
	public String getCertificateAlias(KeyStore keyStore) {
		if ((this.certificateAlias != null && !"".equals(this.certificateAlias))
				&& this.certificateAlias.startsWith(CERT_INDICE)) {
			// Integer.valueOf throws NumberFormatException on a non-numeric suffix. The index is
			// 1-based, so "INDICE:2" over aliases [a, b, c] returns b, while 0 or 4 returns null.
			int idx = Integer.valueOf(this.certificateAlias.replace(CERT_INDICE, ""));
			List<String> certs = getCertificados(keyStore);
			if (idx > 0 && idx <= certs.size()) {
				if (DEBUG)
					doLog("MSCAPI2: Certificado selecionado pela posição: " + idx);
				return certs.get(idx - 1);
			} else {
				if (DEBUG)
					doLog("MSCAPI2: Sem certificado na posição: " + idx);
				return null;
			}
		} else if ((this.certificateAlias != null && !"".equals(this.certificateAlias))
				&& !this.certificateAlias.startsWith(CERT_AUTO)) {
			return this.certificateAlias;
		} else {
			// A null or empty selector ends up here with an empty search text, and contains("")
			// gives every alias a score of 2, so the first alias wins.
			String lookupFor = certificateAlias != null ? certificateAlias.replace(CERT_AUTO, "") : "";
			List<String> certs = getCertificados(keyStore);
			String bestFit = null;
			for (String name : certs) {
				// bestFit starts as null, which scores -1, so the first alias always replaces it.
				// Later aliases must score strictly higher, so ties keep the earlier alias.
				if (bestMatch(name, bestFit, lookupFor))
					bestFit = name;
			}
			if (DEBUG)
				doLog("MSCAPI2: Certificado selecionado automaticamente: " + bestFit);
			return bestFit;
		}
	}

	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor))
			return true;
		else
			return false;
	}

	/**
	 * Scores an exact match as 10, a case-insensitive match as 5, a value containing the text as
	 * 2, text containing the value as 1, and anything else as 0. For example, lookupFor "joao
	 * silva" gives alias "JOAO SILVA" a 5 and "Maria" a 0.
	 */
	private int calcMatch(String value, String lookupFor) {
		if (value == null)
			return -1;
		if (value.equals(lookupFor))
			return 10;
		if (value.equalsIgnoreCase(lookupFor))
			return 5;
		if (value.contains(lookupFor))
			return 2;
		if (lookupFor.contains(value))
			return 1;
		return 0;
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = null;
		// Tries the X509CertMsCapi2 provider first, then the "Windows-MY" type, and falls back to
		// "MY" only if that lookup throws. load(null, null) must run before any aliases or keys
		// can be read.
		try {
			try {
				result = X509CertMsCapi2.createKeyStore();
				if (DEBUG)
					doLog("MSCAPI2 provider iniciado: " + (result != null ? " OK  " : " ** NULL ** "));
			} catch (Exception e) {
				if (DEBUG)
					doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
			}
			if (result == null)
				result = KeyStore.getInstance(WINDOWS_MSCAPI2);
		} catch (Exception e) {
			result = KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		result.load(null, null);
		return result;
	}

	@Override
	protected KeyStore getKeyStore() throws Exception {
		return createKeyStore();
	}

	@Override
	public List<String> getCertificados() {
		try {
			// A failure to open the store is printed and yields an empty list rather than an
			// exception.
			return getCertificados(getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	private List<String> getCertificados(KeyStore keyStore) {
		List<String> itens = new ArrayList<String>();
		try {

			Enumeration<String> certificados = keyStore.aliases();

			while (certificados.hasMoreElements()) {
				itens.add(certificados.nextElement());
			}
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

	@Override
	protected void forceCleanUp() {
		// After clearing inherited state, waits and requests garbage collection twice; an
		// interrupt simply ends the waiting.
		try {
			clearCache();

			finalizeSecurity();
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (InterruptedException ie) {

		}
	}

	public class PrefilledPasswordCallback implements PasswordInputCallback {

		private char[] password;

		public PrefilledPasswordCallback(char[] password) {

			this.password = password;
		}

		public char[] getPassword() {
			return password;
		}
	}

	@Override
	public void setStandalone(boolean value) {
		// The argument is discarded, so standalone mode is always set to false.
		super.setStandalone(false);
	}

	/**
	 * Holds no password of its own. Each getPassword call asks the callback and throws a
	 * RuntimeException when no callback was supplied.
	 */
	private static class CallbackPasswordProtection extends KeyStore.PasswordProtection {

		PasswordInputCallback passwordCallback;

		public CallbackPasswordProtection(PasswordInputCallback callback) {
			super(null);
			this.passwordCallback = callback;
		}

		@Override
		public synchronized char[] getPassword() {

			if (passwordCallback == null)
				throw new RuntimeException("MSCAPI: Sem callback para fornecimento de PIN/senha");

			if (DEBUG)
				System.out.println("MSCAPI - Retornado senha do certificado: "
						+ (passwordCallback.getPassword() == null ? "**NULL**" : "****"));

			return passwordCallback.getPassword();
		}
	}
}
