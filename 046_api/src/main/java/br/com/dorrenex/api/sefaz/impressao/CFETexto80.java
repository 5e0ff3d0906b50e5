/*
 * Extends CFETexto64 with the same CFETexto48 item rows; only getNumColumns changes, here to 80
 * columns.
 */
package br.com.dorrenex.api.sefaz.impressao;

import java.util.Map;

import org.w3c.dom.Document;

public class CFETexto80 extends CFETexto64 {

  public CFETexto80( Document doc, DirectPrinterInterface printer, Map<String, Object> extras , String logoImg) {
    super( doc , printer , extras , logoImg );
  }

  protected int getNumColumns() { return 80; }
  
}
