/*
 * Reads an X509 certificate, checks it against a trust store, and keeps its validity dates and its
 * subject and issuer names for the getters. The abstract loadCertificate() is left to subclasses.
 * The protected helpers chain as loadKeyStore, then loadFirstCertificate, then
 * loadCertificate(X509Certificate). The last of these loads the JKS trust store from the file and
 * password given to the constructor the first time it runs, and caches it in keyStore. It then
 * passes the candidate and every X509 certificate in that store to CertificateVerifier.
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
	 * These four values stay null until a loadCertificate(X509Certificate) call gets past
	 * CertificateVerifier.
	 */
	private Date notAfter;
	private Date notBefore;
	private String subject;
	private String issuer;
	/**
	 * Holds the trust store, not the signing keystore; it is loaded on first use and reused by
	 * later calls.
	 */
	private KeyStore keyStore;
	private static String buildDate = "2015-03-18";

	/**
	 * @return the notAfter
	 */
	public Date getNotAfter() {
		return notAfter;
	}
	
	/**
	 * @return the notBefore
	 */
	public Date getNotBefore() {
		return notBefore;
	}
	
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}
		
	/**
	 * @param keyStore
	 * @param senha
	 * @throws Exception
	 */
	protected void loadFirstCertificate(KeyStore keyStore, String senha) throws Exception {
		KeyStore.PrivateKeyEntry pkEntry = null;
		
		try {
			Enumeration<String> aliasesEnum = keyStore.aliases();
			String aliasKey = null;
			// Only the first alias that is a key entry is read, and later key entries are ignored;
			// the same password opens the keystore and protects the entry.
			while (aliasesEnum.hasMoreElements()) {
				aliasKey = (String) aliasesEnum.nextElement();
				if (keyStore.isKeyEntry(aliasKey)) {
					pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(aliasKey, new KeyStore.PasswordProtection(senha.toCharArray()));
					break;
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
				
		// Reached when the keystore has no key entries, for example one holding only trusted
		// certificates.
		if (pkEntry == null)
			throw new Exception("Nenhuma entrada de chave privada encontrada no keystore");
		X509Certificate cert = (X509Certificate) pkEntry.getCertificate();
		loadCertificate(cert);
	}
	
	/**
	 * @param certFileName
	 * @param senha
	 * @param PKCSType
	 * @return
	 * @throws Exception
	 */
	protected KeyStore loadKeyStore(String certFileName, String senha, String PKCSType) throws Exception {
		
		// try-with-resources closes the file stream whether load succeeds or throws; every failure
		// is rethrown wrapped in a plain Exception.
		try (InputStream keyStoreStream = new FileInputStream(certFileName)) {
			KeyStore keyStore = KeyStore.getInstance(PKCSType);
			keyStore.load(keyStoreStream, senha == null? null : senha.toCharArray());
			return keyStore;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

    private String trustStoreFileName;
    private String trustStorePassword;

	/**
	 * @param cert
	 * @throws Exception
	 */
	protected void loadCertificate(X509Certificate cert) throws Exception {
		
		// The trust store is read on the first call only, always as type JKS, using the
		// constructor's file name and password.
		if (keyStore == null)
            keyStore = loadKeyStore(trustStoreFileName, trustStorePassword, "JKS");

		try {
				
			// A set drops certificates that appear under more than one alias. The candidate is
			// added as well, so the verifier sees it among the available certificates.
			Set<X509Certificate> additionalCerts = new HashSet<X509Certificate>();
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate item = keyStore.getCertificate(alias);
				if (item instanceof X509Certificate) {
					additionalCerts.add((X509Certificate)item);
				}
			}
			
			additionalCerts.add(cert);
			
			// The fields are assigned only after verification returns, so a failed check leaves
			// any values from an earlier successful load in place.
			CertificateVerifier.verifyCertificate(cert, additionalCerts);
			notAfter = cert.getNotAfter();
			notBefore = cert.getNotBefore();
			subject = cert.getSubjectDN().getName();
			issuer = cert.getIssuerDN().getName();
		} catch (Exception e) {
			// Falhas na validação da cadeia são repassadas ao chamador
			throw new Exception(e);
		}
	}

    /**
     * Stores the trust store location only; no file is read until loadCertificate(X509Certificate)
     * runs.
     */
    protected CertificateReader(String trustStoreFileName, String trustStorePassword) {
        this.trustStoreFileName = trustStoreFileName;
        this.trustStorePassword = trustStorePassword;
    }

	public abstract void loadCertificate() throws Exception ;
}
