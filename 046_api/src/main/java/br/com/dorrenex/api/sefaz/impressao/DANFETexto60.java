/*
 * Lays out a 60-column item block directly on DANFETexto, not on the 40-column chain. The titles
 * get one separator before them, drawn with false, and none after. Each item prints a
 * number/code/description line, then a unit/quantity/price/total line, then any infAdProd text.
 */
package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto60 extends DANFETexto {
  
  public DANFETexto60( Document doc, DirectPrinterInterface printer, String qrCode , Map<String, Object> extras, String logoImg ) {
    super( doc , printer  , qrCode , extras , logoImg );
  }

  @Override
  protected void detalheTitulos() {
    this.desenharSeparador( false );
    this.printLine(" # | CODIGO | DESCRICAO  " , FONTE_CABECALHO , ALIGN_LEFT);
    this.printLine("     UN.   |     QTD.     |    VL. UNIT(R$) | VALOR ITEM(R$)" , FONTE_CABECALHO , ALIGN_LEFT);
    
  }

  @Override
  protected void adicionarDetalhe(int i , Element det ) throws ParseException{
    String Prod_Count      = String.format( "%03d" , i );
    String Prod_Codigo     = XmlUtils.getTagValue(det ,  "prod/cProd");
    String Prod_Descricao  = XmlUtils.getTagValue(det ,  "prod/xProd");
    // The number (3), the code field (10) and two spaces take 15 columns ahead of the description,
    // which is cut at 25.
    Prod_Descricao = Prod_Descricao.substring( 0 , Math.min(Prod_Descricao.length()   , 25 ) ) ;
    this.printLine( Prod_Count+" "+StrUtils.concatRight( Prod_Codigo, " ", 10 )+" " + StrUtils.concatRight( Prod_Descricao, " ", 40 ), FONTE_TEXTO , ALIGN_LEFT);
    
    String Prod_Unidade  = XmlUtils.getTagValue( det , "prod/uCom" );
    String Prod_Quantidade  = XmlUtils.getTagValue( det , "prod/qCom" ).replace( "." , "," );
    // The 10-character cut follows the comma swap, which keeps the length: "12345.678901" prints
    // as "12345,6789".
    if( Prod_Quantidade.length() > 10 ) Prod_Quantidade = Prod_Quantidade.substring( 0 , 10 ) ;
    
    String Prod_Valor       = XmlUtils.getTagValue( det , "prod/vUnCom");
    // A ParseException from vUnCom or vProd is not caught, so the first line stays printed without
    // the second.
    Prod_Valor = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Valor   )  ,  2 );  
    String Prod_Total       = XmlUtils.getTagValue( det , "prod/vProd" );
    Prod_Total = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Total   )  ,  2 );
    
    // Two leading spaces plus 8+1+10+2+15+2+20 give 60 columns, the same length as the second
    // title line.
    this.printLine(
                "  "+
                StrUtils.concatRight( Prod_Unidade, " ", 8 )+" "+  
                StrUtils.concatLeft( Prod_Quantidade, 10 , " ") + "  " + 
                StrUtils.concatLeft( Prod_Valor, 15 , " ") +"  " + 
                StrUtils.concatLeft( Prod_Total, 20 , " ")
                
                , FONTE_TEXTO, ALIGN_LEFT);

    String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
    // The extra product text is skipped when empty; otherwise it goes to printLine whole, with no
    // cut to 60 columns.
    if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
      this.printLine(  Prod_InfAd  , FONTE_TEXTO, ALIGN_LEFT);;   
    }       
  }
  
  protected int getNumColumns() { return 60; }
  
}
