package br.com.dorrenex.api.icp;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A3 certificate read from a smart card or token through a SunPKCS11 provider built from
 * configFile.
 */
public class X509CertA3 extends X509Cert {

	private String configFile;

	private Provider provider;

	// the unconfigured JDK provider, kept before removePCKS11Providers() takes it off the list
	private static final Provider SUN_PKCS11 = Security.getProvider("SunPKCS11");

	/**
	 * Carregamento de certificado do tipo A3, utilizando um SmartCard ou Token criptografico (*.dll )
	 * 
	 * @param configFile
	 *            - caminho do arquivo de configuração que define onde está o DRIVE (dll)
	 */
	public X509CertA3(String configFile, String pin) {
		this.configFile = configFile;
		this.certificatePassword = pin;
	}
	
	/**
	 * Removes every provider whose name contains PKCS11, so the getInstance("PKCS11") below
	 * resolves to the provider built afterwards.
	 */
	private void removePCKS11Providers() {
		for (Provider p : Security.getProviders()) {
			final String pName = p.getName();
			if (pName.contains("PKCS11")) {
				Security.removeProvider(pName);
			}
		}
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		removePCKS11Providers();
		
		// Load the KeyStore and get the signing key and certificate.
		// an inline configuration (text with line breaks) is passed as "--" + text
		if (configFile.trim().contains("\n")) {
			provider = SUN_PKCS11.configure("--" + configFile);
		} else {
			provider = SUN_PKCS11.configure(configFile);
		}
		Security.addProvider(provider);

		KeyStore result = KeyStore.getInstance("PKCS11");

		// The store is loaded with no stream; the PIN is the password.
		result.load(null, this.certificatePassword.toCharArray());

		return result;
	}

	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		// Answers password prompts with the PIN and prints text messages by type. Other callback
		// kinds are ignored rather than rejected with UnsupportedCallbackException.
		return new KeyStore.CallbackHandlerProtection(new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback c : callbacks) {
					if (c instanceof PasswordCallback) {
						PasswordCallback pc = (PasswordCallback) c;
						// The password is read when the callback runs, not when the handler is
						// created.
						pc.setPassword(getCertificatePassword().toCharArray());
					} else if (c instanceof TextInputCallback) {
						// nada a fazer aqui
					} else if (c instanceof TextOutputCallback){
						TextOutputCallback to = (TextOutputCallback) c;
						if (to.getMessageType() == TextOutputCallback.ERROR) {
							System.out.println("A3 ERROR: " + to.getMessage());
						} else if (to.getMessageType() == TextOutputCallback.WARNING) {
							System.out.println("A3 WARNING: " + to.getMessage());
						} else {
							System.out.println("A3 MESSAGE: " + to.getMessage());
						}
					} else if (c instanceof ConfirmationCallback) {

					} else if (c instanceof CallbackHandler) {

					}
				}
			}
		});
	}
}
