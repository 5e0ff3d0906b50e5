/*
 * Replaces DANFETexto40's title lines and item rows with a 48-column version, and getNumColumns
 * reports 48. Each item prints a number/code/description line, then a unit/quantity/price/total
 * line, then any infAdProd text.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto48 extends DANFETexto40 {

  public DANFETexto48( Document doc, DirectPrinterInterface printer,String qrCode , Map<String, Object> extras , String logoImg ) {
    super( doc , printer , qrCode , extras , logoImg );
  }
  
  @Override
  protected void detalheTitulos() {
    //           0123456789012345678901234567890123456789012345678                   
    //           # | CODIGO | DESCRICAO                  
    //             UN.  | QTD.  |  VL.UNIT(R$)|      VL.ITEM(R$)
    this.desenharSeparador( true );
    this.printLine(" # | CODIGO | DESCRICAO  " , FONTE_CABECALHO , ALIGN_LEFT);
    this.printLine("   UN.  | QTD.  |  VL.UNIT(R$)|      VL.ITEM(R$)" , FONTE_CABECALHO, ALIGN_LEFT);
    this.desenharSeparador( true );
    
  }

  @Override
  protected void adicionarDetalhe(int i , Element det ) throws ParseException{
    String Prod_Count         = String.format( "%03d" , i );
    String Prod_Codigo        = XmlUtils.getTagValue( det , "prod/cProd" );
    String Prod_Descricao     = XmlUtils.getTagValue(det ,  "prod/xProd");
    // The number, the code and two spaces take 13 columns, so a 35-character cut fills the 48 when
    // the code fits its 8.
    Prod_Descricao = Prod_Descricao.substring( 0 , Math.min(Prod_Descricao.length()   , 35 ) ) ;
    this.printLine( Prod_Count+" "+StrUtils.concatRight( Prod_Codigo, " ", 8 )+" " + StrUtils.concatRight( Prod_Descricao, " ", 22 ), FONTE_TEXTO , ALIGN_LEFT);
    
    String Prod_Unidade     = XmlUtils.getTagValue( det , "prod/uCom" );
    String Prod_Quantidade  = XmlUtils.getTagValue( det , "prod/qCom" ).replace( "." , "," );
    // The 9-character cut comes after the comma swap, which keeps the length: "1234.567890" prints
    // as "1234,5678".
    if( Prod_Quantidade.length() > 9 ) Prod_Quantidade = Prod_Quantidade.substring( 0 , 9 ) ;
    String Prod_Valor       = XmlUtils.getTagValue( det , "prod/vUnCom");
    // A ParseException from either amount is not caught, so the item's first line stays printed
    // without the second.
    Prod_Valor      = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Valor   )  ,  2 );  
    String Prod_Total       = XmlUtils.getTagValue( det , "prod/vProd" );
    Prod_Total      = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Total   )  ,  2 );
    // Widths 1+6+1+9+2+12+2+15 add up to 48.
    this.printLine(
                " "+
                    StrUtils.concatRight( Prod_Unidade, " ", 6 )+" " + StrUtils.concatLeft( Prod_Quantidade, 9 , " ") + "  " + StrUtils.concatLeft( Prod_Valor, 12 , " ") +"  " + StrUtils.concatLeft( Prod_Total, 15 , " "), FONTE_TEXTO , ALIGN_LEFT);

    String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
    // The extra product text is printed whole and unformatted, without a cut to 48 columns, and
    // only when it is not empty.
    if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
      this.printLine(  Prod_InfAd  , FONTE_TEXTO , ALIGN_LEFT);
    }
  }
  
  protected int getNumColumns() { return 48; }
  
}
