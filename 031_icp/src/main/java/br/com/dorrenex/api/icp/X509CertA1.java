/*
 * Certificate holder for a PKCS#12 file on disk. The constructor checks that the path is given and
 * that the file exists. createKeyStore opens the file with the stored password whenever the base
 * class asks for a store, reading the password from the inherited certificatePassword field.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class X509CertA1 extends X509Cert {
	
	private String keyStoreFileName;

	public X509CertA1(String keyStoreFileName, String keyStorePassword) throws L2Exception {
		super();
		if (StrUtils.isNullOrEmpty(keyStoreFileName))
			throw new L2Exception("Caminho do arquivo de certificado A1 não informado.");
		// Existence is checked only here; a file removed later makes createKeyStore fail with the
		// stream's exception.
		if (!new File(keyStoreFileName).exists())
			throw new L2Exception("Arquivo de certificado A1 não existe: '"+keyStoreFileName+"'");
		this.keyStoreFileName = keyStoreFileName;
		this.certificatePassword = keyStorePassword;
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		// The file is closed after load by try-with-resources; a null password loads the store
		// without one.
		try (InputStream keyStoreStream = new FileInputStream(this.keyStoreFileName)) {
			KeyStore result = KeyStore.getInstance("PKCS12");
			result.load(keyStoreStream, (this.certificatePassword == null) ? null : this.certificatePassword.toCharArray());
			return result;
		}
	}

}
