/*
 * Loads a license document from a file and accepts it only after a signature check passes. From
 * that document it exposes the licensed resources with their expiry dates, plus a status, a client
 * id and two dates. The constructor runs the whole chain: hasValidLicenseFile reads and validates
 * the file, then loadAllLics parses the same text and uses the root's versao attribute to pick the
 * version 2 or version 1 reader, which fills the fields. Failures are printed and swallowed, so a
 * rejected or missing file leaves the map empty and the other getters null.
 */
package br.com.dorrenex.api.utils.v1;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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

import javax.xml.parsers.DocumentBuilder;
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

public class AuthorizationXML
{
	/**
	 * Compared verbatim with the text of the first Modulus element when the document carries no
	 * X509Certificate.
	 */
	private static final String PK_MODULUS = "vvXSxzcg2fOlQ/kFSx0QWfr1addL4thiVxF6gu/3Np0rOJBiqDyGtbyi4p5I/Q6HsWn0eFA2dVHDwGRqvZjv7cmBpyqK3I150ay8HU5qii+Q6i452waDRlxj7HMjx3cGiVYF1BWGQW3H6HLD18/JFuztWDRMXXsTe77xi6MLApc=";
	public static boolean DEBUG = false;
	/**
	 * Base64 of an X.509-encoded key. getPublicKey parses it as RSA so it can be compared with the
	 * certificate's key.
	 */
	private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";
	/**
	 * Set only after validation succeeds. Once it is non-null, hasValidLicenseFile returns true
	 * without touching the file again.
	 */
	private String licDoc = null;
	private String licFile;
	/**
	 * Maps each resource name to its expiry date, sorted by name. A repeated resource keeps the
	 * last date, and getLicencas hands out this same map.
	 */
	Map<String,Date> licencas = new TreeMap<String,Date>();
	private String situacao;
	private String cliente_id;
	private Date dhGeracao;
	private Date dtExpiracao;
	public Map<String,Date> getLicencas()
	{
		return this.licencas;
	}
	public AuthorizationXML(final String licFile)
	{
		super();
		this.licFile = licFile;
		this.load();
	}
	private void load()
	{
		if(this.hasValidLicenseFile())
		{			
			this.loadAllLics(licDoc);
		}
	}
	private final void loadAllLics(final String licDoc)
	{
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations disallowed, any document containing one fails to parse and
			// ends in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// This parser is not namespace aware, so node names keep their prefixes. The lookup
			// helpers allow for this by also matching a ":tag" suffix.
			final Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(licDoc.getBytes()));
			final List<Node> licencas = new ArrayList<>();			
			final Element root = xml.getDocumentElement();
			final String versao = root.getAttribute("versao");
			// Only the exact value "2" selects the newer layout. A missing attribute reads as ""
			// and falls to the version 1 reader.
			if("2".equals(versao))
			{
				this.loadAllLicsV2(root);
			}
			else
			{
				this.loadAllLicsV1(root);
			}			
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	private final void loadAllLicsV2(final Element root)
	{
		try
		{
			final List<Node> licencas = new ArrayList<>();
			getAllElementsByTagName(root, "licenca", licencas);
			Node childNode = getChildNodeByTagName(root, "autorizacao");
			this.dhGeracao = DateUtils.getDate(getChildValueByTagName(childNode, "dh-geracao"));
			this.dtExpiracao = DateUtils.getDate(getChildValueByTagName(childNode, "dt-expiracao"));
			this.situacao = getChildValueByTagName(childNode, "situacao");
			Node instancia = getChildNodeByTagName(childNode, "instancia");
			if(instancia!=null)
			{
				this.cliente_id = getChildValueByTagName(instancia, "cliente_id");
			}
			String tipo = getChildValueByTagName(childNode, "tipo");
			// A "permanente" authorization skips the date check. Otherwise an expiry date before
			// now sets situacao to "Expirada" and returns before any resource is added, so
			// getLicencas stays empty.
			if("permanente".equals(tipo))
			{
				
			}
			else
				if(dtExpiracao.before(new Date()))
				{
					this.situacao = "Expirada";
					return;
				}
			for(int i=0;i<licencas.size();i++)
			{
				Node node = licencas.get(i);
				final String resource = getChildValueByTagName(node, "recurso");
				// In version 2 every resource shares the single authorization expiry date.
				this.licencas.put(resource, this.dtExpiracao);
			}
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	private final void loadAllLicsV1(final Element root)
	{
		try
		{
			final List<Node> licencas = new ArrayList<>();
			getAllElementsByTagName(root, "licenca", licencas);
			// In version 1 each licenca carries its own date. cliente_id and situacao are
			// overwritten on each pass, so the last licenca's doc value is the one kept.
			for(int i=0;i<licencas.size();i++)
			{
				Node node = licencas.get(i);
				final String resource = getChildValueByTagName(node, "recurso");
				final String expirationDate = getChildValueByTagName(node, "data-expiracao");
				final String doc = getChildValueByTagName(node, "doc");
				this.cliente_id = doc;
				this.situacao = "---";
				final Date date = DateUtils.getDate(expirationDate);
				this.licencas.put(resource, date);
			}
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Looks only at direct children and returns the first whose name equals the tag or ends with
	 * ":" plus the tag. For example, "x:recurso" matches "recurso". Returns null when nothing
	 * matches.
	 */
	private static final String getChildValueByTagName(final Node parent,final String tagName)
	{
		final String nsTagName = ":"+tagName;
		final NodeList childNodes = parent.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++)
		{
			final Node node = childNodes.item(i);
			if(tagName.equals(node.getNodeName()) || node.getNodeName().endsWith(nsTagName))
			{
				return node.getTextContent();
			}
		}
		return null;
	}
	private static final Node getChildNodeByTagName(final Node parent,final String tagName)
	{
		final String nsTagName = ":"+tagName;
		final NodeList childNodes = parent.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++)
		{
			final Node node = childNodes.item(i);
			if(tagName.equals(node.getNodeName()) || node.getNodeName().endsWith(nsTagName))
			{
				return node;
			}
		}
		return null;
	}
	/**
	 * Walks all descendants depth-first in document order. It keeps searching inside a match, so
	 * nested elements with the same name are all collected.
	 */
	private static final void getAllElementsByTagName(final Node parent,final String tagName,final List<Node> nodes)
	{
		final String nsTagName = ":"+tagName;
		final NodeList childNodes = parent.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++)
		{
			final Node node = childNodes.item(i);
			if(tagName.equals(node.getNodeName()) || node.getNodeName().endsWith(nsTagName))
			{
				nodes.add(node);
			}
			getAllElementsByTagName(node, tagName, nodes);
		}
	}
	@SuppressWarnings("unused")
	private final String readResourceValue(final InputSource is,final String resource,final String entitlementName)
	{
		try
		{
			XPathFactory factory = XPathFactory.newInstance();
			XPath path = factory.newXPath();
			String expression="/certificado/autorizacao/licencas/licenca";
			return path.compile(expression).evaluate(is);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The first call reads the file and validates it, printing a message when the file is missing
	 * or unreadable. Only a document that passes validateAuthFile is kept.
	 */
	private boolean hasValidLicenseFile()
	{
		if(this.licDoc != null){
			return true;
		}
		final String fileName = getLicenseFile();
		final File f = new File(fileName);
		if(f.exists())
		{
			final String licenseDocument = loadFromFile(fileName);
			if(licenseDocument==null)
			{
				System.out.println("ACME: Falha ao ler o conteúdo do arquivo: "+fileName);	
			}
			if(licenseDocument!=null && validateAuthFile(AuthorizationXML.PUBLICKEY, licenseDocument))
			{
				this.licDoc = licenseDocument;
				return true;
			}
		}
		else
		{
			System.out.println("ACME: Licença inexistente: "+fileName);
		}
		return false;
	}
	private String getLicenseFile()
	{
		return licFile;
	}
	private final boolean validateAuthFile(final String publicKeyStr, final String tmpDoc)
	{
		// Null or very short text, under 10 characters, is rejected before any parsing.
		if(tmpDoc==null || tmpDoc.length()<10)
		{
			return false;
		}
		try
		{
			final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc= null;
			doc = dBuilder.parse(new ByteArrayInputStream(tmpDoc.getBytes()));		
			// The first X509Certificate element anywhere in the document decides which check
			// applies: a certificate key comparison, or the modulus comparison when the element is
			// absent.
			final NodeList nodeList = doc.getElementsByTagName("X509Certificate");
			final Node x509 = nodeList.item(0);
			// VALIDA A ESTRUTURA DO DOCUMENTO
			if(x509==null)// SEM A TAG X509Certificate, CONFERE O MODULUS DA CHAVE
			{
				final NodeList moduloList = doc.getElementsByTagName("Modulus");
				final Node n = moduloList.item(0);
				final String txtModulo = n.getTextContent();
				if(PK_MODULUS.equals(txtModulo))
				{
					try
					{
						// With a matching modulus, the result of Validate.validate on the whole
						// text becomes the result here. Its exceptions count as false.
						return Validate.validate(tmpDoc);
					}
					catch(final Exception e)
					{
						e.printStackTrace();
						return false;
					}
				}
			}
			else
			{// se o certificado estiver configurado ele irá validar somente se
				// a chave publica for igual a configurada no código
				final byte[] certificado = Base64.decode(x509.getTextContent());
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				final X509Certificate x5 = (X509Certificate) cf
						.generateCertificate(new ByteArrayInputStream(certificado));
				final PublicKey chavePublica = x5.getPublicKey();
				final PublicKey chaveCodigo = this.getPublicKey(publicKeyStr);// A CHAVE DE DENTRO DO
																												// CÓDIGO DEVE SER A MESMA QUE
																												// ESTA DENTRO DO XML
				if(chavePublica.equals(chaveCodigo))
				{
					try
					{
						return Validate.validate(tmpDoc);
					}
					catch(final Exception e)
					{
						e.printStackTrace();
						return false;
					}					
				}
				else
				{
					System.out.println("ACME: Falha na verificação da assinatura do arquivo.");
				}
			}
		}
		catch(final CertificateException e)
		{
			e.printStackTrace();
		}
		catch(final ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
		catch(final SAXException e)
		{
			e.printStackTrace();
		}
		// Reached on a parse or certificate error, on a modulus mismatch, or after a failed key
		// match.
		return false;
	}
	/**
	 * A missing RSA algorithm is rethrown unchecked. Bad Base64 or a bad key encoding returns null
	 * instead.
	 */
	private PublicKey getPublicKey(final String publicKey)
	{
		try
		{
			final byte[] key = Base64.decode(publicKey);
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			final X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(key);
			return factory.generatePublic(x509EncodedKeySpec);
		}
		catch(final NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch(final Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	private String loadFromFile(final String tempFile)
	{
		BufferedReader br = null;
		try
		{
			String sCurrentLine;
			br = new BufferedReader(new FileReader(tempFile));
			final StringBuilder builder = new StringBuilder();
			final String LF = System.getProperty("line.separator");
			// Every line, including the last, gets the system line separator appended. The
			// validated text can therefore differ from the file bytes in its line endings.
			while((sCurrentLine = br.readLine()) != null)
			{
				builder.append(sCurrentLine);
				builder.append(LF);
			}
			br.close();
			return builder.toString();
		}
		catch(final IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}		
	/**
	 * Null when nothing was loaded, "---" for version 1 documents, and otherwise the version 2
	 * value or "Expirada".
	 */
	public String getSituacao(){
		return this.situacao;
	}
	public String getClienteID()
	{
		return this.cliente_id;
	}
	public Date getDhGeracao(){
		return this.dhGeracao;
	}
	public Date getDtExpiracao(){
		return this.dtExpiracao;
	}
}
