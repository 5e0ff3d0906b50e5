/*
 * Reads a private-key entry from a key store on a separate thread, so the caller can start it and
 * collect the key later through the getters. run first fetches the entry without protection to
 * reject a trusted-certificate entry. It then fetches the entry again with the supplied protection
 * parameter and keeps the private key. Errors are printed rather than thrown, and the getters
 * return null until run has set the fields, so callers should wait for the thread (for example
 * with join) before reading them.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class X509CertAuth extends Thread {

	/**
	 * Constant false, so the success message below is never printed.
	 */
	private final static boolean DEBUG = false;
	private KeyStore keyStore;
	private String alias;
	private KeyStore.ProtectionParameter passwordProtection;
	private KeyStore.PrivateKeyEntry pkEntry;
	private PrivateKey privateKey;

	public X509CertAuth(KeyStore keyStore, String alias, KeyStore.ProtectionParameter passwordProtection) {
		super();
		this.keyStore = keyStore;
		this.alias = alias;
		this.passwordProtection = passwordProtection;
	}

	public void run() {
		KeyStore.Entry keyEntry;
		try {
			// Any exception from this unprotected read is ignored, and the protected read below
			// still runs.
			keyEntry = this.keyStore.getEntry(this.alias, null);
			if (keyEntry != null) {
				// A trusted-certificate entry has no private key, so run ends here with both
				// fields left null.
				if (keyEntry instanceof KeyStore.TrustedCertificateEntry) {
					System.out.println("Certificado TRUSTED não pode ser usado: " + this.alias);
					return;
				} else if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
					this.pkEntry = (KeyStore.PrivateKeyEntry) keyEntry;
				}
			}
		} catch (Exception e1) {
		}
		try {
			// This result replaces whatever the first attempt stored; an entry of another kind
			// throws ClassCastException, caught by the general handler below.
			this.pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, this.passwordProtection);
			if (this.pkEntry != null) {
				this.privateKey = this.pkEntry.getPrivateKey();
				if (DEBUG) 
					System.out.println("Certificado aberto com sucesso: " + this.alias);
			}
		} catch (UnsupportedOperationException uoe) {
			System.out.println("Certificado não pode ser aberto: " + this.alias);
			if ((this.pkEntry != null) && (this.pkEntry.getCertificate() instanceof X509Certificate)) {
			}
			uoe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
		return this.pkEntry;
	}
}
