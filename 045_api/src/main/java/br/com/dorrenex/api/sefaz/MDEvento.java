/*
 * Builds the XML for an NF-e event and returns it signed. The caller may give the event type as
 * its numeric code or as its description, with or without accents. buildXML checks the required
 * fields and turns the event type into its canonical code and description. It then applies the
 * justification rules for that event, fills in the CPF/CNPJ from the connector when none is given,
 * and sends everything to MakerProxy to generate and then sign the XML.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import static br.com.dorrenex.api.utils.StrUtils.isNullOrEmpty;

public class MDEvento {
    
    public static String buildXML(SEFAZConector conector, String cpfCnpj, long idLote
            , String tipoEvento, String cOrgao, String chaveNFe, Date dataEvento
            , int nSeqEvento, String justificativa) throws Exception {
        
        // tipoEvento, cOrgao and chaveNFe are required; cpfCnpj is optional because it falls back
        // to the connector further down.
        if (isNullOrEmpty(tipoEvento))
            throw new L2Exception("O tipo do evento deve ser informado.");
        if (isNullOrEmpty(cOrgao))
            throw new L2Exception("O cOrgao deve ser informado.");
        if (isNullOrEmpty(chaveNFe))
            throw new L2Exception("A chave da NF-e (chNFe) deve ser informada.");
        
        //conforme tabela de eventos
        int tipoAmbiente = conector.getTipoAmbiente();
        // This stays null when no branch below matches, which is how an unsupported type reaches
        // the error check after the chain.
        String descricaoEvento = null;
        
        // For example, "ciência da operação" is not a code, but it matches one of the descriptions
        // ignoring case, so it becomes "210210" with the description without accents.
        if (isSameEvent(tipoEvento, "210200", "Confirmacao da Operação", "Confirmacao da Operacao")) {
            tipoEvento = "210200";
            descricaoEvento = "Confirmacao da Operacao";
            // Any justification passed for these two events is thrown away, so it never reaches
            // the XML.
            justificativa = null;
        } else
        if (isSameEvent(tipoEvento, "210210", "Ciencia da Operação", "Ciencia da Operacao")) {
            tipoEvento = "210210";
            descricaoEvento = "Ciencia da Operacao";
            justificativa = null;
        } else
        if (isSameEvent(tipoEvento, "210220", "Desconhecimento da Operação", "Desconhecimento da Operacao")) {
            // The justification is optional here, but when one is given it must have at least 15
            // characters.
            tipoEvento = "210220";
            descricaoEvento = "Desconhecimento da Operacao";
            //justificativa pode ser informada
            if (!isNullOrEmpty(justificativa) && justificativa.length() < 15) 
                throw new L2Exception("A justificativa deve ter 15 caracteres no mínimo.");
        } else
        if (isSameEvent(tipoEvento, "210240", "Operação não Realizada", "Operacao nao Realizada")) {
            // This event rejects a missing justification as well as one shorter than 15
            // characters.
            tipoEvento = "210240";
            descricaoEvento = "Operacao nao Realizada";
            //justificativa obrigatória, com pelo menos 15 caracteres
            if (isNullOrEmpty(justificativa) || justificativa.length() < 15)
                throw new L2Exception("A justificativa deve ser informada com 15 caracteres no mínimo.");
        }
        if (isNullOrEmpty(descricaoEvento))
            throw new L2Exception(String.format("Tipo de evento não suportado: '%s'", tipoEvento));
        
        if (isNullOrEmpty(cpfCnpj))
            cpfCnpj = conector.getCPFCNPJ();

        
        //montar o xml e a assinatura
        String retorno = MakerProxy.l2sSEFAZXmlEventoGenerico(
            (tipoAmbiente == 1),
            tipoEvento,
            descricaoEvento, 
            null,
            idLote,
            cOrgao, 
            cpfCnpj, 
            chaveNFe, 
            dataEvento,
            nSeqEvento,
            null,
            justificativa,
            null,
            "1.00"
        );
        
        // The signature is applied over the infEvento element of the generated XML.
        return MakerProxy.l2sSEFAZAssinarXML(conector, retorno, "infEvento");
        
    }
    
    /**
     * Returns true on an exact match with the code. Otherwise it compares each description and the
     * event, both after StrUtils.removerAcentos, ignoring case.
     */
    private static boolean isSameEvent(String evento, String codigo, String... descricoes) {
        if (evento.equals(codigo)) {
            return true;
        }

        String eventoSemAcentos = StrUtils.removerAcentos(evento);

        for (String descricao : descricoes) {
            descricao = StrUtils.removerAcentos(descricao);
            //tentar compatibilizar com ou sem acentos
            if (descricao.equalsIgnoreCase(evento) || descricao.equalsIgnoreCase(evento) || descricao.equalsIgnoreCase(eventoSemAcentos)) {
                return true;
            }
        }
        
        return false;
       
    }
        
}
