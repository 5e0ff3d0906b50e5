/*
 * Supplies a fixed client identity to JSSE: one alias, private key and certificate chain chosen at
 * construction, returned whatever alias or key type the TLS layer asks about. The constructor
 * either copies a multi-element chain as given or, when the chain has exactly one element,
 * rebuilds it by walking issuer names through the trust store from the given certificate upward.
 * The server-side and alias-listing methods throw UnsupportedOperationException, so this manager
 * serves only the client side of a handshake.
 */
package br.com.dorrenex.api.icp;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.X509KeyManager;

public class KeyManager implements X509KeyManager {

	X509Certificate[] chain;
	KeyStore trustStore;
	String clientAlias;
	PrivateKey  privateKey;

	/**
	 * Linear search of the trust store for the first certificate whose subject name string equals
	 * issuerDN; returns null when no store is set or nothing matches.
	 */
	private X509Certificate getCertificateFromRootStore(String issuerDN) throws Exception {
		Enumeration<String> aliasesEnum;
		String alias;
		X509Certificate candidate;
		if (trustStore != null) {
			aliasesEnum = trustStore.aliases();
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				candidate = (X509Certificate) trustStore.getCertificate(alias);
				if (candidate.getSubjectDN().getName().equals(issuerDN))
					return candidate;
			}
			return null;
		} else
			return null;
	}

	public KeyManager(KeyStore rootStore, X509Certificate certificate
	                   , String clientAlias, PrivateKey privateKey
	                   , Certificate[] chain) throws Exception {
		String issuerDN;
		ArrayList<Certificate> chainList;
		X509Certificate issuer;
		this.clientAlias = clientAlias;
		this.privateKey = privateKey;
		this.trustStore = rootStore;
		chainList = new ArrayList<Certificate>();
		// A null chain leaves the stored chain empty (length 0), not null.
		if (chain != null) {
			// With one element, the chain array itself is ignored and the walk starts from the
			// certificate argument.
			if (chain.length == 1) {
				// Rebuild the chain from the trust store, stopping at a self-signed certificate
				chainList.add(certificate);
    			issuerDN = certificate.getIssuerDN().getName();
    			while (!issuerDN.equals("")) {
    				issuer = getCertificateFromRootStore(issuerDN);
    				// An issuer absent from the trust store stops the walk, leaving a partial
    				// chain.
    				if (issuer == null)
    					break;
    				chainList.add(issuer);
    				// A self-issued certificate ends the walk; for example, a leaf issued by CA1,
    				// CA1 issued by Root and Root issued by Root gives [leaf, CA1, Root].
    				if (issuer.getIssuerDN().getName().equals(issuerDN))
    					issuerDN = "";
    				else
    					issuerDN = issuer.getIssuerDN().getName();
    			}
			} else
	            chainList.addAll(Arrays.asList(chain));
		}
		// In the multi-element branch every element must be an X509Certificate, or toArray throws
		// ArrayStoreException.
		this.chain = new X509Certificate[chainList.size()];
		chainList.toArray(this.chain);
	}

	/**
	 * Returns the fixed alias regardless of key types, issuers or socket; getCertificateChain and
	 * getPrivateKey likewise ignore the alias they receive.
	 */
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return clientAlias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		throw new UnsupportedOperationException("Não implementado: chooseServerAlias");
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return chain;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException("Não implementado: getClientAliases.");
	}

	public PrivateKey getPrivateKey(String alias) {
		return privateKey;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException("Não implementado: getServerAliases.");
	}
}
