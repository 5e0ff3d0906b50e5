/*
 * Writes one RPS's values into the XML held by the NFSeXMLBuilder that the lot passes in, so every
 * RPS of a lot fills the same shared builder. Each overridden setter converts or formats its
 * arguments and passes them to the private setValue. setValue puts "EmissaoNota/" in front of each
 * path through getTagPath and then calls the builder. The constructor already writes values, so
 * the builder has to be stored before any of those writes.
 */
package br.com.dorrenex.api.nfse.padrao.giap;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSGIAP extends RPS{
	
    private LoteRPSGIAP loteRPS;
    private NFSeXMLBuilder builder;

    public RPSGIAP(NFSeXMLBuilder builder_, LoteRPSGIAP loteRPS, int numero, String serie, int tipo, int index) {
        super(loteRPS);
        this.loteRPS = loteRPS;
        // builder is assigned before the setValue calls below, because setValue dereferences it
        // and would throw NullPointerException if it were still null.
        builder = builder_;
        setValue("@NumeroRps", numero);
        setValue("@Operacao", 5);
        setValue("@InscricaoMunicipal", loteRPS.getConector().getInscricaoMunicipal());
    }

    @Override
    public void setRPSSubstituido(int substitNumero, String substitSerie, int substitTipo) {
        // Overwrites the @NumeroRps written by the constructor, so after this call the XML carries
        // the replaced RPS number instead.
        setValue("@NumeroRps", substitNumero);
    }

    @Override
    public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeTributario, boolean optanteSimplesNacional, boolean incentivadorCultural, int status) {
        // Only the date part reaches the XML: two-digit day and month and a four-digit year,
        // separated by slashes. The time of day is dropped.
        setValue("DataCompetencia", DateUtils.format(dataEmissao, "dd/MM/yyyy"));
    }

    @Override
    public void setEnderecoPrestacao(String logradouroTipo, String logradouro, String logradouroNum,
            String complemento, String bairro, String cep, String cidadeNome, String cidadeUF, String pais) {
        setValue("NomCidadePrestacao", cidadeNome);
        setValue("NomUfPrestacao", cidadeUF);
    }

    @Override
    public void setAliquotas(double p_aliqISS, double p_aliqPIS, double p_aliqCOFINS, double p_aliqINSS, double p_aliqIRRF, double p_aliqCSLL) {
    }

    @Override
    public void setIdentificacaoTomador(String numero, String nome, String nomeFantasia, String inscrMunicipal, String inscrEstadual) {
        // Non-digits are stripped and the digit count picks the tag: 11 or fewer go to NumCpf,
        // more go to NumCnpj. A formatted CPF such as 123.456.789-09 leaves 11 digits and a CNPJ
        // leaves 14. An empty number ends up in NumCpf.
        String num = Util.keepOnlyNumbers(numero);
        setValue(num.length() <= 11 ? "DadosTomador/NumCpf" : "DadosTomador/NumCnpj", num);
        setValue("DadosTomador/RazaoSocial", nome);
        setValue("DadosTomador/InscMunicipalTomador", inscrMunicipal);
        setValue("DadosTomador/InscricaoEstadual", inscrEstadual);
    }

    @Override
    public void setEnderecoTomador(String tipoLogradouro, String logradouro, String logradouroNum,
            String complemento, String bairro, String cep, String cidadeNome, String cidadeUF, String codigoPais, String email, String contatoTel) {
        // Street type and street are joined with one space, so "Rua" and "Central" give "Rua
        // Central". A null or empty type leaves the street on its own. The element name Enderecor
        // is used as it stands.
        setValue("DadosTomador/Enderecor", ((StrUtils.isNullOrEmpty(tipoLogradouro) ? "" : tipoLogradouro + " ") + logradouro));
        setValue("DadosTomador/Numero", logradouroNum);
        setValue("DadosTomador/Complemento", complemento);
        setValue("DadosTomador/Bairro", bairro);
        setValue("DadosTomador/Cidade", cidadeNome);
        setValue("DadosTomador/Uf", cidadeUF);
        setValue("DadosTomador/Cep", cep);
        setValue("DadosTomador/Telefone", contatoTel);
        setValue("DadosTomador/Email", "");
    }

    /**
     * Every path written by this class goes through here, so "DadosTomador/Cep" becomes
     * "EmissaoNota/DadosTomador/Cep".
     */
    private String getTagPath(String tag) {
        return "EmissaoNota/" + tag;
    }

    @Override
    public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPIS, double valorCOFINS, double valorINSS, double valorIR, double valorCSLL,
            boolean issRetido, double valorIss, double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNfse, double valorDescIncond, double valorDescCond) {
        setValue("ValorNf", formatarMoeda(valorServicos));
        // Both discount kinds are summed into one value: 10.00 unconditional plus 5.50 conditional
        // gives 15.5, formatted with two decimals by BRUtils.formatarNumero.
        setValue("DescontosLegais", formatarMoeda(valorDescIncond + valorDescCond));
        setValue("ValorInss", formatarMoeda(valorINSS));
        setValue("ValorIrrf", formatarMoeda(valorIR));
        setValue("ValorCsll", formatarMoeda(valorCSLL));
        setValue("ValorPis", formatarMoeda(valorPIS));
        setValue("ValorCofins", formatarMoeda(valorCOFINS));
        setValue("IssPagoTomadorServico", issRetido?"S":"N");
        setValue("AbatimentoPadrao", "S");
        setValue("ObraIsenta", "N");
    }

    private String formatarMoeda(double valor) {
        return BRUtils.formatarNumero(valor, 2);
    }

    @Override
    public void setDadosServico(String listaServicoItem, String cnaeIncdicador, String codigoIssac, String descricaoServicos, int codigoMunicipio, int codigoMunicipioIncidencia) {
        setValue("DescricaoObservacao", descricaoServicos);
        setValue("NumeroCnaeAtividade", cnaeIncdicador);
        // Dots in the item code become commas, so "14.01" is written as "14,01". A null item
        // throws NullPointerException here.
        setValue("CnaeItemLista", listaServicoItem.replace(".", ","));
    }

    /**
     * This is the only path by which this class writes: the relative tag is prefixed and handed to
     * the shared builder with null as its third argument.
     */
    private void setValue(String tag, Object valor) {
        builder.setValue(getTagPath(tag), valor, null);
    }

    @Override
    protected Node getRPSElement() {
        return null;
    }

    @Override
    public br.com.dorrenex.api.nfse.LoteRPS getLote() {
        return loteRPS;
    }

}
