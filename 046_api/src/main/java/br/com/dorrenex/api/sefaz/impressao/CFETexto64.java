/*
 * Keeps the CFETexto48 item layout inherited through the chain and only changes the count that
 * getNumColumns reports, to 64.
 */
package br.com.dorrenex.api.sefaz.impressao;

import java.util.Map;

import org.w3c.dom.Document;

public class CFETexto64 extends CFETexto60 {

  public CFETexto64( Document doc, DirectPrinterInterface printer, Map<String, Object> extras , String logoImg) {
    super( doc , printer , extras , logoImg );
  }

  protected int getNumColumns() { return 64; }
  
}
