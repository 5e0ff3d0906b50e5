/*
 * Reads a certificate from a PKCS#11 token. It builds a SunPKCS11 provider from the configuration,
 * registers it, opens the "PKCS11" key store with the PIN, and passes the store and PIN to the
 * inherited loadFirstCertificate.
 */
package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

public class PKCS11CertificateReader extends CertificateReader {

	private static final long serialVersionUID = 1L;

	private String configFile;

	private String pin;

	public PKCS11CertificateReader(String config, String pin, String caminhoCABase64, String passwordCABase64) {
		super(caminhoCABase64, passwordCABase64);
		this.configFile = config;
		this.pin = pin;
	}
	
	@Override
	public void loadCertificate() throws Exception {
		// Load the KeyStore and get the signing key and certificate.
		SunPKCS11 provider;
		// Text that still contains a line break after trimming is taken as the configuration
		// itself and fed to the provider as a stream. Anything else is taken as a configuration
		// file path.
		if (configFile.trim().contains("\n")) {
			InputStream is = new ByteArrayInputStream(configFile.getBytes());
			provider = new SunPKCS11(is);
		} else {
			provider = new SunPKCS11(configFile);
		}
		Security.addProvider(provider);
		KeyStore certificateStore = null;
		
		try {
			certificateStore = KeyStore.getInstance("PKCS11");
			// The stream is null because a token has no file. The PIN is what logs in to the
			// device.
			certificateStore.load(null, pin.toCharArray());
		} catch (Exception e) {
			throw new Exception("Erro ao carregar a keystore: " + configFile, e);
		}
		loadFirstCertificate(certificateStore, pin);
	}
}
