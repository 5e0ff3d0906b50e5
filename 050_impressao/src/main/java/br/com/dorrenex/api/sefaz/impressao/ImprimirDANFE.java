/*
 * Renders an electronic invoice XML into a PDF file with JasperReports. buildPDF parses the XML,
 * given either as text or as a file path. It reads a few tags to pick the model and the print
 * orientation, then builds the report parameters: the logo, the notice texts, a Code 128 barcode
 * of the access key, and either a QR code URL image for model 65 or a duplicates subreport for
 * other models. It fills the chosen report over the det records and exports it to the output file.
 * Compiled reports are cached in static fields on first use, and templates in a folder beside the
 * code location take precedence over classpath resources.
 */
package br.com.dorrenex.api.sefaz.impressao;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Formatter;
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
     * Model code that selects the NFC-e branch, which uses the QR code parameter and the
     * danfe_nfce template instead of the duplicates subreport.
     */
    private static final String MOD_NFCE = "65";

    /**
     * Passed with the "SEFAZ-DANFE" key to Authorization.hasAuth, whose answer decides whether the
     * notice parameters are left blank.
     */
    private static final String DATA_COMPILACAO = "2015-11-09";
    /**
     * Compared against the tpImp tag text; any other value, including null when the tag is absent,
     * selects the landscape templates.
     */
    private static final Object TIPO_IMPRESSAO_RETRATO = "1";
    /**
     * tpAmb = 1 - Produção / 2 - Homologação
     */
    private static final String AMBIENTE_HOMOLOGACAO = "2";

    /**
     * Lazily filled caches shared by every call: each stays null until the first report that needs
     * it compiles its template, and later calls reuse the compiled object.
     */
    private static JasperReport jasperReport_RETRATO = null;
    private static JasperReport jasperReportSubDUP_RETRATO = null;
    private static JasperReport jasperReport_PAISAGEM = null;
    private static JasperReport jasperReportSubDUP_PAISAGEM = null;
    private static JasperReport jasperReport_NFC = null;

    /**
     * docXML pode ser o XML em String ou caminho do arquivo.
     */
    public static void buildPDF(String docXML, String logoImg, File outputReportName, String cldToken, String csc) throws JRException, SAXException, IOException,
            ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Não resolve entidades externas nem DTDs externos
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // isFilePath decides how the argument is read; with the String overload, parse treats the
        // argument as a URI, so a relative path resolves against the working directory.
        Document doc = (isFilePath(docXML)) ? db.parse(docXML) : db.parse(new InputSource(new StringReader(docXML)));

        String tpImp = getTpImp(doc);
        String mod = getMod(doc);

        // The record path must match the root, so a bare NFe and a wrapped one both work; for
        // example, root "nfeProc" gives "/nfeProc/NFe/infNFe/det", and each det element becomes
        // one report row.
        String rootName = doc.getDocumentElement().getNodeName();
        String recordPath = "NFe".equals(rootName) ? "/NFe/infNFe/det" : new StringBuilder("/").append(rootName).append("/NFe/infNFe/det").toString();
        JRXmlDataSource xmlDataSource = new JRXmlDataSource(doc, recordPath);

        Map<String, Object> reportParams = new HashMap<String, Object>();

        reportParams.put("Logo", logoImg);

        // Aviso alteração DANFE
        if (Authorization.hasAuth("SEFAZ-DANFE", DATA_COMPILACAO)) {
            reportParams.put("l2sAVISO", "");
            reportParams.put("l2sSISTEMA", "");
        } else {
            // The notice is blank only when the first tpAmb is "2"; it is shown when the value is
            // anything else or the tag is missing.
            reportParams.put("l2sAVISO", (checkTpAmb(doc, AMBIENTE_HOMOLOGACAO)) ? "" : "SEM VALOR FISCAL - WWW.SOFTHOUSE.EXAMPLE");
            reportParams.put("l2sSISTEMA", "WWW.SOFTHOUSE.EXAMPLE");
        }

        // The access key comes from getChNFe, so an empty key is encoded when neither chNFe nor
        // infNFe is present; the height is in millimetres.
        reportParams.put("BarCode", buildBarCode(getChNFe(doc), 210, 25));

        // getMod never returns null, so this comparison cannot throw.
        if (mod.equals(MOD_NFCE)) {
            String cUF = getTagValue(doc, "cUF");
            String tpAmb = getTagValue(doc, "tpAmb");
            // Integer.valueOf throws NumberFormatException when cUF or tpAmb is missing or not
            // numeric, which is why buildPDF declares it.
            String urlUF = new ServersXML("NFCE").getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", "1.00");

            reportParams.put("QRCODE", buildQrCode(getDadosQrCode(doc, urlUF, cldToken, csc)));
        } else {
            // The subreport orientation follows the same tpImp rule as the main report, so the two
            // always match.
            reportParams.put("SubFATURAS", getJasperSubReport(tpImp));
        }

        // Makes the templates format numbers and dates with Brazilian Portuguese conventions.
        reportParams.put("REPORT_LOCALE", new Locale("pt", "BR"));

        JasperPrint rel = JasperFillManager.fillReport(getJasperReport(mod, tpImp), reportParams, xmlDataSource);

        JRExporter exporter = new JRPdfExporter();
        exporter.setParameter(JRExporterParameter.JASPER_PRINT, rel);

        // Opening the stream creates or truncates the output file before the export starts.
        FileOutputStream fOut = new FileOutputStream(outputReportName);
        try {
            exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, fOut);

            exporter.exportReport();
        } finally {
            // The stream is closed after the exporter has finished, whether or not it succeeded.
            fOut.close();
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; Formatter treats negative bytes as unsigned, so
     * {0x0A, (byte) 0xFF} gives "0aff" and an empty array gives "".
     */
    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (final byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Returns the 40-character hex SHA-1 of the UTF-8 bytes; if the algorithm or the charset is
     * unavailable, the stack trace is printed and "" is returned.
     */
    private static String signText(String plainText) throws NoSuchAlgorithmException, SignatureException {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(plainText.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha1;
    }

    private static String getDadosQrCode(Document doc, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException {
        String chNFe = getChNFe(doc);
        String nVersao = "100"; // 1.00
        String tpAmb = getTpAmb(doc);
        String cDest = getTagValue(doc, "cDest");

        String dhEmi = getTagValue(doc, "dhEmi");
        // dhEmi and digVal are sent as the hex of their bytes in the platform charset, so "2015"
        // becomes "32303135"; both tags must exist, because a null value would throw here.
        dhEmi = byteToHex(dhEmi.getBytes());

        String vNF = getTagValue(doc, "vNF");
        String vICMS = getTagValue(doc, "vICMS");
        String digVal = getTagValue(doc, "digVal");
        digVal = byteToHex(digVal.getBytes());

        // The hash input is the same parameter sequence as the URL query, with csc appended
        // directly after cldToken and no separator. Its SHA-1 becomes cHashQRCode, so both
        // builders must keep the same fields in the same order.
        StringBuilder dadosHash = new StringBuilder();
        dadosHash.append("chNFe=").append(chNFe);
        dadosHash.append("&nVersao=").append(nVersao);
        dadosHash.append("&tpAmb=").append(tpAmb);
        // cDest is optional and is left out of both the hash input and the URL when the tag is
        // absent.
        if (cDest != null) {
            dadosHash.append("&cDest=").append(cDest);
        }
        dadosHash.append("&dhEmi=").append(dhEmi);
        dadosHash.append("&vNF=").append(vNF);
        dadosHash.append("&vICMS=").append(vICMS);
        dadosHash.append("&digVal=").append(digVal);
        dadosHash.append("&cldToken=").append(cldToken);
        dadosHash.append(csc);

        String cHashQRCode = dadosHash.toString();
        cHashQRCode = signText(cHashQRCode);

        // The URL carries every hashed field except csc, followed by the hash, so a reader can
        // recompute the hash only if it knows csc.
        StringBuilder urlQrCode = new StringBuilder();

        urlQrCode.append(urlUF);
        urlQrCode.append("?chNFe=").append(chNFe);
        urlQrCode.append("&nVersao=").append(nVersao);
        urlQrCode.append("&tpAmb=").append(tpAmb);
        if (cDest != null) {
            urlQrCode.append("&cDest=").append(cDest);
        }
        urlQrCode.append("&dhEmi=").append(dhEmi);
        urlQrCode.append("&vNF=").append(vNF);
        urlQrCode.append("&vICMS=").append(vICMS);
        urlQrCode.append("&digVal=").append(digVal);
        urlQrCode.append("&cldToken=").append(cldToken);
        urlQrCode.append("&cHashQRCode=").append(cHashQRCode);

        return urlQrCode.toString();
    }

    /**
     * Only the first tpAmb element in document order is checked; a document without one never
     * matches.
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
     * Searches the whole document, so the first element with that name wins wherever it sits;
     * returns null when there is none. getTextContent also concatenates text from descendants.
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
     * Falls back to "55" when the document has no mod tag, which routes it to the NFe templates.
     */
    private static String getMod(Document doc) {
        String tagValue = getTagValue(doc, "mod");
        if (tagValue != null) {
            return tagValue;
        }
        return "55";
    }

    /**
     * Prefers a chNFe element, as found in a wrapped document. Otherwise it strips every "NFe"
     * from infNFe's Id attribute, so "NFe123" becomes "123". Returns "" when neither element
     * exists.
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
     * Model "65" always gets the NFC-e template whatever tpImp says; otherwise tpImp "1" gives
     * portrait and anything else landscape. Each template is compiled once per process.
     */
    private static JasperReport getJasperReport(String modelo, String tpImp) throws JRException {

        if ("65".equals(modelo)) {
            if (jasperReport_NFC == null) {
                InputStream isDanfe = getDANFE("danfe_nfce.jrxml");
                JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
                jasperReport_NFC = JasperCompileManager.compileReport(jasperDesign);
            }
            return jasperReport_NFC;
        } else if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
            if (jasperReport_RETRATO == null) {
                InputStream isDanfe = getDANFE("danfe_nfe_retrato.jrxml");
                JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
                jasperReport_RETRATO = JasperCompileManager.compileReport(jasperDesign);
            }
            return jasperReport_RETRATO;
        }

        if (jasperReport_PAISAGEM == null) {
            InputStream isDanfe = getDANFE("danfe_nfe_paisagem.jrxml");
            JasperDesign jasperDesign = JRXmlLoader.load(isDanfe);
            jasperReport_PAISAGEM = JasperCompileManager.compileReport(jasperDesign);
        }
        return jasperReport_PAISAGEM;
    }

    private static JasperReport getJasperSubReport(String tpImp) throws JRException {
        if (TIPO_IMPRESSAO_RETRATO.equals(tpImp)) {
            if (jasperReportSubDUP_RETRATO == null) {
                InputStream isDanfeDuplicatas = getDANFE("danfe_nfe_retrato_sub_faturas.jrxml");
                JasperDesign jasperDesignSubDup = JRXmlLoader.load(isDanfeDuplicatas);
                jasperReportSubDUP_RETRATO = JasperCompileManager.compileReport(jasperDesignSubDup);
            }
            return jasperReportSubDUP_RETRATO;
        }

        if (jasperReportSubDUP_PAISAGEM == null) {
            InputStream isDanfeDuplicatas = getDANFE("danfe_nfe_paisagem_sub_faturas.jrxml");
            JasperDesign jasperDesignSubDup = JRXmlLoader.load(isDanfeDuplicatas);
            jasperReportSubDUP_PAISAGEM = JasperCompileManager.compileReport(jasperDesignSubDup);
        }

        return jasperReportSubDUP_PAISAGEM;
    }

    /**
     * A string shorter than 1024 characters with no newline is treated as a path, so a single-line
     * XML string under that length is handed to the parser as a path.
     */
    private static boolean isFilePath(String docXML) {

        if ((docXML.length() < 1024) && (docXML.indexOf("\n") == -1)) {
            return true;
        }
        return false;
    }

    private static InputStream getDANFE(String repNome) {
        try {
            // When the code runs from a jar, the jar's parent directory is the base; when it runs
            // from a classes directory, that directory is the base. The template is then looked up
            // in its "l2s-sefaz" subfolder.
            String codeFilePath = ImprimirDANFE.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            File basePath = new File(codeFilePath);
            String fileName;
            if (basePath.isFile()) {
                fileName = new StringBuilder().append(basePath.getParent()).append(File.separator).append("l2s-sefaz").append(File.separator).append(repNome).toString();
            } else {
                fileName = new StringBuilder().append(basePath.getPath()).append(File.separator).append("l2s-sefaz").append(File.separator).append(repNome).toString();
            }

            File fXML = new File(fileName);
            // An existing override file is used and its path logged; otherwise the template is
            // loaded as a resource relative to this class's package, which yields null if it is
            // absent.
            if (fXML.exists()) {
                System.out.println(new StringBuilder("L2S: NF-e usando XML: ").append(fileName).toString());
                return new FileInputStream(fXML);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return ImprimirDANFE.class.getResourceAsStream(repNome);
    }

    private static InputStream buildBarCode(String codigoBarras, int barWidth, int barHeight) {
        int dpi = 600;
        try {
            @SuppressWarnings("deprecation")
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                Code128Bean code = new Code128Bean();
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(out, "image/x-png", dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);

                // No quiet zone and no human-readable text, so the image holds only the bars.
                code.doQuietZone(false);
                // The module width is 20 dots at 600 dpi: in2mm(1/600) × 20 ≈ 0.847 mm.
                code.setModuleWidth(UnitConv.in2mm(1.0f / dpi) * 20d);

                // barcode4j works in millimetres, so both the total height and the bar height are
                // 25 mm here.
                code.setHeight(barHeight);
                code.setBarHeight(barHeight);
                code.setMsgPosition(HumanReadablePlacement.HRP_NONE);

                code.generateBarcode(canvas, codigoBarras);
                // finish writes the encoded image into out and must run before its bytes are
                // copied.
                canvas.finish();

                // The bytes are copied into a new stream before the finally block closes out.
                InputStream is = new ByteArrayInputStream(out.toByteArray());
                return is;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // On failure, null is returned and ends up as the BarCode report parameter.
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream buildQrCode(String text) {
        int qrSize = 200;
        try {
            // The same size is passed as width and height, so the QR image is square; on
            // IOException, null becomes the QRCODE parameter.
            return QrCodeGenerator.generateQrCodeImage(text, qrSize, qrSize);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
