/*
 * Builds a CT-e XML document from path/value pairs. Callers create a builder through criarXML,
 * which registers it under its toString key so getXMLBuilder can find it again, then store values
 * with setValue using slash paths such as CTe/infCte/ide/nCT. Nothing reaches the DOM until
 * getXML. That call computes the access key (storing its check digit in ide/cDV), writes the pairs
 * in the tag order and with the default masks read once from the settings file, and stamps Id and
 * versao on infCte. Only the first getXML call builds the document; later calls just serialize it
 * again.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class CTeXMLBuilder implements Serializable,XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = 6188252452231648961L;

	private static final String XML_SETTINGS_FILE = "l2s-cte-xml-config.xml";
	/**
	 * Runs before the static block below because initializers run in textual order, so the block
	 * can read the parsed settings.
	 */
	private static Document XML_SETTINGS = loadXMlSettings();
	private static List<String> XML_TAGS_SORTED;
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	
	// lê a ordem das tags e as máscaras padrão do arquivo de configuração
	static{
		NodeList nl = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		XML_TAGS_SORTED = new ArrayList<String>(nl.getLength());
		for (int i = 0; i < nl.getLength(); i++) {
			if(nl.item(i).hasAttributes()){
				Node n = nl.item(i).getAttributes().getNamedItem("name");
				if(n != null && n.getNodeValue() != null){
					String tagName = n.getNodeValue();
					XML_TAGS_SORTED.add(tagName);
					n = nl.item(i).getAttributes().getNamedItem("mask");
					if(n != null && n.getNodeValue() != null && !"".equals(n.getNodeValue())){
						XML_TAGS_DEFAULT_MASK.put(tagName, n.getNodeValue());
					}
				}
			}
		}
	}
	
	/**
	 * Keyed by toString(), for example "[CTE-XMLBUILDER:3]", which is the string getXMLBuilder
	 * accepts in place of the object.
	 */
	protected static Map<String, CTeXMLBuilder> _xmlBuilders = new TreeMap<String, CTeXMLBuilder>();

	public static boolean DEBUG = false;

	public static CTeXMLBuilder criarXML(String versao) throws ParserConfigurationException, L2Exception {
		CTeXMLBuilder builder = new CTeXMLBuilder(versao, "enviCTe");

		builder.getRootElement().setAttribute("xmlns", "http://www.portalfiscal.inf.br/cte");
		
		_xmlBuilders.put(builder.toString(), builder);
		return builder;

	}

	/**
	 * tipoDocFiscal "CTEOS" cria o CT-e OS (raiz CTeOS, caminhos a partir de "infCte/"); os
	 * demais, o lote enviCTe da versão informada.
	 */
	public static CTeXMLBuilder criarXML(String tipoDocFiscal, String versao) throws ParserConfigurationException, L2Exception {
		// The comparison ignores case, so "cteos" also selects the CT-e OS layout.
		if (!"CTEOS".equalsIgnoreCase(tipoDocFiscal)) {
			return criarXML(versao);
		}
		CTeXMLBuilder builder = new CTeXMLBuilder(versao, "CTeOS");
		// Shortens every path prefix. Key fields are then read from infCte/ide/..., and
		// ordernarTags and getDefaultMask adapt the CTe/-prefixed settings to match.
		builder.infPath = "infCte";
		_xmlBuilders.put(builder.toString(), builder);
		return builder;
	}

	/**
	 * Tries the external settings file first and silently falls back to the bundled classpath
	 * resource if it is absent or fails to parse. Returns null if the bundled one also fails.
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = factory.newDocumentBuilder();

			InputSource is = getXMLServers(true);
			
			if(is!=null){
				try{
					return builder.parse(is);
				} catch (Exception e) {
					//não faz nada
				}
			}
			
			return builder.parse(getXMLServers(false));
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
	 * With custom true, looks for the settings file next to the code location of ServersXML: the
	 * parent folder when that location is a jar file, or the folder itself when it is a classes
	 * directory. Percent escapes such as %20 are URL-decoded first. Returns null when that file
	 * does not exist.
	 */
	public static InputSource getXMLServers(boolean custom){
		try{
			if(custom){
				String path = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
				if(path.contains("%")){
					try {
						path = URLDecoder.decode(path,"UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				File f = new File(path);
				if(f.isFile()){
					path = f.getParent()+File.separator+XML_SETTINGS_FILE;
				}else{
					path = f.getPath()+File.separator+XML_SETTINGS_FILE;
				}
				
				System.out.println("CUSTOM XML: "+path);
				f = new File(path);
				if(f.exists()){
					System.out.println("L2S: GNRE usando o XML: "+path);
					return new InputSource(new FileInputStream(f));
				}
			}else{
				return new InputSource(CTeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * Left-pads by repeated prepending. For example, ("7", 3, "0") gives "007", and a value
	 * already at least size long is returned unchanged.
	 */
	private static String concatLeft(String val, int size, String compl){
		while(val.length() < size){
			val = compl + val;
		}
		return val;
	}
	
	//Instance Vars
	private int xmlBuilderIndex;
	private Document documento;
	private List<TagPair> values = new ArrayList<TagPair>();
	private boolean finished = false;
	private String chaveAcesso;
	private static int lastXmlBuilderIndex = 0;
	private String timeZone;
	/**
	 * Prefix for all value paths; key fields are read from infPath + "/ide/...".
	 */
	private String infPath = "CTe/infCte";
	private String versao;

	public CTeXMLBuilder(String versao,String rootElementName) throws ParserConfigurationException {
		// The static counter makes each builder's toString key distinct within the running JVM.
		xmlBuilderIndex = ++lastXmlBuilderIndex;
		this.versao = versao;
		documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element el = documento.createElement(rootElementName);
		if (versao != null) {
			el.setAttribute("versao", versao);
		}
		el.setAttribute("xmlns", "http://www.portalfiscal.inf.br/cte");
		
		documento.appendChild(el);
	}

	/**
	 * Linear search by exact path; a path never set yields "", which then becomes part of the
	 * access key.
	 */
	private Object getValue(String tagName) {
		for (TagPair tagPair : values) {
			if(tagName.equals(tagPair.tagPath)){
				return tagPair.value;
			}
		}
		return "";
	}

	/**
	 * The probe pair carries only the path. If an equal entry exists, it is replaced in its
	 * original position, so setting a path twice keeps one entry with the last value. A null mask
	 * falls back to the configured default.
	 */
	private void setValue(String tagName, Object valor, String mascara, boolean vazio) {
		TagPair temp= new TagPair(tagName, null, null, false);
		int pos = values.indexOf(temp);
		
		if(mascara == null){
			mascara = getDefaultMask(tagName);
		}
		TagPair val = new TagPair(tagName, valor, mascara, vazio);
		
		if (pos != -1) {
			values.set(pos, val);
		} else {
			values.add(val);
		}
	}
	
	private String getDefaultMask(String tagName) {
		tagName = TagPair.getSimplePath(tagName);
		// The CT-e OS paths start at infCte; the settings list them under CTe/.
		return XML_TAGS_DEFAULT_MASK.get("infCte".equals(infPath) ? "CTe/" + tagName : tagName);
	}

	public void setValue(String tagName, Object data, String mask) throws L2Exception{
		setValue(tagName, data, mask, false);
	}

	public String getXML() throws TransformerException {
		if (!finished) {
			try {
				// The key must be computed before addTo, because it stores cDV among the values
				// that addTo writes.
				String chaveAcesso = getChaveAcesso();
				addTo(null);
				// Uses the last path segment: "CTe/infCte" and "infCte" both look up "infCte".
				Element elInfCTe = (Element) documento.getElementsByTagName(infPath.substring(infPath.lastIndexOf('/') + 1)).item(0);
				elInfCTe.setAttribute("Id", "CTe"+chaveAcesso);
				elInfCTe.setAttribute("versao", versao == null ? "3.00" : versao);
				// The version check is a string comparison, so "4.00" qualifies and "3.00" does
				// not. The infCte parent, the CTe element, is detached and made the document root.
				if (versao != null && versao.compareTo("4.00") >= 0 && "enviCTe".equals(getRootElement().getTagName())) {
					// CT-e 4.00 has no lote: the CTe is sent on its own (CTeRecepcaoSincV4).
					Element cte = (Element) elInfCTe.getParentNode();
					cte.setAttribute("xmlns", "http://www.portalfiscal.inf.br/cte");
					documento.removeChild(getRootElement());
					documento.appendChild(cte);
				}
				finished = true;
			} catch (L2Exception e) {
				throw new TransformerException(e.getMessage(), e);
			}
		}
		return XmlUtils.docToXml(documento,true);
	}

	private void addTo(Element element) throws L2Exception {

		// Values are written in the configured tag order, not the order setValue was called.
		List<TagPair> list = ordernarTags();

		for (TagPair tagPair : list) {

			// Pairs flagged as empty produce null and, like any value that formats to null, are
			// passed over by the check below.
			String valor = tagPair.emptyValue ? null : DataFormatUtils.formatarValor(tagPair.value,
					tagPair.maskFormat, getTimeZone());

			if (valor != null) {
				
				Element el = getElement(documento.getDocumentElement(),tagPair.tagPath,!tagPair.emptyValue);
				
				if(tagPair.emptyValue){
					if(el!=null){
						el.getParentNode().removeChild(el);
					}
				}else{
					setElementValue(el, valor);
				}
			}

		}

		// getXML passes null; a non-null element receives a deep copy of this document's root,
		// imported into that element's document.
		if (element != null) {
			element.appendChild(element.getOwnerDocument().importNode(documento.getDocumentElement(), true));
		}
	}

	private String getTimeZone() {
		if(timeZone==null){
			// Fetched once per builder and reused for every date formatted.
			timeZone = AbsXMLBuilder.getTimeZone();
		}
		return timeZone;
	}

	private void setElementValue(Element element, String valor) {
		element.setTextContent(valor);
	}

	private Element getElement(Element pai, String tagPath, boolean add) throws L2Exception {
		// Each segment is resolved from the element found for the previous one, starting at the
		// document root. With add false, a missing level makes later steps receive null.
		String[] nivels = tagPath.split("/");
		Element el = pai;
		for (String niv : nivels) {
			el = getChild(el, niv, add);
		}
		return el;
	}
	
	private Element getChild(Element pai, String name, boolean add) throws L2Exception {
		// A segment takes one of three forms: a name with an attribute selector, a name with a
		// 1-based index, or a plain name. In every form the search uses getElementsByTagName,
		// which matches descendants at any depth, not only direct children.
		String att = TagPair.getAttName(name);
		if(att!=null){
			
			String valor = TagPair.getAttValue(name, att);
			name = getElementName(name);
			if(valor!=null){
				NodeList nl = pai.getElementsByTagName(name);
				for(int i = 0; i< nl.getLength(); i++){
					Node n = nl.item(i);
					Node node = n.getAttributes().getNamedItem(att);
					if(node!=null && valor.equals(node.getTextContent())){
						return (Element) n;
					}
				}
			}
			
			// A new element gets the selector's attribute so the next lookup with the same
			// selector finds it.
			if(add){
				Element el =  createElement(pai, name);
				el.setAttribute(att, valor);
				return el;
			}
			
			return null;
		}
		
		String nivNum = TagPair.getIndexNumber(name);
		if(nivNum!=null){
			name = getElementName(name);
			int indice = Integer.valueOf(nivNum);
			NodeList nl = pai.getElementsByTagName(name);
			if(nl.getLength() < indice){
				if(add){
					Element el=null;
					// The DOM NodeList is live, so each appended element raises its length. For
					// "infQ[3]" with one existing infQ, two are created and the last one is
					// returned.
					while(nl.getLength() < indice){
						el = createElement(pai, name);
					}
					return el;
				}else{
					return null;
				}
			}else{
				// The index is 1-based, so "infQ[1]" maps to item(0).
				return (Element) nl.item(indice-1);
			}
		}
		
		NodeList nl = pai.getElementsByTagName(name);
		if(nl.getLength() < 1){
			return add ? createElement(pai, name) : null;
		}else{
			return (Element) nl.item(0);			
		}
		
	}
	
	private Element createElement(Element pai, String name) throws L2Exception{
		try{
			Element el= pai.getOwnerDocument().createElement(name);
			pai.appendChild(el);
			return el;
		}catch (Exception e) {
			throw new L2Exception("Falha ao criar o elemento: '"+name+"'.");
		}	
	}
	
	/**
	 * Reluctant match up to the first '[': "infQ[2]" gives "infQ"; a name without '[' is returned
	 * whole.
	 */
	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");

	private String getElementName(String name) {
		Matcher m = ELENAME_REGEX.matcher(name);
		if(m.find()){		
			return m.group(1);
		}
		return name;
	}

	public Element getRootElement() {
		return documento.getDocumentElement();
	}

	private List<TagPair> ordernarTags() {
		List<String> sorted = XML_TAGS_SORTED;
		if ("infCte".equals(infPath)) {
			sorted = new ArrayList<String>();
			for (String tag : XML_TAGS_SORTED) {
				// Only a leading "CTe/" is removed: "CTe/infCte/ide/cUF" becomes "infCte/ide/cUF".
				sorted.add(tag.replaceFirst("^CTe/", ""));
			}
		}
		return TagPair.ordernarTags(values,sorted);
	}

	@Override
	public String toString() {
		return "[CTE-XMLBUILDER:" + xmlBuilderIndex + "]";
	}

	public static CTeXMLBuilder getXMLBuilder(Object p) throws L2Exception {
		if(p == null){
			throw new L2Exception("O XML não pode ser nulo.");
		}
		if(p instanceof CTeXMLBuilder){
			return (CTeXMLBuilder) p;
		}
		
		// Any other object is looked up by its String.valueOf form among registered builders.
		if(!_xmlBuilders.containsKey(String.valueOf(p))){
			throw new L2Exception("O XML informado ('"+String.valueOf(p)+"') não existe.");
		}
		
		return _xmlBuilders.get(String.valueOf(p));
	}
	
	@Override
	public String getUID(){
		return toString();
	}
	
	/**
	 * Computed once and cached, so the ide and emit values must be set before the first call.
	 * Serie, nCT and cCT are zero-padded to 3, 9 and 8 digits, so serie "1" becomes "001". The
	 * date part is yyMM of dhEmi. The check digit is also stored as ide/cDV.
	 */
	public String getChaveAcesso(){
		if (chaveAcesso == null) {
			
			String cUF = String.valueOf(getValue(infPath + "/ide/cUF"));
			Date edata = DateUtils.getDate(getValue(infPath + "/ide/dhEmi"));
			SimpleDateFormat diasdf = new SimpleDateFormat("yyMM");
			String eCnpj = String.valueOf(getValue(infPath + "/emit/CNPJ"));
			String modelo = String.valueOf(getValue(infPath + "/ide/mod"));
			String serie = String.valueOf(getValue(infPath + "/ide/serie"));
			String nCT = String.valueOf(getValue(infPath + "/ide/nCT"));
			String tipoEmissao = String.valueOf(getValue(infPath + "/ide/tpEmis"));
			String chNmrAleatorio = String.valueOf(getValue(infPath + "/ide/cCT"));
			
			String ch = cUF + diasdf.format(edata) + eCnpj + modelo + StrUtils.concatLeft(serie, 3, "0") + StrUtils.concatLeft(nCT, 9, "0") + tipoEmissao + StrUtils.concatLeft(chNmrAleatorio, 8, "0");
			
			
			String dv = calcChCTeDV(ch);
			try {
				setValue(infPath + "/ide/cDV", dv, null);
				chaveAcesso = ch + dv;
			} catch (L2Exception e) {
				e.printStackTrace();
			}			
		}
		return chaveAcesso;
		
	}
	
	/**
	 * Modulo 11 check digit: each digit, from right to left, is multiplied by weights 2 to 9,
	 * restarting at 2. For "123": 3·2 + 2·3 + 1·4 = 16, 16 % 11 = 5, and 11 − 5 gives "6". A
	 * remainder of 0 or 1 gives "0". Every character must be a decimal digit or parseInt throws.
	 */
	private static String calcChCTeDV(String chave){
		 int[] multiplicadores = new int[] { 2, 3, 4, 5, 6, 7, 8, 9 };
         int  modulo	  = 11;
         int  chaveTotal  = 0;
         int  pesoMult    = 0;
         int  chaveDigito = 0;
         
         int v_mult_atual = 0;
         for( int i = (chave.length() - 1); i >= 0; i-- )
         {
             chaveDigito = Integer.parseInt( String.valueOf( chave.charAt( i ) ) );
             // multiplica do último para o primeiro número, com pesos de 2 a 9 em ciclo
             chaveTotal += (chaveDigito * multiplicadores[ v_mult_atual ]);
             v_mult_atual++;
             if( v_mult_atual > 7 )
             {
                 v_mult_atual = 0;
             }
         }
         
         pesoMult = chaveTotal % modulo;
         
         if( pesoMult == 0 || pesoMult == 1)
         {
             return "0";
         }
         
         return String.valueOf( modulo - pesoMult );
	}


}
