package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Text layout for the CFE item section at 40 columns. Every wider CFE class in this package
 * inherits from it through the chain.
 */
public class CFETexto40 extends CFETexto {

  public CFETexto40( Document doc, DirectPrinterInterface printer, Map<String, Object> extras , String logoImg ) {
    super( doc , printer , extras , logoImg );
  }
  
  @Override
  protected void detalheTitulos() {
    this.desenharSeparador( true );
    this.printLine( "# | CODIGO     | QTD  | UN |    VL UN R$" , FONTE_CABECALHO, ALIGN_LEFT);
    this.printLine( " DESCRICAO      |(VL TR R$)*| VL ITEM R$" , FONTE_CABECALHO, ALIGN_LEFT);
    this.desenharSeparador( true );
  }
  
  @Override
  protected void adicionarDetalhe( int i, Element det ) throws ParseException {
    String Prod_Descricao = XmlUtils.getTagValue(det ,  "prod/xProd");
    // The cut length follows getNumColumns(), so 40 columns gives 20 characters. Only this class
    // runs this method, because CFETexto48 replaces it.
    Prod_Descricao = Prod_Descricao.substring( 0 , Math.min( Prod_Descricao.length()  , this.getNumColumns()-20 )   );
    // This gives three digits up to item 999; from 1000 the number takes four and shifts the row.
    String Prod_N         = String.format( "%03d" , i );
    String Prod_Codigo    = XmlUtils.getTagValue(det , "prod/cProd");
    String Prod_Un        = XmlUtils.getTagValue(det , "prod/uCom");
    String Prod_Qtd       = XmlUtils.getTagValue( det , "prod/qCom" );
    
    // The quantity is cut before the comma swap, and replace keeps the length. So "12.3456789"
    // becomes "12,3456" and fits the 7-wide column; dropped digits are not rounded.
    if( Prod_Qtd.length() > 7 ) Prod_Qtd = Prod_Qtd.substring(  0 , 7 ) ;
    Prod_Qtd        = Prod_Qtd.replace( "." , "," );
    
    String Prod_VlUntCom  = XmlUtils.getTagValue(det , "prod/vUnCom");
    String Prod_VlUnt = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_VlUntCom)   ,  2 );
    
    // usa vItem12741 quando presente, senão deixa em branco
    String Prod_VlItemCom  = XmlUtils.getTagValue(det , "imposto/vItem12741");
    
    // An empty or missing vItem12741 leaves the field blank. Either way the field is printed in
    // parentheses under the "(VL TR R$)" title.
    if( !StrUtils.isNullOrEmpty(Prod_VlItemCom) ) {
      Prod_VlItemCom     = BRUtils.formatarNumero(
          BRUtils.converterNumero(   Prod_VlItemCom   )  , 2);
    } else {
      Prod_VlItemCom  = "";
    }
    
    String Prod_VlFinal     = XmlUtils.getTagValue(det , "prod/vProd");
    Prod_VlFinal = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_VlFinal   )  ,  2 );

    // vDesc, vOutro, vRatDesc, vRatAcr, vDeducISSQN and vBC are not printed in 40 columns, and
    // reading them failed whenever one was absent (vDeducISSQN and vBC never sit under prod).

    // Widths 3+12+1+7+1+3+1+8 give 36 columns when each field fits.
    this.printLine( Prod_N + StrUtils.concatRight( Prod_Codigo, " ",  12) + " "+ StrUtils.concatLeft( Prod_Qtd, 7 , " ") + " " + StrUtils.concatRight( Prod_Un, " ",  3) + " "+ StrUtils.concatLeft( Prod_VlUnt, 8 , " "), FONTE_TEXTO , ALIGN_LEFT);
    // Widths 20+1+8+1+10 give 40 columns when each field fits its width.
    this.printLine( StrUtils.concatRight(Prod_Descricao, " " , 20) +"("+ StrUtils.concatLeft( Prod_VlItemCom, 8 , " ")+")"+ StrUtils.concatLeft( Prod_VlFinal, 10 , " "), FONTE_TEXTO , ALIGN_LEFT);
    String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
    // Extra product text is printed whole, not cut to the column count.
    if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
      this.printLine(    Prod_InfAd  , FONTE_TEXTO , ALIGN_LEFT);;   
    }
  }

  @Override
  protected int getNumColumns() {
    return 40;
  }

}
