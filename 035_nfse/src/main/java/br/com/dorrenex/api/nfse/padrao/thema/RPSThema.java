/*
 * RPS entries for Thema. When the inherited builder asks for an element name, ValorIssRetido in
 * any case is renamed to ValorIss; each node has its accents stripped before it is serialized.
 */
package br.com.dorrenex.api.nfse.padrao.thema;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSThema extends RPSABRASF {

	public RPSThema(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
		super(lote, numero, serie, tipo, sequencia);
	}
			
	@Override
	protected String fixElementName(Element rpsElement, String nome) {
		//TODO: talvez seja mais flexivel dar uma olhadinha nas configs do munin
		if ("ValorIssRetido".equalsIgnoreCase(nome))
			return "ValorIss";
		else
			return nome;
	}
	
	@Override
	protected String getXML(Node node) throws Exception { 
		// Removal happens on the node itself, before the parent turns it into text.
		XmlUtils.removerAcentos(node);
		return super.getXML(node);
	}
}
