/*
 * Builds the lote (batch) XML for this provider on top of the ABRASF 2 batch builder, changing
 * only the pieces where the provider differs. The prestador block always carries a Cnpj, and the
 * batch Id joins the CNPJ, the inscrição municipal, the current time and the batch number. The
 * LoteRps element and the top element EnviarLoteRpsSincronoEnvio get the ABRASF namespace, and the
 * RPS information element gets the batch number as its Id. Each RPS is created as an RPSSYSTEMPRO
 * that receives the same configs map.
 */
package br.com.dorrenex.api.nfse.padrao.systempro;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.LoteRPSABRASF2;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.DateUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

public class LoteRPSSYSTEMPRO extends LoteRPSABRASF2 {
    /**
     * Kept here as well as in the superclass because setElementAttributes writes it as the Id of
     * the RPS information element.
     */
    private int numLote;
    /**
     * Not read in this class; it is handed to every RPSSYSTEMPRO made by createRPS.
     */
    private Map<String, Object> configs;

    public LoteRPSSYSTEMPRO(Conector conector, String razaoSocial, String cnpj,
            String inscricaoMunicipal, int numLote, Map<String, Object> configs) throws Exception {
        super(conector, razaoSocial, cnpj, inscricaoMunicipal, numLote );
        this.numLote = numLote;
        this.configs = configs;
    }

    @Override
    protected void buildCpfCNPJ(Element pai) {
        // Only the Cnpj child is ever written inside CpfCnpj, so a prestador identified by CPF
        // cannot be expressed here.
        Element cpfCnpj = Util.addXMLElement(pai, "CpfCnpj");
        Util.addXMLElement(cpfCnpj, "Cnpj", getCNPJ());
    }

    @Override
    protected String getIdValue(int numeroLote) {
        // The time part is 14 digits of the current clock down to seconds. Two Ids built for the
        // same batch in different seconds therefore differ.
        return "Lote" + getCNPJ() + getInscricaoMunicipal()
             + DateUtils.format(new Date(), "yyyyMMddHHmmss") + String.valueOf(numeroLote);
    }

    @Override
    protected RPSABRASF2 createRPS(int numero, String serie, int tipo, int sequencia) {
        return new RPSSYSTEMPRO(this, numero, serie, tipo, sequencia, configs);
    }

    @Override
    protected void setElementAttributes(Element element) {
        if (element.getNodeName().equals("LoteRps")) {
            element.setAttribute("xmlns", getConector().getMunicipio().getABRASFNS());
        }

        // The Id is the batch number and not an RPS-specific value, so in a batch with several RPS
        // every information element gets the same Id.
        if (element.getNodeName().equals(getInfRpsTagName())) {
            element.setAttribute("Id", String.valueOf(numLote));
        }
        if (element.getNodeName().equals("EnviarLoteRpsSincronoEnvio")) {
            element.setAttribute("xmlns", getConector().getMunicipio().getABRASFNS());
        }
        // The superclass runs after the attributes set above, so anything it writes to the same
        // attribute takes precedence.
        super.setElementAttributes(element);
    }
    @Override
    protected String getTopTagName() {
        return "EnviarLoteRpsSincronoEnvio";
    }

    @Override
    protected void finalizeXML() {
        super.finalizeXML();
    }
}
