/*
 * Serves the Windows-MY, MY and Windows-ROOT keystore types from one PKCS#12 file, so Windows-ROOT
 * lists the same entries as Windows-MY, unlike SunMSCAPI, where it reads the trusted root
 * certificates.
 */
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * STAND-IN for the Windows certificate store (SunMSCAPI), which this machine lacks: a JCA provider
 * answering the keystore types "Windows-MY", "MY" and "Windows-ROOT" from a PKCS#12 file.
 * Settings (system properties): mscapi.pkcs12 = path of the PKCS#12 file, mscapi.password = its
 * password. Keys are read with that password, as Windows hands them over without one.
 * Registered through stubs/src/main/resources/stubs/mscapi/mscapi.security
 * (-Djava.security.properties=...).
 */
public class WindowsKeyStoreProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsKeyStoreProvider() {
		super("StubMSCAPI", "1.0", "Windows certificate store stand-in (PKCS#12 file)");
		put("KeyStore.Windows-MY", PKCS12Store.class.getName());
		put("KeyStore.MY", PKCS12Store.class.getName());
		put("KeyStore.Windows-ROOT", PKCS12Store.class.getName());
	}

	public static class PKCS12Store extends KeyStoreSpi {
		private KeyStore ks;

		private char[] password() {
			return System.getProperty("mscapi.password", "").toCharArray();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws java.io.IOException,
				java.security.NoSuchAlgorithmException, java.security.cert.CertificateException {
			try {
				ks = KeyStore.getInstance("PKCS12");
			} catch (java.security.KeyStoreException e) {
				throw new java.io.IOException(e);
			}
			// Without mscapi.pkcs12 the store is empty, where SunMSCAPI would list the user's
			// Windows certificates; the stream and password passed to load are ignored either way.
			String file = System.getProperty("mscapi.pkcs12");
			if (file == null) {
				ks.load(null, null);
				return;
			}
			try (InputStream in = new FileInputStream(file)) {
				ks.load(in, password());
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException,
				java.security.UnrecoverableKeyException {
			try {
				// SunMSCAPI needs no key password, but here a non-null password from the caller
				// takes the place of mscapi.password and must open the PKCS#12 file.
				return ks.getKey(alias, password == null ? password() : password);
			} catch (java.security.KeyStoreException e) {
				throw new java.security.UnrecoverableKeyException(e.getMessage());
			}
		}

		private <T> T call(java.util.concurrent.Callable<T> c) {
			try {
				return c.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> ks.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> ks.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> ks.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(() -> ks.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> ks.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(() -> ks.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> ks.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> ks.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> ks.getCertificateAlias(cert));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// SunMSCAPI can add and remove entries in the Windows store, while this stub throws on
			// every write, store included.
			throw new UnsupportedOperationException("somente leitura");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException("somente leitura");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException("somente leitura");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException("somente leitura");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("somente leitura");
		}
	}
}
