package br.com.dorrenex.api.utils.v1;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Checks licenses against a signed XML file. The XML is cached in licDoc after its signature
 * verifies once.
 */
public class Authorization {

	public static boolean DEBUG = false;
	/**
	 * Base64 X.509-encoded RSA public key. The certificate embedded in the license must carry this
	 * same key.
	 */
	private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";
	private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";
	/**
	 * Holds XML whose signature has already passed. Null forces a re-read and re-verification on
	 * the next check.
	 */
	private static String licDoc = null;
	private static String customLicFile;

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada, lançando
	 * exceção caso uma licença válida não esteja disponível.
	 * 
	 * @param appName
	 *            Nome do aplicativo (ex: enjoy)
	 * @param compilation
	 *            Data da compilação ou versão da API (ex: 2014-05-01)
	 * @throws L2LicenseException
	 */
	public static final void checkAuth(String appName, String compilation) throws L2LicenseException {
		checkAuth(appName, DateUtils.toDate(compilation, "yyyy-MM-dd"));
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada, lançando
	 * exceção caso uma licença válida não esteja disponível.
	 * 
	 * @param appName
	 *            Nome do aplicativo (ex: enjoy)
	 * @param compilation
	 *            Data da compilação
	 * @throws L2LicenseException
	 */
	public static final void checkAuth(String appName, Date compilation) throws L2LicenseException {
		if (!hasAuth(appName, compilation)) {
			throw new L2LicenseException(appName);
		}
	}

	/**
	 * Como checkAuth(String, Date).
	 */
	public static final void checkAuthB(String appName, Date compilation) throws L2LicenseException {
		if (!hasAuth(appName, compilation)) {
			throw new L2LicenseException(appName);
		}
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada, lançando
	 * exceção caso uma licença válida não esteja disponível.
	 * 
	 * @param appName
	 *            Nome do aplicativo (ex: enjoy)
	 * @param subApp
	 *            Subaplicativo
	 * @param compilation
	 *            Data da compilação (ex: 2014-05-01)
	 * @throws L2LicenseException
	 */
	public static final void checkAuth(String appName, String subApp, String compilation, String modTitle)
			throws L2LicenseException {

		// The specific "app:sub" resource is tried first, then "app:*". Only a wildcard failure
		// throws, and modTitle is passed as the restriction text.
		if (!hasAuth(appName + ":" + subApp, DateUtils.toDate(compilation, "yyyy-MM-dd"))) {
			checkAuth(appName + ":*", DateUtils.toDate(compilation, "yyyy-MM-dd"), modTitle);
		}

	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada, lançando
	 * exceção caso uma licença válida não esteja disponível.
	 * 
	 * @param appName
	 *            Nome do aplicativo (ex: enjoy)
	 * @param compilation
	 *            Data da compilação ou versão da API (ex: 2014-05-01)
	 * @param restricoes
	 *            Texto com restrições
	 * @throws L2LicenseException
	 */
	public static final void checkAuth(String appName, String compilation, String restricoes) throws L2LicenseException {
		if (!hasAuth(appName, DateUtils.toDate(compilation, "yyyy-MM-dd"))) {
			throw new L2LicenseException(appName, restricoes);
		}
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada, lançando
	 * exceção caso uma licença válida não esteja disponível.
	 * 
	 * @param appName
	 *            Nome do aplicativo (ex: enjoy)
	 * @param compilation
	 *            Data da compilação
	 * @param restricoes
	 *            Texto com restrições
	 * @throws L2LicenseException
	 */
	public static final void checkAuth(String appName, Date compilation, String restricoes) throws L2LicenseException {
		if (!hasAuth(appName, compilation)) {
			throw new L2LicenseException(appName, restricoes);
		}
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada.
	 * 
	 * @param appName
	 *            Nome do aplicativo
	 * @param subapp
	 *            Subaplicativo
	 * @param compilation
	 *            Data da compilação (ex: 2014-05-01)
	 * @return Resultado da verificação
	 */
	public static final boolean hasAuth(String appName, String subapp, String compilation) {

		// Either the sub-application entry or the "app:*" wildcard entry grants access.
		if (hasAuth(appName + ":" + subapp, DateUtils.toDate(compilation, "yyyy-MM-dd")) || hasAuth(appName + ":*", DateUtils.toDate(compilation, "yyyy-MM-dd"))) {
			return true;
		}
		return false;
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada.
	 * 
	 * @param appName
	 *            Nome do aplicativo
	 * @param compilation
	 *            Data da compilação (ex: 2014-05-01)
	 * @return Resultado da verificação
	 */
	public static final boolean hasAuth(String appName, String compilation) {
		if (hasAuth(appName, DateUtils.toDate(compilation, "yyyy-MM-dd"))) {
			return true;
		}
		System.out.println("L2S: Licença inválida para '" + appName + "' compilada em " + compilation);
		return false;
	}

	/**
	 * Verifica se a versão atual do recurso é devidamente licenciada.
	 * 
	 * @param appName
	 *            Nome do aplicativo
	 * @param compilation
	 *            Data da compilação
	 * @return Resultado da verificação
	 */
	public static final boolean hasAuth(String appName, Date compilation) {

		// Passes only when the expiration is strictly after the compilation date, so an expiration
		// of 2014-05-01 rejects a build dated 2014-05-01.
		Date expiration = getExpirationDate(appName);
		if (expiration == null) {
			System.out.println("L2S: Licença inválida.");
			// Both failing paths clear the cache, so the next call re-reads the file.
			limparLicCache();
			return false;
		} else if (expiration.after(compilation)) {
			return true;
		}
		System.out.println("L2S: Licença expirada");
		limparLicCache();
		return false;
	}

	private static void limparLicCache() {
		licDoc = null;
	}

	private static Date getExpirationDate(String appName) {
		if (hasValidLicenseFile()) {
			// Returns "" when no licenca matches and null on error. A null reaches toDate, which
			// returns null.
			String expDate = readResourceValue(appName, "data-expiracao");
			if (!"".equals(expDate)) {
				return DateUtils.toDate(expDate, "yyyy-MM-dd");
			}
		}
		return null;
	}

	private static String readResourceValue(final String appName, String prop) {
		try {
			XPath path = XPathFactory.newInstance().newXPath();
			// O nome do recurso é passado como variável XPath, e não concatenado na expressão
			path.setXPathVariableResolver(new XPathVariableResolver() {
				public Object resolveVariable(QName variableName) {
					// Only $recurso is bound. Other variable names resolve to null.
					return "recurso".equals(variableName.getLocalPart()) ? appName : null;
				}
			});
			// prop is concatenated into the expression. Callers here pass only "data-expiracao".
			String search = "/certificado/autorizacao/licencas/licenca[@recurso=$recurso]/" + prop;
			XPathExpression expression = path.compile(search);
			InputSource is = new InputSource(new StringReader(licDoc));
			String value = expression.evaluate(is);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	private static boolean hasValidLicenseFile() {
		
		// Once verified, the file is not read again until limparLicCache runs.
		if (licDoc != null) {
			return true;
		}
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);
		if (licFile.exists()) {
			String xmlContent = loadFromFile(licFilePath);
			if (xmlContent == null) {
				System.out.println("L2S: Falha ao ler o conteúdo do arquivo: " + licFilePath);
			}
			// Content is cached only after signature validation passes.
			if (xmlContent != null && validateAuthFile(xmlContent)) {
				licDoc = xmlContent;
				return true;
			}
		}
		else {
			System.out.println("L2S: Licença inexistente: " + licFilePath);
		}
		return false;
	}

	/**
	 * Configura um arquivo de licença personalizado.
	 * @param value Caminho para o arquivo de licença.
	 */
	public static void setLicenseFile(String value) {
		Authorization.customLicFile = value;
	}

	private static String getLicenseFile() {
		String licFilePath;

		// By default the file sits beside the jar or classes directory. When it is absent there,
		// the temp cache written by loadFromServer is used instead.
		if (customLicFile == null) {
			licFilePath = getExecutionPath() + File.separator + LICENSE_FILE_NAME;
			File licFile = new File(licFilePath);
			if (!licFile.exists()) {
				licFilePath = getLicCacheFilePath();
			}
			System.out.println("L2S: Licença em: " + licFilePath);
		}
		else {
			System.out.println("L2S: Liçenca personalizada em: " + customLicFile);
			licFilePath = customLicFile;
		}
		
		return licFilePath;
	}

	/**
	 * Obtém o certificado de licença (serializado em XML)
	 * @return Certificado de Licença (serializado em XML) ou uma String vazia
	 */
	public static String getAppletLicense() {
		// This bypasses licDoc and always re-reads and re-verifies the file. It returns "" on any
		// failure.
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);
		if (licFile.exists()) {
			String xmlContent = loadFromFile(licFilePath);
			if (xmlContent != null && validateAuthFile(xmlContent)) {
				return xmlContent;
			}
		}
		return "";
	}
	
	private static String getExecutionPath() {

		// Cutting at the last '/' turns "/opt/app/lib/x.jar" into "/opt/app/lib". For a classes
		// directory it turns "/opt/app/classes/" into "/opt/app/classes".
		String absolutePath = Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));

		// URL paths escape characters such as spaces ("%20"), so decoding restores a usable file
		// path.
		if (absolutePath.contains("%")) {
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
			// Namespace awareness is required for the namespace lookup of the Signature element.
			factory.setNamespaceAware(true);
			// Rejeita DOCTYPE para impedir entidades externas
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = null;

			builder = factory.newDocumentBuilder();

			// Uses the platform charset, the same one FileReader used to read the file.
			Document document = builder.parse(new ByteArrayInputStream(xmlContent.getBytes()));

			Node certNode = document.getElementsByTagName("X509Certificate").item(0);
			String certTextData = certNode.getTextContent();

			byte[] certData = Base64.decode(certTextData);

			CertificateFactory x509factory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) x509factory.generateCertificate(new ByteArrayInputStream(certData));

			PublicKey publicKey = getPublicKey();
			NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// The certificate must carry the built-in key. The signature is then checked with the
			// built-in key, not the certificate's.
			if (publicKey != null && cert.getPublicKey().equals(publicKey) && signatures.getLength() > 0) {
				DOMValidateContext valContext = new DOMValidateContext(publicKey, signatures.item(0));
				// Turns on the JDK's secure validation mode, which restricts the algorithms and
				// transforms a signature may use.
				valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
				XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
				XMLSignature signature = sigFactory.unmarshalXMLSignature(valContext);
				if (signature.validate(valContext)) {
					return true;
				}
			}
			System.out.println("Falha na verificação da assinatura do arquivo.");
		} catch (MarshalException e) {
			e.printStackTrace();
		} catch (XMLSignatureException e) {
			e.printStackTrace();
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

	/**
	 * A decoding failure returns null, which makes validateAuthFile fail. Missing RSA support is
	 * raised as an unchecked error.
	 */
	private static PublicKey getPublicKey() {
		try {
			byte[] decodedKey = Base64.decode(PUBLICKEY);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null on a read failure. Every line, including the last, is ended with the platform
	 * line separator.
	 */
	private static String loadFromFile(String file) {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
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

	/**
	 * Carrega a licença de um endereço na Web.
	 * @param url Endereço base do servidor de licenças
	 */
	public static void loadFromServer(String url) {

		System.out.println("L2S: Obtendo licença de uso do servidor: " + url);
		// The server response is preferred. On network failure, the temp file from an earlier
		// download is used.
		String cacheFile = getLicCacheFilePath();
		String xmlContent = null;

		try {

			FileOutputStream foCache;
			try {
				xmlContent = readUrl(url + (url.endsWith("/") ? "" : "/") + "l2s-auth.jsp");
			} catch (Exception e) {
				System.out.println("L2S: Falha ao obter licença do servidor.");
				e.printStackTrace();
			}

			if (xmlContent == null) {
				File fCache = new File(cacheFile);
				if (fCache.exists()) {
					xmlContent = StrUtils.getString(new FileInputStream(fCache));
					// Null marks the content as coming from the cache, so it is not written back.
					cacheFile = null;
				}
			}

			// Only signature-valid content goes to licDoc and to disk. A failed cache write is
			// ignored.
			if (xmlContent != null && validateAuthFile(xmlContent)) {
				licDoc = xmlContent;
				if (cacheFile != null) {
					try {
						foCache = new FileOutputStream(cacheFile);
						foCache.write(xmlContent.getBytes());
						foCache.close();
						System.out.println("L2S: Licença armazenada no cache.");
					} catch (Exception e) {
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String getLicCacheFilePath() {
		String dir = System.getProperty("java.io.tmpdir");
		// For example, "/tmp" gives "/tmp/l2s-licence-tmp.xml". A separator is added only when
		// tmpdir lacks a trailing one.
		return dir + (dir.endsWith("\\") || dir.endsWith("/") ? "" : File.separator) + "l2s-licence-" + "tmp" + ".xml";
	}

	private static String readUrl(String urlString) throws MalformedURLException, IOException {
		BufferedInputStream in = null;
		StringBuffer sb = new StringBuffer();

		try {
			in = new BufferedInputStream(new URL(urlString).openStream());

			byte[] data = new byte[1024];
			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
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
