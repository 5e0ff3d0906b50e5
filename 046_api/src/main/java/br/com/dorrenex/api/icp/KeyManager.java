/*
 * Supplies one fixed client identity to JSSE and ignores every alias argument. chooseClientAlias
 * returns the alias given at construction, and getCertificateChain and getPrivateKey return the
 * stored chain and key. The constructor builds the chain once. The server-side and alias-listing
 * methods throw UnsupportedOperationException.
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

public class KeyManager implements X509KeyManager  {
	X509Certificate[] chain;
	KeyStore rootStore;
	String clientAlias;
	PrivateKey privateKey;
	
	/**
	 * Compares the full subject DN string with the given name and returns the first matching
	 * certificate. It returns null when none matches or no root store was given.
	 */
	private X509Certificate getCertificateFromRootStore(String CN) throws Exception {
		if (rootStore != null) {
			Enumeration<String> aliasesEnum = rootStore.aliases();
			while (aliasesEnum.hasMoreElements()) {
				String alias   = aliasesEnum.nextElement();
				X509Certificate 	item = (X509Certificate) rootStore.getCertificate(alias);
				if (item.getSubjectDN().getName().equals(CN))
					return item;
			}
		}
		return null;
	}
	
	public KeyManager(KeyStore rootStore, X509Certificate certificate, String clientAlias, PrivateKey privateKey, Certificate[] chain) throws Exception {
		this.clientAlias = clientAlias;
		this.privateKey = privateKey;
		this.rootStore = rootStore;
		
		ArrayList<Certificate> chainList = new ArrayList<Certificate>();
		if (chain != null) {
			if (chain.length == 1) {
				// rebuild the chain from the root store, following issuers up to a self-signed one
				chainList.add(certificate);
				String issuerCN = certificate.getIssuerDN().getName();
				while (!issuerCN.equals("")) {
					X509Certificate issuer = this.getCertificateFromRootStore(issuerCN);
					if (issuer == null)
						break;
					chainList.add(issuer);
					if (issuer.getIssuerDN().getName().equals(issuerCN))
						issuerCN = "";
					else
						issuerCN = issuer.getIssuerDN().getName();
				}
				
			} else
				chainList.addAll(Arrays.asList(chain));
		}
		this.chain = new X509Certificate[chainList.size()];
		chainList.toArray(this.chain);
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		return clientAlias;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		throw new UnsupportedOperationException(
                "Não implementado: chooseServerAlias");
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return chain;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException(
                "Não implementado: getClientAliases.");
	}

	public PrivateKey getPrivateKey(String alias) {
		return privateKey;
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		throw new UnsupportedOperationException(
                "Não implementado: getServerAliases.");
	}

}
