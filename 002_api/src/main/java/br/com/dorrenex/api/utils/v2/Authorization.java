/*
 * Decides whether a named resource is licensed for a given build date by reading a signed XML
 * license document, verifying its XML signature against an embedded RSA public key, and comparing
 * the resource's expiration date with the build date. The document comes from the directory
 * holding this class's code source, from a temp-directory cache, from a path given to
 * setLicenseFile, or from a server through loadFromServer. Once verified, its text is kept in the
 * shared licDoc field until a failed check clears it. Resources whose expiration reads SAAS take
 * their date from a weekly SaaS license file, held per contract and token in the nested class and
 * refreshed by background downloads. Every check overload funnels into hasAuth(String, Date).
 */
package br.com.dorrenex.api.utils.v2;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Authorization {
	public static boolean DEBUG = false;
	private static final String PUBLICKEY = "MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO";
	private final static String LICENSE_FILE_NAME = "l2s-licencas.xml";
	/**
	 * Verified license XML text shared by all checks; null means not yet loaded or cleared after a
	 * failed check, which makes hasValidLicenseFile read and verify the file again.
	 */
	private static String licDoc = null;
	/**
	 * When non-null, replaces the default lookup in getLicenseFile.
	 */
	private static String customLicFile = null;

	/**
	 * versionDate must be in yyyy-MM-dd form, for example "2020-03-15".
	 */
	public static final void checkAuth(final String resource, final String versionDate) throws L2LicenseException {
		checkAuth(resource, DateUtils.toDate(versionDate, "yyyy-MM-dd"));
	}

	public static final void checkAuth(final String resource, final Date versionDate) throws L2LicenseException {
		if (!hasAuth(resource, versionDate)) {
			throw new L2LicenseException(resource);
		}
	}

	/**
	 * Tries the exact entry first, then the wildcard entry, which throws with restricoes; for
	 * example resource "nfe" and subResource "envio" check "nfe:envio" and then "nfe:*".
	 */
	public static final void checkAuth(final String resource, final String subResource, final String versionDate, final String restricoes)
			throws L2LicenseException {
		if (!hasAuth(resource + ":" + subResource, DateUtils.toDate(versionDate, "yyyy-MM-dd"))) {
			checkAuth(resource + ":*", DateUtils.toDate(versionDate, "yyyy-MM-dd"), restricoes);
		}
	}

	public static final void checkAuth(final String resource, final String versionDate, final String restricoes) throws L2LicenseException {
		if (!hasAuth(resource, DateUtils.toDate(versionDate, "yyyy-MM-dd"))) {
			throw new L2LicenseException(resource, restricoes);
		}
	}

	public static final void checkAuth(final String resource, final Date versionDate, final String restricoes) throws L2LicenseException {
		if (!hasAuth(resource, versionDate)) {
			throw new L2LicenseException(resource, restricoes);
		}
	}

	/**
	 * Same fallback as the throwing overload, but reports the outcome as a boolean instead of an
	 * exception.
	 */
	public static final boolean hasAuth(final String resource, final String subResource, final String versionDate) {
		if (hasAuth(resource + ":" + subResource, DateUtils.toDate(versionDate, "yyyy-MM-dd"))
				|| hasAuth(resource + ":*", DateUtils.toDate(versionDate, "yyyy-MM-dd"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On failure, logs the resource together with the unparsed version string.
	 */
	public static final boolean hasAuth(final String resource, final String versionDate) {
		if (hasAuth(resource, DateUtils.toDate(versionDate, "yyyy-MM-dd"))) {
			return true;
		} else {
			log("L2S: Licença inválida para '" + resource + "' compilada em " + versionDate);
		}
		return false;
	}

	/**
	 * A license is valid only when its expiration is strictly after versionDate: expiration
	 * 2021-01-01 against build 2021-01-01 fails. Both failure paths clear the cache, so the next
	 * call re-reads the license from disk and picks up a replaced file.
	 */
	public static final boolean hasAuth(final String resource, final java.util.Date versionDate) {
		Date expirationDate = getExpirationDate(resource);
		if (expirationDate == null) {
			log("L2S: Licença inválida.");
			limparLicCache();
			return false;
		} else if (expirationDate.after(versionDate)) {
			return true;
		} else {
			log("L2S: Licença expirada");
			limparLicCache();
			return false;
		}
	}

	/**
	 * Dropping the cached text forces the next check to locate, read and verify the file again.
	 */
	private static void limparLicCache() {
		licDoc = null;
	}

	/**
	 * Returns null when no verified document is available or when the resource has no
	 * data-expiracao entry, because XPath yields an empty string for a missing node. The value
	 * SAAS redirects the lookup to the weekly SaaS file.
	 */
	private static Date getExpirationDate(final String recurso) {
		if (hasValidLicenseFile()) {
			String value = readResourceValue(recurso, "data-expiracao");
			if ("SAAS".equals(value)) {
				return DateUtils.toDate(SaaSLicense.getSaaSValue(recurso, "data-expiracao"), "yyyy-MM-dd");
			} else if (!"".equals(value)) {
				return DateUtils.toDate(value, "yyyy-MM-dd");
			}
		}
		return null;
	}

	private static final String readResourceValue(final String recurso, final String itemName) {
		// Reads from licDoc, so it must be called only after hasValidLicenseFile has loaded it.
		InputSource is = new InputSource(new StringReader(licDoc));
		return readResourceValue(is, recurso, itemName);
	}

	private static final String readResourceValue(final InputSource is, final String recurso, final String itemName) {
		try {
			XPath path = XPathFactory.newInstance().newXPath();
			// For recurso "nfe" and itemName "data-expiracao" this gives
			// /certificado/autorizacao/licencas/licenca[@recurso='nfe']/data-expiracao; recurso is
			// placed between single quotes as given.
			String search = "/certificado/autorizacao/licencas/licenca[@recurso='" + recurso + "']/" + itemName;
			XPathExpression expression = path.compile(search);
			// Returns the string value of the first matching node, or an empty string when nothing
			// matches.
			String value = expression.evaluate(is);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned only when compiling or evaluating the expression throws.
		return null;
	}

	private static boolean hasValidLicenseFile() {
		if (licDoc != null) {
			return true;
		}
		// Reached only on a cache miss, so the path is resolved again on each reload.
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);
		if (licFile.exists()) {
			String xmlContent = loadFromFile(licFilePath);
			if (xmlContent == null) {
				log("L2S: Falha ao ler o conteúdo do arquivo: " + licFilePath);
			}
			// The text is cached only after its signature verifies; a file that fails leaves
			// licDoc null, so every later check repeats the read.
			if ((xmlContent != null)
					&& validateAuthFile("MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO",
							xmlContent)) {
				licDoc = xmlContent;
				return true;
			}
		} else {
			log("L2S: Licença inexistente: " + licFilePath);
		}
		return false;
	}

	/**
	 * Takes effect at the next load, because the path is consulted only while licDoc is null.
	 */
	public static void setLicenseFile(final String value) {
		customLicFile = value;
	}

	private static String getLicenseFile() {
		if (customLicFile == null) {
			// The file next to the code source wins; otherwise the temp cache path is returned
			// even if it does not exist, and the caller checks existence.
			String licFilePath = getExecutionPath() + File.separator + LICENSE_FILE_NAME;
			File licFile = new File(licFilePath);
			if (!licFile.exists()) {
				licFilePath = getLicCacheFilePath();
			}
			log("L2S: Licença em: " + licFilePath);
			return licFilePath;
		} else {
			log("L2S: Liçenca personalizada em: " + customLicFile);
			return customLicFile;
		}
	}

	private static void log(final String text) {
		System.out.println(text);
	}

	/**
	 * Unlike hasValidLicenseFile, this always re-reads and re-verifies, leaves licDoc untouched,
	 * and returns an empty string rather than null on failure.
	 */
	public static String getAppletLicense() {
		String licFilePath = getLicenseFile();
		File licFile = new File(licFilePath);
		if (licFile.exists()) {
			String xmlContent = loadFromFile(licFilePath);
			if ((xmlContent != null)
					&& validateAuthFile("MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO",
							xmlContent)) {
				return xmlContent;
			}
		}
		return "";
	}

	private static String getExecutionPath() {
		// The location is in URL form; for a jar such as "/opt/app/lib/api.jar", cutting at the
		// last slash gives "/opt/app/lib".
		String absolutePath = Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
		// Percent escapes such as %20 are decoded only when a '%' is present.
		if (absolutePath.contains("%")) {
			try {
				absolutePath = URLDecoder.decode(absolutePath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return absolutePath;
	}

	/**
	 * Rejects text under 10 characters, parses it, builds a certificate from the first
	 * X509Certificate element's Base64 text, requires that certificate's key to equal the embedded
	 * vendor key, and then validates the first XML signature. Checked parse, certificate and
	 * signature exceptions are printed and yield false.
	 */
	private static final boolean validateAuthFile(final String publicKey, final String xmlContent) {
		if ((xmlContent == null) || (xmlContent.length() < 10)) {
			return false;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the getElementsByTagNameNS lookup of the
			// signature element below.
			factory.setNamespaceAware(true);
			// Rejects DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(xmlContent.getBytes()));
			// item(0) is the first X509Certificate element in document order.
			Node certNode = document.getElementsByTagName("X509Certificate").item(0);
			String certTextData = certNode.getTextContent();
			byte[] certData = Base64.decode(certTextData);
			CertificateFactory x509factory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) x509factory.generateCertificate(new ByteArrayInputStream(certData));
			PublicKey vendorKey = getPublicKey(publicKey);
			NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			// The signature is validated with vendorKey itself; the certificate only has to carry
			// the same key, so a document signed under any other key fails here.
			if ((vendorKey != null) && cert.getPublicKey().equals(vendorKey) && (signatures.getLength() > 0)) {
				DOMValidateContext validateContext = new DOMValidateContext(vendorKey, signatures.item(0));
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);
				if (signature.validate(validateContext)) {
					return true;
				}
			}
			log("Falha na verificação da assinatura do arquivo.");
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (MarshalException e) {
			e.printStackTrace();
		} catch (XMLSignatureException e) {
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
	 * Decodes the Base64 text into X.509 SubjectPublicKeyInfo bytes for an RSA key. A missing RSA
	 * provider is rethrown unchecked, while malformed key data returns null, which makes
	 * validateAuthFile return false.
	 */
	private static PublicKey getPublicKey(final String publicKey) {
		try {
			byte[] decodedKey = Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException nsaEx) {
			throw new RuntimeException(nsaEx);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Lê um texto a partir de um arquivo
	 * 
	 * @param file
	 *            Caminho do arquivo
	 * @return Texto contido no arquivo
	 */
	private static String loadFromFile(final String file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			// readLine strips line terminators, so each line is rejoined with the platform
			// separator before the text is verified and cached.
			String ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			reader.close();
			return stringBuilder.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches l2s-auth.jsp under url, adding a slash if needed, and falls back to the temp cache
	 * file when the fetch fails. Verified content replaces licDoc, and content that fails
	 * verification leaves it unchanged. Only content fetched from the server is written back to
	 * the cache, and only after it verifies.
	 */
	public static void loadFromServer(final String url) {
		log("L2S: Obtendo licença de uso do servidor: " + url);
		String cacheFile = getLicCacheFilePath();
		try {
			String xmlContent = null;
			try {
				xmlContent = readUrl(url + (url.endsWith("/") ? "" : "/") + "l2s-auth.jsp");
			} catch (Exception e) {
				log("L2S: Falha ao obter licença do servidor.");
				e.printStackTrace();
			}
			if (xmlContent == null) {
				File fCache = new File(cacheFile);
				if (fCache.exists()) {
					xmlContent = StrUtils.getString(new FileInputStream(fCache));
					// Clearing the path marks the content as coming from the cache, so the cache
					// file is not rewritten with its own contents.
					cacheFile = null;
				}
			}
			if ((xmlContent != null)
					&& validateAuthFile("MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO",
							xmlContent)) {
				licDoc = xmlContent;
				if (cacheFile != null) {
					try {
						FileOutputStream foCache = new FileOutputStream(cacheFile);
						foCache.write(xmlContent.getBytes());
						foCache.close();
						log("L2S: Licença armazenada no cache.");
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

	/**
	 * Adds a separator only when tmpdir lacks one: "/tmp" gives "/tmp/l2s-licence-tmp.xml".
	 */
	private static String getLicCacheFilePath() {
		String dir = System.getProperty("java.io.tmpdir");
		return dir
				+ ((dir.endsWith("\\") || dir.endsWith("/")) ? "" : File.separator) + "l2s-licence-" + "tmp" + ".xml";
	}

	/**
	 * Lê o conteúdo de uma URL
	 * 
	 * @param urlString
	 *            URL
	 * @return Conteúdo lido
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private static String readUrl(final String urlString) throws MalformedURLException, IOException {
		// Reads in 1024-byte chunks and decodes each chunk with the platform default charset; the
		// stream is closed in finally even when reading fails.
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

	/**
	 * Holds verified weekly SaaS license bytes per contract and token, keyed
	 * "contrato/tokenAcesso", and schedules downloads of the following week's file.
	 */
	private static class SaaSLicense {
		private static Date saasProximaConsulta = null;
		/**
		 * Bytes are kept as ByteArrayInputStream so one parsed copy can be rewound and read
		 * several times.
		 */
		private static Map<String, ByteArrayInputStream> saasDoc = new TreeMap<String, ByteArrayInputStream>();

		/**
		 * A cached entry returns true without checking the file again; otherwise this loads and
		 * verifies the current week's file and caches it under the key on success.
		 */
		private static boolean hasValidSaaSLicenseFile(final String contrato, final String tokenAcesso) {
			String key = contrato + "/" + tokenAcesso;
			if (saasDoc.get(key) != null) {
				return true;
			}
			String licFilePath = getSaaSLicenseFile(contrato, tokenAcesso);
			File licFile = new File(licFilePath);
			if (licFile.exists()) {
				String xmlContent = loadFromFile(licFilePath);
				if (xmlContent == null) {
					log("L2S: Falha ao ler o conteúdo do arquivo SaaS: " + licFilePath);
				}
				if ((xmlContent != null)
						&& validateAuthFile(
								"MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO",
								xmlContent)) {
					saasDoc.put(key, new ByteArrayInputStream(xmlContent.getBytes()));
					return true;
				}
			} else {
				log("L2S: Licença SaaS inexistente: " + licFilePath);
			}
			return false;
		}
		private static String getSaaSLicenseFile(final String contrato, final String tokenAcesso) {
			return getSaaSLicenseFile(contrato, tokenAcesso, new Date());
		}
		/**
		 * The file name uses the "yyyy-w" week format plus an MD5 of the directory path, "!SALT!"
		 * and that week; week 7 of 2024 gives "2024-7-<md5>.xml". The name depends only on the
		 * directory and the week, not on contrato or tokenAcesso. Also creates the directory if it
		 * is missing.
		 */
		private static String getSaaSLicenseFile(final String contrato, final String tokenAcesso, final Date week) {
			String saasFileName = DateUtils.format(week, "yyyy-w");
			String licFilePath = getExecutionPath() + File.separator + "l2s-licenses-saas";
			File fDir = new File(licFilePath);
			if (!fDir.exists()) {
				fDir.mkdirs();
			}
			licFilePath += File.separator + saasFileName + "-" + StrUtils.md5String(licFilePath + "!SALT!" + saasFileName) + ".xml";
			return licFilePath;
		}
		/**
		 * Reads the contract and token from the main license entry and returns null when no
		 * verified SaaS file exists for this week. It then reads saas/validade and, if that date
		 * is not past, saas/<nomeParametro>; for example "data-expiracao" reads
		 * saas/data-expiracao. A successful read ends by scheduling a preload of next week's file.
		 */
		private static String getSaaSValue(final String recurso, final String nomeParametro) {
			String valorParametro = "";
			String contrato = Authorization.readResourceValue(recurso, "contrato");
			String tokenAcesso = Authorization.readResourceValue(recurso, "token-acesso");
			String key = contrato + "/" + tokenAcesso;
			if (saasDoc == null) {
				File saasFile = new File(getSaaSLicenseFile(contrato, tokenAcesso));
				if (!saasFile.exists() || !(hasValidSaaSLicenseFile(contrato, tokenAcesso))) {
					downloadLicense(contrato, tokenAcesso, false);
				}
			}
			if ((saasDoc.get(key) == null) && !hasValidSaaSLicenseFile(contrato, tokenAcesso)) {
				return null;
			}
			ByteArrayInputStream saasLic = saasDoc.get(key);
			if (saasLic != null) {
				// reset rewinds to the mark, which for a ByteArrayInputStream starts at position
				// 0.
				saasLic.reset();
				InputSource is = new InputSource(saasLic);

				valorParametro = Authorization.readResourceValue(is, recurso, "saas/validade");
				Date dataValidadeSaaS = DateUtils.toDate(valorParametro, "yyyy-MM-dd");
				// A validity date earlier than now returns null without reading the requested
				// value.
				if (!(dataValidadeSaaS.before(new Date()))) {
					// The first read consumed the stream; rewind before reading again
					saasLic.reset();
					valorParametro = Authorization.readResourceValue(is, recurso, "saas/" + nomeParametro);
				} else {
					return null;
				}
			}
			downloadLicense(contrato, tokenAcesso, true);
			return valorParametro;
		}

		/**
		 * Without preload, this downloads the current week's file synchronously. With preload, a
		 * background thread fetches the file dated seven days ahead so it is already on disk when
		 * the week changes. That thread starts only when saasProximaConsulta is null or already
		 * past.
		 */
		private static void downloadLicense(final String contrato, final String tokenAcesso, final boolean preload) {
			if (!preload) {
				downloadLicense(contrato, tokenAcesso, new Date());
			} else {
				if ((saasProximaConsulta == null) || (saasProximaConsulta.before(new Date()))) {
					Thread saasThread = new Thread() {
						@Override
						public void run() {
							Calendar c = Calendar.getInstance();
							c.setTime(new Date());
							c.add(Calendar.DATE, 7);
							Date proximaSemana = c.getTime();
							downloadLicense(contrato, tokenAcesso, proximaSemana);
						}
					};
					saasThread.start();
				}
			}
		}

		/**
		 * Queries the license server with the contract, token and week string, and saves the reply
		 * under the file name for that date's week only if its signature verifies. Any failure is
		 * printed and swallowed.
		 */
		private static void downloadLicense(final String contrato, final String tokenAcesso, final Date data) {
			String semana = DateUtils.format(data, "yyyy-w");
			try {
				String xmlContent = readUrl("https://license-server.example/admin/SaaSLic.rule?sys=LJV" + "&contrato=" + contrato + "&tokenAcesso=" + tokenAcesso + "&semana=" + semana);
				if (validateAuthFile("MIGfMA0GCSiSHGl1XNPQYCSRS2UQIWRYeNFTlDE+4mCHWyTJ92OK+EVHGBST+cQk24ll0YTTJGjA4/m1oSz0aGTaIDh6vWQhame0JixelcX7VMT9VyGQHAt7wY/xbAKfWpmtcCdSaFpxQijPV2TbJkcqFoNURRIfxsFZmaiKUfSSAAYTmsnnmqWUo2bW4K9BZRrrfjY0hyPEnpaIupMVNNSO",
						xmlContent)) {
					File saasFile = new File(getSaaSLicenseFile(contrato, tokenAcesso, data));
					FileOutputStream foCache = new FileOutputStream(saasFile);
					foCache.write(xmlContent.getBytes());
					foCache.close();
					log("L2S: Licença SaaS armazenada no cache.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
