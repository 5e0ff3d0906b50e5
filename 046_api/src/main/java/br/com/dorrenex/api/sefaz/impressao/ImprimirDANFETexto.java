/*
 * Prints a fiscal receipt directly on a character printer from XML that arrives as a file path,
 * Base64 text, a SAT sale response or inline XML. imprimirDireto picks the printer, using a
 * console printer in DEBUG mode, and may wrap it in ImpressoraEscpGrafica. It then holds the
 * printer lock while _imprimirDireto parses the XML and hands it to a layout class chosen by root
 * tag and column count. getDadosQrCode supplies QR content, either read from the document or built
 * by NFCeHelper from tag values. imprimirDireto1 is a separate, simpler path that writes the
 * header, the items and the QR code itself.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersXML;
import br.com.dorrenex.api.sefaz.sat.SATComandos;
import br.com.dorrenex.api.sefaz.sat.SATUtils;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImprimirDANFETexto {

    /**
     * Font sizes passed to printText by imprimirDireto1 and by the debug printer's printLine; the
     * layout classes do not receive them.
     */
    private static final int FONTE_TEXTO    = 12;
    private static final int FONTE_CABECALHO= 14;
    private static final int FONTE_TITULO   = 16;

    /**
     * Returns the whole file as text, adding the platform line separator after every line read, so
     * a non-empty file always ends with a separator and an empty file yields "".
     */
    private static String loadFromFile(String file) throws IOException  {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
        }

        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Returns true once the chosen layout has executed; every failure surfaces as an exception,
     * never as false. The unlock sits in a finally, so the printer is released even when parsing
     * or layout throws.
     */
    public static boolean imprimirDireto(String docXML, String logoImg, String cldToken, String csc, DirectPrinterInterface printer, Map<String, Object> extras) throws Exception {

        // Outside DEBUG mode a missing printer is an error; in DEBUG mode output goes to the
        // console printer, whose width comes from the COLUNAS_NUM entry in extras.
        if (printer==null) {
            if (!MakerProxy.DEBUG) {
                throw new L2Exception("Sem impressora definida.");
            } else {
                printer = getDebugTextPrinter(extras);
            }
        }

        // String.valueOf turns a missing key into "null" before the case-insensitive comparison.
        // The wrap happens before lock(), so the wrapper is what gets locked and unlocked.
        if (extras!=null && ""
                .equalsIgnoreCase(String.valueOf(extras.get("FORCAR_MODO_GRAFICO")))) {
            printer = new ImpressoraEscpGrafica(printer, extras);
        }

        printer.lock();
        try {
            return _imprimirDireto(docXML, logoImg, cldToken, csc, printer, extras);
        } finally {
            printer.unlock();
        }
    }

    /**
     * Parses the input into a DOM, then chooses one of two layout families by root element name
     * and one class within it by printer column count, and runs its execute().
     */
    private static boolean _imprimirDireto(String docXML, String logoImg, String cldToken, String csc, DirectPrinterInterface printer, Map<String, Object> extras) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Bloqueia entidades e DTDs externos
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = null;


        // Input that looks like a path is parsed as a file first. On any parse error the file is
        // read as plain text instead and goes through the inline handling below; if that read
        // fails, the IOException ends the call.
        if (isFilePath(docXML)) {
            //Tratar como FILE PATH
            try {
                doc = db.parse(docXML);
            } catch (Exception ex) {
                docXML = loadFromFile(docXML);
            }
        }

        // The document is still null, so docXML holds inline content. Text with no '>' and no '|'
        // is decoded as Base64 bytes, and a SAT sale response is replaced by its arquivoCFeBase64
        // entry before parsing.
        if (doc==null) {
            byte[] dados = null;
            //Verificar se o conteúdo é BASE64
            if (isBase64(docXML)) {
               dados = Base64.decode(docXML);
            } else {
                if (SATUtils.isRespostaSAT(docXML)) {
                    Map<String, Object> satPartes = SATComandos._processaRespostaVenda(docXML);
                    docXML = (String)satPartes.get("arquivoCFeBase64");
                }
            }

            //Faz o parse da string direto da memória
            doc = dados != null ? db.parse(new ByteArrayInputStream(dados)) : db.parse(new InputSource(new StringReader(docXML)));
        }


        // When the root tag matches neither compared name, the document takes the DANFETexto path,
        // which needs QR data. Otherwise it takes the CFETexto path, whose constructors get no QR
        // data.
        String mainTagName = doc.getDocumentElement().getNodeName();
        if (!""
                .equalsIgnoreCase(mainTagName)&&
            !""
                .equalsIgnoreCase(mainTagName)) {
            // cUF and tpAmb must parse as integers for the ServersXML lookups below.
            String cUF = XmlUtils.getTagValue(doc, "" );
            String tpAmb = XmlUtils.getTagValue(doc, "" );
            ServersXML serverNFCE = new ServersXML("NFCE");
            String versaoInfNFe = XmlUtils.getTagAttribute(doc, "", "versao");
            String versaoQrCode = "";
            String urlUF = "";

            // Any exception here, including NumberFormatException from cUF or tpAmb, is swallowed,
            // and the empty versaoQrCode and urlUF are passed on to getDadosQrCode. Example:
            // infNFe versao "3.10" fixes the QR version at "1.00" without asking ServersXML; any
            // other version is looked up first, and the URL is then fetched for that version.
            try {
                //Na versão 3.10 o QrCode é o 1.00
                versaoQrCode = "3.10".equals(versaoInfNFe)?"1.00":serverNFCE.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "");
                urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "", versaoQrCode);
            } catch (Exception ignored) {}

            DANFETexto danfeTexto = null;
            // 80, 54, 48, 50, 60 and 64 columns have their own layouts. A width of 40 or any
            // unlisted width, such as 42, uses the 40-column layout. getDadosQrCode runs before
            // the constructor in every branch.
            switch (printer.getNumColunas()) {
                case 80:
                    danfeTexto = new DANFETexto80(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 54:
                    danfeTexto = new DANFETexto54(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 48:
                    danfeTexto = new DANFETexto48(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 50:
                    danfeTexto = new DANFETexto50(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 60:
                    danfeTexto = new DANFETexto60(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 64:
                    danfeTexto = new DANFETexto64(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
                case 40:
                default:
                    danfeTexto = new DANFETexto40(doc, printer, getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc), extras, logoImg);
                    break;
            }
            danfeTexto.execute();
        } else {
            CFETexto cfeTexto = null;
            // The CFe family has no 54-column layout. Unlisted widths, such as 54, fall back to 48
            // columns, unlike the NFC-e fallback to 40.
            switch (printer.getNumColunas()) {
                case 80:
                    cfeTexto = new CFETexto80(doc, printer, extras, logoImg);
                    break;
                case 64:
                    cfeTexto = new CFETexto64(doc, printer, extras, logoImg);
                    break;
                case 60:
                    cfeTexto = new CFETexto60(doc, printer, extras, logoImg);
                    break;
                case 50:
                    cfeTexto = new CFETexto50(doc, printer, extras, logoImg);
                    break;
                case 40:
                    cfeTexto = new CFETexto40(doc, printer, extras, logoImg);
                    break;
                case 48:
                default:
                    cfeTexto = new CFETexto48(doc, printer, extras, logoImg);
                    break;
            }
            cfeTexto.execute();
        }

        return true;
    }

    /**
     * Returns true for text containing neither '>' nor '|', including an empty string, so any such
     * input is treated as Base64.
     */
    private static boolean isBase64(String docXML) {

        if (docXML.indexOf(">")<0 &&
            docXML.indexOf("|")<0) {
            return true;

        }

        return false;
    }

    /**
     * Formats the receipt itself instead of using the layout classes. It takes no printer lock and
     * uses the console printer whenever printer is null, even outside DEBUG mode. Input is parsed
     * only as a path or as inline XML; Base64 and SAT responses are not recognised.
     */
    public static boolean imprimirDireto1(String docXML, String logoImg, String cldToken, String csc, DirectPrinterInterface printer) throws SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, ParseException {


        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Bloqueia entidades e DTDs externos
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = isFilePath(docXML)?db.parse(docXML):db.parse(new InputSource(new StringReader(docXML)));

        if (printer==null) {
            printer = getDebugTextPrinter(null);
        }

        printer.printText("NFC-e\n", null, FONTE_TITULO, true, false, true);

        String emitCNPJ = XmlUtils.getTagValue(doc, "" );
        String emitIE = XmlUtils.getTagValue(doc, "" );
        printer.printText("" + emitCNPJ+ "" + emitIE + "\n", null, FONTE_TEXTO, true, false, true);

        String nNF = XmlUtils.getTagValue(doc, "" );
        String serie = XmlUtils.getTagValue(doc, "" );
        printer.printText("Série: "+serie+" NFC-e: "+nNF+"\n", null, FONTE_TEXTO, true, false, true);

        String chNFe = XmlUtils.getTagValue(doc, "" );
        printer.printText("CHAVE DE ACESSO:\n", null, FONTE_TEXTO, true, false, true);
        printer.printText(chNFe+"\n", null, FONTE_TEXTO, true, false, true);

        printer.printText("DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final\n", null, FONTE_CABECALHO, true, false, true);
        printer.printText("Nao permite aproveitamento de credito ICMS\n", null, FONTE_TEXTO, true, false, true);
        // The dash rule is sized with 40 whatever getNumColunas reports, so it does not follow the
        // printer width.
        printer.printText(StrUtils.concatLeft("-", 40, "-")+"\n", null, FONTE_CABECALHO, true, false, true);

        printer.printText(" # | CODIGO | DESCRICAO  \n", null, FONTE_CABECALHO, true, false, true);
        printer.printText("     UN.   |     QTD.     |    VL. UNIT(R$) | VALOR ITEM(R$)\n", null, FONTE_CABECALHO, true, false, true);

        // Each matching item element prints up to three lines: number, code and description; then
        // unit, quantity, unit price and total; then any additional info.
        NodeList itens =doc.getElementsByTagName("");
        for (int i = 0; i < itens.getLength(); i++) {
            Element det = (Element) itens.item(i);

            String Prod_Count = String.format("", (i+1));
            String Prod_Codigo = XmlUtils.getTagValue(det, "prod/cProd" );
            String Prod_Descricao = XmlUtils.getTagValue(det, "prod/xProd" );
            // Descriptions longer than 25 characters keep only their first 25, e.g. a 30-character
            // name loses its last 5, before the column padding to 22.
            Prod_Descricao = Prod_Descricao.substring(0, Math.min(Prod_Descricao.length(), 25));
            printer.printText(Prod_Count+" "+StrUtils.concatRight(Prod_Codigo, " ", 8) +" "+StrUtils.concatRight(Prod_Descricao, " ", 22)+"\n", null, FONTE_TEXTO, false, false, false);

            String Prod_Unidade = XmlUtils.getTagValue(det, "" );
            // The decimal point becomes a comma, e.g. "1.5000" prints "1,5000". Prices go through
            // converterNumero and formatarNumero with 2 decimals.
            String Prod_Quantidade = XmlUtils.getTagValue(det, "" ).replace(".", ",");
            String Prod_Valor = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "" )), 2);
            String Prod_Total = BRUtils.formatarNumero(BRUtils.converterNumero(XmlUtils.getTagValue(det, "prod/vProd" )), 2);
            printer.printText("  " + StrUtils.concatRight(Prod_Unidade, " ", 6) + " "+StrUtils.concatLeft(Prod_Quantidade, 7, " ")+"  "+StrUtils.concatLeft(Prod_Valor, 10, " ")+"  "+StrUtils.concatLeft(Prod_Total, 10, " ")+"\n", null, FONTE_TEXTO, false, false, false);

            String Prod_InfAd = XmlUtils.getTagValue(det, "" );
            // The extra-info line is printed only when the tag has text.
            if (!StrUtils.isNullOrEmpty(Prod_InfAd)) {
                printer.printText(Prod_InfAd+"\n", null, FONTE_TEXTO, false, false, false);
            }
        }
        printer.printText(StrUtils.concatLeft("-", 40, "-")+"\n", null, FONTE_CABECALHO, true, false, true);
        printer.printText("Consulta via leitor de QrCode\n", null, FONTE_TEXTO, true, false, true);

        String cUF = XmlUtils.getTagValue(doc, "" );
        String tpAmb = XmlUtils.getTagValue(doc, "" );
        String qrCode = XmlUtils.getTagValue(doc, "qrCode" );
        String urlChave = XmlUtils.getTagValue(doc, "urlChave" );

        // With no qrCode in the document, the version and URL are looked up as in _imprimirDireto,
        // but exceptions propagate here, including NumberFormatException for a non-numeric cUF or
        // tpAmb. urlChave falls back to urlUF when no dedicated URL exists.
        if (StrUtils.isNullOrEmpty(qrCode)){
            ServersXML serverNFCE = new ServersXML("NFCE");
            String versaoInfNFe = XmlUtils.getTagAttribute(doc, "", "versao");
            //Na versão 3.10 o QrCode é o 1.00
            String versaoQrCode = "3.10".equals(versaoInfNFe)?"1.00":serverNFCE.getVersao(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "");

            String urlUF = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "", versaoQrCode);
            urlChave = serverNFCE.getURL(null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave", versaoQrCode);
            if (StrUtils.isNullOrEmpty(urlChave)) {
                urlChave = urlUF;
            }

            qrCode = getDadosQrCode(doc, versaoQrCode, urlUF, cldToken, csc);
        }

        // Prints the QR code with parameters 100 and 100, feeds two lines, then requests a full
        // cut.
        printer.printQrCode(qrCode, 100, 100);
        printer.printText("\n\n", null, FONTE_TEXTO, true, false, true);
        printer.cortarPapel(true);

        return true;
    }

    /**
     * Returns the document's own qrCode text when it is present and non-empty. Otherwise it
     * gathers the access key, environment, emission type, recipient, issue date, total, ICMS and
     * digest, and has NFCeHelper.getValueQrCode build the content with the given version, URL,
     * token id and CSC.
     */
    private static String getDadosQrCode(Document doc, String nVersao, String urlUF, String cldToken, String csc) throws NoSuchAlgorithmException, SignatureException, L2Exception {
        String qrCodeDados = XmlUtils.getTagValue(doc, "qrCode" );

        if (!StrUtils.isNullOrEmpty(qrCodeDados)) {
            return qrCodeDados;
        }

        String chNFe = getChNFe(doc);
        String tpAmb = getTpAmb(doc);
        String vNF = XmlUtils.getTagValue(doc, "" );
        String cDest = XmlUtils.getTagValue(doc, "cDest" );
        String dhEmi = XmlUtils.getTagValue(doc, "" );
        vNF = XmlUtils.getTagValue(doc, "" );
        String vICMS = XmlUtils.getTagValue(doc, "" );
        String digVal = XmlUtils.getTagValue(doc, "" );
        String tpEmis = XmlUtils.getTagValue(doc, "tpEmis" );

        return NFCeHelper.getValueQrCode(nVersao, urlUF, cldToken, csc, chNFe, tpAmb, tpEmis, cDest, dhEmi, vNF, vICMS, digVal);
    }

    private static String getTpAmb(Document doc) {
        String tpAmb = XmlUtils.getTagValue(doc, "" );
        return tpAmb;
    }

    /**
     * Takes the text of the first element of the first tag when one exists. Otherwise it takes a
     * named attribute of the first element of the second tag, after replace. Returns "" when
     * neither tag occurs.
     */
    private static String getChNFe(Document doc) {
        NodeList itens = doc.getElementsByTagName("");
        if (itens.getLength()>0) {
            return itens.item(0).getTextContent();
        }

        itens = doc.getElementsByTagName("");
        if (itens.getLength()>0) {
            String idNFe = (String)itens.item(0).getAttributes().getNamedItem("").getNodeValue();
            return idNFe.replace("", "");
        }
        return "";
    }

    /**
     * Console printer used in DEBUG mode and by imprimirDireto1. Each output method writes a
     * tagged line to System.out and returns 0. The width is COLUNAS_NUM from extras, or 80 when
     * extras is null or lacks the key; a non-numeric value throws NumberFormatException.
     */
    private static DirectPrinterInterface getDebugTextPrinter(Map<String, Object> extras) {
        final int numColunas = extras!=null && extras.containsKey("COLUNAS_NUM")?
                               Integer.parseInt(String.valueOf(extras.get("COLUNAS_NUM"))):
                               80;
        return new DirectPrinterInterface() {
            @Override
            public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign) {
                System.out.print("IMPRIMIR:"+fontSize+"TEXTO ("+String.format("", text.length())+"): "+text);
                return 0;
            }

            @Override
            public int printText(String text, String align, int fontSize, boolean bold, boolean style_4, boolean style_8) {
                // Forwards with textAlign -1. The align argument fills the fontName slot and the
                // three flags keep their positions.
                return printText(text, align, fontSize, bold, style_4, style_8, -1);
            }

            @Override
            public void printLine(boolean linhaDupla) {
                String c = linhaDupla?"=":"-";
                // Builds a rule as wide as the column count, "=" for a double line and "-" for a
                // single one.
                printText(StrUtils.concatLeft(c, getNumColunas(), c), null, FONTE_TEXTO, true, false, true);
            }

            @Override
            public void writeBytes(byte[] bytes) {
                System.out.print("IMPRIMIR:BYTES   (000): "+ bytes.length+"\n");
            }

            @Override
            public int printImage(String fileName, boolean hRes) {
                System.out.print("IMPRIMIR: IMAGEM (000): "+ fileName +"\n");
                return 0;
            }

            @Override
            public int printImage(BufferedImage image, boolean hRes) {
                System.out.print("IMPRIMIR:IMAGEM  (000): "+ image.getHeight() +"\n");
                return 0;
            }

            @Override
            public int printCode128(String code128, int mh) {
                System.out.print("IMPRIMIR:CODE128 (000): "+ code128 +"\n");
                return 0;
            }

            @Override
            public int printQrCode(String qrCode, int reserved, int typeNumber) {
                System.out.print("IMPRIMIR: QRCODE (000): "+ qrCode +"\n");
                return 0;
            }

            @Override
            public void lock() {
                System.out.print("getDebugTextPrinter:lock()\n");
            }

            @Override
            public void unlock() {
                System.out.print("getDebugTextPrinter:unlock()\n");
            }

            @Override
            public int cortarPapel(boolean max) {
                System.out.print("IMPRIMIR: CORTAR (000): - - - - - - - \n");
                return 0;
            }

            @Override
            public boolean isGraphical() {
                return false;
            }

            @Override
            public boolean canAlign() {
                return false;
            }

            @Override
            public int getNumColunas() {
                return numColunas;
            }

            @Override
            public void finalizarBloco() {
            }
        };
    }

    /**
     * Input shorter than 1024 characters with no '\n' counts as a path. For example, a one-line
     * XML string under 1024 characters is first tried as a file.
     */
    private static boolean isFilePath(String docXML) {
        if (docXML.length()<1024 && docXML.indexOf("\n") == -1) {
            return true;
        }
        return false;
    }
}
