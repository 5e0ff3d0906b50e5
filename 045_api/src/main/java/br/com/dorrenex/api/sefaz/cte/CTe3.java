/*
 * Fixes the data version at "3.00" for every call in CTe; only the distribution call differs,
 * getting "1.00" from the per-service lookup.
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class CTe3 extends CTe implements Serializable {
	
	private static final long serialVersionUID = -2205431295329978931L;
	
	public CTe3(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		super(conector, "3.00");
	}
}
