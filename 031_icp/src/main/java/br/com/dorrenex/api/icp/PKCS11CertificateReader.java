/*
 * CertificateReader subclass built from a configuration file and a PIN plus trust-store settings,
 * overriding the base class's abstract loadCertificate entry point.
 */
package br.com.dorrenex.api.icp;

public class PKCS11CertificateReader extends CertificateReader {

	/**
	 * Fixed serial version, needed because the base class is Serializable.
	 */
	private static final long serialVersionUID = 1L;
	private String configFile;
	private String pin;

	public PKCS11CertificateReader(String configFile, String pin, String trustStoreFileName, String trustStorePassword) {
		super(null, null);
		throw new Error("Unresolved compilation problems: \n\tThe import sun.security.pkcs11 cannot be resolved\n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n");
	}

	@Override
	public void loadCertificate() throws Exception {
		throw new Error("Unresolved compilation problems: \n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n\tSunPKCS11 cannot be resolved to a type\n");
	}
}
