/*
 * Builds one RPS as a DOM subtree inside the batch's RPS list, fills it through setter calls and
 * serializes it to text. The constructor creates the Rps and InfRps elements with the id attribute
 * and the RPS identification. setDadosBasicos must run before the service, value, tomador and
 * substitution setters, because it creates the Servico, Valores, Status and Tomador elements they
 * write into. Child order in the output follows call order, except RpsSubstituido, which is placed
 * through insertXMLElement with Status as the reference node. setValoresTotais leaves an empty
 * Aliquota element, and setAliquotas fills it later.
 */
package br.com.dorrenex.api.nfse.padrao.ginfes;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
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

public class RPSGINFES extends RPS
{
  /**
   * Kept alongside the superclass reference so this class can read the batch's CNPJ and municipal
   * registration when building the Prestador element.
   */
  LoteRPS loteRPS;
  Element rpsElement;
  Element infRpsElement;
  /**
   * These four stay null until setDadosBasicos runs, so calling a setter that writes into them
   * earlier has no element to attach to.
   */
  Element Servico;
  Element Status;
  Element Valores;
  Element Tomador;
  
  public RPSGINFES(LoteRPSGINFES loteRPS, int numero, String serie, int tipo, int sequence)
  {
    super(loteRPS);
    this.loteRPS = loteRPS;
    this.rpsElement = Util.addXMLElement(loteRPS.getListaRPS(), "tipos:Rps");
    this.infRpsElement = Util.addXMLElement(this.rpsElement, "tipos:InfRps");
    // The attribute name comes from the batch's municipality configuration, and its value is the
    // caller's sequence number.
    this.infRpsElement.setAttribute(loteRPS.getConector().getMunicipio().getIdAttribute(), String.valueOf(sequence));
    
    // No reference element is given here because InfRps has no children yet.
    addIdentificacaoRPS(this.infRpsElement, null, "tipos:IdentificacaoRps", numero, serie, tipo);
  }
  
  public void setDadosBasicos(Date DataEmissao, int NaturezaOperacao, int RegimeEspecialTributacao, boolean OptanteSimplesNacional, boolean IncentivadorCultural, int Status)
  {
    Util.addXMLElement(this.infRpsElement, "tipos:DataEmissao", DataEmissao);
    Util.addXMLElement(this.infRpsElement, "tipos:NaturezaOperacao", NaturezaOperacao);
    // RegimeEspecialTributacao is optional: zero or a negative value leaves the element out.
    if (RegimeEspecialTributacao > 0) {
      Util.addXMLElement(this.infRpsElement, "tipos:RegimeEspecialTributacao", RegimeEspecialTributacao);
    }
    Util.addXMLElement(this.infRpsElement, "tipos:OptanteSimplesNacional", OptanteSimplesNacional);
    Util.addXMLElement(this.infRpsElement, "tipos:IncentivadorCultural", IncentivadorCultural);
    // Status is kept so that setRPSSubstituido can place RpsSubstituido relative to it.
    this.Status = Util.addXMLElement(this.infRpsElement, "tipos:Status", Status);
    this.Servico = Util.addXMLElement(this.infRpsElement, "tipos:Servico");
    this.Valores = Util.addXMLElement(this.Servico, "tipos:Valores");
    Element Prestador = Util.addXMLElement(this.infRpsElement, "tipos:Prestador");
    Util.addXMLElement(Prestador, "tipos:Cnpj", this.loteRPS.getCNPJ());
    Util.addXMLElement(Prestador, "tipos:InscricaoMunicipal", this.loteRPS.getInscricaoMunicipal());
    this.Tomador = Util.addXMLElement(this.infRpsElement, "tipos:Tomador");
  }
  
  public void setDadosConstrucaoCivil(String CodigoObra, String Art)
  {
    // The ConstrucaoCivil block is written only when CodigoObra has non-blank text; Art is then
    // written as given, with no check of its own.
    if ((CodigoObra != null) && (!CodigoObra.trim().equals("")))
    {
      Element ConstrucaoCivil = Util.addXMLElement(this.infRpsElement, "tipos:ConstrucaoCivil");
      Util.addXMLElement(ConstrucaoCivil, "tipos:CodigoObra", CodigoObra);
      Util.addXMLElement(ConstrucaoCivil, "tipos:Art", Art);
    }
  }
  
  public void setRPSSubstituido(int numero, String serie, int tipo)
  {
    // This depends on setDadosBasicos having already set Status; the identification goes under
    // InfRps, not under Status.
    addIdentificacaoRPS(this.infRpsElement, this.Status, "tipos:RpsSubstituido", numero, serie, tipo);
  }
  
