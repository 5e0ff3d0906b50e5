/*
 * X509Cert variant built from a configuration file and a PIN, keeping the configuration path and a
 * security Provider. It overrides key-store creation and the password protection used for key
 * entries.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.Provider;

public class X509CertA3 extends X509Cert {

	private String configFile;
	/**
	 * Provider instance kept alongside the configuration path for creating this variant's key
	 * store.
	 */
	private Provider provider;

	public X509CertA3(String configFile, String pin) {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import sun.security.pkcs11 cannot be resolved\n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n");
	}

	private void removePCKS11Providers() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n");
	}

	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		throw new Error("Unresolved compilation problem: \n");
	}

}
