/*
 * Turns an electronic invoice XML, given as a path or as the XML text, into a PDF file by filling
 * a JasperReports template with the document's det items. buildPDF parses the XML and reads header
 * tags with getTagValue, which takes the first match anywhere in the document. It then adds a Code
 * 128 barcode of the access key and, for model 65, a QR code image and a payment subreport, or
 * otherwise an invoices subreport. Templates are compiled on first use and kept in static fields
 * for later calls. Each template is read from an l2s-sefaz folder next to the code location when
 * that file exists, or else from the classpath.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.awt.image.BufferedImage;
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
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImprimirDANFE {
	
	/**
	 * The model code that selects the NFC-e layout, QR code and payment subreport; any other
	 * model, including the default "55" from getMod, gets an NF-e layout.
	 */
	private static final String MOD_NFCE = "65";
	private static final String DATA_COMPILACAO = "2015-12-20";
	/**
	 * Typed as Object but compared with String.equals, so only the string "1" matches; any other
	 * tpImp, null included, selects the landscape layouts.
	 */
	private static final Object TIPO_IMPRESSAO_RETRATO = "1";
	private static final String AMBIENTE_HOMOLOGACAO = "2";
	private static final String TIPO_IMPRESSAO_NFCE = "nfce";
	
	/**
	 * Compiled templates cached for the life of the class; each is null until the first call that
	 * needs it and is then reused.
	 */
	private static JasperReport jasperReport_RETRATO = null;
	private static JasperReport jasperReportSubDUP_RETRATO = null;
	private static JasperReport jasperReportSubFORMAPAGAMENTO_NFCE = null;
	private static JasperReport jasperReport_PAISAGEM = null;
	private static JasperReport jasperReportSubDUP_PAISAGEM = null;
	private static JasperReport jasperReport_NFC = null;
	
	public static void buildPDF(String docXML, String logoImg, File outputReportName, String cldToken, String csc) 
			throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception
	{
		DocumentBuilderFactory dbf 	= DocumentBuilderFactory.newInstance();
		// Bloqueia a resolução de entidades externas no XML
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db 			= dbf.newDocumentBuilder();
		// Input shorter than 1024 chars with no newline goes to parse(String) as a URI or path;
		// anything else is parsed as XML text.
		Document doc 				= (isFilePath(docXML)) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));
		
		String tpImp 			= getTpImp(doc);
		String mod				= getMod(doc);
		
		/**
		 * Detalhes da NF-e está mapeando fixo o atributo um item abaixo do root
		 * 
		 */
		String recordPath 	= "NFe".equals(doc.getDocumentElement().getNodeName()) ? "/NFe/infNFe/det" : new StringBuilder("/").append(doc.getDocumentElement().getNodeName()).append("/").append("NFe/infNFe/det").toString();
		// Each record is one det item under root/NFe/infNFe. For example, a root named nfeProc
		// gives "/nfeProc/NFe/infNFe/det", and a bare NFe root "/NFe/infNFe/det".
		JRXmlDataSource xmlDataSource = new JRXmlDataSource(doc, recordPath);			
		
		Map<String, Object> reportParams = new HashMap<String, Object>();
		reportParams.put("Logo", logoImg);
		
		// When the check passes, both texts are blank. Otherwise l2sAVISO is blank when tpAmb is
		// "2" and holds the notice text for any other tpAmb value or a missing one.
		if(Authorization.hasAuth("SEFAZ-DANFE", DATA_COMPILACAO)) {
			reportParams.put("l2sAVISO", "");
			reportParams.put("l2sSISTEMA", "");
		} else {
			reportParams.put("l2sAVISO", checkTpAmb(doc, AMBIENTE_HOMOLOGACAO) ? "" : "SEM VALOR FISCAL - WWW.EMISSOR.EXAMPLE");
			reportParams.put("l2sSISTEMA", "WWW.EMISSOR.EXAMPLE");
		}
		
		// The barcode encodes the access key; barWidth 210 is not read by buildBarCode, and 25
		// becomes the bar height.
		reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));
		
		if (mod.equals(MOD_NFCE)) {
			
			String cUF = getTagValue(doc, "cUF");
			String tpAmb = getTagValue(doc, "tpAmb");
			
			// Integer.valueOf throws NumberFormatException when cUF or tpAmb is missing or not
			// numeric, which is why buildPDF declares it.
			String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode",  "1.00" );
			
			reportParams.put("QRCODE", buildQrCode(getDadosQrCode(doc, urlUF, cldToken, csc)));
			reportParams.put("SubFORMAPAGAMENTO", getJasperSubReport(TIPO_IMPRESSAO_NFCE));
		} else {
			
			reportParams.put("SubFATURAS", getJasperSubReport(tpImp));
		}
			
		// Makes the report format numbers and dates in Brazilian Portuguese, e.g. a decimal comma.
		reportParams.put("REPORT_LOCALE",  new Locale("pt", "BR"));
		
		JasperPrint rel = JasperFillManager.fillReport(getJasperReport(mod, tpImp), reportParams, xmlDataSource);			
		
		JRExporter exporter  = new JRPdfExporter();
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, rel);
		FileOutputStream fOut = new FileOutputStream(outputReportName);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fOut);					
		// Closing in finally releases the output file even when the export throws.
		try {
			exporter.exportReport();
		} finally {
			fOut.close();
		}
	}
	
	/**
	 * Gathers the first occurrence of each tag the QR content needs; a tag that is absent is
	 * passed on as null.
	 */
	private static String getDadosQrCode(Document doc, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException {
		
		String chNFe	= getChNFe(doc);
		String tpAmb	= getTpAmb(doc);
		String cDest	= getTagValue(doc, "cDest");
		String dhEmi	= getTagValue(doc, "dhEmi");
		String vNF		= getTagValue(doc, "vNF");
		String vICMS	= getTagValue(doc, "vICMS");
		
		String digVal	= getTagValue(doc, "digVal");
		
		return NFCeHelper.getValueQrCode(
				urlUF,
				cldToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS, digVal
			);
		
	}
	
	/**
	 * Only the first tpAmb in the document is compared; a document without tpAmb gives false.
	 */
	private static boolean checkTpAmb(Document doc, String value) {
	
		NodeList itens = doc.getElementsByTagName("tpAmb");
		if (itens.getLength() > 0) {
			return value.equals(itens.item(0).getTextContent());
		}
		return false;
	}
	
	private static String getTpAmb(Document doc) {
		return getTagValue(doc, "tpAmb");
	}

	/**
	 * Searches the whole document in document order, so a tag repeated in several items yields the
	 * first one; returns null when no element has the name.
	 */
	private static String getTagValue(Document doc, String tagName) {
		NodeList itens = doc.getElementsByTagName(tagName);
		if (itens.getLength() > 0) {
			return itens.item(0).getTextContent();
		}
		return null;
	}

	private static String getTpImp(Document doc) {
		return getTagValue(doc, "tpImp");
	}
	
	/**
	 * Defaults to "55" when the document has no mod element, which routes it to the NF-e layouts.
	 */
	private static String getMod(Document doc) {
		String tagValue = getTagValue(doc, "mod");
		if (tagValue != null)
			return tagValue;
		return "55";
	}

	/**
	 * Prefers a chNFe element; otherwise strips "NFe" from the Id attribute of the first infNFe,
	 * e.g. "NFe123" gives "123"; returns "" when neither element exists.
	 */
	private static String getChNFe(Document doc) {
		
		NodeList itens = doc.getElementsByTagName("chNFe");
		if (itens.getLength() > 0) {
			return itens.item(0).getTextContent();
		}
		itens = doc.getElementsByTagName("infNFe");
		if (itens.getLength() > 0) {
			String idNFe  = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
			return idNFe.replace("NFe", "");
		}
		return "";
	}

	/**
	 * Model "65" takes precedence over tpImp; for other models, tpImp "1" gives portrait and any
	 * other value landscape.
	 */
	private static JasperReport getJasperReport(String modelo, String tpImp) throws JRException {
		if ("65".equals(modelo)) {
			if (jasperReport_NFC == null) {
				
				InputStream isDanfe 		= getDANFE("danfe_nfce.jrxml");
				JasperDesign jasperDesign;
				try {
					// The stream is closed whether or not loading fails, and compilation runs only
					// after a successful load, so a failed load leaves the cache null and the next
					// call retries.
					jasperDesign	= JRXmlLoader.load(isDanfe);
				} finally {
					closeQuietly(isDanfe);
				}
				jasperReport_NFC 			= JasperCompileManager.compileReport(jasperDesign);
			}
			return jasperReport_NFC;
		}
		if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
			if (jasperReport_RETRATO == null) {
				
				InputStream isDanfe 		= getDANFE("danfe_nfe_retrato.jrxml");			
				JasperDesign jasperDesign;
				try {
					jasperDesign	= JRXmlLoader.load(isDanfe);
				} finally {
					closeQuietly(isDanfe);
				}
				jasperReport_RETRATO 		= JasperCompileManager.compileReport(jasperDesign);				
			}
			return jasperReport_RETRATO;
		}
		
		if (jasperReport_PAISAGEM == null) {
			
			InputStream isDanfe 		= getDANFE("danfe_nfe_paisagem.jrxml");
			JasperDesign jasperDesign;
			try {
				jasperDesign	= JRXmlLoader.load(isDanfe);
			} finally {
				closeQuietly(isDanfe);
			}
			jasperReport_PAISAGEM 		= JasperCompileManager.compileReport(jasperDesign);			
		}		
		return jasperReport_PAISAGEM;
	}	
	
	/**
	 * Selects by a single key: "nfce" for the payment subreport, "1" for portrait invoices and any
	 * other value, null included, for landscape invoices.
	 */
	private static JasperReport getJasperSubReport(String tpImp) throws JRException {
		
		if (TIPO_IMPRESSAO_NFCE.equals(tpImp)) {
			if (jasperReportSubFORMAPAGAMENTO_NFCE == null) {
				
				InputStream isDanfeFP 				= getDANFE("danfe_nfce_sub_forma_pagamento.jrxml");
				JasperDesign jasperDesignSubFP;
				try {
					jasperDesignSubFP		= JRXmlLoader.load(isDanfeFP);
				} finally {
					closeQuietly(isDanfeFP);
				}
				jasperReportSubFORMAPAGAMENTO_NFCE	= JasperCompileManager.compileReport(jasperDesignSubFP);				
			}		
			return jasperReportSubFORMAPAGAMENTO_NFCE;
		}
		
		if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
			if (jasperReportSubDUP_RETRATO == null) {
				
				InputStream isDanfeDuplicatas 	= getDANFE("danfe_nfe_retrato_sub_faturas.jrxml");
				JasperDesign jasperDesignSubDup;
				try {
					jasperDesignSubDup	= JRXmlLoader.load(isDanfeDuplicatas);
				} finally {
					closeQuietly(isDanfeDuplicatas);
				}
				jasperReportSubDUP_RETRATO		= JasperCompileManager.compileReport(jasperDesignSubDup);				
			}		
			return jasperReportSubDUP_RETRATO;
		}
		
		if (jasperReportSubDUP_PAISAGEM == null) {

			InputStream isDanfeDuplicatas 	= getDANFE("danfe_nfe_paisagem_sub_faturas.jrxml");
			JasperDesign jasperDesignSubDup;
			try {
				jasperDesignSubDup	= JRXmlLoader.load(isDanfeDuplicatas);
			} finally {
				closeQuietly(isDanfeDuplicatas);
			}
			jasperReportSubDUP_PAISAGEM		= JasperCompileManager.compileReport(jasperDesignSubDup);				
		}		
		return jasperReportSubDUP_PAISAGEM;
	}

	/**
	 * Accepts null because getDANFE may return null when the resource is not found; a close
	 * failure is printed, not thrown.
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
	 * For example "/tmp/nota.xml" counts as a path, while any multi-line XML counts as content; a
	 * short single-line XML string is also treated as a path.
	 */
	private static boolean isFilePath(String docXML) {
		
		if (docXML.length() < 1024 && docXML.indexOf("\n") == -1)
			return true;
		
		return false;
	}
	
	private static InputStream getDANFE(String repNome) {
		
		try {
			
			// The code location is either a JAR file or a classes directory, so the lookup folder
			// differs between the two cases below.
			String codeFilePath = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();

			// URL-encoded characters such as %20 for a space are decoded so the path matches the
			// file system.
			if (codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			File basePath = new File(codeFilePath);
			
			String fileName;
			if (basePath.isFile()) { // Se for um JAR
				// For a JAR at /app/lib/x.jar this resolves to /app/lib/l2s-sefaz/ followed by the
				// template name.
				fileName 	= basePath.getParent()+File.separator+"l2s-sefaz"+File.separator+repNome;				
			} else { // Executando em ambiente de desenvolvimento
				fileName 	= basePath.getPath()+File.separator+"l2s-sefaz"+File.separator+repNome;
			}
			
			File fXML = new File(fileName);
			if (fXML.exists()) {
				System.out.println("L2S: DANFE usando XML: "+fileName);
				return new FileInputStream(fXML);
			} 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
		// Fallback when no external file exists or it cannot be opened: a resource relative to
		// this class's package, or null if absent.
		return ImprimirDANFE.class.getResourceAsStream(repNome);
	}

	@SuppressWarnings("resource")
	private static InputStream buildBarCode(String codigoBarras, int barWidth, int barHeight) {
		
		// At 600 dpi one module of 20 pixels is UnitConv.in2mm(1/600) × 20 ≈ 0.0423 × 20 ≈ 0.847
		// mm.
		final int dpi = 600; 
		
		try {
			 	
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {

				// Create the barcode bean
				Code128Bean code = new Code128Bean();
				BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/x-png", dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
				
				// Without a quiet zone the image is cropped to the bars, and HRP_NONE leaves out
				// the printed digits.
				code.doQuietZone(false);
				code.setModuleWidth(UnitConv.in2mm(1.0f / dpi) * 20);
				code.setHeight(barHeight);				
				code.setBarHeight(barHeight);
				code.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				
				//Generate the barcode
				code.generateBarcode(canvas, codigoBarras);

				//Signal end of generation
				canvas.finish();
				
				// The PNG bytes are copied into a new stream before out is closed, so the returned
				// stream stays readable.
				return new ByteArrayInputStream(out.toByteArray());

			} finally {
				out.close();
			}
			

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only on IOException, so the report parameter may then be null.
		return null;
	}
	
	private static InputStream buildQrCode(String text) {
		
		// Asks for a 200×200 QR matrix, so the PNG is 200×200 pixels.
		final int qrSize = 200;
		try {
			
			return QrCodeGenerator.generateQrCodeImage(text, qrSize, qrSize);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}	
}
