package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * Windows certificate store ("Windows-MY") taken straight from the SunMSCAPI provider. Returns
 * null where that provider is absent; X509CertMsCapi then asks for the type by name.
 */
public class X509CertMsCapi2 {

	public static KeyStore createKeyStore() throws Exception {
		Provider provider = Security.getProvider("SunMSCAPI");
		if (provider == null)
			return null;
		return KeyStore.getInstance("Windows-MY", provider);
	}
}
