/*
 * Builds a throwaway PKI in memory for the tests: a self-signed CA with RSA 2048 keys and
 * SHA256withRSA signatures, and from it leaf certificates, CRLs, PKCS#12 and JKS files, PEM text,
 * server TLS contexts and HTTPS servers. Every certificate and CRL is signed with caKeys, and CRL
 * entries name certificates by serial, so serials come from one static counter shared across
 * instances. Files go to temporary locations deleted at exit. trustJvmIn swaps the javax.net.ssl
 * trust store properties and returns the old values so callers can restore them.
 */
package br.com.dorrenex.api.icp;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test CA and certificates made at test time (no committed key material). */
public class TestPki {
	/**
	 * One day in milliseconds, 86,400,000; the long literal keeps the product from overflowing int
	 * arithmetic in callers such as 365 * DAY.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * Seeded from the clock and incremented for the CA and every leaf, so no two certificates of a
	 * run share a serial.
	 */
	static long serial = System.currentTimeMillis();

	final KeyPair caKeys;
	final X509Certificate ca;

	/**
	 * Issuer and subject are the same name, so the CA is self-signed; it is valid from a day ago
	 * so that it is already in force on issue.
	 */
	public TestPki() throws Exception {
		caKeys = keys();
		X500Name name = new X500Name("CN=AC TESTE,O=Teste,C=BR");
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), name,
				caKeys.getPublic());
		// Both critical extensions mark it as a CA allowed to sign certificates and CRLs, which
		// chain and CRL checks rely on.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		ca = new JcaX509CertificateConverter().getCertificate(b.build(signer(caKeys.getPrivate())));
	}

	public static KeyPair keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}

	/** A certificate for keys, issued by the CA; dns: server name (SAN), crlUrl: CRL distribution point. */
	public X509Certificate issue(KeyPair keys, String subject, Date from, Date to, String dns, String crlUrl) throws Exception {
		// The issuer name is taken from the CA certificate, so it matches the CA subject exactly.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(serial++), from, to,
				new X500Name(subject), keys.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		// Both purposes are set, so one certificate serves either as a TLS client or as a server.
		b.addExtension(Extension.extendedKeyUsage, false,
				new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth }));
		if (dns != null) { // names and addresses, comma separated
			String[] names = dns.split(",");
			GeneralName[] gn = new GeneralName[names.length];
			for (int i = 0; i < names.length; i++)
				gn[i] = new GeneralName(names[i].matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName, names[i]);
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(gn));
		}
		if (crlUrl != null) {
			DistributionPointName dpn = new DistributionPointName(
					new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl)));
			b.addExtension(Extension.cRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(dpn, null, null) }));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(caKeys.getPrivate())));
	}

	X509Certificate issue(KeyPair keys, String subject) throws Exception {
		// Valid from one day ago to thirty days ahead, without SAN or CRL.
		return issue(keys, subject, new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + 30 * DAY), null, null);
	}

	/** A PKCS#12 file (an A1) with the key and its chain. */
	File pkcs12(KeyPair keys, X509Certificate cert, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain holds the leaf and then the CA, so readers of the file can build the path.
		ks.setKeyEntry("cert", keys.getPrivate(), password.toCharArray(), new Certificate[] { cert, ca });
		File f = File.createTempFile("a1-", ".pfx");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, password.toCharArray());
		}
		return f;
	}

	/** A trust store (JKS) holding the CA. */
	public File trustStore(String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("ca", ca);
		File f = File.createTempFile("trust-", ".jks");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, password.toCharArray());
		}
		return f;
	}

	X509CRL crl(X509Certificate... revoked) throws Exception {
		return crl(CRLReason.keyCompromise, revoked);
	}

	/** reason 0 (unspecified) leaves the entries without a reason code extension. */
	X509CRL crl(int reason, X509Certificate... revoked) throws Exception {
		// The issuer is decoded from the CA's encoded subject so it equals the issuer in the
		// certificates; thisUpdate is a day ago and nextUpdate a day ahead.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - DAY));
		b.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		for (X509Certificate c : revoked)
			b.addCRLEntry(c.getSerialNumber(), new Date(System.currentTimeMillis() - DAY / 2), reason);
		return new JcaX509CRLConverter().getCRL(b.build(signer(caKeys.getPrivate())));
	}

	/**
	 * The MIME encoder breaks the Base64 into 76-character lines.
	 */
	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	/** Loopback HTTPS server for "localhost" and ip with a certificate of this CA; needClientAuth: demands a client certificate of this CA. */
	public HttpsServer https(String ip, int port, boolean needClientAuth, HttpHandler handler) throws Exception {
		SSLContext ctx = serverContext(ip);
		// Port 0 picks a free port, read back through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				// Applied to each new connection; the default parameters are copied, and only the
				// client auth demand is changed.
				SSLParameters p = ctx.getDefaultSSLParameters();
				p.setNeedClientAuth(needClientAuth);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/", handler);
		// Started before it is returned, so callers can connect at once.
		server.start();
		return server;
	}

	/** Server side TLS for "localhost" and ip, trusting client certificates of this CA. */
	public SSLContext serverContext(String ip) throws Exception {
		// Each call makes a new key and a certificate valid one day either way, named localhost
		// and ip; the "x" password exists only in memory.
		KeyPair k = keys();
		X509Certificate c = issue(k, "CN=localhost", new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + DAY), "localhost," + ip, null);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("server", k.getPrivate(), "x".toCharArray(), new Certificate[] { c, ca });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, "x".toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		// Trusting only the CA lets the same context check client certificates and, used as a
		// client, the server's.
		ts.setCertificateEntry("ca", ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	/** Points the JVM's default trust store at file (null: none); returns the previous settings. */
	public static String[] trustJvmIn(String file, String password, String type) {
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] values = { file, password, type };
		String[] old = new String[3];
		// A null value clears the property instead of setting it; the old values, nulls included,
		// come back so that passing them in again restores the previous state exactly.
		for (int i = 0; i < 3; i++) {
			old[i] = System.getProperty(keys[i]);
			if (values[i] == null)
				System.clearProperty(keys[i]);
			else
				System.setProperty(keys[i], values[i]);
		}
		return old;
	}
}
