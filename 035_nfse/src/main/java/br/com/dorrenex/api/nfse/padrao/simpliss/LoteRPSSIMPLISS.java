/*
 * Builds the DOM for a SIMPLISS lot-submission message. initXML creates the root with its
 * namespaces and a LoteRps header that holds the lot number, CNPJ, municipal registration, a
 * QuantidadeRps placeholder and an empty ListaRps container. novoRPS counts every RPS it creates
 * and getListaRPS hands out the container. getXML first writes the count into QuantidadeRps
 * through finalizeXML, then serializes the document and optionally signs it.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoteRPSSIMPLISS extends LoteRPS {

    Element ListaRps;
    private int rpsCount = 0; // Número de RPS`s
    /**
     * Kept so that finalizeXML can overwrite the count later without searching the tree.
     */
    private Element qtdElement;

    public LoteRPSSIMPLISS(Conector conector, String cnpj, String inscricaoMunipal, int numero) throws Exception {
        // Sends an empty string as the second argument; the razão social is not used by this lot.
        super(conector, "", cnpj, inscricaoMunipal, numero);
    }

    protected Document initXML(int numeroLote, String inscricaoMunicipal) throws Exception{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = dbf.newDocumentBuilder().newDocument();
        Municipio municipio = getConector().getMunicipio();

        Element root = doc.createElement("sis:EnviarLoteRpsEnvio");

        // Definido os namespaces do XML
        root.setAttribute("xmlns:sis", "http://www.sistema.com.br/Sistema.Ws.Nfse");

        root.setAttribute("xmlns", "http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd");
        doc.appendChild(root);

        Element LoteRps = Util.addXMLElement(root, "LoteRps");
        // The attribute name comes from the municipality ("id" for MunicipioSIMPLISS), and its
        // value is the lot number.
        LoteRps.setAttribute(municipio.getIdAttribute(), String.valueOf(numeroLote));
        Util.addXMLElement(LoteRps, "NumeroLote", numeroLote);
        Util.addXMLElement(LoteRps, "Cnpj", this.getCNPJ());
        Util.addXMLElement(LoteRps, "InscricaoMunicipal", this.getInscricaoMunicipal());
        // Starts at 0 and stays a placeholder until finalizeXML writes the real count.
        qtdElement = Util.addXMLElement(LoteRps, "QuantidadeRps", 0);
        ListaRps = Util.addXMLElement(LoteRps, "ListaRps");
        return doc;
    }

    @Override
    public RPSSIMPLISS novoRPS(int numero, String serie, int tipo){
        // The counter is raised before construction, so the first RPS gets sequence 1. After three
        // calls the RPS carry 1, 2 and 3, and QuantidadeRps becomes "3".
        rpsCount++;
        return new RPSSIMPLISS(this, numero, serie, tipo, rpsCount);
    }

    @Override
    public Element getListaRPS(){
        return this.ListaRps;
    }

    @Override
    protected void finalizeXML(){
        //Atualiza a quantidade de RPS`s
        qtdElement.setTextContent(String.valueOf(rpsCount));
    }

    @Override
    public String getXML(boolean assinar) throws Exception{
        // Must run before serialization, or the output keeps the placeholder count of 0. Repeated
        // calls only rewrite the same text.
        this.finalizeXML();

        String xml = Util.xmlToString(getDocument());
        if (assinar) {
            // The signature targets the InfRps elements.
            xml = this.getConector().getCert()
                    .signXML(xml, this.getConector().getMunicipio().getXMLEncoding(), "InfRps", false);
        }

        return xml;

    }
}
