package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Holds one certificate with its key and alias, plus the store they came from.
 */
public class X509CertParts {
	private PrivateKey privateKey;
	private X509Certificate certificate;
	private String alias;
	private KeyStore keyStore;
	private Certificate[] chain;

	public X509CertParts(KeyStore keyStore, String alias, X509Certificate certificate, PrivateKey privateKey) {
		this.keyStore = keyStore;
		this.alias = alias;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	/**
	 * Parts that come with their chain and no store behind them (PEM data).
	 */
	public X509CertParts(Certificate[] chain, String alias, X509Certificate certificate, PrivateKey privateKey) {
		this.chain = chain;
		this.alias = alias;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public String getAlias() {
		return this.alias;
	}

	/**
	 * The chain given to the constructor, else read from the store at call time. Returns null if the
	 * alias is absent or is not a key entry.
	 */
	public Certificate[] getCertificateChain() throws KeyStoreException {
		if (this.keyStore == null)
			return this.chain;
		return this.keyStore.getCertificateChain(this.getAlias());
	}
}
