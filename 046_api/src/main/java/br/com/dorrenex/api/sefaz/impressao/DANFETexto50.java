/*
 * Gives DANFETexto40's subclass line a 50-column item block: new title lines, new rows, and a
 * getNumColumns of 50. Compared with DANFETexto48, which it does not extend, only the price and
 * total fields widen by one column each, and their titles gain one space each. The description cut
 * and the quantity cut stay the same.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto50 extends DANFETexto40 {

  public DANFETexto50( Document doc, DirectPrinterInterface printer,String qrCode , Map<String, Object> extras , String logoImg ) {
    super( doc , printer , qrCode , extras , logoImg );
  }
  
  @Override
  protected void detalheTitulos() {
    //           0123456789012345678901234567890123456789012345678                   
    //           # | CODIGO | DESCRICAO                  
    //             UN.  | QTD.  |   VL.UNIT(R$)|       VL.ITEM(R$)
    this.desenharSeparador( true );
    this.printLine(" # | CODIGO | DESCRICAO  " , FONTE_CABECALHO , ALIGN_LEFT);
    this.printLine("   UN.  | QTD.  |   VL.UNIT(R$)|       VL.ITEM(R$)" , FONTE_CABECALHO, ALIGN_LEFT);
    this.desenharSeparador( true );
    
  }

  @Override
  protected void adicionarDetalhe(int i , Element det ) throws ParseException{
      String Prod_Count         = String.format( "%03d" , i );
      String Prod_Codigo        = XmlUtils.getTagValue( det , "prod/cProd" );
      String Prod_Descricao     = XmlUtils.getTagValue(det ,  "prod/xProd");
      // The cut stays at 35, as in the 48-column form, so the first line reaches 48 of 50 when the
      // code fits its 8.
      Prod_Descricao = Prod_Descricao.substring( 0 , Math.min(Prod_Descricao.length() , 35 ) ) ;
      this.printLine( Prod_Count+" "+StrUtils.concatRight( Prod_Codigo, " ", 8 )+" " + StrUtils.concatRight( Prod_Descricao, " ", 22 ), FONTE_TEXTO , ALIGN_LEFT);
      
      String Prod_Unidade     = XmlUtils.getTagValue( det , "prod/uCom" );
      String Prod_Quantidade  = XmlUtils.getTagValue( det , "prod/qCom" ).replace( "." , "," );
      // Swapping the dot for a comma keeps the length, and then at most 9 characters stay, so
      // "1234.567890" prints as "1234,5678".
      if( Prod_Quantidade.length() > 9 ) Prod_Quantidade = Prod_Quantidade.substring( 0 , 9 ) ;
      String Prod_Valor       = XmlUtils.getTagValue( det , "prod/vUnCom");
      // Neither amount's ParseException is caught here, so a bad value leaves the item's first
      // line printed on its own.
      Prod_Valor      = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Valor   )  ,  2 );  
      String Prod_Total       = XmlUtils.getTagValue( det , "prod/vProd" );
      Prod_Total      = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Total   )  ,  2 );
      // Widths 1+6+1+9+2+13+2+16 sum to 50; the price and total fields are each one wider than in
      // DANFETexto48.
      this.printLine(
                  " "+
                      StrUtils.concatRight( Prod_Unidade, " ", 6 )+" " + 
                      StrUtils.concatLeft( Prod_Quantidade, 9 , " ") + "  " + 
                      StrUtils.concatLeft( Prod_Valor, 13 , " ") +"  " + 
                      StrUtils.concatLeft( Prod_Total, 16 , " "), 
                      FONTE_TEXTO,
                      ALIGN_LEFT);

      String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
      // infAdProd is printed only when it is not empty, as one line with no cut to 50 columns.
      if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
        this.printLine(  Prod_InfAd  , FONTE_TEXTO , ALIGN_LEFT);
      }
    }

  
  protected int getNumColumns() { return 50; }
  
}
