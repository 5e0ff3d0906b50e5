/*
 * Decides whether a named resource is licensed by reading a signed XML license document and
 * comparing that resource's expiration date with a build date. The checkAuth variants throw
 * L2LicenseException while the hasAuth variants return a boolean, and all of them end in hasAuthI,
 * which reads the date from the document text cached in licDoc. That text is loaded lazily from a
 * custom path, from beside the code's jar or classes directory, or from a temp-dir cache. It is
 * accepted only if its embedded certificate key equals PUBLICKEY and Validate.validate passes.
 * loadFromServer can fill the cache from a URL instead, and non-quiet failures clear it so the
 * next check reloads.
 */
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Authorization {

  public static boolean DEBUG = false;

  /**
   * Base64 text that getPublicKey parses as an X.509-encoded RSA key; a license is accepted only
   * if its embedded certificate carries this exact key.
   */
  private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+"
      + "9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa"
      + "1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmq"
      + "KL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNEx"
      + "dexN7vvGLowsClwIDAQAB";

  private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";

  /**
   * Text of the last license document that passed validation; null makes the next lookup reload
   * and re-verify it.
   */
  private static String licDoc = null;

  /**
   * Set through setLicenseFile; when non-null it replaces the default search in getLicenseFile.
   */
  private static String customLicFile;

  public static final void checkAuth(String recurso, String dataCompilacao)
      throws L2LicenseException {
    // The build date string must be in yyyy-MM-dd form.
    checkAuth(recurso, DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"));
  }

  public static final void checkAuth(String recurso, Date dataCompilacao)
      throws L2LicenseException {
    if (!hasAuth(recurso, dataCompilacao))
      throw new L2LicenseException(recurso);
  }

  public static final void checkAuthB(String recurso, Date dataCompilacao)
      throws L2LicenseException {
    if (!hasAuthI(recurso, dataCompilacao))
      throw new L2LicenseException(recurso);
  }

  public static final void checkAuth(String appName, String recurso, String dataCompilacao,
      String identificador) throws L2LicenseException {
    // a wildcard license for the application covers every resource
    if (hasAuthI(appName + ":*", DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"), true))
      return;
    // For example, appName "erp" with recurso "nf" is checked against the license entry "erp:nf".
    checkAuth(appName + ":" + recurso, DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"), identificador);
  }

  public static final void checkAuth(String recurso, String dataCompilacao, String identificador)
      throws L2LicenseException {
    if (!hasAuth(recurso, DateUtils.toDate(dataCompilacao, "yyyy-MM-dd")))
      throw new L2LicenseException(recurso, identificador);
  }

  public static final void checkAuth(String recurso, Date dataCompilacao, String identificador)
      throws L2LicenseException {
    if (!hasAuth(recurso, dataCompilacao))
      throw new L2LicenseException(recurso, identificador);
  }

  public static final boolean hasAuth(String app, String recurso, String dataCompilacao) {
    // The specific lookup is not quiet, so a miss there prints a message and clears the cache
    // before the wildcard lookup reloads the file.
    return hasAuth(app + ":" + recurso, DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"))
        || hasAuth(app + ":*", DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"));
  }

  public static final boolean hasAuth(String recurso, String dataCompilacao) {
    if (hasAuth(recurso, DateUtils.toDate(dataCompilacao, "yyyy-MM-dd"))) {
      return true;
    }
    System.out.println("L2S: Licença inválida ('" + getLicenseFile() + "') para '" + recurso
        + "' compilada em " + dataCompilacao);
    return false;
  }

  public static final boolean hasAuth(String recurso, Date dataCompilacao) {
    return hasAuthI(recurso, dataCompilacao);
  }

  private static final boolean hasAuthI(String recurso, Date dataCompilacao) {
    return hasAuthI(recurso, dataCompilacao, false);
  }

  /**
   * Succeeds only when the expiration date is strictly after the build date; equal dates count as
   * expired.
   */
  private static final boolean hasAuthI(String recurso, Date dataCompilacao, boolean quiet) {
    Date dataExpiracao = getExpirationDate(recurso);
    if (dataExpiracao == null) {
      if (!quiet) {
        System.out.println("L2S: Licença inválida ('" + getLicenseFile() + "') (" + recurso + " / "
            + dataCompilacao + ").");
        // Clearing licDoc forces hasValidLicenseFile to read and verify the file again on the next
        // call, so a replaced file is picked up.
        limparLicCache();
      }
      return false;
    }
    if (dataExpiracao.after(dataCompilacao)) {
      return true;
    }
    if (!quiet)
      System.out.println("L2S: Licen\u00e7a expirada");
    if (!quiet) {
      limparLicCache();
    }
    return false;
  }

  private static void limparLicCache() {
    licDoc = null;
  }

  private static Date getExpirationDate(String recurso) {
    if (hasValidLicenseFile()) {
      // String XPath evaluation yields an empty string when no licenca element matches, which is
      // treated as no license for the resource.
      String dataExp = readResourceValue(recurso, "data-expiracao");
      if (!"".equals(dataExp)) {
        return DateUtils.toDate(dataExp, "yyyy-MM-dd");
      }
    }
    return null;
  }

  private static final String readResourceValue(String recurso, String nodeName) {
    // The cached text is parsed again on every lookup; licDoc is non-null here because
    // getExpirationDate calls hasValidLicenseFile first.
    return readResourceValue(new InputSource(new StringReader(licDoc)), recurso, nodeName);
  }

  private static final String readResourceValue(InputSource inputSource, String recurso,
      String nodeName) {
    XPath xpath;
    try {
      xpath = XPathFactory.newInstance().newXPath();
      // For example, resource "erp:*" with node "data-expiracao" reads the text of the
      // data-expiracao child of the licenca element whose recurso attribute is "erp:*"; only the
      // first match is used.
      return (String) xpath
          .compile(
              "/certificado/autorizacao/licencas/licenca[@recurso='" + recurso + "']/" + nodeName)
          .evaluate(inputSource);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static boolean hasValidLicenseFile() {
    // Cached text has already been verified, so the disk is not touched.
    if (licDoc != null)
      return true;

    String licFile = getLicenseFile();
    if (new File(licFile).exists()) {
      String lDoc = loadFromFile(licFile);
      if (lDoc == null) {
        System.out.println("L2S: Falha ao ler o conte\u00FAdo do arquivo: " + licFile);
      }
      // Only verified text is cached; a file that fails verification is read and checked again on
      // every call.
      if (lDoc != null && validateAuthFile(PUBLICKEY, lDoc)) {
        licDoc = lDoc;
        return true;
      }
    } else {
      System.out.println("L2S: Licen\u00e7a inexistente: " + licFile);
    }
    return false;
  }

  public static void setLicenseFile(String licFile) {
    customLicFile = licFile;
    System.out.println("L2S: Definida li\u00e7enca personalizada em: " + licFile);
  }

  /**
   * Order: custom path, then the license file beside the code location, then the temp-dir cache
   * path; the cache path is returned even if it does not exist, and callers check existence
   * themselves.
   */
  private static String getLicenseFile() {
    if (customLicFile == null) {
      String licFile = getExecutionPath() + File.separator + LICENSE_FILE_NAME;
      if (!new File(licFile).exists()) {
        System.out.println("L2S: Li\u00e7enca n\u00e3o encontrada em: " + licFile);
        licFile = getLicCacheFilePath();
      }
      System.out.println("L2S: Licen\u00e7a em: " + licFile);
      return licFile;
    }
    System.out.println("L2S: Li\u00e7enca personalizada em: " + customLicFile);
    return customLicFile;
  }

  /**
   * Same load and verification as hasValidLicenseFile, but licDoc is left unchanged and any
   * failure gives an empty string.
   */
  public static String getAppletLicense() {
    String licFile = getLicenseFile();
    if (new File(licFile).exists()) {
      String lDoc = loadFromFile(licFile);
      if (lDoc != null && validateAuthFile(PUBLICKEY, lDoc)) {
        return lDoc;
      }
    }
    return "";
  }

  private static String getExecutionPath() {
    // Dropping the last path element turns a jar path such as /opt/app/lib/x.jar into
    // /opt/app/lib, while a directory path ending in "/" loses only that slash.
    String ePath = Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    String execDir = ePath.substring(0, ePath.lastIndexOf("/"));
    // The location is URL-encoded, so characters such as spaces arrive percent-escaped and are
    // decoded only when a % is present.
    if (execDir.contains("%"))
      try {
        execDir = URLDecoder.decode(execDir, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    return execDir;
  }

  private static final boolean validateAuthFile(String authPublicKey, String fileContent) {
    // Content shorter than 10 characters is rejected without parsing.
    if (fileContent == null || fileContent.length() < 10)
      return false;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder builder = null;
      builder = dbf.newDocumentBuilder();
      Document doc = null;
      doc = builder.parse(new ByteArrayInputStream(fileContent.getBytes()));

      // The first X509Certificate element supplies the key that is compared with PUBLICKEY.
      NodeList certNode = doc.getElementsByTagName("X509Certificate");
      byte[] x509v3 = Base64.decode(certNode.item(0).getTextContent());

      CertificateFactory cf = null;
      cf = CertificateFactory.getInstance("X.509");
      X509Certificate cert = null;
      cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509v3));
      PublicKey chavePublica = cert.getPublicKey();
      // The key match ties the document to PUBLICKEY, and Validate.validate then checks the full
      // document text.
      if (chavePublica.equals(getPublicKey(authPublicKey))) {
        try {
          return Validate.validate(fileContent);
        } catch (Exception e1) {
          e1.printStackTrace();
          return false;
        }
      }
      // Reached when the certificate key differs from PUBLICKEY.
      System.out.println("L2S: Falha na verifica\u00e7\u00E3o da assinatura do arquivo.");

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

  private static PublicKey getPublicKey(String chavePubBase64) {
    try {
      // A missing RSA algorithm is rethrown unchecked, while other failures return null, which
      // makes the key comparison in validateAuthFile fail.
      byte[] encodedPublicKey = Base64.decode(chavePubBase64);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
      PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
      return publicKey;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static String loadFromFile(String fileName) {
    BufferedReader bReader = null;
    try {
      bReader = new BufferedReader(new FileReader(fileName));
      String line = null;
      StringBuilder stringBuilder = new StringBuilder();
      // Lines are joined again with the platform separator, which also ends the last line, so the
      // result can differ from the file's original line endings.
      String ls = System.getProperty("line.separator");
      while ((line = bReader.readLine()) != null) {
        stringBuilder.append(line);
        stringBuilder.append(ls);
      }
      bReader.close();
      return stringBuilder.toString();
    } catch (IOException e1) {
      e1.printStackTrace();
      return null;
    }
  }

  /**
   * Downloads l2s-auth.jsp under the given base URL and falls back to the temp-dir cache when the
   * download fails; a valid result becomes the cached license and is written to the cache file.
   */
  public static void loadFromServer(String url) {
    System.out.println("L2S: Obtendo licen\u00e7a de uso do servidor: " + url);
    String licFile = getLicCacheFilePath();
    try {
      String authXml = null;
      try {
        // A slash is inserted only when the base URL does not already end with one.
        authXml = readUrl(url + (url.endsWith("/") ? "" : "/") + "l2s-auth.jsp");
      } catch (Exception e) {
        System.out.println("L2S: Falha ao obter licen\u00e7a do servidor.");
        e.printStackTrace();
      }
      if (authXml == null) {
        File f = new File(licFile);
        if (f.exists()) {
          authXml = StrUtils.getString(new FileInputStream(f));
          // Clearing licFile stops the cached copy from being written back onto itself below.
          licFile = null;
        }
      }
      // Only verified text replaces licDoc, so an invalid download leaves the previous cache in
      // place.
      if (authXml != null && validateAuthFile(PUBLICKEY, authXml)) {
        licDoc = authXml;
        try {
          if (licFile != null) {
            FileOutputStream fos = new FileOutputStream(licFile);
            fos.write(authXml.getBytes());
            fos.close();
            System.out.println("L2S: Licen\u00e7a armazenada no cache.");
          }
        } catch (Exception e) {
        }
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static String getLicCacheFilePath() {
    String tmpDir = System.getProperty("java.io.tmpdir");
    // A separator is added only when java.io.tmpdir does not already end with one.
    return tmpDir
        + (!(tmpDir.endsWith("\\") || tmpDir.endsWith("/")) ? (File.separator) : (""))
        + "l2s-licence-tmp.xml";
  }

  private static String readUrl(String urlString) throws MalformedURLException, IOException {
    BufferedInputStream reader = null;
    StringBuffer contents = new StringBuffer();
    try {

      // The stream is read in 1024-byte chunks, and the finally block closes it even when reading
      // throws.
      reader = new BufferedInputStream(new URL(urlString).openStream());
      byte[] buffer = new byte[1024];
      int c = 0;
      while ((c = reader.read(buffer, 0, buffer.length)) != -1) {
        contents.append(new String(buffer, 0, c));
      }
    } finally {

      if (reader != null) {
        reader.close();
      }
    }
    return contents.toString();
  }

}
