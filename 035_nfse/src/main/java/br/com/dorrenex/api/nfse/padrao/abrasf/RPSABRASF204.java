/*
 * Builds one RPS as a DOM subtree under the lot's ListaRPS and serializes that subtree to text.
 * The constructor creates Rps, its InfDeclaracaoPrestacaoServico child and an optional
 * IdentificacaoRps. setDadosBasicos must run next, because it creates the Servico, Valores, Status
 * and Tomador elements that every later setter writes into. It also adds empty IssRetido and
 * ItemListaServico placeholders, which setValoresTotais and setDadosServico later fill in place so
 * the layout order holds. The ISS rate is shared state: setAliquotas stores it and writes
 * Aliquota, and setValoresTotais writes it again.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Several parent hooks are fixed values or empty bodies here: element names pass through
 * unchanged, dates always carry a time, and the tax-percentage, operation-nature, construction and
 * intermediary sections add nothing.
 */
public class RPSABRASF204 extends RPSABRASF2 {

    /**
     * Field initializers run after the superclass constructor returns, so this element and
     * InfDeclaracaoPrestacaoServico are still null while that constructor runs. Once set, Rps is
     * added under the lot's ListaRPS with the name from getRpsElementName.
     */
    Element rpsElement = Util.addXMLElement(getLoteRPS().getListaRPS(), getRpsElementName());
    /**
     * Holds the declaration body: Servico, Prestador, Tomador and the flags from setDadosBasicos
     * go inside it, while DataEmissao, NaturezaOperacao and Status go directly under Rps.
     */
    Element InfDeclaracaoPrestacaoServico = createInfDeclaracaoPrestacaoServico(rpsElement);

    /**
     * Servico, Status, Valores and Tomador stay null until setDadosBasicos creates them, so the
     * value, service, taker, substitution and IBSCBS setters need that call first.
     */
    protected Element Servico;
    Element Status;
    protected Element Valores;
    Element Tomador;
    /**
     * ISS rate kept from setAliquotas and reused by setValoresTotais; it is 0.0 until set.
     */
    private double aliquotaIss;

    public RPSABRASF204(LoteRPS lote, int numero, String serie, int tipo, int sequencia) {
        super(lote, numero, serie, tipo, sequencia);

        // getIdValue here ignores numero, serie and tipo, so sequencia 3 yields the Id
        // Declaracao_3.
        setInfDeclaracaoPrestacaoServicoId(InfDeclaracaoPrestacaoServico, "Declaracao_" + getIdValue(sequencia, numero, serie, tipo));

        // With numero 0 or negative no IdentificacaoRps is written.
        if (numero > 0) {
            // The identification goes under Rps, not under InfDeclaracaoPrestacaoServico, and a
            // null reference node is passed for its position.
            addIdentificacaoRPS(rpsElement, null, fixElementName(rpsElement, "IdentificacaoRps"), numero, serie, tipo);
        }
    }

    @Override
    protected String getRpsElementName() {
        return "Rps";
    }

    @Override
    protected Element createInfDeclaracaoPrestacaoServico(Element parent) {
        return Util.addXMLElement(parent, "InfDeclaracaoPrestacaoServico");
    }

    @Override
    protected void setInfDeclaracaoPrestacaoServicoId(Element infDeclaracaoPrestacaoServico, String id) {
        infDeclaracaoPrestacaoServico.setAttribute("Id", id);
    }

    @Override
    protected boolean hasInfRpsElement() {
        return true;
    }

    @Override
    protected String getIdValue(int sequencia, int numero, String serie, int tipo) {
        return String.valueOf(sequencia);
    }

    @Override
    protected String fixElementName(Element parent, String tag) {
        return tag;
    }

    /**
     * Both branches return true, so every date written through getDateTimeFormat carries a time
     * part.
     */
    @Override
    protected boolean getIncludeTime(Element parent, String tag) {
        if ("DataEmissao".equals(tag)) {
            return true;
        }

        return true;
    }

