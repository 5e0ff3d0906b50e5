/*
 * Turns one RPS into a flat set of named fields for the SigissWeb 2.0 service. getXML reads the
 * tomador, address, value, rate and tax entries through the inherited getString, getDouble and
 * getBoolean lookups, and rewrites a few of them: the person type, the city name and the state
 * sigla. It then serializes the map with JsonUtils, so the result is JSON text rather than XML,
 * with keys in the order they were put. Every amount and rate passes through formatarMoeda.
 */
package br.com.dorrenex.api.nfse.padrao.sigissweb20;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.NFSeParametros;
import br.com.dorrenex.api.nfse.absmap.RPSAbsMap;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class RPSSigissWeb20 extends RPSAbsMap
{
    /**
     * Only forwards to RPSAbsMap; this class keeps no state of its own.
     */
    public RPSSigissWeb20(LoteRPS lote, int tipo, String serie, int numero){
        super(lote, tipo, serie, numero);
    }
    public String getXML() throws Exception{

        Map mapDados = new LinkedHashMap();

        mapDados.put("cnpj_cpf_prestador", getLote().getCNPJ());
        // Sent as a fixed "0" whatever the tomador data holds.
        mapDados.put("exterior_dest", "0");
        String cpfCnpjTomador = getString("setIdentificacaoTomador.cpfCnpj", "");

        mapDados.put("cnpj_cpf_destinatario",cpfCnpjTomador);
        // Counts digits only, so punctuation does not matter: "12.345.678/0001-90" has 14 digits
        // and gives "J", while "123.456.789-01" has 11 and gives "F". An empty document also gives
        // "F".
        mapDados.put("pessoa_destinatario" , cpfCnpjTomador.replaceAll("\\D", "").length() > 11 ? "J" : "F");
        mapDados.put("ie_destinatario" , getString("setIdentificacaoTomador.inscEstadual", ""));
        mapDados.put("im_destinatario" , getString("setIdentificacaoTomador.inscMunicipal", ""));
        mapDados.put("razao_social_destinatario" , getString("setIdentificacaoTomador.razaoSocial", ""));

        // The trim drops the joining space when the street type is missing, so "" plus "Rua X"
        // yields "Rua X" and not " Rua X".
        mapDados.put("endereco_destinatario" , (getString("setEnderecoTomador.tpLogradouro", "")+" "+getString("setEnderecoTomador.logradouro", "")).trim());
        mapDados.put("numero_ende_destinatario" , getString("setEnderecoTomador.numero", ""));
        mapDados.put("complemento_ende_destinatario" , getString("setEnderecoTomador.complemento", ""));
        mapDados.put("bairro_destinatario" , getString("setEnderecoTomador.bairro", ""));
        mapDados.put("cep_destinatario" , getString("setEnderecoTomador.cep", ""));

        // A value made only of digits is treated as a municipality code and swapped for its name.
        // A value with any other character, such as a city name, is sent unchanged.
        String cidade = getString("setEnderecoTomador.codigoMunicipio", "");
        if(!StrUtils.isNullOrEmpty(cidade)){
            String cid = StrUtils.somenteNumeros(cidade);
            if(cid != null && cid.equals(cidade)){
                try {
                    // If the code is too long for an int, or the lookup fails or returns empty,
                    // the exception is printed and the raw code is kept.
                    cid = Municipio.getNomeMunicipio(Integer.parseInt(cid));
                    if(!StrUtils.isNullOrEmpty(cid)){
                        cidade = cid;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        mapDados.put("cidade_destinatario" ,cidade);

        String siglaUF = getString("setEnderecoTomador.uf", "");
        if(!StrUtils.isNullOrEmpty(siglaUF)){
            String uf = StrUtils.somenteNumeros(siglaUF);
            // A numeric state code is turned into its sigla, while a value that is already letters
            // passes through. Unlike the city, an empty result here is not guarded.
            if(uf != null && uf.equals(siglaUF)){
                siglaUF = BRUtils.getUfSigla(siglaUF);
            }
        }

        mapDados.put("uf_destinatario" ,siglaUF);
        // Falls back to "Brasil" only when cPais is absent.
        mapDados.put("pais_destinatario" , getString("setEnderecoTomador.cPais", "Brasil"));
        mapDados.put("fone_destinatario" , getString("setEnderecoTomador.telefone", ""));
        mapDados.put("email_destinatario" , getString("setEnderecoTomador.eMail", ""));

        // valor_nf and valor_servico both come from valorServicos, so they are always equal.
        mapDados.put("valor_nf" , formatarMoeda(getDouble("setValoresTotais.valorServicos", null)));
        mapDados.put("deducao" , formatarMoeda(getDouble("setValoresTotais.valorDeducoes", null)));
        mapDados.put("valor_servico" , formatarMoeda(getDouble("setValoresTotais.valorServicos", null)));
        // Uses the current date at the moment of serialization, not any date stored in the RPS.
        mapDados.put("data_emissao" , DateUtils.format(new Date(), "dd/MM/yyyy"));
        mapDados.put("forma_de_pagamento" , getValorItemStr(NFSeParametros.FORMA_PAGAMENTO_DESCRICAO, ""));
        mapDados.put("descricao" , getString("setDadosServico.Discriminacao", ""));
        mapDados.put("id_codigo_servico" , getString("setDadosServico.ItemListaServico", ""));

        mapDados.put("cancelada" , "N");

        // A missing issRetido counts as false and is sent as "N".
        mapDados.put("iss_retido" , getBoolean("setValoresTotais.issRetido", false) ? "S" : "N");
        mapDados.put("aliq_iss" , formatarMoeda(getDouble("setAliquotas.AliquotaISS", null)));
        mapDados.put("valor_iss" , formatarMoeda(getDouble("setValoresTotais.valorISS", null)));

        // All five taxes (PIS, COFINS, CSLL, IRRF and INSS) share the same baseCalculo as their
        // base.
        mapDados.put("bc_pis" , formatarMoeda(getDouble("setValoresTotais.baseCalculo", null)));
        mapDados.put("aliq_pis" , formatarMoeda(getDouble("setAliquotas.AliquotaPIS", null)));
        mapDados.put("valor_pis" , formatarMoeda(getDouble("setValoresTotais.valorPis", null)));

        mapDados.put("bc_cofins" , formatarMoeda(getDouble("setValoresTotais.baseCalculo", null)));
        mapDados.put("aliq_cofins" , formatarMoeda(getDouble("setAliquotas.AliquotaCOFINS", null)));
        mapDados.put("valor_cofins" , formatarMoeda(getDouble("setValoresTotais.valorCofins", null)));

        mapDados.put("bc_csll" , formatarMoeda(getDouble("setValoresTotais.baseCalculo", null)));
        mapDados.put("aliq_csll" , formatarMoeda(getDouble("setAliquotas.AliquotaCSLL", null)));
        mapDados.put("valor_csll" , formatarMoeda(getDouble("setValoresTotais.valorCSLL", null)));

        mapDados.put("bc_irrf" , formatarMoeda(getDouble("setValoresTotais.baseCalculo", null)));
        mapDados.put("aliq_irrf" , formatarMoeda(getDouble("setAliquotas.AliquotaIR", null)));
        mapDados.put("valor_irrf" , formatarMoeda(getDouble("setValoresTotais.valorIR", null)));

        mapDados.put("bc_inss" , formatarMoeda(getDouble("setValoresTotais.baseCalculo", null)));
        mapDados.put("aliq_inss" , formatarMoeda(getDouble("setAliquotas.AliquotaINSS", null)));
        mapDados.put("valor_inss" , formatarMoeda(getDouble("setValoresTotais.valorINSS", null)));

        // The cast throws ClassCastException if the connector parameter is set to something other
        // than a String.
        mapDados.put("sistema_gerador" ,(String) getLote().getConector().getParam("SISTEMA_IDENTIFICACAO"));
        mapDados.put("serie_rps" ,getString("serie", ""));
        mapDados.put("rps" ,getString("numero", ""));

        return JsonUtils.toJson(mapDados);
    }

    /**
     * Formats both money and rates with two decimals through BRUtils.
     */
    private String formatarMoeda(Double value)
    {
        // Absent amounts are sent as "0,00" rather than blank, so the service always receives a
        // number.
        if(value == null)
            return "0,00";

        return br.com.dorrenex.api.utils.BRUtils.formatarNumero(value, 2);
    }
}
