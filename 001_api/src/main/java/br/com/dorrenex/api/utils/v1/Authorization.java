/*
 * Decides whether a named resource is licensed by reading a signed XML license, verifying it
 * against an embedded RSA public key, and comparing the resource's expiration date with a given
 * version date. The license text is cached in the static licDoc once it validates, and every later
 * check reuses it. It comes from the setLicenseFile path, from a file beside the code's location,
 * or from loadFromServer. setLicenseFile only has an effect before the first successful load,
 * while loadFromServer overwrites licDoc whenever the fetched text validates. The checkAuth
 * variants throw L2LicenseException where hasAuth returns false; the sub-resource forms try
 * "resource:sub" and then "resource:*".
 */
package br.com.dorrenex.api.utils.v1;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sun.misc.BASE64Decoder;

public class Authorization {

	/**
	 * Base64 of an X.509-encoded RSA public key; the key in the license's certificate must equal
	 * it.
	 */
	private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";

	private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";
	/**
	 * Null until a license validates; once set, hasValidLicenseFile skips reading and verification
	 * entirely.
	 */
	private static String licDoc =null;
	private static String customLicFile;

	public static final void checkAuth(String resourceName, String versionDate) throws L2LicenseException{
		// Version dates given as strings are parsed with the pattern yyyy-MM-dd.
		checkAuth(resourceName, DateUtils.toDate(versionDate, "yyyy-MM-dd"));

	}

	public static final void checkAuth(String resourceName, Date versionDate) throws L2LicenseException{
		if(!hasAuth(resourceName, versionDate)){
			throw new L2LicenseException(resourceName);
		}
	}
	
	public static final void checkAuth(String resourceName, String subResource, String versionDate, String restricoes) throws L2LicenseException{
		// The exact "resource:sub" entry is tried first; only if it fails does the wildcard
		// "resource:*" entry decide, and a failure there throws with restricoes.
		if(!hasAuth(resourceName + ":" + subResource, DateUtils.toDate(versionDate, "yyyy-MM-dd"))){
			checkAuth(resourceName + ":*", DateUtils.toDate(versionDate, "yyyy-MM-dd"), restricoes);
		}

	}

	public static final void checkAuth(String resourceName, String versionDate, String restricoes) throws L2LicenseException{
		if(!hasAuth(resourceName, DateUtils.toDate(versionDate, "yyyy-MM-dd"))){
			throw new L2LicenseException(resourceName, restricoes);
		}

	}

	public static final void checkAuth(String resourceName, Date versionDate, String restricoes) throws L2LicenseException{
		if(!hasAuth(resourceName, versionDate)){
			throw new L2LicenseException(resourceName, restricoes);
		}
	}

	public static final boolean hasAuth(String resourceName, String subResource, String versionDate) {
		// Either the exact sub-resource entry or the wildcard entry is enough.
		if(hasAuth(resourceName + ":" + subResource, DateUtils.toDate(versionDate, "yyyy-MM-dd")) || 
				hasAuth(resourceName + ":*", DateUtils.toDate(versionDate, "yyyy-MM-dd"))){
			return true;
		}
		return false;
	}


	public static final boolean hasAuth(String resourceName, String versionDate) {
		if(hasAuth(resourceName, DateUtils.toDate(versionDate, "yyyy-MM-dd"))){
			return true;
		}
		// Only this String overload prints the resource name and version date; the Date overload
		// prints only generic messages.
		System.out.println("Licença inválida para '" + resourceName + "' compilada em " + versionDate);
		return false;
	}

	public static final boolean hasAuth(String resourceName, Date versionDate) {
		Date expirationDate = getExpirationDate(resourceName);
		if(expirationDate==null){
			System.out.println("L2S: Licença inválida.");
			return false;		
		}


		// The check is strict: an expiration date equal to the version date is rejected.
		if(expirationDate.after(versionDate)){
			return true;
		}
		System.out.println("L2S: Licença expirada");
		return false;
	}




	private static Date getExpirationDate(String resourceName) {
		if(hasValidLicenseFile()){
			String value = readResourceValue(resourceName, "data-expiracao");
			// XPath string evaluation yields "" when no matching element exists, so a resource
			// missing from the license gives null and counts as invalid.
			if(!"".equals(value)){
				return DateUtils.toDate(value, "yyyy-MM-dd");
			}
		}
		return null;
	}

