/*
 * Collects tag path/value pairs and turns them into a DOM document only when getXML is called. The
 * constructor loads the tag order and default masks from a settings file, creates the root, seeds
 * cUF and tpAmb from the connector and registers the builder in a static map under its UID.
 * setValue fills a list of TagPair. getChaveAcesso derives the access key and cDV from those
 * values. getXML sorts, formats and writes the values, then sets Id and versao on the inf element.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Monta o lote da MDF-e (enviMDFe) a partir de pares caminho/valor, como o CTeXMLBuilder: a ordem
 * das tags e as máscaras padrão vêm de l2s-mdfe-xml-config.xml (ao lado das classes ou no pacote),
 * a chave de acesso é calculada dos campos de ide/emit e vai no Id de infMDFe.
 */
public class MDFeXMLBuilder implements Serializable, XMLBuilderIntf, RecoverableObject {

	private static final long serialVersionUID = 2480339162711736045L;

	/**
	 * Builders by UID, filled by the constructor and read by getXMLBuilder.
	 */
	protected static Map<String, XMLBuilderIntf> _xmlBuilders = new TreeMap<String, XMLBuilderIntf>();
	/**
	 * Parsed settings cached per file name, so a file that loads successfully is read only once.
	 */
	private static Map<String, List<String[]>> SETTINGS = new TreeMap<String, List<String[]>>();
	/**
	 * Counter behind the number in each builder's UID; it starts at 0, so the first builder gets
	 * 1.
	 */
	private static int lastXmlBuilderIndex = 0;

	/** Campos da chave: caminho a partir do grupo inf, tamanho (AAMM = ano e mês de dhEmi). */
	private static final String[] CHAVE_MDFE = { "ide/cUF:2", "ide/dhEmi:AAMM", "emit/CNPJ:14", "ide/mod:2",
			"ide/serie:3", "ide/nMDF:9", "ide/tpEmis:1", "ide/cMDF:8" };

	/**
	 * idLote is a path from the root, not from infPath, so it lands directly under enviMDFe and
	 * outside MDFe/infMDFe.
	 */
	public static MDFeXMLBuilder criarXML(SEFAZConector conn, String versao) throws ParserConfigurationException, L2Exception {
		MDFeXMLBuilder b = new MDFeXMLBuilder("enviMDFe", "MDFe/infMDFe", "MDFe", "http://www.portalfiscal.inf.br/mdfe",
				"l2s-mdfe-xml-config.xml", CHAVE_MDFE, versao, conn);
		b.setValue("idLote", "1", null);
		return b;
	}

	private final int xmlBuilderIndex;
	private final Document documento;
	private final String infPath, idPrefix, versao, timeZone;
	private final String[] chaveCampos;
	private final List<String[]> settings;
	private final List<TagPair> values = new ArrayList<TagPair>();
	private String chaveAcesso;
	/**
	 * Set by the first successful getXML; after that, calls only serialize the document again.
	 */
	private boolean finished = false;

	protected MDFeXMLBuilder(String root, String infPath, String idPrefix, String ns, String settingsFile,
			String[] chaveCampos, String versao, SEFAZConector conn) throws ParserConfigurationException, L2Exception {
		this.xmlBuilderIndex = ++lastXmlBuilderIndex;
		this.infPath = infPath;
		this.idPrefix = idPrefix;
		this.versao = versao;
		this.chaveCampos = chaveCampos;
		this.settings = loadSettings(settingsFile);
		// Null when the connector has no time zone parameter; otherwise its text, which is passed
		// to every date formatting in getXML.
		this.timeZone = conn.getParametro(SEFAZConector.PARAM_TIMEZONE) == null ? null : String.valueOf(conn.getParametro(SEFAZConector.PARAM_TIMEZONE));
		documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element el = documento.createElement(root);
		// For MDF-e the root enviMDFe differs from idPrefix MDFe, so it gets versao. When root and
		// idPrefix are equal, as for NFCom, versao goes only on the inf element in getXML.
		if (versao != null && !root.equals(idPrefix)) {
			el.setAttribute("versao", versao);
		}
		el.setAttribute("xmlns", ns);
		documento.appendChild(el);
		// UF e ambiente do conector (o chamador pode trocar)
		setValue(infPath + "/ide/cUF", String.valueOf(conn.getCodUF()), null);
		setValue(infPath + "/ide/tpAmb", String.valueOf(conn.getTipoAmbiente()), null);
		// Registered under toString, which needs xmlBuilderIndex and idPrefix to be set above.
		_xmlBuilders.put(toString(), this);
	}

