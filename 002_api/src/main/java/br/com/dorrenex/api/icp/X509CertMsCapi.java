package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.icp.token.PasswordInputCallback;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Provê acesso ao repositório de certificados do Windows através do KeyStore Windows-MY
 */
public class X509CertMsCapi extends X509Cert  {
	
	private static final String WINDOWS_MSCAPI2 = "Windows-MY";
	private static final String WINDOWS_MSCAPI = "MY";
	private static final String CERT_AUTO = "AUTO:";
	private static final String CERT_INDICE = "INDICE:";
	private String certificateAlias;

	/**
	 * Construtor para suporte de certificados do Windows.
	 * 
	 * @param certAlias {@link String} Alias do certificado no KeyStore
	 * @param certPass {@link String} Senha/pin para acesso ao token (não utilizada)
	 */
	public X509CertMsCapi (String certAlias, String certPass) {
		this.certificateAlias = certAlias;
	}
	
	/**
	 * Carrega informações dos certificados
	 * @return {@link X509CertParts} Estrutura geral do certificado
	 * @throws Exception Qualquer exceção no carregamento
	 */
	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		KeyStore ks = getKeyStore();
		String alias = getCertificateAlias(ks);
		PrivateKey privateKey = (PrivateKey)ks.getKey(alias, null);
		X509Certificate certificate = (X509Certificate)ks.getCertificate(alias);
		return new X509CertParts(ks, alias, certificate, privateKey);
	}
	
	/**
	 * @see br.com.dorrenex.api.icp.X509Cert#getCertificateAlias(java.security.KeyStore)
	 */
	@Override
	public String getCertificateAlias(KeyStore keyStore) {
		// "INDICE:n" picks the n-th alias, counted from 1, in the store's enumeration order, e.g.
		// "INDICE:2" returns the second alias. An empty alias is handled by auto-selection.
		if (certificateAlias != null && 
				certificateAlias.startsWith(CERT_INDICE)) {
			// Posição iniciada em 1
			int idx = Integer.valueOf(certificateAlias.replace(CERT_INDICE, ""));
			List<String> certs = getCertificados(keyStore);
			// Only positions 1 to the number of aliases are valid; 0, negative or too large
			// positions return null.
			if (idx > 0 && idx <= certs.size()) {
				if (DEBUG) doLog("MSCAPI2: Certificado selecionado pela posição: " + idx);
				return certs.get(idx-1);
			} else {
				if (DEBUG) doLog("MSCAPI2: Sem certificado na posição: " + idx);
				return null;
			}
		} else {
			// A null alias or an "AUTO:" prefix selects the alias whose name best matches the text
			// after the prefix.
			if (certificateAlias == null || "".equals(certificateAlias) || 
					certificateAlias.startsWith(CERT_AUTO)) {
				// replace removes every "AUTO:" in the value, not only the prefix. A null alias
				// searches for "".
				String lookupFor = certificateAlias!=null?certificateAlias.replace(CERT_AUTO, ""):"";
				List<String> certs = getCertificados(keyStore);
				String bestFit = null;
				for (String name : certs) {
					// The comparison is strictly greater, so on equal scores the first alias
					// enumerated wins.
					if (bestMatch(name, bestFit, lookupFor)) {
						bestFit = name;
					}
				}
				if (DEBUG) doLog("MSCAPI2: Certificado selecionado automaticamente: " + bestFit);
				// A score of 0 means no relation, so null is returned instead of an unrelated
				// alias. With "AUTO:" alone every alias contains "" and scores 2, so the first
				// alias is returned.
				if (calcMatch(bestFit, lookupFor)>0) {
					return bestFit;
				}
				return null;
			} else {
				// Any other value is used as a literal alias without checking that it exists in
				// the store.
				return certificateAlias;
			}
		}
	}

	private boolean bestMatch(String newName, String currentValue, String lookupFor) {
		if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scores are 10 for an exact match, 5 for a case-insensitive match, 2 if the alias contains
	 * the search text, and 1 if the search text contains the alias. For "ana", "ANA" scores 5 and
	 * "ana maria" scores 2. Null scores -1, so any alias beats having no candidate.
	 */
	private int calcMatch(String value, String lookupFor) {
		if (value == null) return -1;
		if (value.equals(lookupFor)) return 10;
		if (value.equalsIgnoreCase(lookupFor)) return 5;
		if (value.contains(lookupFor)) return 2;
		if (lookupFor.contains(value)) return 1;
		return 0;
	}

	/**
	 * Cria o KeyStore do repositório de certificados do Windows,
	 * tentando o provider MSCAPI2 antes do Windows-MY/MY
	 *
	 * @return {@link KeyStore} Java Key Store criado
	 */
	@Override
	protected KeyStore createKeyStore() throws Exception {						
		KeyStore result = null;		
		try {
			// The order of attempts is the MSCAPI2 provider (only when useBCP is true), then
			// "Windows-MY". If "Windows-MY" throws, "MY" is tried, and a failure there propagates.
			if (useBCP()) {
				try {
					result = X509CertMsCapi2.createKeyStore();
					if (DEBUG) doLog("MSCAPI2 provider iniciado: " + (result!=null ? " OK  ":" ** NULL ** " ));
				} catch (Exception e) {
					if (DEBUG) doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
				}
			} 
			if (result == null ) {
				result = 
					KeyStore.getInstance(WINDOWS_MSCAPI2);
			}
		} catch (Exception e) {
			result = 
				KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		// A KeyStore must be loaded before aliases or keys can be read. Null stream and password
		// load the system store.
		result.load(null, null);

		return result;
	}
	
	/**
	 * Recupera o KeyStore gerenciado 
	 * @return {@link KeyStore} criado para uso do token/certificados
	 * @throws Exception
	 */
	@Override
	protected KeyStore getKeyStore() throws Exception {
		// A new store is created and loaded on every call; nothing is cached.
		return createKeyStore();
	}
	
	/**
	 * Recupera uma lista de certificados disponíveis no repositório do Windows.
	 * 
	 * @return {@link List} de certificados disponíveis
	 */
	@Override
	public List<String> getCertificados() {
		// Failures are printed and turned into an empty list, so the caller cannot tell a failure
		// from an empty store.
		try { 
			return getCertificados(getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}
	
	private List<String> getCertificados(KeyStore keyStore) {
		List<String> itens = new ArrayList<String>();
		Enumeration<String> certificados;
		try {
			certificados = keyStore.aliases();
			while (certificados.hasMoreElements()) {
				itens.add(certificados.nextElement());
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return itens;
	}

	public class PrefilledPasswordCallback implements PasswordInputCallback {

		private char[] password;

		public PrefilledPasswordCallback( char[] password ) {
			this.password = password;
		}

		public char[] getPassword() {
			return password;
		}		
	}

	/**
	 * Callback para prover ao MS-CAPI a senha/pin a ser usada
	 */
	private static class CallbackPasswordProtection 
			extends KeyStore.PasswordProtection {
		PasswordInputCallback passwordCallback;

		public CallbackPasswordProtection(PasswordInputCallback callback) {
			// The password is null here because getPassword asks the callback on each call.
			super(null);
			this.passwordCallback = callback;
		}

		@Override
		public synchronized char[] getPassword() {
			if (passwordCallback == null) {
				throw new RuntimeException("MSCAPI: Sem callback para fornecimento de PIN/senha");
			} else {
				if (DEBUG) System.out.println("MSCAPI - Retornado senha do certificado: " + (passwordCallback.getPassword() == null ? "**NULL**" : "****"));
				return passwordCallback.getPassword();
			}
		}
		
	}

	/**
	 * @see br.com.dorrenex.api.icp.X509Cert#getPasswordProtection()
	 */
	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		// No protection parameter is given; getKey in loadCertificateInfos also passes a null
		// password.
		return null;
	}

	@Override
	protected void forceCleanUp() {
		try {
			this.clearCache();
			this.finalizeSecurity();
			
			// If interrupted, the remaining pauses and collections are skipped without notice.
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (InterruptedException e) {}
	}
	
	@Override
	public void setStandalone(boolean value) {
		// Standalone is always forced to false, whatever value is passed.
		super.setStandalone(false);
	}
}
