/*
 * Builds an XML document from tag-path/value pairs. setValue records each pair, taking a mask from
 * a settings file when none is given, and getXML writes the pairs into a DOM tree in the order the
 * settings file lists tags, creating elements along each path, then serializes the tree. init
 * loads the settings file named by the subclass, first from the directory beside the code location
 * and otherwise from the classpath, into static fields shared by every instance. init must have
 * run before setValue or getXML, since both read those fields. Builders can be resolved by object
 * or by key through the static _xmlBuilders map.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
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

public abstract class AbsXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = -4300859226296692179L;
	/**
	 * These three fields are static, so each init call replaces them for all builders, whichever
	 * subclass made the call.
	 */
	private static Document XML_SETTINGS;
	private static List<String> XML_TAGS_SORTED;
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	protected static Map<String, AbsXMLBuilder> _xmlBuilders = new TreeMap<>();
    
    protected void init() {
    	XML_SETTINGS = this.loadXMlSettings();
    	
    	// getElementsByTagName walks every descendant, so "tag" elements are read in document
    	// order at any depth, and that order becomes the output order of elements.
    	NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
    	
    	XML_TAGS_DEFAULT_MASK = new TreeMap<>();
    	XML_TAGS_SORTED = new ArrayList<>(tags.getLength());
    	
    	for (int i = 0; i < tags.getLength(); i++) {
    		if (tags.item(i).hasAttributes()) {
    			Node name = tags.item(i).getAttributes().getNamedItem("name");
    			if (name != null && name.getNodeValue() != null) {
    				
    				String nodeValue = name.getNodeValue();    				
    				
    				// Inclui as tags na lista
    				XML_TAGS_SORTED.add(nodeValue);    				
    				
    				Node mask = tags.item(i).getAttributes().getNamedItem("mask");    				
    				// A tag without a name attribute is ignored entirely, and an empty mask
    				// attribute leaves the tag without a default mask.
    				if (mask != null && mask.getNodeValue() != null && !"".equals(mask.getNodeValue())) {
    					XML_TAGS_DEFAULT_MASK.put(nodeValue, mask.getNodeValue());
    				}
    				
    			}
    		}
    	}    	
    }
	
	
	/**
	 * A custom file that exists but fails to parse is silently dropped in favour of the bundled
	 * one. If the bundled one also fails, the exception is printed and null is returned.
	 */
	public Document loadXMlSettings() {
    	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = f.newDocumentBuilder();
			
			InputSource servers = this.getXMLServers(true);
			
			if (servers != null) {
				try {					
					return builder.parse(servers);
				} catch (Exception e) {}
			}
			
			return builder.parse(this.getXMLServers(false));
			
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return null;
    }
	
	public InputSource getXMLServers(boolean custom) {
		try {
			
			if (custom) {
				// Location of the code containing ServersXML. Percent-encoded characters such as
				// %20 are decoded so that the path names a real file.
				String path = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				
				if (path.contains("%")) {
					try {
						path = URLDecoder.decode(path, "UTF-8"); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				
				File file = new File(path);
				String custom_xml;
				// When the code location is a file, such as a JAR, the settings file is looked up
				// in its parent directory. When it is a class directory, the file is looked up
				// inside that directory.
				if (file.isFile()) {
					custom_xml = file.getParent() + File.separator + this.getXMLSettingsFile();
				} else {
					custom_xml = file.getPath() + File.separator + this.getXMLSettingsFile();
				}
				
				System.out.println("CUSTOM XML: " + custom_xml);			
				
				File file_xml = new File(custom_xml);
				
				if (file_xml.exists()) {
					System.out.println("L2S: GNRE usando o XML: " + custom_xml); //$NON-NLS-1$
					// Read as bytes so the parser applies the file's declared encoding.
					return new InputSource(new FileInputStream(file_xml));
				} else {
					return null;
				}
				
			} else {
				// A relative name is resolved against the package of AbsXMLBuilder on the
				// classpath.
				return new InputSource(AbsXMLBuilder.class.getResource(this.getXMLSettingsFile()).openStream());
			}			
		} catch (IOException e) {
			e.printStackTrace();		
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected abstract String getXMLSettingsFile();
	
	public static String getTimeZone() {
		return AbsXMLBuilder.getTimeZone(null);		
	}
	
	/**
	 * A non-empty argument is returned as is. For a half-hour zone, an offset of 330 minutes gives
	 * 330 / 60 = 5 and 330 % 60 = 30, so "+05:30".
	 */
	public static String getTimeZone(String timezone) {
		if (!StrUtils.isNullOrEmpty(timezone)) {
			return timezone;
		} else {
			
			Calendar calendar = Calendar.getInstance();
			
			// Offset in minutes. Example: UTC-3 gives -10800000 ms, then -180.
			int hora_horario = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000 / 60;
			
			// The sign is kept, so -180 gives "-03:00" and 60 gives "+01:00".
			String sinal = hora_horario < 0 ? "-" : "+";
			hora_horario = Math.abs(hora_horario);
			return sinal + concatLeft(String.valueOf(hora_horario / 60), 2, "0") + ":" + concatLeft(String.valueOf(hora_horario % 60), 2, "0");
		}
	}
	
	/**
	 * Left-pads with chr until the length reaches tamanho, and longer input is returned unchanged.
	 * For example, "5" with 2 and "0" gives "05".
	 */
	private static String concatLeft(String var, int tamanho, String chr) {		
		while (var.length() < tamanho) {
			var = chr + var;
		} 
		return var;			
	}
	
	/**
	 * Recorded pairs in insertion order, with at most one entry per tag, because setValue replaces
	 * a matching entry in place instead of appending.
	 */
	private List<TagPair> values = new ArrayList<TagPair>();
	
	private Document documento;
	
	private int xmlBuilderIndex;
	
	/**
	 * Incremented by every constructor, so the first builder gets index 1 and its UID is
	 * "[ABS-XMLBUILDER:1]".
	 */
	private static int lastXmlBuilderIndex = 0;
    public static boolean DEBUG = false;
	
	/**
	 * The root element is named namespacePrefix. It gets versao only when that is non-null and
	 * always carries the fixed nfe xmlns attribute.
	 */
	public AbsXMLBuilder(String versao, String namespacePrefix) throws ParserConfigurationException {
		 this.xmlBuilderIndex = ++AbsXMLBuilder.lastXmlBuilderIndex;
		 this.documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		 
		 Element rootElement = this.documento.createElement(namespacePrefix); //$NON-NLS-1$
		 
		 if (versao != null) {
			// Verifica se deve colocar versão por padrão
			rootElement.setAttribute("versao", versao);
		 }
		 
		 rootElement.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		  
		 
		 this.documento.appendChild(rootElement);
		
	}
	
	private void setValue(String tag, Object valor, String mask, boolean emptyValue) {
		TagPair tv = new TagPair(tag, null, null, false);
    	// The probe carries only the tag, so finding an entry relies on TagPair equality. A
    	// repeated tag keeps its original list position with the new value.
    	int index = this.values.indexOf(tv);
    	
    	if (mask == null) {
    		mask = this.getDefaultMask(tag);
    	}
    	
    	tv = new TagPair(tag, valor, mask, emptyValue);
    	    	
    	if (index != -1) {    		
    		this.values.set(index, tv);
    	} else {
    		this.values.add(tv);
		}
	}
	
	private String getDefaultMask(String tag) {		
		// Masks are keyed by the path from TagPair.getSimplePath, and this reads the static map,
		// so init must have run first.
		return XML_TAGS_DEFAULT_MASK.get(TagPair.getSimplePath(tag));
	}
	
	@Override
	public void setValue(String tag, Object valor, String mask) throws L2Exception {
		// Only this exact path is rejected. Any other tag is stored with emptyValue false.
		if ("NFref/refNFe".equals(tag)) {		
			throw new L2Exception("TAG Inválida: " + tag);
		}
		
		this.setValue(tag, valor, mask, false);
	}
	
	@Override
	public String getXML() throws TransformerException {
		try {
			// Passing null writes values into this builder's own document without copying the root
			// elsewhere. L2Exception is rewrapped because getXML declares only
			// TransformerException. Each call writes into the same document, so text of elements
			// already present is overwritten.
			this.addTo(null);
		} catch (L2Exception e) {
			throw new TransformerException(e.getMessage(), e);
		}
		return XmlUtils.docToXml(documento, true);
	}
	
	private void addTo(Element element) throws L2Exception {
		for (TagPair s : this.ordernarTags()) {
			String valorFormatado = null;		
			if (!s.emptyValue) {
				// A null formatted value skips the pair, so no element is created for it.
				valorFormatado = DataFormatUtils.formatarValor(s.value, s.maskFormat, AbsXMLBuilder.getTimeZone());
			}
			
			if (valorFormatado != null) {
				Element xmlElement = this.getElement(this.documento.getDocumentElement(), s.tagPath, !s.emptyValue && valorFormatado != null);
								
				if (s.emptyValue) {					
					if (xmlElement != null) {
						xmlElement.getParentNode().removeChild(xmlElement);
					}
					
				} else {
					this.setElementValue(xmlElement, valorFormatado);
				}		
			}
		}
		
		if (element != null) {
			// When a target element is given, the whole root is deep-imported into that element's
			// document and appended under it.
			element.appendChild(element.getOwnerDocument().importNode(this.documento.getDocumentElement(), true));
		}
		
	}
	
	protected List<TagPair> ordernarTags() {
		return TagPair.ordernarTags(this.values, XML_TAGS_SORTED);
	}
	
	private void setElementValue(Element element, String value) {		
		element.setTextContent(value);
	}
	
	private Element getElement(Element parentElement, String elementPath, boolean createElements) throws L2Exception {
		// Each "/"-separated step descends from the previous result. For example, "ide/cUF" finds
		// or creates ide under the root, then cUF under ide.
		String[] paths = elementPath.split("/"); //$NON-NLS-1$
				
		Element subElement = parentElement;
		
		for (String path : paths) {			
			subElement = this.getChild(subElement, path, createElements);			
		}
		
		return subElement;
	}
	
	private Element getChild(Element element, String path, boolean createElements) throws L2Exception {						
		
		String attName = TagPair.getAttName(path);
		
		// A step with an attribute selector returns the first descendant with that tag and
		// attribute value. Otherwise, when creation is allowed, a new child carrying that
		// attribute is appended.
		if (attName != null) {		
			String attrValue = TagPair.getAttValue(path, attName);		
			String tagName = TagPair.getElementName(path);
			
			if (attrValue != null) {
				NodeList elementsByTagName = element.getElementsByTagName(tagName);				
				for (int i = 0; i < elementsByTagName.getLength(); i++) {
					Node node = elementsByTagName.item(i);
					Node attr = node.getAttributes().getNamedItem(attName);
					
					if (attr != null) {
						String value = attr.getTextContent();
						if (attrValue.equals(value)) {
							return (Element) node;
						}
					}					
				}
			}
			
			
			if (createElements) {
				Element newElement = this.createElement(element, tagName);
				newElement.setAttribute(attName, attrValue);
				return newElement;
			}
			
		} else {
			
			String indexNumber = TagPair.getIndexNumber(path);
			
			
			if (indexNumber != null) {
				
				String tagName = TagPair.getElementName(path);
								
				// Indexes are 1-based, so index 2 selects item(1).
				int index = Integer.valueOf(indexNumber);
				
				NodeList elementsByTagName = element.getElementsByTagName(tagName);
				
				if (elementsByTagName.getLength() < index) {
					if (createElements) {
						Element newElement = null;
						// The NodeList is live, so each appended child raises its length. With one
						// existing element and index 3, two are created and the last one is
						// returned.
						while (elementsByTagName.getLength() < index) {
							newElement = this.createElement(element, tagName);
						}
						
						return newElement;
					} else {
						return null;
					}
				}
				
				return (Element) elementsByTagName.item(index - 1);
								
			}
			
			// getElementsByTagName searches all descendants, not only direct children, so a
			// same-named element deeper in the tree is reused instead of a new child being
			// created.
			NodeList elementsByTagName = element.getElementsByTagName(path);
			
			if (elementsByTagName.getLength() < 1) {
				if (createElements) {
					return this.createElement(element, path);
				}				
			} else {
				return (Element) elementsByTagName.item(0);
			}

		}
		
		return null;
	}
	
	private Element createElement(Element parent, String name) throws L2Exception {		
		try {
			Element element = parent.getOwnerDocument().createElement(name);
			parent.appendChild(element);
			return element;
		} catch (Exception e) {	
			// Any failure, such as an invalid element name, is reported with the name only, and
			// the cause is not attached.
			throw new L2Exception("Falha ao criar o elemento: '" + name + "'.");
		}
	}
	
	
	public Element getRootElement() {
		return this.documento.getDocumentElement();
	}
	
	@Override
	public String toString() {		
		return "[ABS-XMLBUILDER:" + this.xmlBuilderIndex + "]"; //$NON-NLS-1$
	}	
	
	
	
	/**
	 * Null is rejected, and a builder is returned as is. Anything else is looked up in
	 * _xmlBuilders under String.valueOf(xml), and an absent key raises L2Exception.
	 */
	public static AbsXMLBuilder getXMLBuilder(Object xml) throws L2Exception {		
		
		if (xml == null) {
			throw new L2Exception("O XML não pode ser nulo.");
		}
		
		if (xml instanceof AbsXMLBuilder) {
			return (AbsXMLBuilder) xml;
		} else if (!_xmlBuilders.containsKey(String.valueOf(xml))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xml) + "') não existe.");
		} else {
			return _xmlBuilders.get(String.valueOf(xml));
		}						
	}
	
	@Override
	public String getUID() {
		return this.toString();
	}
	
	/**
	 * This base implementation has no access key and returns null.
	 */
	public String getChaveAcesso() {
		return null;		
	}
}
