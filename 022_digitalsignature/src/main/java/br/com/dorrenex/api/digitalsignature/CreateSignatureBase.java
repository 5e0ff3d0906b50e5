/*
 * Signs PDFs for PDFBox: a subclass is handed to PDFBox as the SignatureInterface, and PDFBox
 * calls sign with the bytes to cover and gets back a detached CMS SignedData. The signer is the
 * first certificate of the chain, and a time-stamp on the signature value is added when
 * setTsaClient was called before signing. The key and chain come from one of the two constructors
 * and are shared by every sign call. getMDPPermission and setMDPPermission read and write the same
 * catalog /Perms /DocMDP to signature /Reference path, so a value written by the setter is read
 * back by the getter.
 */
package br.com.dorrenex.api.digitalsignature;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Base of the PDF signers: holds the key and chain, builds the detached CMS (SHA256withRSA, with
 * the chain and, when a TSAClient is set, a signature time-stamp as unsigned attribute) that
 * PDFBox embeds, and reads/writes the DocMDP permission of a certification signature.
 */
public abstract class CreateSignatureBase implements SignatureInterface {

	/**
	 * Set by either constructor and used by every sign call; sign casts certificateChain[0] to
	 * X509Certificate as the signer and puts the whole array into the CMS.
	 */
	private PrivateKey privateKey;
	private Certificate[] certificateChain;
	/**
	 * Null unless setTsaClient was called; sign only adds a time-stamp when it is set.
	 */
	private TSAClient tsaClient;
	/**
	 * Only stored and returned here; false by default.
	 */
	private boolean externalSigning;

