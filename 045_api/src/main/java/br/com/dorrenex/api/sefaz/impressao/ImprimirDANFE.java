/*
 * Turns a fiscal document XML into a PDF with JasperReports; the mod tag picks the layout: 58 for
 * MDF-e, 57 for CT-e, 65 for NFC-e, and anything else, including a missing tag, for NF-e. buildPDF
 * parses the XML from a path or a string and picks the XPath of the rows to print. It then fills a
 * parameter map with a Code 128 barcode of the access key, a QR code for NFC-e and the sub-reports
 * the chosen layout needs, fills the main report and exports it to a file. Compiled reports are
 * kept in static fields shared by all calls and are reloaded when the layout version read from the
 * XML differs from the last one recorded in VERSOES_JASPER. Templates are looked up in a
 * caller-given file, then in an l2s-sefaz folder beside the code location, then on the classpath.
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
import net.sf.jasperreports.engine.JRParameter;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImprimirDANFE {
	

    /**
     * Values of the mod tag; compared with the result of getMod to choose the record path, barcode
     * key, sub-reports and main report.
     */
    private static final String MOD_CTE = "57";
    private static final String MOD_MDFE = "58";
	private static final String MOD_NFCE = "65";
	/**
	 * Compared with the tpImp tag: "1" selects the portrait NF-e layout and anything else, null
	 * included, the landscape one.
	 */
	private static final Object TIPO_IMPRESSAO_RETRATO = "1";
    private static final String AMBIENTE_HOMOLOGACAO = "2";
    
    /**
     * Keys passed to getJasperSubReport in place of tpImp, so MDF-e, CT-e and NFC-e sub-reports
     * are told apart from the NF-e portrait or landscape choice.
     */
    private static final String TIPO_IMPRESSAO_NFCE = "nfce";
    private static final String TIPO_IMPRESSAO_CTE = "dacte";
    private static final String TIPO_IMPRESSAO_MDFE = "damdfe";
	/**
	 * Only makes getJASPER print the code location and the template path it builds.
	 */
	public static boolean DEBUG = false; 

	
    /**
     * One compiled report per layout and sub-report, shared by every call of the JVM; each is null
     * until the first document of its kind is printed.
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
    private static final Map<String, String> VERSOES_JASPER = new HashMap<String, String>();
    
    
    public static void buildPDF(String docXML, String logoImg, File outputReportName, String cldToken, String csc, Map<String, Object> parametros) throws JRException, SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception{

    	String customFile =  null;
    	// When this key is present its value is passed as customFile for the main report; a file
    	// that does not exist is ignored by getJASPER.
    	if(parametros.containsKey("JASPER_RELATORIO_PRINCIPAL")) {
    		customFile = String.valueOf(parametros.get("JASPER_RELATORIO_PRINCIPAL"));
    	}

    	// Entity expansion is turned off before the builder is created, since the features only
    	// apply to builders made afterwards.
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// nao resolver entidades externas do XML recebido
    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        // isFilePath decides by size and content alone, so a short one-line XML string without an
        // XML declaration is parsed as a file path.
        if(isFilePath(docXML)) {
            doc = db.parse(docXML);
		} else {
			doc = db.parse(new InputSource(new StringReader(docXML)));
		}
		String tpImp = getTpImp(doc); //1;RETRATO; outros;PAISAGEM
        String mod = getMod(doc);

        // XPath of the records the report iterates: one per det item for NF-e and NFC-e, one per
        // child node of infDoc for CT-e, and the single infMDFe for MDF-e.
        String recordPath;
        if(mod.equals(MOD_MDFE)) {
        	String topTag = doc.getDocumentElement().getNodeName();
			// A root other than the document element itself is a wrapper and is put in front of
			// the path; for example a root nfeProc gives "/nfeProc/NFe/infNFe/det".
			if(!"MDFe".equalsIgnoreCase(topTag)) {
				recordPath = "/" + topTag + "/MDFe/infMDFe";
			}else {
				recordPath = "/MDFe/infMDFe";
			}
        } else if(mod.equals(MOD_CTE)) {
        	String topTag = doc.getDocumentElement().getNodeName();
			if(!"CTe".equalsIgnoreCase(topTag)) {
				recordPath = "/" + topTag + "/CTe/infCte/infCTeNorm/infDoc/child::node()";
			}else {
				recordPath = "/CTe/infCte/infCTeNorm/infDoc/child::node()";
			}
        } else {	
			if( "NFe".equalsIgnoreCase( doc.getDocumentElement().getNodeName() ) ){
				recordPath = "/NFe/infNFe/det";
			}else{
        		recordPath = "/" + doc.getDocumentElement().getNodeName() + "/NFe/infNFe/det";

			}
        }
        
        final JRXmlDataSource xmlDataSource = new JRXmlDataSource( doc, recordPath);
        
        Map<String, Object> reportParams = new HashMap<String, Object>();
        // Caller parameters go in first so the keys set below (Logo, BarCode, the sub-reports, the
        // locale) replace any caller value with the same name.
        reportParams.putAll(parametros);
        reportParams.put("Logo", logoImg);

        
        // When hasAuth returns false, l2sSISTEMA is always filled and l2sAVISO depends on tpAmb:
        // empty when the first tpAmb element is "2", the fixed notice otherwise.
        if(Authorization.hasAuth("SEFAZ-DANFE", MakerProxy.BUILD_DATE)) {
            reportParams.put("l2sAVISO", "");
            reportParams.put("l2sSISTEMA", "");
        }else {
            reportParams.put("l2sAVISO", checkTpAmb(doc, AMBIENTE_HOMOLOGACAO)?"":"SEM VALOR FISCAL - WWW.SISTEMA-EMISSOR.EXAMPLE");
            reportParams.put("l2sSISTEMA", "WWW.SISTEMA-EMISSOR.EXAMPLE");
		}
        
        // Layout version from the versao attribute of the info element; it picks versioned
        // template files and, through outraVersao, decides when cached reports are reloaded.
        String versao = null;
        if(mod.equals(MOD_MDFE)) {
        	versao = XmlUtils.getTagAttribute(doc, "infMDFe", "versao");
            String barCode = getChMDFe(doc);
            // Barcode of the MDF-e key, 25 mm tall; the same size is used for every model.
            reportParams.put("BarCode", buildBarCode(barCode, 210, 25));
            String customFileSubMotoristas = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_MOTORISTAS")) {
            	customFileSubMotoristas = String.valueOf(parametros.get("JASPER_SUBRELATORIO_MOTORISTAS"));
            }
            
            String customFileSubValePedagios = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_VALEPEDAGIOS")) {
            	customFileSubValePedagios = String.valueOf(parametros.get("JASPER_SUBRELATORIO_VALEPEDAGIOS"));
            }
            reportParams.put("SubMOTORISTAS",	getJasperSubReport(TIPO_IMPRESSAO_MDFE, customFileSubMotoristas, "motoristas", versao));
            reportParams.put("SubVALEPEDAGIOS",	getJasperSubReport(TIPO_IMPRESSAO_MDFE, customFileSubValePedagios, "valepedagios", versao));
        } else if(mod.equals(MOD_CTE)) {
        	versao = XmlUtils.getTagAttribute(doc, "infCte", "versao");
            reportParams.put("BarCode", buildBarCode(getChCTe(doc), 210, 25));
            
            String customFileSubVolumes = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_VOLUMES")) {
            	customFileSubVolumes = String.valueOf(parametros.get("JASPER_SUBRELATORIO_VOLUMES"));
            }
            
            String customFileSubComponentes = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_COMPONENTES")) {
            	customFileSubComponentes = String.valueOf(parametros.get("JASPER_SUBRELATORIO_COMPONENTES"));
            }
            
            reportParams.put("SubVOLUMES",	getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubVolumes, "volumes", versao));
            reportParams.put("SubCOMPONENTES",	getJasperSubReport(TIPO_IMPRESSAO_CTE, customFileSubComponentes, "componentes", versao));            
        }else if(mod.equals(MOD_NFCE)) {
        	versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");
            reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));
            // Integer.valueOf on cUF and tpAmb throws NumberFormatException when the tag is absent
            // or not numeric, which buildPDF declares.
            String cUF = XmlUtils.getTagValue(doc, "cUF");
            String tpAmb = XmlUtils.getTagValue(doc, "tpAmb");
            String qrCodeDados = XmlUtils.getTagValue(doc, "qrCode");
            String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", "2.00");

            // A qrCode already in the XML is printed as it is; only when it is null or empty is
            // the content built from the document fields, cldToken and csc.
            if(StrUtils.isNullOrEmpty(qrCodeDados)) {
            	qrCodeDados = getDadosQrCode(doc, cUF, urlUF, cldToken, csc);
            }
            reportParams.put("QRCODE", buildQrCode(qrCodeDados));
            
            String customFileSubFormaPagamento = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_FORMA_PAGAMENTO")) {
            	customFileSubFormaPagamento = String.valueOf(parametros.get("JASPER_SUBRELATORIO_FORMA_PAGAMENTO"));
            }
            
            reportParams.put("SubFORMAPAGAMENTO",	getJasperSubReport(TIPO_IMPRESSAO_NFCE, customFileSubFormaPagamento, null, versao));
            reportParams.put("UrlConsulta", urlUF);
        }else {
        	versao = XmlUtils.getTagAttribute(doc, "infNFe", "versao");

            String customFileSubFaturas = null;
            if(parametros.containsKey("JASPER_SUBRELATORIO_FATURAS")) {
            	customFileSubFaturas = String.valueOf(parametros.get("JASPER_SUBRELATORIO_FATURAS"));
            }

			reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));
            
            // For NF-e, tpImp itself picks the portrait or landscape invoice sub-report.
            reportParams.put("SubFATURAS",	getJasperSubReport(tpImp, customFileSubFaturas, null, versao));
        }
        
        reportParams.put(JRParameter.REPORT_LOCALE, new Locale("pt", "BR"));

        // The main report is loaded after the sub-reports; each goes through its own version check
        // and cache field.
        JasperReport jasperReport = getJasperReport(mod, tpImp, customFile, versao);
        // The data source yields one record per node matched by recordPath, and each record fills
        // one detail band.
        JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, reportParams, xmlDataSource);
        JRExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        
        // The stream is closed after the export, whether or not it succeeds.
        FileOutputStream fOut = new FileOutputStream(outputReportName);
        try {
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fOut);
            exporter.exportReport();
        } finally {
            fOut.close();
        }
    }

	/**
	 * Builds the NFC-e QR code content from the key, environment, recipient, issue date, totals
	 * and digest value; state code "29" passes "200" to NFCeHelper, every other state "100".
	 */
	private static String getDadosQrCode(Document doc, String cUF, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException {
        String chNFe = getChNFe(doc);
        String tpAmb = getTpAmb(doc);
        String cDest = XmlUtils.getTagValue(doc, "cDest");
        String dhEmi = XmlUtils.getTagValue(doc, "dhEmi");
        String vNF = XmlUtils.getTagValue(doc, "ICMSTot/vNF");
        String vICMS = XmlUtils.getTagValue(doc, "ICMSTot/vICMS");
        String digVal = XmlUtils.getTagValue(doc, "digVal");
        return NFCeHelper.getValueQrCode("29".equals(cUF) ? "200" : "100", urlUF, cldToken, csc, chNFe, tpAmb, cDest, dhEmi, vNF, vICMS, digVal);
	}

	/**
	 * Compares only the first tpAmb element in document order; a document without one gives false.
	 */
	private static boolean checkTpAmb(Document doc, String val){
    	NodeList itens = doc.getElementsByTagName("tpAmb");
        if(itens.getLength() > 0) {
            return val.equals(itens.item(0).getTextContent());
        }
    	return false;
    }
    
	private static String getTpAmb(Document doc){
		return XmlUtils.getTagValue(doc, "tpAmb");
    }

    private static String getTpImp(Document doc){
		return XmlUtils.getTagValue(doc, "tpImp");
    }

    /**
     * A missing mod tag defaults to "55", which falls through to the NF-e branches.
     */
    private static String getMod(Document doc){
    	String tagValue = XmlUtils.getTagValue(doc, "mod");
    	if(tagValue != null) {
    		return tagValue;
    	}
		return "55";
    }

	/**
	 * Prefers a chNFe element; otherwise takes the Id attribute of the first infNFe and removes
	 * every "NFe" in it, so "NFe123" becomes "123". Returns an empty string when neither exists.
	 */
	private static String getChNFe(Document doc){
    	NodeList itens = doc.getElementsByTagName("chNFe");
        if(itens.getLength() > 0) {
            return itens.item(0).getTextContent();
        }else {
        	itens = doc.getElementsByTagName("infNFe");
        	if(itens.getLength() > 0) {
                String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
                return idNFe.replace("NFe", "");
        	}
        }
    	return "";
    }
    /**
     * Same rule as getChNFe, using chCTe or the infCte Id without "CTe".
     */
    private static String getChCTe(Document doc){
    	NodeList itens = doc.getElementsByTagName("chCTe");
        if(itens.getLength() > 0) {
            return itens.item(0).getTextContent();
        }else {
        	itens = doc.getElementsByTagName("infCte");
        	if(itens.getLength() > 0) {
                String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
                return idNFe.replace("CTe", "");
        	}
        }
    	return "";
    }
    /**
     * Same rule as getChNFe, using chMDFe or the infMDFe Id with "MDFe" removed.
     */
    private static String getChMDFe(Document doc){
    	NodeList itens = doc.getElementsByTagName("chMDFe");
        if(itens.getLength() > 0) {
            return itens.item(0).getTextContent();
        }else {
        	itens = doc.getElementsByTagName("infMDFe");
        	if(itens.getLength() > 0) {
                String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
                return idNFe.replace("MDFe", "");
        	}
        }
    	return "";
    }

    /**
     * Each report is compiled once per JVM and kept in a static field. Once set, it is returned on
     * every later call with the same versao, whatever customFile is passed then; another versao
     * loads that version's report. Changing a template therefore needs a restart or a reset of
     * that field.
     */
    private static JasperReport getJasperReport(String modelo, String tpImp, String customFile, String versao) throws JRException{
    	// outraVersao is called first in each test so the version is recorded on every call, even
    	// when the field is still null.
    	if(MOD_MDFE.equals(modelo)) {
    		if(outraVersao("damdfe1", versao) || jasperReport_MDFE == null){
            	jasperReport_MDFE = getJASPER2("damdfe1", versao, customFile);
            }
            return jasperReport_MDFE;
		} else if(MOD_CTE.equals(modelo)) {
    		if(outraVersao("dacte", versao) || jasperReport_CTE == null){
            	jasperReport_CTE = getJASPER2("dacte", versao, customFile);
            }
            return jasperReport_CTE;
		}else if (MOD_NFCE.equals(modelo)) {
			if(outraVersao("danfe_nfce", versao) || jasperReport_NFC == null){
	            jasperReport_NFC = getJASPER2("danfe_nfce", versao, customFile);
	        }
	        return jasperReport_NFC;
		}
        
		// NF-e portrait and landscape keep separate fields and version entries, so switching tpImp
		// does not evict the other layout.
		if(TIPO_IMPRESSAO_RETRATO.equals(tpImp)){
            if(outraVersao("danfe_nfe_retrato", versao) || jasperReport_RETRATO == null){
                jasperReport_RETRATO = getJASPER2("danfe_nfe_retrato", versao, customFile);
            }
            return jasperReport_RETRATO;
        }else{
            if(outraVersao("danfe_nfe_paisagem", versao) || jasperReport_PAISAGEM == null){
            	jasperReport_PAISAGEM = getJASPER2("danfe_nfe_paisagem", versao, customFile);
            }
            return jasperReport_PAISAGEM;
        }
    }

	/**
	 * Tries the versioned source, e.g. name "danfe_nfe_retrato" with versao "4.00" gives
	 * "danfe_nfe_retrato-4.00.jrxml", then the unversioned one, and compiles it. Any exception on
	 * that path, including a template that was not found, falls back to the .jasper files in the
	 * same order.
	 */
	private static JasperReport getJASPER2(String name, String versao, String customFile) throws JRException {
		try {
			InputStream isDanfe = null;
			if(versao != null) {
				isDanfe = getJASPER(name+"-"+versao+".jrxml", customFile);
			}
			if(isDanfe == null) {
				isDanfe = getJASPER(name+".jrxml", customFile);
			}
	        JasperDesign jasperDesign;
	        try {
	        	// The stream is closed whether or not loading succeeds; fechar accepts null.
	        	jasperDesign = JRXmlLoader.load(isDanfe);
	        } finally {
	        	fechar(isDanfe);
	        }
	        return JasperCompileManager.compileReport(jasperDesign);
		}catch(Exception ex) {	
			// sem compilar o jrxml, usa o relatorio ja compilado (.jasper)
			InputStream isJASPER = null;
			if(versao != null) {
				isJASPER = getJASPER(name+"-"+versao+".jasper", customFile);
			}
			if(isJASPER == null) {
				isJASPER = getJASPER(name+".jasper", customFile);
			}
	        JasperReport rpt;
	        try {
	        	// A missing .jasper makes loadObject fail here, and that JRException leaves the
	        	// method uncaught.
	        	rpt = (JasperReport)JRLoader.loadObject(isJASPER);
	        } finally {
	        	fechar(isJASPER);
	        }
	        return rpt;
		}		
	}

	/**
	 * Records versao as the one the default report nome is loaded for, and tells whether it was
	 * loaded for another one before (or not at all).
	 */
	private static boolean outraVersao(String nome, String versao) {
		// HashMap.put returns the previous value, so this is true on the first call for a name and
		// whenever versao changes; null is stored as the text "null", so two null versions count
		// as equal.
		return !String.valueOf(versao).equals(VERSOES_JASPER.put(nome, String.valueOf(versao)));
	}

	/**
	 * Close failures are only printed, so a stream that was already read still yields its
	 * template.
	 */
	private static void fechar(InputStream is) {
		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Each branch returns as soon as it matches; any tpImp that matches none of the four keys,
     * null included, falls through to the landscape invoice sub-report.
     */
    private static JasperReport getJasperSubReport(String tpImp, String customFile, String subReport, String versao) throws JRException{
    	if(TIPO_IMPRESSAO_MDFE.equals(tpImp)) {
    		if("motoristas".equals(subReport)) {
    			if(outraVersao("damdfe_sub_motoristas", versao) || jasperReportSubMOTORISTAS_MDFE == null){
    				jasperReportSubMOTORISTAS_MDFE = getJASPER2("damdfe_sub_motoristas", versao, customFile);
                }
                return jasperReportSubMOTORISTAS_MDFE;
    		}else if("valepedagios".equals(subReport)) {
    			if(outraVersao("damdfe_sub_valepedagios", versao) || jasperReportSubVALEPEDAGIOS_MDFE == null){
    				jasperReportSubVALEPEDAGIOS_MDFE = getJASPER2("damdfe_sub_valepedagios", versao, customFile);
                }
                return jasperReportSubVALEPEDAGIOS_MDFE;
    		}
        }
    	if(TIPO_IMPRESSAO_CTE.equals(tpImp)){
            if("volumes".equals(subReport)) {
            	if(outraVersao("dacte_sub_volumes", versao) || jasperReportSubVOLUMES_CTE == null){
            		jasperReportSubVOLUMES_CTE = getJASPER2("dacte_sub_volumes", versao, customFile);
                }
                return jasperReportSubVOLUMES_CTE;
            }else if("componentes".equals(subReport)) {
            	if(outraVersao("dacte_sub_componentes", versao) || jasperReportSubCOMPONENTES_CTE == null){
            		jasperReportSubCOMPONENTES_CTE = getJASPER2("dacte_sub_componentes", versao, customFile);
                }
                return jasperReportSubCOMPONENTES_CTE;
            }
        }
    	if(TIPO_IMPRESSAO_NFCE.equals(tpImp)){
    		if(outraVersao("danfe_nfce_sub_forma_pagamento", versao) || jasperReportSubFORMAPAGAMENTO_NFCE == null){
    			jasperReportSubFORMAPAGAMENTO_NFCE = getJASPER2("danfe_nfce_sub_forma_pagamento", versao, customFile);
            }
            return jasperReportSubFORMAPAGAMENTO_NFCE;
		}
    	if(TIPO_IMPRESSAO_RETRATO.equals(tpImp)){
            if(outraVersao("danfe_nfe_retrato_sub_faturas", versao) || jasperReportSubDUP_RETRATO == null){
            	jasperReportSubDUP_RETRATO = getJASPER2("danfe_nfe_retrato_sub_faturas", versao, customFile);
            }
            return jasperReportSubDUP_RETRATO;
        }else{
            if(outraVersao("danfe_nfe_paisagem_sub_faturas", versao) || jasperReportSubDUP_PAISAGEM == null){
            	jasperReportSubDUP_PAISAGEM = getJASPER2("danfe_nfe_paisagem_sub_faturas", versao, customFile);
            }
            return jasperReportSubDUP_PAISAGEM;
        }
    }
    
    private static boolean isFilePath(String docXML) {
		// Treated as a path only when shorter than 1024 characters, without a line break and
		// without "<?"; anything else is parsed as XML text.
		if(docXML.length() < 1024 && docXML.indexOf("\n") == -1 && docXML.indexOf("<?") == -1) {
			return true;
		}
		return false;
	}

	private static InputStream getJASPER(String repNome, String customFile) {
		
		// A customFile that exists always wins, whatever repNome is asked for, so the same file is
		// returned for both the .jrxml and the .jasper attempts.
		if(!StrUtils.isNullOrEmpty(customFile)) {
			File fXML = new File(customFile);
			if(fXML.exists()) {
				System.out.println("L2S: JASPER usando personalizado: "+customFile );
				try {
					return new FileInputStream(fXML);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// Location of the jar or class directory this class was loaded from; a URL-encoded
			// path such as one with "%20" for spaces is decoded first.
			String codeFilePath = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			if(codeFilePath.contains("%")) {
				try {
					codeFilePath = URLDecoder.decode(codeFilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(DEBUG) {
				System.out.println("RTM FILE PATH: " + codeFilePath);
			}
			File basePath = new File(codeFilePath);
			String fileName;

			// For a jar the l2s-sefaz folder is looked for beside the jar; for a class directory,
			// inside it.
			if(basePath.isFile()) {
				fileName = basePath.getParent()+File.separator+"l2s-sefaz"+File.separator+ repNome;
			}else {
				fileName = basePath.getPath()+File.separator+"l2s-sefaz"+File.separator+ repNome;
			}

			if(DEBUG) {
				System.out.println("RTM FILE: " + fileName);
			}
			File fXML = new File(fileName);
			if(fXML.exists()) {
				System.out.println("L2S: JASPER usando XML: "+fileName );
				return new FileInputStream(fXML);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Last resort: getResourceAsStream with a relative name resolves inside this class's
		// package on the classpath and returns null when absent.
		return ImprimirDANFE.class.getResourceAsStream(repNome);
    }

	private static InputStream buildBarCode(String codigoBarras, int barWidth, int barHeight) {
		int dpi = 600;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				Code128Bean code = new Code128Bean();
				// PNG at 600 dpi; image type 12 is BufferedImage.TYPE_BYTE_BINARY, a one-bit
				// image, without antialiasing or rotation.
				BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/x-png", dpi, 12, false, 0);
				code.doQuietZone(false);
				// 0.00166666678 in is about 1/600 in, one dot at 600 dpi, so each module is 20
				// dots wide, about 0.85 mm.
				code.setModuleWidth(UnitConv.in2mm(0.00166666678f) * 20);
				code.setHeight(barHeight);
				code.setBarHeight(barHeight);
				code.setMsgPosition(HumanReadablePlacement.HRP_NONE);
				code.generateBarcode(canvas, codigoBarras);
				canvas.finish();
				// The bytes are copied out before the stream is closed, so the returned stream
				// does not depend on it.
				return new ByteArrayInputStream(out.toByteArray());
			}finally{
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException the caller gets null as the barcode parameter.
		return null;
	}

	private static InputStream buildQrCode(String text) {
		int qrSize = 500;
		try {
			// Square 500 by 500 image; on an IOException null is returned and put into QRCODE.
			return QrCodeGenerator.generateQrCodeImage(text, qrSize, qrSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
