/*
 * Builds RPS records for the ELv2 layout on top of the ABRASF 2 RPS builder, changing only a few
 * points of how the parent writes XML. It renames the Tomador element and leaves out CodigoPais
 * and the tomador's state registration. Dates are written without a time, and only positive tax
 * rates are written. ResponsavelRetencao is added only when ISS is retained.
 */
package br.com.dorrenex.api.nfse.padrao.elv2;

import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.RPSABRASF2;

import org.w3c.dom.Element;

public class RPSELv2 extends RPSABRASF2
{
    public RPSELv2(final LoteRPSELv2 lote, final int numero, final String serie, final int tipo, int subtipo)
    {
        super(lote, numero, serie, tipo, subtipo);
    }

    @Override
    public void setDadosServico(final String codigoServico, final String descricaoServico, final String cnae, final String discriminacao, int municipioPrestacao, int nivelTributacao)
    {
        // A provision municipality of zero or less falls back to the IBGE code of the connector's
        // municipality before the parent stores the service data.
        if (municipioPrestacao <= 0)
            municipioPrestacao = getLote().getConector().getMunicipio().getCodIBGE();
        super.setDadosServico(codigoServico, descricaoServico, cnae, discriminacao, municipioPrestacao, nivelTributacao);
    }

    @Override
    protected String fixElementName(final Element parent, String name)
    {
        // Only Tomador is renamed, to TomadorServico; every other name goes through the parent's
        // mapping.
        if (name.equals("Tomador"))
            return "TomadorServico";
        return super.fixElementName(parent, name);
    }

    @Override
    protected void addCodigoPaisPadrao(final Element element)
    {
        // nao faz nada!
    }

    @Override
    protected void addValorOpcional(final Element element, final String tag, final String fullTag, final int tamanho, final String[] valores)
    {
        // CodigoPais is dropped here as well as in addCodigoPaisPadrao, so no country code is
        // written by either path.
        if ("CodigoPais".equals(tag))
            return;
        super.addValorOpcional(element, tag, fullTag, tamanho, valores);
    }

    @Override
    protected double getValorAliquota(final double valorAliquota)
    {
        // Returns the rate exactly as the caller gave it, with no conversion.
        return valorAliquota;
    }

    @Override
    public void setIdentificacaoTomador(final String cpfCnpj, final String nomeRazaoSocial, final String inscricaoMunicipal, final String descricaoTipoIM, final String inscricaoEstadual)
    {
        // The state registration is replaced with null, so whatever the caller passes is ignored.
        super.setIdentificacaoTomador(cpfCnpj, nomeRazaoSocial, inscricaoMunicipal, descricaoTipoIM, null);
    }

    @Override
    public void setDadosTomador(final String documento, final String razaoSocial, final String inscricaoMunicipal, final String descricaoImMunicipal, final String inscricaoEstadual, final String endereco, final String numero, final String complemento, final String bairro, final String uf, final String municipio, final String descricaoPais, final String codPais, final String email, final String cep, final String telefone)
    {
        // As with setIdentificacaoTomador, inscricaoEstadual is swapped for null and every other
        // field is passed through unchanged.
        super.setDadosTomador(documento, razaoSocial, inscricaoMunicipal, descricaoImMunicipal, null, endereco, numero, complemento, bairro, uf, municipio, descricaoPais, codPais, email, cep, telefone);
    }

    @Override
    protected boolean getIncludeTime(final Element parent, final String name)
    {
        // DataEmissao and Competencia are written as dates only; every other date element gets a
        // time.
        if ("DataEmissao".equals(name))
            return false;
        if ("Competencia".equals(name))
            return false;
        return true;
    }

    @Override
    protected boolean canAddAliquota(final double aliquota)
    {
        // A rate of zero or less is not written.
        return aliquota > 0;
    }

    @Override
    protected void createResponsavelRetencao(final Element rpsElement, final boolean issRetido)
    {
        // Writes ResponsavelRetencao with the value "1", placed before ItemListaServico, and only
        // when ISS is retained. The name still goes through fixElementName.
        if (issRetido)
            Util.setXMLElementBefore(rpsElement, fixElementName(rpsElement, "ResponsavelRetencao"), "1", new String[]
        {
            "ItemListaServico"
        });

    }

}
