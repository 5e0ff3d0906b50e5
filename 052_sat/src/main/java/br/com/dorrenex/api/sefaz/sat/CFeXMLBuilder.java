/*
 * Builds the XML of a CF-e. Callers record slash-separated tag paths with values and optional
 * masks. The first getXML call sorts those entries, formats each value and writes it into a DOM
 * tree whose root element the constructor creates. Tag order and default masks come from a
 * settings XML read once at class initialisation, which prefers a copy beside the code location
 * over the bundled resource. A path segment may pick an element by 1-based index, as det[2], or by
 * attribute, as det[@nItem='2']. Every builder registers itself in a static map under its toString
 * key, so getXMLBuilder can resolve either the instance or that string.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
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

public class CFeXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {
	
	private static final long serialVersionUID = 6188252452231648960L;
	
	/* REGISTRO DOS XMLs */
	protected static Map<String,CFeXMLBuilder> _xmlBuilders = new TreeMap<String, CFeXMLBuilder>();
	
	private static final String XML_SETTINGS_FILE = "l2s-cfe-xml-config.xml";
	/**
	 * Field initialisers run in textual order, so this runs before the static block below. That
	 * block reads this document, so it needs a non-null result from loadXMlSettings.
	 */
	private static org.w3c.dom.Document XML_SETTINGS = loadXMlSettings();
	
	/**
	 * Holds the name of each settings tag element that has one, in document order. posicaoTag
	 * ranks paths by their index here.
	 */
	private static List<String> XML_TAGS_SORTED; // Ordem das tags
	/**
	 * Filled only for tags with a non-empty mask attribute. getDefaultMask looks entries up with
	 * bracket parts stripped from the path.
	 */
	private static Map<String, String> XML_TAGS_DEFAULT_MASK; // Máscaras padrão das tags
	
	// Dados internos da tag/valor
	class TagPair implements Serializable {
		
		/**
		 * This is the path exactly as given to setValue, brackets included. It is the identity
		 * used by equals, so there is one entry per distinct path string.
		 */
		public String tagPath;
		/**
		 * The raw value. finalizeXML formats it later according to its runtime type.
		 */
		public Object value;
		/**
		 * Resolved when the value is set: either the mask passed in or the configured default,
		 * which may be null.
		 */
		public String maskFormat;
		public Integer posicao = -1;
		/**
		 * When true, finalizeXML skips the entry without formatting it.
		 */
		public boolean emptyValue;
		
		/**
		 * Não altere o valor do padrão interno do XML. Nulo e Vazio possuem significâncias diferentes.
		 */
		private TagPair(String tagPath, Object value, String maskFormat, boolean emptyValue) {
			this.tagPath = tagPath;
			this.value = value;
			this.maskFormat = maskFormat;
			this.emptyValue = emptyValue;
		}
		
		@Override
		public boolean equals(Object object) {
			// Matches by tagPath against a raw path string or another TagPair. ArrayList.indexOf
			// in setValue and in the sort tie-break depends on this.
			if (object instanceof String) {
				return tagPath.equals(object);
			}
			else if (object instanceof TagPair) {
				return tagPath.equals(((TagPair)object).tagPath);
			}
			
			return false;
		}
		
	}
	
	// Lista de tags-valores
	private List<TagPair> values;
	
	/**
	 * finalizeXML fills this tree. criarCFe creates infCFe in it before any values are written.
	 */
	private org.w3c.dom.Document documento;
	
	private String chCFe;
	
	private int xmlBuilderIndex;
	
	/**
	 * getXML sets this after the first finalizeXML, so values are written into the document once.
	 */
	private boolean xmlFinalizado;
	
	/**
	 * Shared by all instances. Numbering starts at 1 because the constructor pre-increments.
	 */
	private static int lastXmlBuilderIndex;
	
	static {
		
		// getElementsByTagName walks all descendants, so tag elements at any depth count, in
		// document order.
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		
		XML_TAGS_SORTED = new ArrayList<String>(tags.getLength());
		for(int i=0; i<tags.getLength(); i++) {
			if (tags.item(i).hasAttributes()) {
				Node tagName = tags.item(i).getAttributes().getNamedItem("name");
				
				// A tag without a name is dropped completely, and its mask is not recorded either.
				if (tagName == null || tagName.getNodeValue() == null) {
					continue;
				}
				
				String tagNameStr = tagName.getNodeValue(); 
				XML_TAGS_SORTED.add(tagNameStr);
				
				Node tagMask = tags.item(i).getAttributes().getNamedItem("mask");
				if (tagMask != null && tagMask.getNodeValue() != null && !"".equals(tagMask.getNodeValue())) {
					XML_TAGS_DEFAULT_MASK.put(tagNameStr, tagMask.getNodeValue());
				}
			}
		}
	}
	
	/**
	 * Checks run in this order and stop at the first failure: CNPJ, versaoDadosEnt, numeroCaixa
	 * and signAC must be non-empty, then CNPJ must be digits only.
	 */
	private static void verificarParametros(String CNPJ, String numeroCaixa, String versaoDadosEnt, String signAC) throws L2Exception {
		if(StrUtils.isNullOrEmpty(CNPJ)) {
			throw new L2Exception("ERRO: CNPJ n\u00e3o informado. O CNPJ deve estar presente no certificado digital ou ser informado explicitamente.");
		}
		
		if(StrUtils.isNullOrEmpty(versaoDadosEnt)) {
			throw new L2Exception("ERRO: A vers\u00e3o dos dados (versaoDadosEnt) deve ser informada.");
		}
		
		if(StrUtils.isNullOrEmpty(numeroCaixa)) {
			throw new L2Exception("ERRO: O n\u00famero do caixa (numeroCaixa) deve ser informado.");
		}
		
		if(StrUtils.isNullOrEmpty(signAC)) {
			throw new L2Exception("ERRO: A assinatura (signAC) deve ser informada.");
		}
		
		checkNumbersOnly(CNPJ, "CNPJ");
	}
	
	public static CFeXMLBuilder criarCFe(String CNPJ, String numeroCaixa, String versaoDadosEnt, String signAC) throws ParserConfigurationException, L2Exception {
		verificarParametros(CNPJ, numeroCaixa, versaoDadosEnt, signAC);
		
		CFeXMLBuilder xmlBuilder = new CFeXMLBuilder(null, "CFe");
		
		// infCFe is created now, not in finalizeXML, because setValue only writes element text and
		// this attribute must be set. Later paths that start with infCFe find this element by
		// name.
		Element item = xmlBuilder.getElement(xmlBuilder.getRootElement(), "infCFe", true);
		item.setAttribute("versaoDadosEnt", versaoDadosEnt);
		
		xmlBuilder.setValue("infCFe/ide/CNPJ", CNPJ, null);
		xmlBuilder.setValue("infCFe/ide/signAC", signAC, null);
		xmlBuilder.setValue("infCFe/ide/numeroCaixa", numeroCaixa, null);
		
		xmlBuilder.setValue("infCFe/emit/CNPJ", CNPJ, null);
		
		return xmlBuilder;
	}
	
	/**
	 * Reports the 1-based position of the first character that StrUtils.isNumber rejects. For
	 * example, a rejected '.' in "12.345" is reported at position 3. Otherwise the value is
	 * returned unchanged.
	 */
	private static String checkNumbersOnly(String value, String fieldName) throws L2Exception {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (!StrUtils.isNumber(c)) {
				throw new L2Exception("O campo '" + fieldName + "' s\u00f3 pode conter n\u00fameros. (Valor: '" + value + "', posi\u00e7\u00e3o: " + (i+1) + ")");
			}
		}
		
		return value;
	}

	/**
	 * Carrega o arquivo de configuração XML, o qual contém a ordem das tags e seus valores máscara. Se a configuração externa for encontrada, utilizará a mesma. Após o boot, configuração externa será ignorada e não terá efeito alterações na configuração após o boot.
	 */
	public static org.w3c.dom.Document loadXMlSettings() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            InputSource configExternas = getXMLServers(true);

            // A readable external file wins. If parsing it throws, the bundled copy is parsed
            // instead without any message.
            if (configExternas != null) {
            	try {
            		Document doc = builder.parse(configExternas);
            		return doc;
            	}
            	catch(Exception ex) {
            		// Se falhar, usa a configuração interna.
            	}
			}
            
    		InputSource configInternas = getXMLServers(false);
    		Document doc = builder.parse(configInternas);
            
            return doc;
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

        return null;
	}
	
	/**
	 * With custom true, looks for the settings file in the directory of ServersXML's code source.
	 * That is the parent folder when the location is a jar file, or the folder itself for a class
	 * directory, and the method returns null if the file is absent. With custom false, opens the
	 * bundled resource, resolved relative to this class's package.
	 */
	public static InputSource getXMLServers(boolean custom) {
		
        try {
        	if (custom) {
        		String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				// Percent-encoded characters, such as %20 for a space, are decoded so that File
				// sees the real path.
				if (codeFilePath.contains("%")) {
					try {
						codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
                File basePath = new File(codeFilePath);
                String fileName;
                if(basePath.isFile()){
                    fileName = basePath.getParent() + File.separator + XML_SETTINGS_FILE;
                }
                else {
                	fileName = basePath.getPath() + File.separator + XML_SETTINGS_FILE;
                }
                System.out.println("CUSTOM XML: " + fileName);
                
                File fXML = new File(fileName);
                if (fXML.exists()) {
                	System.out.println("CFE: NF-e usando XML: " + fileName);
                	// Because the InputSource wraps a character stream, the text is decoded with
                	// the platform default charset rather than the encoding named in the XML
                	// declaration.
                	return new InputSource(new InputStreamReader(new FileInputStream(fXML)));
                }
                
        		return null;
        	}
        	else {
        		return new InputSource(CFeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
        	}
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (URISyntaxException e) {
			e.printStackTrace();
		}
        
        return null;
	}
	
	/**
	 * Retorna a chave de acesso.
	 */
	public String getChaveAcesso() {
		return chCFe;
	}
	
	/**
	 * Dispatches on the value's runtime type. The ${cUF} mask is checked first and passes the
	 * value's string form to BRUtils.getUFNumber whatever its type. Types other than Date, Number
	 * and String go through String.valueOf.
	 */
	private static String formatarValor(Object value, String mask) {
		
		if ("${cUF}".equals(mask)) {
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(value)));
		}

		if (value instanceof Date) {
			return formatarValor((Date) value, mask);
		}
		else if (value instanceof Number) {
			return formatarValor((Number) value, mask);
		}
		else if (value instanceof String) {
			return formatarValor((String) value, mask);
		}
		else {
			return String.valueOf(value);
		}
	}
	
	/**
	 * TCnpj and TCpf masks keep only digits via Utils.somenteNumeros. With a Var suffix, an empty
	 * result gives null and the tag is left out. TDec masks parse the text and reuse the Number
	 * formatting, so "12.5" and 12.5 give the same output. Any other mask returns the text
	 * unchanged.
	 */
	private static String formatarValor(String value, String mask) {
		if (mask == null) {
			return value;
		}
		
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			try {
				value = Utils.somenteNumeros(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (mask.endsWith("Var")) {
				// Verifica se deixa nulo
				if (value == null || "".equals(value)) {
					return null;
				}
			}
			
			return value;
		}
		else if (mask.startsWith("TDec")) { // Formata com máscara
			// Double.parseDouble accepts only '.' as the decimal separator, so "1,5" throws
			// NumberFormatException here.
			double v = Double.parseDouble(value);
			return formatarValor(v, mask);
		}
		else {
			return value;
		}
	}
	
	/**
	 * Turns a TDec mask into a DecimalFormat pattern: inteiroMinimo mandatory integer digits, then
	 * decimalMinimo mandatory zeros and decimalOpcional optional '#' digits. Mask characters 7 and
	 * 8 give the decimal count. An 'a' at index 9 followed by two digits sets the maximum number
	 * of decimals. A trailing v makes every decimal optional.
	 */
	private static String formatarValor(Number value, String mask) {
		if (mask == null) {
			// The default mask gives the pattern 0.####, so 12.5 becomes "12.5", 3 becomes "3" and
			// 1.23456 becomes "1.2346".
			mask = "TDec_1104v"; // Inteiro Min 1, Decimal de 0 a 4 (valores acima serão arredondados)
		}
		
		// These defaults also apply to masks that don't start with TDec_, so a Number with a TCnpj
		// mask is written with the pattern 0.00.
		int inteiroMaximo = 11;
		int inteiroMinimo = 1;
		int decimalMinimo = 2;
		int decimalOpcional = 0;
		// These two masks are matched before the generic TDec_ parsing. TDec_0302a04Max100 gives
		// 0.#### and TDec_1204temperatura gives 0.0###.
		if (mask.equals("TDec_0302a04Max100")) { // de 0 a 4 decimais
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 4;
		}
		else if (mask.equals("TDec_1204temperatura")) { // de 1 a 4 decimais
			inteiroMinimo = 1;
			decimalMinimo = 1;
			decimalOpcional = 3;
		}
		else if (mask.startsWith("TDec_")) {
			if (mask.length() == 9) {
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			}
			else if (mask.length() >= 10) {
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			}
			else {
				inteiroMaximo = 0;
				decimalMinimo = 0;
			}
			
			// For TDec_0302a04, the 'a' at index 9 makes decimalOpcional 4 - 2 = 2, so the pattern
			// is 0.00##: 1.5 becomes "1.50". TDec_1302 (length 9) gives 0.00, so 10 becomes
			// "10.00".
			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				decimalOpcional = Integer.valueOf(mask.substring(10, 12)) - decimalMinimo;
			}
			else if (mask.endsWith("v")) { // varia sempre o maximo
				decimalOpcional = decimalMinimo;
				decimalMinimo = 0;
			}
			else {
				decimalOpcional = 0;
			}
		}
		
		// #0.00
		
		if (value.doubleValue() == 0) {
			if (mask.endsWith("Opc")) {
				return null;
			}
			else {
				return "0";
			}
		}
		
		mask = concatLeft("", inteiroMinimo, "0") + "." + concatLeft("", decimalMinimo, "0") + concatLeft("", decimalOpcional, "#");
		
		DecimalFormat df = new DecimalFormat(mask);
		// Grouping is off and '.' is forced as the separator whatever the default locale, so
		// 1234567.5 with 0.00 gives "1234567.50". Extra decimals use DecimalFormat's default
		// HALF_EVEN rounding, so 0.125 with 0.00 gives "0.12".
		df.setDecimalSeparatorAlwaysShown(false);
		df.setGroupingUsed(false);
		
		DecimalFormatSymbols dfs=new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		
		df.setDecimalFormatSymbols(dfs);
		
		String v = df.format(value);
		return v; 
	}
	
	/**
	 * Masks are matched case-insensitively, except AAMM. A null or empty mask means TDateTimeUTC,
	 * which writes local wall-clock time followed by the getTimeZone suffix. HHmmss turns 14:05:09
	 * into "140509". An unlisted mask returns null, so finalizeXML leaves that tag out.
	 */
	public static String formatarValor(Date value, String mask) {
		if(mask == null || "".equals(mask)) {
			mask = "TDateTimeUTC";
		}
		
		if("AAMM".equals(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyMM");
			return df.format(value);
		}
		else if("TDateTimeUTC".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return df.format(value) + getTimeZone();
		}
		else if("TData".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(value);
		}
		else if("TTime".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			return df.format(value);
		}
		else if("HHmmss".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("HHmmss");
			return df.format(value);
		}
		else if("yyyyMMdd".equalsIgnoreCase(mask)) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			return df.format(value);
		}
		
		return null;
	}

	/**
	 * Captura o fuso horário local (sempre negativo; padrão -03:00).
	 */
	private static String getTimeZone() {
		Calendar cal = Calendar.getInstance();
		// The offset is zone plus daylight saving, in minutes, and its sign is discarded. A -03:00
		// zone gives -10800000 ms, then -180, then 180, which maps to "-03:00". Any other
		// magnitude, such as 0 or 210, falls through to the final return.
		int tz = Math.abs(((cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET)) / 1000 / 60));
		
		switch (tz) {
			case 60:return "-01:00";
			case 120:return "-02:00";
			case 180:return "-03:00";
			case 240:return "-04:00";
			case 300:return "-05:00";
		}
		
		return "-03:00";
	}

	/**
	 * Prepends c until the length reaches tamanho. Called with an empty value it builds a run, so
	 * concatLeft("", 3, "#") gives "###", and a tamanho of 0 gives an empty string.
	 */
	private static String concatLeft(String value, int tamanho, String c) {
		while(value.length() < tamanho) {
			value = c + value;
		}
		return value;
	}
	
	/**
	 * Cálculo do código DV.
	 */
	private static String calcChNFeDV(String chave) {
		/* Módulo 11: pesos de 2 a 9, contados da direita para a esquerda.
		   Restos 0 e 1 resultam em DV 0; caso contrário, DV = 11 - resto. */
		
		int peso = 2; // Inicia 2
		int soma = 0;
		for (int i=chave.length()-1; i >= 0; i--) {
			int v = Integer.parseInt(String.valueOf(chave.charAt(i)));
			soma += v * peso;
			
			peso++; // De 2 a 9
			if (peso > 9) { // reinicia
				peso = 2;
			}
		}
		
		int dv = soma % 11;
		if (dv == 0 || dv == 1) {
			return "0";
		}
		
		return String.valueOf(11-dv);
	}
	
	/**
	 * Takes the next number from the shared static counter. That number forms the toString key
	 * under which the builder is registered. The new document contains only the root element.
	 */
	public CFeXMLBuilder(String versao, String rootElement) throws ParserConfigurationException {
		values = new ArrayList<CFeXMLBuilder.TagPair>();
		xmlBuilderIndex = ++lastXmlBuilderIndex;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		
		builder = factory.newDocumentBuilder();
		this.documento = builder.newDocument();
		
		Element el = documento.createElement(rootElement);
		documento.appendChild(el);
		
		_xmlBuilders.put(this.toString(), this);
	}
	
	/**
	 * Updates an entry or adds one, matching by exact path string. Repeating a path replaces the
	 * entry in its current list slot, while det[1]/... and det[2]/... stay separate. A null mask
	 * is swapped for the configured default at this point.
	 */
	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue) {
		// Define se modifica ou insere
		TagPair vNew = new TagPair(tagName, null, null, false); 
		int idx = values.indexOf(vNew);
		
		if (maskFormat == null) {
			maskFormat = getDefaultMask(tagName);
		}
		
		TagPair v = new TagPair(tagName, value, maskFormat, emptyValue);
		if (idx != -1) {
			values.set(idx, v);
		}
		else {
			values.add(v);
		}
	}
	
	/**
	 * Strips bracket parts, so infCFe/det[2]/prod/vProd finds the mask configured for
	 * infCFe/det/prod/vProd.
	 */
	private String getDefaultMask(String tagName) {
		tagName = getSimplePath(tagName);
		return XML_TAGS_DEFAULT_MASK.get(tagName);
	}
	
	/**
	 * Values reach the document only at the first getXML. Calls made after that change the list
	 * but not the output.
	 */
	public void setValue(String tagName, Object value, String maskFormat) {
		setValue(tagName, value, maskFormat, false);
	}
	
	/**
	 * Finalizes once. Later calls only serialise the same document again through
	 * XmlUtils.docToXml.
	 */
	public String getXML() throws TransformerException {
		if (!xmlFinalizado) {
			finalizeXML();
			xmlFinalizado = true;
		}
		
		return XmlUtils.docToXml(documento, true);
	}
	
	private void finalizeXML() {
		// Ordena pelo padrão do XML
		List<TagPair> sortedValues = ordernarTags();
		
		// Entries are taken in sorted order, so elements created for new paths are appended in
		// that order. A null formatted value skips the entry before any element is created.
		for (TagPair tagValue : sortedValues) {
			// Formatar o valor com a máscara
			String fValue = tagValue.emptyValue ? null : formatarValor(tagValue.value, tagValue.maskFormat);

			if (fValue == null) {
				continue;
			}
			
			// Every entry that reaches this line has a non-null value, so any missing elements
			// along the path are created.
			Element item = getElement(documento.getDocumentElement(), tagValue.tagPath, (!tagValue.emptyValue && fValue != null));
			if (tagValue.emptyValue) {
				if (item != null) {
					item.getParentNode().removeChild(item);
				}
				continue;
			}
			
			setElementValue(item, fValue);
		}
	}
	
	private void setElementValue(Element item, String value) {
		// setTextContent replaces all existing children of the element with this text.
		item.setTextContent(value);
	}
	
	/**
	 * Resolves each segment in turn through getChild, starting from startElement. Paths exclude
	 * the root element, as in infCFe/ide/CNPJ under CFe.
	 */
	private Element getElement(Element startElement, String tagPath, boolean forceCreate) {
		String[] path = tagPath.split("/");
		
		Element currentPath = startElement;
		for(String nodeName : path) {
			currentPath = getChild(currentPath, nodeName, forceCreate);
		}

		return currentPath;
	}
	
	/**
	 * Matching uses getElementsByTagName, which searches every descendant of parentNode, not just
	 * direct children. New elements are always appended as the last child of parentNode.
	 */
	private Element getChild(Element parentNode, String nodeName, boolean forceCreate) {
		String attName = getAttName(nodeName);
		// Attribute form, such as det[@nItem='2']: returns the first descendant det whose nItem is
		// "2", or appends a new det carrying that attribute.
		if (attName != null) { // possui atributo
			String attValue = getAttValue(nodeName, attName);
			String eleName = getElementName(nodeName);
			
			if (attValue != null) {
				NodeList childs = parentNode.getElementsByTagName(eleName);
				for (int i=0; i<childs.getLength(); i++) {
					Node node = childs.item(i);
					Node att = node.getAttributes().getNamedItem(attName);
					if (att != null && attValue.equals(att.getTextContent())) {
						return (Element) node;
					}
				}
			}
			
			if (forceCreate) {
				Element el = createElement(parentNode, eleName);
				el.setAttribute(attName, attValue);
				return el;
			}

			return null;
		}
		else {
			// Index form is 1-based. For det[3] with one det present, two are appended and the
			// last one is returned. With three or more present, the third is returned.
			String index = getIndexNumber(nodeName);
			if (index != null) {
				String eleName = getElementName(nodeName);
				int i = Integer.valueOf(index).intValue();
				
				NodeList childs = parentNode.getElementsByTagName(eleName);
				if (childs.getLength() < i) {
					if (forceCreate) {
						Element last = null;
						// a NodeList é dinâmica: cresce a cada elemento criado
						while (childs.getLength() < i) {
							last = createElement(parentNode, eleName);
						}
						
						return last;
					}
					else {
						return null;
					}
				}
				else {
					return (Element) childs.item(i-1);
				}
			}
			else {
				// Plain name: returns the first matching descendant, or a new child when creation
				// is allowed.
				NodeList childs = parentNode.getElementsByTagName(nodeName);
				if (childs.getLength() < 1) {
					return forceCreate ? createElement(parentNode, nodeName) : null;
				}
				else {
					return (Element) childs.item(0);
				}
			}
		}
	}
	
	private Element createElement(Element parentNode, String nodeName) {
		Element el = parentNode.getOwnerDocument().createElement(nodeName);
		parentNode.appendChild(el);
		return el;
	}

	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private static final Pattern ATTINDEX_REGEX = Pattern.compile("\\[(.+?)\\]");
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");
	
	private String getElementName(String nodeName) {
		Matcher matcher = ELENAME_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		else {
			return nodeName;
		}
	}
	
	/**
	 * With no attribute name, it returns the raw bracket content, so det[2] gives "2". The sort's
	 * index comparison relies on this.
	 */
	private String getAttValue(String nodeName, String attName) {
		if (attName == null) {
			Matcher matcher = ATTINDEX_REGEX.matcher(nodeName);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		else {
			Matcher matcher = ATTVALUE_REGEX.matcher(nodeName);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		
		return null;
	}

	private String getIndexNumber(String nodeName) {
		Matcher matcher = INDEX_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(2);
		}
		else {
			return null;
		}
	}

	private String getAttName(String nodeName) {
		Matcher matcher = ATTNAME_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		else {
			return null;
		}
	}
	
	public Element getRootElement() {
		return documento.getDocumentElement();
	}
	
	/**
	 * Sorts values in place and returns that same list. posicaoOriginal is a copy of the insertion
	 * order, used to break ties.
	 */
	private List<TagPair> ordernarTags() {
		List<TagPair> posicaoOriginal = new ArrayList<TagPair>(values.size());
		for (Iterator<TagPair> iterator = values.iterator(); iterator.hasNext();) {
			posicaoOriginal.add(iterator.next());
		}
		
		Comparator<? super TagPair> xmlComparator = new Comparator<TagPair>() {
	        @Override
	        public int compare(TagPair item1, TagPair item2) {
	            // null-safe check
	            if (item1 == null || item2 == null) {
	        		return 0;
	            }

	            String tagPath1 = item1.tagPath;
	            String tagPath2 = item2.tagPath;
	            
	            if (tagPath1 == null || tagPath2 == null) {
	        		return 0;
	            }
	            
	            // Ordena por atributo índice
				if (sameBasePath(tagPath1, tagPath2)) {
					String attValue1 = getPathAttValue(getBasePath(tagPath1), tagPath1);
					String attValue2 = getPathAttValue(getBasePath(tagPath2), tagPath2);
					
					// Paths whose first bracketed segment shares a base are compared by that
					// segment's value as an integer. So infCFe/det[2]/prod/vProd sorts before
					// infCFe/det[10]/prod/xProd, keeping each item's tags together. Equal values,
					// or a value that is not an integer, fall through to the configured order.
					if (attValue1 != null && !attValue1.equals(attValue2)) { // só compara se o atributo existir e os valores forem diferentes
						try {
							int val1 = Integer.valueOf(attValue1);
							int val2 = Integer.valueOf(attValue2);
							
							return val1 <= val2 ? -1 : 1;
						}
						catch(Exception ex) {
							// atributo não numérico: segue com a ordem das tags
						}
					}
				}
				
				if (tagPath1.indexOf("[") > 0) {
					tagPath1 = getSimplePath(tagPath1);
				}

				if (tagPath2.indexOf("[") > 0) {
					tagPath2 = getSimplePath(tagPath2);
				}
				
				// Paths that differ only inside brackets and were not ordered above compare equal.
				// Collections.sort is stable, so they keep their current list order.
				if (tagPath1.equals(tagPath2)) {
					return 0;
				}
				
				// Both lookups use the configured tag order. A path absent from the config goes right
				// after its nearest listed parent's group, and such paths keep their insertion order
				// among themselves.
				int idx1 = posicaoTag(tagPath1);
				int idx2 = posicaoTag(tagPath2);

				// The snapshot lookup goes through TagPair.equals, which finds the entry with the
				// same path.
				if (idx1 == idx2) {
					idx1 = posicaoOriginal.indexOf(item1);
					idx2 = posicaoOriginal.indexOf(item2);
				}
				
				if (idx1 > idx2) {
					return 1;
				}
				else {
					return -1;
				}
	        }
	    };
	    
	    Collections.sort(values, xmlComparator);
	    return values;
	}

	/**
	 * Twice the path's position in the config. A path not listed there goes right after the last
	 * listed path under its nearest listed parent (an odd value); with no listed parent it goes last.
	 */
	private static int posicaoTag(String path) {
		// Example config: infCFe/ide/CNPJ, infCFe/ide/signAC, infCFe/emit/CNPJ. infCFe/ide/signAC
		// ranks 2. Unlisted infCFe/ide/xNome has parent infCFe/ide, whose last listed child is at
		// 1, so it ranks 3, before emit/CNPJ at 4. Unlisted infCFe/total/vCFe falls back to parent
		// infCFe, so it ranks 5, and other/x ranks 2*3+1 = 7.
		int i = XML_TAGS_SORTED.indexOf(path);
		if (i >= 0) return 2 * i;
		for (String pai = path; pai.lastIndexOf('/') > 0; ) {
			pai = pai.substring(0, pai.lastIndexOf('/'));
			for (int j = XML_TAGS_SORTED.size() - 1; j >= 0; j--) {
				if (XML_TAGS_SORTED.get(j).startsWith(pai + "/")) return 2 * j + 1;
			}
		}
		return 2 * XML_TAGS_SORTED.size() + 1;
	}

	protected String getPathAttValue(String basePath, String fullPath) {
		String[] bPath = basePath.split("/");
		String[] fPath = fullPath.split("/");

		String textPart = fPath[bPath.length-1];
		String attName = getAttName(textPart);
		String attValue = getAttValue(textPart, attName);
			
		return attValue;
	}
	
	protected boolean sameBasePath(String tagPath1, String tagPath2) {
		return getBasePath(tagPath1).equals(getBasePath(tagPath2));
	}

	/**
	 * A path without brackets comes back unchanged, so two different plain paths never share a
	 * base.
	 */
	private String getBasePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for(int i=1; i<path.length; i++) {
			// Se acha um índice, não pode seguir.
			// Ex: infCFe/det[2]/prod/CFOP resulta em infCFe/det.
			tagPath += "/" + getElementName(path[i]);
			if (path[i].indexOf("[") >= 0) {
				break;
			}
		}
		
		return tagPath;
	}
	 
	protected String getSimplePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for(int i=1; i<path.length; i++) {
			tagPath += "/" + getElementName(path[i]);
		}
		
		return tagPath;
	}

	/**
	 * This string is also the registry key and the UID, so changing its format changes what
	 * getXMLBuilder accepts.
	 */
	@Override
	public String toString() {
		return "[CF-e XMLBUILDER:" + this.xmlBuilderIndex + "]";
	}
	
	/**
	 * Obtém um XMLBuilder.
	 */
	public static CFeXMLBuilder getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject == null) {
			throw new L2Exception("O XML n\u00e3o pode ser nulo.");
		}
		else if (xmlObject instanceof CFeXMLBuilder) {
			return (CFeXMLBuilder) xmlObject;
		}
		else if (!_xmlBuilders.containsKey(String.valueOf(xmlObject))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(xmlObject) + "') n\u00e3o existe.");
		}
		
		CFeXMLBuilder xmlBuilder = _xmlBuilders.get(String.valueOf(xmlObject));
		
		return xmlBuilder;
	}
	
	@Override
	public String getUID() {
		return this.toString();
	}

}
