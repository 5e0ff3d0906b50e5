/*
 * Uses certificates from the Windows personal store. getCertificateAlias returns an explicit alias
 * unchanged. A null, empty or "AUTO:"-prefixed alias makes it list the installed aliases and keep
 * the one that calcMatch scores highest against the text after "AUTO:". It returns null if no
 * alias is installed.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {
	private static final String WINDOWS_MSCAPI2 = "Windows-MY";
	private static final String WINDOWS_MSCAPI = "MY";
	private static final String CERT_AUTO = "AUTO:";
	private String certificateAlias;
	
	public X509CertMsCapi(String certAlias, String certPass) {
		certificateAlias = certAlias;
		certificatePassword=certPass;
	}

	public String getCertificateAlias() {
		if (certificateAlias != null && !"".equals(certificateAlias) && !certificateAlias.startsWith(CERT_AUTO))
			return certificateAlias;
		// empty, missing or "AUTO:" alias: pick the installed certificate that matches best
		String lookupFor = certificateAlias == null ? "" : certificateAlias.replace(CERT_AUTO, "");
		String bestFit = null;
		List<String> certs = getCertificados();
		for (String name : certs) {
			if (bestMatch(name , bestFit, lookupFor))
				bestFit = name; 
		}
		return bestFit;
	}
	
	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		// Uses strictly greater, so on a tie the earlier alias stays. A null current value scores
		// -1, so the first alias always replaces it.
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor))
			return true;
		return false;
	}
	
	/**
	 * Example with lookup "abc": "abc" scores 10, "ABC" 5, "abc corp" 2, "ab" 1 and "xyz" 0, so
	 * "ABC" wins over "abc corp".
	 */
	private int calcMatch(String value, String lookupFor) {
		if (value == null) 
			return -1;
		if (value.equals(lookupFor))
			return 10;
		if (value.equalsIgnoreCase(lookupFor))
			return 5;
		if (value.contains(lookupFor))
			return 2; 
		if (lookupFor.contains(value))
			return 1;

		return 0;
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result;
		try {
			// Falls back to the "MY" type when "Windows-MY" cannot be created. load(null, null)
			// initializes the store without any stream.
			result = KeyStore.getInstance(WINDOWS_MSCAPI2);
		} catch (Exception e) {
			result = KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		result.load(null, null);
		return result;
	}
	
	public List<String> getCertificados() {
		List<String> itens = new ArrayList<String>();
		try {
			// Opens a fresh store on every call. On failure it prints the stack trace and returns
			// the aliases gathered so far, possibly none.
			Enumeration<String> certificados = createKeyStore().aliases();
			while (certificados.hasMoreElements())
				itens.add(certificados.nextElement());
			return itens;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itens;
	}
}
