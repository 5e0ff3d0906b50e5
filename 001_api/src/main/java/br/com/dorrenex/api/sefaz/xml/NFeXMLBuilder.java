/*
 * Builds NF-e XML documents and batch envelopes with the DOM API, driven by a settings XML that
 * lists tag paths in output order and gives their default masks. criarNFe checks the numeric
 * inputs, builds the access key with its modulo-11 check digit and records the ide and emit
 * values. setValue only records path, value and mask in a list; nothing reaches the DOM until
 * criarLote calls addTo on each note. addTo sorts the recorded entries by the configured tag
 * order, formats each through the formatarValor overloads, creates the path elements through
 * getElement and getChild, then copies the note root into the batch document. The settings
 * document, the tag order list and the default mask map are static and are filled once when the
 * class loads.
 */
package br.com.dorrenex.api.sefaz.xml;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.utils.BRUtils;
import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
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
import java.util.TimeZone;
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

/**
 * Each instance owns its own DOM document and its own pending values; the static tables below are
 * shared by all instances.
 */
public class NFeXMLBuilder implements Serializable {
	private static final long serialVersionUID = 6188252452231648960L;

	/**
	 * The same file name is used both for the external file next to the code location and for the
	 * classpath resource beside this class.
	 */
	private static final String XML_SETTINGS_FILE = "l2s-nfe-xml-config.xml";
	/**
	 * Initialized before the static block at the end of the class, which reads it, because static
	 * initializers run in textual order.
	 */
	private static Document XML_SETTINGS = loadXMlSettings();
	/**
	 * Tag paths in the order their tag elements appear in the settings file; ordernarTags uses the
	 * list index as the sort key.
	 */
	private static List<String> XML_TAGS_SORTED;
	/**
	 * Default mask per simple tag path (selectors removed), used when setValue receives a null
	 * mask.
	 */
	private static Map<String, String> XML_TAGS_DEFAULT_MASK;
	
	/**
	 * One recorded value; equality looks only at tagPath, so values.indexOf finds an entry by
	 * path, and a plain String path also compares equal.
	 */
	class TagPair implements Serializable {
		
