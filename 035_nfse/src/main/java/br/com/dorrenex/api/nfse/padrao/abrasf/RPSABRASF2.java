/*
 * Builds one RPS entry of an ABRASF version 2 batch as a DOM subtree hung under the batch's RPS
 * list. The constructor creates the root, the InfDeclaracaoPrestacaoServico container and, for a
 * positive RPS number, the inner Rps with its identification. setDadosBasicos then creates the
 * Servico, Valores and Tomador elements and the ConstrucaoCivil anchor, which stay null until it
 * runs and which the other public setters write into. Protected hooks for element names, date
 * formats, number masks and empty adders let subclasses change names, formats and which optional
 * elements appear. getXML serializes only this RPS's subtree.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSABRASF2
        extends RPSABRASF {
    /**
     * Same object as the constructor's lote, cast once so the ABRASF-specific getters (CNPJ,
     * inscricao municipal, list element) are reachable; a lote of another class fails the cast.
     */
    LoteRPSABRASF loteRPS;
    /**
     * Inner Rps element holding DataEmissao, Status and the identification; null when the
     * constructor received rpsNumero of 0 or less.
     */
    Element rpsElement;
    /**
     * Container for every declaration field; the setters append here, so the order of calls sets
     * the order of children.
     */
    protected Element InfDeclaracaoPrestacaoServico;
    protected Element Servico;
    /**
     * Kept so setRPSSubstituido can pass it as the reference position for the RpsSubstituido
     * element.
     */
    Element Status;
    protected Element Valores;
    Element Tomador;
    /**
     * Root of this RPS's subtree, appended to the batch list in the constructor and the only node
     * getXML serializes.
     */
    Element rootRps;
    /**
     * Set by setDadosBasicos and later written as ExigibilidadeISS by setDadosServico; stays 0 if
     * setDadosServico runs first.
     */
    private int NaturezaOperacao;

    /**
     * Rate remembered by setAliquotas so setValoresTotais can write it again.
     */
    private double aliquotaIss;
    /**
     * Last child of the declaration when addDadosConstrucaoCivil ran, used as the reference node
     * when ConstrucaoCivil is inserted later.
     */
    private Element antesConstrucaoCivil;

    public RPSABRASF2(LoteRPS lote, int rpsNumero, String rpsSerie, int rpsTipo, int seqLote) {
        super(lote);
        // The cast runs after super(lote), so the base constructor sees the batch before this
        // field is set.
        loteRPS = (LoteRPSABRASF) lote;
        // Appending here makes the RPS part of the batch document as soon as it is constructed,
        // even before any setter runs.
        rootRps = Util.addXMLElement(getLoteRPS().getListaRPS(), getRpsElementName());
        InfDeclaracaoPrestacaoServico = createInfDeclaracaoPrestacaoServico(rootRps);
        // The Id depends only on seqLote, e.g. seqLote 3 gives "Declaracao_3"; rpsNumero, serie and
        // tipo do not change it.
        setInfDeclaracaoPrestacaoServicoId(InfDeclaracaoPrestacaoServico, "Declaracao_" + getIdValue(seqLote, rpsNumero, rpsSerie, rpsTipo));
        // With rpsNumero of 0 or less no Rps element is built, so rpsElement stays null and no
        // DataEmissao or Status is written later.
        if (rpsNumero > 0) {
            rpsElement = Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(lote.getListaRPS(), "Rps"));
            // When the municipality names an id attribute, the inner Rps gets it with the same
            // seqLote-based value as the declaration Id.
            String idAttribute = lote.getConector().getMunicipio().getIdAttribute();
            if (!idAttribute.equals("")) {
                rpsElement.setAttribute(idAttribute, getIdValue(seqLote, rpsNumero, rpsSerie, rpsTipo));
            }
            // The raiz argument is ignored by this class's override, which always writes under
            // rpsElement; the null reference is what insertXMLElement receives as its position.
            addIdentificacaoRPS(rpsElement, null, fixElementName(rpsElement, "IdentificacaoRps"), rpsNumero, rpsSerie, rpsTipo);
        }
    }

    /**
     * Hook for subclasses that need a different name for the per-RPS root element.
     */
    protected String getRpsElementName() {
        return "Rps";
    }

    protected Element createInfDeclaracaoPrestacaoServico(Element parent) {
        return Util.addXMLElement(parent, "InfDeclaracaoPrestacaoServico");
    }


    protected void setInfDeclaracaoPrestacaoServicoId(Element infDeclaracaoPrestacaoServico, String id) {
        infDeclaracaoPrestacaoServico.setAttribute("Id", id);
    }

    /**
     * Always true here; subclasses can override it.
     */
    protected boolean hasInfRpsElement() {
        return true;
    }

    @Override
    public LoteRPS getLote() {
        return loteRPS;
    }

    protected LoteRPSABRASF getLoteRPS() {
        return loteRPS;
    }

    /**
     * The batch list element, which is also the parent of rootRps.
     */
    protected Element getParentNode() {
        return loteRPS.getListaRPS();
    }

    @Override
    protected String getIdValue(int seqLote, int rpsId, String rpsSerie, int rpsTipo) {
        return String.valueOf(seqLote);
    }

    @Override
    protected String fixElementName(Element pai, String nome) {
        return nome;
    }

    /**
     * DataEmissao and Competencia are written as dates only; any other name passed through here
     * includes the time.
     */
    protected boolean getIncludeTime(Element parent, String nome) {
        if ("DataEmissao".equals(nome)) {
            return false;
        }
        if ("Competencia".equals(nome)) {
            return false;
        }
        return true;
    }

    protected boolean getIncludeTimeZone(Element parent, String nome) {
        return false;
    }

    protected String getDateTimeFormat(Element parent, String nome) {
        // For example DataEmissao gives yyyy-MM-dd, while an unlisted name gives
        // yyyy-MM-dd'T'HH:mm:ss; the time-zone hook is not consulted here.
        return getIncludeTime(parent, nome) ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
    }

    @Override
    public void setDadosBasicos(Date emissao, int naturezaOperacao, int regimeEspecialTributacao, boolean OptantePorSimples, boolean IncentivadorCultural, int status) {
        if (rpsElement != null) {
            Util.addXMLElement(rpsElement, fixElementName(rpsElement, "DataEmissao"), emissao, getDateTimeFormat(rpsElement, "DataEmissao"));
            NaturezaOperacao = naturezaOperacao;
            Status = Util.addXMLElement(rpsElement, fixElementName(rpsElement, "Status"), status);
        }

        // Competencia takes the emission date, formatted as a date only.
        Util.addXMLElement(InfDeclaracaoPrestacaoServico, "Competencia", emissao, getDateTimeFormat(InfDeclaracaoPrestacaoServico, "Competencia"));
        Servico = createTagServico(InfDeclaracaoPrestacaoServico);


        Valores = Util.addXMLElement(Servico, fixElementName(Servico, "Valores"));

        // Placeholder written empty now so that setValoresTotais, which sets it to 1 or 2, fills
        // it in this position.
        createIssRetido(Servico);

        // Empty placeholder filled by setDadosServico; it also marks where ResponsavelRetencao
        // goes.
        Util.addXMLElement(Servico, fixElementName(Servico, "ItemListaServico"), "");

        Element Prestador = Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "Prestador"));
        buildCpfCNPJ(Prestador, loteRPS.getCNPJ());
        buildInscricaoMunicipal(Prestador, loteRPS);

        Tomador = Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "Tomador"));

        addDadosIntermediario(InfDeclaracaoPrestacaoServico);

        addDadosConstrucaoCivil(InfDeclaracaoPrestacaoServico);

        // Zero or a negative value means no special regime, and the element is left out.
        if (regimeEspecialTributacao > 0) {
            Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "RegimeEspecialTributacao"), regimeEspecialTributacao);
        }
        addNaturezaOperacao(InfDeclaracaoPrestacaoServico, naturezaOperacao);

        addOptanteSimplesNacional(OptantePorSimples);
        // IncentivoFiscal uses 1 for true and 2 for false, like OptanteSimplesNacional.
        Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "IncentivoFiscal"), (IncentivadorCultural) ? 1 : 2);

        addPercentuaisTributos(InfDeclaracaoPrestacaoServico);
        // Assigned again outside the rpsElement check, so ExigibilidadeISS still gets the value
        // when no inner Rps exists.
        NaturezaOperacao = naturezaOperacao;
    }



    protected void addOptanteSimplesNacional(boolean OptantePorSimples) {
        Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "OptanteSimplesNacional"), (OptantePorSimples) ? 1 : 2);
    }

    /**
     * An empty or null registration leaves Prestador with only CpfCnpj.
     */
    protected void buildInscricaoMunicipal(Element prestador, LoteRPSABRASF lote) {
        if (StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) return;
        Util.addXMLElement(prestador, fixElementName(prestador, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
    }

    /**
     * Empty in this class, so no tax percentage elements are written unless a subclass overrides
     * it.
     */
    protected void addPercentuaisTributos(Element InfDeclaracaoPrestacaoServico) {
    }

    protected void addNaturezaOperacao(Element infDeclaracaoPrestacaoServico, int naturezaOperacao) {
    }

    protected void addDadosConstrucaoCivil(Element infDeclaracaoPrestacaoServico) {
        // ConstrucaoCivil goes here, after Tomador/Intermediario; setDadosConstrucaoCivil fills it later.
        antesConstrucaoCivil = (Element) infDeclaracaoPrestacaoServico.getLastChild();
    }

    @Override
    public void setDadosConstrucaoCivil(String codigoObra, String art) {
        Element cc = Util.insertXMLElement(InfDeclaracaoPrestacaoServico, antesConstrucaoCivil, "ConstrucaoCivil");
        if (codigoObra != null && !codigoObra.trim().equals(""))
            Util.addXMLElement(cc, fixElementName(cc, "CodigoObra"), codigoObra);
        Util.addXMLElement(cc, fixElementName(cc, "Art"), art);
    }

    protected void addDadosIntermediario(Element infDeclaracaoPrestacaoServico) {
    }

    protected void createIssRetido(Element servico) {
        Util.addXMLElement(servico, fixElementName(Servico, "IssRetido"), "");
    }

    /**
     * Subclasses can return a differently placed element; everything under Servico follows from
     * this return value.
     */
    protected Element createTagServico(Element inf) {
        return Util.addXMLElement(inf, fixElementName(inf, "Servico"));
    }

    @Override
    protected void buildCpfCNPJ(Element raiz, String cgc) {
        Element CpfCnpj = Util.addXMLElement(raiz, fixElementName(raiz, "CpfCnpj"));
        Util.addXMLElement(CpfCnpj, fixElementName(raiz, "Cnpj"), cgc);
    }

    @Override
    public void setRPSSubstituido(int numero, String serie, int tipo) {
        // A numero of 0 means no substituted RPS; any other value, negatives included, writes one.
        if (numero == 0) return;
        addIdentificacaoRPS(rpsElement, Status, fixElementName(rpsElement, fixElementName(rpsElement, "RpsSubstituido")), numero, serie, tipo);
    }

    @Override
    protected double getValorAliquota(double aliquota) {
        return aliquota;
    }

    @Override
    public void setValoresTotais(double valorServicos,
                                 double valorDeducoes,
                                 double pis, double cofins, double inss, double ir, double csll,
                                 boolean issRetido,
                                 double valorISS, double valorIssRetido,
                                 double outrasRetencoes,
                                 double baseCalculo,
                                 double valorLiquidoNfse,
                                 double descontoIncondicionado, double descontoCondicionado) {

        // These mandatory amounts are written even when zero, with the default mask.
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorServicos"), valorServicos, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorDeducoes"), valorDeducoes, getNumberMask());

        Util.setXMLElement(Valores, fixElementName(Valores, "ValorPis"), pis, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorCofins"), cofins, getNumberMask());
        // INSS, OutrasRetencoes and ValorIss go through the double overload of addValorOpcional,
        // so a zero amount leaves the element out.
        addValorOpcional(Valores, "ValorInss", inss);
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorIr"), ir, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorCsll"), csll, getNumberMask());
        addValorOpcional(Valores, "OutrasRetencoes", outrasRetencoes);

         addValorOpcional(Valores, "ValorIss", valorISS);

        // The rate written here is the field stored by setAliquotas, not a parameter;
        // if setAliquotas has not run yet the field is still 0.
        if(canAddAliquota(aliquotaIss)) {
            addAliquota(Valores, aliquotaIss);
        }

        // Each discount is formatted to text with its own field mask first, then set as a string.
        String outroFormato = Util.formatValue(descontoIncondicionado, getNumberMask("DescontoIncondicionado"));
        Util.setXMLElement(Valores, fixElementName(Valores, "DescontoIncondicionado"), outroFormato);

        outroFormato = Util.formatValue(descontoCondicionado, getNumberMask("DescontoCondicionado"));
        Util.setXMLElement(Valores, fixElementName(Valores, "DescontoCondicionado"), outroFormato);

        // Replaces the empty IssRetido placeholder with 1 when retained and 2 otherwise.
        Util.setXMLElement(Servico, fixElementName(Servico, "IssRetido"), issRetido ? "1" : "2");
        createResponsavelRetencao(Servico, issRetido);
    }

    protected void createResponsavelRetencao(Element servico, boolean issRetido) {
        // When ISS is retained, ResponsavelRetencao is set to 1 and positioned before
        // ItemListaServico; otherwise nothing is written.
        if (issRetido) {
            Util.setXMLElementBefore(servico, fixElementName(servico, "ResponsavelRetencao"), "1", new String[]{"ItemListaServico"});
        }
    }

    protected void addAliquota(Element valores, double aliquota) {
        // With mask 0.0### a rate of 5 becomes 5.0 and 2.75 stays 2.75.
        Util.setXMLElement(valores, fixElementName(valores, "Aliquota"), aliquota, getNumberMask("Aliquota"));
    }


    @Override
    public void setDadosServico(String atividade,
                                String cnae,
                                String codigoFiscal,
                                String descricaoAtividade,
                                int codigoMunicipio,
                                int codigoMunicipioIncidencia) {
        Integer codigoPais = null;
        if (9999999 == codigoMunicipio) {
            codigoPais = codigoMunicipioIncidencia;
            codigoMunicipioIncidencia = loteRPS.getConector().getMunicipio().getCodIBGE();
        }
        setDadosServico(atividade, cnae, codigoFiscal, descricaoAtividade, codigoMunicipio, codigoMunicipioIncidencia, codigoPais);

    }


    protected void setDadosServico(String atividade,
                                   String cnae,
                                   String codigoFiscal,
                                   String descricaoAtividade,
                                   int codigoMunicipio,
                                   int codigoMunicipioIncidencia, Integer codigoPais) {
        // Overwrites the empty ItemListaServico placeholder from setDadosBasicos, so its position
        // stays where the skeleton put it.
        Util.setXMLElement(Servico, fixElementName(Servico, "ItemListaServico"), atividade);

        if (cnae != null && !cnae.trim().equals("")) {
            Util.addXMLElement(Servico, fixElementName(Servico, "CodigoCnae"), cnae);
        }

        // codigoFiscal is trimmed without a null check, so it must not be null; blank skips the
        // element.
        if (!codigoFiscal.trim().equals("")) {
            Util.addXMLElement(Servico, fixElementName(Servico, "CodigoTributacaoMunicipio"), codigoFiscal);
        }

        // 2000 is passed as the length argument for the free-text description.
        Util.addXMLElement(Servico, fixElementName(Servico, "Discriminacao"), descricaoAtividade, 2000);
        Util.addXMLElement(Servico, fixElementName(Servico, "CodigoMunicipio"), codigoMunicipio);

        if ((codigoPais != null) && (codigoPais > 0)) {
            // Only a positive country code is written, and it is placed before any Cep element.
            Util.setXMLElementBefore(Servico, fixElementName(Servico, "CodigoPais"), "" + codigoPais, new String[]{"Cep"});
        }

        Util.addXMLElement(Servico, fixElementName(Servico, "ExigibilidadeISS"), NaturezaOperacao);
        addMunicipioIncidencia(codigoMunicipioIncidencia);
    }

    /**
     * A negative code skips the element, zero falls back to the batch municipality's IBGE code,
     * and a positive code is written as given.
     */
    protected void addMunicipioIncidencia(int municipioIncidencia) {
        if (municipioIncidencia < 0) return;
        if (municipioIncidencia == 0) {
            municipioIncidencia = loteRPS.getConector().getMunicipio().getCodIBGE();
        }
        Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), municipioIncidencia);
    }


    protected void addCodigoPaisPadrao(Element servico) {
        // 1058 is the code setEnderecoTomador substitutes for Brasil.
        Util.setXMLElementBefore(servico, fixElementName(servico, "CodigoPais"), "1058", new String[]{"Cep"});
    }

    @Override
    public void setIdentificacaoTomador(String cpfCNPJ, String nome, String email, String inscricaoMunicipal, String RGIE) {
        Element IdentificacaoTomador;
        // A document starting with NIF: is a foreign tax id: the prefix is stripped, up to 40
        // characters go to NifTomador, and no IdentificacaoTomador is built.
        if ((cpfCNPJ != null) && (cpfCNPJ.startsWith("NIF:"))) {
            addValorOpcional(Tomador, fixElementName(Tomador, "NifTomador"), cpfCNPJ.substring(4), 40, null);
        } else {
            IdentificacaoTomador = Util.addXMLElement(Tomador, fixElementName(Tomador, "IdentificacaoTomador"));
            cpfCNPJ = Util.keepOnlyNumbers(cpfCNPJ);
            // After keepOnlyNumbers, a result of exactly 14 characters is written as Cnpj; 1 to 13
            // go through concatLeft to 11 with 0 and are written as Cpf; an empty or longer result
            // writes no CpfCnpj.
            if ((!cpfCNPJ.equals("")) && (cpfCNPJ.length() <= 14)) {
                Element cpf = Util.addXMLElement(IdentificacaoTomador, fixElementName(Tomador, "CpfCnpj"));
                if (cpfCNPJ.length() == 14) {
                    Util.addXMLElement(cpf, fixElementName(Tomador, "Cnpj"), cpfCNPJ);
                } else {
                    cpfCNPJ = Util.concatLeft(cpfCNPJ, 11, "0");
                    Util.addXMLElement(cpf, fixElementName(Tomador, "Cpf"), cpfCNPJ);
                }
            }

            addValorOpcional(IdentificacaoTomador, "InscricaoMunicipal", inscricaoMunicipal);
            addValorOpcional(IdentificacaoTomador, "InscricaoEstadual", RGIE);
        }

        // The name is written only when non-empty, with 115 as the length argument.
        addValorOpcional(Tomador, fixElementName(Tomador, "RazaoSocial"), nome, 115, null);
    }

    @Override
    public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String municipio, String uf, String idPais, String email, String fone) {
        // Brasil in any letter case is mapped to 1058, so it takes the domestic path below.
        if ("Brasil".equalsIgnoreCase(idPais)) {
            idPais = "1058";
        }
        // A non-empty country other than 1058 joins the parts into one line for EnderecoExterior;
        // for example Rua, Central, 10 and SP give Rua Central, 10, SP. An empty logradouro with a
        // numero leaves the line starting with a comma.
        if ((!StrUtils.isNullOrEmpty(idPais)) && (!"1058".equals(idPais))) {
            StringBuilder endereco = new StringBuilder();

            //TIPO LOGRADOURO
            if (!StrUtils.isNullOrEmpty(tipoLogradouro)) {
                endereco.append(tipoLogradouro).append(" ");
            }
            //logradouro
            if (!StrUtils.isNullOrEmpty(logradouro)) {
                endereco.append(logradouro);
            }
            //número
            if (!StrUtils.isNullOrEmpty(numero)) {
                endereco.append(", ").append(numero);
            }
            //complemento
            if (!StrUtils.isNullOrEmpty(complemento)) {
                endereco.append(", ").append(complemento);
            }
            //bairro
            if (!StrUtils.isNullOrEmpty(bairro)) {
                endereco.append(", ").append(bairro);
            }
            //CEP
            if (!StrUtils.isNullOrEmpty(cep)) {
                endereco.append(", ").append(cep);
            }
            //municipio
            if (!StrUtils.isNullOrEmpty(municipio)) {
                endereco.append(", ").append(municipio);
            }
            //UF
            if (!StrUtils.isNullOrEmpty(uf)) {
                endereco.append(", ").append(uf);
            }

            Element EnderecoExterior = Util.addXMLElement(Tomador, fixElementName(Tomador, "EnderecoExterior"));
            Util.setXMLElement(EnderecoExterior, fixElementName(EnderecoExterior, "CodigoPais"), idPais);
            // The joined foreign address is set with 255 as the length argument.
            Util.setXMLElement(EnderecoExterior, fixElementName(EnderecoExterior, "EnderecoCompletoExterior"), endereco.toString(), 255);

        } else {
            // tipoLogradouro, numero, bairro and uf are called on directly in this branch, so none
            // may be null here.
            if (!tipoLogradouro.equals("")) {
                logradouro = tipoLogradouro + " " + logradouro;
            }
            // An existing Endereco is reused, so a second call updates the same element instead of
            // adding another.
            Element Endereco = (Element) Util.getChildElement(Tomador, fixElementName(Tomador, "Endereco"));
            if (Endereco == null) Endereco = Util.addXMLElement(Tomador, fixElementName(Tomador, "Endereco"));
            if (!logradouro.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Endereco"), logradouro, 125);
            }
            if (!numero.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Numero"), numero, 10);
            }

            // Complemento, when present, is positioned before Bairro or CodigoMunicipio so it
            // keeps schema order even when written late.
            addValorOpcional(Endereco, "Complemento", complemento, 60, new String[]{"Bairro", "CodigoMunicipio"});

            if (!bairro.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Bairro"), bairro, 60);
            }

            if (!(StrUtils.isNullOrEmpty(municipio) || "0".equals(municipio))) {
                String municipioNumeros = StrUtils.somenteNumeros(municipio);
                // A municipality that is not only digits is treated as a name and looked up by
                // name and UF; for example Campinas with SP is replaced by its code if found,
                // otherwise the name is kept, while an all-digit value is written as it is.
                if (municipioNumeros != null && !municipioNumeros.equals(municipio)) {
                    String codIBGE = Municipio.getCodIBGE(municipio, uf);
                    if (codIBGE != null) {
                        municipio = codIBGE;
                    }
                }
                Util.setXMLElement(Endereco, fixElementName(Endereco, "CodigoMunicipio"), municipio);
            }
            if (!uf.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Uf"), uf);
            }
            // The country, when non-empty, is placed before Cep; a null or empty idPais writes
            // nothing.
            addValorOpcional(Endereco, fixElementName(Endereco, "CodigoPais"), idPais, Integer.MAX_VALUE, new String[]{"Cep"});
            addValorOpcional(Endereco, fixElementName(Endereco, "Cep"), cep);
        }
        fone = Util.keepOnlyNumbers(fone);
        // email must not be null here; an empty email and a phone with no digits skip Contato
        // entirely.
        if ((!email.equals("")) || (!fone.equals(""))) {
            // Contato is reused if present, so repeated calls update one element.
            Element Contato = (Element) Util.getChildElement(Tomador, fixElementName(Tomador, "Contato"));
            if (Contato == null) {
                Contato = Util.addXMLElement(Tomador, fixElementName(Tomador, "Contato"));
            }
            if (!fone.equals("")) {
                // The digits-only phone is set with 11 as the length argument.
                Util.setXMLElement(Contato, fixElementName(Contato, "Telefone"), fone, 11);
            }
            addValorOpcional(Contato, fixElementName(Contato, "Email"), email, 80, null);
        }
    }

    @Override
    protected void addIdentificacaoRPS(Element raiz, Element referencia, String nomeElemento, int numero, String serie, int tipo) {
        // Always inserts under rpsElement whatever raiz is, so it needs the inner Rps to exist.
        Element IdentificacaoRPS = Util.insertXMLElement(rpsElement, referencia, nomeElemento);
        // Numero uses mask 0, so it has no decimals.
        Util.addXMLElement(IdentificacaoRPS, fixElementName(IdentificacaoRPS, "Numero"), numero, getNumberMask("Numero"));
        Util.addXMLElement(IdentificacaoRPS, fixElementName(IdentificacaoRPS, "Serie"), serie);
        Util.addXMLElement(IdentificacaoRPS, fixElementName(IdentificacaoRPS, "Tipo"), tipo);
    }

    @Override
    public String getXML()
            throws Exception {
        // Serializes only rootRps without an XML declaration and with indentation; with US-ASCII
        // output, characters outside ASCII are emitted as character references.
        TransformerFactory transFactory = TransformerFactory.newInstance();
        Transformer transFormer = transFactory.newTransformer();
        transFormer.setOutputProperty("omit-xml-declaration", "yes");
        transFormer.setOutputProperty("encoding", "US-ASCII");
        transFormer.setOutputProperty("indent", "yes");
        StringWriter buffer = new StringWriter();
        StreamResult xmlTransformada = new StreamResult(buffer);
        transFormer.transform(new DOMSource(rootRps), xmlTransformada);

        return buffer.toString();
    }

    @Override
    protected Node getRPSElement() {
        return rpsElement;
    }



    @Override
    public void setAliquotas(double iss, double aliquotaPis, double aliquotaCofins, double aliquotaInss, double aliquotaIr, double aliquotaCsll) {
        aliquotaIss = iss;
        Element elAliquota = (Element) Util.getChildElement(Valores, fixElementName(Valores, "Aliquota"));
        // An existing Aliquota is overwritten in place; otherwise an empty one is first added with
        // the discount elements named as references, then filled.
        if (elAliquota != null) {
            if (canAddAliquota(aliquotaIss)) {
                addAliquota(Valores, aliquotaIss);
            }
        } else {
            if (canAddAliquota(aliquotaIss)) {
                Util.addXMLElement(Valores, fixElementName(Valores, "Aliquota"), new String[]{"DescontoIncondicionado", "DescontoCondicionado"});
                addAliquota(Valores, aliquotaIss);
            }
        }
    }

    @Override
    public void setInformacoesComplementares(String informacoesComplementares) {
        // Null or empty text leaves the element out.
        if (!StrUtils.isNullOrEmpty(informacoesComplementares))
            Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "InformacoesComplementares"), informacoesComplementares);
    }

    /**
     * Always true here; a subclass can return false to keep Aliquota out of both setAliquotas and
     * setValoresTotais.
     */
    protected boolean canAddAliquota(double aliquotaIss) {
        return true;
    }

    @Override
    protected String getNumberMask(String campo) {
        // With pattern 0.0### a rate of 5 is written as 5.0 and 2.75 as 2.75; the RPS number uses
        // 0; other values, the discounts among them, keep their cents (12.4 stays 12.4).
        if ("Aliquota".equals(campo)) return "0.0###";
        if ("Numero".equals(campo)) return "0";
        return getNumberMask();
    }

    protected void addValorOpcional(Element root, String path, String valor, int maxlen, String[] tagsReferencia) {
        // Null or empty values write nothing; with reference tags the element goes before the
        // first of them present, otherwise it is set directly.
        if (StrUtils.isNullOrEmpty(valor)) return;
        if (tagsReferencia != null) {
            Util.setXMLElementBefore(root, path, valor, maxlen, tagsReferencia);
        } else {
            Util.setXMLElement(root, path, valor, maxlen);
        }
    }

    protected void addValorOpcional(Element root, String path, String valor) {
        // Integer.MAX_VALUE as the length argument effectively sets no limit.
        addValorOpcional(root, path, valor, Integer.MAX_VALUE, null);
    }

    protected void addValorOpcional(Element root, String path, double valor) {
        // A zero amount, including negative zero, writes nothing; any other value uses the default
        // number mask.
        if (valor == 0) return;
        Util.setXMLElement(root, path, valor, getNumberMask());
    }
}
