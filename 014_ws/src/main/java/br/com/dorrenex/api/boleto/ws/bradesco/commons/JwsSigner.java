package br.com.dorrenex.api.boleto.ws.bradesco.commons;

import br.com.dorrenex.api.utils.Base64;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * RS256 signatures for the Bradesco JWT assertion and the X-Brad-Signature header.
 */
public class JwsSigner {

	/**
	 * Signs the UTF-8 text with SHA256withRSA using the PEM private key (PKCS#8 "PRIVATE KEY" or
	 * PKCS#1 "RSA PRIVATE KEY") and returns the signature in Base64.
	 */
	public static String signSHA256RSA(String text, String pemPrivateKey) throws Exception {
		Object pem;
		try (PEMParser parser = new PEMParser(new StringReader(pemPrivateKey))) {
			pem = parser.readObject();
		}
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		PrivateKey key;
		if (pem instanceof PEMKeyPair) {
			key = converter.getKeyPair((PEMKeyPair) pem).getPrivate();
		} else if (pem instanceof PrivateKeyInfo) {
			key = converter.getPrivateKey((PrivateKeyInfo) pem);
		} else {
			throw new Exception("Chave privada inválida.");
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(text.getBytes("UTF-8"));
		return Base64.encode(signature.sign());
	}

}
