/*
 * Renders a fiscal document XML (NF-e, NFC-e or CT-e) into a PDF file with JasperReports. buildPDF
 * parses the XML from a path or from inline text and reads the mod and tpImp tags to choose the
 * main report and its subreports. It adds barcode and QR code images and other parameters, fills
 * the report from an XML data source over the item nodes, and exports it to the output file.
 * Compiled reports live in static fields: each is compiled on its first request and reused
 * afterwards. Templates come from a caller-supplied path, then an l2s-sefaz folder beside the code
 * location, then the classpath.
 */
package br.com.dorrenex.api.sefaz.impressao;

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
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Classe de impressão de DANFE e DACTE utilizando JasperReports.
 */
public class ImprimirDANFE {

	private final static String MOD_CTE = "57";
	private final static String MOD_NFCE = "65";
	/**
	 * A tpImp value of "1" selects the portrait layout; any other value, including a missing tag
	 * (null), falls to landscape.
	 */
	private final static Object TIPO_IMPRESSAO_RETRATO = "1";
	private final static String AMBIENTE_HOMOLOGACAO = "2";
	/**
	 * This and the next constant are not tpImp values from the XML; buildPDF passes them in place
	 * of tpImp to getJasperSubReport to pick the NFC-e or CT-e subreports.
	 */
	private final static String TIPO_IMPRESSAO_NFCE = "nfce";
	private final static String TIPO_IMPRESSAO_CTE = "dacte";

	/**
	 * When set, getJASPER prints the code location and the template path it tries.
	 */
	public static boolean DEBUG = false;

	/**
	 * Cache of compiled reports, one field per layout. Once a field is set, later calls return it
	 * and ignore any custom template path they pass.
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

	/**
	 * docXML is either a file path or the XML text itself (see isFilePath). The caller's
	 * parametros are passed to the report, and the JASPER_* keys name template files that replace
	 * the defaults. outputReportName is opened for writing only after the report has been filled.
	 */
	public static void buildPDF(String docXML, String logoImg, File outputReportName, String cldToken, String csc, final Map<String, Object> parametros)
			throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {
		// A key mapped to null yields the text "null", which getJASPER then checks as a file path;
		// if no such file exists, the default template is used.
		String customFile = parametros.containsKey("JASPER_RELATORIO_PRINCIPAL") ? String.valueOf(parametros.get("JASPER_RELATORIO_PRINCIPAL")) : null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Inline XML is parsed from its characters, so no platform charset conversion takes place.
		Document doc = isFilePath(docXML) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
		// May be null when the XML has no tpImp tag, which selects the landscape NF-e layout.
		String tpImp = getTpImp(doc);

		String mod = getMod(doc);

		String recordPath;
		// Each record of the data source is one det item (NF-e/NFC-e) or the infDoc node (CT-e).
		// When the root element is a wrapper, the path is prefixed with its name; for example,
		// root nfeProc gives /nfeProc/NFe/infNFe/det. The CT-e root test is case-sensitive, while
		// the NFe test is not.
		if (mod.equals(MOD_CTE)) {
			recordPath = "CTe".equals(doc.getDocumentElement().getNodeName()) ? "/CTe/infCte/infCTeNorm/infDoc"
					: "/" + doc.getDocumentElement().getNodeName() + "/CTe/infCte/infCTeNorm/infDoc";
		} else if ("NFe".equalsIgnoreCase(doc.getDocumentElement().getNodeName())) {
			recordPath = "/NFe/infNFe/det";
		} else {
			recordPath = "/" + doc.getDocumentElement().getNodeName() + "/NFe/infNFe/det";
		}

		JRXmlDataSource xmlDataSource = new JRXmlDataSource(doc, recordPath);
		Map<String, Object> reportParams = new HashMap<String, Object>();
		// Caller parameters are copied first, so the keys set below (Logo, BarCode, l2sAVISO and
		// the others) replace any caller values with the same names.
		reportParams.putAll(parametros);
		reportParams.put("Logo", logoImg);
		if (Authorization.hasAuth("SEFAZ-DANFE", "2017-01-26")) {
			reportParams.put("l2sAVISO", "");
			reportParams.put("l2sSISTEMA", "");
		} else {
			// The notice is blank only when the first tpAmb element is "2"; any other value, or a
			// missing tpAmb, prints the notice text.
			reportParams.put("l2sAVISO", checkTpAmb(doc, AMBIENTE_HOMOLOGACAO) ? "" : "SEM VALOR FISCAL - WWW.SOFTHOUSE.EXAMPLE");
			reportParams.put("l2sSISTEMA", "WWW.SOFTHOUSE.EXAMPLE");
		}

		if (mod.equals(MOD_CTE)) {
			// fill barcode
			reportParams.put("BarCode", buildBarCode(getChCTe(doc), 210, 25));

			String customFileSubVolumes = parametros.containsKey("JASPER_SUBRELATORIO_VOLUMES") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_VOLUMES")) : null;
			String customFileSubComponentes = parametros.containsKey("JASPER_SUBRELATORIO_COMPONENTES") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_COMPONENTES")) : null;
			reportParams.put("SubVOLUMES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubVolumes, "volumes"));
			reportParams.put("SubCOMPONENTES", getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubComponentes, "componentes"));
		} else if (mod.equals(MOD_NFCE)) {
			// fill barcode
			reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));

