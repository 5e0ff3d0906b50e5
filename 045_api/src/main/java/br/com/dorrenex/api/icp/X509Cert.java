/*
 * Loads one certificate and private key from a key store that a subclass supplies, and uses them
 * to sign text, to sign XML (enveloped XMLDSig signatures and WS-Security headers) and to make
 * HTTPS calls that present the certificate (SOAP posts, multipart posts and raw connections).
 * getCertificateInfos loads the key entry lazily into _certificateData. initSecurity builds two
 * SSL socket factories from that entry. loadCertInfos caches the subject fields, using
 * notBeforeDate as its loaded flag. Most signing and posting operations run under the static
 * SYNC_OBJECT lock. In standalone mode each of them calls finalizeSecurity afterwards, so the next
 * call reloads the key store.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.practicalxml.DomUtil;

import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sun.security.x509.X500Name;

/**
 * Subclasses supply the key store through createKeyStore. They can change how the key entry is
 * chosen and unlocked by overriding getCertificateAlias, getCertificatePassword,
 * getPasswordProtection and getPasswordProtection2. Everything else works on the single entry that
 * loadCertificateInfos extracts.
 */
public abstract class X509Cert {
	/**
	 * URI of Canonical XML 1.0 without comments. It is used both as the canonicalization method
	 * and as the second transform of the enveloped signatures built here.
	 */
	private static final String TRANSFORM_XMLC14N_20010315 = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private static final String SOAP_EVELOPE_B = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	private static final String SOAP_EVELOPE_HB_PADRAO = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Header>@@HEAD@@</soap:Header><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
	/**
	 * Compared with the soapVersion argument of postSOAP. Only SOAP_1_1 selects the 1.1 headers;
	 * any other string gets the 1.2 content type.
	 */
	private static final String SOAP_1_2 = "1.2";
	private static final String SOAP_1_1 = "1.1";

	/**
	 * Special value for trustStoreFileName. Instead of being read as a path or URL, it makes
	 * initSecurity load the icpbr.jks resource that sits next to this class.
	 */
	public static final String ICPBR_TRUSTSTORE = "ICPBR";

	/**
	 * One static lock shared by every instance. Key store loading, signing and connection setup
	 * are therefore serialized across all certificates in the JVM, not per object. The HTTP
	 * exchange in postSOAP and postData also runs while the lock is held.
	 */
	protected static Object SYNC_OBJECT = new Object();

	/**
	 * Null until getCertificateInfos loads the entry, and null again after finalizeSecurity, which
	 * is what makes the next operation reopen the key store.
	 */
	protected X509CertParts _certificateData;
	/**
	 * Both factories are built by initSecurity from two SSLContexts, "TLS" and "SSLv3", that share
	 * the same key and trust managers. postSOAP and postData choose which one to try first from
	 * JAVA_VERSION.
	 */
	private SSLSocketFactory _sslSocketFactoryTLS;
	private SSLSocketFactory _sslSocketFactorySSL;
	/**
	 * True when the current factories were built by initSecurity(true). callServer rebuilds them
	 * when a caller wants the trust store and this flag is false.
	 */
	private boolean _sslTrustStoreOpened;
	/**
	 * Cache used only by getKeyStore; loadCertificateInfos calls createKeyStore directly.
	 */
	private KeyStore _keyStore;

	protected String certificatePassword;
	/**
	 * A local path, a URL containing "://", or ICPBR_TRUSTSTORE. When it is null, initSecurity
	 * never loads a trust store.
	 */
	protected String trustStoreFileName = null;
	protected String trustStorePassword;
	/**
	 * notBeforeDate also serves as the loaded flag for the subject fields. loadCertInfos does its
	 * work only while it is null, and clearCache sets it back to null to force a reload.
	 */
	private Date expirationDate = null;
	private Date notBeforeDate = null;

	/**
	 * When true, each operation that checks this flag calls finalizeSecurity in its finally block.
	 * Keys and socket factories are then dropped after every call and reloaded from createKeyStore
	 * on the next one.
	 */
	private boolean standalone;

	private String commonName;
	private String locality;
	private String province;
	private String country;
	private String organization;

	/**
	 * Key usage bits indexed as X509Certificate.getKeyUsage defines them, with index 0 being
	 * digitalSignature. The array is null when the certificate has no key usage extension.
	 */
	private boolean[] keyUsages;

	/**
	 * Extended key usage OIDs as dotted strings. The list is null when the certificate has no such
	 * extension.
	 */
	private List<String> extendedKeyUsages;

	/**
	 * Both fields are filled by splitting the common name at its first colon, and both stay null
	 * when the name has no colon after its first character.
	 */
	private String cpfCnpj;
	private String nome;
	/**
	 * Per-instance values kept in key order. A TreeMap with natural ordering rejects a null key
	 * with NullPointerException.
	 */
	private Map<String, Object> extraParams = new TreeMap<String, Object>();

	/**
	 * Static, so switching it on affects every instance. The traces print whole SOAP envelopes and
	 * every posted value and file to standard out.
	 */
	public static boolean DEBUG = false;

	/**
	 * Returns the value previously stored under key, or null when there was none.
	 */
	public Object setParam(String key, Object value) {
		return extraParams.put(key, value);
	}

	public Object getParam(String key) {
		return extraParams.get(key);
	}

	protected String getSoapEnvelop(String soapEnvelop, String head, String body) {
		if (soapEnvelop != null)
			return soapEnvelop.replace("@@HEAD@@", head == null ? "" : head).replace("@@BODY@@", body);
		else if (head == null)
			return SOAP_EVELOPE_B.replace("@@BODY@@", body);
		else
			return SOAP_EVELOPE_HB_PADRAO.replace("@@HEAD@@", head).replace("@@BODY@@", body);

	}

