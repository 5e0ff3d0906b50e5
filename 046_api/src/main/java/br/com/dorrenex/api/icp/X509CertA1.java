/*
 * Loads an A1 certificate from a PKCS12 file. The constructor rejects an empty path or a missing
 * file with L2Exception. createKeyStore reopens that file on every call, using the password kept
 * in the inherited field.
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
	
	public X509CertA1 (String keyStoreFileName, String keyStorePassword) throws L2Exception {
		
		if (StrUtils.isNullOrEmpty(keyStoreFileName))
			throw new L2Exception("Cominho do arquivo de certificado A1 não informado.");
		if (!new File(keyStoreFileName).exists())
			throw new L2Exception("Arquivo de certificado A1 não existe.");
		
			this.keyStoreFileName = keyStoreFileName;
			this.certificatePassword = keyStorePassword;
	}
	

	protected KeyStore createKeyStore() throws Exception {
		try (InputStream keyStoreStream = new FileInputStream(keyStoreFileName)) {
			KeyStore result = KeyStore.getInstance("PKCS12");
			// A null password is passed to load as null. Try-with-resources closes the stream even
			// when load fails.
			result.load(keyStoreStream, certificatePassword == null ? null : certificatePassword.toCharArray());
			return result;
		}
	}

}
