/*
 * Writes one RPS of an Equiplano lote directly into the lote's shared NFSeXMLBuilder. Every field
 * goes to an XPath under lote/listaRps/rps[sequencia], where sequencia is the 1-based position the
 * lote assigned. The constructor writes default values, and the setters overwrite them in whatever
 * order they are called. A few calls write lote-level values, so the last RPS to call them decides
 * the value for the whole lote.
 */
package br.com.dorrenex.api.nfse.padrao.equiplano;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSEquiplano extends RPS
{
    private NFSeXMLBuilder builder;
    /**
     * The 1-based position of this RPS in listaRps, used as the XPath index.
     */
    private int sequencia;

    public RPSEquiplano(final NFSeXMLBuilder builder, final LoteRPSEquiplano lote, final int numero, final String serie, final int tipo, final int sequencia)
    {
        super(lote);
        this.sequencia = sequencia;
        this.builder = builder;
        final MunicipioEquiplano municipio = (MunicipioEquiplano) lote.getConector().getMunicipio();

        // Defaults written here create the elements. Later setters overwrite them; for example,
        // isIssRetido starts as "1" and is reset by setValoresTotais.
        setValue("nrRps", numero);
        setValue("nrEmissorRps", serie);
        setValue("dtEmissaoRps", "");
        setValue("stRps", "1");
        setValue("tpTributacao", "1");
        setValue("isIssRetido", "1");
        setValue("tomador/documento/nrDocumento", "");
        setValue("tomador/documento/tpDocumento", "");
    }

    @Override
    public void setDadosBasicos(final Date dataEmissao, final int naturezaOperacao, final int statusTributacao, final boolean optanteSimples, final boolean incentivadorCultural, final int status)
    {
        setValue("dtEmissaoRps", dataEmissao);
        // A tax status of zero or less falls back to 1.
        setValue("tpTributacao", statusTributacao > 0 ? statusTributacao : 1);
        // Written at lote level on the shared builder, so the last RPS to call this decides it:
        // "1" for Simples Nacional optants, "2" otherwise.
        builder.setValue("lote/prestador/isOptanteSimplesNacional", optanteSimples ? "1" : "2", null);
    }

    @Override
    public void setIdentificacaoTomador(final String cpfCnpj, final String razaoSocial, final String inscricaoMunicipal, final String descricaoIM, final String inscricaoEstadual)
    {
        final String s = Util.keepOnlyNumbers(cpfCnpj);

        setValue("tomador/documento/nrDocumento", s);
        // The document type is chosen by digit count: 11 or fewer digits gives "1" and more gives
        // "2". For example, "12.345.678/0001-90" has 14 digits and gives "2".
        setValue("tomador/documento/tpDocumento", s.length() <= 11 ? "1" : "2"); // 1-CPF, 2-CNPJ
        setValue("tomador/nrInscricaoEstadual", inscricaoEstadual);
        setValue("tomador/nrInscricaoMunicipal", inscricaoMunicipal);
        setValue("tomador/nmTomador", razaoSocial);
    }

    @Override
    public void setEnderecoTomador(final String tipoLogradouro, final String endereco, final String numero, final String complemento, final String bairro, final String cep, final String municipio, final String uf, final String pais, final String email, final String telefone)
    {
        // The e-mail is written only when it is non-empty. nmPais is always "Brasil" whatever pais
        // holds, and the IBGE code is looked up from the municipality name and UF.
        if (!StrUtils.isNullOrEmpty(email))
            setValue("tomador/dsEmail", email);
        setValue("tomador/dsEndereco", endereco);
        setValue("tomador/nrEndereco", numero);
        setValue("tomador/dsComplemento", complemento);
        setValue("tomador/nmBairro", bairro);
        setValue("tomador/nrCidadeIbge", Municipio.getCodIBGE(municipio, uf));
        setValue("tomador/nmUf", uf);
        setValue("tomador/nmPais", "Brasil");
        setValue("tomador/nrCep", cep);
        setValue("tomador/nrTelefone", telefone);
    }

    @Override
    public void setValoresTotais(final double valorServicos, final double valorDeducoes, final double valorPIS, final double valorCOFINS, final double valorINSS, final double valorIR, final double valorCSLL, final boolean issRetido, final double valorISS, final double valorISSRetido, final double outrasRetencoes, final double baseCalculo, final double valorLiquido, final double descontoIncondicionado, final double descontoCondicionado)
    {
        setValue("listaServicos/servico/vlServico", valorServicos);
        // The rate is derived as ISS plus retained ISS over services minus deductions. For
        // example, (45 + 0) / (1000 − 100) = 0.05. When services equal deductions, the double
        // division gives Infinity or NaN.
        setValue("listaServicos/servico/vlAliquota", (valorISS + valorISSRetido) / (valorServicos - valorDeducoes));
        if (valorDeducoes > 0)
        {
            setValue("listaServicos/servico/deducao/vlDeducao", valorDeducoes);
            setValue("listaServicos/servico/deducao/dsJustificativaDeducao", "Desconto / Abatimento");
        }

        setValue("vlTotalRps", valorServicos);
        setValue("vlLiquidoRps", valorLiquido);
        setValue("listaServicos/servico/vlBaseCalculo", baseCalculo);
        setValue("listaServicos/servico/vlIssServico", valorISS);
        // The deduction is written a second time. This run leaves dsJustificativaDeducao empty, so
        // the final justification is empty.
        if (valorDeducoes > 0)
        {
            setValue("listaServicos/servico/deducao/vlDeducao", valorDeducoes);
            setValue("listaServicos/servico/deducao/dsJustificativaDeducao", "");
        }
        // retencoes/vlIss is written only for a positive retained amount. isIssRetido becomes "1"
        // in that case and "2" otherwise.
        if (valorISSRetido > 0)
            setValue("retencoes/vlIss", valorISSRetido);
        setValue("isIssRetido", valorISSRetido > 0 ? "1" : "2");
    }

    @Override
    public void setDadosServico(final String codigoServico, final String codigoCnae, final String codigoTributacaoMunicipio, final String discriminacao, final int codigoMunicipio, final int codigoMunicipioIncidencia)
    {
        // The service code is split at its last dot, so "14.01" gives item "14" and subitem "01".
        // Without a dot, or with a dot as the first character, neither item nor subitem is
        // written. The other codes passed in are not used.
        final int ix = codigoServico.lastIndexOf(".");
        if (ix > 0)
        {
            final String servicoItem = codigoServico.substring(0, ix);
            final String servicoSubItem = codigoServico.substring(ix + 1);

            setValue("listaServicos/servico/nrServicoItem", servicoItem);
            setValue("listaServicos/servico/nrServicoSubItem", servicoSubItem);
        }

        setValue("listaServicos/servico/dsDiscriminacaoServico", discriminacao);
    }

    @Override
    protected Node getRPSElement()
    {
        // Returns null.
        return null;
    }

    @Override
    public void setAliquotas(final double iss, final double pis, final double cofins, final double inss, final double ir, final double csll)
    {
        // Writes to the same vlAliquota path as setValoresTotais, so whichever of the two runs
        // last decides the value.
        setValue("listaServicos/servico/vlAliquota", iss);
    }

    @Override
    public void setRPSSubstituido(final int numero, final String serie, final int tipo)
    {
    }

    private String getTagPath(final String tag)
    {
        // Builds the path for one RPS field; for example, sequencia 2 and tag nrRps give
        // lote/listaRps/rps[2]/nrRps.
        return "lote/listaRps/rps[" + sequencia + "]/" + tag;
    }

    private void setValue(final String nome, final Object valor)
    {
        builder.setValue(getTagPath(nome), valor, null);
    }

    @Override
    public void setEnderecoPrestacao(final String tipoLogradouro, final String logradouro, final String numero, final String complemento, final String bairro, final String cep, final String codigoMunicipio, final String uf, final String codigoPais)
    {
        // nao implementado

    }
}
