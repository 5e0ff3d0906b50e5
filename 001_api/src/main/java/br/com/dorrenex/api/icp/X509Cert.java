/*
 * Loads a signing certificate and private key from a keystore supplied by a subclass, and uses
 * them to read subject details, sign text and XML with RSA-SHA1, and post SOAP or multipart
 * requests. initSecurity fills the key, certificate, keystore and TLS socket factory fields, and
 * finalizeSecurity clears them again. Most operations lock the static syncObject and load that
 * state on demand. When the standalone flag is set, signText, signXML, postSOAP, isValid and
 * getSubject release the state again after each call. Subject fields are parsed once by
 * loadCertInfos and cached until startDate is reset to null.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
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

import net.sf.practicalxml.DomUtil;

import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sun.misc.BASE64Encoder;
import sun.security.x509.X500Name;

@SuppressWarnings("restriction")
public abstract class X509Cert {

	/**
	 * URI of inclusive XML canonicalization 1.0, used as the second transform of every reference
	 * built in signDocument.
	 */
	private static final String TRANSFORM_XMLC14N_20010315 = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private static final String SOAP_EVELOPE_B = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
			+ "<soap:Body>@@BODY@@</soap:Body>"
			+ "</soap:Envelope>";
	/**
	 * Envelope with both a header and a body placeholder, chosen by getSoapEnvelop when a header
	 * is supplied.
	 */
	private static final String SOAP_EVELOPE_HB_PADRAO = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
			+ "<soap:Header>@@HEAD@@</soap:Header><soap:Body>@@BODY@@</soap:Body>"
			+ "</soap:Envelope>";

	/**
	 * postSOAP compares the version only against "1.1"; any other value gets the SOAP 1.2 content
	 * type.
	 */
	private static final String SOAP_1_2 = "1.2";
	private static final String SOAP_1_1 = "1.1";

	/**
	 * Static, so keystore loading, signing and posting in every instance of every subclass take
	 * the same monitor one at a time.
	 */
	protected static Object syncObject = new Object();

	/**
	 * Filled by initSecurity and set back to null by finalizeSecurity, together with the key,
	 * socket factory and keystore below.
	 */
	protected X509Certificate certificate;
	protected PrivateKey privateKey;
	protected SSLSocketFactory sslSocketFactory;
	protected KeyStore keyStore;
	protected KeyManagerFactory keyManagerFactory;
	protected String certificatePassword;

	/**
	 * Path or URL of a JKS trust store, set through setTrustStore and read only when initSecurity
	 * is called with true.
	 */
	protected String trustStoreFileName;
	protected String trustStorePassword;

	/**
	 * A null startDate is the marker loadCertInfos uses to decide that the subject fields still
	 * have to be parsed.
	 */
	private Date expirationDate = null;
	private Date startDate = null;

	/**
	 * When true, the operations that load the key call finalizeSecurity afterwards, so every call
	 * reloads the keystore.
	 */
	private boolean standalone;
	private String commonName;
	private String locality;
	private String province;
	private String country;
	private String organization;
	/**
	 * Key usage bits as returned by the certificate; index 0 is the digitalSignature bit read by
	 * canSignDocs.
	 */
	private boolean[] keyUsages;
	private List<String> extendedKeyUsages;

	/**
	 * Both come from splitting the common name at its first colon in loadCertInfos.
	 */
	private String cpfCnpj;
	private String nome;

	/**
	 * Free-form values kept in key order; setParam returns the value the key held before, or null.
	 */
	private Map<String, Object> extraParams = new TreeMap<String, Object>();


	public Object setParam(String key, Object value){
		return extraParams.put(key, value);
	}

	public Object getParam(String key){
		return extraParams.get(key);
	}

	/**
	 * A caller template wins and a null head becomes empty there. Otherwise a null head picks the
	 * body-only envelope: head null and body "<a/>" gives SOAP_EVELOPE_B with "<a/>" inside
	 * soap:Body.
	 */
	protected String getSoapEnvelop(String soapEnvelop, String head, String body){
		if (soapEnvelop != null)
			return soapEnvelop.replace("@@HEAD@@", head == null ? "" : head).replace("@@BODY@@", body);
		if (head == null)
			return SOAP_EVELOPE_B.replace("@@BODY@@", body);
		else
			return SOAP_EVELOPE_HB_PADRAO.replace("@@HEAD@@", head).replace("@@BODY@@", body);
	}

	/**
	 * Uses the platform default charset, turns every line ending into "\n" and leaves a trailing
	 * "\n"; the stream is not closed here.
	 */
	private static String getString(InputStream stream)throws IOException{
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		// Read the stream line by line, appending a line feed after each line.
		String line = null;
		while ((line = streamReader.readLine()) != null)
			sb.append(line).append("\n");
		String outputText = sb.toString();
		return outputText;
	}

	/**
	 * SHA-1 gives a 20-byte digest, which the hex encoding turns into 40 characters.
	 */
	public static String calcSHA1(byte[] data) throws NoSuchAlgorithmException{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest  = md.digest(data);
		String fingerprint = HexBin.encode(digest);
		return fingerprint;
	}

	/**
	 * Each getter calls loadCertInfos first, so the first call may open the keystore.
	 */
	public String getOrganization() throws Exception{
		loadCertInfos();
		return organization;
	}
	/**
	 * Reports the digitalSignature bit of the key usage extension.
	 */
	public boolean canSignDocs() throws Exception{
		loadCertInfos();
		return keyUsages[0];
	}
	/**
	 * Checks the extended key usage list for the standard OID of TLS client authentication.
	 */
	public boolean canClientAuthenticate() throws Exception{
		loadCertInfos();
		return extendedKeyUsages.contains("1.3.6.1.5.5.7.3.2");
	}
	public Date getExpirationDate() throws Exception{
		loadCertInfos();
		return expirationDate;
	}

	public Date getStartDate() throws Exception{
		loadCertInfos();
		return startDate;
	}

	public String getCommonName() throws Exception{
		loadCertInfos();
		return commonName;
	}

	public String getCPFCNPJ() throws Exception{
		loadCertInfos();
		return cpfCnpj;
	}

	public String getNome() throws Exception{
		loadCertInfos();
		return nome;
	}

	public String getLocality() throws Exception{
		loadCertInfos();
		return locality;
	}

	public String getProvince() throws Exception{
		loadCertInfos();
		return province;
	}

	public String getCountry() throws Exception{
		loadCertInfos();
		return country;
	}

	/**
	 * Resetting startDate makes the next loadCertInfos parse the certificate again; the name
	 * fields are left as they are.
	 */
	private void clearCache(){
		expirationDate = null;
		startDate = null;
		country = null;
		province = null;
		locality = null;
	}

	/**
	 * Reads the CN from the DER-encoded subject; an IOException is rethrown unchanged.
	 */
	public static String getCN(X509Certificate certificate) throws Exception{
		try {
			return new X500Name(certificate.getSubjectX500Principal().getEncoded()).getCommonName();
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Runs only while startDate is null; if no certificate is loaded, it loads one for this call
	 * and releases it in the finally block.
	 */
	protected void loadCertInfos() throws Exception{
		if (startDate==null){
			// This local flag, not the field, records whether this call opened the keystore
			// itself.
			boolean standalone = false;
			synchronized (syncObject) {
				if (certificate==null) {
					standalone = true;
					// initSecurity calls loadCertInfos again once the certificate is set; the
					// monitor is reentrant, so that inner call fills the fields first, and this
					// call then parses them a second time.
					initSecurity(false);
				}
				try {
					expirationDate = certificate.getNotAfter();
					startDate = certificate.getNotBefore();

					keyUsages = certificate.getKeyUsage();
					extendedKeyUsages = certificate.getExtendedKeyUsage();

					String subjectDn = certificate.getSubjectDN().getName();
					// matches() needs the whole DN to fit: it must begin with "CN=" and contain no
					// ",OU=" anywhere. "CN=A,OU=B" fails, so the whole DN becomes the common name.
					if (subjectDn.matches("^CN=(((?!,OU=).)+)")){
						LdapName ldapName = new LdapName(subjectDn);
						List<Rdn> rdns = ldapName.getRdns();
						// Later RDNs of the same type overwrite earlier ones, and both "S" and
						// "ST" fill the province.
						for (int i = 0; i < rdns.size(); i++){
							String valueType = rdns.get(i).getType();
							if (valueType.equals("CN"))
								commonName = (String)rdns.get(i).getValue();
							if (valueType.equals("L"))
								locality = (String)rdns.get(i).getValue();
							if (valueType.equals("S") || valueType.equals("ST"))
								province = (String)rdns.get(i).getValue();
							if (valueType.equals("C"))
								country = (String)rdns.get(i).getValue();
							if (valueType.equals("O"))
								organization = (String)rdns.get(i).getValue();
						}
					}
					else {
						// A DN that does not fit the pattern is kept whole as the common name, and
						// locality, province, country and organization keep their earlier values.
						commonName = subjectDn;
					}

					// Example: "JOAO SILVA:12345678901" gives nome "JOAO SILVA" and cpfCnpj
					// "12345678901"; with no colon, or a colon at position 0, both are null.
					int idx = commonName.indexOf(":");
					if (idx>0){
						cpfCnpj = commonName.substring(idx+1);
						nome = commonName.substring(0, idx);
					}
					else {
						cpfCnpj = null;
						nome = null;
					}
				}
				finally {
					// finalizeSecurity clears the dates and location fields through clearCache, so
					// they are saved in locals and written back to keep the cache after the
					// keystore is released.
					if (standalone) {
						Date exp = expirationDate, start = startDate;
						String ctry = country, prov = province, loc = locality;
						finalizeSecurity();
						expirationDate = exp; startDate = start;
						country = ctry; province = prov; locality = loc;
					}
				}
			}
		}
	}

	/**
	 * Called on every initSecurity; the returned store must already be loaded, because aliases and
	 * entries are read from it at once.
	 */
	protected abstract KeyStore createKeyStore() throws Exception;

	/**
	 * The steps run in order: keystore, then alias (getCertificateAlias reads the keyStore field),
	 * then private key, trust managers, key manager and TLS context.
	 */
	private void initSecurity(boolean openTrustore) throws Exception {
		keyStore = createKeyStore();
		KeyStore trustStore = null;
		String alias = getCertificateAlias();
		KeyStore.PrivateKeyEntry pkEntry;
		// The default getCertificateAlias throws instead of returning null, so this branch is
		// reached only through an override; it leaves no key, certificate or socket factory.
		if (alias == null) {
			privateKey = null;
			pkEntry = null;
		}
		else {
			// The entry is opened with the certificate password; a missing alias ends with an
			// L2Exception.
			pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(getCertificatePassword().toCharArray()));
			if (pkEntry == null)
				throw new L2Exception("O certificado com o nome '" + alias + "' não foi encontrado encontrado.");
			privateKey = pkEntry.getPrivateKey();
		}

		if (pkEntry != null) {
			certificate = (X509Certificate) pkEntry.getCertificate();

			TrustManager[] trustManagers = null;

			if (openTrustore && trustStoreFileName!=null) {
				InputStream trustStoreStream = new URL(trustStoreFileName.indexOf("://") == -1 ? "file:///" + trustStoreFileName : trustStoreFileName).openStream();
				trustStore = KeyStore.getInstance("JKS");
				try {
					trustStore.load(trustStoreStream, trustStorePassword == null ? null : trustStorePassword.toCharArray());
				}
				finally {
					trustStoreStream.close();
				}
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(trustStore);
				trustManagers = trustManagerFactory.getTrustManagers();
			}
			else {
				// Initialising with a null keystore makes the factory use the JVM default trust
				// anchors.
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				trustManagers = trustManagerFactory.getTrustManagers();
			}

			// The single key manager is built from the chosen alias, its key and the keystore
			// chain for that alias, and it is handed to the TLS context.
			KeyManager keyManager = new KeyManager(trustStore, certificate, alias, privateKey, keyStore.getCertificateChain(alias));
			X509KeyManager[] keyManagers = new X509KeyManager[]{keyManager};

			// A null SecureRandom makes the context use its default source; postSOAP uses the
			// resulting socket factory.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, trustManagers, null);
			sslSocketFactory = context.getSocketFactory();
		}

		// Fills the cached subject fields while the certificate is available.
		if (certificate!=null)
			loadCertInfos();
	}

	/**
	 * The trust store name and password are kept, so the next initSecurity rebuilds with the same
	 * trust settings.
	 */
	protected void finalizeSecurity(){
		certificate = null;
		privateKey = null;
		sslSocketFactory = null;
		keyStore = null;
		keyManagerFactory = null;
		clearCache();
	}

	/**
	 * Signs the text's bytes in the platform default charset with SHA1withRSA, loading the key
	 * first if it is absent.
	 */
	public byte[] signText(String plainText) throws Exception{
		byte[] signedBytes;
		synchronized (syncObject) {
			if (privateKey==null)
				initSecurity(false);

			try {
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(privateKey);
				signer.update(plainText.getBytes());
				signedBytes = signer.sign();
			}
			finally {
				// Reads the standalone field, so a standalone instance drops its key after every
				// signature.
				if (standalone)
					finalizeSecurity();
			}
		}
		return signedBytes;
	}

	/**
	 * The encoder breaks its output into lines of 76 characters; removing CR and LF leaves one
	 * unbroken Base64 string.
	 */
	public String signTextBase64(String plainText) throws Exception {
		byte[] signature = signText(plainText);
		String out = new String(new BASE64Encoder().encode(signature));
		out = out.replaceAll("\n", "").replaceAll("\r", "");
		return out;
	}

	/**
	 * Does not load the key itself, so privateKey and certificate must already be set, as signXML
	 * ensures. A tag "lote/item" signs only "item" elements whose parent is named "lote" (case
	 * ignored); segments after the second are dropped.
	 */
	public void signDocument(Document document, String tag, boolean includeSignatureID) throws Exception{
		String parentNodeName = null;

		if (tag.contains("/")){
			String[] partes = tag.split("/");
			parentNodeName = partes[0];
			tag = partes[1];
		}

		// Done once, before any element is signed, so every digest covers the document in the same
		// stripped form.
		DomUtil.removeEmptyTextRecursive(document );
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());
		KeyInfoFactory kif = fac.getKeyInfoFactory();

		List<Transform> transformList = new ArrayList<Transform>();
		TransformParameterSpec tps = null;

		// The enveloped transform comes first, so the digest leaves out the Signature element,
		// which is placed inside the signed content.
		Transform envelopedTransform = fac.newTransform(Transform.ENVELOPED,(TransformParameterSpec)tps);
		Transform c14NTransform = fac.newTransform(TRANSFORM_XMLC14N_20010315,(TransformParameterSpec)tps);

		transformList.add(envelopedTransform);
		transformList.add(c14NTransform);
		// KeyInfo carries only the signing certificate, not the rest of its chain.
		List<X509Certificate> x509Content = new ArrayList<X509Certificate>();
		x509Content.add(certificate);
		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		NodeList elements = null;
		elements = document.getElementsByTagName(tag);

		for (int i = 0; i < elements.getLength(); i++) {
			Element el = (Element)elements.item(i);
			if (parentNodeName!=null && !parentNodeName.equalsIgnoreCase(el.getParentNode().getNodeName()))
				continue;
			// The root element has no element parent, so its signature goes inside it; any other
			// element gets its signature appended to its parent, after the element.
			boolean insideElement =  el.isSameNode(document.getDocumentElement()) ;
			// "Id" is preferred when present; declaring it as an ID lets the "#id" reference
			// resolve, and a failure to declare it is ignored.
			String idAttName = el.hasAttribute("Id") ? "Id" : "id";
			String id = el.getAttribute(idAttName);
			if (!id.equals("")){
				try{el.setIdAttribute(idAttName, true);}catch(Exception e){}
			}

			// An element without an id is referenced by "", which is the whole document.
			Reference ref = fac.newReference(id.equals("") ? "" : "#" + id, 
					fac.newDigestMethod(DigestMethod.SHA1, null), 
					transformList, 
					null, 
					null);

			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
					CanonicalizationMethod.INCLUSIVE,
					(C14NMethodParameterSpec)null), fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
					Collections.singletonList(ref));

			// Example: tag "item" with id "42" gives signature Id "ass_item_42"; an empty id gives
			// "ass_item_".
			XMLSignature signature = fac.newXMLSignature(si, ki, null, includeSignatureID ? "ass_" + tag + "_" + id : null, null);
			DOMSignContext dsc = new DOMSignContext(privateKey, insideElement ? el : el.getParentNode());
			signature.sign(dsc);
		}
	}

	/**
	 * Keeps the Id attribute on each Signature element.
	 */
	public String signXML(String xml, String encoding, String tag) throws Exception{
		return signXML(xml, encoding, tag, true);
	}

	/**
	 * Writes the document with no XML declaration and no indentation, then decodes the bytes with
	 * the same encoding.
	 */
	public String docToXml(Document doc, String encoding) throws TransformerException{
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
	 * The parser is namespace-aware because the XML signature DOM API works on namespace-aware
	 * documents. External general and parameter entities are switched off.
	 */
	public String signXML(String xml, String encoding, String tag, boolean includeSignatureID) throws Exception{
		String xmlOut;
		synchronized (syncObject) {
			if (privateKey==null)
				initSecurity(false);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new BufferedInputStream(new ByteArrayInputStream(xml.getBytes(encoding))));
				signDocument(doc, tag, includeSignatureID);
				DOMSource domSource = new DOMSource(doc);
				ByteArrayOutputStream writer = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(writer);
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.transform(domSource, result);

				// The output is serialized the same way as docToXml.
				xmlOut = writer.toString(encoding);
			}
			finally {
				if (standalone)
					finalizeSecurity();
			}
		}		
		return xmlOut;
	}

	/**
	 * No SOAPAction, and a null result name, so the reply is the first element inside the response
	 * Body.
	 */
	public String postSOAP12(String target, String envelope, String encoding,String resultNodeName) throws Exception {
		return postSOAP(target, envelope, encoding, resultNodeName, SOAP_1_2, null);
	}

	/**
	 * Opens the trust store (initSecurity(true)) whenever the key or the socket factory is
	 * missing, then posts the envelope and returns part of the reply as text.
	 */
	protected String postSOAP(String target, String envelope, String encoding,String resultNodeName, String soapVersion, String soapAction) throws Exception {
		synchronized (syncObject) {
			if (privateKey==null || sslSocketFactory==null)
				initSecurity(true);
			try {
				// This is a JVM-wide system property, so it applies to every connection in the
				// process, not only this one.
				System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
				java.net.URL url = new java.net.URL(target);

				byte[] signedXML = envelope.getBytes(encoding);

				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				// Only HTTPS connections get the client-certificate socket factory; plain HTTP
				// goes out without it.
				if (connection instanceof HttpsURLConnection){
					if (sslSocketFactory!=null) {
						((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
					}
				}

				// SOAP 1.1 sends text/xml with a SOAPAction header. The other branch always
				// declares charset utf-8, whatever encoding produced the bytes.
				if (soapVersion.equals(SOAP_1_1)){
					connection.setRequestProperty("Content-Type", "text/xml");
					connection.setRequestProperty("SOAPAction", soapAction);
					connection.setRequestProperty("Content-Length", Integer.toString(signedXML.length));
				}
				else {
					connection.setRequestProperty("Content-Length", Integer.toString(signedXML.length));
					connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
				}

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);


				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				writer.write(signedXML, 0, signedXML.length);

				writer.flush();
				writer.close();

				// These throws come before the inner try, so the catch below never turns them into
				// returned text.
				if ((connection.getResponseCode()) >= 400){
					if ((connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) ||  (connection.getResponseCode() == HttpURLConnection.HTTP_GONE)){
						throw new FileNotFoundException(url.toString());
					}
					else {
						throw new IOException("O servidor retornou o HTTP response code: '" + connection.getResponseCode() + "' ('" + connection.getResponseMessage() + "') para a URL: '" + url.toString() + "'.");
					}
				}

				String docXML = null;
				try{
					// This parser is not namespace-aware, so tag names keep their prefix and xmlns
					// declarations are plain attributes.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// Falls back to the caller's encoding when the response does not name a usable
					// charset.
					String charset = getCharset(connection, encoding);

					docXML = StrUtils.getString(connection.getInputStream(), charset);

					Document doc = builder.parse(new InputSource(new StringReader(docXML)));

					Node resultNode = null;

					// The prefix comes from the root tag: "soap:Envelope" gives "soap:", so
					// "soap:Body" is searched. Root attributes that the first child element lacks
					// are copied onto it, so the extracted fragment keeps the envelope's namespace
					// declarations.
					if (resultNodeName == null) {
						String nsPrefix = "";
						String tagName = doc.getDocumentElement().getTagName();
						if (tagName.indexOf(":")>0)
							nsPrefix = tagName.substring(0, tagName.indexOf(":")+1);
						NodeList nodes = doc.getElementsByTagName(nsPrefix + "Body");
						if (nodes.getLength()>0){
							NodeList childs = nodes.item(0).getChildNodes();
							for (int i = 0; i < childs.getLength(); i++){
								resultNode = childs.item(i);
								if (resultNode instanceof Element){
									NamedNodeMap atts = doc.getDocumentElement().getAttributes();
									Element resultElement = (Element)resultNode;
									for (int j = 0; j < atts.getLength(); j++){
										String attName = atts.item(j).getNodeName();
										if (!resultElement.hasAttribute(attName)){
											String attValue = atts.item(j).getNodeValue();
											resultElement.setAttribute(attName, attValue);
										}
									}
									break;
								}
							}
						}
						else {
							// A reply without a Body is returned whole.
							resultNode = doc.getDocumentElement();
						}
					}
					else {
						// With a name given, the first matching element in document order is
						// returned, without copying attributes.
						NodeList nodes = doc.getElementsByTagName(resultNodeName);
						if (nodes.getLength()>0){
							resultNode = nodes.item(0);
						}
					}

					if (resultNode!=null){

						Source source = new DOMSource(resultNode);
						StringWriter stringWriter = new StringWriter();
						Result result = new StreamResult(stringWriter);

						TransformerFactory transformerFactory = TransformerFactory.newInstance();
						Transformer transformer = transformerFactory.newTransformer();

						// The default identity transformer is used, so the returned fragment
						// starts with an XML declaration.
						transformer.transform(source, result);

						return stringWriter.getBuffer().toString();
					}
					else{
						// A missing result is reported as the returned string, not as an
						// exception.
						return "A tag de resposta '" + resultNodeName + "' não foi encontrada!";
					}
				}
				catch (Exception e){
					// The error stream text wins if there is one. Otherwise a raw reply under 1024
					// characters is returned, so a 300-character non-XML body comes back
					// unchanged, and a longer reply gives only the exception message.
					InputStream eStream = connection.getErrorStream();
					if (eStream == null){
						if (docXML!=null && docXML.length()<1024)
							return docXML;
						else
							return e.getMessage();
					}
					else {
						return getString(connection.getErrorStream());
					}
				}
			}
			finally {
				// Runs after every return and throw in the block above.
				if (standalone)
					finalizeSecurity();
			}
		}
	}

	/**
	 * Example: "text/xml; charset=ISO-8859-1" gives "ISO-8859-1", while "charset=utf-8; action=x"
	 * gives "utf-8; action=x", which is not supported, so the default is used.
	 */
	private String getCharset(HttpURLConnection connection, String charsetDef){
		try{
			String contentType = connection.getHeaderField("Content-Type");
			if (StrUtils.isNullOrEmpty(contentType) || !contentType.contains("charset="))
				return charsetDef;

			int idx = contentType.indexOf("charset=");
			String charsetName = contentType.substring(idx+8).trim();
			if (!Charset.isSupported(charsetName))
				return charsetDef;

			return charsetName;
		}
		catch (Exception e) {
			return charsetDef;
		}
	}

	/**
	 * Builds a multipart/form-data body by hand, sends it without the client-certificate socket
	 * factory, and returns the reply text. values must not be null; files may be.
	 */
	public String postData(String url, Map<String, String> header, Map<String, String> values, Map<String, Object> files, String charset) throws Exception {
		// The boundary is the current time in hex plus a fixed suffix.
		String boundary = Long.toHexString(System.currentTimeMillis()) + "---*-*----";
		String CRLF = "\r\n"; // Line separator required by multipart/form-data.

		URL urlO = new URL(url);

		URLConnection connection = urlO.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		OutputStream output = connection.getOutputStream();

		PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset));

		// Each plain value becomes one text part with the given charset.
		for (String paraName : values.keySet()){
			String paraValue = values.get(paraName);
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + paraName + "\"").append(CRLF);
			writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
			writer.append(CRLF).append(paraValue).append(CRLF).flush();
		}

		// Each file is first sent as a text part named after the file.
		if (files != null)
		for (String fileName : files.keySet()){
			String paraValue = getFileContent(files.get(fileName));
			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"").append(CRLF);
			writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
			writer.append(CRLF).append(paraValue).append(CRLF).flush();
		}

		// Each file is then sent a second time as a part named "binaryFile"; only String contents
		// are written into it.
		if (files != null) {
			for (String fileName : files.keySet()) {
				Object paraValue = files.get(fileName);
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + fileName + "\"").append(CRLF);
				writer.append("Content-Type: */*").append(CRLF);
				writer.append("Content-Transfer-Encoding: binary").append(CRLF);
				writer.append(CRLF).flush();
				if (paraValue instanceof String)
					writer.append(((String) paraValue));
				output.flush();
				writer.append(CRLF).flush();
			}
		}

		// End of multipart/form-data.
		writer.append("--" + boundary + "--").append(CRLF).close();


		// Closing the writer above finishes the body; the cast assumes an http or https URL.
		HttpURLConnection httpConn = (HttpURLConnection) connection;
		int responseCode = httpConn.getResponseCode();
		if (responseCode >= 400) {
			if ((responseCode == HttpURLConnection.HTTP_NOT_FOUND) || (responseCode == HttpURLConnection.HTTP_GONE)) {
				throw new FileNotFoundException(url.toString());
			}
			else {
				throw new IOException("O servidor retornou o HTTP response code: '" + responseCode + "' ('" + httpConn.getResponseMessage()
				+ "') para a URL: '" + url + "'.");
			}
		}
		
		String docXML = null;
		docXML = StrUtils.getString(connection.getInputStream());
		return docXML;
	}


	/**
	 * Strings are returned as they are; any other object yields null.
	 */
	private String getFileContent(Object fileO){
		if (fileO instanceof String){
			String fileText = (String) fileO;
			return fileText;
		}
		else{
			boolean isStream = fileO instanceof InputStream;
			// TODO processar o stream.
			return null;
		}
	}


	/**
	 * A null template makes getSoapEnvelop choose one of the built-in envelopes.
	 */
	public String callService(String endPoint, String header, String body, String encoding, String SOAPVersion, String SOAPAction) throws Exception{
		return callService(endPoint, null, header, body, encoding, SOAPVersion, SOAPAction);
	}

	/**
	 * A null result name makes postSOAP return the first element inside the reply Body.
	 */
	public String callService(String endPoint, String soapEnvelop, String header, String body, String encoding, String SOAPVersion, String SOAPAction) throws Exception{
		return postSOAP(endPoint, getSoapEnvelop(soapEnvelop, header, body), encoding, null, SOAPVersion, SOAPAction);
	}

	/**
	 * Checks the validity dates against the current time; an expired or not-yet-valid certificate
	 * gives false instead of an exception.
	 */
	public Boolean isValid() throws Exception{
		if (certificate == null)
			initSecurity(false);
		try{
			certificate.checkValidity();
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (standalone)
				finalizeSecurity();
		}
	}

	/**
	 * Calls initSecurity every time, so the keystore is reopened on each call.
	 */
	public String getSubject() throws Exception{
		initSecurity(false);
		try {
			return certificate.getSubjectDN().getName();
		}
		finally {
			if (standalone)
				finalizeSecurity();
		}
	}

	public void setStandalone(boolean value) {
		standalone = value;
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void doLog(String txt) {}

	/**
	 * Returns the first alias that holds a key entry, in the keystore's own order, and throws if
	 * there is none; keyStore must already be set.
	 */
	protected String getCertificateAlias() throws Exception {
		try {
			for (Enumeration<String> aliasesEnum = keyStore.aliases(); aliasesEnum.hasMoreElements();) {
				String alias = aliasesEnum.nextElement();
				if (keyStore.isKeyEntry(alias))
					return alias;
			}
		}
		catch (KeyStoreException e) {
			throw new Exception(e);
		}
		throw new Exception("Não existem certificados com a chave privada associada na keystore");
	}

	protected String getCertificatePassword() {
		return certificatePassword;
	}

	/**
	 * Returns a new empty list on every call unless a subclass overrides it.
	 */
	public List<String> getCertificados(){
		return new ArrayList<String>();
	}

	/**
	 * Dropping the loaded state makes the next postSOAP rebuild its TLS context with the new trust
	 * store.
	 */
	public void setTrustStore(String trustStoreFileName, String trustStorePass) {
		this.trustStoreFileName = trustStoreFileName;
		this.trustStorePassword = trustStorePass;
		finalizeSecurity();
	}

	public String getSoapHeader() {
		return null;
	}

}
