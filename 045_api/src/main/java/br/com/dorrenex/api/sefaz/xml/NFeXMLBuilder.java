/*
 * Builds NF-e invoice XML from path/value pairs and wraps finished invoices into an enviNFe batch
 * document. A static settings document lists every tag path in output order, and getTags turns it
 * into per-version maps of mask, version limits and default, cached in _XML_TAGS and shared by all
 * builders. criarNFe computes the access key and seeds the ide and emit values. Callers then add
 * values through setValue, which only records TagPairs. criarLote later calls addTo, which fills
 * in defaults, sorts the pairs by settings order, creates the DOM elements and copies the tree
 * into the batch. Builders are registered under their toString id so getXMLBuilder can resolve
 * them.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NFeXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = 6188252452231648960L;

	private static final String XML_SETTINGS_FILE = "l2s-nfe-xml-config.xml"; 

	/**
	 * Parsed settings document, loaded once in the static block, which dereferences it directly,
	 * so class initialization needs it to be non-null.
	 */
	private static Document XML_SETTINGS = null;

	/**
	 * Cache of getTags results keyed by version string; the inner maps are mutable, and criarNFe
	 * writes "IGNORE" masks into them, so the change is seen by every later builder of the same
	 * version.
	 */
	private static Map<String, Map<String, Map<String, String>>> _XML_TAGS = new TreeMap<String, Map<String,Map<String,String>>>();

	/**
	 * Tag names in settings-document order; addTo uses it to find insertion points and to sort
	 * values before rendering.
	 */
	private static ArrayList<String> XML_TAGS_SORTED = null;

	@SuppressWarnings("unused")
	protected static Map<String, NFeXMLBuilder> _xmlBuilders = new TreeMap<String, NFeXMLBuilder>();
	
	public static boolean DEBUG = false;

	
	/**
	 * Recorded values in insertion order; nothing reaches the DOM until addTo renders them.
	 */
	private List<TagPair> values = new ArrayList<TagPair>();

	private Document documento;

	private String chNfe;
	
	/**
	 * Taken from a static counter at construction, so each instance gets a distinct number for its
	 * id string.
	 */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;

	private String versaoNFe;
	
	private String timeZone;

	static {
		XML_SETTINGS = loadXMlSettings();

		// getElementsByTagName returns every "tag" element at any depth, in document order.
		NodeList tagNodes = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");

		XML_TAGS_SORTED = new ArrayList<String> (tagNodes.getLength());
		String tagPath;
		Node attNode;
		
		for(int i=0; i<tagNodes.getLength(); i++) {
			// Entries without a name attribute are skipped, so positions in XML_TAGS_SORTED can be
			// lower than the raw NodeList index i.
			if (tagNodes.item(i).hasAttributes()) {
				attNode = tagNodes.item(i).getAttributes().getNamedItem("name");
				if (attNode != null && attNode.getNodeValue() != null) {
					tagPath = attNode.getNodeValue();
					XML_TAGS_SORTED.add(tagPath);
					
					if (DEBUG)
						System.out.println(i + ": " + tagPath);
				}
			}
		}
	}

	private static int lastXmlBuilderIndex = 0;
	
	/**
	 * The versao argument only keys the cache; the map built is the same for any version, and
	 * version limits are applied later by comparing minVersion and maxVersion.
	 */
	private static Map<String, Map<String, String>> getTags(String versao) {
		Map<String, Map<String, String>> rt = _XML_TAGS.get(versao);
		
		if (rt != null) {
			return rt;
		}
		
		NodeList tagNodes = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		
		rt = new TreeMap<String, Map<String,String>>();
		
		Map<String, String> values;
		String tagPath;
		Node attNode;
		Node node;
		String attValue;
		
		for(int i=0; i<tagNodes.getLength(); i++) {
			if (tagNodes.item(i).hasAttributes()) {
				attNode = tagNodes.item(i).getAttributes().getNamedItem("name");
				if (attNode != null && attNode.getNodeValue() != null) {
					tagPath = attNode.getNodeValue();

					values = new TreeMap<String, String>();

					node = tagNodes.item(i);
					
					attValue = getAttValue(node, "maxVersion");
					values.put("maxVersion", attValue);

					attValue = getAttValue(node, "minVersion");
					values.put("minVersion", attValue);

					attValue = getAttValue(node, "mask");
					values.put("mask", attValue);

					attValue = getAttValue(node, "default");
					// A default is stored only when the attribute exists, so addTo can test
					// containsKey("default") to find tags that have one.
					if (attValue != null)
						values.put("default", attValue);

					// Raw NodeList position, counting unnamed tags too, so it can differ from the
					// position in XML_TAGS_SORTED.
					values.put("index", String.valueOf(i));
					
					// If two tags share a name, the later one replaces the earlier one.
					rt.put(tagPath, values);
				}
			}
		}
		
		_XML_TAGS.put(versao, rt);
		
		return rt;
	}

	/**
	 * Validates the inputs, builds the 44-digit access key, marks tags outside versaoNFe as IGNORE
	 * in the shared cache, and records the ide and emit values with fixed defaults. Rendering
	 * happens later in criarLote.
	 */
	public static NFeXMLBuilder criarNFe(
			SEFAZConector conector,
			Date dhEmi,
			String modelo, 
			String serie, 
			String nNF, 
			int tpEmis,
			String cNF,
			String versaoNFe) throws ParserConfigurationException, L2Exception {
		
		String cpfCNPJ = "";
		String nomeEmit = "";
		
		try {
			// When the connector has no CPF/CNPJ yet, the certificate is asked for it with true
			// before the value is read again.
			if (conector.getCPFCNPJ() == null)
				conector.getCert().getCPFCNPJ(true);

			cpfCNPJ = conector.getCPFCNPJ();
			nomeEmit = conector.getNome();
		} catch (Exception e) {
			// Any failure leaves both strings empty, so the check below reports a missing CNPJ
			// instead of propagating the original exception.
			e.printStackTrace();
			cpfCNPJ = "";
			nomeEmit = "";
		}
		
		if (StrUtils.isNullOrEmpty(cpfCNPJ))
			throw new L2Exception("ERRO: CNPJ não informado. O CNPJ deve estar presente no certificado digital ou ser informado explicitamente.");
		
		if (StrUtils.isNullOrEmpty(modelo))
			throw new L2Exception("ERRO: O modelo do documento deve ser informado (55 = NF-e e 65 = NFC-e).");
		
		if (StrUtils.isNullOrEmpty(serie))
			throw new L2Exception("ERRO: A série do documento deve ser informada.");
		
		if (StrUtils.isNullOrEmpty(nNF) || nNF.length() > 9)
			throw new L2Exception("ERRO: O número da NF (nNF) deve ser informado com até 9 digitos.");

		if (StrUtils.isNullOrEmpty(cNF) || cNF.length() > 8)
			throw new L2Exception("ERRO: O código da NF (cNF) deve ser informado com até 8 digitos.");

		if (tpEmis < 1)
			throw new L2Exception("ERRO: O tipo de emissão deve ser maior que ZERO (tpEmis).");
		
		String natOp = "VENDA"; 
		int indPag = 0;
		int tpNF = 1;//saida
		int idDest = 1; //1=Operação interna; 2=Operação interestadual; 3=Operação com exterior
		int cMunFG = 0;//tabela codigo do municipio 
		int tpImp = 0;//tabela oficial
		int finNFe = 1;// finalidade da nota: 1-normal
		int indFinal = 0; //0-nao 1-sim
		int indPres = 0; //tabela IndicadoorPresenca
		int procEmi = 0;//Tabela IndicadorProcessoEmissao
		
		int cUF = conector.getCodUF();
		// Padded to 8 digits to fill key slots 35-42; for example "123" becomes "00000123".
		String cNF_Concat = DataFormatUtils.concatLeft(checkNumbersOnly(cNF, "cNF"), 8, "0");

		
		NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(null, "NFe", versaoNFe);
		
		// The time zone must be set before formatarValor is used for AAMM below, because
		// formatting reads this.timeZone.
		String timeZone = (String) conector.getParametro("TIMEZONE");
		
		if (!StrUtils.isNullOrEmpty(timeZone)) 
			xmlBuilder.setTimeZone(timeZone);
		
		String aamm = xmlBuilder.formatarValor(dhEmi, "AAMM");
		
		StringBuilder chaveAcesso = new StringBuilder();
		
		//0-1
		chaveAcesso.append(cUF);
		//2-5
		chaveAcesso.append(aamm);
		//6-19
		chaveAcesso.append(DataFormatUtils.concatLeft(checkNumbersOnly(cpfCNPJ, "CNPJ"), 14, "0"));
		//20-21
		chaveAcesso.append(checkNumbersOnly(modelo, "MODELO"));
		//22-24
		chaveAcesso.append(DataFormatUtils.concatLeft(checkNumbersOnly(serie, "SÉRIE"), 3, "0"));
		//25-33
		chaveAcesso.append(DataFormatUtils.concatLeft(checkNumbersOnly(nNF, "nNF"), 9, "0"));
		//34-34
		chaveAcesso.append(tpEmis);
		//35-42
		chaveAcesso.append(cNF_Concat);
		//43-43
		String cDV = calcChNFeDV(chaveAcesso.toString());

		// The Id attribute is "NFe" followed by the 43 digits and the check digit.
		chaveAcesso.insert(0, "NFe");
		
		chaveAcesso.append(cDV);

		xmlBuilder.setChNfe(chaveAcesso.toString());
		
		int tpAmb = conector.getTipoAmbiente();
		
		Element infNFe = xmlBuilder.getElement(xmlBuilder.getRootElement(), "infNFe", true);

		infNFe.setAttribute("Id", xmlBuilder.getChaveAcesso());
		infNFe.setAttribute("versao", versaoNFe);

		//Set IGNORE on tags outside the version range
		Map<String, Map<String, String>> tags = getTags(versaoNFe);
		
		Map<String, String> tag;
		for (Map.Entry<String, Map<String, String>> e: tags.entrySet()) {
			tag = e.getValue();
			String versao = tag.get("maxVersion");
			
			if (!StrUtils.isNullOrEmpty(versao) && versao.compareTo(versaoNFe) < 0) {
				tag.put("mask", "IGNORE");
				continue;
			}
			
			versao = tag.get("minVersion");
			
			if (!StrUtils.isNullOrEmpty(versao) && versao.compareTo(versaoNFe) > 0) {
				tag.put("mask", "IGNORE");
			}
		}
		
		xmlBuilder.setValue("infNFe/ide/cUF", cUF, null);
		xmlBuilder.setValue("infNFe/ide/cNF", cNF_Concat, null);
		xmlBuilder.setValue("infNFe/ide/natOp", natOp, null);
		xmlBuilder.setValue("infNFe/ide/indPag", indPag, null);
		xmlBuilder.setValue("infNFe/ide/mod", modelo, null);
		xmlBuilder.setValue("infNFe/ide/serie", serie, null);
		xmlBuilder.setValue("infNFe/ide/nNF", nNF, null);
		xmlBuilder.setValue("infNFe/ide/dhEmi", dhEmi, "TDateTimeUTC");
		// Marked emptyValue, so addTo formats it to null and writes nothing unless a caller later
		// sets dhSaiEnt through the public setValue, which replaces this pair.
		xmlBuilder.setValue("infNFe/ide/dhSaiEnt", null, "TDateTimeUTC", true);
		xmlBuilder.setValue("infNFe/ide/tpNF", tpNF, null);
		xmlBuilder.setValue("infNFe/ide/idDest", idDest, null);
		xmlBuilder.setValue("infNFe/ide/cMunFG", cMunFG, null);
		xmlBuilder.setValue("infNFe/ide/tpImp", tpImp, null);
		xmlBuilder.setValue("infNFe/ide/tpEmis", tpEmis, null);
		xmlBuilder.setValue("infNFe/ide/cDV", cDV, null);
		xmlBuilder.setValue("infNFe/ide/tpAmb", tpAmb, null);
		xmlBuilder.setValue("infNFe/ide/finNFe", finNFe, null);
		xmlBuilder.setValue("infNFe/ide/indFinal", indFinal, null);
		xmlBuilder.setValue("infNFe/ide/indPres", indPres, null);
		xmlBuilder.setValue("infNFe/ide/procEmi", procEmi, null);
		xmlBuilder.setValue("infNFe/emit/CNPJ", cpfCNPJ, null);
		// In tpAmb 2 the issuer name is replaced by the fixed homologation text.
		xmlBuilder.setValue("infNFe/emit/xNome", tpAmb == 2 ? "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : nomeEmit, null);

		
		//Ignore tags newer than the current version
		for (Map.Entry<String, Map<String, String>> e: tags.entrySet()) {
			tag = e.getValue();
			String versao = tag.get("minVersion");
			
			if (!StrUtils.isNullOrEmpty(versao) && versao.compareTo(versaoNFe) > 0) {
				tag.put("mask", "IGNORE");
			}
		}

		// Registered so the id string returned by toString or getUID can later be resolved by
		// getXMLBuilder.
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);
		
		return xmlBuilder;
	}

	private void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Returns null when the node lacks the attribute.
	 */
	private static String getAttValue(Node node, String attName) {
		Node attNode = node.getAttributes().getNamedItem(attName);
		
		if (attNode != null)
			return attNode.getNodeValue();
		
		return null;
	}

	/**
	 * Returns text unchanged when every character is a digit; otherwise it reports the 1-based
	 * position, so "12A" fails at position 3. An empty string passes.
	 */
	private static String checkNumbersOnly(String text, String field) throws L2Exception {
		char chr;
		
		for(int i=0; i<text.length(); i++) {
			chr = text.charAt(i);
			
			if (!StrUtils.isNumber(chr))
				throw new L2Exception("O campo '" + field + "' só pode conter números. (Valor: '" + text + "', posição: " + (i+1) + ")");
		}
		
		return text;
	}

	/**
	 * Tries the settings file beside the jar first, and if that file is absent or fails to parse
	 * it uses the copy bundled with the class. Returns null only if the bundled copy also fails.
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		InputSource isMenu;

		try {			
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			
			isMenu = getXMLServers(true);

			if (isMenu != null) {
				try {
					return domBuilder.parse(isMenu);
				} catch (Exception e) {
				}
			}
			
			return domBuilder.parse(getXMLServers(false));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * With fromFile true, looks for the settings file beside the jar, or inside the class
	 * directory when running unpacked, and returns null when it is absent. The file is read as
	 * bytes, so the parser applies its declared encoding.
	 */
	public static InputSource getXMLServers(boolean fromFile) {
		try {
			if (fromFile) {
				// The location is taken from the code source of ServersXML, which can be a jar
				// file or a class directory.
				String jarPath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

				if (jarPath.contains("%")) {
					try {
						jarPath = URLDecoder.decode(jarPath, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}

				File localFile = new File(jarPath);
				String settingsPath;

				if (localFile.isFile())
					settingsPath = localFile.getParent() + File.separator + XML_SETTINGS_FILE;
				else
					settingsPath = localFile.getPath() + File.separator + XML_SETTINGS_FILE;

				localFile = new File(settingsPath);

				if (localFile.exists()) {
					System.out.println("L2S: NF-e usando XML: " + settingsPath);
					return new InputSource(new FileInputStream(localFile));
				}

				return null;
			}

			// With fromFile false, the resource name is resolved relative to this class's package.
			return new InputSource(NFeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());

		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getChaveAcesso() {
		return this.chNfe;
	}

	private void setChNfe(String chNfe) {
		this.chNfe = chNfe;
	}

	/**
	 * Returns null for a null value, which addTo treats as "write nothing". A String of the form
	 * "CSRT:x" with mask "${hashCSRT}" is replaced by a hash of x and the access key, so chNfe
	 * must already be set.
	 */
	private String formatarValor(Object value, String mask) {
		if (value == null)
			return null;
		
		if (String.valueOf(value).startsWith("CSRT:") && "${hashCSRT}".equals(mask))
			return calcularHashCSRT(((String) value).substring(5));
		
		return DataFormatUtils.formatarValor(value, mask, this.timeZone);
	}

	private String calcularHashCSRT(String csrt) {
		try {
			return HashCSRT.calcularHashCSRT(csrt, getChaveAcesso());
		} catch (L2Exception e) {
			// Rethrown unchecked; addTo's catch wraps it again with the tag path, value and mask.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Modulo-11 check digit with weights cycling 2..9 from the rightmost digit. For example, "12":
	 * 2*2 + 1*3 = 7, 7 % 11 = 7, digit 11-7 = 4. Remainders 0 and 1 give "0".
	 */
	private static String calcChNFeDV(String chNfeWithoutDv) {
		int peso = 2;
		int valor = 0;

		for (int i = chNfeWithoutDv.length()-1; i >= 0; i--) {
			valor += Integer.parseInt(String.valueOf(chNfeWithoutDv.charAt(i))) * peso;

			if (++peso > 9)
				peso = 2;
		}

		valor = valor % 11;

		if (valor == 0 || valor == 1)
			return "0";

		return String.valueOf(11 - valor);
	}

	/**
	 * ID becomes the root's versao attribute, and versao is the NF-e version used for tag lookups.
	 * criarNFe passes no ID and puts the version on infNFe instead.
	 */
	public NFeXMLBuilder(String ID, String rootTagName, String versao) throws ParserConfigurationException {
		this.versaoNFe = versao;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		this.documento = docBuilder.newDocument();
		Element rootElement = this.documento.createElement(rootTagName);

		if (ID != null)
			rootElement.setAttribute("versao", ID);

		// xmlns is set as a plain attribute on a non-namespace-aware document; getXML patches the
		// batch output for the same namespace.
		rootElement.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		this.documento.appendChild(rootElement);
	}

	/**
	 * Single-builder form; it delegates to the list version.
	 */
	public static NFeXMLBuilder criarLote(
			String versaoNFeAutorizacao,
			long idLote,
			int indSinc,
			NFeXMLBuilder nfeXMLBuilder,
			String charset) throws ParserConfigurationException, L2Exception {
		
		List<Object> todosXMLBuilder = new ArrayList<Object>();
		todosXMLBuilder.add(nfeXMLBuilder);
		
		return criarLote(versaoNFeAutorizacao, idLote, indSinc, todosXMLBuilder, charset);
	}

	/**
	 * Cria o lote a partir do XML de uma NF-e em texto.
	 */
	public static NFeXMLBuilder criarLote(
			String versaoNFeAutorizacao,
			long idLote,
			int indSinc,
			String xml,
			String charset) throws ParserConfigurationException, L2Exception {
		
		List<Object> todosXMLBuilder = new ArrayList<Object>();
		
		todosXMLBuilder.add(xml);

		return criarLote(versaoNFeAutorizacao, idLote, indSinc, todosXMLBuilder, charset);
	}

	/**
	 * Children are written as idLote, indSinc, then each invoice in list order. Null entries are
	 * skipped, and entries that are neither builders nor Strings are ignored. A builder entry is
	 * rendered by its addTo, which also changes that builder's own values and document.
	 */
	public static NFeXMLBuilder criarLote(
			String versaoNFeAutorização,
			long idLote,
			int indSinc,
			List<?> todosXMLBuilder,
			String charset) throws ParserConfigurationException, L2Exception {
		
			NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(versaoNFeAutorização, "enviNFe", null);
			xmlBuilder.createElement(xmlBuilder.getRootElement(), "idLote").setTextContent(String.valueOf(idLote));
			xmlBuilder.createElement(xmlBuilder.getRootElement(), "indSinc").setTextContent(String.valueOf(indSinc));

			for(Object nfe: todosXMLBuilder) {
				if (nfe == null)
					continue;
				
				if (nfe instanceof NFeXMLBuilder)
					((NFeXMLBuilder) nfe).addTo(xmlBuilder.getRootElement(), charset);
				else if (nfe instanceof String) {
					String xml = (String) nfe;
					
					// With "ASCII", accents are stripped from the raw text before parsing.
					if ("ASCII".equalsIgnoreCase(charset))
						xml = StrUtils.removerAcentos(xml);

					Document d;
					try {
						d = XmlUtils.getXMLDoc(xml);
					} catch (Exception e) {
						throw new L2Exception(e);
					}

					Element rootElement = d.getDocumentElement();
					// importNode copies the parsed tree into the batch document, since nodes
					// cannot be appended across documents.
					Node newNode = xmlBuilder.documento.importNode(rootElement, true);
					xmlBuilder.getRootElement().appendChild(newNode);
				}
			}

			return xmlBuilder;
	}

	/**
	 * Replaces any pair whose path matches under TagPair equality, using a probe that carries only
	 * the path, so the last call for a path wins. A null mask is resolved from settings, and an
	 * IGNORE mask drops the value. An explicit mask skips the IGNORE check.
	 */
	private void setValue(String tagPath, Object value, String mask, boolean emptyValue) {
		TagPair tagPair = new TagPair(tagPath, null, null, false);

		int index = this.values.indexOf(tagPair);

		if (mask == null) {
			mask = getDefaultMask(tagPath);
			
			if ("IGNORE".equalsIgnoreCase(mask)) {
				System.out.println("TAG ignorada: '" + tagPath + "' versao " + this.versaoNFe);
				return;
			}
		}

		tagPair = new TagPair(tagPath, value, mask, emptyValue);

		if (index != -1)
			this.values.set(index, tagPair);
		else
			this.values.add(tagPair);
	}

	/**
	 * Inserts at index without looking for an existing pair with the same path; -1 appends. addTo
	 * calls it only after checking that the path has no value yet.
	 */
	private void setValue(String tagPath, Object value, String mask, boolean emptyValue, int index) {
		if (mask == null) {
			mask = getDefaultMask(tagPath);
			
			if ("IGNORE".equalsIgnoreCase(mask)) {
				System.out.println("TAG ignorada: '" + tagPath + "' versao " + this.versaoNFe);
				return;
			}
		}

		TagPair tagPair = new TagPair(tagPath, value, mask, emptyValue);

		if (index != -1)
			this.values.add(index, tagPair);
		else
			this.values.add(tagPair);
	}

	/**
	 * Returns null for paths missing from the settings, so such values are recorded with no mask.
	 */
	private String getDefaultMask(String tagPath) {
		String simpleTagPath = TagPair.getSimplePath(tagPath);

		Map<String, Map<String, String>> tags = getTags(this.versaoNFe);
		
		Map<String, String> values = tags.get(simpleTagPath);

		if (values != null)
			return values.get("mask");
		
		return null;
	}

	/**
	 * Public entry for callers. It always records a non-empty pair, so it also replaces
	 * placeholders such as dhSaiEnt. The exact path "NFref/refNFe" is rejected.
	 */
	public void setValue(String tagPath, Object value, String mask) throws L2Exception {
		if ("NFref/refNFe".equals(tagPath))
			throw new L2Exception("TAG Inválida: " + tagPath);
		
		this.setValue(tagPath, value, mask, false);
	}

	public String getXML() throws TransformerException {
		// Adds the namespace declaration to the NFe that directly follows indSinc when the
		// serializer wrote it without one.
		return StrUtils.replaceAll(XmlUtils.docToXml(documento, true), "</indSinc><NFe><infNFe", "</indSinc><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe");
	}

	/**
	 * Renders this builder into element's document: adds defaults for unset tags within the
	 * version range, orders the values by settings position, creates the elements and imports a
	 * deep copy of the root. The builder's own document keeps the created elements, so a second
	 * call writes onto the same elements.
	 */
	private void addTo(Element element, String charset) throws L2Exception {
		Map.Entry<String, Map<String, String>> tagsEntry;
		
		for (Map.Entry<String, Map<String, String>> e: getTags(this.versaoNFe).entrySet()) {
			tagsEntry = e;
			String versao = tagsEntry.getValue().get("minVersion");
			String versaoMax = tagsEntry.getValue().get("maxVersion");
			
			if ((!StrUtils.isNullOrEmpty(versao) && versao.compareTo(this.versaoNFe) > 0) || (!StrUtils.isNullOrEmpty(versaoMax) && versaoMax.compareTo(this.versaoNFe) < 0) || !tagsEntry.getValue().containsKey("default")) {
				continue;
			}

			// A tag inside a repeated group (det[@nItem='n']) gets its default once per item set.
			for (String path: getDefaultPaths(tagsEntry.getKey())) {
				TagPair tagPair = new TagPair(path, null, null, false);

				//Check if the current TAG has a value
				if (!this.values.contains(tagPair)) {
					// Paths carrying [..] are not in XML_TAGS_SORTED, so they get -1 and are
					// passed over when looking for the next tag.
					int index = XML_TAGS_SORTED.indexOf(tagsEntry.getKey());

					//Get the next TAG
					int nextTagIndex = -1;
					for (TagPair current: values) {
						nextTagIndex = XML_TAGS_SORTED.indexOf(current.tagPath);

						if (nextTagIndex >= 0 && nextTagIndex > index) {
							// Insert point is one before the first recorded value whose settings
							// position comes after this tag. If that value is first in the list,
							// this gives -1 and setValue appends. The sort below fixes the final
							// order either way.
							nextTagIndex = values.indexOf(current);
							nextTagIndex -= 1;
							break;
						}
						else
							nextTagIndex = -1;
					}

					setValue(path, tagsEntry.getValue().get("default"), tagsEntry.getValue().get("mask"), false, nextTagIndex);

					if (NFeXMLBuilder.DEBUG)
						System.out.println("Inserindo valor padrão para a tag: '" + path + "', Valor: '" + tagsEntry.getValue().get("default") + "' na posição " + nextTagIndex);
				}
				else {
					if (NFeXMLBuilder.DEBUG)
						System.out.println("Tag com valor padrão não usado: '" + path + "', Valor: '" + tagsEntry.getValue().get("default") + "'");
				}
			}
		}

		TagPair tagPair;

		//Ordenar tag pair
		List<TagPair> ordenado = TagPair.ordernarTags(values, XML_TAGS_SORTED);
		
		
		for(Iterator<TagPair> i = ordenado.iterator(); i.hasNext();) {
			tagPair = i.next();

			try {
				// Empty-value pairs and null values produce no element at all.
				String value = tagPair.emptyValue ? null : formatarValor(tagPair.value, tagPair.maskFormat);

				if (value != null) {
					Element currentElement = getElement(documento.getDocumentElement(), tagPair.tagPath, !tagPair.emptyValue && value != null);

					if (tagPair.emptyValue) {
						if (currentElement != null)
							currentElement.getParentNode().removeChild(currentElement);

						continue;
					}
					
					// Accents are stripped after formatting, so masks see the original text.
					if ("ASCII".equalsIgnoreCase(charset))
						value = StrUtils.removerAcentos(value);

					setElementValue(currentElement, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new L2Exception(String.format("Erro ao processar a TAG \"%s\", com valor \"%s\", usando a máscara \"%s\".\nErro: %s", tagPair.tagPath, String.valueOf(tagPair.value), tagPair.maskFormat, e.getMessage()));
			}
		}

		// Imports the whole root, including the namespace attribute, into the target document as
		// the last child of element.
		element.appendChild(element.getOwnerDocument().importNode(documento.getDocumentElement(), true));
	}

	/**
	 * The paths a default goes to: under each repeated group set in values (e.g. "infNFe/det[@nItem='2']"
	 * for "infNFe/det/prod/cEAN"), else the tag path itself.
	 */
	private List<String> getDefaultPaths(String tagPath) {
		List<String> paths = new ArrayList<String>();
		for (TagPair v: values) {
			String base = TagPair.getBasePath(v.tagPath);
			// Only recorded paths with a bracket after the first character whose base path
			// prefixes tagPath contribute a path.
			if (v.tagPath.indexOf("[") > 0 && tagPath.startsWith(base + "/")) {
				String[] items = v.tagPath.split("/");
				// For example, with v.tagPath "infNFe/det[@nItem='2']/prod/cProd", base
				// "infNFe/det" and tagPath "infNFe/det/prod/cEAN", the first two segments
				// "infNFe/det[@nItem='2']" are kept and "/prod/cEAN" is appended.
				String path = String.join("/", java.util.Arrays.copyOf(items, base.split("/").length)) + tagPath.substring(base.length());
				if (!paths.contains(path))
					paths.add(path);
			}
		}
		if (paths.isEmpty())
			paths.add(tagPath);
		return paths;
	}

	private void setElementValue(Element element, String value) {
		element.setTextContent(value);
	}

	/**
	 * Walks the path one segment at a time through getChild; with create true, missing segments
	 * are appended in order.
	 */
	private Element getElement(Element element, String tagPath, boolean create) throws L2Exception {
		String[] items = tagPath.split("/");

		Element current = element;

		for (String item: items)
			current = getChild(current, item, create);

		return current;
	}

	private Element getChild(Element element, String tagName, boolean create) throws L2Exception {
		//Verificar atributos
		String attName = TagPair.getAttName(tagName);

		if (attName != null) {
			String attValue = TagPair.getAttValue(tagName, attName);

			// nItem values are normalized through Integer, so "002" matches an existing "2"; a
			// non-numeric value throws NumberFormatException.
			if ("nItem".equals(attName))
				attValue = String.valueOf(Integer.valueOf(attValue));

			tagName = TagPair.getElementName(tagName);

			if (attValue != null) {

				NodeList nodes = element.getElementsByTagName(tagName);

				Node currentNode;
				for(int i=0; i<nodes.getLength(); i++) {
					currentNode = nodes.item(i);
					currentNode = currentNode.getAttributes().getNamedItem(attName);

					if (currentNode != null) {
						if (attValue.equals(currentNode.getTextContent()))
							return (Element) nodes.item(i);
					}
				}
			}

			if (create) {
				Element child = createElement(element, tagName);
				child.setAttribute(attName, attValue);
				return child;
			}

			return null;
		}

		//Verificar index
		String index = TagPair.getIndexNumber(tagName);

		if (index != null) {
			tagName = TagPair.getElementName(tagName);
			int iIndex = Integer.valueOf(index);

			NodeList children = element.getElementsByTagName(tagName);

			if (children.getLength() < iIndex) {
				if (create) {
					Element rt = null;
					// The NodeList is live, so its length grows with each appended element. With 1
					// existing and index 3, two are created and the third is returned.
					while(children.getLength() < iIndex)
						rt = createElement(element, tagName);
	
					return rt;
				}
				
				return null;
				
			}

			return (Element) children.item(iIndex - 1);
		}

		NodeList children = element.getElementsByTagName(tagName);

		if (children.getLength() < 1)
			return create ? createElement(element, tagName) : null;

		return (Element) children.item(0);
	}

	/**
	 * Any DOM failure, such as an invalid element name, is rethrown as L2Exception naming the tag.
	 */
	private Element createElement(Element element, String tagName) throws L2Exception {
		try {
			Element newElement = element.getOwnerDocument().createElement(tagName);
			element.appendChild(newElement);
			return newElement;
		} catch (Exception e) {
			throw new L2Exception("Falha ao criar o elemento: '" + tagName + "'.");
		}
	}

	public Element getRootElement() {
		return this.documento.getDocumentElement();
	}

	@Override
	public String toString() {
		// This string is the key in _xmlBuilders and is also returned by getUID.
		return  "[XMLBUILDER:" + this.xmlBuilderIndex + "]";
	}
	
	/**
	 * Accepts either a builder or its id string; an unknown id raises L2Exception.
	 */
	public static NFeXMLBuilder getXMLBuilder(Object xmlBuilderId) throws L2Exception {
		if (xmlBuilderId == null)
			throw new L2Exception("O XML não pode ser nulo.");

		if (xmlBuilderId instanceof NFeXMLBuilder)
			return (NFeXMLBuilder) xmlBuilderId;
		
		if (!_xmlBuilders.containsKey(String.valueOf(xmlBuilderId)))
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlBuilderId) + "') não existe.");
		
		return _xmlBuilders.get(String.valueOf(xmlBuilderId));
	}
	
	public String getUID() {
		return toString();
	}
	
	/**
	 * Builds the version 1.01 query by concatenation; the parameters are appended exactly as
	 * given.
	 */
	public static String getXMLConsultaNFEDest(int tpAmb, String cnpj, int indNFe, int indEmi, String ultNSU) {
		StringBuilder sb = new StringBuilder();
		sb.append("<consNFeDest xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">");
		sb.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		sb.append("<xServ>CONSULTAR NFE DEST</xServ>");
		sb.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		sb.append("<indNFe>").append(indNFe).append("</indNFe>");
		sb.append("<indEmi>").append(indEmi).append("</indEmi>");
		sb.append("<ultNSU>").append(ultNSU).append("</ultNSU>");
		sb.append("</consNFeDest>");
		return sb.toString();
	}
}
