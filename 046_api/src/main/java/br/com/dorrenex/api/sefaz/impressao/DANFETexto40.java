/*
 * Lays out the item rows for 40 columns on top of DANFETexto. Each item prints a
 * number/code/description line, then a unit/quantity/price/total line, then any infAdProd text.
 * DANFETexto48, DANFETexto50 and DANFETexto54 extend this class but replace both row methods and
 * getNumColumns.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto40 extends DANFETexto {

  public DANFETexto40( Document doc, DirectPrinterInterface printer, String qrCode , Map<String, Object> extras , String logoImg )  {
    super( doc , printer , qrCode , extras , logoImg );
  }
  
  @Override
  protected void detalheTitulos() {
    //           0123456789012345678901234567890123456789                   
    //           # | CODIGO | DESCRICAO                  
    //             UN.  | QTD. |VL.UNIT(R$)| VL.ITEM(R$)
    this.desenharSeparador( true );
    this.printLine(" # | CODIGO | DESCRICAO  " , FONTE_CABECALHO , ALIGN_LEFT);
    this.printLine("   UN.  | QTD. |VL.UNIT(R$)| VL.ITEM(R$)" , FONTE_CABECALHO , ALIGN_LEFT);
    this.desenharSeparador( true );
    
  }

  @Override
  protected void adicionarDetalhe(int i , Element det ) throws ParseException{
  //           0123456789012345678901234567890123456789                   
  //           # | CODIGO | DESCRICAO                  
  //             UN.  | QTD. |VL.UNIT(R$)| VL.ITEM(R$)
    String Prod_Count = String.format( "%03d" , i );
    String Prod_Codigo = XmlUtils.getTagValue(det,  "prod/cProd");
    String Prod_Descricao  = XmlUtils.getTagValue(det ,  "prod/xProd");
    // The number (3), the code field (8) and two spaces take 13 columns, so the 25-character cut
    // gives a 38-column line when the code fits its 8.
    Prod_Descricao = Prod_Descricao.substring( 0 , Math.min(Prod_Descricao.length()   , 25 ) ) ;
    this.printLine( Prod_Count+" "+StrUtils.concatRight( Prod_Codigo, " ", 8 )+" " + StrUtils.concatRight( Prod_Descricao, " ", 22 ), FONTE_TEXTO , ALIGN_LEFT);
   
    String Prod_Unidade  = XmlUtils.getTagValue( det , "prod/uCom" );
    String Prod_Quantidade  = XmlUtils.getTagValue( det , "prod/qCom" ).replace( "." , "," );
    // The comma swap keeps the length, so cutting at 8 turns "123.4567890" into "123,4567".
    if( Prod_Quantidade.length() > 8 ) Prod_Quantidade = Prod_Quantidade.substring( 0 , 8 ) ;
    String Prod_Valor       = XmlUtils.getTagValue( det , "prod/vUnCom");
    // Nothing catches a ParseException, so a bad vUnCom or vProd stops the item after its first
    // line is already printed.
    Prod_Valor = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Valor   )  ,  2 );  
    String Prod_Total       = XmlUtils.getTagValue( det , "prod/vProd" );
    Prod_Total = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Total   )  ,  2 );
    // Widths 1+6+1+8+2+10+2+10 make exactly 40, the same length as the second title line.
    this.printLine(
                " "+
                StrUtils.concatRight( Prod_Unidade, " ", 6 )+" " + StrUtils.concatLeft( Prod_Quantidade, 8 , " ") + "  " + StrUtils.concatLeft( Prod_Valor, 10 , " ") +"  " + StrUtils.concatLeft( Prod_Total, 10 , " ")
                , FONTE_TEXTO , ALIGN_LEFT);

    String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
    // infAdProd is skipped when empty; otherwise it goes to printLine whole, with no cut to 40
    // columns.
    if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
      this.printLine(    Prod_InfAd  , FONTE_TEXTO , ALIGN_LEFT);;   
    }
  }
  
  protected int getNumColumns() { return 40; }
  
}
