/*
 * Supplies a single client identity for TLS. Whatever arguments are passed, it returns the alias,
 * private key and certificate chain fixed at construction. The constructor builds the chain. When
 * the supplied chain holds one certificate, it climbs issuer names through rootStore, matching
 * each issuer DN against subject DNs, until an issuer is not found or a self-issued certificate is
 * reached. A longer chain is copied as given. The methods for server use and for listing aliases
 * throw UnsupportedOperationException.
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
	KeyStore rootStore;
	String clientAlias;
	PrivateKey privateKey;
	
	/**
	 * Scans every alias and compares the full subject DN string for exact equality, returning the
	 * first match. It returns null when rootStore is null or nothing matches.
	 */
	private X509Certificate getCertificateFromRootStore( String CN ) throws Exception {
		if ( rootStore != null ) {
			X509Certificate cert;
			Enumeration<String> aliasesEnum = rootStore.aliases();
			String aliasKey = null;
			while (aliasesEnum.hasMoreElements()) {
				aliasKey = (String) aliasesEnum.nextElement();
				cert = (X509Certificate) rootStore.getCertificate( aliasKey );
				if ( cert.getSubjectDN().getName().equals( CN ) ) {
					return cert;
				}
			}
		}
		return null;
	}
	
	/**
	 * Define o repositório de dados da ICP Brasil (ICP-Brasil cadeia.jks).
	 * @param rootStore KeyStore já carregado com o repositório de dados da ICP Brasil.
	 */
	public KeyManager( KeyStore rootStore, X509Certificate cert, String alias, PrivateKey pk, Certificate[] chain ) throws Exception {
		
		clientAlias = alias;
		privateKey = pk;
		this.rootStore = rootStore;
				
		ArrayList<Certificate> chainList = new ArrayList<Certificate>(); 
		if ( chain != null ) {
		
			// With a one-element chain, the leaf is taken from the cert parameter rather than from
			// chain[0].
			if ( chain.length == 1 ) {
				
				// O KeyStore não tem todos os certificados da cadeia, buscar (e montar assim que o keyStore tiver todos)...
				chainList.add( cert );
				
				String issuerCN = cert.getIssuerDN().getName();

				// Example: the leaf is issued by "CN=AC X"; "CN=AC X" is found, issued by
				// "CN=Raiz"; "CN=Raiz" is found, issued by itself, so the loop stops. The chain is
				// then [leaf, AC X, Raiz].
				while ( !issuerCN.equals( "" ) ) {
					X509Certificate certIssuer = getCertificateFromRootStore( issuerCN );
					if (certIssuer == null) break;
					chainList.add( certIssuer );
					if ( certIssuer.getIssuerDN().getName().equals( issuerCN ) ) {
						issuerCN = "";
					}
					else {
						issuerCN = certIssuer.getIssuerDN().getName();
					}
				}
			}
			else {
				chainList.addAll( Arrays.asList( chain) );
			}
		}
		
		// A null chain argument leaves chainList empty, which gives a zero-length array.
		this.chain = new X509Certificate[chainList.size()];
		chainList.toArray(this.chain);
		
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		// Ignores the key types and the acceptable issuers and always offers the alias set in the
		// constructor.
		return clientAlias;
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		throw new UnsupportedOperationException("Não implementado: chooseServerAlias");
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	public X509Certificate[] getCertificateChain(String clientAlias) {
		// Returns the same chain for any alias asked for.
		return chain;
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException("Não implementado: getClientAliases.");
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	public PrivateKey getPrivateKey(String alias) {
		// Returns the one key from the constructor for any alias.
		return privateKey;
	}

	/* (não-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException("Não implementado: getServerAliases.");
	}
}
