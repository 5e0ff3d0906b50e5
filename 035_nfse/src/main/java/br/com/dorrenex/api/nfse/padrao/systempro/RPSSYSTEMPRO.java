/*
 * Builds each RPS element for this provider on top of the ABRASF 2 RPS builder. DataEmissao and
 * Competencia are written with time and an offset-style pattern, and every date includes the time.
 * Number masks keep two decimals, with Aliquota allowed up to four. When the RPS number is not
 * positive, the identification element is skipped and the Id comes from the current time. The
 * configs map received from the batch can remove the CNAE from the service data.
 */
package br.com.dorrenex.api.nfse.padrao.systempro;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;
import br.com.dorrenex.api.utils.DateUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

public class RPSSYSTEMPRO extends RPSABRASF2 {
    private Map<String, Object> configs;

    public RPSSYSTEMPRO(LoteRPS lote, int numero, String serie, int tipo,
            int sequencia, Map<String, Object> configs) {
        super(lote, numero, serie, tipo, sequencia);
        this.configs = configs;
    }

    @Override
    protected String getDateTimeFormat(Element element, String nome) {
        // Both names are matched ignoring case and share one pattern; any other name falls back to
        // the superclass format.
        if ("DataEmissao".equalsIgnoreCase(nome)) {
            return "yyyy-MM-dd'T'HH:mm:ssZZZ:ZZ";
        } else if ("Competencia".equalsIgnoreCase(nome)) {
            return "yyyy-MM-dd'T'HH:mm:ssZZZ:ZZ";
        } else {
            return super.getDateTimeFormat(element, nome);
        }
    }

    @Override
    protected void addIdentificacaoRPS(Element elem, Element identificacaoElem, String tagName, int numero, String serie,
            int tipo) {
        // A numero of 0 or below writes no identificação element at all.
        if (numero > 0) {
            super.addIdentificacaoRPS(elem, identificacaoElem, tagName, numero, serie, tipo);
        }

    }

    @Override
    protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
        if (numero > 0) {
            // Example: tipo 1, serie "A", numero 15 and sequencia 2 give "1A152". Without a
            // number, the Id is the 14-digit current time followed by the sequence, so it changes
            // from second to second.
            return String.valueOf(tipo) + serie + String.valueOf(numero) + String.valueOf(sequencia);
        } else {
            return DateUtils.format(new Date(), "yyyyMMddHHmmss") + String.valueOf(sequencia);
        }
    }

    @Override
    protected boolean getIncludeTime(Element element, String nome) {
        // Returns true for every element, so no date is written without its time.
        return true;
    }

    @Override
    protected String getNumberMask() {
        return "0.00";
    }

    @Override
    protected String getNumberMask(String property) {
        // The pattern "0.00##" keeps at least two and at most four decimals: 5 becomes 5.00 and
        // 3.125 stays 3.125.
        if ("Aliquota".equals(property)) {
            return "0.00##";
        }
        if ("DescontoIncondicionado".equals(property) || "DescontoCondicionado".equals(property)) {
            return "0.00";
        }
        return super.getNumberMask(property);
    }

    @Override
    public void setDadosServico(String codigoItemServico, String cnae, String codigoTributacaoMunicipio,
            String discriminacao, int codigoMunicipioFatGerador, int codigoMunicipioIncidencia) {
        // A missing key gives String.valueOf(null), which is "null", so the CNAE is kept. Any case
        // of "yes", such as YES, removes it, and the superclass then receives null for cnae.
        if ("yes".equalsIgnoreCase(String.valueOf(configs.get("prestador_remover_cnae")))) {
            cnae = null;
        }
        super.setDadosServico(codigoItemServico, cnae, codigoTributacaoMunicipio, discriminacao,
                codigoMunicipioFatGerador, codigoMunicipioIncidencia);
    }


}