	/** Cada item: {caminho, máscara}, na ordem do leiaute. */
	private static synchronized List<String[]> loadSettings(String file) throws L2Exception {
		List<String[]> tags = SETTINGS.get(file);
		if (tags != null) {
			return tags;
		}
		try {
			// Looks first in the folder that holds ServersXML's classes, or beside its jar when
			// the code source is a file. The location is URL-decoded so that encoded characters in
			// the path resolve.
			String path = URLDecoder.decode(ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "UTF-8");
			File f = new File(path);
			f = new File(f.isFile() ? f.getParentFile() : f, file);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// When no file is there, the resource is read from the classpath relative to this
			// class's package.
			Document doc = f.exists() ? dbf.newDocumentBuilder().parse(f)
					: dbf.newDocumentBuilder().parse(MDFeXMLBuilder.class.getResourceAsStream(file));
			NodeList nl = doc.getDocumentElement().getElementsByTagName("tag");
			tags = new ArrayList<String[]>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element t = (Element) nl.item(i);
				// A blank mask attribute becomes null, so the value falls to DataFormatUtils'
				// unmasked rules.
				tags.add(new String[] { t.getAttribute("name"), StrUtils.isNullOrEmpty(t.getAttribute("mask")) ? null : t.getAttribute("mask") });
			}
		} catch (Exception e) {
			// Any failure, including a missing resource, becomes an L2Exception and nothing is
			// cached, so the next call tries again.
			throw new L2Exception("Falha ao ler as configurações '" + file + "': " + e.getMessage());
		}
		SETTINGS.put(file, tags);
		return tags;
	}

	@Override
	public void setValue(String tagPath, Object value, String maskFormat) throws L2Exception {
		// Without an explicit mask, the path reduced by TagPair.getSimplePath is matched against
		// the settings. The loop does not stop at a match, so when a name appears twice the last
		// entry's mask wins.
		if (maskFormat == null) {
			String simple = TagPair.getSimplePath(tagPath);
			for (String[] s : settings) {
				if (s[0].equals(simple)) {
					maskFormat = s[1];
				}
			}
		}
		TagPair tp = new TagPair(tagPath, value, maskFormat, false);
		// A pair equal to an existing one by TagPair's equals replaces it in place and keeps its
		// position; otherwise it is appended.
		int pos = values.indexOf(tp);
		if (pos != -1) {
			values.set(pos, tp);
		} else {
			values.add(tp);
		}
	}

	private Object getValue(String tagPath) {
		for (TagPair tp : values) {
			if (tagPath.equals(tp.tagPath)) {
				return tp.value;
			}
		}
		// A path that was never set reads as an empty string, not null.
		return "";
	}

	@Override
	public String getChaveAcesso() {
		// Computed once, so values set after the first call change neither the key nor cDV.
		if (chaveAcesso == null) {
			StringBuilder ch = new StringBuilder();
			for (String campo : chaveCampos) {
				String[] c = campo.split(":");
				Object v = getValue(infPath + "/" + c[0]);
				// AAMM takes dhEmi's two-digit year and month. Other fields keep only their digits
				// and go through concatLeft with the field size and "0".
				if ("AAMM".equals(c[1])) {
					Date d = v instanceof Date ? (Date) v : DateUtils.getDate(v);
					ch.append(new SimpleDateFormat("yyMM").format(d));
				} else {
					ch.append(DataFormatUtils.concatLeft(StrUtils.somenteNumeros(String.valueOf(v)), Integer.parseInt(c[1]), "0"));
				}
			}
			// Mod-11 check digit: weights 2 to 9 from the rightmost digit, restarting at 2 after
			// 9. Example: a sum of 105 leaves 105 % 11 = 6, so dv = 5. Remainders 0 and 1 give 11
			// and 10, and both are written as 0.
			int peso = 2, soma = 0;
			for (int i = ch.length() - 1; i >= 0; i--) {
				soma += (ch.charAt(i) - '0') * peso;
				peso = peso == 9 ? 2 : peso + 1;
			}
			int dv = 11 - soma % 11;
			String cDV = String.valueOf(dv >= 10 ? 0 : dv);
			try {
				// cDV is stored like any other value so that getXML writes it under ide; its null
				// mask still picks up the settings mask.
				setValue(infPath + "/ide/cDV", cDV, null);
			} catch (L2Exception e) {
				// não ocorre
			}
			// The eight fields give 2+4+14+2+3+9+1+8 = 43 digits, and cDV makes the key 44.
			chaveAcesso = ch + cDV;
		}
		return chaveAcesso;
	}

	@Override
	public String getXML() throws TransformerException {
		if (!finished) {
			try {
				// The key is computed before any element is written, so cDV is already among the
				// values being ordered.
				String chave = getChaveAcesso();
				List<String> ordem = new ArrayList<String>();
				for (String[] s : settings) {
					ordem.add(s[0]);
				}
				// Values are written in the layout order from settings, so elements are created in
				// that sequence. A value that formats to null creates no element.
				for (TagPair tp : TagPair.ordernarTags(values, ordem)) {
					String valor = DataFormatUtils.formatarValor(tp.value, tp.maskFormat, timeZone);
					if (valor != null) {
						getElement(tp.tagPath).setTextContent(valor);
					}
				}
				Element inf = getElement(infPath);
				// Id is idPrefix plus the key, for example MDFe followed by 44 digits.
				inf.setAttribute("Id", idPrefix + chave);
				inf.setAttribute("versao", versao);
				finished = true;
			} catch (L2Exception e) {
				// Only the message of the L2Exception is carried over.
				throw new TransformerException(e.getMessage());
			}
		}
		return XmlUtils.docToXml(documento, true);
	}

	/** Caminho relativo à raiz; "det[2]" é o segundo det, "x[@a='1']" o x com o atributo a = 1. */
	private Element getElement(String tagPath) throws L2Exception {
		Element el = documento.getDocumentElement();
		for (String niv : tagPath.split("/")) {
			String name = TagPair.getElementName(niv);
			String att = TagPair.getAttName(niv);
			// A segment with an attribute filter ignores any index, so it always targets the first
			// match.
			String idx = att == null ? TagPair.getIndexNumber(niv) : null;
			String attValue = att == null ? null : TagPair.getAttValue(niv, att);
			List<Element> filhos = new ArrayList<Element>();
			for (org.w3c.dom.Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && name.equals(n.getNodeName())
						&& (att == null || ((Element) n).getAttribute(att).equals(attValue))) {
					filhos.add((Element) n);
				}
			}
			// Indexes are 1-based and default to 1. Example: for "det[3]" with one det present,
			// two det elements are appended and the second new one is returned. A missing child
			// chosen by an attribute filter is created with that attribute.
			int pos = idx == null ? 1 : Integer.parseInt(idx);
			Element filho = filhos.size() >= pos ? filhos.get(pos - 1) : null;
			while (filhos.size() < pos) {
				filho = documento.createElement(name);
				if (att != null) {
					filho.setAttribute(att, attValue);
				}
				el.appendChild(filho);
				filhos.add(filho);
			}
			el = filho;
		}
		return el;
	}

	@Override
	public String getUID() {
		return toString();
	}

	@Override
	public String toString() {
		// For MDF-e, the third builder created gives "[MDFE-XMLBUILDER:3]".
		return "[" + idPrefix.toUpperCase() + "-XMLBUILDER:" + xmlBuilderIndex + "]";
	}

	/**
	 * Accepts a builder itself or its UID. Anything else is looked up through String.valueOf, and
	 * an unknown key raises L2Exception.
	 */
	public static XMLBuilderIntf getXMLBuilder(Object p) throws L2Exception {
		if (p instanceof XMLBuilderIntf) {
			return (XMLBuilderIntf) p;
		}
		if (!_xmlBuilders.containsKey(String.valueOf(p))) {
			throw new L2Exception("O XML informado ('" + String.valueOf(p) + "') não existe.");
		}
		return _xmlBuilders.get(String.valueOf(p));
	}
}
