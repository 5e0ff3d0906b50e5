/*
 * Batch builder for versioned GovBR municipalities, reusing the ABRASF 2 builder. It creates
 * RPSGovBRVersao items and writes the provider document as a Cnpj element inside CpfCnpj.
 */
package br.com.dorrenex.api.nfse.padrao.govbr;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class LoteRPSGovBRVersao extends LoteRPSABRASF2 {

    public LoteRPSGovBRVersao(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote, String versaoDados) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }

	@Override
	protected RPSABRASF2 newRPS(int numero, String serie, int tipo, int sequencia) {
		return new RPSGovBRVersao(this, numero, serie, tipo, sequencia);
	}

	@Override
	protected void buildCpfCNPJ(Element element) {
        // Both element names go through fixElementName relative to the parent element. The Cnpj
        // node then passes through setElementAttributes like other built elements.
        Element cpfCnpj = Util.addXMLElement(element, fixElementName(element, "CpfCnpj"));
        Element cnpj = Util.addXMLElement(cpfCnpj, fixElementName(element, "Cnpj"), getCNPJ());
        setElementAttributes(cnpj);
	}
}
