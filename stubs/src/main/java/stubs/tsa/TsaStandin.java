/*
 * Answers RFC 3161 time-stamp queries on loopback, but unlike a real TSA it signs with an RSA key
 * and a self-signed certificate made anew at each start, so its tokens chain to no trusted root
 * and change between runs. A body that cannot be parsed gets HTTP 400 with plain text, rather than
 * a timestamp-reply carrying a failure status.
 */
package stubs.tsa;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for an RFC 3161 time-stamp server (the TSA URL of a signature certificate descriptor).
 * Plain HTTP on 127.0.0.1; its TSA key and certificate (EKU timeStamping) are made at start.
 * POST application/timestamp-query → application/timestamp-reply, signed by BouncyCastle's TSP.
 * Run: java -cp ... stubs.tsa.TsaStandin [port]   (URL http://127.0.0.1:port/tsa)
 */
public class TsaStandin {

	private final HttpServer server;
	private final AtomicLong serial = new AtomicLong();

	public TsaStandin(int port) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=TSA de teste (stand-in), O=Teste, C=BR");
		Date now = new Date();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 3600_000L),
				new Date(now.getTime() + 365L * 86400_000L), name, kp.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokenGen.addCertificates(new JcaCertStore(java.util.Collections.singletonList(cert)));
		TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		server.createContext("/", ex -> {
			byte[] out;
			try {
				TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
				TimeStampResponse resp = respGen.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
				out = resp.getEncoded();
			} catch (Exception e) {
				byte[] msg = String.valueOf(e.getMessage()).getBytes("UTF-8");
				ex.sendResponseHeaders(400, msg.length);
				ex.getResponseBody().write(msg);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		TsaStandin tsa = new TsaStandin(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("TSA stand-in: http://127.0.0.1:" + tsa.getPort() + "/tsa");
	}
}
