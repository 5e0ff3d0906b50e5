/*
 * CertificateReader that reads its signing certificate from a PKCS#12 file: loadCertificate opens
 * the file with the given password. The base class then picks the first private-key entry and
 * verifies it against the trust store.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

public class PKCS12CertificateReader extends CertificateReader {

	private static final long serialVersionUID = -8841958447881485293L;
	private String keyStoreFileName;
	private String keyStorePassword;

	public PKCS12CertificateReader(String keyStoreFileName, String keyStorePassword, String trustStoreFileName, String trustStorePassword) {
		super(trustStoreFileName, trustStorePassword);
		this.keyStoreFileName = keyStoreFileName;
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public void loadCertificate() throws Exception {
		KeyStore certificateStore;
		certificateStore = super.loadKeyStore(this.keyStoreFileName, this.keyStorePassword, "PKCS12");
		// The same password opens the file and unlocks the private-key entry.
		super.loadFirstCertificate(certificateStore, this.keyStorePassword);
	}



}