	/**
	 * Takes the first key entry of the keystore, with its chain.
	 */
	public CreateSignatureBase(KeyStore keystore, char[] pin) throws KeyStoreException, UnrecoverableKeyException,
	NoSuchAlgorithmException, IOException, CertificateException {
		// Aliases come in the keystore's own order and the loop stops at the first key entry, so
		// with several keys the one chosen depends on that order; the same pin is used to unlock
		// the key.
		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keystore.isKeyEntry(alias)) {
				privateKey = (PrivateKey) keystore.getKey(alias, pin);
				certificateChain = keystore.getCertificateChain(alias);
				break;
			}
		}
		// A keystore with no key entry, or a key whose alias has no chain, is rejected here
		// instead of reaching sign, which needs certificateChain[0].
		if (privateKey == null || certificateChain == null || certificateChain.length == 0) {
			throw new IOException("Nenhuma chave privada com certificado encontrada no keystore.");
		}
	}

	public CreateSignatureBase(PrivateKey key, X509Certificate certificate) throws KeyStoreException, UnrecoverableKeyException,
	NoSuchAlgorithmException, IOException, CertificateException {
		// The chain is just the given certificate, so the CMS carries only that one; neither
		// argument is checked for null.
		this.privateKey = key;
		this.certificateChain = new Certificate[] { certificate };
	}

	public final void setTsaClient(TSAClient tsaClient) {
		this.tsaClient = tsaClient;
	}

	public void setExternalSigning(boolean externalSigning) {
		this.externalSigning = externalSigning;
	}

	public boolean isExternalSigning() {
		return externalSigning;
	}

	/**
	 * Detached CMS over the content PDFBox hands in (the bytes outside the signature's
	 * placeholder).
	 */
	@Override
	public byte[] sign(InputStream content) throws IOException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			X509Certificate cert = (X509Certificate) certificateChain[0];
			// The content signer fixes SHA256withRSA; the digest calculator provider lets the
			// signer-info builder hash the content and the signed attributes.
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
			gen.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
			// false leaves the content out of the CMS (detached): the signed bytes stay in the PDF
			// and PDFBox writes only this CMS into the signature placeholder.
			CMSSignedData signedData = gen.generate(new CMSProcessableInputStream(content), false);
			// The time-stamp must come after generate because it covers the signature value, which
			// exists only once the CMS is built.
			if (tsaClient != null) {
				signedData = addSignedTimeStamp(signedData);
			}
			return signedData.getEncoded();
		} catch (GeneralSecurityException | CMSException | OperatorCreationException e) {
			// SignatureInterface.sign can only throw IOException, so security, CMS and operator
			// errors are wrapped in one.
			throw new IOException(e);
		}
	}

	/**
	 * Adds to each signer the time-stamp token of its signature value (id-aa-signatureTimeStampToken).
	 */
	private CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException, GeneralSecurityException {
		// SignerInformation objects are immutable, so each signer is rebuilt with a new attribute
		// table and the whole set replaced at the end; unsigned attributes lie outside the
		// signature, so adding one leaves it valid.
		List<SignerInformation> signers = new ArrayList<SignerInformation>();
		for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
			// The token is requested over this signer's raw signature bytes; any TSA failure
			// surfaces as IOException and aborts the signing.
			byte[] token = tsaClient.getTimeStampToken(signer.getSignature()).getEncoded();
			// Unsigned attributes the signer already has are kept, and the time-stamp is appended
			// after them.
			ASN1EncodableVector vector = signer.getUnsignedAttributes() == null ? new ASN1EncodableVector()
					: signer.getUnsignedAttributes().toASN1EncodableVector();
			vector.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ASN1Primitive.fromByteArray(token))));
			signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(vector)));
		}
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
	}

	/**
	 * DocMDP permission (P) of the document's certification signature: 1, 2 or 3, or 0 when the
	 * document has none.
	 */
	public int getMDPPermission(PDDocument doc) {
		// Each step checks the type, so a missing or malformed link anywhere on the path falls
		// through to 0 rather than throwing.
		COSBase base = doc.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PERMS);
		if (base instanceof COSDictionary) {
			base = ((COSDictionary) base).getDictionaryObject(COSName.DOCMDP);
			if (base instanceof COSDictionary) {
				base = ((COSDictionary) base).getDictionaryObject(COSName.REFERENCE);
				if (base instanceof COSArray) {
					for (COSBase ref : (COSArray) base) {
						// Array entries may be indirect references; they are resolved before the
						// type check.
						if (ref instanceof org.apache.pdfbox.cos.COSObject) {
							ref = ((org.apache.pdfbox.cos.COSObject) ref).getObject();
						}
						if (ref instanceof COSDictionary
								&& COSName.DOCMDP.equals(((COSDictionary) ref).getDictionaryObject(COSName.TRANSFORM_METHOD))) {
							base = ((COSDictionary) ref).getDictionaryObject(COSName.TRANSFORM_PARAMS);
							if (base instanceof COSDictionary) {
								// A missing P is read as 2, and so is a value outside 1 to 3: P 5
								// gives 2, P 1 gives 1. Only the first DocMDP reference with a
								// TransformParams dictionary counts.
								int p = ((COSDictionary) base).getInt(COSName.P, 2);
								return p < 1 || p > 3 ? 2 : p;
							}
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Makes the signature a certification signature with the given DocMDP permission.
	 */
	public void setMDPPermission(PDDocument doc, PDSignature signature, int accessPermissions) {
		COSDictionary sigDict = signature.getCOSObject();

		// P carries the permission and V 1.2 the DocMDP transform version.
		COSDictionary transformParameters = new COSDictionary();
		transformParameters.setItem(COSName.TYPE, COSName.getPDFName("TransformParams"));
		transformParameters.setInt(COSName.P, accessPermissions);
		transformParameters.setName(COSName.V, "1.2");
		// setNeedToBeUpdated marks each new or changed object so it is written when the document
		// is saved incrementally.
		transformParameters.setNeedToBeUpdated(true);

		COSDictionary referenceDict = new COSDictionary();
		referenceDict.setItem(COSName.TYPE, COSName.getPDFName("SigRef"));
		referenceDict.setItem(COSName.TRANSFORM_METHOD, COSName.DOCMDP);
		referenceDict.setItem(COSName.DIGEST_METHOD, COSName.getPDFName("SHA1"));
		referenceDict.setItem(COSName.TRANSFORM_PARAMS, transformParameters);
		referenceDict.setNeedToBeUpdated(true);

		COSArray referenceArray = new COSArray();
		referenceArray.add(referenceDict);
		// The signature dictionary gets a one-entry /Reference array, replacing any it had.
		sigDict.setItem(COSName.REFERENCE, referenceArray);
		referenceArray.setNeedToBeUpdated(true);

		COSDictionary catalogDict = doc.getDocumentCatalog().getCOSObject();
		COSDictionary permsDict = new COSDictionary();
		// A new /Perms dictionary replaces any existing one in the catalog, and its DocMDP entry
		// points at this signature, which is the link getMDPPermission follows back.
		catalogDict.setItem(COSName.PERMS, permsDict);
		permsDict.setItem(COSName.DOCMDP, signature);
		catalogDict.setNeedToBeUpdated(true);
		permsDict.setNeedToBeUpdated(true);
	}
}
