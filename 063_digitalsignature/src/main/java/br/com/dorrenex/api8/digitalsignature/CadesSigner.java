/*
 * Signs a file's bytes as an attached CAdES signature, using the certificate chain and private key
 * from the given parts, SHA256withRSA and the AD-RB CAdES policy 2.2 or 2.3. The signature's outer
 * sequence is then rebuilt as a DER sequence and written to the output file.
 */
package br.com.dorrenex.api8.digitalsignature;

import br.com.dorrenex.api.digitalsignature.CadesSignerAbs;
import br.com.dorrenex.api.icp.X509CertParts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.demoiselle.signer.policy.engine.factory.PolicyFactory;
import org.demoiselle.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.demoiselle.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.demoiselle.signer.policy.impl.cades.pkcs7.impl.CAdESSigner;

public class CadesSigner implements CadesSignerAbs {

	/**
	 * The provider name is accepted but not stored.
	 */
	public CadesSigner(String providerName) {};

	@Override
	public void sign(X509CertParts pairParts, File input, String policyVersion,
			File output) throws Exception {
		
		byte[] data = Files.readAllBytes(input.toPath());
		
		PKCS7Signer signer = new CAdESSigner();
		
		Certificate[] chain = pairParts.getCertificateChain();
		PrivateKey pk = pairParts.getPrivateKey();
		
		signer.setCertificates(chain);
		signer.setPrivateKey(pk);
				
		// Only the exact string "2.2" selects policy 2.2; any other value, such as "2.3", "2.1" or
		// null, selects 2.3.
		if("2.2".equals(policyVersion))
			signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_2);
		else 
			signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
		
		signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
	    // The whole input was read into memory and is carried inside the signature.
	    byte[] sign = signer.doAttachedSign(data);   
	    
	    byte[] finalData = addPKCS7(sign);
	    
	    ByteArrayInputStream bis = new ByteArrayInputStream(finalData);
	    // An existing output file is overwritten rather than causing a failure.
	    Files.copy(bis, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	// Re-encodes the top-level sequence of the signature in DER form.
	private static byte[] addPKCS7(byte[] sign) throws IOException {
	     
		ASN1EncodableVector vector = new ASN1EncodableVector();
	     
		ASN1Sequence sequence = ASN1Sequence.getInstance(sign);

	     // Elements are added in their original order.
	     for (ASN1Encodable element : sequence.toArray()) {
	         vector.add(element);
	     }

	     DERSequence contentinfo = new DERSequence(vector);
	     return contentinfo.getEncoded();
	  }	
}
