package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

/**
 * Esta é uma versão auxiliar verificar a estrutura (tags) dos XMLs da NFe.
 * Responsabilidade: - Controlar a geração do XML da NFe.
 */
public abstract class AbsXMLBuilder implements Serializable, XMLBuilderIntf,
		RecoverableObject {
	/** Versão de Serializable da classe. NÃO APAGAR. */
	private static final long serialVersionUID = -4300859226296692179L;
	/**
	 * Parsed settings document; static, so it is shared by every builder and replaced each time
	 * init runs.
	 */
	private static Document XML_SETTINGS;

	/** Lista de Elementos XML (TAGs) ordenada, como deve ser gerado no XML. */
	private static List<String> XML_TAGS_SORTED;
	/**
	 * MAPA onde Elemento (TAG) não informado na nota tenha uma máscara de
	 * formato padrão associada.
	 */
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	/**
	 * Lista de documentos xml (instancias) para recuperar em caso de que se
	 * necessário.
	 */
	protected static Map<String, AbsXMLBuilder> _xmlBuilders = new TreeMap<String, AbsXMLBuilder>();

	/**
	 * Carrega as configurações XML - TAGs do arquivo e as mantem na memória
	 * para melhorar a performance.
	 */
	protected void init() {
		// Static fields are reassigned here, so each call replaces the tag order and default masks
		// for all builders at once.
		XML_SETTINGS = loadXMlSettings();
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName(
				"tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		XML_TAGS_SORTED = new ArrayList<String>(tags.getLength());
		for (int i = 0; i < tags.getLength(); i++) {
			if (tags.item(i).hasAttributes()) {
				Node tagName = tags.item(i).getAttributes()
						.getNamedItem("name");
				// Only tags with a name attribute are kept; they enter the sorted list in document
				// order, which becomes the output order.
				if (tagName != null && tagName.getNodeValue() != null) {
					String tagNameStr = tagName.getNodeValue();
					XML_TAGS_SORTED.add(tagNameStr);
					Node tagMask = tags.item(i).getAttributes()
							.getNamedItem("mask");
					// An empty mask attribute is not stored, so a lookup for that tag returns null
					// and the formatter falls back to its own default.
					if (tagMask != null && tagMask.getNodeValue() != null
							&& !"".equals(tagMask.getNodeValue())) {
						XML_TAGS_DEFAULT_MASK.put(tagNameStr,
								tagMask.getNodeValue());
					}
				}
			}
		}
	}



	/** Lista de Elementos XML (TAGs) da NFe, que estão preenchidas na nota. */
	private List<TagPair> values = new ArrayList<TagPair>();
	/** Documento XML em memória, que está sendo gerado. */
	private Document documento;
	/** Index de controle no sistema. Necessário para recuperar o objeto. */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;;
	/** Auxiliar no calculo da variavel "xmlBuilderIndex" da classe. */
	private static int lastXmlBuilderIndex = 0;

	/**
	 * Tries the custom file next to the code first; any parse failure there falls back to the
	 * embedded resource. Returns null only if the embedded one also fails.
	 */
	public Document loadXMlSettings() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Não resolve entidades nem DTDs externos.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource configExternas = getXMLServers(true);
			if (configExternas != null) {
				try {
					Document doc = builder.parse(configExternas);
					return doc;
				} catch (Exception e) {
				}
			}
			InputSource configInternas = getXMLServers(false);
			Document doc = builder.parse(configInternas);
			return doc;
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
	 * Verifica se tem uma configuração custumizada, para retornar o
	 * InputSource. Processo: SeachPath = pathFile + "/FILE.XML"
	 * 
	 * @param custom
	 *            Se for "true" busca o XML customizado junto ao código, senão,
	 *            o XML interno.
	 * @return InputSource, ou NULL se não encontrado.
	 */
	public InputSource getXMLServers(boolean custom) {
		try {
			if (custom) {
				String codeFilePath = ServersXML.class.getProtectionDomain()
						.getCodeSource().getLocation().toURI().getPath();
				// The location path can come back percent-encoded, so it is decoded before being
				// turned into a File.
				if (codeFilePath.contains("%")) {
					try {
						codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				File basePath = new File(codeFilePath);
				String fileName;
				// When the code runs from a jar file, the settings file is looked up in the jar's
				// directory; otherwise in the class directory itself.
				if (basePath.isFile()) {
					fileName = basePath.getParent() + File.separator
							+ getXMLSettingsFile();
				} else {
					fileName = basePath.getPath() + File.separator
							+ getXMLSettingsFile();
				}
				System.out.println("CUSTOM XML: " + fileName);
				File fXML = new File(fileName);
				if (fXML.exists()) {
					System.out
							.println("ACME: GNRE usando o XML: " + fileName);
					return new InputSource(new FileInputStream(fXML));
				} else {
					// Null means no custom file, which makes the caller use the embedded resource.
					return null;
				}
			} else {
				// Usando o seu próprio XML interno...
				return new InputSource(
						AbsXMLBuilder.class.getResource(getXMLSettingsFile())
								.openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Retorna o nome/caminho do arquivo XML com as configuração para este XML.
	 * 
	 * @return Nome do arquivo.
	 */
	protected abstract String getXMLSettingsFile();

	/**
	 * Realiza a formatação dos elementos do XML. Ex: TDec_0302a04 --> Dinamico
	 * entre 2 e 4 casas decimais.
	 * 
	 * @param value
	 * @param mask
	 * @return
	 */
	private static String formatarValor(Object value, String mask) {
		// Checked before the type dispatch, so a UF value is converted to its number whatever its
		// type.
		if ("${cUF}".equals(mask)) {
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(value)));
		}
		// The overloads are static, so the runtime type decides the branch here; other types are
		// written with String.valueOf.
		if (value instanceof Date) {
			return formatarValor((Date) value, mask);
		} else if (value instanceof Number) {
			return formatarValor((Number) value, mask);
		} else if (value instanceof String) {
			return formatarValor((String) value, mask);
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Método auxiliar, pode retornar "NULL".
	 * 
	 * @param value
	 * @param mask
	 * @return
	 */
	private static String formatarValor(String value, String mask) {
		if (mask == null) {
			return value;
		}
		// Document masks keep only digits. For "Var" masks an empty result returns null, so the
		// tag is left out of the XML.
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			try {
				value = Utils.somenteNumeros(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Trata o tipo Var...
			if (mask.endsWith("Var")) {
				if (value == null || "".equals(value)) {
					return null;
				}
			}
			return value;
		} else if (mask.startsWith("TDec")) {
			// A non-numeric string under a TDec mask throws NumberFormatException.
			if (value.trim().isEmpty()) {
				return null;
			}
			double v = Double.parseDouble(value);
			return formatarValor(Double.valueOf(v), mask);
		} else {
			return value;
		}
	}

	/**
	 * Realiza a formatação dos elementos do XML. Ex: TDec_0302a04 --> Dinamico
	 * entre 2 e 4 casas decimais.
	 * 
	 * @param value
	 * @param mask
	 * @return
	 */
	private static String formatarValor(Number value, String mask) {
		// Null mask defaults to "TDec_1104v": no fixed decimals and up to 4 optional, e.g. 2.5 ->
		// "2.5", 3 -> "3".
		if (mask == null) {
			mask = "TDec_1104v"; // DEFAULT...
		}
		int inteiroMaximo = 11;
		int inteiroMinimo = 1;
		int decimalMinimo = 2;
		int decimalOpcional = 0;

		// Tratando as máscara especiais...
		if (mask.equals("TDec_0302a04Max100")) {
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 4;
		} else if (mask.equals("TDec_1204temperatura")) {
			inteiroMinimo = 1;
			decimalMinimo = 1;
			decimalOpcional = 3;
		} else if (mask.startsWith("TDec_")) {
			// Exemplo: TDec_1204 ou TDec_0302a04
			if (mask.length() == 9) { // TDec_0203
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else if (mask.length() >= 10) { // TDec_0203a04 ou TDec_0303v
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else {
				inteiroMaximo = 0; // Não sei oque fazer?
				decimalMinimo = 0; // Não sei oque fazer?
			}
			// "a" form: optional decimals are the upper bound minus the fixed ones, e.g.
			// TDec_0302a04 -> 4-2 = 2, pattern "0.00##", 1.5 -> "1.50", 1.23456 -> "1.2346".
			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				decimalOpcional = Integer.valueOf(mask.substring(10, 12))
						- decimalMinimo;
			} else {
				// "v" form moves every fixed decimal to optional, e.g. TDec_1104v -> "0.####".
				if (mask.endsWith("v")) { // Todas as casas decimais opcionais...
					decimalOpcional = decimalMinimo;
					decimalMinimo = 0;
				} else {
					decimalOpcional = 0;
				}
			}
		}
		// Zero skips the pattern: "0", or null for "Opc" masks so the tag is not written.
		if (value.doubleValue() == 0) {
			if (mask.endsWith("Opc")) {
				return null;
			} else {
				return "0";
			}
		}
		mask = concatLeft("", inteiroMinimo, "0") + "."
				+ concatLeft("", decimalMinimo, "0")
				+ concatLeft("", decimalOpcional, "#");
		DecimalFormat df = new DecimalFormat(mask);
		// A forced '.' separator and no grouping keep the output independent of the default
		// locale.
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		String v = df.format(value);
		return v;
	}

	/**
	 * Realiza a formatação de data.
	 * 
	 * @param value
	 * @param mask
	 * @return
	 */
	public static String formatarValor(Date value, String mask) {
		if (mask == null || "".equals(mask)) {
			mask = "TDateTimeUTC";
		}
		if ("AAMM".equals(mask)) {
			// Unknown masks end in null, which leaves the tag out of the XML.
			SimpleDateFormat df = new SimpleDateFormat("yyMM");
			return (df.format(value));
		} else if ("TDateTimeUTC".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return (df.format(value) + getTimeZone());
		} else if ("TData".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			return (df.format(value));
		} else if ("TTime".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			return (df.format(value));
		} else {
			return (null);
		}
	}

	/**
	 * Retorna uma string com o deslocamento do fuso horário.
	 * 
	 * @return
	 */
	private static String getTimeZone() {
		Calendar cal = Calendar.getInstance();

		// Offset magnitude in minutes, e.g. UTC-3 gives 10800000/1000/60 = 180 -> "-03:00"; any
		// value outside the cases also gives "-03:00".
		int tz = Math.abs((cal.get(Calendar.ZONE_OFFSET) + cal
				.get(Calendar.DST_OFFSET)) / 1000 / 60);

		switch (tz) {
		case 60:
			return ("-01:00");
		case 120:
			return ("-02:00");
		case 180:
			return ("-03:00");
		case 240:
			return ("-04:00");
		case 300:
			return ("-05:00");
		default:
			return ("-03:00");
		}
	}

	/**
	 * Auxiliar para concatenar strings.
	 * 
	 * @param value
	 * @param tamanho
	 * @param c
	 * @return
	 */
	private static String concatLeft(String value, int tamanho, String c) {
		// Left-pads to tamanho; zero or less returns value unchanged, e.g. ("", 3, "#") -> "###".
		while (value.length() < tamanho) {
			value = c + value;
		}
		return value;
	}

	/**
	 * Construtor padrão, ok para quem utilizada API normal.
	 * 
	 * @throws ParserConfigurationException
	 */
	public AbsXMLBuilder(String versao, String rootElement)
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		this.documento = builder.newDocument();
		Element el = documento.createElement(rootElement);
		if (versao != null) {
			el.setAttribute("versao", versao);
		}
		// The namespace is set as a plain attribute on the root element.
		el.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		documento.appendChild(el);
	}

	private void setValue(String tagName, Object value, String maskFormat,
			boolean emptyValue) {
		TagPair vNew = new TagPair(tagName, null, null, false);
		// equals compares the path only, so setting an existing path replaces that entry in place
		// and keeps its list position.
		int idx = values.indexOf(vNew);
		// An explicit mask wins; otherwise the configured default for the simple path is used.
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagName);
		}
		TagPair v = new TagPair(tagName, value, maskFormat, emptyValue);
		if (idx != -1) {
			values.set(idx, v);
		} else {
			values.add(v);
		}
	}

	private String getDefaultMask(String tagName) {
		tagName = TagPair.getSimplePath(tagName);
		return XML_TAGS_DEFAULT_MASK.get(tagName);
	}

	public void setValue(String tagName, Object value, String maskFormat)
			throws L2Exception {
		// This path is refused here and must be set another way.
		if ("NFref/refNFe".equals(tagName)) {
			// Tag não aceita por este método.
			throw new L2Exception("TAG Inválida: " + tagName);
		}
		setValue(tagName, value, maskFormat, false);
	}

	/**
	 * Retorna o XML gerado até o momento.
	 * 
	 * @return CONTEÚDO do XML.
	 * @throws TransformerException
	 */
	public String getXML() throws TransformerException {
		try {
			addTo(null);
		} catch (L2Exception e) {
			throw new TransformerException(e.getMessage(), e);
		}
		return XmlUtils.docToXml(documento, true);
	}

	/**
	 * Adiciona o XML atual ao Element informado.
	 * 
	 * @throws L2Exception
	 */
	private void addTo(Element parentElement) throws L2Exception {
		// Ordenando as tags incluidas na nota...
		List<TagPair> sortedValues = ordernarTags();
		for (TagPair tagValue : sortedValues) {
			String fValue = tagValue.emptyValue ? null : formatarValor(
					tagValue.value, tagValue.maskFormat);
			// A null formatted value means the tag is skipped and no element is created.
			if (fValue != null) {
				Element item = getElement(documento.getDocumentElement(),
						tagValue.tagPath, (tagValue.emptyValue) ? false
								: (fValue != null));
				if (tagValue.emptyValue) {
					// Remover...
					if (item != null) {
						item.getParentNode().removeChild(item);
					}
				} else {
					setElementValue(item, fValue);
				}
			}
		}
		if (parentElement != null) {
			// Importa a raiz para o documento do elemento pai.
			Node raiz = parentElement.getOwnerDocument().importNode(
					documento.getDocumentElement(), true);
			parentElement.appendChild(raiz);
		}

	}

	/**
	 * Retorna as tags preenchidas, na ordem definida nas configurações.
	 * 
	 * @return
	 */
	protected List<TagPair> ordernarTags() {
		return TagPair.ordernarTags(this.values, getSortedTags());
	}

	/**
	 * Retorna a lista de Elementos XML (TAGs) ordenada.
	 */
	static List<String> getSortedTags() {
		return XML_TAGS_SORTED;
	}

	/**
	 * Define o conteúdo do elemento informado.
	 * 
	 * @param item
	 *            Elemento a ser alterado.
	 * @param value
	 *            Novo valor para o elemneto.
	 */
	private void setElementValue(Element item, String value) {
		item.setTextContent(value);
	}

	/**
	 * Retorna o Element, baseado no tagPath.
	 * 
	 * @param startElement
	 *            Elemento soruce de pesquisa.
	 * @param tagPath
	 *            Caminho da tag a buscar.
	 * @param forceCreate
	 *            Indica se criar a tag caso ela não exista..
	 * @return Element, ou NULL se não criado...
	 * @throws L2Exception 
	 */
	private Element getElement(Element startElement, String tagPath,
			boolean forceCreate) throws L2Exception {
		String[] path = tagPath.split("/");
		Element currentPath = startElement;
		for (String nodeName : path) {
			currentPath = getChild(currentPath, nodeName, forceCreate);
		}
		return currentPath;
	}

	/**
	 * Retorna o Elemento baseado no nome informado, ex "dest".
	 * 
	 * @param parentNode
	 *            Nodo pai para pesquisar.
	 * @param nodeName
	 *            Nome do node filho que está sendo procurado.
	 * @return Node, ou NULL se não encontrado, e "forceCreate=false".
	 * @throws L2Exception 
	 */
	private Element getChild(Element parentNode, String nodeName,
			boolean forceCreate) throws L2Exception {
		// Three path forms: name with an attribute selector, name with a 1-based index "det[1]",
		// or a plain name. getElementsByTagName matches all descendants, not only direct children.
		String attName = TagPair.getAttName(nodeName); // Utilizado na formato>
														// "det%nItem[1]"
		if (attName != null) {
			String attValue = TagPair.getAttValue(nodeName, attName);
			String eleName = TagPair.getElementName(nodeName);
			if (attValue != null) {
				NodeList childs = parentNode.getElementsByTagName(eleName);
				for (int i = 0; i < childs.getLength(); i++) {
					Node node = childs.item(i);
					Node att = node.getAttributes().getNamedItem(attName);
					if (att != null && attValue.equals(att.getTextContent())) {
						return ((Element) node);
					}
				}
			}
			// A new element gets the requested attribute so later lookups with the same selector
			// find it.
			if (forceCreate) {
				Element el = createElement(parentNode, eleName);
				el.setAttribute(attName, attValue);
				return el;
			}
		} else {
			String index = TagPair.getIndexNumber(nodeName); // Utilizado na
																// formato>
																// "det[1]"
			if (index != null) {
				String eleName = TagPair.getElementName(nodeName);
				int i = Integer.valueOf(index);
				NodeList childs = parentNode.getElementsByTagName(eleName);
				if (childs.getLength() < i) {
					if (forceCreate) {
						Element last = null;
						// The NodeList is live, so each appended element raises its length and the
						// loop ends once the count reaches the index.
						while (childs.getLength() < i) {
							last = createElement(parentNode, eleName);
						}
						return (last);
					}
				} else {
					// Index is 1-based: "det[1]" is the first matching element.
					return ((Element) childs.item(i - 1));
				}
			} else {
				NodeList childs = parentNode.getElementsByTagName(nodeName);
				if (childs.getLength() < 1) {
					return forceCreate ? createElement(parentNode, nodeName)
							: null;
				}
				return ((Element) childs.item(0));
			}
		}
		return null;
	}

	/**
	 * Cria um elemento filho no nodo informado.
	 * 
	 * @param parentNode
	 * @param nodeName
	 * @return
	 * @throws L2Exception 
	 */
	private Element createElement(Element parentNode, String nodeName) throws L2Exception {
		Element el;
		try {
			el = parentNode.getOwnerDocument().createElement(nodeName);
			parentNode.appendChild(el);
		} catch (Exception ex) {
			// Any DOM failure, such as an invalid name, is reported with the element name.
			throw new L2Exception("Falha ao criar o elemento: '"+nodeName+"'.");
		}
		return el;
	}

	/** Sinalizador de Debug. */
	public static boolean DEBUG = false;

	public Element getRootElement() {
		return documento.getDocumentElement();
	}

	@Override
	public String toString() {
		return "[ABS-XMLBUILDER:" + xmlBuilderIndex + "]";
	}
	
	/**
	 * Accepts the builder itself or a key; keys are compared as String.valueOf, matching the
	 * "[ABS-XMLBUILDER:n]" form of getUID.
	 */
	public static AbsXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject == null) {
			throw new L2Exception("O XML não pode ser nulo.");
		}
		if (xmlObject instanceof AbsXMLBuilder) {
			return ((AbsXMLBuilder) xmlObject);
		} else if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
			throw new L2Exception("O XML informado ('" + xmlObject + "') não existe.");
		} else {
			AbsXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
			return xmlBuilder;
		}
	}

	/**
	 * Retorna o Index de controle no sistema. Usado para recuperar o objeto .
	 */
	public String getUID() {
		return toString();
	}
	
	/**
	 * Necessário implementar para que que o método possa ser chamado genericamente...
	 * @see br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf#getChaveAcesso()
	 * 
	 * @return NULL
	 */
	public String getChaveAcesso() {
		// Always null in this class.
		return null;
	};
}