	private static String readResourceValue(final String resourceName, String itemName) {
		try {
			XPath path = XPathFactory.newInstance().newXPath();
			// the resource name is bound as an XPath variable instead of being spliced into the query
			path.setXPathVariableResolver(new XPathVariableResolver() {
				public Object resolveVariable(QName variableName) {
					// Only $recurso resolves, to the resource name; any other variable resolves to
					// null.
					return "recurso".equals(variableName.getLocalPart()) ? String.valueOf(resourceName) : null;
				}
			});

			// For example, with itemName "data-expiracao" this selects the expiration text of the
			// licenca whose recurso attribute equals the resource name.
			String search = "/certificado/autorizacao/licencas/licenca[@recurso=$recurso]/" + itemName;
			XPathExpression expression = path.compile(search);
			// licDoc is reparsed from text on every lookup.
			InputSource is = new InputSource(new StringReader(licDoc));
			String value = expression.evaluate(is);
			return value;
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean hasValidLicenseFile() {
		if(licDoc!=null){
			return true;
		}
		// Until a load succeeds, the path is recomputed and printed on every call.
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);

		if(licFile.exists()){
			String xmlContent = loadFromFile(licFilePath);
			if(xmlContent==null){
				System.out.println("Falha ao ler o conteúdo do arquivo: " + licFilePath);
			}
			// Only content that passes validateAuthFile is cached, so a file that fails is read
			// again on the next call.
			if(xmlContent!=null && validateAuthFile(xmlContent)){
				licDoc = xmlContent;
				return true;
			}
		} else{
			System.out.println("Licença inexistente: " + licFilePath);
		}
		return false;
	}

	public static void setLicenseFile(String value){
		customLicFile = value;
	}

	private static String getLicenseFile() {
		if(customLicFile==null){
			// The default location is the directory that holds the running code's jar or classes
			// folder.
			String licFilePath =getExecutionPath() + File.separator + LICENSE_FILE_NAME;
			System.out.println("Licenca em: " + licFilePath);
			return licFilePath;
		}else{
			System.out.println("Licenca personalizada em :" + customLicFile);
			return customLicFile;
		}
	}

	/**
	 * Reads and validates the file on every call without using or setting licDoc, and returns ""
	 * on any failure.
	 */
	public static String getAppletLicense(){
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);

		if(licFile.exists()){
			String xmlContent = loadFromFile(licFilePath);
			if(xmlContent!=null && validateAuthFile(xmlContent)){
				return xmlContent;
			}
		} 
		return "";
	}

	private static String getExecutionPath() {
		String absolutePath = Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Drops everything from the last "/", so "/opt/app/lib/api.jar" becomes "/opt/app/lib"; a
		// classes directory path ending in "/" loses only that slash.
		absolutePath = absolutePath.substring(0,absolutePath.lastIndexOf("/"));
		// Code-source URLs percent-encode characters such as spaces as "%20"; they are decoded so
		// that File can find the path.
		if(absolutePath.contains("%")){
			try {
				absolutePath = URLDecoder.decode(absolutePath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return absolutePath;
	}

	private static boolean validateAuthFile(String xmlContent) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset.
			Document document = builder.parse(new ByteArrayInputStream(xmlContent.getBytes()));
			// The first X509Certificate element anywhere in the document is used; its key must
			// equal the embedded key, and the signature is then validated with the embedded key.
			Node certNode = document.getElementsByTagName("X509Certificate").item(0);
			String certTextData = certNode.getTextContent();

			byte[] certData = new BASE64Decoder().decodeBuffer(certTextData);
			CertificateFactory x509factory = CertificateFactory.getInstance("X.509");

			X509Certificate cert = (X509Certificate) x509factory.generateCertificate(new ByteArrayInputStream(certData));

			PublicKey publicKey = getPublicKey();
			if(publicKey != null && cert.getPublicKey().equals(publicKey) && hasValidSignature(document, publicKey)){
				return true;
			}
			System.out.println("Falha na verificação da assinatura do arquivo.");
			return false;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return false;
	}

	private static boolean hasValidSignature(Document document, PublicKey publicKey) {
		// This namespace lookup needs the namespace-aware parsing set in validateAuthFile; only
		// the first Signature found is validated.
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0) {
			return false;
		}
		try {
			DOMValidateContext context = new DOMValidateContext(publicKey, signatures.item(0));
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			// validate checks the signature value and the digest of each reference it covers.
			return signature.validate(context);
		} catch (MarshalException e) {
			e.printStackTrace();
		} catch (XMLSignatureException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static PublicKey getPublicKey(){
		try {
			// NoSuchAlgorithmException is rethrown unchecked; the other failures return null,
			// which makes validateAuthFile reject the license.
			byte[] decodedKey = new BASE64Decoder().decodeBuffer(PUBLICKEY);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String loadFromFile(String file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			String ls = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			reader.close();
			return stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void loadFromServer(String url) {
		
		try {
			// The fixed "/l2s-auth.jsp" is appended to the base URL; content that fails validation
			// leaves licDoc unchanged, and errors are printed rather than thrown.
			String xmlContent = readUrl(url + "/l2s-auth.jsp");
			if (xmlContent!=null && validateAuthFile(xmlContent)) {
				licDoc = xmlContent;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readUrl(String urlString) throws MalformedURLException, IOException {
		BufferedInputStream in = null;
		StringBuffer sb = new StringBuffer();
		try {
			in = new BufferedInputStream(new URL(urlString).openStream());
			byte[] data = new byte[1024];
			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
				// Each chunk of up to 1024 bytes is decoded on its own with the platform default
				// charset.
				sb.append(new String(data, 0, count));
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return sb.toString();
	}




}
