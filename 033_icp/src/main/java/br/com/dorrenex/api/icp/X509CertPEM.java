package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * PEM stored certs
 */
public class X509CertPEM extends X509Cert {
	private final String cert;
	private final String key;

	/**
	 * 
	 * @param keyInfo  chave privada em PEM (ou caminho do arquivo)
	 * @param certInfo certificado em PEM (ou caminho do arquivo)
	 * @param password não utilizado
	 */
	public X509CertPEM(String keyInfo, String certInfo, String password) throws L2Exception {
		// Both key and cert are required; the password is never used.
		if (certInfo == null || keyInfo==null) {
			throw new L2Exception("Caminho ou dados do arquivo de certificado e chave não informados.");
		}
		try {
			this.cert = isFile(certInfo) ? readPEMFile(certInfo) : certInfo;
			this.key = isFile(keyInfo) ? readPEMFile(keyInfo) : keyInfo;
		} catch (IOException e) {
			e.printStackTrace();
			throw new L2Exception("Falha ao ler o PEM.");
		}
	}

	private static boolean isFile(String content) {
		if (content.contains("\n") || content.contains("\r")) {
			return false;
		} else {
			// TODO: checa de realmente é um arquivo
			return false;
		}
	}

	/**
	 * This class reads key and certificate straight from PEM text, so it has no keystore.
	 */
	@Override
	protected KeyStore createKeyStore() throws Exception {
		throw new L2Exception("Não suportado.");
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

		
		// The key text must hold an unencrypted PKCS#8 RSA key, or generatePrivate throws.
		PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(loadPEM(this.key)));		
		final Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(loadPEM(this.cert)));
        
		// There is no keystore behind PEM data: the chain is the certificate alone (KeyManager
		// completes it from the trust store) and the alias is "".
		return new X509CertParts(new Certificate[] { certificate }, "", (X509Certificate)certificate, privateKey);
	}

	/**
	 * The private key as PEM text, as it was given (or read from the file).
	 */
	public String getKey() {
		return this.key;
	}

	private byte[] loadPEM(String pem) throws IOException {
	    // Keeps only the text between the BEGIN and END marker lines. Text without markers is
	    // decoded whole. The MIME decoder ignores line breaks inside the base64 body.
	    String stripped = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*").matcher(pem).replaceFirst("$1");
	    return java.util.Base64.getMimeDecoder().decode(stripped);
	}	

	private String readPEMFile(String name) throws IOException {
		// The name is resolved as a classpath resource relative to this class. ISO-8859-1 maps
		// each byte to exactly one char.
		InputStream in = this.getClass().getResource(name).openStream();
		byte[] bytes = readAllBytes(in);
		return new String(bytes, "ISO-8859-1");
	}

	private byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[1024];

		while ((nRead = in.read(data)) != -1) {
			out.write(data, 0, nRead);
		}

		return out.toByteArray();
	}

}