			// fill datas and qrcode
			String cUF = XmlUtils.getTagValue(doc, "cUF");
			String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
			// cUF and tpAmb must be numeric text. Otherwise Integer.valueOf throws
			// NumberFormatException, which buildPDF declares and lets propagate.
			String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", "1.00");
			// The QR payload is built by NFCeHelper from the consultation URL, the token, the CSC
			// and values read from the XML. It is rendered as a 500x500 image.
			reportParams.put("QRCODE", buildQrCode(getDadosQrCode(doc, urlUF, cldToken, csc)));

			String customFileSubFormaPagamento = parametros.containsKey("JASPER_SUBRELATORIO_FORMA_PAGAMENTO") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_FORMA_PAGAMENTO")) : null;
			reportParams.put("SubFORMAPAGAMENTO", getJasperSubReport(TIPO_IMPRESSAO_NFCE, customFileSubFormaPagamento, null));
			reportParams.put("UrlConsulta", urlUF);
		} else {
			// For NF-e, the invoice subreport follows tpImp, so it always matches the portrait or
			// landscape main report chosen below.
			String customFileSubFaturas = parametros.containsKey("JASPER_SUBRELATORIO_FATURAS") ? String.valueOf(parametros.get("JASPER_SUBRELATORIO_FATURAS")) : null;
			// fill barcode
			reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));
			// fill subreport
			reportParams.put("SubFATURAS", getJasperSubReport(tpImp, customFileSubFaturas, null));
		}

		// set portuguese locale for numbers and dates
		reportParams.put(JRParameter.REPORT_LOCALE, new Locale("pt", "BR"));

		// finally generate report
		JasperPrint rel = JasperFillManager.fillReport(getJasperReport(mod, tpImp, customFile), reportParams, xmlDataSource);

		JRExporter exporter = new JRPdfExporter();

		exporter.setParameter(JRExporterParameter.JASPER_PRINT, rel);

		// Opened after filling, so a fill failure leaves the output file untouched. The finally
		// block closes the stream even when the export throws.
		FileOutputStream fOut = new FileOutputStream(outputReportName);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fOut);

		try {
			exporter.exportReport();
		} finally {
			fOut.close();
		}
	}

	/**
	 * Collects the QR code inputs by tag lookup. ICMSTot/vNF and ICMSTot/vICMS are paths resolved
	 * by XmlUtils, and each value is passed on as the text it returns.
	 */
	private static String getDadosQrCode(Document doc, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException {
		String chNFe = getChNFe(doc);
		String tpAmb = getTpAmb(doc);
		String cDest = XmlUtils.getTagValue(doc, "cDest");
		String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");
		String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
		String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");
		String digVal = XmlUtils.getTagValue(doc, "digVal");
		return NFCeHelper.getValueQrCode(urlUF, cldToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS, digVal);
	}

	/**
	 * Compares only the first tpAmb element in document order. A document without tpAmb returns
	 * false.
	 */
	private static boolean checkTpAmb(Document doc, String value) {
		NodeList itens = doc.getElementsByTagName("tpAmb");
		if (itens.getLength() > 0) {
			return value.equals(itens.item(0).getTextContent());
		}
		return false;
	}

	private static String getTpAmb(Document doc) {
		return XmlUtils.getTagValue(doc, "tpAmb");
	}

	private static String getTpImp(Document doc) {
		return XmlUtils.getTagValue(doc, "tpImp");
	}

	/**
	 * Without a mod tag the document is treated as model "55", which takes the NF-e path in
	 * buildPDF and getJasperReport.
	 */
	private static String getMod(Document doc) {
		String tagValue = XmlUtils.getTagValue(doc, "mod");
		if (tagValue != null) {
			return tagValue;
		}
		return "55";
	}

	/**
	 * Prefers the chNFe element, as found in an authorisation protocol. Otherwise it strips "NFe"
	 * from the infNFe Id attribute, e.g. Id "NFe3519…" gives "3519…". If infNFe has no Id
	 * attribute, getNamedItem returns null and a NullPointerException follows. With neither
	 * element, it returns "".
	 */
	private static String getChNFe(Document doc) {
		NodeList itens = doc.getElementsByTagName("chNFe");
		if (itens.getLength() > 0) {
			return itens.item(0).getTextContent();
		}
		itens = doc.getElementsByTagName("infNFe");
		if (itens.getLength() > 0) {
			String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			return idNFe.replace("NFe", "");
		}
		return "";
	}

	/**
	 * Same lookup as getChNFe, using chCTe first and then the infCte Id with "CTe" removed.
	 */
	private static String getChCTe(Document doc) {
		NodeList itens = doc.getElementsByTagName("chCTe");
		if (itens.getLength() > 0) {
			return itens.item(0).getTextContent();
		}
		itens = doc.getElementsByTagName("infCte");
		if (itens.getLength() > 0) {
			String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			return idNFe.replace("CTe", "");
		}
		return "";
	}

	/**
	 * Main report selection: model 57 uses dacte, 65 uses danfe_nfce, and anything else uses the
	 * NF-e portrait or landscape layout depending on tpImp. customFile matters only on the first,
	 * compiling call for that layout.
	 */
	private static JasperReport getJasperReport(String modelo, String tpImp, String customFile) throws JRException {
		if (MOD_CTE.equals(modelo)) {
			if (jasperReport_CTE == null) {
				InputStream reportStream = getJASPER("dacte.jrxml", customFile);
				JasperDesign jasperDesign = JRXmlLoader.load(reportStream);
				jasperReport_CTE = JasperCompileManager.compileReport(jasperDesign);
			}
			return jasperReport_CTE;
		} else if (MOD_NFCE.equals(modelo)) {
			if (jasperReport_NFC == null) {
				InputStream isDanfe = getJASPER("danfe_nfce.jrxml", customFile);
				JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
				jasperReport_NFC = JasperCompileManager.compileReport(jasperDesign);
			}
			return jasperReport_NFC;
		} else {
			if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
				if (jasperReport_RETRATO == null) {
					InputStream isDanfe = getJASPER("danfe_nfe_retrato.jrxml", customFile);
					JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
					jasperReport_RETRATO = JasperCompileManager.compileReport(jasperDesign);
				}
				return jasperReport_RETRATO;
			} else {
				if (jasperReport_PAISAGEM == null) {
					InputStream isDanfe = getJASPER("danfe_nfe_paisagem.jrxml", customFile);
					JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
					jasperReport_PAISAGEM = JasperCompileManager.compileReport(jasperDesign);
				}
				return jasperReport_PAISAGEM;
			}
		}
	}

	/**
	 * The selector is the "dacte"/"nfce" constant or the NF-e tpImp. For "dacte", subReport must
	 * be "volumes" or "componentes". Any other subReport falls through the later tests and returns
	 * the landscape invoice subreport.
	 */
	private static JasperReport getJasperSubReport(String tpImp, String customFile, String subReport) throws JRException {
		if (TIPO_IMPRESSAO_CTE.equals(tpImp)) {
			if ("volumes".equals(subReport)) {
				if (jasperReportSubVOLUMES_CTE == null) {
					InputStream isDanfeFP = getJASPER("dacte_sub_volumes.jrxml", customFile);
					JasperDesign jasperDesignSubFP = JRXmlLoader.load(isDanfeFP);
					jasperReportSubVOLUMES_CTE = JasperCompileManager.compileReport(jasperDesignSubFP);
				}
				return jasperReportSubVOLUMES_CTE;
			} else if ("componentes".equals(subReport)) {
				if (jasperReportSubCOMPONENTES_CTE == null) {
					InputStream isDanfeFP = getJASPER("dacte_sub_componentes.jrxml", customFile);
					JasperDesign jasperDesignSubFP = JRXmlLoader.load(isDanfeFP);
					jasperReportSubCOMPONENTES_CTE = JasperCompileManager.compileReport(jasperDesignSubFP);
				}
				return jasperReportSubCOMPONENTES_CTE;
			}
		}

		if (TIPO_IMPRESSAO_NFCE.equals(tpImp)) {
			if (jasperReportSubFORMAPAGAMENTO_NFCE == null) {
				InputStream isDanfeFP = getJASPER("danfe_nfce_sub_forma_pagamento.jrxml", customFile);
				JasperDesign jasperDesignSubFP = JRXmlLoader.load(isDanfeFP);
				jasperReportSubFORMAPAGAMENTO_NFCE = JasperCompileManager.compileReport(jasperDesignSubFP);
			}
			return jasperReportSubFORMAPAGAMENTO_NFCE;
		} else if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
			if (jasperReportSubDUP_RETRATO == null) {
				InputStream isDanfeDuplicatas = getJASPER("danfe_nfe_retrato_sub_faturas.jrxml", customFile);
				JasperDesign jasperDesignSubDup = JRXmlLoader.load(isDanfeDuplicatas);
				jasperReportSubDUP_RETRATO = JasperCompileManager.compileReport(jasperDesignSubDup);
			}
			return jasperReportSubDUP_RETRATO;
		} else {
			if (jasperReportSubDUP_PAISAGEM == null) {
				InputStream isDanfeDuplicatas = getJASPER("danfe_nfe_paisagem_sub_faturas.jrxml", customFile);
				JasperDesign jasperDesignSubDup = JRXmlLoader.load(isDanfeDuplicatas);
				jasperReportSubDUP_PAISAGEM = JasperCompileManager.compileReport(jasperDesignSubDup);
			}
			return jasperReportSubDUP_PAISAGEM;
		}
	}

	/**
	 * Treats the argument as a path when it is shorter than 1024 chars, has no newline and no
	 * "<?". A one-line XML string without a declaration under 1024 chars therefore counts as a
	 * path, and db.parse(String) then reads it as a URI.
	 */
	private static boolean isFilePath(String docXML) {
		if ((docXML.length() < 1024) && (docXML.indexOf("\n") == -1) && (docXML.indexOf("<?") == -1)) {
			return true;
		}
		return false;
	}

	/**
	 * Lookup order: an existing customFile, then <code location>/l2s-sefaz/<repNome>, then a
	 * classpath resource. A file that fails to open is logged and the search goes on. The caller
	 * owns and must close the returned stream.
	 */
	private static InputStream getJASPER(String repNome, String customFile) {
		if (!StrUtils.isNullOrEmpty(customFile)) {
			File fXML = new File(customFile);
			if (fXML.exists()) {
				System.out.println("L2S: JASPER usando personalizado: " + customFile);
				try {
					return new FileInputStream(fXML);
				} catch (FileNotFoundException e) {
					// ignora e tenta buscar o jar
					e.printStackTrace();
				}
			}
		}

		try {
			// The code source location is URL-encoded, so a folder with a space appears as %20.
			// The path is decoded only when it contains '%'.
			String codeFilePath = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();

			if (codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (DEBUG) {
				System.out.println("RTM FILE PATH: " + codeFilePath);
			}
			File basePath = new File(codeFilePath);

			String fileName;
			// When running from a jar, the location is the jar file, so the folder is looked up
			// next to it. When running from a classes directory, it is looked up inside it.
			if (basePath.isFile()) {
				fileName = basePath.getParent() + File.separator + "l2s-sefaz" + File.separator + repNome;
			} else {
				fileName = basePath.getPath() + File.separator + "l2s-sefaz" + File.separator + repNome;
			}

			if (DEBUG) {
				System.out.println("RTM FILE: " + fileName);
			}

			File fXML = new File(fileName);
			if (fXML.exists()) {
				System.out.println("L2S: JASPER usando XML: " + fileName);
				return new FileInputStream(fXML);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// The name has no leading slash, so it resolves relative to this class's package. Returns
		// null when the resource does not exist.
		return ImprimirDANFE.class.getResourceAsStream(repNome);
	}

	/**
	 * Draws a Code 128 PNG at 600 dpi with no quiet zone and no human-readable text. Module width
	 * is 20 device dots: in2mm(1/600) ≈ 0.0423 mm × 20 ≈ 0.847 mm. barHeight is in millimetres, so
	 * 25 gives a 25 mm bar. Returns null if an IOException occurs.
	 */
	private static InputStream buildBarCode(String codigoBarras, int barWidth, int barHeight) {
		int dpi = 600;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				Code128Bean code = new Code128Bean();

				BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/x-png", dpi, 12, false, 0);

				// Configure the barcode generator
				code.doQuietZone(false);
				code.setModuleWidth(UnitConv.in2mm(1.0f / dpi) * 20);

				code.setHeight(barHeight);
				code.setBarHeight(barHeight);
				code.setMsgPosition(HumanReadablePlacement.HRP_NONE);

				// Generate the barcode
				code.generateBarcode(canvas, codigoBarras);
				// finish() must run before the bytes are read, or the PNG output is incomplete.
				canvas.finish();

				// The bytes are copied out before close in the finally block runs, so the returned
				// stream does not depend on out.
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
	 * Produces a square 500x500 image through QrCodeGenerator. Returns null on an IOException,
	 * which leaves the QRCODE parameter null for the report.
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
