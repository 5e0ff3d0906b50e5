/*
 * Produces a CMS (PKCS#7) signed-data file that carries the original content inside it. `execute`
 * first reads and signs the input file with the key and certificates from an `X509CertParts`. It
 * then re-encodes the top-level ASN.1 sequence as DER and writes the result over the output file.
 * `signFile` builds a throwaway instance that holds only the algorithm name. On that instance
 * `setUpProvider` must run before `signPkcs7`, because it returns the configured generator that
 * `signPkcs7` consumes.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.icp.X509CertParts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class PKCS7Signer2 {

	/**
	 * The JCA signature algorithm name, such as "SHA256withRSA", passed to
	 * `JcaContentSignerBuilder` when the content signer is built.
	 */
	private String algoritmo;

	public PKCS7Signer2( String algoritmo ) {
		super();
		this.algoritmo = algoritmo;
	}

	/**
	 * An existing `outFile` is replaced. Every failure, whether reading, signing or writing,
	 * propagates to the caller as an exception.
	 */
	public static void execute( File inFile, File outFile,
			X509CertParts certParts, String algoritmo ) throws Exception {
		byte[] out = signFile( inFile, certParts, algoritmo );
		out = addPKCS7( out );
		java.nio.file.Files.copy( new ByteArrayInputStream( out ),
				outFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
	}

	/**
	 * Parses the signed bytes as one ASN.1 SEQUENCE and copies its elements into a `DERSequence`,
	 * so the outer structure is written with DER encoding. `ASN1Sequence.getInstance` throws if
	 * the bytes do not parse as a sequence.
	 */
	private static byte[] addPKCS7( byte[] inBytes ) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		ASN1Sequence data = ASN1Sequence.getInstance( inBytes );
		for (ASN1Encodable object : data.toArray()) {
			v.add( object );
		}

		DERSequence sequence = new DERSequence( v );
		return sequence.getEncoded();
	}

	private static byte[] signFile( File inFile, X509CertParts certParts, String algoritmo ) throws Exception {
		PKCS7Signer2 pKCS7Signer = new PKCS7Signer2( algoritmo );
		CMSSignedDataGenerator generator = pKCS7Signer.setUpProvider( certParts.getCertificateChain(), certParts.getCertificate(), certParts.getPrivateKey() );
		byte[] in = java.nio.file.Files.readAllBytes( inFile.toPath() );
		return pKCS7Signer.signPkcs7( in, generator );
	}

	/**
	 * `Security.addProvider` returns -1 without adding anything when BC is already installed, so
	 * calling it on every signing does not duplicate the provider.
	 */
	private CMSSignedDataGenerator setUpProvider( Certificate[] certs, Certificate cert, PrivateKey privateKey ) throws Exception {
		Security.addProvider( new BouncyCastleProvider() );

		List< Certificate > certList = new ArrayList<>();
		// A null chain gives an empty certificate store. The signer certificate is embedded only
		// if it also appears in the chain.
		int n = certs == null ? 0 : certs.length;
		for (int i = 0; i < n; i++) {
			certList.add( certs[i] );
		}

		JcaCertStore certStore = new JcaCertStore( certList );
		ContentSigner contentSigner = new JcaContentSignerBuilder(algoritmo).build( privateKey );
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The digest calculator is looked up by the provider name "BC", which depends on the
		// registration above. `cert` must be an `X509Certificate`, otherwise the cast throws
		// `ClassCastException`.
		gen.addSignerInfoGenerator(
				new JcaSignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder().setProvider( "BC" ).build()
						).build( contentSigner, (X509Certificate) cert )
				);
		gen.addCertificates( certStore );

		return gen;
	}

	private byte[] signPkcs7( byte[] fileBytes, CMSSignedDataGenerator gen ) throws Exception {
		CMSProcessableByteArray content = new CMSProcessableByteArray( fileBytes );
		// `true` encapsulates the file bytes in the output, producing an attached signature rather
		// than a detached one.
		CMSSignedData signedData = gen.generate( content, true );
		return signedData.getEncoded();
	}

}
