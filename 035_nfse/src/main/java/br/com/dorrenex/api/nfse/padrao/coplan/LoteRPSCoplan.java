/*
 * Adapts the ABRASF 2 batch builder to this padrao. It writes the provider as a CNPJ, forms the
 * batch Id from CNPJ, municipal registration and batch number, and creates RPSCoplan entries. It
 * also hands the XML root to XmlUtils.removerAcentos before serializing. getXML pins the first
 * flag of the two-argument overload to false and forwards assinar.
 */
package br.com.dorrenex.api.nfse.padrao.coplan;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSCoplan extends LoteRPSABRASF2 {
    public LoteRPSCoplan(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    protected void buildCpfCNPJ(Element prestadorElement) {
        // Always emits a Cnpj child under CpfCnpj, never a Cpf.
        Element cpfCnpjElement = Util.addXMLElement(prestadorElement, "CpfCnpj");
        Util.addXMLElement(cpfCnpjElement, "Cnpj", getCNPJ());
    }

    @Override
    protected String getIdValue(int numeroLote) {
        // Plain concatenation with no separators or padding: CNPJ 11222333000181, registration
        // 4567 and batch 12 give Lote11222333000181456712.
        return "Lote" + getCNPJ() + getInscricaoMunicipal() + String.valueOf(numeroLote);
    }

    @Override
    protected RPSABRASF2 createRPS(int numeroRPS, String serieRPS, int tipoRPS, int sequencia) {
        return new RPSCoplan(this, numeroRPS, serieRPS, tipoRPS, sequencia);
    }

    @Override
    protected String xmlToString(Document xml) throws TransformerException {
        // Applied to the root before super serializes, so it acts on the whole tree that ends up
        // in the returned text.
        XmlUtils.removerAcentos(xml.getDocumentElement());
        return super.xmlToString(xml);
    }

    @Override
    public String getXML(boolean assinar) throws Exception {
        return getXML(false, assinar);
    }
}
