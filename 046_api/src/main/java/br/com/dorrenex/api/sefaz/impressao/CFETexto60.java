/*
 * Inherits CFETexto48's item rows through CFETexto50 and only changes the count that getNumColumns
 * reports, to 60.
 */
package br.com.dorrenex.api.sefaz.impressao;

import java.util.Map;

import org.w3c.dom.Document;

public class CFETexto60 extends CFETexto50 {

  public CFETexto60( Document doc, DirectPrinterInterface printer, Map<String, Object> extras , String logoImg) {
    super( doc , printer , extras , logoImg );
  }

  protected int getNumColumns() { return 60; }
  
}
