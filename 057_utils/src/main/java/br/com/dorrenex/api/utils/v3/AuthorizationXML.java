/*
 * Loads a license XML document from a byte array or a file path and checks it against the embedded
 * key or modulus. Only after that check does it parse the document into a map from resource to
 * expiry date, plus status, client, tag, serial and date fields. Each constructor calls load,
 * which runs hasValidLicenseFile and then loadAllLics. The verified text is kept in licDoc, so
 * parsing only ever sees a document that validateAuthFile accepted. The root "versao" attribute
 * picks the v2 layout (an autorizacao block with an overall expiry) or the v1 layout (a flat list
 * of licenca entries). Parse failures are printed rather than thrown, so callers see whatever
 * fields were set before the failure.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class AuthorizationXML {

	/**
	 * Compared with the text of the Modulus element, but only when the document has no
	 * X509Certificate element.
	 */
	private static final String	PK_MODULUS = "vvXSxzcg2fOlQ/kFSx0QWfr1addL4thiVxF6gu/3Np0rOJBiqDyGtbyi4p5I/Q6HsWn0eFA2dVHDwGRqvZjv7cmBpyqK3I150ay8HU5qii+Q6i452waDRlxj7HMjx3cGiVYF1BWGQW3H6HLD18/JFuztWDRMXXsTe77xi6MLApc=";
	private static final boolean DEBUG = false;
	/**
	 * Base64 of an X.509-encoded RSA public key, turned into a PublicKey by getPublicKey and
	 * compared with the key of the certificate embedded in the document.
	 */
	private static final String	PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";
	
	/**
	 * When false, a v2 license whose tipo is not "permanente" is rejected with situacao "Tipo
	 * inválido.", unless it has already been rejected as expired.
	 */
	private final boolean allowDynamicLic;
	
	/**
	 * Exactly one of licData and licFile is set, depending on the constructor; licDoc stays null
	 * until validateAuthFile accepts the content.
	 */
	private byte[] licData = null;
	private String licDoc = null;
	private String licFile;

	/**
	 * Keyed by the recurso text; a TreeMap keeps the keys sorted.
	 */
	Map<String, Date> licencas = new TreeMap<String, Date>();
	private String situacao;
	private String cliente_id;
	private Date dhGeracao;
	private Date dtExpiracao;
	private String tags;
	private String serial;
	
	/**
	 * All loading happens inside the constructor, and checked failures only leave fields unset;
	 * unchecked exceptions from validation are not caught on this path and escape the constructor.
	 */
	public AuthorizationXML(byte[] data, boolean allowDynamicLic) {
		this.licData = data;
		this.allowDynamicLic = allowDynamicLic;
		load();
	}
	
	public AuthorizationXML(String file, boolean allowDynamicLic) {
		this.licFile = file;
		this.allowDynamicLic = allowDynamicLic;
		load();
	}

	public Map<String, Date> getLicencas() {
		return licencas;
	}
	
	private void load() {
		if (hasValidLicenseFile())
			loadAllLics(licDoc);
	}

	private final void loadAllLics(String licDoc) {
		try {
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Any document with a DOCTYPE makes parse throw, and the catch below swallows it. This
			// parser is not namespace-aware, so node names keep their prefixes, which is why the
			// helpers also match a ":tag" suffix.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			InputStream is = new ByteArrayInputStream(licDoc.getBytes());
			Document doc = dbFactory.newDocumentBuilder().parse(is);
			Element rootElm = doc.getDocumentElement();
			String versao = rootElm.getAttribute("versao");
			// A missing attribute gives an empty string from getAttribute, so any document without
			// versao="2" is read with the v1 layout.
			if ("2".equals(versao)) {
				loadAllLicsV2(rootElm);
			} else {
				loadAllLicsV1(rootElm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void loadAllLicsV2(Element rootElm) {
		try {
			List<Node> lEl = new ArrayList<Node>();
			// Collects licenca elements at any depth under the root, not only direct children.
			getAllElementsByTagName(rootElm, "licenca", lEl);
			Node autorizacao = getChildNodeByTagName(rootElm, "autorizacao");
			String value = getChildValueByTagName(autorizacao, "dh-geracao");
			dhGeracao = DateUtils.getDate(value);
			value = getChildValueByTagName(autorizacao, "dt-expiracao");
			dtExpiracao = DateUtils.getDate(value);
			situacao = getChildValueByTagName(autorizacao, "situacao");
			Node instancia = getChildNodeByTagName(autorizacao, "instancia");
			if (instancia != null) {
				cliente_id = getChildValueByTagName(instancia, "cliente_id");				
				tags = getChildValueByTagName(instancia, "tags");				
				serial = getChildValueByTagName(instancia, "serial");				
			}
			String tipo = getChildValueByTagName(autorizacao, "tipo");
			// A missing tipo also counts as non-permanent. The expiry test runs first, so an
			// expired dynamic license is reported as "Expirada" even when dynamic licenses are
			// disallowed; either early return leaves licencas empty.
			if (!"permanente".equals(tipo)) {
				if (dtExpiracao.before(new Date())) {
					situacao = "Expirada";
					return;
				}
				if (!allowDynamicLic) {
					situacao = "Tipo inválido.";
					return;
				}
			}
			for (int i = 0; i < lEl.size(); i++) {
				Node node = lEl.get(i);
				String recurso = getChildValueByTagName(node, "recurso");
				String data_expiracao = getChildValueByTagName(node, "data-expiracao");
				// A per-resource data-expiracao overrides the overall dt-expiracao; an empty or
				// missing one inherits it.
				if (!StrUtils.isNullOrEmpty(data_expiracao)) {
					final Date data = DateUtils.getDate(data_expiracao);
					licencas.put(recurso, data);
				} else {
					licencas.put(recurso, dtExpiracao);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void loadAllLicsV1(Element rootElm) {
		try {
			List<Node> lEl = new ArrayList<Node>();
			getAllElementsByTagName(rootElm, "licenca", lEl);
			for (int i = 0; i < lEl.size(); i++) {
				Node node = lEl.get(i);
				String recurso = getChildValueByTagName(node, "recurso");
				String data_expiracao = getChildValueByTagName(node, "data-expiracao");
				final Date data = DateUtils.getDate(data_expiracao);
				// For a repeated recurso, the later date wins. A date earlier than the stored one
				// is ignored, while an equal or later date replaces it.
				if (!licencas.containsKey(recurso) || !licencas.get(recurso).after(data)) {
					licencas.put(recurso, data);
				}
			}
			cliente_id = getChildValueByTagName(rootElm, "doc");
			 // The doc is stored as the client ID.
			situacao = (licencas.size() > 0) ? "Ativo" : "Inválido";
			 // YES, we just check if there is some license. If there is any, so we set it as an active instance.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text of the first direct child named tagName or "prefix:tagName", or null if
	 * there is none. getTextContent joins the text of the whole subtree of that child.
	 */
	private static final String getChildValueByTagName(Node node, String tagName) {
		final String sub = ":"+tagName;
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node subNode = nodeList.item(i);
			final String nodeName = subNode.getNodeName();
			if (tagName.equals(nodeName) || nodeName.endsWith(sub)) {
                return subNode.getTextContent();
            }
		}
		return null;
	}

	/**
	 * Same matching as getChildValueByTagName, but returns the child node itself; the caller must
	 * handle null when the child is absent.
	 */
	private static final Node getChildNodeByTagName(Node node, String tagName) {
		final String sub = ":"+tagName;
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node subNode = nodeList.item(i);
			final String nodeName = subNode.getNodeName();
			if (tagName.equals(nodeName) || nodeName.endsWith(sub)) {
                return subNode;
            }
		}
		return null;
	}

	/**
	 * Depth-first and pre-order, and it recurses into matched nodes too, so a licenca nested
	 * inside another licenca is also added, after its parent.
	 */
	private static final void getAllElementsByTagName(Node node, String tagName, List<Node> list) {
		final String sub = ":"+tagName;
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node subNode = nodeList.item(i);
			final String nodeName = subNode.getNodeName();
			if (tagName.equals(nodeName) || nodeName.endsWith(sub)) {
                list.add(subNode);
            }
			getAllElementsByTagName(subNode, tagName, list);
		}
	}

	/**
	 * Evaluates the fixed XPath against inputSource and returns the string value of its first
	 * match, or null after printing any error. The xmlNodeBase and resource parameters are not
	 * read.
	 */
	private final String readResourceValue(InputSource inputSource, String xmlNodeBase, String resource) {
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "/certificado/autorizacao/licencas/licenca";
			return xpath.compile(expression).evaluate(inputSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean hasValidLicenseFile() {
		// The first successful call caches the verified text, so later calls skip reading and
		// validation.
		if (licDoc != null) {
			return true;
		}
		String licFileXml = null;
		String sign = null;
		String file = null;
		if (licData != null) {
			// Bytes are decoded with the platform default charset.
			file = new String(licData);
			sign = PUBLICKEY;
		} else {
			licFileXml = getLicenseFile();
			if (!new File(licFileXml).exists()) {
				System.out.println("L2S: Licença inexistente: " + licFileXml);
				return false;
			}
			// A null result means the read failed, which is different from a missing file handled
			// just above.
			file = loadFromFile(licFileXml);
			if (file == null) {
				System.out.println("L2S: Falha ao ler o conteúdo do arquivo: "+licFileXml);
				return false;
			}
			sign = PUBLICKEY;
		}
		if (file != null && validateAuthFile(sign, file)) {
			licDoc = file;
			return true;
		}
		return false;
	}

	private String getLicenseFile() {
		return licFile;
	}

	/**
	 * Anything shorter than 10 characters is rejected before parsing. There are two routes to
	 * acceptance: an embedded certificate whose public key equals PUBLICKEY, or no certificate and
	 * a Modulus text equal to PK_MODULUS. Either route then defers to Validate.validate for the
	 * final answer. Only the four checked exception types are caught here.
	 */
	private final boolean validateAuthFile(String sign, String file) {
		if(file == null || file.length() < 10) 
			return false;
		try {
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);			
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			InputStream is2 = new ByteArrayInputStream(file.getBytes());
			Document doc = null;
			doc = dbFactory.newDocumentBuilder().parse(is2);
			final Node certNode = doc.getElementsByTagName("X509Certificate").item(0);
			if (certNode == null) {				
				final Node modulus = doc.getElementsByTagName("Modulus").item(0);
				if (modulus != null && PK_MODULUS.equals(modulus.getTextContent())) {
					try {
						return Validate.validate(file);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
			byte[] data = Base64.decode(certNode.getTextContent());
			InputStream is = new ByteArrayInputStream(data);
			X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(is);
			PublicKey publicKey = cert.getPublicKey();
			// getPublicKey returns null on most errors, and equals(null) is false, so a bad key
			// string falls through to the failure message.
			if (publicKey.equals(getPublicKey(sign))) {
				try {
					return Validate.validate(file);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			System.out.println("L2S: Falha na verificação da assinatura do arquivo.");
			return false;
		} catch(CertificateException e){
			e.printStackTrace();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(SAXException e) {
			e.printStackTrace();
		}
		return false;
	}

	private PublicKey getPublicKey(String sign) {
		try {
			byte[] keyBytes = Base64.decode(sign);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(spec);
		} catch(NoSuchAlgorithmException e) {
			// A missing RSA provider is rethrown unchecked instead of returning null.
			throw new RuntimeException(e);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}	

	/**
	 * Re-joins the lines with the platform line separator and adds a trailing separator. CRLF
	 * input read on a Unix host therefore becomes LF text, and the text is longer by one
	 * separator.
	 */
	private static String loadFromFile(String licFile) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(licFile));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			String ls = System.getProperty("line.separator");
			while((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			reader.close();
			return stringBuilder.toString();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getSituacao() {
		return this.situacao;
	}

	public String getClienteID() {
		return cliente_id;
	}

	public Date getDhGeracao() {
		return dhGeracao;
	}

	public Date getDtExpiracao() {
		return dtExpiracao;
	}

	public String getSerial() {
		return serial;
	}

	public String getTags() {
		return tags;
	}

}
