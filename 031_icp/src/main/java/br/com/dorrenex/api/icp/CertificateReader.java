/*
 * Loads a certificate from a key store, checks it with CertificateVerifier against every X.509
 * certificate in a JKS trust store, and keeps its validity dates, subject and issuer for the
 * getters. A subclass implements loadCertificate by opening its own store with loadKeyStore and
 * passing it to loadFirstCertificate. loadFirstCertificate picks the first key-entry alias and
 * hands its certificate to loadCertificate(X509Certificate). The trust store is read lazily on the
 * first verification and cached for later calls. The four getters return null until a load has
 * succeeded.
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
	private Date notAfter;
	private Date notBefore;
	private String subject;
	private String issuer;
	/**
	 * Cached trust store, not the store holding the signing key; it is filled on first use by
	 * loadCertificate(X509Certificate) and then reused.
	 */
	private KeyStore keyStore;
	private static String buildDate = "2016-08-10";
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
	 * Implemented by subclasses; the PKCS#12 reader opens its file and passes the resulting store
	 * to loadFirstCertificate.
	 */
	public abstract void loadCertificate() throws Exception;

	protected void loadFirstCertificate(KeyStore store, String password) throws Exception {
		KeyStore.PrivateKeyEntry pkEntry = null;
		Enumeration<String> aliasesEnum;
		String alias;
		try {
			aliasesEnum = store.aliases();
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (store.isKeyEntry(alias)) {
					// Only the first key-entry alias in enumeration order is used, and the
					// password given here unlocks that entry.
					pkEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
					break;
				}
			}
		} catch (Exception e) {
			// Any failure, including a wrong password or a key entry that is not a private-key
			// entry (ClassCastException on the cast), is wrapped in a plain Exception.
			throw new Exception(e);
		}
		// If no alias is a key entry, pkEntry is still null here, and an exception
		// naming the problem is thrown.
		if (pkEntry == null)
			throw new Exception("No private key entry found in key store");
		loadCertificate((X509Certificate) pkEntry.getCertificate());
	}

	protected KeyStore loadKeyStore(String keyStoreFileName, String keyStorePassword, String keyStoreType) throws Exception {
		try (InputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// A null password is passed through as null rather than converted, which avoids a
			// NullPointerException on toCharArray.
			keyStore.load(keyStoreStream, (keyStorePassword == null) ? null : keyStorePassword.toCharArray());
			return keyStore;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	protected void loadCertificate(X509Certificate certificate) throws Exception {
		// The trust store is loaded once per instance; later calls reuse it even if the
		// trust-store file has changed.
		if (keyStore == null)
			keyStore = loadKeyStore(trustStoreFileName, trustStorePassword, "JKS");
		try {
			Set<X509Certificate> additionalCerts;
			Enumeration<String> aliases;
			String alias;
			Certificate item;
			additionalCerts = new HashSet<X509Certificate>(); 
            aliases = keyStore.aliases(); 
            while (aliases.hasMoreElements()) { 
                alias = (String)aliases.nextElement(); 
                item = keyStore.getCertificate(alias);
                if (item instanceof X509Certificate)
                	additionalCerts.add((X509Certificate)item);
            }
			// The certificate under test also joins the candidate set, so the verifier sees it
			// alongside the trust-store certificates.
			additionalCerts.add(certificate); 
			CertificateVerifier.verifyCertificate(certificate, additionalCerts, true); 
			// Reached only when verification did not throw, so these fields always describe a
			// certificate that passed.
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
}
