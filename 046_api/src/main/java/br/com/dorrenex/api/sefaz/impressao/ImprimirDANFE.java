/*
 * Renders a fiscal document XML (NF-e, NFC-e, CT-e or MDF-e, chosen by its mod tag) into a PDF
 * file through JasperReports. buildPDF parses the XML and picks the row path and report parameters
 * for the model. It adds a Code 128 barcode of the access key and, for NFC-e, a QR code image,
 * then fills the main report and exports it. Templates come from getJasperReport and
 * getJasperSubReport, which compile or load them through getJASPER2 and getJASPER. They are kept
 * in static fields shared by all calls, and one is reloaded only when outraVersao sees a new
 * layout version for its name.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImprimirDANFE {

	/**
	 * Values of the document's mod tag; model 55 (NF-e) is what getMod returns when the tag is
	 * absent, and it takes the final else branches.
	 */
	private static final String MOD_CTE = "57";
	private static final String MOD_MDFE = "58";
	private static final String MOD_NFCE = "65";
	
	/**
	 * Declared as Object but compared with equals against the tpImp text, so only the string "1"
	 * selects portrait.
	 */
	private static final Object TIPO_IMPRESSAO_RETRATO = "1";
	private static final String AMBIENTE_HOMOLOGACAO = "2";

	/**
	 * These are not tpImp values from the XML: buildPDF passes them in place of tpImp so that
	 * getJasperSubReport picks the sub-report family for the model.
	 */
	private static final String TIPO_IMPRESSAO_NFCE = "nfce";	
	private static final String TIPO_IMPRESSAO_CTE = "dacte";	
	private static final String TIPO_IMPRESSAO_MDFE = "damdfe";	

	/**
	 * When true, getJASPER prints the resolved code-source path and the candidate template file
	 * name.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * These fields cache compiled reports for the life of the JVM. The first call, and the first
	 * with another layout version, decides which template and custom file each field holds. Later
	 * calls with a different JASPER_* parameter and the same version still get the cached report.
	 */
	private static JasperReport jasperReport_RETRATO = null;
	private static JasperReport jasperReportSubDUP_RETRATO = null;
	private static JasperReport jasperReportSubFORMAPAGAMENTO_NFCE = null;
	private static JasperReport jasperReport_PAISAGEM = null;
	private static JasperReport jasperReportSubDUP_PAISAGEM = null;
	private static JasperReport jasperReport_NFC = null;
	private static JasperReport jasperReport_CTE = null;
	private static JasperReport jasperReportSubVOLUMES_CTE = null;
	private static JasperReport jasperReportSubCOMPONENTES_CTE = null;
	private static JasperReport jasperReport_MDFE = null;
	private static JasperReport jasperReportSubMOTORISTAS_MDFE = null;
	private static JasperReport jasperReportSubVALEPEDAGIOS_MDFE = null;
	/** The layout version each report above was loaded for, by report name. */
	private static final Map<String, String> VERSOES_JASPER = new HashMap<>();
	
	/**
	 * docXML is either XML text or a file path (see isFilePath), and logoImg becomes the Logo
	 * parameter. cldToken and csc feed only the NFC-e QR code, and only when the XML carries none.
	 * parametros is copied into the report parameters and also read for JASPER_* custom template
	 * paths. The output file is created or overwritten.
	 */
	public static void buildPDF(String docXML, String logoImg, File outputReportName, String cldToken, String csc, Map<String, Object> parametros) throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {
		
		// An absent key gives null, so the bundled template search is used; a .jrxml path is
		// compiled, while any other path is read only as a precompiled report (see getJASPER2).
		String customFile = (parametros.containsKey("JASPER_RELATORIO_PRINCIPAL") ? String.valueOf(parametros.get("JASPER_RELATORIO_PRINCIPAL")) : null);
		
		JRXmlDataSource xmlDataSource;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// no external entities or DTDs are resolved from the input document
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		// String input is parsed as characters, so no byte conversion takes place.
		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
		// Read before branching because the NF-e branch uses it for both the main report and the
		// faturas sub-report.
		String tpImp = getTpImp(doc);
		String mod = getMod(doc);
		
		String recordPath;

		// The record path decides which rows the main report iterates. For MDF-e it is infMDFe
		// itself. For CT-e it is each child of infDoc. For NF-e and NFC-e it is each det item.
		// When the root is a wrapper, its name is prefixed.
		if (mod.equals(MOD_MDFE)) {
			// Example: an MDF-e wrapped in an mdfeProc root gives /mdfeProc/MDFe/infMDFe; the
			// match against MDFe ignores case.
			String topTag = doc.getDocumentElement().getNodeName();
			if (!"MDFe".equalsIgnoreCase(topTag)) {
				recordPath = ("/" + topTag) + "/MDFe/infMDFe"; 
			} else {
				recordPath = "/MDFe/infMDFe";
			}
		} else if (mod.equals(MOD_CTE)) 
			recordPath = ("CTe".equals(doc.getDocumentElement().getNodeName()) ? "" : "/".concat(doc.getDocumentElement().getNodeName())).concat("/CTe/infCte/infCTeNorm/infDoc/child::node()");
		else if ("NFe".equalsIgnoreCase(doc.getDocumentElement().getNodeName()))
			recordPath = "/NFe/infNFe/det";
		else
			recordPath = "/".concat(doc.getDocumentElement().getNodeName()).concat("/NFe/infNFe/det");
		
		// Further examples: a cteProc root gives
		// /cteProc/CTe/infCte/infCTeNorm/infDoc/child::node(), so each node under infDoc becomes a
		// row. An nfeProc root gives /nfeProc/NFe/infNFe/det, one row per item. The CT-e root
		// test, unlike the MDF-e one, is case sensitive.
		xmlDataSource = new JRXmlDataSource(doc, recordPath);
		
		Map<String, Object> reportParams = new HashMap<>();
		
		// Caller parameters go in first, so the values set below, such as Logo, BarCode and
		// REPORT_LOCALE, replace any caller entry with the same key.
		reportParams.putAll(parametros);
		
		reportParams.put("Logo", logoImg);

		// With the authorization both texts are blank; without it the system text is always set,
		// and the notice is blank only when the document's first tpAmb is 2.
		if (Authorization.hasAuth("SEFAZ-DANFE", MakerProxy.BUILD_DATE)) {
			reportParams.put("l2sAVISO", "");
			reportParams.put("l2sSISTEMA", "");
		} else {
			reportParams.put("l2sAVISO", (checkTpAmb(doc, AMBIENTE_HOMOLOGACAO) ? "" : "SEM VALOR FISCAL - WWW.EMISSOR.EXAMPLE"));
			reportParams.put("l2sSISTEMA", "WWW.EMISSOR.EXAMPLE");
		}

		// versao stays null if the info element has no versao attribute; the loaders then try only
		// the unversioned template names.
		String versao = null;
		if (mod.equals(MOD_MDFE)) {
			versao = XmlUtils.getTagAttribute(doc, "infMDFe", "versao");
			
			String barCode = getChMDFe(doc);
				
			// The key falls back to the infMDFe Id when no chMDFe tag exists; if barcode rendering
			// fails, the parameter is null.
			reportParams.put("BarCode", buildBarCode(barCode, 210, 25));
			
			String customFileSubMotoristas = (parametros.containsKey("JASPER_SUBRELATORIO_MOTORISTAS") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_MOTORISTAS")) : null);
			String customFileSubValePedagios = (parametros.containsKey("JASPER_SUBRELATORIO_VALEPEDAGIOS") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_VALEPEDAGIOS")) : null);
			
			// The TIPO_IMPRESSAO_MDFE key together with the sub-report name selects which cached
			// sub-report is returned.
			reportParams.put("SubMOTORISTAS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customFileSubMotoristas, "motoristas", versao));
			reportParams.put("SubVALEPEDAGIOS", getJasperSubReport(TIPO_IMPRESSAO_MDFE, customFileSubValePedagios, "valepedagios", versao));

		} else if (mod.equals(MOD_CTE)) {
			versao = XmlUtils.getTagAttribute(doc, "infCte", "versao");

			reportParams.put("BarCode", buildBarCode(getChCTe(doc), 210, 25));
			
			String customFileSubVolumes = (parametros.containsKey("JASPER_SUBRELATORIO_VOLUMES") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_VOLUMES")) : null);
			String customFileSubComponentes = (parametros.containsKey("JASPER_SUBRELATORIO_COMPONENTES") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_COMPONENTES")) : null);
			
			reportParams.put("SubVOLUMES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubVolumes, "volumes", versao));
			reportParams.put("SubCOMPONENTES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubComponentes, "componentes", versao));

		} else if (mod.equals(MOD_NFCE)) {
			versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
			
			reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));

			String cUF, tpAmb, qrCodeDados, urlChave;
			cUF = XmlUtils.getTagValue(doc, "cUF");
			tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
			
			qrCodeDados = XmlUtils.getTagValue(doc, "qrCode");
			urlChave = XmlUtils.getTagValue(doc, "urlChave");
						
			// The QR content is built only when the XML carries no qrCode; otherwise the stored
			// text and the stored urlChave are used as they are.
			if (StrUtils.isNullOrEmpty(qrCodeDados)) {
				String versaoInfNFe = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
				ServersXML serverNFCE = new ServersXML("NFCE");
				// Layout 3.10 always uses QR version 1.00. Other layouts ask the NFCE server table
				// for state cUF and environment tpAmb, and Integer.valueOf throws
				// NumberFormatException if either tag is missing or not numeric.
				String versaoQrCode = "3.10".equals(versaoInfNFe) ? "1.00" : serverNFCE.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode");
				
				String urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versaoQrCode);
				urlChave = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave", versaoQrCode);
				// When no lookup URL is configured, the QR code URL also serves as the address
				// shown as UrlConsulta.
				if (StrUtils.isNullOrEmpty(urlChave))
					urlChave = urlUF;

				qrCodeDados = getDadosQrCode(doc, versaoQrCode, cUF, urlUF, cldToken, csc);				
			}
			reportParams.put("QRCODE", buildQrCode(qrCodeDados));

			String customFileSubFormaPagamento = (parametros.containsKey("JASPER_SUBRELATORIO_FORMA_PAGAMENTO") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_FORMA_PAGAMENTO")) : null);
			// NFC-e has a single sub-report, so no sub-report name is passed.
			reportParams.put("SubFORMAPAGAMENTO", getJasperSubReport(TIPO_IMPRESSAO_NFCE, customFileSubFormaPagamento, null, versao));
			
			reportParams.put("UrlConsulta", urlChave);

		} else {
			versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");

			String customFileSubFaturas = (parametros.containsKey("JASPER_SUBRELATORIO_FATURAS") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_FATURAS")) : null);
			
			reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));
			// The document's tpImp chooses the faturas sub-report: "1" gives portrait and anything
			// else landscape, matching the main report's choice.
			reportParams.put("SubFATURAS", getJasperSubReport(tpImp, customFileSubFaturas, null, versao));
		}
		
		reportParams.put("REPORT_LOCALE", new Locale("pt", "BR"));

		// Loaded after the sub-reports. Each loader records its version in VERSOES_JASPER under
		// its own name, so the main report and the sub-reports are versioned independently.
		JasperReport report = getJasperReport(mod, tpImp, customFile, versao);
		JasperPrint rel = JasperFillManager.fillReport(report, reportParams, xmlDataSource);

		JRExporter exporter = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, rel);
		
		// Opened only after filling succeeds, and closed in finally even when the export throws.
		FileOutputStream fOut = new FileOutputStream(outputReportName);
		try {
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fOut);
			exporter.exportReport();
		} finally {
			fOut.close();
		}
	}

	/**
	 * Records versao as the one the default report nome is loaded for, and tells whether it was
	 * loaded for another one before (or not at all).
	 */
	private static boolean outraVersao(String nome, String versao) {
		// Map.put returns the previous value, so the check and the update happen in one step.
		// Example: a first call with 4.00 gets null back and returns true, and a second 4.00 call
		// gets 4.00 back and returns false. A null versao is stored as the text null and compared
		// the same way.
		return !String.valueOf(versao).equals(VERSOES_JASPER.put(nome, String.valueOf(versao)));
	}

	/**
	 * Null-tolerant close used from finally blocks; close errors are printed instead of thrown, so
	 * they cannot replace the report being returned or an exception already in flight.
	 */
	private static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects the key, environment, emission type and the cDest, dhEmi, vNF, vICMS and digVal tag
	 * values, then hands them to NFCeHelper.getValueQrCode together with the QR version, URL,
	 * token and CSC.
	 */
	private static String getDadosQrCode(Document doc, String versaoQrCode, String cUF, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException, L2Exception {

		String chNFe = getChNFe(doc);
		String tpAmb = getTpAmb(doc);
		String cDest = XmlUtils.getTagValue(doc, "cDest");
		String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");
		String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
		String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");

		// using dados a assinar da nota para não ter que recalcular digVal
		String digVal = XmlUtils.getTagValue(doc, "digVal");
		
		String tpEmis = XmlUtils.getTagValue(doc, "tpEmis");

		return NFCeHelper.getValueQrCode(versaoQrCode, urlUF, cldToken, csc, chNFe, tpAmb, tpEmis, cDest, dhEmi, vNF, vICMS, digVal);
	}
	
	/**
	 * Compares only the first tpAmb element in document order; a document without one never
	 * matches.
	 */
	private static boolean checkTpAmb(Document doc, String value) {
		NodeList itens = doc.getElementsByTagName("tpAmb");
		if (itens.getLength() > 0) {
			Node item = itens.item(0);
			return value.equals(item.getTextContent());
		} else {
			return false;
		}
	}

	private static String getTpAmb(Document doc) {
		return XmlUtils.getTagValue(doc, "tpAmb");
	}

	private static String getTpImp(Document doc) {
		return XmlUtils.getTagValue(doc, "tpImp");
	}
	
	/**
	 * A document whose mod lookup yields null is treated as NF-e, model 55.
	 */
	private static String getMod(Document doc) {
		String tagValue = XmlUtils.getTagValue(doc, "mod");
		if (tagValue != null)
			return tagValue;
		return "55";
	}
	
	/**
	 * Prefers the text of the first chNFe element. Otherwise it removes every occurrence of NFe
	 * from the infNFe Id, so NFe followed by 44 digits yields the 44 digits. Returns an empty
	 * string when neither element exists.
	 */
	private static String getChNFe(Document doc) {
		NodeList itens = doc.getElementsByTagName("chNFe");
		if (itens.getLength() > 0) {
			Node item = itens.item(0);
			return item.getTextContent();
		}
		
		itens = doc.getElementsByTagName("infNFe");
		if (itens.getLength() > 0) {
			Node formsItem = itens.item(0);
			NamedNodeMap at = formsItem.getAttributes();
			Node idAttr = at.getNamedItem("Id");
			String idNFe = idAttr.getNodeValue();
			return idNFe.replace("NFe", "");
		}

		return "";
	}
	
	/**
	 * Same lookup for CT-e: first chCTe, else the infCte Id without "CTe", else "".
	 */
	private static String getChCTe(Document doc) {
		NodeList itens = doc.getElementsByTagName("chCTe");
		if (itens.getLength() > 0) {
			Node item = itens.item(0);
			return item.getTextContent();
		}
		
		itens = doc.getElementsByTagName("infCte");
		if (itens.getLength() > 0) {
			Node formsItem = itens.item(0);
			NamedNodeMap at = formsItem.getAttributes();
			Node idAttr = at.getNamedItem("Id");
			String idNFe = idAttr.getNodeValue();
			return idNFe.replace("CTe", "");
		}

		return "";
	}
	
	/**
	 * Same lookup for MDF-e: chMDFe first, else the infMDFe Id without MDFe, else an empty string.
	 */
	private static String getChMDFe(Document doc) {
		NodeList itens = doc.getElementsByTagName("chMDFe");
		if (itens.getLength() > 0) {
			Node item = itens.item(0);
			return item.getTextContent();
		}
		
		itens = doc.getElementsByTagName("infMDFe");
		if (itens.getLength() > 0) {
			Node formsItem = itens.item(0);
			NamedNodeMap at = formsItem.getAttributes();
			Node idAttr = at.getNamedItem("Id");
			String idNFe = idAttr.getNodeValue();
			return idNFe.replace("MDFe", "");
		}

		return "";
	}
	
	/**
	 * The cache is keyed by model and, for NF-e, by orientation, and holds the report of the last
	 * versao asked for. Any tpImp other than
	 * TIPO_IMPRESSAO_RETRATO selects the landscape layout, including a missing tpImp.
	 */
	private static JasperReport getJasperReport(String modelo, String tpImp, String customFile, String versao) throws JRException, L2Exception {
		// outraVersao runs before the null test so that the version is recorded even on the first
		// load. With the order swapped, a null field would skip the call, and the next call would
		// find no recorded version and reload again.
		if (MOD_MDFE.equals(modelo)) {
			if (outraVersao("damdfe1", versao) || jasperReport_MDFE == null)
				jasperReport_MDFE = getJASPER2("damdfe1", versao, customFile);
			return jasperReport_MDFE;
		} if (MOD_CTE.equals(modelo)) {
			if (outraVersao("dacte", versao) || jasperReport_CTE == null)
				jasperReport_CTE = getJASPER2("dacte", versao, customFile);
			return jasperReport_CTE;
		} else if (MOD_NFCE.equals(modelo)) {
			if (outraVersao("danfe_nfce", versao) || jasperReport_NFC == null)
				jasperReport_NFC = getJASPER2("danfe_nfce", versao, customFile);
			return jasperReport_NFC;
		} else if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
			if (outraVersao("danfe_nfe_retrato", versao) || jasperReport_RETRATO == null)
				jasperReport_RETRATO = getJASPER2("danfe_nfe_retrato", versao, customFile);
			return jasperReport_RETRATO;
		} else {
			if (outraVersao("danfe_nfe_paisagem", versao) || jasperReport_PAISAGEM == null)
				jasperReport_PAISAGEM = getJASPER2("danfe_nfe_paisagem", versao, customFile);
			return jasperReport_PAISAGEM;
		}
	}
	
	/**
	 * Tries to compile source first, name-versao.jrxml and then name.jrxml, each through
	 * getJASPER. Any exception while loading or compiling switches to a precompiled
	 * name-versao.jasper or name.jasper. Example: danfe_nfce with versao 4.00 tries
	 * danfe_nfce-4.00.jrxml, then danfe_nfce.jrxml, then the two .jasper names.
	 */
	private static JasperReport getJASPER2(String name, String versao, String customFile) throws JRException, L2Exception {
		try {

			String customFileJrxml = null;
			// A custom .jrxml replaces the bundled source in the compile step and is cleared for
			// the fallback. Any other custom path is kept only for the .jasper fallback, so it is
			// read only if compiling fails.
			if (customFile != null && customFile.toLowerCase().endsWith(".jrxml")) {
				customFileJrxml = customFile;
				customFile = null;
			}
			
			InputStream isDanfe = null;
			
			// getJASPER returns null when no versioned file or resource exists, which lets the
			// unversioned name be tried next; with a custom file, both names resolve to that same
			// file.
			if (versao != null) {
				isDanfe = getJASPER(name + "-" + versao + ".jrxml", customFileJrxml);
			}
			
			if (isDanfe == null)
				isDanfe = getJASPER(name + ".jrxml", customFileJrxml);
			
			try {
				JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
				JasperReport jasper = JasperCompileManager.compileReport(jasperDesign);
				return jasper;
			} finally {
				closeQuietly(isDanfe);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			InputStream isJASPER = null;
				
			if (versao != null) {
				isJASPER = getJASPER(name + "-" + versao + ".jasper", customFile);
			}
			
			if (isJASPER == null)
				isJASPER = getJASPER(name + ".jasper", customFile);
			
			try {
				// A .jasper file holds a serialized compiled report, so it is deserialized rather
				// than compiled.
				JasperReport rpt = (JasperReport) JRLoader.loadObject(isJASPER);
				return rpt;
			} finally {
				closeQuietly(isJASPER);
			}
		}
	}
	
	/**
	 * tpImp here is either a TIPO_IMPRESSAO_* key or the NF-e document's own tpImp. MDF-e and CT-e
	 * calls also need subReport to pick one of their two sub-reports, while the NFC-e and NF-e
	 * branches ignore it. Each cached field is reloaded under the same version rule as
	 * getJasperReport.
	 */
	private static JasperReport getJasperSubReport(String tpImp, String customFile, String subReport, String versao) throws JRException, L2Exception {
		if (TIPO_IMPRESSAO_MDFE.equals(tpImp)) {
			
			if ("motoristas".equals(subReport)) {
				if (outraVersao("damdfe_sub_motoristas", versao) || jasperReportSubMOTORISTAS_MDFE == null) {
					jasperReportSubMOTORISTAS_MDFE = getJASPER2("damdfe_sub_motoristas", versao, customFile);
				}
				return jasperReportSubMOTORISTAS_MDFE;
			} else if ("valepedagios".equals(subReport)) {
				if (outraVersao("damdfe_sub_valepedagios", versao) || jasperReportSubVALEPEDAGIOS_MDFE == null) {
					jasperReportSubVALEPEDAGIOS_MDFE = getJASPER2("damdfe_sub_valepedagios", versao, customFile);
				}
				return jasperReportSubVALEPEDAGIOS_MDFE;
			}
			
		}
		if (TIPO_IMPRESSAO_CTE.equals(tpImp)) {
			
			if ("volumes".equals(subReport)) {
				if (outraVersao("dacte_sub_volumes", versao) || jasperReportSubVOLUMES_CTE == null) {
					jasperReportSubVOLUMES_CTE = getJASPER2("dacte_sub_volumes", versao, customFile);
				}
				return jasperReportSubVOLUMES_CTE;
			} else if ("componentes".equals(subReport)) {
				if (outraVersao("dacte_sub_componentes", versao) || jasperReportSubCOMPONENTES_CTE == null) {
					jasperReportSubCOMPONENTES_CTE = getJASPER2("dacte_sub_componentes", versao, customFile);
				}
				return jasperReportSubCOMPONENTES_CTE;
			}
			
		}
		// The NFC-e key returns its single sub-report whatever subReport holds.
		if (TIPO_IMPRESSAO_NFCE.equals(tpImp)) {
			
			if (outraVersao("danfe_nfce_sub_forma_pagamento", versao) || jasperReportSubFORMAPAGAMENTO_NFCE == null) {
				jasperReportSubFORMAPAGAMENTO_NFCE = getJASPER2("danfe_nfce_sub_forma_pagamento", versao, customFile);
			}
			return jasperReportSubFORMAPAGAMENTO_NFCE;
			
		} else if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
			
			// NF-e applies the same portrait test as the main report, so the main report and the
			// faturas sub-report always share an orientation.
			if (outraVersao("danfe_nfe_retrato_sub_faturas", versao) || jasperReportSubDUP_RETRATO == null) {
				jasperReportSubDUP_RETRATO = getJASPER2("danfe_nfe_retrato_sub_faturas", versao, customFile);
			}
			return jasperReportSubDUP_RETRATO;
			
		} else {

			if (outraVersao("danfe_nfe_paisagem_sub_faturas", versao) || jasperReportSubDUP_PAISAGEM == null) {
				jasperReportSubDUP_PAISAGEM = getJASPER2("danfe_nfe_paisagem_sub_faturas", versao, customFile);
			}
			return jasperReportSubDUP_PAISAGEM;
			
		}
	}

	/**
	 * Text shorter than 1024 characters, with no line break and no <?, is taken as a path such as
	 * /dados/nota.xml. Text with an <?xml declaration, and any longer or multi-line text, is
	 * parsed as content.
	 */
	private static boolean isFilePath(String docXML) {
		if (docXML.length() < 1024 && docXML.indexOf("\n") == -1 && docXML.indexOf("<?") == -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Resolution order: first the custom file if one is named, which must exist or L2Exception is
	 * thrown. Next, repNome in an l2s-sefaz folder beside the jar or inside the classes directory,
	 * and finally a classpath resource. Returns null when nothing is found, which callers rely on
	 * to try the next name.
	 */
	private static InputStream getJASPER(String repNome, String customFile) throws L2Exception {
		if (!StrUtils.isNullOrEmpty(customFile)) {
			File fXML = new File(customFile);
			if (fXML.exists()) {
				System.out.println("L2S: JASPER usando personalizado: " + customFile);
				// If opening the existing custom file fails, the error is printed and the search
				// continues with the default locations.
				try {
					return new FileInputStream(fXML);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				throw new L2Exception("Arquivo de personalização não encontrado: '" + customFile + "'.");
			}
		}
		try {

			String codeFilePath = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();

			// The code-source URL path keeps percent escapes, such as %20 for a space, which File
			// would not resolve, so it is decoded first.
			if (codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if (DEBUG)
				System.out.println("RTM FILE PATH: " + codeFilePath);

			File basePath = new File(codeFilePath);

			String fileName;
			// When running from a jar, the location is the jar file itself, so the folder is
			// looked for in the jar's directory; from a classes directory, it is looked for inside
			// it.
			if (basePath.isFile()) {
				fileName = basePath.getParent() + File.separator + "l2s-sefaz" + File.separator + repNome;
			} else {
				fileName = basePath.getPath() + File.separator + "l2s-sefaz" + File.separator + repNome;
			}
			
			if (DEBUG)
				System.out.println("RTM FILE: " + fileName);

			File fXML = new File(fileName);
			if (fXML.exists()) {
				System.out.println("L2S: JASPER usando XML: " + fileName);
				return new FileInputStream(fXML);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// A relative name resolves against this class's package.
		return ImprimirDANFE.class.getResourceAsStream(repNome);
	}

	/**
	 * Returns a PNG stream of a Code 128 barcode for the access key, or null if writing fails.
	 */
	private static InputStream buildBarCode(String codigoBarras, int barWidth, int barHeight) {
		int dpi = 600;

		// outputStream to capture the barCode image stream
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {

				Code128Bean code = new Code128Bean();
				BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/x-png", dpi, 12, false, 0);
				// No quiet zone is added. Each module is 20 dots at 600 dpi: 25.4/600 is about
				// 0.0423 mm per dot, and times 20 that gives about 0.847 mm.
				code.doQuietZone(false);
				// Configure the code setup
				code.setModuleWidth(UnitConv.in2mm(1.0f / 600f) * (20));
				// barcode4j takes sizes in millimetres, so 25 gives a symbol 25 mm tall.
				code.setHeight(barHeight);
				code.setBarHeight(barHeight);
				code.setMsgPosition(HumanReadablePlacement.HRP_NONE);

				// generate image
				code.generateBarcode(canvas, codigoBarras);
				// The PNG is encoded into out only when finish runs, so the bytes must be read
				// after this call.
				canvas.finish();
				// The bytes are copied before out is closed in finally.
				return new ByteArrayInputStream(out.toByteArray());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Renders the text as a 500 by 500 QR image through QrCodeGenerator; on IOException the error
	 * is printed and null becomes the QRCODE parameter.
	 */
	private static InputStream buildQrCode(String text) {
		int qrSize = 500;
		try {

			return QrCodeGenerator.generateQrCodeImage(text, qrSize, qrSize);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