	/**
	 * Decodes the stream with the platform default charset and rebuilds it line by line. Every
	 * line, including the last, ends in "\n", "\r\n" becomes "\n", and an empty stream gives "".
	 */
	private static String getString(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * SHA-1 yields 20 bytes, so HexBin returns 40 hexadecimal characters.
	 */
	public static String calcSHA1(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(data);

		return HexBin.encode(digest);
	}

	/**
	 * Like the other subject getters, this may open the key store on first use through
	 * loadCertInfos. organization is set only when the subject DN passes the CN pattern in
	 * loadCertInfos.
	 */
	public String getOrganization() throws Exception {
		loadCertInfos();
		return organization;
	}

	/**
	 * Index 0 is the digitalSignature bit. Without a key usage extension, keyUsages is null and
	 * this call throws NullPointerException.
	 */
	public boolean canSignDocs() throws Exception {
		loadCertInfos();
		return keyUsages[0];
	}

	/**
	 * Looks up this exact OID string in the extended key usage list. The list is null, and the
	 * call throws, when the certificate has no such extension.
	 */
	public boolean canClientAuthenticate() throws Exception {
		loadCertInfos();
		return extendedKeyUsages.contains("1.3.6.1.5.5.7.3.2");
	}

	public Date getExpirationDate() throws Exception {
		loadCertInfos();
		return expirationDate;
	}

	public Date getStartDate() throws Exception {
		loadCertInfos();
		return notBeforeDate;
	}

	public String getCommonName() throws Exception {
		loadCertInfos();
		return commonName;
	}

	public String getCPFCNPJ() throws Exception {
		return getCPFCNPJ(true);
	}

	/**
	 * With forceLoad false, returns whatever an earlier load left, possibly null, without touching
	 * the key store.
	 */
	public String getCPFCNPJ(boolean forceLoad) throws Exception {
		if (forceLoad)
			loadCertInfos();
		return cpfCnpj;
	}

	public String getNome() throws Exception {
		return getNome(true);
	}

	public String getNome(boolean forceLoad) throws Exception {
		if (forceLoad)
			loadCertInfos();
		return nome;
	}

	public String getLocality() throws Exception {
		loadCertInfos();
		return locality;
	}

	public String getProvince() throws Exception {
		loadCertInfos();
		return province;
	}

	public String getCountry() throws Exception {
		loadCertInfos();
		return country;
	}

	/**
	 * Because notBeforeDate becomes null, the next getter reruns loadCertInfos. That resets the
	 * dates, usages, common name and the CPF/CNPJ split. organization and the RDN fields are
	 * overwritten only when the new subject contains them.
	 */
	protected void clearCache() {
		this.expirationDate = null;
		this.notBeforeDate = null;
		this.country = null;
		this.province = null;
		this.locality = null;
	}

	/**
	 * Parses the DER-encoded subject with X500Name and returns the common name it reports. A parse
	 * IOException is rethrown unchanged.
	 */
	public static String getCN(X509Certificate certificate) throws Exception {
		X500Name name;
		try {
			name = new X500Name(certificate.getSubjectX500Principal().getEncoded());
			return name.getCommonName();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Runs under the static lock. When no entry is held, it calls initSecurity(false) itself and,
	 * through the local standalone flag rather than the field, releases everything again in
	 * finally. initSecurity calls back into this method once the entry is loaded. The lock is
	 * reentrant, so the nested call fills the fields and this call then reads them again.
	 */
	protected void loadCertInfos() throws Exception {
		if (this.notBeforeDate == null) {
			boolean standalone = false;
			synchronized (SYNC_OBJECT) {
				if (this._certificateData == null) {
					standalone = true;
					this.initSecurity(false);
				}
				if (this._certificateData != null) {
					try {

						X509Certificate _certificate = _certificateData.getCertificate();
						if (_certificate == null)
							throw new L2Exception("Falha ao tentar ler o certificado.");
						this.expirationDate = _certificate.getNotAfter();
						this.notBeforeDate = _certificate.getNotBefore();

						this.keyUsages = _certificate.getKeyUsage();
						this.extendedKeyUsages = _certificate.getExtendedKeyUsage();

						// getName gives the DN string. matches() must cover the whole string, so
						// only DNs that start with "CN=" and contain no ",OU=" anywhere are split
						// into RDNs.
						String s = _certificate.getSubjectDN().getName();
						// "CN=ACME:123,L=Town,C=BR" matches and gives commonName "ACME:123",
						// locality "Town" and country "BR". "CN=ACME:123,OU=Unit" does not match,
						// so the whole DN becomes commonName and nome later becomes "CN=ACME".
						if (s.matches("^CN=(((?!,OU=).)+)")) {
							LdapName ldp = new LdapName(s);
							List<Rdn> l = ldp.getRdns();
							// LdapName lists RDNs from right to left, so when a type repeats, the
							// leftmost one in the string is assigned last and wins.
							for (int i = 0; i < l.size(); i++) {
								String type = l.get(i).getType();
								if (type.equals("CN"))
									this.commonName = (String) l.get(i).getValue();
								if (type.equals("L"))
									this.locality = (String) l.get(i).getValue();
								if (type.equals("ST"))
									this.province = (String) l.get(i).getValue();
								if (type.equals("C"))
									this.country = (String) l.get(i).getValue();
								if (type.equals("O"))
									this.organization = (String) l.get(i).getValue();
							}
						} else
							this.commonName = s;

						// the common name is expected as "NAME:CPF/CNPJ"
						int idx = this.commonName.indexOf(":");
						// "ACME:123" gives idx 4, nome "ACME" and cpfCnpj "123". A leading colon
						// (idx 0) or no colon sets both to null.
						if (idx > 0) {
							this.cpfCnpj = this.commonName.substring(idx + 1);
							this.nome = this.commonName.substring(0, idx);
						} else {
							this.cpfCnpj = null;
							this.nome = null;
						}
					} finally {
						// Releases only what this call loaded itself, so an entry already held by
						// an ongoing operation stays in place.
						if (standalone)
							this.finalizeSecurity();
					}
				}
			}
		}
	}

	protected abstract KeyStore createKeyStore() throws Exception;

	/**
	 * Creates the key store once and reuses it until finalizeSecurity clears the cache.
	 */
	protected KeyStore getKeyStore() throws Exception {
		if (this._keyStore == null)
			this._keyStore = createKeyStore();
		return this._keyStore;
	}

	/**
	 * Opens a fresh key store on every call and reads the entry for the chosen alias.
	 * getCertificateInfos caches the result.
	 */
	public X509CertParts loadCertificateInfos() throws Exception {
		KeyStore keyStore = createKeyStore();

		KeyStore.PrivateKeyEntry pkEntry = null;

		PrivateKey _privateKey = null;
		String alias = this.getCertificateAlias(keyStore);
		if (DEBUG)
			doLog("Tentando inicializar o certificado: " + alias);
		// The getCertificateAlias defined here returns an alias or throws. A null alias from an
		// override makes this method return null, and callers then treat the certificate as not
		// loaded.
		if (alias == null)
			return null;
		// Each X509CertAuth thread is polled every 500 ms, starting with a sleep. The first
		// password gets up to 20 polls (10 s). After that the second thread gets up to 40 polls
		// (20 s), and the first thread is still checked in case it finishes late.
		if (this.getPasswordProtection2() != null) {
			// try the first password in a background thread; fall back to the second one on timeout
			int timeout = 10 * 1000;
			X509CertAuth authThread1 = new X509CertAuth(keyStore, alias, this.getPasswordProtection());
			authThread1.start();
			while (timeout > 0) {
				Thread.sleep(500);
				if (authThread1.getPrivateKey() != null) {
					_privateKey = authThread1.getPrivateKey();
					pkEntry = authThread1.getPrivateKeyEntry();
					break;
				}
				timeout -= 500;
				if (DEBUG)
					doLog("getPasswordProtection2 : Timeout: " + timeout);
			}
			if (_privateKey == null) {
				X509CertAuth authThread2 = new X509CertAuth(keyStore, alias, this.getPasswordProtection2());
				authThread2.start();
				timeout = 20 * 1000;
				while (timeout > 0) {
					Thread.sleep(500);
					if (authThread1.getPrivateKey() != null) {
						_privateKey = authThread1.getPrivateKey();
						pkEntry = authThread1.getPrivateKeyEntry();
						break;
					}
					if (authThread2.getPrivateKey() != null) {
						_privateKey = authThread2.getPrivateKey();
						pkEntry = authThread2.getPrivateKeyEntry();
						break;
					}
					timeout -= 500;
					if (DEBUG)
						doLog("getPasswordProtection1 : Timeout: " + timeout);
				}
			}
		} else {
			// Direct read with the single password. KeyStore.getEntry returns null for a missing
			// alias, which is turned into an L2Exception.
			pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, this.getPasswordProtection());
			if (pkEntry == null) {
				throw new L2Exception(
						"O certificado com o nome '" + alias + "' não foi encontrado encontrado.");
			}
			_privateKey = pkEntry.getPrivateKey();
		}
		// Reached with pkEntry null when neither thread produced a key before its timeout. The
		// returned parts take the key from pkEntry, not from _privateKey.
		if (pkEntry == null)
			throw new L2Exception("Não foi possível obter a chave privada do certificado '" + alias + "'.");
		return new X509CertParts(keyStore, alias, (X509Certificate) pkEntry.getCertificate(), pkEntry.getPrivateKey());
	}

	/**
	 * Only a non-null result is cached, so while loading yields null every call retries
	 * loadCertificateInfos.
	 */
	protected X509CertParts getCertificateInfos() throws Exception {
		if (this._certificateData == null) {
			this._certificateData = this.loadCertificateInfos();
		}
		return this._certificateData;
	}

	/**
	 * Loads the entry and builds both socket factories. With no entry loaded it does nothing and
	 * leaves earlier factories untouched. It ends by calling loadCertInfos, which is how
	 * operations fill the subject fields.
	 */
	private void initSecurity(boolean openTrustore) throws Exception {
		TrustManager[] trustManagers;
		KeyStore trustStore = null;

		if (DEBUG)
			doLog("START - initSecurity: " + openTrustore);
		X509CertParts pkEntry = this.getCertificateInfos();
		if (pkEntry != null) {
			// Without openTrustore, or with no file configured, X509TrustAllTrustManager is the
			// only trust manager and trustStore stays null when it is passed to KeyManager.
			if (!openTrustore || this.trustStoreFileName == null) {
				TrustManager trustAllTrustManager = new X509TrustAllTrustManager();
				trustManagers = new TrustManager[] { trustAllTrustManager };
			} else {
				InputStream trustStoreStream;
				if (ICPBR_TRUSTSTORE.equals(this.trustStoreFileName)) {
					URL resource = X509Cert.class.getResource("icpbr.jks");
					trustStoreStream = resource.openStream();
					this.trustStorePassword = "TRUSTSTORE_PASSWORD";
				} else
					trustStoreStream = new URL(trustStoreFileName.indexOf("://") == -1
							? "file:///" + this.trustStoreFileName
							: this.trustStoreFileName)
									.openStream();

				trustStore = KeyStore.getInstance("JKS");
				try {
					// The stream is closed even when loading fails. A null password loads the
					// store without checking its integrity.
					trustStore.load(trustStoreStream,
							this.trustStorePassword == null ? null : this.trustStorePassword.toCharArray());
				} finally {
					trustStoreStream.close();
				}

				// Trust managers from the default algorithm validate server chains against the
				// entries of the loaded JKS store.
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
				trustManagers = trustManagerFactory.getTrustManagers();
			}

			// Both contexts below share this key manager array, so both factories present the same
			// certificate and chain.
			KeyManager keyManager = new KeyManager(trustStore, pkEntry.getCertificate(), pkEntry.getAlias(),
					pkEntry.getPrivateKey(), pkEntry.getCertificateChain());
			X509KeyManager[] keyManagers = new X509KeyManager[1];
			keyManagers[0] = keyManager;

			SSLContext tlsContext = SSLContext.getInstance("TLS");
			tlsContext.init(keyManagers, trustManagers, null);

			_sslSocketFactoryTLS = tlsContext.getSocketFactory();
			// Stores the requested mode, so the flag is true after initSecurity(true) even when
			// trustStoreFileName was null and no store was loaded.
			this._sslTrustStoreOpened = openTrustore;

			SSLContext sslv3Context = SSLContext.getInstance("SSLv3");
			// This context differs from the TLS one only in the protocol name given to
			// getInstance. Its managers are the same, and its SecureRandom is the default because
			// null is passed.
			sslv3Context.init(keyManagers, trustManagers, null);

			_sslSocketFactorySSL = sslv3Context.getSocketFactory();

			if (pkEntry.getCertificate() != null) {
				if (DEBUG)
					doLog("START - loadCertInfos");
				this.loadCertInfos();
				if (DEBUG) {
					doLog("CN: " + this.commonName);
					doLog("NB: " + this.notBeforeDate);
					doLog("ED: " + this.expirationDate);
					doLog("PK:"
							+ (pkEntry.getPrivateKey() == null ? "**NULL**" : pkEntry.getPrivateKey().getClass().getCanonicalName()));
					doLog("SSL SF:"
							+ (this._sslSocketFactoryTLS == null ? "**NULL**" : this._sslSocketFactoryTLS.getDefaultCipherSuites()));
					doLog("END - loadCertInfos");
				}
			}
		}
		if (DEBUG)
			doLog("END - initSecurity: " + openTrustore);
	}

	/**
	 * Hands the certificate password as a char array to KeyStore.getEntry and to the first
	 * X509CertAuth thread.
	 */
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		return new KeyStore.PasswordProtection(getCertificatePassword().toCharArray());
	}

	/**
	 * A non-null value switches loadCertificateInfos to the timed two-thread attempt. This default
	 * keeps the single direct read.
	 */
	protected KeyStore.ProtectionParameter getPasswordProtection2() {
		return null;
	}

	/**
	 * Clears the entry, key store and factories, but not the cached subject fields or
	 * _sslTrustStoreOpened. The getters therefore keep answering from the cache without reloading.
	 */
	protected void finalizeSecurity() {
		this._sslSocketFactorySSL = null;
		this._sslSocketFactoryTLS = null;
		this._certificateData = null;
		this._keyStore = null;
	}

	/**
	 * Signs plainText encoded in the platform default charset with SHA1withRSA. The result is the
	 * raw signature, whose length equals the RSA modulus in bytes, for example 256 for a 2048-bit
	 * key.
	 */
	public byte[] signText(String plainText) throws Exception {
		synchronized (SYNC_OBJECT) {
			// When the first lookup yields null, initSecurity retries the load through its own
			// getCertificateInfos call before the key is read below.
			if (this.getCertificateInfos() == null) {
				this.initSecurity(false);
			}
			try {
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(getCertificateInfos().getPrivateKey());
				signer.update(plainText.getBytes());
				return signer.sign();
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
	}

	/**
	 * Basic Base64 with padding and no line breaks; a 256-byte signature becomes 344 characters.
	 */
	public String signTextBase64(String plainText) throws Exception {
		byte[] signature = signText(plainText);
		return java.util.Base64.getEncoder().encodeToString(signature);
	}

	/**
	 * Signs every element named tag, or "parent/tag", with SHA-1 digests, RSA-SHA1 and "#Id"
	 * references. Each signature goes beside its element, or inside it when the element is the
	 * root.
	 */
	public void signDocument(Document document, String tag, boolean includeSignatureID) throws Exception {

		signDocument(document, tag, DigestMethod.SHA1, SignatureMethod.RSA_SHA1, includeSignatureID, true,
				false, this.getCertificateInfos().getCertificate(), this.getCertificateInfos().getPrivateKey());
	}

	public void signDocument(Document document, List<org.w3c.dom.Node> elements, String digestMethod,
			String signatureMethod, boolean includeSignatureID, boolean useRef, boolean forceInside)
					throws Exception {

		signDocument(document, elements, digestMethod, signatureMethod, includeSignatureID, useRef, null, forceInside);
	}

	/**
	 * Signs each element (enveloped, one Signature each). nsPrefix: namespace prefix of the
	 * Signature elements in nsPrefix[0] (null: the default namespace, no prefix).
	 */
	public void signDocument(Document document, List<org.w3c.dom.Node> elements, String digestMethod,
			String signatureMethod, boolean includeSignatureID, boolean useRef, String[] nsPrefix, boolean forceInside)
					throws Exception {
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null)
				this.initSecurity(false);
			if (this.getCertificateInfos() == null)
				throw new L2Exception("Certificado não inicializado.");
			// no element given (an eSocial event, whose evt* has no evento parent): the root, signed inside it
			if (elements == null || elements.isEmpty())
				elements = Collections.singletonList((org.w3c.dom.Node) document.getDocumentElement());
			// getNodeList wraps the list without copying it. In this chain, nsPrefix reaches
			// DOMSignContext only through this overload.
			signDocument(document, getNodeList(elements), digestMethod, signatureMethod, includeSignatureID, useRef,
					forceInside, nsPrefix, this.getCertificateInfos().getCertificate(),
					this.getCertificateInfos().getPrivateKey());
		}
	}

	/**
	 * Parses the XML and signs (RSA-SHA256) the element named tagName with a reference to the
	 * element whose Id is idValue (the whole document when idValue is null). The Signature goes
	 * inside the root element when tagName is the root, else next to the element, in its parent.
	 */
	public Document signDocumentoXML(String xml, String tagName, String idValue) throws Exception {
		// The DOM signing API works on namespace-aware documents. External general and parameter
		// entities and external DTDs are not loaded.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

		Element el = this.getElement(doc, tagName);
		if (el == null)
			throw new L2Exception("A tag '" + tagName + "' não foi encontrada no XML.");
		// A "#x" reference is resolved through Document.getElementById, and a DOM parsed without a
		// schema has no ID attributes. Every element whose Id, or failing that id, equals idValue
		// is therefore declared as an ID here.
		if (idValue != null) {
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (idValue.equals(e.getAttribute("Id")))
					e.setIdAttribute("Id", true);
				else if (idValue.equals(e.getAttribute("id")))
					e.setIdAttribute("id", true);
			}
		}
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null)
				this.initSecurity(false);
			if (this.getCertificateInfos() == null)
				throw new L2Exception("Certificado não inicializado.");
			// Removes whitespace-only text nodes before digesting, so indentation is neither
			// signed nor present in the returned document.
			DomUtil.removeEmptyTextRecursive(doc);
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
			List<Transform> transformList = new ArrayList<Transform>();
			transformList.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			transformList.add(fac.newTransform(TRANSFORM_XMLC14N_20010315, (TransformParameterSpec) null));
			// An empty URI references the whole document; the enveloped transform then leaves this
			// Signature out of the digest.
			Reference ref = fac.newReference(idValue == null ? "" : "#" + idValue,
					fac.newDigestMethod(DigestMethod.SHA256, null), transformList, null, null);
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(TRANSFORM_XMLC14N_20010315, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
					Collections.singletonList(ref));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(
					kif.newX509Data(Collections.singletonList(this.getCertificateInfos().getCertificate()))));
			XMLSignature signature = fac.newXMLSignature(si, ki);
			try {
				// The Signature becomes the last child of the root when tagName names the root.
				// Otherwise it becomes the last child of the element's parent, after the element's
				// later siblings.
				signature.sign(new DOMSignContext(this.getCertificateInfos().getPrivateKey(),
						el.isSameNode(doc.getDocumentElement()) ? el : el.getParentNode()));
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
		return doc;
	}

	private void signDocument(Document document, String tag, String digestMethod, String signatureMethod,
			boolean includeSignatureID, boolean useRef, boolean forceInside, X509Certificate certificate,
			PrivateKey privateKey) throws Exception {
		// a tag in the form "parent/child" only matches children of the given parent
		String parentNodeName = null;
		// Only the first two parts are used: "lote/item/x" signs item elements under lote. The
		// parent check below compares the parent's full node name, prefix included, ignoring case.
		if (tag.contains("/")) {
			String[] partes = tag.split("/");
			parentNodeName = partes[0];
			tag = partes[1];
		}
		// getElementsByTagName matches the qualified name, so a prefixed "ns:item" is found only
		// when it is the root, through the ":tag" fallback. That fallback ignores parentNodeName.
		// With no match, elements stays empty and nothing is signed.
		NodeList elements = document.getElementsByTagName(tag);
		if (elements.getLength() == 0) {

			String rName = document.getDocumentElement().getNodeName();
			if (rName.equals(tag) || rName.endsWith(":" + tag)) {
				final Node el = document.getDocumentElement();
				// One-item list over the root; item returns the root for any index.
				elements = new NodeList() {
					public Node item(int index) {
						return el;
					}

					public int getLength() {
						return 1;
					}
				};
			}
		} else {
			// Keeps only the elements whose parent matches when a parent name was given, otherwise
			// all of them, in document order.
			List<Node> itens = new ArrayList<Node>();
			for (int i = 0; i < elements.getLength(); i++) {
				Element el = (Element) elements.item(i);
				if (parentNodeName != null) {
					if (parentNodeName
							.equalsIgnoreCase(el.getParentNode().getNodeName())) {
						itens.add(el);
					}
				} else {
					itens.add(el);
				}
			}
			elements = getNodeList(itens);
		}
		signDocument(document, elements, digestMethod, signatureMethod,
				includeSignatureID, useRef, forceInside, null, certificate,
				privateKey);
	}

	/**
	 * Anonymous classes cannot declare constructors, so the list is passed through setList, which
	 * returns the adapter itself. The adapter reads the caller's list directly, so later changes
	 * to that list are visible through it.
	 */
	private NodeList getNodeList(List<org.w3c.dom.Node> itens) {
		return new NodeList() {
			private List<org.w3c.dom.Node> nodeItens;

			public org.w3c.dom.Node item(int index) {
				return this.nodeItens.get(index);
			}

			public NodeList setList(List<org.w3c.dom.Node> itens) {
				this.nodeItens = itens;
				return this;
			}

			public int getLength() {
				return this.nodeItens.size();
			}
		}.setList(itens);
	}

	/**
	 * The factory, transform list and KeyInfo are built once and reused for every element. KeyInfo
	 * holds only the signer's certificate, not its chain. Each element gets its own Reference,
	 * SignedInfo and Signature.
	 */
	private void signDocument(Document document, NodeList elements, String digestMethod, String signatureMethod,
			boolean includeSignatureID, boolean useRef, boolean forceInside, String[] nsPrefix,
			X509Certificate certificate, PrivateKey privateKey) throws Exception {

		// Changes the caller's Document: whitespace-only text nodes are removed everywhere before
		// any digest.
		DomUtil.removeEmptyTextRecursive(document);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
		KeyInfoFactory kif = fac.getKeyInfoFactory();

		List<Transform> transformList = new ArrayList<Transform>();
		TransformParameterSpec tps = null;
		Transform envelopedTransform = fac.newTransform(Transform.ENVELOPED, tps);
		Transform c14NTransform = fac.newTransform(TRANSFORM_XMLC14N_20010315, tps);
		transformList.add(envelopedTransform);
		transformList.add(c14NTransform);

		if (certificate == null || certificate.getSubjectX500Principal() == null)
			throw new L2Exception("Certificado não encontrado ou inválido");

		List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
		x509Content.add(certificate);

		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		// Elements are signed in list order, and each Signature is inserted before the next one is
		// computed. With an empty reference URI, a later digest therefore covers Signatures
		// already added for earlier elements, because the enveloped transform removes only its
		// own.
		for (int i = 0; i < elements.getLength(); i++) {
			Element el = (Element) elements.item(i);
			// the root element is signed inside itself, other elements next to them in their parent
			boolean insideElement = forceInside || el.isSameNode(document.getDocumentElement());

			// "Id" takes precedence over "id". An element with neither yields "", and an exception
			// while declaring the ID is ignored.
			String idAttName = el.hasAttribute("Id") ? "Id" : "id";
			String id = el.getAttribute(idAttName);
			if (!id.equals("")) {
				try {
					el.setIdAttribute(idAttName, true);
				} catch (Exception e) {
				}
			}
			// Id "NFe1" with useRef true gives the reference "#NFe1". useRef false, or no id,
			// gives "", the whole document.
			Reference ref = fac.newReference(id.equals("") || !useRef ? "" : "#" + id,
					fac.newDigestMethod(digestMethod, null), transformList, null, null);

			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(TRANSFORM_XMLC14N_20010315, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(signatureMethod, null), Collections.singletonList(ref));

			// Element "infEvento" with id "ID1" gets the Signature Id "ass_infEvento_ID1". Without
			// an id, the Id ends in an underscore.
			XMLSignature signature = fac.newXMLSignature(si, ki, null,
					includeSignatureID ? "ass_" + el.getNodeName() + "_" + id : null, null);

			DOMSignContext dsc = new DOMSignContext(privateKey, insideElement ? el : el.getParentNode());
			// A non-empty nsPrefix[0] makes the Signature elements use that prefix instead of the
			// default namespace. A non-null array must have at least one element.
			if (nsPrefix != null && !StrUtils.isNullOrEmpty(nsPrefix[0]))
				dsc.setDefaultNamespacePrefix(nsPrefix[0]);
			signature.sign(dsc);
		}
	}

	/**
	 * Single-element form of the loop above, with SHA-1 and RSA-SHA1 fixed. It uses an "#Id"
	 * reference whenever the element has an id, takes the signature Id from the tag argument, and
	 * places the Signature inside the element only when it is the root.
	 */
	private void singElement(Document document, XMLSignatureFactory fac, List<Transform> transformList, Element el,
			String parentNodeName, boolean includeSignatureID, String tag, KeyInfo ki, PrivateKey privateKey)
					throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException,
					XMLSignatureException {
		boolean insideElement = el.isSameNode(document.getDocumentElement());

		String idAttName = el.hasAttribute("Id") ? "Id" : "id";
		String id = el.getAttribute(idAttName);
		if (!id.equals("")) {
			try {
				el.setIdAttribute(idAttName, true);
			} catch (Exception e) {
			}
		}
		Reference ref = fac.newReference(id.equals("") ? "" : "#" + id,
				fac.newDigestMethod(DigestMethod.SHA1, null), transformList, null, null);

		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(TRANSFORM_XMLC14N_20010315, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));

		XMLSignature signature = fac.newXMLSignature(si, ki, null,
				includeSignatureID ? "ass_" + tag + "_" + id : null, null);

		DOMSignContext dsc = new DOMSignContext(privateKey, insideElement ? el : el.getParentNode());
		signature.sign(dsc);
	}

	/**
	 * Declares every attribute named exactly Id as a DOM ID, so "#..." references to any of them
	 * resolve. Lowercase id attributes are not declared.
	 */
	private void assinarMultiploXMLsetIDs(Document document)
			throws XPathExpressionException {
		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr = xpath.compile("//*[@Id]");

		NodeList elementsWithIdAttribute = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
		if (elementsWithIdAttribute != null) {
			for (int i = 0; i < elementsWithIdAttribute.getLength(); i++) {
				Element elementWithIdAttribute = (Element) elementsWithIdAttribute
						.item(i);
				elementWithIdAttribute.setIdAttribute("Id", true);
			}
		}
	}

	public String signXML(String xml, String encoding, String tag) throws Exception {
		return signXML(xml, encoding, tag, true);
	}

	/**
	 * Writes bytes in the given encoding with no XML declaration and no added indentation, then
	 * decodes them with the same charset.
	 */
	public String docToXml(Document doc, String encoding) throws TransformerException {
		DOMSource domSource = new DOMSource(doc);
		ByteArrayOutputStream writer = new ByteArrayOutputStream();

		StreamResult result = new StreamResult(writer);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.transform(domSource, result);

		return new String(writer.toByteArray(), Charset.forName(encoding));
	}

	/**
	 * On any exception, discards all loaded state and reloads under the lock before one final
	 * attempt, whose exception reaches the caller.
	 */
	public String signXML(String xml, String encoding, String tag, boolean includeSignatureID) throws Exception {
		try {
			return this.signXMLInternal(xml, encoding, tag, includeSignatureID);
		} catch (Exception e) {
			// reload the certificate and retry once
			this.finalizeSecurity();
			synchronized (SYNC_OBJECT) {
				int timeout = 30 * 1000;
				// Passes are counted down from 30 s in 2 s steps, 15 in all, and each pass calls
				// initSecurity again. A pass that finds no certificate or private key clears state
				// through forceCleanUp and sleeps 2 s.
				while (timeout > 0) {
					this.initSecurity(false);
					if (this.getCertificateInfos() == null || this.getCertificateInfos().getPrivateKey() == null) {
						this.forceCleanUp();
						Thread.sleep(2 * 1000);
					}
					timeout -= 2 * 1000;
				}
				return this.signXMLInternal(xml, encoding, tag, includeSignatureID);
			}
		}
	}

	/**
	 * Called by the signXML reload loop when no key is available; by default it just calls
	 * finalizeSecurity.
	 */
	protected void forceCleanUp() {
		this.finalizeSecurity();
	}

	/**
	 * Parses the xml bytes in the given encoding and signs them through the tag-based signDocument
	 * with SHA-1 and RSA-SHA1. It then serializes the result the same way as docToXml, all under
	 * the lock.
	 */
	private String signXMLInternal(String xml, String encoding, String tag, boolean includeSignatureID) throws Exception {
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null) {
				this.initSecurity(false);
			}
			if (this.getCertificateInfos() == null) {
				throw new L2Exception("Certificado não inicializado.");
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(encoding))));
				this.signDocument(doc, tag, DigestMethod.SHA1, SignatureMethod.RSA_SHA1, includeSignatureID,
						true, false, this.getCertificateInfos().getCertificate(),
						this.getCertificateInfos().getPrivateKey());
				DOMSource domSource = new DOMSource(doc);
				ByteArrayOutputStream writer = new ByteArrayOutputStream();

				StreamResult result = new StreamResult(writer);

				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.transform(domSource, result);
				return new String(writer.toByteArray(), Charset.forName(encoding));
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
	}

	public String postSOAP12(String target, String envelope, String encoding, String resultNodeName, String soapAction)
			throws Exception {
		return postSOAP(target, envelope, encoding, resultNodeName, SOAP_1_2, soapAction);
	}

	public String postSOAP11(String target, String envelope, String encoding, String resultNodeName, String soapAction)
			throws Exception {
		return postSOAP(target, envelope, encoding, resultNodeName, SOAP_1_1, soapAction);
	}

	/**
	 * Computed once at class loading; postSOAP and postData use it to choose which socket factory
	 * to try first.
	 */
	private static double JAVA_VERSION = getVersion();

	/**
	 * Keeps the text before the second dot: "1.8.0_201" gives 1.8, "11.0.2" gives 11.0, and "17",
	 * which has no dot, gives 17.0. A string such as "17-ea" without dots reaches parseDouble
	 * whole and throws NumberFormatException.
	 */
	static double getVersion() {
		String version = System.getProperty("java.version");
		int pos = version.indexOf('.');
		pos = version.indexOf('.', pos + 1);
		return Double.parseDouble(pos < 0 ? version : version.substring(0, pos));
	}

	protected String postSOAP(String target, String envelope, String encoding, String resultNodeName, String soapVersion,
			String soapAction) throws Exception {
		synchronized (SYNC_OBJECT) {
			// Initializes in trust-store mode when the entry or the SSLv3 factory is missing.
			// Factories built earlier by initSecurity(false) are reused as they are.
			if (this.getCertificateInfos() == null || this._sslSocketFactorySSL == null) {
				this.initSecurity(true);
			}
			try {
				// These are JVM-wide system properties, so they affect every later connection in
				// the process, not only this one.
				System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
				System.setProperty("https.protocols", "TLSv1.2");
				// On Java 1.8 and later, the SSLv3-context factory is tried first and the TLS one
				// second; below 1.8 the order is reversed. Any exception from the first attempt,
				// HTTP error statuses included, triggers a full resend, and only the second
				// attempt's exception reaches the caller.
				if (JAVA_VERSION >= 1.8) {
					try {
						return this.postSOAP(target, envelope, encoding, resultNodeName, soapVersion, soapAction,
								this._sslSocketFactorySSL);
					} catch (Exception ex) {
						if (DEBUG)
							ex.printStackTrace();
						return this.postSOAP(target, envelope, encoding, resultNodeName, soapVersion, soapAction,
								this._sslSocketFactoryTLS);
					}
				} else {
					try {
						return this.postSOAP(target, envelope, encoding, resultNodeName, soapVersion, soapAction,
								this._sslSocketFactoryTLS);
					} catch (Exception ex) {
						if (DEBUG)
							ex.printStackTrace();
						return this.postSOAP(target, envelope, encoding, resultNodeName, soapVersion, soapAction,
								this._sslSocketFactorySSL);
					}
				}
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
	}

	/**
	 * Sends envelope as one POST over the given socket factory, then parses the response and
	 * returns either the requested element or text that describes what went wrong.
	 */
	private String postSOAP(String target, String envelope, String encoding, String resultNodeName, String soapVersion,
			String soapAction, SSLSocketFactory sslSocketFactory) throws Exception {
		if (DEBUG) {
			doLog("--L2S-REQUISICAO-SOAP-INICIO--");
			doLog("URL: " + target);
			doLog("ENCODING: " + encoding);
			doLog("SOAP ACTION: " + soapAction);
			doLog("SOAP VERSION: " + soapVersion);
			doLog("XML:");
			doLog(envelope);
			doLog("--L2S-REQUISICAO-SOAP-FIM--");
		}

		URL url = new URL(target);
		// Encoded once; its byte length becomes the Content-Length header.
		byte[] signedXML = envelope.getBytes(encoding);

		if (DEBUG)
			doLog("INICIANDO A CONEXÃO HTTPS");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		// The socket factory is set only for https URLs, so plain http URLs are sent without the
		// client certificate.
		if (connection instanceof HttpsURLConnection) {
			if (sslSocketFactory != null) {
				if (DEBUG)
					doLog("CONFIGURANDO O SSL NA CONEXÂO HTTPS");
				HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
				httpsConn.setSSLSocketFactory(sslSocketFactory);
			}
		}

		// 2 minutes to connect and 5 minutes to read the response.
		connection.setConnectTimeout(2 * 60 * 1000);
		connection.setReadTimeout(5 * 60 * 1000);

		// SOAP 1.1 always uses text/xml and always sends SOAPAction. For 1.2, encoding "utf-8" and
		// action "urn:x" give the Content-Type application/soap+xml;charset=utf-8;action="urn:x"
		// plus a SOAPAction header; with an empty action, neither is added.
		if (soapVersion.equals(SOAP_1_1)) {
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Length", Integer.toString(signedXML.length));
		} else {

			connection.setRequestProperty("Content-Length", Integer.toString(signedXML.length));
			String contentType = "application/soap+xml;charset=" + encoding;
			if (!StrUtils.isNullOrEmpty(soapAction)) {
				contentType += ";action=\"" + soapAction + "\"";
				connection.setRequestProperty("SOAPAction", soapAction);
			}
			connection.setRequestProperty("Content-Type", contentType);

		}
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		if (DEBUG)
			doLog("ESCREVENDO NA CONEXÃO HTTPS");
		// The output stream is not closed here; getResponseCode completes the request and reads
		// the status.
		connection.getOutputStream().write(signedXML, 0, signedXML.length);

		if (DEBUG)
			doLog("HTTP RESPONSE: " + connection.getResponseCode() + " - " + connection.getResponseMessage());

		// 404 and 410 become FileNotFoundException with the URL. Other statuses of 400 and above
		// become IOException, with the error body read as US-ASCII, or just the status when that
		// read fails.
		if (connection.getResponseCode() >= 400) {
			if (connection.getResponseCode() == 404 || connection.getResponseCode() == 410) {
				throw new FileNotFoundException(url.toString());
			}

			String strErr = "O servidor retornou o HTTP response code: '" + connection.getResponseCode() + "' ('"
					+ connection.getResponseMessage() + "') para a URL: '" + url.toString() + "'.";
			String errDetails = null;
			try {
				errDetails = StrUtils.getString(connection.getErrorStream(), "US-ASCII");
				if (DEBUG) {
					System.out.println("--L2S-REQUISICAO-SOAP-ERRO-INICIO-");
					System.out.println("DESCRICAO: " + strErr);
					System.out.println("ERRO:\n" + errDetails);
					System.out.println("--L2S-REQUISICAO-SOAP-ERRO-FIM-");
				}
			} catch (Exception ex) {
				errDetails = "HTTP STATUS: " + connection.getResponseCode();
				ex.printStackTrace();
			}
			throw new IOException(strErr + "\n" + errDetails);
		}

		String docXML = null;

		try {
			// This parser is not namespace aware, so element names are matched as written, prefix
			// included.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The response charset comes from the Content-Type header, with the request encoding
			// as fallback.
			String charset = this.getCharset(connection, encoding);

			docXML = StrUtils.getString(connection.getInputStream(), charset);
			Document doc = builder.parse(new InputSource(new StringReader(docXML)));

			Node resultNode = null;

			if (resultNodeName == null) {
				// no result tag given: take the first element of the SOAP body, copying the envelope's attributes
				String nsPrefix = "";
				// Root "soap:Envelope" gives the prefix "soap:", so "soap:Body" is searched; an
				// unprefixed root searches for "Body". Copying the root's missing attributes,
				// xmlns declarations included, lets the extracted element keep prefixes it
				// inherited from the envelope.
				String tagName = doc.getDocumentElement().getTagName();
				if (tagName.indexOf(":") > 0)
					nsPrefix = tagName.substring(0, tagName.indexOf(":") + 1);
				NodeList nodes = doc.getElementsByTagName(nsPrefix + "Body");
				if (nodes.getLength() > 0) {
					NodeList childs = nodes.item(0).getChildNodes();
					for (int i = 0; i < childs.getLength(); i++) {
						resultNode = childs.item(i);
						// Text and comment children are skipped, and the loop stops at the first
						// element child of the Body.
						if (!(resultNode instanceof Element))
							continue;
						NamedNodeMap atts = doc.getDocumentElement().getAttributes();
						Element resultElement = (Element) resultNode;
						for (int j = 0; j < atts.getLength(); j++) {
							String attName = atts.item(j).getNodeName();
							if (!resultElement.hasAttribute(attName)) {
								String attValue = atts.item(j).getNodeValue();
								resultElement.setAttribute(attName, attValue);
							}
						}
						break;
					}
				} else
					resultNode = doc.getDocumentElement();
			} else {
				// Lookup order: exact tag name, then the namespace wildcard with resultNodeName as
				// local name, then the recursive search in getChildNodeByName.
				NodeList nodes = doc.getElementsByTagName(resultNodeName);
				if (nodes.getLength() > 0)
					resultNode = nodes.item(0);
				else {
					nodes = doc.getElementsByTagNameNS("*", resultNodeName);
					if (nodes.getLength() > 0)
						resultNode = nodes.item(0);
					else
						resultNode = this.getChildNodeByName(doc.getDocumentElement(), resultNodeName);
				}
			}

			// The identity transformer keeps its default output properties, so the returned text
			// starts with an XML declaration. A missing node is reported by returning a message
			// string rather than throwing; with resultNodeName null, the message names 'null'.
			if (resultNode != null) {
				Source source = new DOMSource(resultNode);
				StringWriter stringWriter = new StringWriter();
				Result result = new StreamResult(stringWriter);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.transform(source, result);
				return stringWriter.getBuffer().toString();
			} else
				return "A tag de resposta '" + resultNodeName + "' não foi encontrada!";
		} catch (Exception e) {
			// A failure after a successful status becomes a return value. If the connection has an
			// error stream, its contents are returned; otherwise the raw response is returned when
			// it is shorter than 1024 characters, else the exception message.
			InputStream eStream = connection.getErrorStream();
			if (eStream == null)
				if (docXML != null && docXML.length() < 1024)
					return docXML;
				else
					return e.getMessage();
			else
				return getString(connection.getErrorStream());
		}
	}

	/**
	 * At each level the direct children are checked before descending depth-first into each child
	 * in order. The full-name test ignores case but the ":name" suffix test does not, so "retorno"
	 * matches "RETORNO" and "ns2:retorno" but not "ns2:Retorno".
	 */
	private Node getChildNodeByName(Node element, String resultNodeName) {
		String resultNodeNameNS = ":" + resultNodeName;
		NodeList itens = element.getChildNodes();
		Node item;
		for (int i = 0; i < itens.getLength(); i++) {
			item = itens.item(i);
			if (resultNodeName.equalsIgnoreCase(item.getNodeName()) || item.getNodeName().endsWith(resultNodeNameNS))
				return item;
		}
		for (int i = 0; i < itens.getLength(); i++) {
			item = itens.item(i);
			if (item.hasChildNodes()) {
				Node n = this.getChildNodeByName(item, resultNodeName);
				if (n != null)
					return n;
			}
		}
		return null;
	}

	/**
	 * "text/xml; charset=ISO-8859-1" gives "ISO-8859-1". Everything after "charset=" is taken, so
	 * "charset=utf-8; x=y" or a quoted name is an illegal name; Charset.isSupported throws for it
	 * and the catch returns the default.
	 */
	private String getCharset(HttpURLConnection connection, String charsetDef) {
		try {
			String contentType = connection.getHeaderField("Content-Type");
			if (StrUtils.isNullOrEmpty(contentType) || !contentType.contains("charset="))
				return charsetDef;
			int idx = contentType.indexOf("charset=");
			String charsetName = contentType.substring(idx + 8).trim();
			if (!Charset.isSupported(charsetName))
				return charsetDef;
			else
				return charsetName;
		} catch (Exception e) {
			return charsetDef;
		}
	}

	/**
	 * Same as the six-argument form with useTrustStore false.
	 */
	public String postData(String url, Map<String, String> header, Map<String, String> values,
			Map<String, Object> files, String charset) throws Exception {
		return this.postData(url, header, values, files, charset, false);
	}

	public String postData(String url, Map<String, String> header, Map<String, String> values,
			Map<String, Object> files, String charset, boolean useTrustStore) throws Exception {
		synchronized (SYNC_OBJECT) {
			// Same setup as postSOAP: trust-store mode initialization, then two attempts with the
			// factory order chosen by JAVA_VERSION. https.protocols is not set here.
			if (this.getCertificateInfos() == null || this._sslSocketFactorySSL == null) {
				this.initSecurity(true);
			}
			try {
				System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
				if (JAVA_VERSION >= 1.8) {
					try {
						return this.postData(url, header, values, files, charset, this._sslSocketFactorySSL);
					} catch (Exception ex) {
						if (DEBUG)
							ex.printStackTrace();
						return this.postData(url, header, values, files, charset, this._sslSocketFactoryTLS);
					}
				} else {
					try {
						return this.postData(url, header, values, files, charset, this._sslSocketFactoryTLS);
					} catch (Exception ex) {
						if (DEBUG)
							ex.printStackTrace();
						return this.postData(url, header, values, files, charset, this._sslSocketFactorySSL);
					}
				}
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
	}

	/**
	 * Builds a multipart/form-data body by hand. Connect and read timeouts keep the connection's
	 * defaults.
	 */
	private String postData(String url, Map<String, String> header, Map<String, String> values,
			Map<String, Object> files, String charset, SSLSocketFactory sslSocketFactory) throws Exception {

		if (DEBUG) {
			doLog("--L2S-REQUISICAO-POST-DATA-INICIO--");
			doLog("URL: " + url);
			doLog("CHARSET: " + charset);
			if (header != null)
				for (Map.Entry<String, String> v : header.entrySet())
					doLog("HEADER: " + v.getKey() + " = " + v.getValue());
			if (values != null)
				for (Map.Entry<String, String> v : values.entrySet())
					doLog("VALUE: " + v.getKey() + " = " + v.getValue());
			if (files != null)
				for (Map.Entry<String, Object> v : files.entrySet()) {
					String paraValue = this.getFileContent(v.getValue());
					System.out.println("FILE:" + v.getKey() + " = \n" + paraValue);
				}

			doLog("--L2S-REQUISICAO-POST-DATA-FIM--");
		}

		// The boundary is the current time in hexadecimal plus a fixed tail; 1000 ms gives
		// "3e8---*-*----". Each part starts with "--" and the boundary, and the body ends with
		// "--" + boundary + "--".
		String boundary = Long.toHexString(System.currentTimeMillis()) + "---*-*----";
		String CRLF = "\r\n";

		URLConnection connection = new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection) {
			if (sslSocketFactory != null) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
				httpsConn.setSSLSocketFactory(sslSocketFactory);
			}
		}
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// getOutputStream with doOutput set turns the default GET into a POST.
		OutputStream output = connection.getOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset));
		// values must not be null. Each entry becomes a text/plain part named by its key.
		for (String paraName : values.keySet()) {
			String paraValue = values.get(paraName);
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + paraName + "\"").append(CRLF);
			writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
			writer.append(CRLF).append(paraValue).append(CRLF).flush();
		}

		// Each file is sent twice. First it goes as a text part named by its key, holding
		// getFileContent's result; a value that is neither String nor StringBuilder gives null,
		// which PrintWriter.append writes as the text "null". Then it goes as a "binaryFile" part
		// below.
		if (files != null) {
			for (String fileName : files.keySet()) {
				String paraValue = this.getFileContent(files.get(fileName));
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"" + fileName + "\"" + "; filename=\"" + fileName + "\"")
						.append(CRLF);
				writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
				writer.append(CRLF).append(paraValue).append(CRLF).flush();
			}
		}

		if (files != null) {
			for (String fileName : files.keySet()) {
				Object paraValue = files.get(fileName);
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + fileName + "\"")
						.append(CRLF);
				writer.append("Content-Type: */*").append(CRLF);
				writer.append("Content-Transfer-Encoding: binary").append(CRLF);
				writer.append(CRLF).flush();

				// In the binaryFile part only String values are written, so a StringBuilder value
				// leaves the part empty.
				if (paraValue instanceof String)
					writer.append((String) paraValue);

				output.flush();
				writer.append(CRLF).flush();
			}
		}
		// Closing the writer also closes the connection's output stream, which completes the body
		// before the status is read.
		writer.append("--" + boundary + "--").append(CRLF).close();

		HttpURLConnection httpConn = (HttpURLConnection) connection;
		int responseCode = httpConn.getResponseCode();
		// Same status handling as postSOAP, except that the error body is not read. Otherwise the
		// response body is returned as text.
		if (responseCode >= 400) {
			if (responseCode == 404 || responseCode == 410) {
				throw new FileNotFoundException(url.toString());
			}

			String strErr = "O servidor retornou o HTTP response code: '" + responseCode + "' ('"
					+ httpConn.getResponseMessage() + "') para a URL: '" + url + "'.";

			throw new IOException(strErr);
		}

		return StrUtils.getString(connection.getInputStream());
	}

	/**
	 * Returns the text of a String or StringBuilder, and null for any other type, null included.
	 */
	private String getFileContent(Object fileO) {
		if (fileO instanceof String) {
			return (String) fileO;
		}
		if (fileO instanceof StringBuilder) {
			return fileO.toString();
		}
		return null;
	}

	/**
	 * With no template, the envelope is built from the defaults, and postSOAP returns the first
	 * element inside the response Body.
	 */
	public String callService(String endPoint, String header, String body, String encoding,
			String SOAPVersion, String SOAPAction) throws Exception {
		return this.callService(endPoint, null, header, body, encoding, SOAPVersion, SOAPAction);
	}

	/**
	 * Fills a caller's template, or a default one when it is null, with header and body before
	 * posting.
	 */
	public String callService(String endPoint, String soapEnvelop, String header, String body, String encoding,
			String SOAPVersion, String SOAPAction) throws Exception {
		return this.postSOAP(endPoint, getSoapEnvelop(soapEnvelop, header, body), encoding, null, SOAPVersion,
				SOAPAction);
	}

	/**
	 * Posts a complete envelope as given.
	 */
	public String callService(String endPoint, String soapEnvelop, String encoding, String SOAPVersion,
			String SOAPAction) throws Exception {
		return this.postSOAP(endPoint, soapEnvelop, encoding, null, SOAPVersion, SOAPAction);
	}

	/**
	 * The TLS socket factory that presents this certificate to the server (mutual TLS), trusting the
	 * trust store set by setTrustStore (the JVM default trust store when none is set).
	 */
	public SSLSocketFactory getSSLSocketFactory() throws Exception {
		// When the entry or the TLS factory is missing, initSecurity(true) builds them; with no
		// trustStoreFileName set, that still uses X509TrustAllTrustManager. A factory built
		// earlier by initSecurity(false) is returned unchanged.
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null || this._sslSocketFactoryTLS == null)
				this.initSecurity(true);
			return this._sslSocketFactoryTLS;
		}
	}

	/**
	 * Opens the connection with the client certificate, sends the headers and (but for GET) the
	 * body in UTF-8, and hands the connection back for the answer to be read.
	 * useTrustStore: check the server against the trust store set by setTrustStore.
	 */
	public HttpURLConnection callServer(String url, String method, Map<String, String> headers, String body,
			boolean useTrustStore) throws Exception {
		SSLSocketFactory factory;
		// Also rebuilds when the trust store is wanted but the current factories were built
		// without it; the opposite case reuses the trust-store factories. The factory is read
		// under the lock, and the connection is opened and written outside it.
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null || this._sslSocketFactoryTLS == null
					|| (useTrustStore && !this._sslTrustStoreOpened))
				this.initSecurity(useTrustStore);
			factory = this._sslSocketFactoryTLS;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection && factory != null)
			((HttpsURLConnection) connection).setSSLSocketFactory(factory);
		connection.setConnectTimeout(30 * 1000);
		connection.setReadTimeout(120 * 1000);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet())
				connection.setRequestProperty(h.getKey(), h.getValue());
		connection.setRequestMethod(method);
		connection.setDoInput(true);
		// For GET the body is ignored. Otherwise it is written as UTF-8 and flushed but left open,
		// so the caller's first response read, such as getResponseCode, completes the request.
		if (!"GET".equals(method) && body != null) {
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.flush();
		}
		return connection;
	}

	/**
	 * Loads the entry if needed and checks its validity period against the current time. Any
	 * failure, including a failed load, gives false instead of an exception.
	 */
	public Boolean isValid() throws Exception {
		try {
			if (this.getCertificateInfos() == null)
				return false;
			else {
				this.getCertificateInfos().getCertificate().checkValidity();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Always reruns initSecurity(false), rebuilding the socket factories, before reading the
	 * subject DN string.
	 */
	public String getSubject() throws Exception {
		this.initSecurity(false);
		try {
			return this.getCertificateInfos().getCertificate().getSubjectDN().getName();
		} finally {
			if (this.standalone)
				this.finalizeSecurity();
		}
	}

	/**
	 * See the standalone field: true makes the operations that check it release keys and factories
	 * after each call.
	 */
	public void setStandalone(boolean value) {
		this.standalone = value;
	}

	/**
	 * A new SimpleDateFormat is created per call because that class is not thread-safe. Output
	 * goes to standard out as month/day and time with milliseconds, then the text.
	 */
	protected static void doLog(String text) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
		System.out.println(sdf.format(new Date()) + ": " + text);
	}

	/**
	 * Returns the first alias, in the store's enumeration order, that holds a key entry. A store
	 * without one throws, so this implementation never returns null.
	 */
	protected String getCertificateAlias(KeyStore keyStore) throws Exception {
		try {
			String alias;
			for (final Enumeration<String> aliasesEnum = keyStore.aliases(); aliasesEnum.hasMoreElements();) {
				alias = aliasesEnum.nextElement();
				if (keyStore.isKeyEntry(alias))
					return alias;
			}
		} catch (KeyStoreException e) {
			throw new Exception(e);
		}
		throw new Exception("Não existem certificados com a chave privada associada na keystore");
	}

	protected String getCertificatePassword() {
		return certificatePassword;
	}

	/**
	 * Returns a new empty list on every call.
	 */
	public List<String> getCertificados() {
		return new ArrayList<String>();
	}

	/**
	 * Clearing the cached factories makes the next HTTPS operation run initSecurity with the new
	 * store.
	 */
	public void setTrustStore(String trustStoreFileName, String trustStorePass) {
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePass;
		this.finalizeSecurity();
	}

	/**
	 * Returns null here.
	 */
	public String getSoapHeader() {
		return null;
	}

	/**
	 * Appends a wsse:Security element to headerElement that holds the certificate as a
	 * BinarySecurityToken and a ds:Signature over the element referenced by bodyElement's Id. Its
	 * KeyInfo points to the token instead of embedding the certificate.
	 */
	private void signWsSecurity(Document document, Element headerElement, Element bodyElement, String digestMethod,
			String signatureMethod, boolean includeSignatureID, boolean useRef, boolean forceInside, X509Certificate certificate,
			PrivateKey privateKey) throws Exception {
		// Fixed suffix for every Id added here: CertId-1000, Signature-1000, KeyId-1000 and
		// STRId-1000. Signing twice in one document would repeat them.
		String signRef = "1000";

		DomUtil.removeEmptyTextRecursive(document);

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

		List<Transform> transformList = new ArrayList<Transform>();
		TransformParameterSpec tps = null;
		// Only exclusive canonicalization is applied. No enveloped transform is needed because the
		// Signature sits in the header, outside the signed body.
		Transform c14NTransform = fac.newTransform("http://www.w3.org/2001/10/xml-exc-c14n#", tps);
		transformList.add(c14NTransform);

		if (certificate == null || certificate.getSubjectX500Principal() == null)
			throw new L2Exception("Certificado não encontrado ou inválido (2)");

		Element Security = document.createElementNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse:Security");
		headerElement.appendChild(Security);

		Element BinarySecurityToken = document.createElementNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"wsse:BinarySecurityToken");
		BinarySecurityToken.setAttributeNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Id",
				"CertId-" + signRef);
		BinarySecurityToken.setAttribute("EncodingType",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
		BinarySecurityToken.setAttribute("ValueType",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		Security.appendChild(BinarySecurityToken);

		// The certificate's DER encoding in Base64 becomes the token text that the KeyInfo
		// reference below points to.
		String certTxt = Base64.encode(certificate.getEncoded());

		BinarySecurityToken.setTextContent(certTxt);

		NamedNodeMap atts = bodyElement.getAttributes();
		String id = "";
		// Accepts "Id" in any case, or any prefixed ":Id" such as wsu:Id. When several match, the
		// last one read sets id.
		for (int i = 0; i < atts.getLength(); i++) {
			String nodeName = atts.item(i).getNodeName();
			if (nodeName.equalsIgnoreCase("Id") || nodeName.endsWith(":Id")) {
				id = atts.item(i).getTextContent();
				if (!id.equals("")) {
					try {
						bodyElement.setIdAttributeNode((Attr) atts.item(i), true);
					} catch (Exception e) {
					}
				}

			}
		}

		Reference ref = fac.newReference("#" + id, fac.newDigestMethod(digestMethod, null), transformList, null,
				null);

		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(signatureMethod, null), Collections.singletonList(ref));

		XMLSignature signature = fac.newXMLSignature(si, null, null, "Signature-" + signRef, null);

		// The Signature becomes the last child of wsse:Security, after the token, with the "ds"
		// prefix. It carries no KeyInfo when it is signed.
		DOMSignContext dsc = new DOMSignContext(privateKey, Security);
		dsc.setDefaultNamespacePrefix("ds");
		signature.sign(dsc);

		// the KeyInfo references the BinarySecurityToken instead of embedding the certificate
		Element KeyInfo = document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "ds:KeyInfo");
		KeyInfo.setAttribute("Id", "KeyId-" + signRef);
		// getLastChild() is the Signature that sign just appended. KeyInfo lies outside
		// SignedInfo, so adding it after signing leaves the signature value valid.
		Element Signature = (Element) Security.getLastChild();
		Signature.appendChild(KeyInfo);

		Element SecurityTokenReference = document.createElementNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"wsse:SecurityTokenReference");
		SecurityTokenReference.setAttributeNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Id",
				"STRId-" + signRef);
		KeyInfo.appendChild(SecurityTokenReference);

		Element Reference = document.createElementNS(
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
				"wsse:Reference");
		Reference.setAttribute("URI", "#CertId-" + signRef);
		Reference.setAttribute("ValueType",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
		SecurityTokenReference.appendChild(Reference);

	}

	/**
	 * Parses a SOAP envelope and signs its Body with SHA-1 and RSA-SHA1 through a new
	 * wsse:Security element in the Header. It returns the result serialized without an XML
	 * declaration. The envelope must already contain a Header element.
	 */
	public String signWsSecurity(String xml, String encoding) throws Exception {
		synchronized (SYNC_OBJECT) {
			if (this.getCertificateInfos() == null) {
				this.initSecurity(false);
			}
			if (this.getCertificateInfos() == null) {
				throw new L2Exception("Certificado não inicializado.");
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(encoding))));

				// getElement finds "soap:Body" and "soap:Header" among the root's direct children,
				// even though getElementsByTagName("Body") does not match prefixed names.
				Element bodyElement = this.getElement(doc, "Body");
				Element headerElement = this.getElement(doc, "Header");
				this.signWsSecurity(doc, headerElement, bodyElement, DigestMethod.SHA1,
						SignatureMethod.RSA_SHA1, true, true, false, this.getCertificateInfos().getCertificate(),
						this.getCertificateInfos().getPrivateKey());
				DOMSource domSource = new DOMSource(doc);
				ByteArrayOutputStream writer = new ByteArrayOutputStream();

				StreamResult result = new StreamResult(writer);
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.transform(domSource, result);
				return new String(writer.toByteArray(), Charset.forName(encoding));
			} finally {
				if (this.standalone)
					this.finalizeSecurity();
			}
		}
	}

	/**
	 * Search order: the first element anywhere named exactly tag, then the root if its name equals
	 * tag or ends with ":tag", then the first direct child of the root named that way; otherwise
	 * null. Prefixed names below the root's children are not found.
	 */
	private Element getElement(Document document, String tag) {
		NodeList elements = document.getElementsByTagName(tag);
		if (elements.getLength() == 0) {
			String rName = document.getDocumentElement().getNodeName();
			if (rName.equals(tag) || rName.endsWith(":" + tag))
				return document.getDocumentElement();
			else {
				NodeList subElements = document.getDocumentElement().getChildNodes();
				for (int i = 0; i < subElements.getLength(); i++) {
					Node item = subElements.item(i);
					rName = item.getNodeName();
					if (rName.equals(tag) || rName.endsWith(":" + tag))
						return (Element) item;
				}
			}
		} else
			return (Element) elements.item(0);
		return null;

	}

}
