/*
 * Delegates every trust decision to the platform's default X509 trust manager, built over the
 * default trust store, and rethrows CertificateException as the unchecked IllegalArgumentException
 * so the check methods declare no checked exception.
 */
package br.com.dorrenex.api.icp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509TrustAllTrustManager implements X509TrustManager {
	private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

	/**
	 * Takes the first X509TrustManager from a default-algorithm factory initialised with a null
	 * keystore, which selects the JDK default trust store; failing to build one throws
	 * IllegalStateException, so constructing this class fails too.
	 */
	private static X509TrustManager loadDefaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("X509TrustManager não disponível.");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	public void checkClientTrusted(X509Certificate[] certs, String authType) {
		try {
			defaultTrustManager.checkClientTrusted(certs, authType);
		} catch (CertificateException e) {
			// A rejected chain surfaces with the original message and cause kept.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) {
		try {
			defaultTrustManager.checkServerTrusted(certs, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
