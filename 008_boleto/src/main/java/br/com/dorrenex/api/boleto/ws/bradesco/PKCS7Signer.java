/*
 * Produces a Base64 PKCS#7/CMS signed message from a JSON string, using a key held in a JKS
 * keystore file. signJson drives the whole flow on a fresh instance. It loads the keystore, builds
 * a CMS generator bound to the keystore's signing key and certificate chain, signs the UTF-8 bytes
 * of the JSON and Base64-encodes the DER result.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import java.io.FileInputStream;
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
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public final class PKCS7Signer {
    /**
     * JCA algorithm name resolved through the Bouncy Castle provider: a SHA-256 digest signed with
     * an RSA key, so the chosen keystore key has to be RSA.
     */
    private static final String SIGNATUREALGO = "Sha256WithRSA";

    /**
     * The keystore password is also used to read the private key, so both passwords must be the
     * same.
     */
    public static String signJson(String json, String kspath, String kspwd) throws Exception {
        PKCS7Signer me = new PKCS7Signer();
        KeyStore ks = me.loadKeyStore(kspath, kspwd);
        CMSSignedDataGenerator gen = me.setUpProvider(ks, kspwd);
        byte[] bytes = me.signPkcs7(json.getBytes("UTF-8"), gen);
        return new String(Base64.encode(bytes));
    }

    private KeyStore loadKeyStore(String path, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(path)) {
            ks.load(in, pwd.toCharArray());
        }
        return ks;
    }

    private CMSSignedDataGenerator setUpProvider(KeyStore ks, String pwd) throws Exception {
        // Registers Bouncy Castle on every call; addProvider leaves the provider list unchanged
        // when it is already installed, and the later setProvider calls need it to be present.
        Security.addProvider(new BouncyCastleProvider());

        // usa o primeiro alias que contenha chave privada (ou o último, se nenhum tiver)
        Enumeration<String> aliases = ks.aliases();
        String alias = "";
        while(aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            if(ks.isKeyEntry(alias)) break;
        }

        Certificate[] certchain = ks.getCertificateChain(alias);
        List<Certificate> chain = new ArrayList<>();
        // A null chain yields an empty list, so JcaCertStore can still be built; the output then
        // carries no certificates.
        for(int i = 0, len = certchain == null ? 0 : certchain.length; i < len; i++) {
            chain.add(certchain[i]);
        }

        Store cs = new JcaCertStore(chain);
        Certificate cert = ks.getCertificate(alias);
        // The key is cast directly, so the chosen alias must hold a PrivateKey that can be read
        // with the store password.
        ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATUREALGO).setProvider(BouncyCastleProvider.PROVIDER_NAME).build((PrivateKey) ks.getKey(alias, pwd.toCharArray()));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(dcp).build(contentSigner, (X509Certificate) cert));
        gen.addCertificates(cs);
        return gen;
    }

    private byte[] signPkcs7(byte[] dataBytes, CMSSignedDataGenerator gen) throws Exception {
        // Passing true encapsulates the JSON inside the signed data, so the receiver gets content
        // and signature in one structure instead of a detached signature.
        CMSSignedData sigData = gen.generate(new CMSProcessableByteArray(dataBytes), true);
        return sigData.getEncoded();
    }
}
