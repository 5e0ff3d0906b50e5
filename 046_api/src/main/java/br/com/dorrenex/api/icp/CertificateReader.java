/*
 * Reads a certificate's validity window, subject and issuer after passing it to a verifier with
 * the certificates of a trust store. A subclass implements loadCertificate(). loadFirstCertificate
 * takes the first key entry of a given KeyStore, such as one from loadKeyStore, and hands its
 * certificate to loadCertificate(X509Certificate). That method opens the trust store as JKS on
 * first use and keeps it. It fills the fields behind the getters only after
 * CertificateVerifier.verifyCertificate returns without throwing.
 */
package br.com.dorrenex.api.icp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public abstract class CertificateReader implements Serializable {
	/**
	 * These four stay null until loadCertificate(X509Certificate) succeeds, so the getters return
	 * null before that.
	 */
	private Date notAfter;
	private Date notBefore;
	private String subject;
	private String issuer;
	private KeyStore keyStore;
	private static String buildDate = "2016-01-27";
	private String trustStoreFileName;
	private String trustStorePassword;

	public Date getNotAfter() {
		return notAfter;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}

	/**
	 * Aliases are scanned in the store's own order and the first key entry wins, opened with the
	 * same password and cast to a private key entry. Any failure in the scan is wrapped in a new
	 * Exception, and a store with no key entry fails with its own message.
	 */
	protected void loadFirstCertificate(KeyStore store, String password)
			throws Exception {

		KeyStore.PrivateKeyEntry pkEntry = null;
		try {
			Enumeration<String> aliasesEnum = store.aliases();
			while (aliasesEnum.hasMoreElements()) {
				String alias = aliasesEnum.nextElement();
				if (store.isKeyEntry(alias)) {
					pkEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias,
							new KeyStore.PasswordProtection(password
									.toCharArray()));

					break;
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
		if (pkEntry == null)
			throw new Exception("No private key entry found in key store");
		loadCertificate((X509Certificate) pkEntry.getCertificate());
	}

	protected KeyStore loadKeyStore(String keyStoreFileName, String keyStorePassword, String keyStoreType) throws Exception {
		try (InputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(keyStoreStream, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			return keyStore;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	protected void loadCertificate(X509Certificate certificate) throws Exception {
		if (keyStore == null)
			keyStore = loadKeyStore(trustStoreFileName, trustStorePassword, "JKS");
		try {
			Set<X509Certificate> additionalCerts = new HashSet<X509Certificate>();
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate item = keyStore.getCertificate(alias);
				if (item instanceof X509Certificate)
					additionalCerts.add((X509Certificate) item);
			}
			// The candidate joins every X509 entry of the trust store in the set passed to the
			// verifier; the set drops a duplicate if the trust store already holds it.
			additionalCerts.add(certificate);
			CertificateVerifier.verifyCertificate(certificate, additionalCerts, true);
			// Reached only when verification did not throw, so a failed certificate leaves the
			// previous values in place.
			notAfter = certificate.getNotAfter();
			notBefore = certificate.getNotBefore();
			subject = certificate.getSubjectDN().getName();
			issuer = certificate.getIssuerDN().getName();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	protected CertificateReader(String trustStoreFileName, String trustStorePassword) {
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePassword;
	}

	public abstract void loadCertificate() throws Exception;
}
