/*
 * Builds one RPS as a DOM subtree inside the lote's ListaRPS and serializes it for sending. The
 * constructor creates Rps, InfRps and IdentificacaoRps. setDadosBasicos must run next, because it
 * creates and keeps the Status, Servico, Valores and Tomador elements that the later setters write
 * into; those fields are null until then. Most children are appended in call order, so the order
 * of calls shapes the element order, except where a value is inserted or overwritten in place
 * (RpsSubstituido, Aliquota, the ItensServico values). getXML writes only this Rps subtree.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSSIMPLISS extends RPS {
    LoteRPS loteRPS;
    Element rpsElement;
    Element infRpsElement;
    Element Servico;
    Element Status;
    Element Valores;
    Element Tomador;
    private Element ItensServico;
    /**
     * Holds the service total when setValoresTotais runs before setDadosServico has created
     * ItensServico; setDadosServico then writes it as ValorUnitario, and it stays 0 (giving
     * "0.00") if no total was set first.
     */
    private double valorUnitario = 0;

    public RPSSIMPLISS(LoteRPSSIMPLISS p_loteRPS, int numero, String serie, int tipo, int id) {
        super(p_loteRPS);
        
        loteRPS = p_loteRPS;
        // The Rps element is appended under the lote's ListaRPS, so it is part of the lote
        // document as soon as the constructor returns.
        rpsElement = Util.addXMLElement(p_loteRPS.getListaRPS(), "Rps");
        infRpsElement = Util.addXMLElement(rpsElement, "InfRps");
        // The attribute name comes from the conector's municipality, and its value is the id given
        // to the constructor.
        infRpsElement.setAttribute(p_loteRPS.getConector().getMunicipio().getIdAttribute(), String.valueOf(id));
        
        // InfRps is still empty here, so IdentificacaoRps becomes its first child.
        addIdentificacaoRPS(infRpsElement, null, "IdentificacaoRps", numero, serie, tipo);
    }

    @Override
    public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao, boolean optanteSimplesNacional, boolean incentivadorCultural, int status) {
        // Children are appended in this order, which is the order they appear in InfRps.
        Util.addXMLElement(infRpsElement, "DataEmissao", dataEmissao);
        Util.addXMLElement(infRpsElement, "NaturezaOperacao", naturezaOperacao);
        // Zero or negative means no special regime, and the element is left out.
        if (regimeEspecialTributacao > 0) {
            Util.addXMLElement(infRpsElement, "RegimeEspecialTributacao", regimeEspecialTributacao);
        }
        Util.addXMLElement(infRpsElement, "OptanteSimplesNacional", optanteSimplesNacional);
        Util.addXMLElement(infRpsElement, "IncentivadorCultural", incentivadorCultural);
        // Status is kept; setRPSSubstituido places RpsSubstituido right after it.
        Status = Util.addXMLElement(infRpsElement, "Status", status);
        Servico = Util.addXMLElement(infRpsElement, "Servico");
        Valores = Util.addXMLElement(Servico, "Valores");
        
        Element prestador = Util.addXMLElement(infRpsElement, "Prestador");
        Util.addXMLElement(prestador, "Cnpj", loteRPS.getCNPJ());
        Util.addXMLElement(prestador, "InscricaoMunicipal", loteRPS.getInscricaoMunicipal());
        
        Tomador = Util.addXMLElement(infRpsElement, "Tomador");
    }

    @Override
    public void setDadosConstrucaoCivil(String p_codigoObra, String p_art) {
        if (p_codigoObra != null && !p_codigoObra.trim().equals("")) {
            Element ConstrucaoCivil = Util.addXMLElement(infRpsElement, "ConstrucaoCivil");
            Util.addXMLElement(ConstrucaoCivil, "CodigoObra", p_codigoObra);
            Util.addXMLElement(ConstrucaoCivil, "Art", p_art);
        }
    }

    @Override
    public void setRPSSubstituido(int numero, String serie, int tipo) {
        // Inserted right after Status, so this can be called at any time after setDadosBasicos.
        addIdentificacaoRPS(infRpsElement, Status, "RpsSubstituido", numero, serie, tipo);
    }

    @Override
    public void setValoresTotais(double p_vServicos, double p_vDeducoes, double p_vPIS, double p_vCOFINS, double p_vINSS, double p_vIRF, double p_vCSLL, boolean retencaoISS, double p_vRetISS, double p_vISS, double p_outRetencoes, double p_vBASECALCULO, double p_vLIQUIDO, double p_vDescIncond, double p_vDescCond) {
        // ValorServicos, IssRetido and BaseCalculo are always written; the other amounts mostly go
        // through addValorOpcional and are dropped when zero.
        Util.addXMLElement(Valores, "ValorServicos", p_vServicos, getNumberMask());
        
        addValorOpcional(Valores, "ValorDeducoes", p_vDeducoes);
        addValorOpcional(Valores, "ValorPis", p_vPIS);
        addValorOpcional(Valores, "ValorCofins", p_vCOFINS);
        addValorOpcional(Valores, "ValorInss", p_vINSS);
        addValorOpcional(Valores, "ValorIr", p_vIRF);
        addValorOpcional(Valores, "ValorCsll", p_vCSLL);
        
        Util.addXMLElement(Valores, "IssRetido", retencaoISS);
        // Only one ISS amount is sent: with retention, ValorIssRetido from p_vRetISS; without it,
        // ValorIss from p_vISS, and the other argument is ignored.
        if (retencaoISS) {
            Util.addXMLElement(Valores, "ValorIssRetido", p_vRetISS, getNumberMask());
        } else {
            Util.addXMLElement(Valores, "ValorIss", p_vISS, getNumberMask());
        }
        
        addValorOpcional(Valores, "OutrasRetencoes", p_outRetencoes);
        Util.addXMLElement(Valores, "BaseCalculo", p_vBASECALCULO, getNumberMask());
        // An empty Aliquota reserves its position between BaseCalculo and ValorLiquidoNfse;
        // setAliquotas later writes the rate into it.
        Util.addXMLElement(Valores, "Aliquota", "");
        addValorOpcional(Valores, "ValorLiquidoNfse", p_vLIQUIDO);
        addValorOpcional(Valores, "DescontoIncondicionado", p_vDescIncond);
        addValorOpcional(Valores, "DescontoCondicionado", p_vDescCond);

        // Keeps ValorUnitario equal to the service total whichever of setValoresTotais and
        // setDadosServico runs first. Example: a total of 150.0 set before setDadosServico is
        // stored here and later written as "150.00"; set after, it overwrites the existing
        // ValorUnitario with "150.00".
        if (ItensServico != null) {
            Util.setXMLElement(ItensServico, "ValorUnitario", p_vServicos, "0.00");
        } else {
            valorUnitario = p_vServicos;
        }
    }

    @Override
    public void setDadosServico(String itemListaServico, String codigoCNAE, String codigoTributacaoMunicipio, String descricao, int codigoMunicipio, int exigibilidadeISS) {
        Util.addXMLElement(Servico, "ItemListaServico", itemListaServico);
        // CodigoCnae and CodigoTributacaoMunicipio are optional and omitted for null or empty
        // values.
        if (!StrUtils.isNullOrEmpty(codigoCNAE)) {
            Util.addXMLElement(Servico, "CodigoCnae", codigoCNAE);
        }
        if (!StrUtils.isNullOrEmpty(codigoTributacaoMunicipio)) {
            Util.addXMLElement(Servico, "CodigoTributacaoMunicipio", codigoTributacaoMunicipio);
        }
        Util.addXMLElement(Servico, "Discriminacao", descricao, 2000);
        Util.addXMLElement(Servico, "CodigoMunicipio", codigoMunicipio);

        // A single ItensServico item is created with quantity 1 and the same description as
        // Discriminacao; adicionarItem later overwrites these values rather than adding items.
        ItensServico = Util.addXMLElement(Servico, "ItensServico");
        Util.addXMLElement(ItensServico, "Descricao", descricao, 2000);
        Util.addXMLElement(ItensServico, "Quantidade", "1");
        Util.addXMLElement(ItensServico, "ValorUnitario", valorUnitario, getNumberMask());
    }

    @Override
    public void setIdentificacaoTomador(String cnpjCPF, String nome, String inscricaoEstadual, String email, String codCidadeIBGE) {
        Element idTomador = Util.addXMLElement(Util.addXMLElement(Tomador, "IdentificacaoTomador"), "CpfCnpj");
        // Punctuation is stripped before choosing the element: "12.345.678/0001-90" leaves 14
        // digits and is sent as Cnpj, while "123.456.789-09" leaves 11 and is sent as Cpf.
        // Anything with 11 digits or fewer, including an empty value, becomes Cpf.
        String cnpjCpf = Util.keepOnlyNumbers(cnpjCPF);
        if (cnpjCpf.length() > 11) {
            Util.addXMLElement(idTomador, "Cnpj", cnpjCpf);
        } else {
            Util.addXMLElement(idTomador, "Cpf", cnpjCpf);
        }

        if (!StrUtils.isNullOrEmpty(nome)) {
            Util.addXMLElement(Tomador, "RazaoSocial", nome, 115);
        }
    }

    @Override
    public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento,
                                   String bairro, String cep, String cidade, String uf, String codigoPais, String email, String fone) {
        // tipoLogradouro, complemento and email are dereferenced directly, so they must not be
        // null. An empty tipoLogradouro leaves logradouro as given; otherwise "Rua" and "das
        // Flores" become "Rua das Flores".
        if (!tipoLogradouro.equals("")) {
            logradouro = tipoLogradouro + " " + logradouro;
        }
        Element Endereco = Util.addXMLElement(Tomador, "Endereco");
        Util.addXMLElement(Endereco, "Endereco", logradouro, 125);
        Util.addXMLElement(Endereco, "Numero", numero, 10);
        if (!complemento.trim().equals("")) {
            Util.addXMLElement(Endereco, "Complemento", complemento, 60);
        }
        Util.addXMLElement(Endereco, "Bairro", bairro, 60);
        // The city name and UF are looked up for an IBGE code; when none is found, the city text
        // itself is written into CodigoMunicipio.
        String codIBGE = Municipio.getCodIBGE(cidade, uf);
        if (codIBGE != null) {
            cidade = codIBGE;
        }
        Util.addXMLElement(Endereco, "CodigoMunicipio", cidade);
        Util.addXMLElement(Endereco, "Uf", uf);
        Util.addXMLElement(Endereco, "Cep", cep);

        // The phone keeps digits only, e.g. "(11) 5555-0000" becomes "1155550000". Contato is
        // written only when the email or the cleaned phone is non-empty, and each child only when
        // its own value is.
        fone = Util.keepOnlyNumbers(fone);
        if (!email.equals("") || !fone.equals("")) {
            Element Contato = Util.addXMLElement(Tomador, "Contato");
            if (!fone.equals("")) {
                Util.addXMLElement(Contato, "Telefone", fone, 11);
            }
            if (!email.equals("")) {
                Util.addXMLElement(Contato, "Email", email, 80);
            }
        }
    }

    /**
     * The element is always created under InfRps, and insertBeforeNode picks its position; the
     * constructor passes null while InfRps has no children yet.
     */
    private void addIdentificacaoRPS(Element rps, Element insertBeforeNode, String nodeName, int numero, String serie, int tipo) {
        Element identificacaoRps = Util.insertXMLElement(infRpsElement, insertBeforeNode, nodeName);
        Util.addXMLElement(identificacaoRps, "Numero", numero);
        Util.addXMLElement(identificacaoRps, "Serie", serie);
        Util.addXMLElement(identificacaoRps, "Tipo", tipo);
    }

    @Override
    public String getXML() throws Exception {
        // A fresh identity transformer is used per call. The output has no XML declaration and
        // uses US-ASCII, so characters outside ASCII, such as accented letters, are written as
        // numeric character references.
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        tf.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
        tf.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter w = new StringWriter();
        StreamResult result = new StreamResult(w);
        tf.transform(new DOMSource(rpsElement), result);
        return w.toString();
    }

    @Override
    protected Node getRPSElement() {
        return rpsElement;
    }

    @Override
    public void setAliquotas(double p_aliquotaIss, double p_aliquotaPis, double p_aliquotaCofins, double p_aliquotaInss, double p_aliquotaIr, double p_aliquotaCsll) {
        // Only the ISS rate is used, written as a fraction: 5.0 becomes "0.05" and 2.5
        // becomes "0.025".
        Util.setXMLElement(Valores, "Aliquota", p_aliquotaIss / 100, "0.0###");
    }

    @Override
    protected String getNumberMask() {
        // Two fixed decimals for monetary values, e.g. 1234.5 becomes "1234.50".
        return "0.00";
    }

    private void addValorOpcional(Element rps, String nodeName, double valor) {
        // Zero amounts are left out: a PIS of 0 writes no ValorPis, while 12.5 writes "12.50".
        // Only exact zero is tested, so 0.004 is still written, as "0.00".
        if (valor != 0) {
            Util.addXMLElement(Valores, nodeName, valor, getNumberMask());
        }
    }

    @Override
    public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento,
                                     String bairro, String cep, String codigoMunicipio, String uf, String codigoPais) {
        // Esse método não é utilizado nesta implementação
    }

    @Override
    public LoteRPS getLote() {
        return loteRPS;
    }

    @Override
    public void adicionarItem(String descricao, double quantidade, double valorUnitario, double valorDesc) {
        // Requires setDadosServico to have run, since it writes into ItensServico. The single
        // item's values are replaced, so after several calls only the last one remains; quantity
        // uses "0.####", so 2.5 gives "2.5" and 3.0 gives "3".
        Util.setXMLElement(ItensServico, "Descricao", descricao);
        Util.setXMLElement(ItensServico, "Quantidade", quantidade, "0.####");
        Util.setXMLElement(ItensServico, "ValorUnitario", valorUnitario, "0.00");
    }
}
