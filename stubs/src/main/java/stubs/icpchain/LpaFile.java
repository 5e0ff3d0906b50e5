package stubs.icpchain;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.demoiselle.signer.policy.engine.asn1.etsi.SignaturePolicy;
import org.demoiselle.signer.policy.engine.asn1.etsi.SigningPeriod;
import org.demoiselle.signer.policy.engine.factory.PolicyFactory;

/**
 * STAND-IN for the ICP-Brasil list of signature policies (LPA_CAdES.der, published by
 * politicas.icpbrasil.gov.br, which can't be reached here). Writes LPA_CAdES.der into the folder
 * that the Demoiselle setting -Dsigner.repository.lpa.path names (read with
 * -Dsigner.repository.lpa.online=false), listing the CAdES policies bundled in Demoiselle's
 * policy engine: signing period and OID read from each policy file, its URL, SHA-256 of the file,
 * next update in 30 days.
 * Run: java -cp ... stubs.icpchain.LpaFile <folder>
 */
public class LpaFile {

	public static File write(File dir) throws Exception {
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (PolicyFactory.Policies p : PolicyFactory.Policies.values()) {
			if (!p.name().contains("CADES")) continue;
			byte[] der;
			try (InputStream in = PolicyFactory.class.getResourceAsStream(p.getFile())) {
				if (in == null) continue;
				der = in.readAllBytes();
			}
			SignaturePolicy policy = PolicyFactory.getInstance().loadPolicy(p);
			SigningPeriod period = policy.getSignPolicyInfo().getSignatureValidationPolicy().getSigningPeriod();
			ASN1EncodableVector per = new ASN1EncodableVector();
			per.add(new DERGeneralizedTime(period.getNotBefore().getDate()));
			if (period.getNotAfter() != null) per.add(new DERGeneralizedTime(period.getNotAfter().getDate()));
			ASN1EncodableVector digest = new ASN1EncodableVector();
			digest.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
			digest.add(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(der)));
			ASN1EncodableVector info = new ASN1EncodableVector();
			info.add(new DERSequence(per));
			info.add(new ASN1ObjectIdentifier(policy.getSignPolicyInfo().getSignPolicyIdentifier().getValue()));
			info.add(new DERIA5String(p.getUrl()));
			info.add(new DERSequence(digest));
			infos.add(new DERSequence(info));
		}
		ASN1EncodableVector lpa = new ASN1EncodableVector();
		lpa.add(new DERSequence(infos));
		lpa.add(new DERGeneralizedTime(new Date(System.currentTimeMillis() + 30L * 86400_000L)));
		dir.mkdirs();
		File out = new File(dir, "LPA_CAdES.der");
		Files.write(out.toPath(), new DERSequence(lpa).getEncoded());
		return out;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(write(new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/lpas")));
	}
}
