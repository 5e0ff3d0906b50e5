/*
 * Sets up a Tanca printer by writing the maker name and empty full and partial cut sequences into
 * the caller's parameter map, which is changed in place, before handing it to RawPrinter.
 */
package br.com.dorrenex.api.printer.advanced.fabricante.tanca;

import br.com.dorrenex.api.printer.advanced.fabricante.outras.RawPrinter;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.FileNotFoundException;
import java.util.Map;

public class TancaPrinter extends RawPrinter
{
    public TancaPrinter(Map<String, Object> map) throws FileNotFoundException, L2Exception
    {
        // The map is fixed in a static method because nothing else can run before the superclass
        // constructor.
        super(TancaPrinter.fixParameters(map));
    }

    private static Map<String, Object> fixParameters(Map<String, Object> map)
    {
        map.put("IMPRESSORA_FABRICANTE","TANCA");
        map.put("GUILHOTINA_TOTAL", new byte[]{});
        map.put("GUILHOTINA_PARCIAL", new byte[]{});
        return map;
    }
}
