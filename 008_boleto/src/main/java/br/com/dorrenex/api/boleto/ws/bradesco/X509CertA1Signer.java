/*
 * Produces a Base64 PKCS#7 (CMS) signature of a JSON string with the key and chain held in the A1
 * certificate keystore loaded by the parent class. signJson fetches the keystore, has
 * setUpProvider build a Bouncy Castle generator around the first key entry, signs the UTF-8 bytes
 * with the content embedded and Base64-encodes the result.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.L2Exception;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class X509CertA1Signer extends X509CertA1 {
	
	/**
	 * SHA-256 digest with RSA, resolved through the Bouncy Castle provider when the content signer
	 * is built.
	 */
	private final static String SIGNATUREALGO = "Sha256WithRSA";

	public X509CertA1Signer(String fileName,String password) throws L2Exception {
		super(fileName, password);
	}
	
	/**
	 * senha unlocks the private key entry and may differ from the password given to the
	 * constructor.
	 */
	public String signJson(String json,String senha) throws Exception {
		
		KeyStore keyStore = getKeyStore();
		CMSSignedDataGenerator generator = setUpProvider(keyStore,senha);
		/* Assinando o texto autenticado */
		byte[] cmsData = signPkcs7(json.getBytes("UTF-8"), generator);
		/* Codificação BASE 64 */
		return new String(Base64.encode(cmsData));
			
	}
	
	/**
	 * Assina a mensagem de acordo com o Certificado
	 */
	private byte[] signPkcs7(byte[] content, CMSSignedDataGenerator generator) throws Exception {

		// The true flag embeds the signed bytes in the CMS structure, so the output carries the
		// JSON as well as the signature.
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();

	}

	private CMSSignedDataGenerator setUpProvider(KeyStore keyStore,String senha) throws Exception {

		// Security.addProvider does nothing and returns -1 when a provider of that name is already
		// installed, so repeated calls are harmless.
		Security.addProvider(new BouncyCastleProvider());

		/* Obter alias */
		String alias = "";
		// Stops at the first alias that holds a private key; if none does, alias keeps the last
		// one seen.
		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
			alias = (String) e.nextElement();

			if (keyStore.isKeyEntry(alias)) {
				break;
			}
		}

		Certificate[] chain = keyStore.getCertificateChain(alias);

		List<Certificate> certificateList = new ArrayList<Certificate>();
		// A missing chain leaves the list empty, so the signature then carries no certificates.
		for (int i = 0, length = (chain == null ? 0 : chain.length); i < length; i++) {
			certificateList.add(chain[i]);
		}

		JcaCertStore certs = new JcaCertStore(certificateList);
		Certificate cert = keyStore.getCertificate(alias);

		ContentSigner signer = new JcaContentSignerBuilder(SIGNATUREALGO).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(
			(PrivateKey) keyStore.getKey(alias, senha.toCharArray()));

		// CMS mensagem assinada gerador
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(
			new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build())
					.build(signer, (X509Certificate) cert));

		// The collected chain is attached to the signed data together with the signer information.
		gen.addCertificates(certs);
		return gen;

	}

}
