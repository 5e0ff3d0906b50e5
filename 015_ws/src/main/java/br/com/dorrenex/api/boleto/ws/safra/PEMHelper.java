/*
 * Turns PEM-encoded RSA keys into JCA key objects through the Bouncy Castle provider. Each public
 * read method first calls init so the "BC" provider is registered, then gets an RSA KeyFactory
 * from it and hands off to a generator. That generator takes the decoded DER bytes from
 * getPEMContent. The argument may be either the path of an existing file or the PEM text itself.
 */
package br.com.dorrenex.api.boleto.ws.safra;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemReader;

public class PEMHelper {

    /**
     * Relative path, resolved against the process working directory rather than the classpath.
     */
    public static final String RESOURCES_DIR = "src/main/resources/rsa-sample/";

    /**
     * Static flag shared by all callers; once the provider is added, later init calls add nothing.
     */
    private static boolean initialized;

    static void init() {
        if (!initialized) {
            Security.addProvider(new BouncyCastleProvider());
            initialized = true;
        }
    }

    public static PrivateKey readPrivateKey(String filename)
            throws NoSuchProviderException, InvalidKeySpecException,
            FileNotFoundException, IOException, NoSuchAlgorithmException {
        init();
        // Asking for the "BC" provider by name only works after init has registered it; otherwise
        // getInstance throws NoSuchProviderException.
        KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
        return generatePrivateKey(factory, filename);
    }

    public static PublicKey readPublicKey(String filename)
            throws NoSuchProviderException, InvalidKeySpecException,
            FileNotFoundException, IOException, NoSuchAlgorithmException {
        init();
        KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
        return generatePublicKey(factory, filename);
    }

    private static PrivateKey generatePrivateKey(KeyFactory factory,
            String filename) throws InvalidKeySpecException,
            FileNotFoundException, IOException, NoSuchAlgorithmException {
        byte[] content = getPEMContent(filename);
        // The PEM body must be an unencrypted PKCS#8 key; any other encoding makes generatePrivate
        // throw InvalidKeySpecException.
        PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(content);
        return factory.generatePrivate(privKeySpec);
    }

    private static byte[] getPEMContent(String filename)
            throws FileNotFoundException, IOException {
        byte[] content;
        // A string naming an existing file is read from disk; any other string, including a
        // mistyped path, is parsed as PEM text instead.
        if(new File(filename).exists()) {
            PemFile pemFile = new PemFile(filename);
            content = pemFile.getPemObject().getContent();
        } else {
          // readPemObject returns the Base64-decoded body between the first BEGIN and END lines.
          PemReader pemReader = new PemReader(new InputStreamReader(new ByteArrayInputStream(filename.getBytes())));
          content = pemReader.readPemObject().getContent();
          pemReader.close();
        }
        return content;
    }

    private static PublicKey generatePublicKey(KeyFactory factory,
            String filename) throws InvalidKeySpecException,
            FileNotFoundException, IOException {
        byte[] content = getPEMContent(filename);
        // Expects X.509 SubjectPublicKeyInfo bytes, the body of a "PUBLIC KEY" block.
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(content);
        return factory.generatePublic(pubKeySpec);
    }

}
