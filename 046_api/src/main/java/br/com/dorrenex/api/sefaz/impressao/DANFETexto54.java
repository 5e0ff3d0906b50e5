package br.com.dorrenex.api.sefaz.impressao;

import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DANFETexto54 extends DANFETexto40 {

  public DANFETexto54( Document doc, DirectPrinterInterface printer,String qrCode , Map<String, Object> extras ,  String logoImg) {
    super( doc , printer , qrCode , extras , logoImg );
  }

  protected void detalheTitulos() {
    this.desenharSeparador( true );
    this.printLine("#|CODIGO |DESC             |QTD|UN|VL.UN R$|VL ITEM R$" , FONTE_CABECALHO , ALIGN_LEFT);
    this.desenharSeparador( true );
   
  }

  protected void adicionarDetalhe(int i , Element det ) throws ParseException{
      // item inteiro numa linha só, campos de texto cortados na largura da coluna; valores não são cortados
      String Prod_Codigo     = textLimit( XmlUtils.getTagValue(det ,  "prod/cProd") , 7 );
      String Prod_Descricao  = XmlUtils.getTagValue(det ,  "prod/xProd");
      Prod_Descricao = textLimit(  Prod_Descricao , 18) ;
      // The unit is cut to 2 characters but printed with %3s, which leaves one space before it.
      String Prod_Unidade  = textLimit( XmlUtils.getTagValue(det ,  "prod/uCom") , 2 );
      String Prod_Quantidade  = XmlUtils.getTagValue( det ,  "prod/qCom" ).replace( "." , "," );
      // Four characters are kept, but never fewer than the integer part: "1,5000" prints as "1,50"
      // and "12345" as "12345".
      Prod_Quantidade = textLimit(  Prod_Quantidade , Math.max( 4 , Prod_Quantidade.indexOf( "," ) < 0 ? Prod_Quantidade.length() : Prod_Quantidade.indexOf( "," ) ) ) ;
      String Prod_Valor       = XmlUtils.getTagValue( det ,  "prod/vUnCom");
      Prod_Valor = BRUtils.formatarNumero( BRUtils.converterNumero(   Prod_Valor   )  ,  2 ) ;
      String Prod_Total       = XmlUtils.getTagValue( det ,  "prod/vProd" );
      Prod_Total = BRUtils.formatarNumero( BRUtils.converterNumero(  Prod_Total   )  ,  2 )  ;
      
      // Widths 2+7+1+18+4+3+2+7+1+9 give 54 columns. %02d grows to three digits from item 100, and a
      // longer quantity or amount takes extra columns, shifting the row.
      String linha = String.format("%02d%7s %18s%4s%3s X%7s %9s" , i , Prod_Codigo , Prod_Descricao , Prod_Quantidade , Prod_Unidade ,Prod_Valor, Prod_Total );
      
      this.printLine( linha , FONTE_TEXTO ,ALIGN_LEFT);

      String Prod_InfAd     = XmlUtils.getTagValue(det ,  "infAdProd");
      if( !StrUtils.isNullOrEmpty( Prod_InfAd ) ) {
        this.printLine(    Prod_InfAd  , FONTE_TEXTO ,ALIGN_LEFT);;   
      }
    }
  
  /**
   * Keeps the leading characters. Values at or under the limit are returned unchanged.
   */
  private String textLimit(String value, int limit ) { 
    if( value.length() > limit ) return value.substring( 0 , limit );
    return value;
  }
  
  protected int getNumColumns() { return 54; }
  

}
