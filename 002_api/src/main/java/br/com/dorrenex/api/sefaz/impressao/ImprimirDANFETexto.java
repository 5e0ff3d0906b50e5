/*
 * Prints a fiscal receipt from XML that arrives as a file path, plain XML text, Base64 text or a
 * SAT sale response, sending it to a DirectPrinterInterface. imprimirDireto holds the printer lock
 * while _imprimirDireto turns the input into a DOM Document. _imprimirDireto then picks a CFETexto
 * or DANFETexto layout class by the printer's column count and runs it. For non-CFe documents it
 * first builds the QR code payload from the NFCE server configuration, the client token, the CSC
 * and fields of the document. imprimirDireto1 is a separate layout that writes the header, items
 * and QR code directly. A console-logging debug printer can stand in when no printer is given.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.MakerProxy;
import br.com.dorrenex.api.sefaz.NFCeHelper;
import br.com.dorrenex.api.sefaz.ServersConf;
import br.com.dorrenex.api.sefaz.ServersConfFactory;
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
     * layout classes chosen in _imprimirDireto do not read them.
     */
    private static final int FONTE_TEXTO = 12;
    private static final int FONTE_CABECALHO = 14;
    private static final int FONTE_TITULO = 16;

    /**
     * Reads the whole file line by line and rejoins the lines with the platform line separator, so
     * the result always ends with one separator even if the file did not.
     */
    private static String loadFromFile(String file) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader (file));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        while( ( line = reader.readLine() ) != null ) {
            stringBuilder.append( line );
            stringBuilder.append( ls );
        }

        reader.close();
        
        return stringBuilder.toString();
    }
    
    /**
     * 
     * @param docXML Este parametro pode ser o caminho do arquivo XML ou a string.
     * @param logoImg Caminho completo do arquivo da imagem do logotipo da empresa.
     * @param cldToken Cliente Token fornecido pela SEFAZ.
     * @param csc Codigo de Segurança Contribuinte (CSC)
     * @param printer Classe da impressora.
     * @param extras Parametros extra de configuracao.
     * @return True - Ok
     * @throws Exception 
     */
	public static boolean imprimirDireto( 	String docXML, 
											String logoImg, 
											String cldToken, 
											String csc, 
											DirectPrinterInterface printer, 
											Map<String, Object> extras) throws Exception {
        
        // A null printer is replaced by the console debug printer only when MakerProxy.DEBUG is
        // set; otherwise printing fails with L2Exception before any parsing is done.
        if( printer == null ){
            if( MakerProxy.DEBUG ){
                printer = getDebugTextPrinter();
            } else {
                throw new L2Exception("Sem impressora definida.");
            }
        }
        
     // Bloqueia, caso a impressora esteja sendo utilizada por outro Thread
        printer.lock();
        // Releasing the lock in finally keeps the printer usable by other threads even when
        // parsing or layout throws.
        try{
        	return _imprimirDireto( docXML, logoImg, cldToken, csc, printer, extras );
        }finally{
        	printer.unlock();
        }
    }

    /**
     * Input resolution order: a short single-line string is first tried as a file path; on failure
     * its file content is used. Otherwise the string is decoded as Base64 if it looks like Base64,
     * unwrapped if it is a SAT response, or else parsed as XML text.
     */
    private static boolean _imprimirDireto( String docXML, String logoImg, String cldToken, String csc, DirectPrinterInterface printer, Map<String, Object> extras) throws Exception{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Desabilita entidades externas no XML recebido
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = null;
        
        // A path that parses directly sets doc. If parsing the file fails, docXML becomes the
        // file's raw text and falls through to the Base64/SAT/text checks below; an IOException
        // from reading the file propagates to the caller.
        if( isFilePath(docXML) ){
            try {
                doc = db.parse( docXML );
            } catch (Exception ex) {
                // Se ocorrer erro, carrega o conteudo do arquivo como texto.
                docXML = loadFromFile(docXML);
            }
        }
        
        // Reached for in-memory input, or for a file whose content could not be parsed as XML on
        // the first attempt.
        if( doc == null ){
        	byte[] dados = null;
        	// The Base64 test runs before the SAT test, so input without '>' or '|' is always
        	// decoded, and a pipe-separated SAT response is never treated as Base64.
        	if(isBase64(docXML)){
        		dados = Base64.decode(docXML);
        	} else if(SATUtils.isRespostaSAT(docXML)){
        		// SE FOR A RESPOSTA DO SAT
     			Map<String, Object> satPartes = SATComandos._processaRespostaVenda(docXML);
     			// The value stored under this key is parsed as text, like any other XML text, so
     			// the platform charset plays no part.
     			docXML = (String) satPartes.get("arquivoCFeBase64");
     		}
         	// Decoded bytes are handed to the parser as a byte stream, letting it read the
         	// encoding from the XML declaration; any other input is parsed from a character
         	// reader.
         	doc = dados != null ? db.parse(new ByteArrayInputStream(dados)) : db.parse(new InputSource(new StringReader(docXML)));
        }
        
        // The root element decides the layout family: CFe or CFeCanc, in any letter case, goes to
        // CFETexto; every other root, for example nfeProc or NFe, is printed as a DANFE with a QR
        // code.
        String mainTagName = doc.getDocumentElement().getNodeName();
        if( mainTagName.equalsIgnoreCase("CFe") || mainTagName.equalsIgnoreCase("CFeCanc") ){
            CFETexto cfeTexto;
            // Unknown column counts fall back to the 48-column CFe layout, while the DANFE switch
            // below falls back to the 40-column layout.
            switch( printer.getNumColunas() ){
            case 40: cfeTexto = new CFETexto40(doc, printer, extras, logoImg); break;
            case 48: cfeTexto = new CFETexto48(doc, printer, extras, logoImg); break;
            case 50: cfeTexto = new CFETexto50(doc, printer, extras, logoImg); break;
            case 60: cfeTexto = new CFETexto60(doc, printer, extras, logoImg); break;
            case 64: cfeTexto = new CFETexto64(doc, printer, extras, logoImg); break;
            case 80: cfeTexto = new CFETexto80(doc, printer, extras, logoImg); break;
            default: cfeTexto = new CFETexto48(doc, printer, extras, logoImg); break;
            }
            cfeTexto.execute();
        } else {
            // cUF and tpAmb must be present and numeric, because Integer.valueOf throws
            // NumberFormatException on a missing or non-numeric value.
            String cUF = XmlUtils.getTagValue( doc , "cUF" );    
            String tpAmb = XmlUtils.getTagValue( doc , "tpAmb");
            
            ServersConf serverNFCE = ServersConfFactory.get("NFCE");
            
            String versaoInfNFe = XmlUtils.getTagAttribute( doc, "infNFe", "versao" );
            // An infNFe with versao 3.10 pins the QR code version to 1.00; any other version asks
            // the NFCE server configuration for the NFCeQrCode version of this state and
            // environment. That version then selects the URL used in the QR payload.
            String versaoQrCode = "3.10".equals(versaoInfNFe)? "1.00" : serverNFCE.getVersao( null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode" );
            String urlUF   = serverNFCE.getURL( null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versaoQrCode );
            
            DANFETexto danfeTexto;
            // getDadosQrCode is called inside each case, so it runs exactly once per print. It
            // returns the document's own qrCode text when present, so urlUF, cldToken and csc only
            // matter for documents without one.
            switch( printer.getNumColunas() ){
            case 40: danfeTexto = new DANFETexto40( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            case 48: danfeTexto = new DANFETexto48( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            case 50: danfeTexto = new DANFETexto50( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            case 60: danfeTexto = new DANFETexto60( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            case 64: danfeTexto = new DANFETexto64( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            case 80: danfeTexto = new DANFETexto80( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            default: danfeTexto = new DANFETexto40( doc, printer, getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc ), extras, logoImg ); break;
            }
            danfeTexto.execute();
        }
        return true;
    }
    
    /**
     * Treats any text containing neither '>' nor '|' as Base64. For example "PD94bWwg..." gives
     * true, while "<CFe>..." or a pipe-delimited SAT reply gives false.
     */
    private static boolean isBase64(String docXML) {
		if(docXML.indexOf(">")<0 && docXML.indexOf("|")<0) return true;
		return false;
	}

    /**
     * Self-contained layout that, unlike imprimirDireto, neither locks the printer nor reads
     * extras. It always falls back to the debug printer when printer is null, and a file path that
     * fails to parse is not retried as text.
     */
    public static boolean imprimirDireto1( String docXML, String logoImg, String cldToken, String csc, DirectPrinterInterface printer ) throws SAXException, IOException, ParserConfigurationException, NoSuchAlgorithmException, SignatureException, NumberFormatException, L2Exception, ParseException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Desabilita entidades externas no XML recebido
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = isFilePath(docXML) ? db.parse( docXML ) : db.parse( new InputSource( new StringReader( docXML ) ) );
        
        if( printer == null ){
            printer = getDebugTextPrinter();
        }
        
        // Imprimir Cabeçalho
        printer.printText( "NFC-e\n", null, FONTE_TITULO, true, false, true );
        
        // Dados Cabecalho
        String emitCNPJ = XmlUtils.getTagValue( doc , "NFe/infNFe/emit/CNPJ" );
        String emitIE   = XmlUtils.getTagValue( doc , "NFe/infNFe/emit/IE" );
        printer.printText( "CNPJ: " + emitCNPJ + " IE: " + emitIE + "\n" , null, FONTE_TEXTO, true, false, true );
        
        // Dados NFc-e
        String nNF   = XmlUtils.getTagValue( doc  , "NFe/infNFe/ide/nNF" );
        String serie = XmlUtils.getTagValue( doc  , "NFe/infNFe/ide/serie" );
        printer.printText( "Série: " + serie + " NFC-e: " + nNF + "\n", null, FONTE_TEXTO, true, false, true );
        
        // Chave de acesso
        String chNFe = XmlUtils.getTagValue(doc , "/nfeProc/protNFe/infProt/chNFe");
        printer.printText("CHAVE DE ACESSO:\n", null, FONTE_TEXTO ,true, false, true);
        printer.printText(chNFe+"\n", null, FONTE_TEXTO ,true, false, true);
        
        printer.printText( "DANFE NFC-e - Documento Auxiliar da Nota Fiscal Eletrônica para Consumidor Final\n" , null, FONTE_CABECALHO, true, false, true );
        printer.printText("Nao permite aproveitamento de credito ICMS\n", null, FONTE_TEXTO ,true, false, true);
        // The separator is built by StrUtils.concatLeft with a width of 40, independent of the
        // printer's getNumColunas.
        printer.printText( StrUtils.concatLeft("-", 40, "-")+"\n", null, FONTE_CABECALHO, true, false, true );
        
        // Listar os Itens
        printer.printText(" # | CODIGO | DESCRICAO  \n", null, FONTE_CABECALHO, true, false, true );
        printer.printText("     UN.   |     QTD.     |    VL. UNIT(R$) | VALOR ITEM(R$)\n", null, FONTE_CABECALHO, true, false, true );
        NodeList itens = doc.getElementsByTagName("det");
        for( int i=0; i<itens.getLength(); i++ ){
            Element det = (Element) itens.item(i);
            
            // Linha 1
            String Prod_Count = String.format("%03d", (i+1));
            String Prod_Codigo = XmlUtils.getTagValue( det , "prod/cProd" );
            String Prod_Descricao = XmlUtils.getTagValue( det , "prod/xProd" );
            // The description is cut to at most 25 characters before StrUtils formats it to the
            // 22-wide column.
            Prod_Descricao = Prod_Descricao.substring( 0, Math.min( Prod_Descricao.length(), 25 ));
            
            // Imprime a linha 1
            printer.printText( Prod_Count + " " + StrUtils.concatRight(Prod_Codigo, " ", 8 ) + " " + StrUtils.concatRight(Prod_Descricao, " ", 22)+"\n" , null, FONTE_TEXTO, false, false, false );
        
            // Linha 2
            String Prod_Unidade    = XmlUtils.getTagValue( det , "prod/uCom" );
            // Only the decimal point is swapped for a comma and the digits are kept as they are,
            // so "2.5000" prints as "2,5000". Unit price and item total instead go through BRUtils
            // conversion and formatting with 2 decimals.
            String Prod_Quantidade = XmlUtils.getTagValue( det , "prod/qCom" ).replace(".", ",");
            String Prod_Valor      = BRUtils.formatarNumero( BRUtils.converterNumero( XmlUtils.getTagValue( det , "prod/vUnCom" )), 2 );
            String Prod_Total      = BRUtils.formatarNumero( BRUtils.converterNumero( XmlUtils.getTagValue( det , "prod/vProd" )), 2 );
            
            printer.printText( "  " + StrUtils.concatRight(Prod_Unidade, " ", 6) + " " + StrUtils.concatLeft(Prod_Quantidade, 7, " ") + "  " + StrUtils.concatLeft(Prod_Valor, 10, " ") +"  " + StrUtils.concatLeft(Prod_Total, 10, " ") +"\n" , null, FONTE_TEXTO, false, false, false );
        
            // Info Adicionais
            String Prod_InfAd = XmlUtils.getTagValue( det , "infAdProd" );
            // The additional-info line is printed only when infAdProd is present and non-empty.
            if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ){
                printer.printText( Prod_InfAd+"\n" , null, FONTE_TEXTO, false, false, false );
            }
        }
        printer.printText( StrUtils.concatLeft("-", 40, "-")+"\n", null, FONTE_CABECALHO, true, false, true );
        printer.printText( "Consulta via leitor de QrCode\n" , null, FONTE_TEXTO, true, false, true );
        
        String cUF = XmlUtils.getTagValue( doc , "cUF" );
        String tpAmb = XmlUtils.getTagValue( doc , "tpAmb");
        String qrCode = XmlUtils.getTagValue(doc , "qrCode");
        String urlChave = XmlUtils.getTagValue(doc , "urlChave");
        
        // A qrCode already stored in the document is printed verbatim; only when it is absent is
        // the payload computed from the server configuration, as in _imprimirDireto.
        if( StrUtils.isNullOrEmpty( qrCode ) ){
            ServersConf serverNFCE = ServersConfFactory.get("NFCE");
            
            String versaoInfNFe = XmlUtils.getTagAttribute( doc, "infNFe", "versao" );
            String versaoQrCode = "3.10".equals(versaoInfNFe)? "1.00" : serverNFCE.getVersao( null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode" );
            String urlUF   = serverNFCE.getURL( null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "NFCeQrCode", versaoQrCode );
            urlChave   = serverNFCE.getURL( null, Integer.valueOf(cUF), Integer.valueOf(tpAmb), "urlChave", versaoQrCode );
            if( StrUtils.isNullOrEmpty(urlChave) ){
                urlChave = urlUF;
            }
            
            qrCode = getDadosQrCode( doc, versaoQrCode, urlUF, cldToken, csc );
        }
        // The QR code is requested at 100 by 100, followed by two blank lines before the cut so
        // the code clears the cutter.
        printer.printQrCode( qrCode , 100, 100 );
        printer.printText( "\n\n" , null, FONTE_TEXTO, true, false, true );
        printer.cortarPapel(true);
        
        return true;
    }
    
    /**
     * Returns the stored qrCode text when the document has one. Otherwise it gathers the access
     * key, environment, emission type, recipient, emission date, totals and digest value and lets
     * NFCeHelper build the payload for the given version and URL, signed with cldToken and csc.
     */
    private static String getDadosQrCode( Document doc, String nVersao, String urlUF, String cldToken, String csc ) throws NoSuchAlgorithmException, SignatureException, L2Exception{
        String qrCodeDados = XmlUtils.getTagValue(doc , "qrCode");
        if( !StrUtils.isNullOrEmpty( qrCodeDados ) ){
            return qrCodeDados;
        }
        
        String chNFe = getChNFe( doc );
        String tpAmb = getTpAmb( doc );
        
        XmlUtils.getTagValue( doc , "cUF" );
        String cDest = XmlUtils.getTagValue( doc , "cDest" );
        String dhEmi = XmlUtils.getTagValue( doc , "dhEmi" );
        String vNF = XmlUtils.getTagValue( doc , "ICMSTot/vNF" );
        String vICMS = XmlUtils.getTagValue( doc , "ICMSTot/vICMS" );
        String digVal = XmlUtils.getTagValue( doc , "digVal" );
        String tpEmis = XmlUtils.getTagValue( doc , "tpEmis" );
        
        
        return NFCeHelper.getValueQrCode( nVersao, urlUF, cldToken, csc, chNFe, tpAmb, tpEmis, cDest, dhEmi, vNF, vICMS, digVal );
    }
    
    private static String getTpAmb(Document doc){
    	return XmlUtils.getTagValue(doc , "tpAmb");
    }

    /**
     * Prefers the first chNFe element, as found in a protocol response. Without one, it takes the
     * infNFe Id attribute with "NFe" removed, for example "NFe3519..." becomes "3519...". With
     * neither, it returns an empty string.
     */
    private static String getChNFe(Document doc){
        NodeList itens = doc.getElementsByTagName("chNFe");
        if( itens.getLength()>0 ){
            return itens.item(0).getTextContent();
        } else {
            itens = doc.getElementsByTagName("infNFe");
            if( itens.getLength()>0 ){
                String idNFe = itens.item(0).getAttributes().getNamedItem("Id").getNodeValue();
                return idNFe.replace("NFe", "");
            }
        }
        return "";
    }
    private static DirectPrinterInterface getDebugTextPrinter(){
        return new DirectPrinterInterface() {
            @Override
            public int printImage( String filePath, boolean center ) {
                System.out.print( "IMPRIMIR: IMAGEM (000): "+filePath+"\n" );
                return 0;
            }

            @Override
            public int printText( String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold ) {
                // Logs the font size and the text length padded to three digits, for example
                // "IMPRIMIR:12TEXTO (006): Total\n" for a six-character text. The text is printed
                // without an extra newline, so callers supply their own.
                System.out.print( "IMPRIMIR:"+fontSize+"TEXTO ("+String.format("%03d", text.length())+"): "+text  );
                return 0;
            }

            @Override
            public int printQrCode( String text, int with, int height ) {
                System.out.print( "IMPRIMIR: QRCODE (000): "+text+"\n" );
                return 0;
            }

            @Override
            public int cortarPapel( boolean total ) {
                System.out.print( "IMPRIMIR: CORTAR (000): - - - - - - - \n" );
                return 0;
            }

			@Override
			public int getNumColunas() {
				return 40;
			}

            @Override
            public int printCode128( String text, int height ) {
                System.out.print( "IMPRIMIR:CODE128 (000): "+text+"\n" );
                return 0;
            }

            @Override
            public void lock() {
                System.out.print( "getDebugTextPrinter:lock()\n" );
            }

            @Override
            public void unlock() {
                System.out.print( "getDebugTextPrinter:unlock()\n" );
            }

            @Override
            public int printImage( BufferedImage img, boolean center ) {
                System.out.print( "IMPRIMIR: IMAGEM (000): "+img.getWidth()+"x"+img.getHeight()+"\n" );
                return 0;
            }

            @Override
            public int printText( String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold, int textAlign ) {
                return printText( text, fontName, fontSize, italic, underline, bold );
            }

            @Override
            public void writeBytes( byte[] byteArray ) {
                System.out.print( "IMPRIMIR: BYTES ("+String.format("%03d", byteArray.length)+")\n" );
            }

            @Override
            public void printLine( boolean dupla ) {
                // Draws a rule of '=' for double lines or '-' for single lines, sized by
                // getNumColunas through StrUtils.concatLeft.
                printText( StrUtils.concatLeft(dupla ? "=" : "-", getNumColunas(), dupla ? "=" : "-")+"\n", null, FONTE_TEXTO, false, false, false );
            }

            @Override
            public boolean canAlign() {
                return false;
            }

            @Override
            public void finalizarBloco() {
            }

            @Override
            public boolean isGraphical() {
                return false;
            }
            
        };
    }

    /**
     * Any input shorter than 1024 characters with no '\n' is taken as a path, for example
     * "/tmp/nota.xml". Multi-line XML or long single-line content is treated as in-memory data.
     */
    private static boolean isFilePath(String docXML) {
        // No arquivo podem conter varias quebras de linhas, caso seja texto simples.
    	// Deve-se procurar ao menos por uma quebra de linha.
    	if( docXML.length()<1024 && docXML.indexOf("\n")==-1 ){
            return true;
        }
        return false;
    }

}
