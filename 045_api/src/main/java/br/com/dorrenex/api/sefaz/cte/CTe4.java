/*
 * Sets data version "4.00" for every post from CTe, and overrides the per-service lookup so
 * consReciCTe maps to "4.00" instead of "3.00".
 */
package br.com.dorrenex.api.sefaz.cte;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.io.Serializable;

import javax.xml.xpath.XPathException;

public class CTe4 extends CTe implements Serializable {
	
	private static final long serialVersionUID = -2205431295329978931L;
	
	public CTe4(SEFAZConector conector) throws L2Exception, XPathException, IOException {
		super(conector, "4.00");
	}
	
	@Override
	public String getVersaoDados(String servico) {
		// Other keys fall through to CTe, so inutCTe still gets "3.00".
		if("consReciCTe".equals(servico))
			return "4.00";
		else
			return super.getVersaoDados(servico);
	}
}
