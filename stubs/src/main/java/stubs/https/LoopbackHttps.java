/*
 * Runs HTTPS servers on loopback addresses, one per address and port, that send every request to
 * dispatch, which picks a handler by Host header and longest registered path prefix. The first
 * handle for an address and port creates and starts its server, so a wantClientAuth for it only
 * takes effect when called before that; later handles only add routes. ensurePki writes the CA and
 * server key stores under a file lock, and getSslContext loads server.p12 from them. stopAll drops
 * servers and routes but keeps wantClientAuth entries and the cached context.
 */
package stubs.https;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN BASE, not an outside server: HTTPS servers on loopback for the host names that the code
 * holds as constants (licence server, banks, government services). The names are mapped to
 * loopback addresses in stubs/https/hosts (-Djdk.net.hosts.file); the server certificate comes
 * from a test CA made here at run time (BouncyCastle) into /tmp/l2-standin (-Dl2.standin.dir),
 * whose truststore.p12 the client JVM trusts (-Djavax.net.ssl.trustStore). Flags:
 * stubs/https/https.args. A stand-in registers handlers with {@link #handle}; a request is routed by
 * its Host header and the longest matching path prefix, anything else gets 404.
 */
public class LoopbackHttps {

	public static final String PASSWORD = "changeit";

	private static final Map<String, HttpsServer> servers = new HashMap<>();
	private static final Map<String, TreeMap<String, HttpHandler>> routes = new HashMap<>();
	private static final java.util.Set<String> wantClientAuth = new java.util.HashSet<>();
	private static SSLContext sslContext;

	/** Generates the test CA, trust store and server certificate when missing (no server). */
	public static void main(String[] args) throws Exception {
		ensurePki();
		System.out.println("trust store: " + new File(dir(), "truststore.p12") + " (password " + PASSWORD + ")");
		System.out.println("hosts file:  " + hostsFile());
	}

	public static File dir() {
		return new File(System.getProperty("l2.standin.dir", "/tmp/l2-standin"));
	}

	private static File hostsFile() {
		return new File(System.getProperty("jdk.net.hosts.file", "stubs/https/hosts"));
	}

	/**
	 * Makes the server of host's loopback address and port (call before its first handle) request a
	 * client certificate and accept any; the stand-in checks it itself through
	 * ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().
	 */
	public static synchronized void wantClientAuth(String host, int port) throws IOException {
		wantClientAuth.add(InetAddress.getByName(host).getHostAddress() + ":" + port);
	}

	/** Handler for https://host/path... on port 443. */
	public static void handle(String host, String path, HttpHandler handler) throws IOException {
		handle(host, 443, path, handler);
	}

	public static synchronized void handle(String host, int port, String path, HttpHandler handler) throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		if (!addr.isLoopbackAddress()) {
			throw new IOException(host + " is not mapped to loopback (" + addr.getHostAddress() + "): run with @stubs/https/https.args");
		}
		String key = addr.getHostAddress() + ":" + port;
		if (!servers.containsKey(key)) {
			HttpsServer server = HttpsServer.create(new InetSocketAddress(addr, port), 50);
			if (wantClientAuth.contains(key)) {
				server.setHttpsConfigurator(new HttpsConfigurator(getSslContext(true)) {
					@Override
					public void configure(HttpsParameters params) {
						SSLParameters p = getSSLContext().getDefaultSSLParameters();
						p.setWantClientAuth(true);
						params.setSSLParameters(p);
					}
				});
			} else {
				server.setHttpsConfigurator(new HttpsConfigurator(getSslContext(false)));
			}
			server.createContext("/", exchange -> dispatch(port, exchange));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "https-standin-" + port);
				t.setDaemon(true);
				return t;
			}));
			server.start();
			servers.put(key, server);
		}
		// Routes are keyed by host name while servers are keyed by address, so several names
		// mapped to one address share one server and are told apart only in dispatch.
		routes.computeIfAbsent(host.toLowerCase() + ":" + port, k -> new TreeMap<>()).put(path, handler);
	}

	public static synchronized void stopAll() {
		for (HttpsServer server : servers.values()) {
			server.stop(0);
		}
		servers.clear();
		routes.clear();
	}

	/** Sends status, content type and body (UTF-8) and closes the exchange. */
	public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		// A length of -1 tells HttpExchange there is no body, so an empty or null body sends
		// headers only.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static void dispatch(int port, HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		String path = exchange.getRequestURI().getPath();
		HttpHandler handler = null;
		synchronized (LoopbackHttps.class) {
			TreeMap<String, HttpHandler> byPath = routes.get(host + ":" + port);
			if (byPath != null) {
				// In descending key order a path comes before any of its own prefixes, e.g.
				// "/v2/token" before "/v2", so the first match is the longest.
				for (Map.Entry<String, HttpHandler> e : byPath.descendingMap().entrySet()) {
					if (path.startsWith(e.getKey())) {
						handler = e.getValue();
						break;
					}
				}
			}
		}
		if (handler == null) {
			reply(exchange, 404, "text/plain", "no stand-in for " + host + path);
		} else {
			handler.handle(exchange);
		}
	}

	private static synchronized SSLContext getSslContext(boolean anyClient) throws IOException {
		// A client-certificate context is built anew on each call and never cached; only the plain
		// one is kept in sslContext.
		if (sslContext == null || anyClient) {
			try {
				ensurePki();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
					ks.load(in, PASSWORD.toCharArray());
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, PASSWORD.toCharArray());
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), anyClient ? new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} } : null, null);
				if (anyClient) {
					return context;
				}
				sslContext = context;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return sslContext;
	}

	/**
	 * Makes, under a file lock, the CA (once: ca.p12, truststore.p12) and the server certificate
	 * for every name of the hosts file (again when the names change: server.p12, names.txt).
	 */
	public static void ensurePki() throws IOException {
		File dir = dir();
		dir.mkdirs();
		try (RandomAccessFile lockFile = new RandomAccessFile(new File(dir, ".lock"), "rw");
				FileLock lock = lockFile.getChannel().lock()) {
			File caFile = new File(dir, "ca.p12");
			File namesFile = new File(dir, "names.txt");
			if (!caFile.exists()) {
				KeyPair kp = newKeyPair();
				X500Name name = new X500Name("CN=L2 Stand-in Test CA");
				X509v3CertificateBuilder b = builder(name, name, kp);
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
				b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
				X509Certificate ca = sign(b, kp.getPrivate());
				save(caFile, "ca", kp.getPrivate(), ca);
				save(new File(dir, "truststore.p12"), "ca", null, ca);
				namesFile.delete();
			}
			String names = String.join("\n", hostNames());
			// names.txt holds the names the current server.p12 was made for; any change to the
			// hosts file makes a new server certificate.
			if (!namesFile.exists() || !names.equals(new String(Files.readAllBytes(namesFile.toPath()), StandardCharsets.UTF_8))) {
				KeyStore caStore = load(caFile);
				PrivateKey caKey = (PrivateKey) caStore.getKey("ca", PASSWORD.toCharArray());
				X509Certificate ca = (X509Certificate) caStore.getCertificate("ca");
				KeyPair kp = newKeyPair();
				X509v3CertificateBuilder b = builder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
						new X500Name("CN=" + hostNames().first()), kp);
				List<GeneralName> san = new ArrayList<>();
				for (String n : hostNames()) {
					san.add(new GeneralName(GeneralName.dNSName, n));
				}
				san.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
				b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san.toArray(new GeneralName[0])));
				b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
				b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
				save(new File(dir, "server.p12"), "server", kp.getPrivate(), sign(b, caKey), ca);
				Files.write(namesFile.toPath(), names.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static TreeSet<String> hostNames() throws IOException {
		TreeSet<String> names = new TreeSet<>();
		names.add("localhost");
		for (String line : Files.readAllLines(hostsFile().toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
			for (int i = 1; i < f.length; i++) {
				names.add(f[i].toLowerCase());
			}
		}
		return names;
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509v3CertificateBuilder builder(X500Name issuer, X500Name subject, KeyPair kp) {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 3650L * 86400000L), subject, kp.getPublic());
	}

	private static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	private static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}

	/** A key entry (key and chain) or, with no key, a trusted certificate entry; written atomically. */
	private static void save(File f, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		if (key == null) {
			ks.setCertificateEntry(alias, chain[0]);
		} else {
			ks.setKeyEntry(alias, key, PASSWORD.toCharArray(), (Certificate[]) chain);
		}
		File tmp = new File(f.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			ks.store(out, PASSWORD.toCharArray());
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
