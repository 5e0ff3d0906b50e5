/*
 * Loads a signing key and its certificate from the Windows user certificate store.
 * loadCertificateInfos opens a freshly loaded keystore, resolves which alias to use from the
 * configured alias text, then reads the key (with the stored password) and the certificate under
 * that alias and bundles them in X509CertParts. The alias text selects by 1-based position with
 * "INDICE:n", by closest-match scoring with "AUTO:key" or a null/empty alias, or is used verbatim
 * otherwise.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {
	private static final String WINDOWS_MSCAPI2 = "Windows-MY";
	private static final String WINDOWS_MSCAPI = "MY";
	private static final String CERT_AUTO = "AUTO:";
	private static final String CERT_INDICE = "INDICE:";
	private String certificateAlias;

	/**
	 * The password is used only when reading the private key; the Windows store itself is loaded
	 * without one.
	 */
	public X509CertMsCapi(String alias, String password) {
		this.certificateAlias = alias;
		this.certificatePassword = password;
		if (DEBUG) {
			doLog("MSCAPI: Certificado ALIAS definido: " + alias);
		}
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		KeyStore ks = getKeyStore();
		String infoPrivateKey = getCertificateAlias(ks);
		if (DEBUG) {
			doLog("MSCAPI: Certicado ALIAS: " + infoPrivateKey);
		}
		
		// When no alias resolves, the error message lists every alias in the store, one per line,
		// to help pick the right one.
		if (infoPrivateKey == null) {
			List<String> certificados = getCertificados(ks);
			StringBuilder sb = new StringBuilder();
			for (String certInfo : certificados) {
				sb.append("\n- '").append(certInfo).append("';");
			}
			throw new L2Exception("Certificado não encontrado: '" + this.certificateAlias + "'. Encontrados: " + sb.toString());
		}
		
		// A null password is passed to getKey as a null char array, not an empty one.
		PrivateKey pk = (PrivateKey) ks.getKey(infoPrivateKey, certificatePassword == null ? null : certificatePassword.toCharArray());
		if (DEBUG) {
			doLog("MSCAPI: Private Key obtida: " + (pk ==null ? "*NULL*" : "OK"));
		}

		X509Certificate c = (X509Certificate) ks.getCertificate(infoPrivateKey);
		if (DEBUG) {
			doLog("MSCAPI: Certificado obtido: " + (c ==null ? "*NULL*" : "OK"));
		}

		// A null key or certificate is only logged in DEBUG; the parts are built with whatever the
		// store returned.
		X509CertParts parts = new X509CertParts(ks, infoPrivateKey, c, pk);
		return parts;
	}

	@Override
	public String getCertificateAlias(KeyStore ks) {
		// A non-numeric n makes Integer.valueOf throw NumberFormatException, and replace removes
		// every "INDICE:" occurrence, not only the prefix.
		if (certificateAlias != null && certificateAlias.startsWith(CERT_INDICE)) {
			int indice = Integer.valueOf(certificateAlias.replace(CERT_INDICE, ""));
			List<String> certificados = getCertificados(ks);
			// posição começa em 1
			if (indice >= 1 && indice <= certificados.size()) {
				if (DEBUG) {
					doLog("MSCAPI: Certificado selecionado pela posição: " + indice);
				}
				// For example "INDICE:2" with aliases [a, b, c] returns b.
				return certificados.get(indice - 1);
			} else {
				if (DEBUG) {
					doLog("MSCAPI: Sem certificado na posição: " + indice);
				}
				return null;
			}
		} else if (certificateAlias == null || "".equals(certificateAlias) || certificateAlias.startsWith(CERT_AUTO)) {
			//escolhe o alias que mais se aproxima da chave informada
			String chavePessoa = (certificateAlias != null ? certificateAlias.replace(CERT_AUTO, "") : "");
			// For a null or empty alias chavePessoa is "", so every alias ends with it and scores
			// at least 6.
			String melhor = null;
			List<String> certificados = getCertificados(ks);
			for (String cert : certificados) {
				if (DEBUG) {
					doLog("MSCAPI: Certificado localizado: " + cert);
				}
				// bestMatch needs a strictly higher score, so on ties the alias earlier in
				// enumeration order is kept.
				boolean useMelhor = bestMatch(cert, melhor, chavePessoa);
				if (useMelhor) {
					melhor = cert;
				}
			}
			if (DEBUG) {
				doLog("MSCAPI: Certificado selecionado automaticamente: " + melhor);
			}
			// melhor is null (score -1) when the store has no aliases, and scores 0 when no alias
			// relates to the key; both return null.
			if (calcMatch(melhor, chavePessoa)>0) {
				return melhor;
			} else {
				if (DEBUG) {
					doLog("MSCAPI: Certificado NÃO retornado: " + melhor + "/" + chavePessoa);
				}
				return null;
			}
		} else {
			// Any other text is returned as the alias without checking that the store holds it.
			return certificateAlias;
		}
	}

	private boolean bestMatch(String cert, String best, String wanted) {
		return calcMatch(cert, wanted) > calcMatch(best, wanted);
	}
	
	/**
	 * Scores run from 10 for exact equality down to 1, comparing with leading zeros stripped from
	 * either side: alias "0123" against key "123" scores 9, alias "123" against "00123" scores 8,
	 * and "ABC123" against "0123" scores 6 through endsWith.
	 */
	private int calcMatch(String cert, String wanted) {
		if (cert==null) {
			return -1;
		} else if (cert.equals(wanted))  {
			return 10;
		} else {
			String s2 = wanted;
			while (s2.startsWith("0")) {
				s2 = s2.substring(1);
			}
			String s3 = cert;
			while (s3.startsWith("0")) {
				s3 = s3.substring(1);
			}
			if (s3.equals(wanted)) {
				return 9;
			} else if (cert.equals(s2)) {
				return 8;
			} else if (s3.equals(s2)) {
				return 7;
			} else if (cert.endsWith(s2)) {
				return 6;
			} else if (cert.equalsIgnoreCase(wanted)) {
				return 5;
			} else if (cert.contains(wanted)) {
				return 2;
			} else if (wanted.contains(cert))  {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		// Whichever store type is obtained below is then loaded with a null stream and password,
		// since a KeyStore must be loaded before aliases or keys can be read.
		KeyStore ks = null;

		try {
			// Any exception from the MSCAPI2 attempt is swallowed (printed only in DEBUG) and ks
			// stays null.
			if (useBCP()) {
				try {
					//Tenta carregar o SunMSCAPI2
					ks = X509CertMsCapi2.createKeyStore();
					if (DEBUG) {
						doLog("MSCAPI2 provider iniciado: " + (ks!=null ? " OK  " : " ** NULL ** "));
					}
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
						doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
					}
				}
			}
			if (ks == null) {
				//MSCAPI2 não carregado: usa o keystore Windows-MY
				ks = KeyStore.getInstance(WINDOWS_MSCAPI2);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// If the Windows-MY type cannot be obtained, "MY" is tried; a failure there propagates
			// to the caller.
			ks = KeyStore.getInstance(WINDOWS_MSCAPI);
		}

		// Load window mscapi keystore
		ks.load(null, null);
		return ks;
	}

	@Override
	protected KeyStore getKeyStore() throws Exception {
		// Every call builds and loads a new store.
		return createKeyStore();
	}

	@Override
	public List<String> getCertificados() {
		try {
			KeyStore ks = getKeyStore();
			return getCertificados(ks);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure opening the store yields an empty list instead of an exception.
			return new ArrayList<String>();
		}
	}
	private List<String> getCertificados(KeyStore ks) {
		List<String> certificados = new ArrayList<String>();
		// Enumeration errors are printed and the aliases gathered so far are returned.
		try {
			// -- Verifica os certificados disponiveis para a mscapi
			Enumeration<String> enumeration = ks.aliases();

			for (; enumeration.hasMoreElements();) {
				certificados.add(enumeration.nextElement());
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certificados;
	}

	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		return null;
	}
	
	@Override
	protected void forceCleanUp() {
		// An interrupt during either sleep is swallowed and skips the remaining steps.
		try {
			clearCache();
			finalizeSecurity();
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (InterruptedException e) {
		}			
	}	

	@Override
	public void setStandalone(boolean standalone) {
		// The argument is ignored; standalone is always set to false.
		super.setStandalone(false);
	}
}
