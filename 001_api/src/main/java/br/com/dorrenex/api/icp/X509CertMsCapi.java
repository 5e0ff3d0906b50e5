/*
 * Reads certificates from the Windows user certificate store through the "Windows-MY" KeyStore
 * type. An alias that is non-empty and does not start with "AUTO:" is used as given. Otherwise
 * every alias in the store is scored against the rest of the text by calcMatch, and the highest
 * score wins.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {

	private static final String WINDOWS_MSCAPI = "Windows-MY";
	private static final String CERT_AUTO = "AUTO:";
	private String certificateAlias;

	/**
	 * Construtor padrão
	 * 
	 * @param certAlias Apelido do certificado com as chaves públicas e privadas
	 * @param certPass Senha de acesso ao certificado
	 */
    public X509CertMsCapi(String certAlias, String certPass) {
		this.certificateAlias = certAlias;
		this.certificatePassword = certPass;
	}
	
	@Override
	public String getCertificateAlias() {
		if (certificateAlias != null && !"".equals(certificateAlias) && !certificateAlias.startsWith(CERT_AUTO)) {
			return certificateAlias;
		}
		else {
			// replace removes every occurrence of "AUTO:", not only the prefix; a null alias
			// searches with an empty string.
			String lookupFor = certificateAlias == null ? "" : certificateAlias.replace(CERT_AUTO, "");
			List<String> certs = getCertificados();
			String bestFit = null;
			for (String name : certs) {
				// The comparison is strictly greater, so a tie keeps the earlier alias; an empty
				// store returns null.
				if (bestMatch(name, bestFit, lookupFor)) {
					bestFit = name;
				}
			}
			return bestFit;
		}
	}
	
	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Example with lookupFor "empresa": "empresa" scores 10, "EMPRESA" 5, "empresa ltda" 2, "emp"
	 * 1 and "outra" 0. With an empty lookupFor, every non-empty alias contains it and scores 2, so
	 * the first alias listed wins.
	 */
	private int calcMatch(String value, String lookupFor) {
		if (value == null) {
			return -1;
		}
		if (value.equals(lookupFor)) {
			return 10;
		}
		if (value.equalsIgnoreCase(lookupFor)) {
			return 5;
		}
		if (value.contains(lookupFor)) {
			return 2;
		}
		if (lookupFor.contains(value)) {
			return 1;
		}
		return 0;
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore result = KeyStore.getInstance(WINDOWS_MSCAPI);
	    // The Windows store is opened with no stream and no password.
	    result.load(null, null);
		return result;
	}	

	@Override
	public List<String> getCertificados() {
		List<String> itens = new ArrayList<String>();
		try {
			// Opens a fresh store on each call. Any failure is printed, and the aliases gathered
			// so far, possibly none, are returned.
			Enumeration<String> certificados = createKeyStore().aliases();
			while (certificados.hasMoreElements()) {
				itens.add(certificados.nextElement());
			}
			return itens;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itens;
	}
}