		public String tagPath; 
		public Object value; 
		public String maskFormat;
		public Integer posicao = -1;
		/**
		 * When true, addTo writes no text for this path.
		 */
		public boolean emptyValue;
		private TagPair(String tagPath, Object value, String maskFormat, boolean emptyValue) {
			this.tagPath = tagPath;
			this.value = value;
			this.maskFormat = maskFormat;
			this.emptyValue = emptyValue;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof String) {
				return tagPath.equals((String) o);
			} else if (o instanceof TagPair) {
				return tagPath.equals(((TagPair) o).tagPath);
			} else {
				return false;
			}
		}
		
	}
	/**
	 * Pending values in insertion order until ordernarTags sorts this same list in place.
	 */
	private List<TagPair> values = new ArrayList<TagPair>();
	private Document documento;
	private String chNfe;
	/**
	 * Instance number for toString: the static counter starts at 0 and is pre-incremented, so the
	 * first builder gets 1.
	 */
	private int xmlBuilderIndex = ++lastXmlBuilderIndex;
	private static int lastXmlBuilderIndex = 0;
	
	
	public static NFeXMLBuilder criarNFe(
			SEFAZConector conector,
			Date dhEmi, 
			String mod, 
			String serie, 
			String nNF, 
			int tpEmis, 
			String cNF, 
			String versao) 
	throws ParserConfigurationException, L2Exception {
		
		// Exceptions from the connector are printed and turned into empty values, so a failing
		// lookup ends in the missing-CNPJ error below.
		String CNPJ = "";
		String xNome = "";
		
		try {
			CNPJ = conector.getCPFCNPJ();
			xNome = conector.getNome();
		} catch (Exception e) {
			e.printStackTrace();
			CNPJ = "";
			xNome = "";
		}
		
		if (StrUtils.isNullOrEmpty(CNPJ)) {
			throw new L2Exception("ERRO: CNPJ não informado. O CNPJ deve estar presente no certificado digital ou ser informado explicitamente.");
		}
		if (StrUtils.isNullOrEmpty(mod)) {
			throw new L2Exception("ERRO: O modelo do documento deve ser informado (55 = NF-e e 65 = NFC-e).");
		}
		if (StrUtils.isNullOrEmpty(serie)) {
			throw new L2Exception("ERRO: A série do documento deve ser informada.");
		}
		if (StrUtils.isNullOrEmpty(nNF)) {
			throw new L2Exception("ERRO: O número da NF (nNF) deve ser informado.");
		}
		if (StrUtils.isNullOrEmpty(cNF)) {
			throw new L2Exception("ERRO: O código da NF (cNF) deve ser informado.");
		}
		if (tpEmis < 1) {
			throw new L2Exception("ERRO: O tipo de emissão deve ser maior que ZERO (tpEmis).");
		}
		
		// código da UF do emitente
		int cUF = conector.getCodUF();
		
		// Código Numérico que compõe a Chave de Acesso
		cNF = concatLeft(checkNumbersOnly(cNF, "cNF"), 8, "0");
		
		// versao is null here, so the NFe root gets no versao attribute; the version goes on
		// infNFe instead.
		NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(null, "NFe");

		String aammEmissao = NFeXMLBuilder.formatarValor(dhEmi, "AAMM");
		
		// Key digits in order: cUF, yyMM of dhEmi, CNPJ digits, model, series padded to 3, nNF
		// padded to 9, tpEmis and cNF padded to 8; concatLeft pads but never shortens, so longer
		// inputs give a longer key.
		StringBuilder chNfe = new StringBuilder();
		chNfe.append(cUF);
		chNfe.append(aammEmissao);
		chNfe.append(checkNumbersOnly(CNPJ, "CNPJ"));
		chNfe.append(checkNumbersOnly(mod, "MODELO"));
		chNfe.append(concatLeft(checkNumbersOnly(serie, "SÉRIE"), 3, "0"));	
		chNfe.append(concatLeft(checkNumbersOnly(nNF, "nNF"), 9, "0"));
		chNfe.append(tpEmis);
		chNfe.append(cNF);
		// The check digit is computed over the digits alone, before the NFe prefix is inserted,
		// then appended at the end; the full string becomes the Id attribute and cDV goes to
		// ide/cDV.
		String cDV = calcChNFeDV(chNfe.toString());
		chNfe.insert(0, "NFe");
		chNfe.append(cDV);

		xmlBuilder.setChNfe(chNfe.toString());
		
		//natOp - Campo Texto da natureza de operação 
		String natOp = "VENDA";
		//indPag - Tipo de pagamento: 0 – pagamento à vista 1 – pagamento à prazo 2 – outros 
		int indPag = 0;
		//mod - Modelo do Documento: 55 = NF-e, 65 = NFC-e 
		//serie - Série do Documento fiscal 
		//nNF - Número do Documento Fiscal 
		//dhEmi - Data e Hora da Emissão do Documento Fiscal 
		//dhSaiEnt - Data e Hora da Entrada ou Saida do Documento Fiscal 
		//tpNF - Código do Tipo de Documento Fiscal 0 – entrada 1 – saída  
		int tpNF = 1;
		//idDest - Identificador de local de destino da operação:1 – Operação interna 2 – Operação interestadual 3 – Operação com exterior. 
		int idDest = 1;
		// cMunFG - Código do município de ocorrência do fato gerador 
		int cMunFG = 0;
		//tpImp - Formato de Impressão do DANFE: 0 - sem geração do DANFE 1 – DANFE normal, Retrato 2 – DANFE normal, Paisagem 3 – DANFE Simplificado 4 – DANFE NFC-e  
		int tpImp = 0;
		// tpEmis - Forma de emissão da NFC-e: 1 – Normal; 2 – Contingência, ver manual 
		//cDV - Dígito Verificador da Chave de Acesso da NF-e 
		//tpAmb - Identificação do Ambiente 1 – Produção 2 – Homologação 
		int tpAmb = conector.getTipoAmbiente();
		//finNFe - Finalidade de emissão da NF-e: 1 - NF-e normal 2 - NF-e complementar 3 - NF-e de ajuste 4 - Devolução/Retorno. 
		int finNFe = 1;
		//indFinal - Consumidor final: 0=Normal;1=Consumidor final 
		int indFinal = 0;
		//indPres - Indicador de presença: 1 – Operação presencial 2 – Operação não presencial, pela Internet 3 – Operação não presencial, Teleatendimento 4 – NFC-e entrega em domicílio 5 – Operação presencial, fora do estabelecimento 9 – Operação não presencial, outros. 
		int indPres = 0;
		//procEmi - Processo de emissão da NF-e: 0 – Emissão de NF-e com aplicativo do contribuinte; 1 – Emissão de NF-e avulsa, pelo Fisco; 2 – Emissão de NF-e avulsa, pelo contribuinte com seu certificado digital, através do site do Fisco; 3 – Emissão NF-e pelo contribuinte com aplicativo fornecido pelo Fisco. 
		int procEmi = 0;
		//verProc - Versão do Processo de emissão. Informar a versão do aplicativo emissor da NF-e/NFC-e 
		String verProc = "l2s.com.br-1.1.0";
		
		// forceCreate=true creates infNFe right away so its attributes can be set; the ide and
		// emit values below are only recorded and are written later by addTo.
		Element item = xmlBuilder.getElement(xmlBuilder.getRootElement(), "infNFe", true);
		item.setAttribute("Id", xmlBuilder.getChNFe());
		item.setAttribute("versao", versao);

		xmlBuilder.setValue("infNFe/ide/cUF", cUF, null);
		xmlBuilder.setValue("infNFe/ide/cNF", cNF, null);
		xmlBuilder.setValue("infNFe/ide/natOp", natOp, null);
		xmlBuilder.setValue("infNFe/ide/indPag", indPag, null);
		xmlBuilder.setValue("infNFe/ide/mod", mod, null);
		xmlBuilder.setValue("infNFe/ide/serie", serie, null);
		xmlBuilder.setValue("infNFe/ide/nNF", nNF, null);
		xmlBuilder.setValue("infNFe/ide/dhEmi", dhEmi, "TDateTimeUTC");
		// Recorded with emptyValue=true, so addTo writes no text for dhSaiEnt.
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
		xmlBuilder.setValue("infNFe/ide/verProc", verProc, null);

		xmlBuilder.setValue("infNFe/emit/CNPJ", CNPJ, null);
		// In the homologation environment (tpAmb 2) the issuer name is replaced by the fixed
		// notice text.
		xmlBuilder.setValue("infNFe/emit/xNome", tpAmb == 2 ? "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL" : xNome, null);
		
		return xmlBuilder;
	}
	
	/**
	 * Rejects any character StrUtils.isNumber refuses and reports a 1-based position, so "12a"
	 * fails at position 3; an empty string passes unchanged.
	 */
	private static String checkNumbersOnly(String value, String fieldName) throws L2Exception {
		char c;
		for (int i = 0; i < value.length(); i++) {
			c = value.charAt(i);
			if (!StrUtils.isNumber(c)) {
				throw new L2Exception("O campo '"+ fieldName +"' só pode conter números. (Valor: '"+ value +"', posição: "+ (i+1) +")");
			}
		}
		return value;
	}
	
	/**
	 * Tries the external settings file first and quietly falls back to the bundled resource if
	 * that file is absent or fails to parse; returns null when the bundled one also fails.
	 */
	public static Document loadXMlSettings() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// não resolve entidades externas ao ler o XML de configuração
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			InputSource configExternas = getXMLServers(true);
			if (configExternas != null) {
				try {
					Document doc = builder.parse(configExternas);
					return doc;
				} catch (Exception ex) { }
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
	 * With custom=true, looks for the settings file in the directory of ServersXML's code source
	 * (the jar's directory when the location is a file, the location itself otherwise) and returns
	 * null when no file exists there; with custom=false, opens the resource beside this class on
	 * the classpath.
	 */
	public static InputSource getXMLServers(boolean custom) {
		try {
			
			if (custom) {
				String codeFilePath = ServersXML.class.getProtectionDomain().getCodeSource().getLocation()
						.toURI().getPath();
	
				File basePath = new File(codeFilePath);
				String fileName;
				
				if (basePath.isFile()) {
					fileName = basePath.getParent() + File.separator + XML_SETTINGS_FILE;
				} else {
					fileName = basePath.getPath() + File.separator + XML_SETTINGS_FILE;
				}
	
				System.out.println("CUSTOM XML: " + fileName);
				File fXML = new File(fileName);
				if (fXML.exists()) {
					System.out.println("L2S: NF-e usando XML: " + fileName);
					return new InputSource(new FileInputStream(fXML));
				}
				
			} else {
				// Relative resource name, resolved against this class's package.
				return new InputSource(NFeXMLBuilder.class.getResource(XML_SETTINGS_FILE).openStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Full key with the NFe prefix and check digit; null until criarNFe sets it.
	 */
	public String getChNFe() {
		return chNfe;
	}
	

	private void setChNfe(String value) {
		this.chNfe = value;
	}


	/**
	 * Picks the overload by runtime type; the ${cUF} mask is handled first and replaces the
	 * value's text with the number from BRUtils.getUFNumber.
	 */
	private static String formatarValor(Object value, String mask) {
		
		if ("${cUF}".equals(mask)) {
			return String.valueOf(BRUtils.getUFNumber(String.valueOf(value)));
		}
		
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
	 * A null mask returns the text unchanged; TCnpj/TCpf masks pass the text through
	 * Utils.somenteNumeros, and a mask ending in "Var" turns an empty result into null so addTo
	 * skips the tag.
	 */
	private static String formatarValor(String value, String mask) {
		if (mask == null)
			return value;
		
		if (mask.startsWith("TCnpj") || mask.startsWith("TCpf")) {
			try {
				value = Utils.somenteNumeros(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mask.endsWith("Var") && (value == null || "".equals(value))) return null;
			return value;
		} else if (mask.startsWith("TDec")) {
			// Blank decimal text gives null (tag skipped); other text is parsed as a double, and
			// non-numeric text throws NumberFormatException.
			if (value.trim().isEmpty()) return null;
			double v = Double.parseDouble(value);
			return formatarValor(v, mask);
		}
		return value;
	}

	
	/**
	 * Turns the TDec mask into a DecimalFormat pattern: one mandatory integer digit, decimalMinimo
	 * fixed decimals and decimalOpcional optional ones, with '.' as separator and no grouping. A
	 * null mask defaults to "TDec_1104v".
	 */
	private static String formatarValor(Number value, String mask) {
		if (mask == null) mask = "TDec_1104v";
		
		int inteiroMaximo = 11;
		int inteiroMinimo = 1;
		int decimalMinimo = 2;
		int decimalOpcional = 0;
		
		// Exemplos de máscaras:
		// TDec_0302a04Max100 (decimais opcionais)
		// TDec_1104
		// TDec_1204temperatura
		// TDec_1104v (decimais variáveis)
		if (mask.equals("TDec_0302a04Max100")) {
			inteiroMinimo = 1;
			decimalMinimo = 0;
			decimalOpcional = 4;
		} else if (mask.equals("TDec_1204temperatura")) {
			inteiroMinimo = 1;
			decimalMinimo = 1;
			decimalOpcional = 3;
		} else if (mask.startsWith("TDec_")) {
			
			// decimal
			if (mask.length() == 9) {
				// 1104
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
				
			} else if (mask.length() >= 10) {
				// 1104...
				inteiroMaximo = Integer.valueOf(mask.substring(5, 7));
				decimalMinimo = Integer.valueOf(mask.substring(7, 9));
			} else {
				// INVALIDO
				inteiroMaximo = 0;
				decimalMinimo = 0;
			}
			
			// An 'a' after the counts marks extra optional places: "TDec_1302a04" gives 2 fixed
			// plus 4-2=2 optional, pattern "0.00##", so 3.14159 prints as "3.1416".
			if (mask.length() >= 12 && mask.charAt(9) == 'a') {
				// casas decimais além do mínimo são opcionais
				decimalOpcional = Integer.valueOf(mask.substring(10, 12)) - decimalMinimo;
			} else if (mask.endsWith("v")) {
				// VARIAVEL: todas as casas decimais são opcionais
				decimalOpcional = decimalMinimo;
				decimalMinimo = 0;
			} else {
				decimalOpcional = 0;
			}
		} 

		
		// Zero bypasses the pattern: it prints as "0", or yields null (tag skipped) when the mask
		// ends with "Opc".
		if (value.doubleValue() == 0d) {
			if (mask.endsWith("Opc")) return null;
			return "0";
		}
		
		mask = concatLeft("", inteiroMinimo, "0");
		mask += "." + concatLeft("", decimalMinimo, "0");
		mask += concatLeft("", decimalOpcional, "#");
		DecimalFormat df = new DecimalFormat(mask);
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
	 * @param mask:
	 * 	"TDateTimeUTC" = padrão 
	 * 	"AAMM" 
	 * 	"TData" 
	 * 	"TTime" 
	 * @return data formatada, ou null se a máscara não for reconhecida
	 */
	public static String formatarValor(Date value, String mask) {
		if (mask == null || "".equals(mask)) mask = "TDateTimeUTC";
		
		if ("AAMM".equals(mask)) {
			// Two-digit year then month: a date in October 2015 gives "1510", the form used inside
			// the access key.
			SimpleDateFormat df = new SimpleDateFormat("yyMM");
			return df.format(value);
		} else if ("TDateTimeUTC".equalsIgnoreCase(mask)) {// padrão: "2015-10-30T16:14:30-03:00" (STRING)
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The local time is followed by the default zone's offset at that instant, e.g.
			// "2015-10-30T16:14:30-03:00".
			return df.format(value) + getTimeZone(value);
		} else if ("TData".equalsIgnoreCase(mask)) {//só data: "2015-10-30" (STRING)
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			return df.format(value);
		} else if ("TTime".equalsIgnoreCase(mask)) {//só hora: "16:14:30" (STRING)
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			return df.format(value);
		}
		return null;
	}
	/**
	 * Uses the default zone's offset at the given instant, daylight saving included: -10800000 ms
	 * is -180 minutes, which gives "-03:00".
	 */
	private static String getTimeZone(Date value) {
		int tz = TimeZone.getDefault().getOffset(value.getTime()) / 1000 / 60;
		String sinal = tz < 0 ? "-" : "+";
		tz = Math.abs(tz);
		return sinal + concatLeft(String.valueOf(tz / 60), 2, "0") + ":" + concatLeft(String.valueOf(tz % 60), 2, "0");
	}
	private static String getTimeZone() {
		Calendar cal = Calendar.getInstance();
		int tz = Math.abs((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000 / 60);
		switch (tz) {
		case 60:	return "-01:00";
		case 120: 	return "-02:00";
		case 180: 	return "-03:00";
		case 240: 	return "-04:00";
		case 300: 	return "-05:00";
		default: 	return "-03:00";
		}
	}


	/**
	 * Left-pads with c until the length reaches tamanho: ("7", 3, "0") gives "007"; longer input
	 * comes back unchanged, and an empty value builds a run of c, as formatarValor does.
	 */
	private static String concatLeft(String value, int tamanho, String c) {
		while (value.length() < tamanho) {
			value = c + value;
		}
		return value;
	}


	/**
	 * Modulo-11 check digit: digits are weighted 2 to 9 from the right, cycling back to 2. For
	 * "123": 3*2 + 2*3 + 1*4 = 16, and 16 % 11 = 5, so the digit is 11-5 = 6; a remainder of 0 or
	 * 1 gives "0".
	 */
	private static String calcChNFeDV(String chave) {
		int soma = 0;
		int peso = 2;
		int v;
		for (int i = chave.length() - 1; i >= 0; i--) {
			v = Integer.parseInt(String.valueOf(chave.charAt(i)));
			soma += (v * peso);

			if (++peso > 9) peso = 2;
		}
		int dv = soma % 11;
		if (dv == 0 || dv == 1) {
            return "0";
		} else {
			return String.valueOf(11 - dv);
		}
	}

	/**
	 * Starts an empty document whose root carries the portal namespace as a plain xmlns attribute,
	 * plus versao when it is not null.
	 */
	public NFeXMLBuilder(String versao, String rootElement) throws ParserConfigurationException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		this.documento = builder.newDocument();
		Element raiz = documento.createElement(rootElement);
		if (versao != null) {
			raiz.setAttribute("versao", versao);
		}
		raiz.setAttribute("xmlns", "http://www.portalfiscal.inf.br/nfe");
		documento.appendChild(raiz);
	}


	/**
	 * Wraps one note in a list and delegates to the list form.
	 */
	public static NFeXMLBuilder criarLote(String versao, long idLote, int indSinc, NFeXMLBuilder nota) throws ParserConfigurationException {
		List<NFeXMLBuilder> notas = new ArrayList<NFeXMLBuilder>();
		notas.add(nota);
		return criarLote(versao, idLote, indSinc, notas);
	}

	/**
	 * The batch root is enviNFe, with idLote and indSinc appended before the notes so they come
	 * first among its children.
	 */
	public static NFeXMLBuilder criarLote(String versao, long idLote, int indSinc, List<?> notas) throws ParserConfigurationException {

		NFeXMLBuilder xmlBuilder = new NFeXMLBuilder(versao, "enviNFe");
		xmlBuilder.createElement(xmlBuilder.getRootElement(), "idLote").setTextContent(String.valueOf(idLote));
		xmlBuilder.createElement(xmlBuilder.getRootElement(), "indSinc").setTextContent(String.valueOf(indSinc));

		for(Object nfe : notas) {
			// Nulls and objects of other types are skipped silently.
			if (nfe == null || !(nfe instanceof NFeXMLBuilder)) continue;
			NFeXMLBuilder xmlNFe = (NFeXMLBuilder) nfe;
			// addTo is the step that writes the recorded values into the note's DOM; a note is
			// only complete once this call has run.
			xmlNFe.addTo(xmlBuilder.getRootElement());
		}
		return xmlBuilder;
	}


	/**
	 * Records or replaces the value for one path; the default mask is looked up when none is
	 * given.
	 */
	private void setValue(String tagName, Object value, String maskFormat, boolean emptyValue) {
		
		TagPair vNew = new TagPair(tagName, null, null, false);

		// The probe matches by path only, so a second setValue for the same path replaces the
		// entry in place and keeps its list position.
		int idx = values.indexOf(vNew);
		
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
		tagName = getSimplePath(tagName);
		return XML_TAGS_DEFAULT_MASK.get(tagName);
	}

	public void setValue(String tagName, Object value, String maskFormat) {
		setValue(tagName, value, maskFormat, false);
	}


	/**
	 * Hands the current DOM to XmlUtils.docToXml; recorded values appear in it only after addTo
	 * has run.
	 */
	public String getXML()  throws TransformerException {
		return XmlUtils.docToXml(this.documento, true);
	}


	/**
	 * Writes the sorted values into this note's DOM, skipping any that format to null, then
	 * appends a deep copy of the note root to the parent.
	 */
	private void addTo(Element parentElement) {
		List<TagPair> sortedValues = ordernarTags();
		
		for(TagPair tagValue : sortedValues) {
			String fValue = tagValue.emptyValue ? null : formatarValor(tagValue.value, tagValue.maskFormat);
			if (fValue == null) continue;
			Element item = getElement(this.documento.getDocumentElement(), tagValue.tagPath, !tagValue.emptyValue && fValue != null);
			
			if (tagValue.emptyValue) {
				if (item != null) {
					item.getParentNode().removeChild(item);
				}
			} else {
				setElementValue(item, fValue);
			}
		}
		
		// importNode is needed because the parent belongs to another document; deep=true copies
		// the whole subtree.
		Node raiz = parentElement.getOwnerDocument().importNode(this.documento.getDocumentElement(), true);
		parentElement.appendChild(raiz);
	}
	
	private void setElementValue(Element item, String value) {
		item.setTextContent(value);
	}
	
	
	/**
	 * Resolves each '/' segment in turn from startElement; with forceCreate=false it yields null
	 * as soon as a segment is missing.
	 */
	private Element getElement(Element startElement, String tagPath, boolean forceCreate) {
		String[] path = tagPath.split("/");
		Element currentPath = startElement;
		for(String nodeName : path) {
			currentPath = getChild(currentPath, nodeName, forceCreate);
		}
		return currentPath;
	}

	// retorna ou cria elemento filho de acordo com o <nodeName>
	private Element getChild(Element parentNode, String nodeName, boolean forceCreate) {
		String attName;
		Node node;
		String attValue;
		String eleName;
		String index;
		NodeList childs;
		Element el;
		// Segment forms: "det[@nItem='1']" selects by attribute, "det[2]" by 1-based index,
		// anything else by name; getElementsByTagName matches descendants at any depth in document
		// order, not only direct children.
		attName = getAttName(nodeName);
		if (attName != null) {
			// elemento do tipo array por atributo
			attValue = getAttValue(nodeName, attName);
			eleName = getElementName(nodeName);
			if (attValue != null) {
				
				childs = parentNode.getElementsByTagName(eleName);
				for (int i = 0; i < childs.getLength(); i++) {
					node = childs.item(i);
					Node att = node.getAttributes().getNamedItem(attName);
					
					if (att != null && attValue.equals(att.getTextContent())) {
						return (Element)node;
					}
				}

			}
			// When no element has the attribute value, forceCreate appends a new one that carries
			// it.
			if (forceCreate) {
				el = createElement(parentNode, eleName);
				el.setAttribute(attName, attValue);
				return el;
			} else {
				return null;
			}
		} else {
			index = getIndexNumber(nodeName);
			if (index != null) {
				// elemento do tipo array por index
				eleName = getElementName(nodeName);
				int i = Integer.valueOf(index);
				childs = parentNode.getElementsByTagName(eleName);
				// Fewer matches than the index means the element is missing; forceCreate appends
				// new ones until the count reaches it and returns the last.
				if (childs.getLength() < i) {
					// elemento deve ser criado
					if (forceCreate) {
						el = null;
						while (childs.getLength() < i) {
							el = createElement(parentNode, eleName);
						}
						return el;
					} else {
						return null;
					}
				} else {
					// The index is 1-based, so "[1]" selects item(0).
					return (Element)childs.item(i-1);
				}
				
			} else {
				// objeto
				childs = parentNode.getElementsByTagName(nodeName);
				if (childs.getLength() < 1) {
					// elemento deve ser criado
					return forceCreate ? createElement(parentNode, nodeName) : null;
				} else {
					// The first match in document order is used.
					return (Element)childs.item(0);
				}
			}
		}
	}
	
	/**
	 * Appends at the end of the parent, so the order of creation decides sibling order; this is
	 * why addTo writes values in sorted order.
	 */
	private Element createElement(Element parentNode, String nodeName) {
		Element el = parentNode.getOwnerDocument().createElement(nodeName);
		parentNode.appendChild(el);
		return el;
	}

	private static final Pattern ELENAME_REGEX = Pattern.compile("(.+?)\\[");
	private String getElementName(String nodeName) {
		Matcher matcher = ELENAME_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return nodeName;
	}

	private static final Pattern ATTVALUE_REGEX = Pattern.compile("=['\"](.+?)['\"]");
	private String getAttValue(String nodeName, String attName) {
		Matcher matcher = ATTVALUE_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Digits inside brackets: "det[2]" gives "2".
	 */
	private static final Pattern INDEX_REGEX = Pattern.compile("(\\[(\\d+)+\\])");
	private String getIndexNumber(String nodeName) {
		Matcher matcher = INDEX_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(2);
		}
		return null;
	}

	private static final Pattern ATTNAME_REGEX = Pattern.compile("@(.+?)=");
	private String getAttName(String nodeName) {
		Matcher matcher = ATTNAME_REGEX.matcher(nodeName);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}


	public Element getRootElement() {
		return this.documento.getDocumentElement();
	}

	/**
	 * Sorts the pending values in place and returns that same list, so values keeps the new order
	 * afterwards.
	 */
	private List<TagPair> ordernarTags() {
		// Snapshot of the insertion order, used as the last tie-breaker since values itself is
		// reordered.
		List<TagPair> posicaoOriginal = new ArrayList<TagPair>(values.size());
		for (Iterator<TagPair> i = values.iterator(); i.hasNext(); ) {
			posicaoOriginal.add(i.next());
		}
		
		Comparator<? super TagPair> xmlComparator = new Comparator<TagPair>() {

			@Override
			public int compare(TagPair item1, TagPair item2) {
				if (item1==null || item2==null) return 0;

				String tagPath1 = item1.tagPath;
				String tagPath2 = item2.tagPath;
				
				if (tagPath1==null || tagPath2==null) return 0;
				
				// Entries under the same attribute-selected element compare by numeric attribute
				// value, so "infNFe/det[@nItem='2']/..." sorts before
				// "infNFe/det[@nItem='10']/...".
				if (sameBasePath(tagPath1, tagPath2)) {
					String attValue1 = getPathAttValue(getBasePath(tagPath1), tagPath1);
					String attValue2 = getPathAttValue(getBasePath(tagPath2), tagPath2);
						if (attValue1 != null && attValue2 != null && !attValue1.equals(attValue2)) {
						try {
			     			// Non-numeric attribute values throw here, the exception is ignored,
			     			// and comparison falls through to the path order.
			     			return Integer.valueOf(attValue1) <= Integer.valueOf(attValue2) ? -1 : 1;
						} catch (Exception ex) {};
					}
				}
				if (tagPath1.indexOf("@") > 0) {
					tagPath1 = getSimplePath(tagPath1);
				}
				if (tagPath2.indexOf("@") > 0) {
					tagPath2 = getSimplePath(tagPath2);
				}
				
				if (tagPath1.equals(tagPath2)) return 0;
				
				// Both simple paths found in the settings: their order in the settings file
				// decides.
				int idx1 = XML_TAGS_SORTED.indexOf(tagPath1);
				int idx2 = XML_TAGS_SORTED.indexOf(tagPath2);
				
				if (idx1 != -1 && idx2 != -1) {
					return idx1 > idx2 ? 1 : -1;
				}
				
				// Otherwise the order in which setValue first recorded the paths decides.
				idx1 = posicaoOriginal.indexOf(item1);
				idx2 = posicaoOriginal.indexOf(item2);
				return idx1 > idx2 ? 1 : -1;
			}
		};
		
		// Collections.sort is a stable merge sort, so entries the comparator ranks equal keep
		// their relative order.
		Collections.sort(values, xmlComparator);
		
		return values;
	}
	
	protected String getPathAttValue(String basePath, String fullPath) {
		String[] bPath = basePath.split("/");
		String[] fPath = fullPath.split("/");
		String textPart = fPath[bPath.length -1];
		String attName = this.getAttName(textPart);
		String attValue = this.getAttValue(textPart, attName);
		return attValue;
	}

	protected boolean sameBasePath(String tagPath1, String tagPath2) {
		return getBasePath(tagPath1).equals(getBasePath(tagPath2));
	}


	private String getBasePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for (int i = 1; i < path.length; i++) {
			tagPath += "/" + this.getElementName(path[i]);
			if (path[i].indexOf("@") >= 0) break;
		}
		return tagPath;
	}

	protected String getSimplePath(String tagPath) {
		String[] path = tagPath.split("/");
		tagPath = path[0];
		for (int i = 1; i < path.length; i++) {
			tagPath += "/" + this.getElementName(path[i]);
		}
		return tagPath;
	}

	/**
	 * Shows the per-instance number, e.g. "[XMLBUILDER:1]" for the first builder.
	 */
	public String toString() {
		return "[XMLBUILDER:"+xmlBuilderIndex+"]";
	}

	static {
		// Every tag element with a name attribute adds its name to the order list in document
		// order; a non-empty mask attribute also goes into the default mask map, and tags without
		// a name are skipped.
		NodeList tags = XML_SETTINGS.getDocumentElement().getElementsByTagName("tag");
		XML_TAGS_DEFAULT_MASK = new TreeMap<String, String>();
		XML_TAGS_SORTED = new ArrayList<String>(tags.getLength());
		
		for(int i = 0; i <tags.getLength(); i++) {
			if (tags.item(i).hasAttributes()) {
				Node tagName = tags.item(i).getAttributes().getNamedItem("name");
				if (tagName == null || tagName.getNodeValue() == null) continue;
				
				String tagNameStr = tagName.getNodeValue();
				XML_TAGS_SORTED.add(tagNameStr);
				
				Node tagMask = tags.item(i).getAttributes().getNamedItem("mask");
				if (tagMask == null || tagMask.getNodeValue() == null || "".equals(tagMask.getNodeValue())) continue;
				XML_TAGS_DEFAULT_MASK.put(tagNameStr, tagMask.getNodeValue());
			}
		}
		
	}

}
