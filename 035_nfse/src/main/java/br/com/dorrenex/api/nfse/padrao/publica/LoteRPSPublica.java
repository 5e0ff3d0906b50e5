/*
 * Adapts the ABRASF lot of RPS to the Publica pattern. It adds the Publica namespace and schema
 * attributes to the root send element, gives every lot the same fixed id value, and always calls
 * the two-argument getXML with false as the second argument. Each RPS added to the lot is built as
 * an RPSPublica.
 */
package br.com.dorrenex.api.nfse.padrao.publica;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF;

import org.w3c.dom.Element;

public class LoteRPSPublica extends LoteRPSABRASF {


    public LoteRPSPublica(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
	    throws Exception {
	super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    protected void setElementAttributes(Element ele) {

	// Only the root element named "EnviarLoteRpsEnvio" gets these attributes; any other element
	// passed in is left unchanged.
	if (ele.getNodeName().equals("EnviarLoteRpsEnvio")) {
	    ele.setAttribute("xmlns", "http://www.publica.inf.br");
	    ele.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	    ele.setAttribute("xsi:schemaLocation", "http://www.publica.inf.br schema_nfse_v02.xsd");
	}
    }

    @Override
    protected String getIdValue(int Numero) {
	// The lot number is ignored, so lot 1 and lot 99 both get the id value "assinar".
	return "assinar";
    }

    @Override
    public String getXML(boolean assinar) throws Exception {
	return getXML(assinar, false);
    }

    @Override
    protected RPSABRASF createRPS(int numero, String serie, int tipo, int sequencia) {
	// Returning RPSPublica here is what makes RPS created through this lot follow the Publica id
	// and number-mask rules.
	return new RPSPublica(this, numero, serie, tipo, sequencia);
    }
}