    @Override
    protected boolean getIncludeTimeZone(Element parent, String tag) {
        return false;
    }

    /**
     * Since getIncludeTime is always true here, this always returns the date-time pattern without
     * a zone.
     */
    @Override
    protected String getDateTimeFormat(Element parent, String tag) {
        return getIncludeTime(parent, tag) ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
    }

    /**
     * Must be the first setter after construction. It builds the fixed skeleton in layout order,
     * and later calls either fill existing children or insert relative to them.
     */
    @Override
    public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao, boolean optanteSimplesNacional, boolean incentivadorCultural, int status) {
        // DataEmissao, NaturezaOperacao and Status are written under Rps itself. Status is kept so
        // that setRPSSubstituido can position RpsSubstituido relative to it.
        Util.addXMLElement(rpsElement, fixElementName(rpsElement, "DataEmissao"), dataEmissao, getDateTimeFormat(rpsElement, "DataEmissao"));
        Util.addXMLElement(rpsElement, fixElementName(rpsElement, "NaturezaOperacao"), naturezaOperacao);
        Status = Util.addXMLElement(rpsElement, fixElementName(rpsElement, "Status"), status);

        //<Servico>
        Servico = createTagServico(InfDeclaracaoPrestacaoServico);
        Valores = Util.addXMLElement(Servico, fixElementName(Servico, "Valores"));
        // The empty IssRetido and ItemListaServico placeholders fix their place inside Servico.
        // setValoresTotais later sets IssRetido to 1 or 2, setDadosServico sets ItemListaServico,
        // and ResponsavelRetencao is placed before ItemListaServico.
        createIssRetido(Servico);
        Util.addXMLElement(Servico, fixElementName(Servico, "ItemListaServico"), "");
        //</Servico>

        //<Prestador>
        Element Prestador = Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "Prestador"));
        // The lot's CNPJ is always written as Cnpj inside CpfCnpj; InscricaoMunicipal follows only
        // when the lot has a non-empty one.
        buildCpfCNPJ(Prestador, loteRPS.getCNPJ());

        //building Prestador.IM
        buildInscricaoMunicipal(Prestador, loteRPS);
        //</Prestador>

        //<TOMADOR>
        Tomador = Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "Tomador"));
        //</TOMADOR>

        addDadosIntermediario(InfDeclaracaoPrestacaoServico);

        // The intermediary, construction, operation-nature and tax-percentage hooks have empty
        // bodies in this class, so these calls add nothing here.
        addDadosConstrucaoCivil(InfDeclaracaoPrestacaoServico);

        // Zero or negative means no special regime, and the element is omitted.
        if (regimeEspecialTributacao > 0) {
            Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "RegimeEspecialTributacao"), regimeEspecialTributacao);
        }

        addNaturezaOperacao(InfDeclaracaoPrestacaoServico, naturezaOperacao);

        addOptanteSimplesNacional(optanteSimplesNacional);

        // Maps the boolean to the layout's codes: true gives 1 and false gives 2.
        Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "IncentivoFiscal"), ((incentivadorCultural) ? 1 : 2));

        addPercentuaisTributos(InfDeclaracaoPrestacaoServico);
    }

    @Override
    protected void addOptanteSimplesNacional(boolean value) {
        Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "OptanteSimplesNacional"), value);
    }

    @Override
    protected void buildInscricaoMunicipal(Element prestador, LoteRPSABRASF lote) {
        if (!StrUtils.isNullOrEmpty(lote.getInscricaoMunicipal())) {
            Util.addXMLElement(prestador, fixElementName(prestador, "InscricaoMunicipal"), lote.getInscricaoMunicipal());
        }
    }

    @Override
    protected void addPercentuaisTributos(Element InfDeclaracaoPrestacaoServico) {
    }

    @Override
    protected void addNaturezaOperacao(Element InfDeclaracaoPrestacaoServico, int naturezaOperacao) {
    }

    @Override
    protected void addDadosConstrucaoCivil(Element InfDeclaracaoPrestacaoServico) {
    }

    @Override
    protected void addDadosIntermediario(Element InfDeclaracaoPrestacaoServico) {
    }

    /**
     * Servico is passed to the name lookup and is already assigned when setDadosBasicos calls
     * this; fixElementName ignores its parent here in any case.
     */
    @Override
    protected void createIssRetido(Element parent) {
        Util.addXMLElement(parent, fixElementName(Servico, "IssRetido"), "");
    }

    @Override
    protected Element createTagServico(Element parent) {
        return Util.addXMLElement(parent, fixElementName(parent, "Servico"));
    }

    @Override
    protected void buildCpfCNPJ(Element parent, String cnpj) {
        // Produces CpfCnpj with a single Cnpj child holding the given value, with no check on its
        // length.
        Util.addXMLElement(Util.addXMLElement(parent, fixElementName(parent, "CpfCnpj")), fixElementName(parent, "Cnpj"), cnpj);
    }

    /**
     * Only nroRPS 0 is skipped, so a negative number still produces an RpsSubstituido block.
     * Status must already exist, so setDadosBasicos has to run first.
     */
    @Override
    public void setRPSSubstituido(int nroRPS, String serieRPS, int tipoRPS) {
        if (nroRPS == 0) {
            return;
        }

        // Both nested fixElementName calls return the name unchanged, which gives RpsSubstituido.
        addIdentificacaoRPS(rpsElement, Status, fixElementName(rpsElement, fixElementName(rpsElement, "RpsSubstituido")), nroRPS, serieRPS, tipoRPS);
    }

    @Override
    protected double getValorAliquota(double aliquota) {
        return aliquota;
    }

    /**
     * Requires setDadosBasicos for Valores and Servico. Deductions, PIS, COFINS, IR and CSLL are
     * always written, even when zero. INSS, other retentions and ISS go through addValorOpcional
     * and are dropped when they are exactly 0.
     */
    @Override
    public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPIS, double valorCOFINS, double valorINSS, double valorIR, double valorCSLL, boolean issRetido, double valorISS, double valorISSRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNFSe, double descontoIncondicionado, double descontoCondicionado) {
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorServicos"), valorServicos, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorDeducoes"), valorDeducoes, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorPis"), valorPIS, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorCofins"), valorCOFINS, getNumberMask());
        addValorOpcional(Valores, "ValorInss", valorINSS);
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorIr"), valorIR, getNumberMask());
        Util.setXMLElement(Valores, fixElementName(Valores, "ValorCsll"), valorCSLL, getNumberMask());
        addValorOpcional(Valores, "OutrasRetencoes", outrasRetencoes);
        addValorOpcional(Valores, "ValorIss", valorISS);

        // Writes the rate stored by setAliquotas, not an argument. Until setAliquotas
        // runs it is 0.0, and canAddAliquota always returns true here, so Aliquota is always
        // written.
        if (canAddAliquota(aliquotaIss)) {
            addAliquota(Valores, aliquotaIss);
        }

        // Both discounts take the mask "0" from getNumberMask instead of the general mask used for
        // the other values.
        String descontoFormatado = Util.formatValue(descontoIncondicionado, getNumberMask("DescontoIncondicionado"));
        Util.setXMLElement(Valores, fixElementName(Valores, "DescontoIncondicionado"), descontoFormatado);
        descontoFormatado = Util.formatValue(descontoCondicionado, getNumberMask("DescontoCondicionado"));
        Util.setXMLElement(Valores, fixElementName(Valores, "DescontoCondicionado"), descontoFormatado);

        // Overwrites the empty placeholder from setDadosBasicos: true gives 1 and false gives 2.
        Util.setXMLElement(Servico, fixElementName(Servico, "IssRetido"), issRetido ? "1" : "2");
        createResponsavelRetencao(Servico, issRetido);

    }

    @Override
    protected void createResponsavelRetencao(Element Servico, boolean issRetido) {
        // Only a retained ISS gets ResponsavelRetencao, fixed to 1 and placed before
        // ItemListaServico. Nothing is removed when issRetido is false.
        if (issRetido) {
            String[] beforeElements = {"ItemListaServico"};
            Util.setXMLElementBefore(Servico, fixElementName(Servico, "ResponsavelRetencao"), "1", beforeElements);
        }
    }

    @Override
    protected void addAliquota(Element Valores, double aliquota) {
        // addAliquota is called both when Aliquota already exists and right after it is created,
        // so it writes through setXMLElement rather than adding another element.
        Util.setXMLElement(Valores, fixElementName(Valores, "Aliquota"), aliquota, getNumberMask("Aliquota"));
    }

    /**
     * Requires setDadosBasicos. codigoServicoMunicipio is trimmed without a null check, so callers
     * must pass a non-null value, which may be empty; codigoCNAE may be null.
     */
    @Override
    public void setDadosServico(String itemListaServico, String codigoCNAE, String codigoServicoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {

        Util.setXMLElement(Servico, fixElementName(Servico, "ItemListaServico"), itemListaServico);

        if ((codigoCNAE != null) && (!codigoCNAE.trim().equals(""))) {
            Util.addXMLElement(Servico, fixElementName(Servico, "CodigoCnae"), codigoCNAE);
        }

        if (!codigoServicoMunicipio.trim().equals("")) {
            Util.addXMLElement(Servico, fixElementName(Servico, "CodigoTributacaoMunicipio"), codigoServicoMunicipio);
        }

        // Discriminacao is passed a size of 2000, and MunicipioPrestacaoServico takes
        // codigoMunicipio as given.
        Util.addXMLElement(Servico, fixElementName(Servico, "Discriminacao"), discriminacao, 2000);
        Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioPrestacaoServico"), codigoMunicipio);

        // CodigoPais is fixed to the same code that setEnderecoTomador substitutes for Brasil, and
        // it is written ahead of any Cep sibling.
        addCodigoPaisPadrao(Servico);

        addMunicipioIncidencia(codigoMunicipioIncidencia);
    }

    @Override
    protected void addMunicipioIncidencia(int codigoMunicipioIncidencia) {
        // There are three cases. A negative code omits MunicipioIncidencia, 0 takes getCodIBGE of
        // the connector's municipality, and any positive code is written as passed.
        if (codigoMunicipioIncidencia < 0) {
            return;
        }

        if (codigoMunicipioIncidencia == 0) {
            codigoMunicipioIncidencia = loteRPS.getConector().getMunicipio().getCodIBGE();
        }

        Util.addXMLElement(Servico, fixElementName(Servico, "MunicipioIncidencia"), codigoMunicipioIncidencia);
    }

    @Override
    protected void addCodigoPaisPadrao(Element Servico) {
        Util.setXMLElementBefore(Servico, fixElementName(Servico, "CodigoPais"), "1058", new String[]{"Cep"});
    }

    @Override
    public void setIdentificacaoTomador(String identificacao, String razaoSocial, String aIdentEstrangeiro, String inscricaoMunicipal, String inscricaoEstadual) {

        // A NIF: prefix marks a foreign tax id. For NIF:AB12 only AB12 goes into NifTomador, with
        // a size of 40, and no IdentificacaoTomador is built.
        if (identificacao != null && identificacao.startsWith("NIF:")) {
            addValorOpcional(Tomador, fixElementName(Tomador, "NifTomador"), identificacao.substring(4), 40, null);
        } else {
            final Element IdentificacaoTomador = Util.addXMLElement(Tomador, fixElementName(Tomador, "IdentificacaoTomador"));

            // Strips formatting, so 123.456.789-01 becomes 12345678901. Exactly 14 digits are
            // written as a CNPJ. A shorter value is a CPF left-padded with zeros to 11, so
            // 1234567890 becomes 01234567890. With no digits or more than 14, IdentificacaoTomador
            // is left without CpfCnpj.
            identificacao = Util.keepOnlyNumbers(identificacao);

            if (!identificacao.equals("") && (identificacao.length() <= 14)) {
                final Element CpfCnpj = Util.addXMLElement(IdentificacaoTomador, fixElementName(Tomador, "CpfCnpj"));
                if (identificacao.length() == 14) {
                    Util.addXMLElement(CpfCnpj, fixElementName(Tomador, "Cnpj"), identificacao);
                } else {
                    identificacao = Util.concatLeft(identificacao, 11, "0");
                    Util.addXMLElement(CpfCnpj, fixElementName(Tomador, "Cpf"), identificacao);
                }
            }

            // Each registration is written only when it is non-null and non-empty.
            addValorOpcional(IdentificacaoTomador, "InscricaoMunicipal", inscricaoMunicipal);
            addValorOpcional(IdentificacaoTomador, "InscricaoEstadual", inscricaoEstadual);
        }

        // RazaoSocial is added on both branches with a size of 115 and is skipped when empty.
        addValorOpcional(Tomador, fixElementName(Tomador, "RazaoSocial"), razaoSocial, 115, null);
    }

    /**
     * Requires setDadosBasicos. tipoLogradouro, logradouro, numero, bairro and uf are read with
     * equals or trim on the national path, and email on every path, so all of them must be
     * non-null there.
     */
    @Override
    public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String municipio, String uf, String pais, String email, String telefone) {

        //O Nome país é aceito?
        if ("Brasil".equalsIgnoreCase(pais)) {
            // Normalizes the country name, in any letter case, to the code that the rest of the
            // method compares against.
            pais = "1058";
        }

        // Null, empty or 1058 selects the structured national Endereco. Any other value is taken
        // as a foreign country code and goes to EnderecoExterior.
        if (StrUtils.isNullOrEmpty(pais) || "1058".equals(pais)) {

            if (!tipoLogradouro.equals("")) {
                logradouro = tipoLogradouro + " " + logradouro;
            }

            // Reuses an existing Endereco, so repeated calls update one block instead of adding a
            // second one.
            Element Endereco = (Element) Util.getChildElement(Tomador, fixElementName(Tomador, "Endereco"));

            if (Endereco == null) {
                Endereco = Util.addXMLElement(Tomador, fixElementName(Tomador, "Endereco"));
            }

            // Blank parts are skipped. Non-blank ones are passed sizes of 125 for the street, 10
            // for the number and 60 for the neighbourhood.
            if (!logradouro.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Endereco"), logradouro, 125);
            }

            if (!numero.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Numero"), numero, 10);
            }

            //FIXME: Padronizar estrategias de escape de campos que possam ter caracteres especiais  (nao so neste caso)
            addValorOpcional(Endereco, "Complemento", complemento, 60, new String[]{"Bairro", "CodigoMunicipio"});

            if (!bairro.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Bairro"), bairro, 60);
            }

            if (!StrUtils.isNullOrEmpty(municipio) && !"0".equals(municipio)) {

                // A value that changes when reduced to digits is taken as a city name and looked
                // up by name and uf. If that lookup returns null, the name itself is written. A
                // value made only of digits is written as a code.
                String s = StrUtils.somenteNumeros(municipio);

                if ((s != null) && (!s.equals(municipio))) {
                    String cCodMunicipio = Municipio.getCodIBGE(municipio, uf);
                    municipio = (cCodMunicipio != null) ? cCodMunicipio : municipio;
                }

                Util.setXMLElement(Endereco, fixElementName(Endereco, "CodigoMunicipio"), municipio);
            }

            if (!uf.trim().equals("")) {
                Util.setXMLElement(Endereco, fixElementName(Endereco, "Uf"), uf);
            }

            // CodigoPais is placed before Cep, and only when pais is non-empty, so a null or empty
            // country leaves it out.
            addValorOpcional(Endereco, fixElementName(Endereco, "CodigoPais"), pais, Integer.MAX_VALUE, new String[]{"Cep"});

            addValorOpcional(Endereco, fixElementName(Endereco, "Cep"), cep);
        } else {
            // Foreign address parts are joined with commas: Rua, Main, 10 and cep 999 give Rua
            // Main, 10, 999. If street and type are both empty, the text starts with a comma. The
            // raw pais becomes CodigoPais, and the text is passed a size of 255.
            StringBuilder sbEnderecoExterior = new StringBuilder();
            if (!StrUtils.isNullOrEmpty(tipoLogradouro)) {
                sbEnderecoExterior.append(tipoLogradouro).append(" ");
            }

            if (!StrUtils.isNullOrEmpty(logradouro)) {
                sbEnderecoExterior.append(logradouro);
            }

            if (!StrUtils.isNullOrEmpty(numero)) {
                sbEnderecoExterior.append(", ").append(numero);
            }

            if (!StrUtils.isNullOrEmpty(complemento)) {
                sbEnderecoExterior.append(", ").append(complemento);
            }

            if (!StrUtils.isNullOrEmpty(bairro)) {
                sbEnderecoExterior.append(", ").append(bairro);
            }

            if (!StrUtils.isNullOrEmpty(cep)) {
                sbEnderecoExterior.append(", ").append(cep);
            }

            if (!StrUtils.isNullOrEmpty(municipio)) {
                sbEnderecoExterior.append(", ").append(municipio);
            }

            if (!StrUtils.isNullOrEmpty(uf)) {
                sbEnderecoExterior.append(", ").append(uf);
            }

            Element EnderecoExterior = Util.addXMLElement(Tomador, fixElementName(Tomador, "EnderecoExterior"));
            Util.setXMLElement(EnderecoExterior, fixElementName(EnderecoExterior, "CodigoPais"), pais);
            Util.setXMLElement(EnderecoExterior, fixElementName(EnderecoExterior, "EnderecoCompletoExterior"), sbEnderecoExterior.toString(), 255);
        }

        // Contato is created or reused only when there is an email or at least one phone digit.
        // Telefone holds only digits and is passed a size of 11.
        String telefoneNumeros = Util.keepOnlyNumbers(telefone);

        if (!email.equals("") || !telefoneNumeros.equals("")) {
            Element Contato = (Element) Util.getChildElement(Tomador, fixElementName(Tomador, "Contato"));

            if (Contato == null) {
                Contato = Util.addXMLElement(Tomador, fixElementName(Tomador, "Contato"));
            }

            if (!telefoneNumeros.equals("")) {
                Util.setXMLElement(Contato, fixElementName(Contato, "Telefone"), telefoneNumeros, 11);
            }

            addValorOpcional(Contato, fixElementName(Contato, "Email"), email, 80, null);
        }
    }

    /**
     * Adiciona a identificacao do RPS, com as tags na ordem "Numero, Serie, Tipo".
     *
     * @param rpsElement
     * @param refNode
     * @param identificacaoTagName
     * @param nroRPS
     * @param serieRPS
     * @param tipoRPS
     */
    @Override
    protected void addIdentificacaoRPS(Element rpsElement, Element refNode, String identificacaoTagName, int nroRPS, String serieRPS, int tipoRPS) {
        // insertXMLElement places the block relative to refNode: the constructor passes null and
        // setRPSSubstituido passes Status. Numero uses mask 0, so it is written as a whole number.
        Element identificacaoElement = Util.insertXMLElement(rpsElement, refNode, identificacaoTagName);
        Util.addXMLElement(identificacaoElement, fixElementName(identificacaoElement, "Numero"), nroRPS, getNumberMask("Numero"));
        Util.addXMLElement(identificacaoElement, fixElementName(identificacaoElement, "Serie"), serieRPS);
        Util.addXMLElement(identificacaoElement, fixElementName(identificacaoElement, "Tipo"), tipoRPS);
    }

    /**
     * Serializes only the Rps subtree, not the whole lot document. With US-ASCII output, the
     * serializer writes any non-ASCII character as a character reference. Indentation is on and no
     * XML declaration is emitted.
     */
    @Override
    public String getXML() throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        DOMSource domSource = new DOMSource(rpsElement);
        transformer.transform(domSource, streamResult);
        return writer.toString();
    }

    @Override
    protected Node getRPSElement() {
        return rpsElement;
    }

    /**
     * Stores the ISS rate for setValoresTotais and also writes it now. An existing Aliquota is
     * updated through addAliquota. Otherwise a new Aliquota is created ahead of the discount
     * elements and then filled, so this may run before or after setValoresTotais. Requires
     * setDadosBasicos for Valores.
     */
    @Override
    public void setAliquotas(double aliquotaISS, double aliquotaPIS, double aliquotaCOFINS, double aliquotaINSS, double aliquotaIR, double aliquotaCSLL) {

        aliquotaIss = aliquotaISS;
        Element AliquotaElement = (Element) Util.getChildElement(Valores, fixElementName(Valores, "Aliquota"));

        if (AliquotaElement != null) {
            //Update
            if (canAddAliquota(aliquotaIss)) {
                addAliquota(Valores, aliquotaIss);
            }
        } else {
            //Create, antes do "DescontoIncondicionado"
            if (canAddAliquota(aliquotaIss)) {
                Util.addXMLElement(Valores, fixElementName(Valores, "Aliquota"), new String[]{"DescontoIncondicionado", "DescontoCondicionado"});
                addAliquota(Valores, aliquotaIss);
            }
        }
    }

    @Override
    public void setInformacoesComplementares(String informacoesComplementares) {
        // Null or empty text adds nothing.
        if (!StrUtils.isNullOrEmpty(informacoesComplementares)) {
            Util.addXMLElement(InfDeclaracaoPrestacaoServico, fixElementName(InfDeclaracaoPrestacaoServico, "InformacoesComplementares"), informacoesComplementares);
        }
    }

    @Override
    protected boolean canAddAliquota(double aliquota) {
        return true;
    }

    /**
     * Per-element masks fall back to the general getNumberMask(). Numero and both discounts use 0,
     * and Aliquota keeps between one and four decimals.
     */
    @Override
    protected String getNumberMask(String elementName) {

        if ("Aliquota".equals(elementName)) {
            //ate 4 casas decimais depois da virgula
            return "0.0###";
        }

        if ("Numero".equals(elementName)) {
            //apenas numeros inteiros, sem decimais nem separador de agrupamento
            return "0";
        }

        if ("DescontoIncondicionado".equals(elementName) || "DescontoCondicionado".equals(elementName)) {
            //apenas mascara "0" para o layout abrasf
            return "0";
        }

        return getNumberMask();
    }

    /**
     * Null or empty values are skipped. When beforeTags is given, the element is placed using
     * those sibling names; otherwise it is set normally. The three-argument overload passes
     * Integer.MAX_VALUE and no beforeTags.
     */
    @Override
    protected void addValorOpcional(Element parent, String tagName, String valor, int tamanho, String[] beforeTags) {
        if (!StrUtils.isNullOrEmpty(valor)) {

            if (beforeTags != null) {
                Util.setXMLElementBefore(parent, tagName, valor, tamanho, beforeTags);
            } else {
                Util.setXMLElement(parent, tagName, valor, tamanho);
            }
        }
    }

    @Override
    protected void addValorOpcional(Element parent, String tagName, String valor) {
        addValorOpcional(parent, tagName, valor, Integer.MAX_VALUE, null);
    }

    @Override
    protected void addValorOpcional(Element parent, String tagName, double valor) {
        // Only an exact 0 is skipped, so 0.001 is still written with the general mask, while
        // valorINSS 0.0 leaves no ValorInss.
        if (valor != 0) {
            Util.setXMLElement(parent, tagName, valor, getNumberMask());
        }
    }

    /**
     * Merges a separately built IBS/CBS fragment into this RPS. Needs setDadosBasicos for Servico
     * and Valores, and setDadosServico first if CodigoNbs should land before Discriminacao. If
     * that lookup yields null, DOM insertBefore appends CodigoNbs at the end of Servico.
     */
    @Override
    public void setIBSCBS(String xml) throws L2Exception {
        final DocumentBuilder documentBuilder;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // bloqueia DOCTYPE e entidades externas
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // setFeature throws ParserConfigurationException when the parser does not support the
            // feature, and the catch below turns that into an L2Exception.
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            throw new L2Exception(e.getMessage());
        }

        Document document = null;
        try {
            // The first attempt parses UTF-8 bytes and swallows any failure, which leaves document
            // null. The second attempt uses ISO-8859-1 bytes, and only its errors surface as
            // L2Exception; on a parse error the raw text is printed as well.
            byte[] bytes = xml.getBytes("UTF-8");
            document = documentBuilder.parse(new ByteArrayInputStream(bytes), "UTF-8");
        } catch (Exception e) {
            //tentar latin1...
        }
        if (document == null) {
            try {
                document = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
            } catch (SAXException e) {
                System.out.println("##NFS-e erro na resposta do servidor##\n" + xml + "\n##NFS-e FIM##");
                e.printStackTrace();
                throw new L2Exception(e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                throw new L2Exception(e.getMessage());
            }
        }

        // Removing whitespace-only text nodes keeps the fragment's indentation out of the copied
        // nodes.
        DomUtil.removeEmptyTextRecursive(document);

        if (document.getDocumentElement() == null) {
            throw new L2Exception("XML inválido (IBSCBS).");
        }

        // parser pode ser chamado tanto quanto o XML ainda nao foi gerado, como quando já foi.
        // buscar o documento ao qual este objeto pertence, para então realicar o import node.
        final Document outDocument;
        // The fragment's nodes belong to another document, so DOM requires importNode into the
        // destination document before they can be inserted into Servico or Valores.
        if (getRPSElement() != null) {
            outDocument = getRPSElement().getOwnerDocument();
        }
        else if (infRpsElement != null){
            outDocument = infRpsElement.getOwnerDocument();
        }
        else if (getLote().getListaRPS() != null) {
            outDocument = getLote().getListaRPS().getOwnerDocument();
        } else {
            outDocument = null;
        }

        if (outDocument == null){
            throw new L2Exception("XML destino inválido (IBSCBS).");
        }

        Element codigoNbsElement = (Element) XmlUtils.getChildNode(document.getDocumentElement(), "CodigoNbs");
        if (codigoNbsElement != null) {
            Element node = (Element) outDocument.importNode(codigoNbsElement, true);
            Element DiscriminacaoElement = (Element) XmlUtils.getChildNode(Servico, "Discriminacao");
            Servico.insertBefore(node, DiscriminacaoElement);
        }

        // trib and IBSCBS are each appended at the end of Valores, after Aliquota and the
        // discounts if those already exist. Calling this twice imports and appends them twice.
        Element tribElement = (Element) XmlUtils.getChildNode(document.getDocumentElement(), "trib");
        if (tribElement != null) {
            Element node = (Element) outDocument.importNode(tribElement, true);
            Valores.appendChild(node);
        }

        Element ibsCbsElement = (Element) XmlUtils.getChildNode(document.getDocumentElement(), "IBSCBS");
        if (ibsCbsElement != null) {
            Element node = (Element) outDocument.importNode(ibsCbsElement, true);
            Valores.appendChild(node);
        }
    }
}
