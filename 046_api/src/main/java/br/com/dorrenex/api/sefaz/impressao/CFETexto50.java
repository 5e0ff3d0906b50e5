/*
 * Reuses CFETexto48's fixed-width item rows and changes only getNumColumns, to 50; the rows
 * themselves stay 48 wide.
 */
package br.com.dorrenex.api.sefaz.impressao;

import java.util.Map;

import org.w3c.dom.Document;

public class CFETexto50 extends CFETexto48 {

  public CFETexto50( Document doc, DirectPrinterInterface printer, Map<String, Object> extras , String logoImg) {
    super( doc , printer , extras , logoImg );
  }
  
  protected int getNumColumns() { return 50; }

}
