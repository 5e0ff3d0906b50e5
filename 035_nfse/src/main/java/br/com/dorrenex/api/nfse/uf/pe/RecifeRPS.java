/*
 * Extends the ABRASF RPS so that each RPS element carries a readable Id, the ABRASF namespace and,
 * on its parent, Recife's namespace. It then delegates the rest of the identification to the
 * superclass.
 */
package br.com.dorrenex.api.nfse.uf.pe;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class RecifeRPS
	extends RPSABRASF
{
	public RecifeRPS(LoteRPS lote, int numero, String serie, int tipo, int sequencia)
	{
		super(lote, numero, serie, tipo, sequencia);
	}

	@Override
	protected void addIdentificacaoRPS(Element currentNode, Element nodeIdentificacao, String ns, int numeroRPS, String serie, int tipo)
	{
		// For series "A" and number 15, the Id is "rps_A_15".
		currentNode.setAttribute("Id", "rps_" + serie + "_" + numeroRPS);
		currentNode.setAttribute("xmlns", "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd");
		((Element)currentNode.getParentNode()).setAttribute("xmlns", "http://nfse.recife.pe.gov.br/WSNacional/XSD/1/nfse_recife_v01.xsd");
		super.addIdentificacaoRPS(currentNode, nodeIdentificacao, ns, numeroRPS, serie, tipo);
	}
}