  public void setValoresTotais(double ValorServicos, double ValorDeducoes, double ValorPis, double ValorCofins, double ValorINSS, double ValorIr, double ValorCsll, boolean IssRetido, double ValorIss, double ValorIssRetido, double OutrasRetencoes, double BaseCalculo, double ValorLiquidoNfse, double DescontoIncondicionado, double DescontoCondicionado)
  {
    Util.addXMLElement(this.Valores, "tipos:ValorServicos", ValorServicos, getNumberMask());
    addValorOpcional(this.Valores, "tipos:ValorDeducoes", ValorDeducoes);
    addValorOpcional(this.Valores, "tipos:ValorPis", ValorPis);
    addValorOpcional(this.Valores, "tipos:ValorCofins", ValorCofins);
    addValorOpcional(this.Valores, "tipos:ValorInss", ValorINSS);
    addValorOpcional(this.Valores, "tipos:ValorIr", ValorIr);
    addValorOpcional(this.Valores, "tipos:ValorCsll", ValorCsll);
    Util.addXMLElement(this.Valores, "tipos:IssRetido", IssRetido);
    // Only one ISS amount is written. For example, IssRetido true writes ValorIssRetido and
    // ignores ValorIss, and false does the reverse.
    if (IssRetido) {
      Util.addXMLElement(this.Valores, "tipos:ValorIssRetido", ValorIssRetido, getNumberMask());
    } else {
      Util.addXMLElement(this.Valores, "tipos:ValorIss", ValorIss, getNumberMask());
    }
    addValorOpcional(this.Valores, "tipos:OutrasRetencoes", OutrasRetencoes);
    Util.addXMLElement(this.Valores, "tipos:BaseCalculo", BaseCalculo, getNumberMask());
    // placeholder, filled in by setAliquotas
    Util.addXMLElement(this.Valores, "tipos:Aliquota", "");
    addValorOpcional(this.Valores, "tipos:ValorLiquidoNfse", ValorLiquidoNfse);
    addValorOpcional(this.Valores, "tipos:DescontoIncondicionado", DescontoIncondicionado);
    addValorOpcional(this.Valores, "tipos:DescontoCondicionado", DescontoCondicionado);
  }
  
