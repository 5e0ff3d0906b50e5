/*
 * Builds a GNRE batch XML document from tag-path/value pairs, taking element order and default
 * value masks from an XML settings file read at class load. criarXML makes a builder rooted at
 * TLote_GNRE and registers it in a static map under its toString key, which getXMLBuilder later
 * resolves. Callers record values with setValue, and the DOM is left untouched until getXML sorts
 * the pairs by the configured order, formats each with its mask and finds or creates the elements
 * along each path. The DOM is filled only once, so values set after the first getXML are not
 * written.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.SEFAZConector;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class GNReXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = 6188252452231648962L;
	
	private static final String XML_SETTINGS_FILE = "l2s-gnre-xml-config.xml";
	
	/**
	 * Static initializers run in textual order, so the settings must load here before the static
	 * block below reads XML_SETTINGS; a null result makes that block fail and the class cannot be
	 * initialised.
	 */
	private static Document XML_SETTINGS = loadXMlSettings();
	
	private static List<String> XML_TAGS_SORTED; 
	
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	
	static {
		// Each tag element with a name attribute is appended in document order, and that order
		// becomes the output order of elements. A non-empty mask attribute becomes the tag's
		// default mask. A repeated name appears twice in the list, while the map keeps its last
		// mask.
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		XML_TAGS_SORTED = new ArrayList<String>(tags.getLength());
		for (int i = 0; i < tags.getLength(); i++){
			if (tags.item(i).hasAttributes()){
				Node tagName = tags.item(i).getAttributes().getNamedItem("name");
				if (tagName != null && tagName.getNodeValue() != null){
					String tagNameStr = tagName.getNodeValue();
					XML_TAGS_SORTED.add(tagNameStr);
					Node tagMask = tags.item(i).getAttributes().getNamedItem("mask");
					if ( tagMask != null && tagMask.getNodeValue() != null && !"".equals(tagMask.getNodeValue())){
						XML_TAGS_DEFAULT_MASK.put(tagNameStr, tagMask.getNodeValue());
					}
				}
			}
		}
	}
	
	/**
	 * Registry keyed by toString(), e.g. "[GNRE-XMLBUILDER:3]", so callers can pass that string
	 * instead of the object; criarXML adds entries and nothing here removes them.
	 */
	protected static Map<String, GNReXMLBuilder> _xmlBuilders = new TreeMap<String, GNReXMLBuilder>();	
	
	private List<TagPair> values = new ArrayList<TagPair>();
	private Document documento;
	private int xmlBuilderIndex;
	private boolean finished = false;
	/**
	 * Shared counter behind each builder's xmlBuilderIndex; the first builder gets 1.
	 */
	private static int lastXmlBuilderIndex = 0;
	/**
	 * Captures the text before the first '[', giving "item" for "item[2]" or "det[nItem=1]".
	 */
	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	
	public static boolean DEBUG = false;
	
	public static GNReXMLBuilder criarXML(String versao) throws ParserConfigurationException, L2Exception{
		GNReXMLBuilder xmlBuilder = new GNReXMLBuilder(versao, "TLote_GNRE" );
		
		Element item = xmlBuilder.getRootElement();
		// Replaces the namespace attribute set by the constructor with the GNRE one.
		item.setAttribute("xmlns", "http://www.gnre.pe.gov.br");
		_xmlBuilders.put(xmlBuilder.toString(), xmlBuilder);
		return xmlBuilder;
	}
	
	/**
	 * O lote do conector (a versão do leiaute em versao, "1.00").
	 */
	public static GNReXMLBuilder criarXML(SEFAZConector conector, String versao) throws ParserConfigurationException, L2Exception{
		// The connector is ignored; only versao reaches the builder.
		return criarXML(versao);
	}
	
	public static Document loadXMlSettings(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// An external file beside the code location takes precedence. If it exists but fails
			// to parse, the error is swallowed and the bundled copy is used instead. Null is
			// returned only when the bundled copy cannot be read or parsed.
			InputSource configExternas = getXMLServers(true);
			if ( configExternas != null ){
				try {
					return builder.parse(configExternas);
				} catch (Exception e){}
			}
			InputSource configInternas = getXMLServers(false);
			return builder.parse(configInternas);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static InputSource getXMLServers(boolean custom){
		try {
			if ( custom ){

				// Location of the jar or class directory that holds ServersXML; percent escapes
				// such as "%20" are decoded so the path matches the file system.
				String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				if (codeFilePath.contains("%")){
					try {
						codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				File basePath = new File(codeFilePath);
				String fileName;
				// A jar is a file, so the settings are looked for in its directory, while a class
				// directory is used directly.
				if ( basePath.isFile() )
					fileName = basePath.getParent() + File.separator + XML_SETTINGS_FILE;
				else
					fileName = basePath.getPath() + File.separator + XML_SETTINGS_FILE;
				
				System.out.println( "CUSTOM XML: " + fileName );
				
				File fXML = new File( fileName );
				if ( fXML.exists() ){
					System.out.println( "L2S: GNRE usando o XML: " + fileName );
					return new InputSource( new FileInputStream( fXML ) );
				}  else {
					return null;
				}
			} else {
				// The bundled copy is resolved relative to this class's package on the classpath.
				return new InputSource(GNReXMLBuilder.class.getResource( XML_SETTINGS_FILE ).openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String formatarValor(Object value, String mask){
		// The "${cUF}" mask turns a state abbreviation into its numeric code through
		// BRUtils.getUFNumber before any type-based formatting. Types with no matching overload
		// fall back to String.valueOf.
		if ( "${cUF}".equals(mask) ){
			return String.valueOf( BRUtils.getUFNumber(String.valueOf(value)) );
		} else if ( value instanceof Date ){
			return formatarValor( (Date) value, mask);
		} else if ( value instanceof Number ){
			return formatarValor( (Number) value, mask);
		} else if ( value instanceof String ){
			return formatarValor( (String) value, mask);
		}
		return String.valueOf( value );
	}
	
	private static String formatarValor(String value, String mask){
		if (mask == null)
			return value;
		// CPF/CNPJ masks keep the value returned by Utils.somenteNumeros. A mask ending in "Var"
		// turns an empty result into null, which makes addTo skip the tag.
		if ( mask.startsWith("TCnpj")  || mask.startsWith("TCpf")){
			try {
				value = Utils.somenteNumeros(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if ( mask.endsWith("Var") && ( value == null || "".equals(value)))
				return null;
			return value;
		} else if ( mask.startsWith("TDec")){
			if ( value.trim().isEmpty() )
				return null;
			double v = Double.parseDouble(value);
			return formatarValor(Double.valueOf(v), mask);
		}
		return value;
	}
	
	private static String formatarValor(Number value, String mask){
		if(mask == null)
			mask = "TDec_1104v";
		// These defaults build a pattern with one mandatory integer digit, decimalMinimo fixed
		// decimals and decimalOpcional optional ones; a null mask means "TDec_1104v".
		int inteiroMaximo = 11;
		int inteiroMinimo = 1;
		int decimalMinimo = 2;
		int decimalOpcional = 0;
		// captura situações especiais
		if ( mask.equals("TDec_0302a04Max100") ){
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 4;
		} else if ( mask.equals("TDec_1204temperatura") ){
			inteiroMinimo = 1;
			decimalMinimo = 1;
			decimalOpcional = 3;
		} else if (mask.startsWith("TDec_")) {
			// Characters 7-8 give the fixed decimals. "TDec_1302" yields pattern "0.00".
			// "TDec_1302a04" adds 4-2=2 optional decimals, giving "0.00##". "TDec_1104v" moves its
			// 4 decimals to optional, giving "0.####", so 12.5 prints "12.5".
			if (mask.length() == 9) {
				// casos como: TDec_1304
				// 123456789
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else if (mask.length() >= 10) {
				// casos como: TDec_1302a04
				// 012345678901234567
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else {
				inteiroMaximo = 0;
				decimalMinimo = 0;
			}

			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				decimalOpcional = Integer.valueOf(mask.substring(10, 12)) - decimalMinimo;
			} else if (mask.endsWith("v")) {
				decimalOpcional = decimalMinimo;
				decimalMinimo = 0;
			} else {
				decimalOpcional = 0;
			}
		}
		// Zero skips the pattern, so 0 prints "0" rather than "0.00", and a mask ending in "Opc"
		// returns null so the tag is omitted.
		if ( value.doubleValue() == 0 ){
			if ( mask.endsWith("Opc") )
				return null;
			else
				return "0";
		}
				
		mask = concatLeft("", inteiroMinimo, "0") + "." + concatLeft("", decimalMinimo, "0") + concatLeft("", decimalOpcional, "#");
		
		
		DecimalFormat df = new DecimalFormat(mask);
		// Turning grouping off and using '.' as the separator gives locale-independent output such
		// as "1234.5". When no decimals remain, the point is dropped.
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		
		return df.format(value);
	}
	
	/**
	 * 
	 * @param value
	 * @param mask
	 * <br/><br/>Formatos possíveis:<br/>
	 * <ul>
	 * 		<ol><b>'AAMM'</b> &nbsp;&nbsp;&nbsp;&nbsp; &rarr; retorna a data no formato 1209</ol>
	 * 		<ol><b>'TDateTimeUTC'</b> &nbsp;&nbsp;&nbsp;&nbsp; &rarr; retorna a data no formato &quot;yyyy-MM-dd'T'HH:mm:ss-02:00&quot;. O timezone atual será inserido ao fim do texto.</ol>
	 * 		<ol><b>'TData'</b> &nbsp;&nbsp;&nbsp;&nbsp; &rarr; retorna no formato &quot;yyyy-MM-dd&quot;</ol>
	 * 		<ol><b>'TTime'</b> &nbsp;&nbsp;&nbsp;&nbsp; &rarr; &nbsp;&nbsp;retorna a data no formato &quot;HH:mm:ss&quot;</ol>.
	 * </ul>
	 * @return
	 */
	public static String formatarValor(Date value, String mask){
		// "AAMM" is matched exactly, but the other masks ignore case. An unknown mask returns
		// null, so addTo writes no element.
		if ( mask == null || "".equals(mask))
			mask = "TDateTimeUTC";
		if ( "AAMM".equals(mask) ){
			// example: 1209
			SimpleDateFormat df = new SimpleDateFormat("yyMM");
			return df.format(value);
		} else if ( "TDateTimeUTC".equalsIgnoreCase(mask) ){
			// example: 2009-12-14T12:38:01
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The suffix comes from getTimeZone, the default zone's current offset, e.g.
			// "2009-12-14T12:38:01-03:00".
			return df.format(value)+getTimeZone();
		} else if ( "TData".equalsIgnoreCase(mask) ){
			// example: 2009-12-14
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(value);
		} else if ( "TTime".equalsIgnoreCase(mask) ){
			// exemplo: 12:38:01
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			return df.format(value);
		}
		return null;
	}
	
	private static String getTimeZone(){
		Calendar cal = Calendar.getInstance();
		// The offset is in minutes and keeps its sign; for example, -180 becomes "-03:00" and
		// 60 becomes "+01:00".
		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60;
		int tz = Math.abs(offset);
		// tz / 60 gives the hours and tz % 60 the minutes, so an offset of 330 becomes "+05:30".
		return (offset < 0 ? "-" : "+") + concatLeft(String.valueOf(tz / 60), 2, "0") + ":" + concatLeft(String.valueOf(tz % 60), 2, "0");
	}
	
	private static String concatLeft(String value, int tamanho, String c){
		// Pads on the left until the length reaches tamanho, and longer values come back
		// unchanged. Starting from "", it builds runs such as "00" or "####".
		while ( value.length() < tamanho ){
			value = c+value;
		}
		return value;
	}
	
	public GNReXMLBuilder(String versao, String rootElement) throws ParserConfigurationException{
		
		// The pre-increment gives each builder a distinct index, which toString turns into its
		// registry key.
		xmlBuilderIndex = ++lastXmlBuilderIndex;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		documento = builder.newDocument();
		
		Element el = documento.createElement(rootElement);
		if (versao != null)
			el.setAttribute("versao", versao);
		// Every root starts with this namespace, and with versao only when versao is non-null;
		// criarXML then overrides xmlns.
		el.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		documento.appendChild(el);
		
	}


	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue) {
		// This probe carries only the tag name, so values.indexOf finds an earlier entry TagPair
		// treats as equal. The new pair replaces it in the same position, so setting a tag twice
		// keeps the last value.
		TagPair vNew = new TagPair(tagName, null, null, false);
		int idx = values.indexOf(vNew);
		if ( maskFormat == null ){
			// A null mask falls back to the configured default for the path's getSimplePath form.
			// That default may also be null, which leaves strings unformatted.
			maskFormat = getDefaultMask(tagName);
		}
		TagPair v = new TagPair(tagName, value, maskFormat, emptyValue);
		if ( idx != -1 ){
			values.set(idx, v);
		} else {
			values.add(v);
		}
	}
	
	private String getDefaultMask(String tagName){
		tagName = TagPair.getSimplePath(tagName);
		return XML_TAGS_DEFAULT_MASK.get(tagName);
	}
	
	public void setValue(String tagName, Object value, String maskFormat) throws L2Exception {
		// This path is refused outright with L2Exception.
		if ( "NFref/refNFe".equals(tagName) ){
			throw new L2Exception("TAG Inválida: "+tagName);
		}
		setValue(tagName, value, maskFormat, false);
	}
	
	public String getXML() throws TransformerException {
		// The DOM is filled only on the first call, and later calls reserialise the same tree.
		// Failures from addTo are rethrown as TransformerException with the cause attached.
		if ( !finished ) {
			try {
				addTo(null);
				finished = true;
			} catch (L2Exception e) {
				throw new TransformerException(e.getMessage(), e);
			}
		}
		return XmlUtils.docToXml(documento, true);
	}
	
	private void addTo(Element parentElement) throws L2Exception {
		
		// primeiro, ordernas as Tags adequadamente
		List<TagPair> sortedValues = ordernarTags();
		
		// faz um loop para adequar os valores da tag com os valores do repositório.
		for ( TagPair tagValue : sortedValues ){
			// Sorted order matters because getChild appends new elements at the end of their
			// parent, so the order of first use fixes element order in the output.
			String fValue = tagValue.emptyValue ? null : formatarValor(tagValue.value, tagValue.maskFormat);
			// A null formatted value (unknown mask, blank decimal, zero with "Opc", empty "Var"
			// document) produces no element at all.
			if ( fValue != null ){
				Element item = getElement( documento.getDocumentElement(), tagValue.tagPath, !tagValue.emptyValue && fValue != null);
				if ( tagValue.emptyValue ){
					if ( item != null ){
						item.getParentNode().removeChild(item);
					}
				} else {
					setElementValue(item, fValue);
				}
			}
		}
		
		if ( parentElement != null ){
			// When a target parent is given, the whole tree is deep-copied into that element's
			// document and appended there; getXML passes null, so nothing is imported.
			Node raiz = parentElement.getOwnerDocument().importNode(documento.getDocumentElement(), true);
			parentElement.appendChild(raiz);
		}
	
	}
	
	private void setElementValue(Element item, String value){
		item.setTextContent(value);
	}


	/**
	 * Procura o Node sem fazer a validação das Tags incomuns do GNRE.
	 * @param startElement
	 * @param tagPath
	 * @return
	 * @throws L2Exception 
	 */
	private Element getElement(Element startElement, String tagPath, boolean forceCreate) throws L2Exception{
		// Walks the path from the given element one segment at a time, e.g.
		// "itensGNRE/item[2]/valor", with each segment resolved or created by getChild.
		String[] path = tagPath.split("/");
		Element currentElement = startElement;
		for (String nodeName : path ){
			currentElement = getChild(currentElement, nodeName, forceCreate);
		}
		return currentElement;
	}
	
	private Element getChild(Element parentNode, String nodeName, boolean forceCreate) throws L2Exception{
		// prvavelmente terá um atributo, então, buscar por ele.
		String attName = TagPair.getAttName(nodeName);
		// A segment with an attribute selector matches the first element of that name whose
		// attribute equals the value. When forceCreate is set and nothing matches, a new element
		// carrying the attribute is appended.
		if ( attName != null ){
			String attValue = TagPair.getAttValue(nodeName, attName);
			String eleName = getElementName(nodeName);
			if ( attValue != null ){
				// getElementsByTagName searches all descendants, not just direct children.
				NodeList childs = parentNode.getElementsByTagName(eleName);
				for ( int i = 0; i < childs.getLength(); i++ ){
					Node node = childs.item(i);
					Node att = node.getAttributes().getNamedItem(attName);
					if (att != null){
						if ( attValue.equals(att.getTextContent()) ){
							return (Element) node;
						}
					}
				}
			}
			if ( forceCreate ){
				Element el = createElement(parentNode, eleName);
				el.setAttribute(attName, attValue);
				return el;
			}
			// não foi possível localizar.
			return null;
		}
		
		
		
		
		// talvez a Tag seja adicionada por indice [n], a partir de 1
		String index = TagPair.getIndexNumber(nodeName);
		// An index segment is 1-based, so "item[3]" with one existing item appends two more and
		// returns the last. The loop ends because the DOM NodeList is live and grows with each
		// append.
		if ( index != null ){
			String eleName = getElementName(nodeName);
			int i = Integer.valueOf(index);
			NodeList childs = parentNode.getElementsByTagName(eleName);
			if ( childs.getLength() < i ){
				if ( forceCreate ){
					Element last = null;
					while( childs.getLength() < i ){
						last = createElement(parentNode, eleName);
					}
					return last;
				} else {
					return null;
				}
			} else {
				return (Element) childs.item(i-1);
			}
		} else {
			// A plain segment takes the first matching descendant, or appends a new child when
			// forceCreate is set.
			NodeList childs = parentNode.getElementsByTagName(nodeName);
			
			if ( childs.getLength() < 1 ){
				return forceCreate ? createElement(parentNode, nodeName) : null;
			} else {
				return (Element) childs.item(0);
			}
		}
	}
	
	private Element createElement(Element parentNode, String nodeName) throws L2Exception {
		try {
			// DOM errors such as an illegal name are wrapped in L2Exception, and the new element
			// always goes last under its parent.
			Element el = parentNode.getOwnerDocument().createElement( nodeName );
			parentNode.appendChild(el);
			return el;
		} catch (Exception ex){
			throw new L2Exception("Falha ao criar o elemento: '"+nodeName+"'.");
		}
	}
	
	private String getElementName(String nodeName){
		Matcher matcher = ELENAME_REGEX.matcher( nodeName );
		if ( matcher.find() ){
			return matcher.group(1);
		} else {
			return nodeName;
		}
	}
	
	public Element getRootElement(){
		return documento.getDocumentElement();
	}
	
	private List<TagPair> ordernarTags(){
		return TagPair.ordernarTags(values, XML_TAGS_SORTED);
	}
	
	@Override
	public String toString(){
		return new StringBuilder("[GNRE-XMLBUILDER:").append( xmlBuilderIndex ).append( "]").toString();
	}
	
	public static GNReXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception{
		// Accepts either a builder or its registry key, e.g. "[GNRE-XMLBUILDER:1]"; null and
		// unknown keys raise L2Exception.
		if (xmlObject == null){
			throw new L2Exception("O XML não pode ser nulo.");
		} else if ( xmlObject instanceof GNReXMLBuilder ) {
			return (GNReXMLBuilder) xmlObject;
		} else if ( !_xmlBuilders.containsKey(String.valueOf(xmlObject)) ){
			throw new L2Exception("O XML informado ('"+String.valueOf(xmlObject)+"') não existe.");
		} else {
			return _xmlBuilders.get(String.valueOf(xmlObject));
		}
	}
	
	public String getUID(){
		return toString();
	}
	
	public String getChaveAcesso(){
		return null;
	}
	
}
