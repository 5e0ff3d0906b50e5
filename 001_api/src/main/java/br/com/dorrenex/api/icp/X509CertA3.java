package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

/**
 * Tipo de certificado A3 (Hardware) a utilizar as funcionalidades do <b>SmartCard PKCS#11</b> 
 */
public class X509CertA3 extends X509Cert {
	
	private String configFile;
	private Provider provider;
	
	/**
	 * Construtor
	 * @param configFile Se o PKCS11 estiver presente no Windows ou Linux pode ser informado apenas o nome do arquivo cfg.
	 * @param pin Senha do SmartCard A3
	 */
	public X509CertA3(String configFile, String pin) {
		this.configFile = configFile;
		certificatePassword = pin;
	}

	private void removePCKS11Providers() {
		for (Provider p : Security.getProviders()) { 
			String pName = p.getName();
			if (pName.contains("PKCS11")) 
				Security.removeProvider(pName);
		}
	}
	
	@Override
	protected KeyStore createKeyStore() throws Exception {
		removePCKS11Providers();
		if (configFile.trim().contains("\n")) {
			InputStream is = new ByteArrayInputStream(configFile.getBytes());
			provider = new SunPKCS11("", is);
		}
		else {		
			provider = new SunPKCS11(configFile);
		}
		Security.addProvider(provider);
		KeyStore result = KeyStore.getInstance("PKCS11");
	    result.load(null, certificatePassword.toCharArray());
		return result;
	}	
}