  /**
   * The incidence municipality code is dropped, and the call goes to the five-argument form.
   */
  @Override
  public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
  	setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio);
  }

  public void setDadosServico(String ItemListaServico, String CodigoCnae, String codigoTributacaoMunicipio, String Discriminacao, int CodigoMunicipio)
  {
    // The order of these calls sets the child order inside Servico, after the Valores element that
    // setDadosBasicos already added.
    Util.addXMLElement(this.Servico, "tipos:ItemListaServico", ItemListaServico);
    if (!StrUtils.isNullOrEmpty(CodigoCnae)) {
      Util.addXMLElement(this.Servico, "tipos:CodigoCnae", CodigoCnae);
    }
    if (!StrUtils.isNullOrEmpty(codigoTributacaoMunicipio)) {
      Util.addXMLElement(this.Servico, "tipos:CodigoTributacaoMunicipio", codigoTributacaoMunicipio);
    }
    Util.addXMLElement(this.Servico, "tipos:Discriminacao", Discriminacao, 2000);
    Util.addXMLElement(this.Servico, "tipos:CodigoMunicipio", CodigoMunicipio);
  }
  
  public void setEnderecoPrestacao(String tpLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String codigoMunicipio, String uf, String cPais) {}
  
  public void setIdentificacaoTomador(String numDoc, String razaoSocial, String nomeFantasia, String inscMunicipal, String inscEstadual)
  {
    Element IdentificacaoTomador = Util.addXMLElement(this.Tomador, "tipos:IdentificacaoTomador");
    Element CpfCnpj = Util.addXMLElement(IdentificacaoTomador, "tipos:CpfCnpj");
    // Only the digits are kept before choosing the tag. "12.345.678/0001-90" gives 14 digits, so
    // it is written as Cnpj, while "123.456.789-09" gives 11 digits and is written as Cpf.
    numDoc = Util.keepOnlyNumbers(numDoc);
    if (numDoc.length() > 11) {
      Util.addXMLElement(CpfCnpj, "tipos:Cnpj", numDoc);
    } else {
      Util.addXMLElement(CpfCnpj, "tipos:Cpf", numDoc);
    }
    if (!StrUtils.isNullOrEmpty(razaoSocial)) {
      // RazaoSocial is appended to Tomador after IdentificacaoTomador, so this method must run
      // before setEnderecoTomador for the name to come before Endereco.
      Util.addXMLElement(this.Tomador, "tipos:RazaoSocial", razaoSocial, 115);
    }
  }
  
  public void setEnderecoTomador(String tpLogradouro, String logradouro, String Numero, String Complemento, String Bairro, String Cep, String CodigoMunicipio, String Uf, String cPais, String eMail, String telefone)
  {
    // tpLogradouro, Complemento and eMail are dereferenced without null checks, so callers must
    // pass empty strings instead of null. For example, "Rua" and "Brasil" become "Rua Brasil".
    if (!tpLogradouro.equals("")) {
      logradouro = tpLogradouro + " " + logradouro;
    }
    Element Endereco = Util.addXMLElement(this.Tomador, "tipos:Endereco");
    Util.addXMLElement(Endereco, "tipos:Endereco", logradouro, 125);
    Util.addXMLElement(Endereco, "tipos:Numero", Numero, 10);
    if (!Complemento.trim().equals("")) {
      Util.addXMLElement(Endereco, "tipos:Complemento", Complemento, 60);
    }
    Util.addXMLElement(Endereco, "tipos:Bairro", Bairro, 60);
    Util.addXMLElement(Endereco, "tipos:CodigoMunicipio", CodigoMunicipio);
    Util.addXMLElement(Endereco, "tipos:Uf", Uf);
    Util.addXMLElement(Endereco, "tipos:Cep", Cep);
    telefone = Util.keepOnlyNumbers(telefone);
    // A Contato element is created only when there is an email or a phone with at least one digit,
    // and within it Telefone comes before Email.
    if ((!eMail.equals("")) || (!telefone.equals("")))
    {
      Element Contato = Util.addXMLElement(this.Tomador, "tipos:Contato");
      if (!telefone.equals("")) {
        Util.addXMLElement(Contato, "tipos:Telefone", telefone, 11);
      }
      if (!eMail.equals("")) {
        Util.addXMLElement(Contato, "tipos:Email", eMail, 80);
      }
    }
  }
  
  private void addIdentificacaoRPS(Element parentNode, Element previous, String name, int numero, String serie, int tipo)
  {
    // parentNode is not used; every identification is placed under infRpsElement.
    Element IdentificacaoRps = Util.insertXMLElement(this.infRpsElement, previous, name);
    
    Util.addXMLElement(IdentificacaoRps, "tipos:Numero", numero);
    Util.addXMLElement(IdentificacaoRps, "tipos:Serie", serie);
    Util.addXMLElement(IdentificacaoRps, "tipos:Tipo", tipo);
  }
  
  public String getXML()
    throws Exception
  {
    // Only the Rps subtree is serialized, not the whole batch document, with no XML declaration,
    // indented output and US-ASCII as the declared encoding. A new Transformer is created on each
    // call.
    TransformerFactory transfac = TransformerFactory.newInstance();
    Transformer trans = transfac.newTransformer();
    trans.setOutputProperty("omit-xml-declaration", "yes");
    trans.setOutputProperty("encoding", "US-ASCII");
    trans.setOutputProperty("indent", "yes");
    
    StringWriter sw = new StringWriter();
    StreamResult result = new StreamResult(sw);
    DOMSource source = new DOMSource(this.rpsElement);
    trans.transform(source, result);
    return sw.toString();
  }
  
  protected Node getRPSElement()
  {
    return this.rpsElement;
  }
  
  public void setAliquotas(double AliquotaISS, double AliquotaPIS, double AliquotaCOFINS, double AliquotaINSS, double AliquotaIR, double AliquotaCSLL)
  {
    // Only the ISS rate is used, and the other rates are ignored. A percentage of 5.0 becomes 0.05
    // and is formatted with "0.0###", giving "0.05". This relies on the Aliquota element that
    // setValoresTotais already created.
    Util.setXMLElement(this.Valores, "tipos:Aliquota", AliquotaISS / 100.0D, "0.0###");
  }
  
  /**
   * This is the mask for monetary values in Valores, two decimal places here, and it is protected
   * so subclasses can supply another one.
   */
  protected String getNumberMask()
  {
    return "0.00";
  }
  
  private void addValorOpcional(Element parent, String nodeName, double value)
  {
    // An exact zero leaves the element out, while negative values are still written. Whatever the
    // parent argument, the element always goes into Valores.
    if (value != 0.0D) {
      Util.addXMLElement(this.Valores, nodeName, value, getNumberMask());
    }
  }
}
