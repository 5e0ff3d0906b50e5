/*
 * Builds the DOM of one ABRASF RPS inside a batch's ListaRps element. The five-argument
 * constructor creates Rps and InfRps with the Id attribute and IdentificacaoRps, and the setters
 * then append the remaining sections in call order. setDadosBasicos must run before the service,
 * values and taker setters, because it creates the Servico, Valores and Tomador elements they
 * write into. The ISS rate is kept in a field, and its element is kept as well, so setAliquotas
 * can come before or after setValoresTotais. Protected hooks let subclasses change element names,
 * the Id value, number formats and text cleanup. getXML serializes the Rps element, and setIBSCBS
 * merges an external XML fragment into a given element.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Classe RPS do padr&atilde;o ABRASF.
 */
public class RPSABRASF
    extends RPS
{
  /**
   * Set only by the five-argument constructor. The one-argument constructor leaves it and every
   * element field null.
   */
  LoteRPSABRASF loteRPS;
  /**
   * The root Rps element returned by getRPSElement and serialized by getXML.
   */
  Element rpsElement;
  Element infRpsElement;
  /**
   * Null until setDadosBasicos creates it. The service setter writes here, and Valores is nested
   * inside it.
   */
  protected Element Servico;
  /**
   * Serves as the anchor after which setRPSSubstituido inserts RpsSubstituido.
   */
  Element Status;
  Element Valores;
  Element Tomador;
  /**
   * The rate as given, in percent. It stays 0.0 until setAliquotas runs.
   */
  private double aliquotaISS;
  /**
   * Kept so that a later setAliquotas can rewrite the text already emitted by setValoresTotais.
   */
  private Element aliquotaISSElement;

  /**
   * Construtor padr&atilde;o
   */
  public RPSABRASF(final LoteRPS iLoteRPS)
  {
    super(iLoteRPS);
  }

  /**
   * Construtor padr&atilde;o
   */
  public RPSABRASF(final LoteRPS iLoteRPS, final int lRPSNumero, final String aRPSSerie, final int iRPSTipo,
      final int aId)
  {
    super(iLoteRPS);
    // A batch that is not a LoteRPSABRASF causes a ClassCastException here.
    loteRPS = (LoteRPSABRASF) iLoteRPS;

    rpsElement = Util.addXMLElement(loteRPS.getListaRPS(), fixElementName(loteRPS.getListaRPS(), "Rps"));
    infRpsElement = Util.addXMLElement(rpsElement, fixElementName(rpsElement, "InfRps"));

    String idAtt = iLoteRPS.getConector().getMunicipio().getIdAttribute();
    // An empty attribute name from the municipality means InfRps gets no Id attribute.
    if (!idAtt.equals(""))
      infRpsElement.setAttribute(idAtt, getIdValue(aId, lRPSNumero, aRPSSerie, iRPSTipo));

    // With no preceding node, IdentificacaoRps is appended, which makes it the first child of
    // InfRps.
    addIdentificacaoRPS(infRpsElement, null, fixElementName(infRpsElement, "IdentificacaoRps"), lRPSNumero, aRPSSerie,
        iRPSTipo);
  }

  /**
   * Permite alterar o conteudo do atributo Id. Não pode ter sequencia, o
   * default usa o ID do RPS, mas pode-se usar o número do documento
   */
  protected String getIdValue(final int id, final int nRPSNumero, String aRPSSerie, final int iRPSTipo)
  {
    // By default the number, series and type are ignored, and aId is written in decimal, for
    // example 7 becomes "7".
    return String.valueOf(id);
  }

  protected String fixElementName(final Element ele, final String nome)
  {
    // Returns the name unchanged. Subclasses may return a different name for the given parent.
    return nome;
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setDadosBasicos(java.util.Date, int, int, boolean, boolean, int)
   */
  @Override
  public void setDadosBasicos(final Date aDataEmissao, final int iNaturezaOperacao,
      final int iRegimeEspecialTributacao,
      final boolean bOptanteSimplesNacinal, final boolean bIncentivadorCultural, final int iCodigoStatus)
  {
    Element el;
    Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "DataEmissao"), aDataEmissao);
    Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "NaturezaOperacao"), iNaturezaOperacao);
    // The special regime element is written only for positive codes, so 0 omits it.
    if (iRegimeEspecialTributacao > 0)
      Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "RegimeEspecialTributacao"),
          iRegimeEspecialTributacao);
    Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "OptanteSimplesNacional"),
        bOptanteSimplesNacinal);
    Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "IncentivadorCultural"), bIncentivadorCultural);

    // Stored so that setRPSSubstituido can place RpsSubstituido directly after Status.
    Status = Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "Status"), iCodigoStatus);
    Servico = Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "Servico"));
    // Valores is created under Servico, so the value setters depend on this call.
    Valores = Util.addXMLElement(Servico, fixElementName(infRpsElement, "Valores"));

    // The provider block is filled from the batch's CNPJ and municipal registration, not from
    // per-RPS arguments.
    el = Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "Prestador"));
    buildCpfCNPJ(el, loteRPS.getCNPJ());
    Util.addXMLElement(el, fixElementName(infRpsElement, "InscricaoMunicipal"), loteRPS.getInscricaoMunicipal());

    // Created empty here. setIdentificacaoTomador and setEnderecoTomador fill it later.
    Tomador = Util.addXMLElement(infRpsElement, fixElementName(infRpsElement, "Tomador"));
  }

  @Override
  public void setDadosConstrucaoCivil(String dadosConstrucaoCivil, String ARTOuCEI)
  {
    Element cc = Util.addXMLElement(infRpsElement, "ConstrucaoCivil");
    // CodigoObra is written only when non-blank, while Art is always added.
    if (dadosConstrucaoCivil != null && !dadosConstrucaoCivil.trim().equals(""))
      Util.addXMLElement(cc, "CodigoObra", dadosConstrucaoCivil);
    Util.addXMLElement(cc, "Art", ARTOuCEI);
  }

  /**
   * Adiciona o CPF ou CNPJ
   */
  protected void buildCpfCNPJ(final Element prestador, final String sCNPJ)
  {
    Util.addXMLElement(prestador, fixElementName(prestador, "Cnpj"), sCNPJ);
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setRPSSubstituido(int, java.lang.String, int)
   */
  @Override
  public void setRPSSubstituido(final int iRPSSubstituidoNumero, final String sRPSSubstituidoSerie,
      final int iRPSSubstituidoTipo)
  {
    // RpsSubstituido is inserted right after Status (insertXMLElement adds after the node given),
    // so setDadosBasicos must run first; until then Status is null and it is appended.
    addIdentificacaoRPS(infRpsElement, Status, fixElementName(infRpsElement, "RpsSubstituido"), iRPSSubstituidoNumero,
        sRPSSubstituidoSerie, iRPSSubstituidoTipo);
  }

  /**
   * Informa a aliquota do ISS
   */
  protected double getValorAliquota(final double aliquota)
  {
    // Converts a percentage to a fraction, for example 5.0 becomes 0.05, which is then formatted
    // with the "Aliquota" mask "0.0###".
    return aliquota / 100;
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setValoresTotais(double, double, double, double, double, double, double, boolean, double, double, double, double, double, double, double)
   */
  @Override
  public void setValoresTotais(final double valorServico, final double valorDeducoes, final double valorPis,
      final double valorCofins, final double valorInss, final double valorIR, final double valorCSLL,
      final boolean issRetido, final double valorISS, final double valorISSRetido, final double valorOutrasRetencoes,
      final double baseCalculo, final double valorLiquidoNota, final double descontoIncondicionado,
      final double descontoCondicionado)
  {
    // These elements are written even when zero. The fields handled by addValorOpcional are
    // omitted at zero.
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorServicos"), valorServico, getNumberMask());
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorDeducoes"), valorDeducoes, getNumberMask());
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorPis"), valorPis, getNumberMask());
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorCofins"), valorCofins, getNumberMask());
    addValorOpcional(Valores, fixElementName(Valores, "ValorInss"), valorInss);
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorIr"), valorIR, getNumberMask());
    Util.addXMLElement(Valores, fixElementName(Valores, "ValorCsll"), valorCSLL, getNumberMask());
    Util.addXMLElement(Valores, fixElementName(Valores, "IssRetido"), issRetido);
    // Exactly one of ValorIssRetido or ValorIss is emitted, chosen by issRetido.
    if (issRetido)
      Util.addXMLElement(Valores, fixElementName(Valores, "ValorIssRetido"), valorISSRetido, getNumberMask());
    else
      Util.addXMLElement(Valores, fixElementName(Valores, "ValorIss"), valorISS, getNumberMask());
    addValorOpcional(Valores, fixElementName(Valores, "OutrasRetencoes"), valorOutrasRetencoes);

    //bco calc e aliquota
    Util.addXMLElement(Valores, fixElementName(Valores, "BaseCalculo"), baseCalculo, getNumberMask());
    // Uses whatever rate is stored at this moment, 0.0 if setAliquotas has not run yet. The
    // element is kept so a later setAliquotas can correct it.
    aliquotaISSElement = Util.addXMLElement(Valores, fixElementName(Valores, "Aliquota"), getValorAliquota(aliquotaISS),
        getNumberMask("Aliquota"));
    addValorOpcional(Valores, fixElementName(Valores, "ValorLiquidoNfse"), valorLiquidoNota);
    addValorOpcional(Valores, fixElementName(Valores, "DescontoIncondicionado"), descontoIncondicionado);
    addValorOpcional(Valores, fixElementName(Valores, "DescontoCondicionado"), descontoCondicionado);

  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setAliquotas(double, double, double, double, double, double)
   */
  @Override
  public void setAliquotas(final double aAliquotaISS, final double aliquotaPIS, final double aliquotaCOFINS,
      final double aliquotaINSS, final double aliquotaIR, final double aliquotaCSLL)
  {
    this.aliquotaISS = aAliquotaISS;
    // If setValoresTotais already ran, the emitted text is replaced; otherwise the rate is only
    // stored for later. The other rates are not used here.
    if (aliquotaISSElement != null)
    {
      String sAl = Util.formatValue(getValorAliquota(aliquotaISS), getNumberMask("Aliquota"));
      aliquotaISSElement.setTextContent(sAl);
    }
  }

  /**
   * Substitui $ por S
   */
  protected String sanitizeString(final String iStr)
  {
    // Turns CRLF into LF, replaces every $ with S and trims the ends. The $ is escaped because
    // replaceAll treats a bare $ as an end anchor.
    return iStr.replaceAll("\r\n", "\n").replaceAll("\\$", "S").trim();
  }

  /**
   * Adiciona os dados do servi&ccedil;o
   */
  @Override
  public void setDadosServico(final String codigoServico, final String sCodBarCnae, final String codigoServicoApp,
      final String aDiscriminacao, final int iCodigoMunicipioIBGE, final int codigoMunicipioIncidencia)
  {
    Util.addXMLElement(Servico, fixElementName(Servico, "ItemListaServico"), codigoServico);
    if (sCodBarCnae != null && !sCodBarCnae.trim().equals(""))
      Util.addXMLElement(Servico, fixElementName(Servico, "CodigoCnae"), sCodBarCnae);

    // codigoServicoApp is trimmed without a null check, so callers pass "" when there is none.
    if (!codigoServicoApp.trim().equals(""))
      Util.addXMLElement(Servico, fixElementName(Servico, "CodigoTributacaoMunicipio"), codigoServicoApp);

    // The description is cleaned by sanitizeString and passed with 2000 as the size argument.
    Util.addXMLElement(Servico, fixElementName(Servico, "Discriminacao"), sanitizeString(aDiscriminacao), 2000);
    Util.addXMLElement(Servico, fixElementName(Servico, "CodigoMunicipio"), iCodigoMunicipioIBGE);
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setIdentificacaoTomador(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setIdentificacaoTomador(final String sCNPJCPF, final String sNomeTomador, final String sFone,
      final String aInscricaoMunicipal, final String aInscricaoEstadual)
  {
    Element idTomador = Util.getChildElement(Tomador, fixElementName(Tomador, "IdentificacaoTomador"), true);

    // Only the digits are kept. From 1 to 14 digits writes CpfCnpj, with exactly 14 digits going
    // to Cnpj and fewer going to Cpf. More than 14 digits, or none, writes no CpfCnpj at all.
    String sCPFCNPJ = Util.keepOnlyNumbers(sCNPJCPF);
    if (!sCPFCNPJ.equals("") && sCPFCNPJ.length() <= 14)
    {
      Element cepnpj = Util.getChildElement(idTomador, fixElementName(Tomador, "CpfCnpj"), true);

      if (sCPFCNPJ.length() == 14)
        Util.setXMLElement(cepnpj, fixElementName(Tomador, "Cnpj"), sCPFCNPJ);
      else
        Util.setXMLElement(cepnpj, fixElementName(Tomador, "Cpf"), Util.concatLeft(sCPFCNPJ, 11, "0"));
    }
    if (aInscricaoMunicipal != null && !aInscricaoMunicipal.trim().equals(""))
      Util.setXMLElement(idTomador, fixElementName(Tomador, "InscricaoMunicipal"), aInscricaoMunicipal, 30);

    // sNomeTomador must not be null, because it is trimmed without a check.
    if (!sNomeTomador.trim().equals(""))
      Util.setXMLElement(Tomador, fixElementName(Tomador, "RazaoSocial"), sNomeTomador, 115);
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#setEnderecoTomador(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setEnderecoTomador(final String sTipoLogradouro, final String sLogradouro, final String sNumero,
      final String sComplemento,
      final String sBairro, final String sCEP, final String sCodigoMunicipio, final String sUF,
      final String sPaisCodigo, final String sEmail, final String sTelefone)
  {
    String logradouro = sLogradouro;
    // A non-empty type is prefixed with a space, for example "Rua" and "Brasil" give "Rua Brasil".
    if (!sTipoLogradouro.equals(""))
      logradouro = sTipoLogradouro + " " + logradouro;

    // An existing Endereco is reused, so repeated calls update one element instead of adding
    // another.
    Element endereco = (Element) Util.getChildElement(Tomador, fixElementName(Tomador, "Endereco"));
    if (endereco == null)
      endereco = Util.addXMLElement(Tomador, fixElementName(Tomador, "Endereco"));

    if (!logradouro.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Endereco"), sanitizeString(logradouro), 125);//C125
    if (!sNumero.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Numero"), sNumero, 10);//C10
    if (!sComplemento.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Complemento"), sanitizeString(sComplemento), 60);//C60
    if (!sBairro.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Bairro"), sanitizeString(sBairro), 60);//C60
    // The city code is skipped when it is null, empty or "0".
    if (StrUtils.isNullOrEmpty(sCodigoMunicipio) == false && "0".equals(sCodigoMunicipio) == false)
    {
      String munic = sCodigoMunicipio;
      String nro = StrUtils.somenteNumeros(sCodigoMunicipio);
      // Only when the code contains non-digit characters is it looked up by Municipio.getCodIBGE
      // with the state. A null lookup result keeps the text as given, and a code such as "12345"
      // is written unchanged.
      if (nro != null && nro.equals(sCodigoMunicipio) == false)
      {
        String municStr = Municipio.getCodIBGE(sCodigoMunicipio, sUF);
        if (municStr != null)
          munic = municStr;
      }
      Util.setXMLElement(endereco, fixElementName(endereco, "CodigoMunicipio"), munic);
    }
    if (!sUF.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Uf"), sUF);//C2
    if (!sCEP.trim().equals(""))
      Util.setXMLElement(endereco, fixElementName(endereco, "Cep"), sCEP);//N08

    String tel = Util.keepOnlyNumbers(sTelefone);
    // A Contato block is added only when there is an email or a phone with at least one digit.
    // Each call adds a new Contato rather than reusing one.
    if (!sEmail.equals("") || !tel.equals(""))
    {
      Element contato = Util.addXMLElement(Tomador, fixElementName(Tomador, "Contato"));
      if (!tel.equals(""))
        Util.setXMLElement(contato, fixElementName(contato, "Telefone"), tel, 11);//C11
      if (!sEmail.equals(""))
        Util.setXMLElement(contato, fixElementName(contato, "Email"), sEmail, 80);//C80
    }
  }

  protected void addIdentificacaoRPS(final Element parent, final Element NodeAntes, final String IdentificacaoRpsNome,
      final int lRpsNumero,
      final String sRpsSerie, final int iRpsTipo)
  {
    // Inserted into infRpsElement right after NodeAntes, or appended when it is null.
    Element el = Util.insertXMLElement(infRpsElement, NodeAntes, IdentificacaoRpsNome);
    // The mask "0" writes the RPS number with no decimal part.
    Util.addXMLElement(el, fixElementName(el, "Numero"), lRpsNumero, getNumberMask("Numero"));
    Util.addXMLElement(el, fixElementName(el, "Serie"), sRpsSerie);
    Util.addXMLElement(el, fixElementName(el, "Tipo"), iRpsTipo);

  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#getXML()
   */
  @Override
  public String getXML()
      throws Exception
  {
    return getXML(getRPSElement());
  }

  /**
   * Retorna o XML do elemento informado.
   */
  protected String getXML(final Node iElemento)
      throws Exception
  {
    // A fresh Transformer is created on each call. The output has no XML declaration, is declared
    // US-ASCII and is indented.
    Transformer transformer = TransformerFactory.newInstance().newTransformer();

    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //NOI18N
    transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII"); //NOI18N
    transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //NOI18N

    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    transformer.transform(new DOMSource(iElemento), result);
    return writer.toString();
  }

  /* (non-Javadoc)
   * @see br.com.dorrenex.api.nfse.RPS#getRPSElement()
   */
  @Override
  protected Node getRPSElement()
  {
    return rpsElement;
  }

  /**
   * Retorna a m&aacute;scara num&eacute;rica do campo informado.
   */
  protected String getNumberMask(final String campo)
  {
    // For example, "Aliquota" gets "0.0###" and "Numero" gets "0". Any other field uses the
    // parent's getNumberMask().
    if ("Aliquota".equals(campo))
      return "0.0###";
    if ("Numero".equals(campo))
      return "0";

    return getNumberMask();
  }

  /**
   * Adiciona o valor em Valores somente quando diferente de zero.
   */
  private void addValorOpcional(Element el, final String attName, final double valor)
  {
    // Only an exact zero is skipped, so 0.0 is omitted and 0.01 is written, always under Valores.
    if (valor != 0)
      Util.addXMLElement(Valores, attName, valor, getNumberMask());
  }

  /**
   * Intentionally empty here, so the place of service is not written by this class.
   */
  @Override
  public void setEnderecoPrestacao(String sTipoLogradouro, String sLogradouro, String sNumero, String sComplemento,
      String sBairro, String sCEP, String sCodigoMunicipio, String sUF, String sPaisCodigo)
      throws L2Exception
  {
  }

  protected void setIBSCBS(Element elServico, String ibscbs)
      throws L2Exception
  {
    try
    {
      // External general and parameter entities are disabled, and entity references are not
      // expanded, before the fragment is parsed.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = null;
      try
      { //tentar UTF-8
        // If parsing the UTF-8 bytes fails for any reason, the code retries with ISO-8859-1. A
        // failure there propagates and is turned into an L2Exception below.
        doc = builder.parse(new ByteArrayInputStream(ibscbs.getBytes("UTF-8")), "UTF-8");
      }
      catch (Exception e)
      {

      }
      if (doc == null)
      { //tentar ISO
        doc = builder.parse(new ByteArrayInputStream(ibscbs.getBytes("ISO-8859-1")));
      }

      // Removes whitespace-only text nodes, so the merge loops see elements without indentation
      // text.
      DomUtil.removeEmptyTextRecursive(doc);

      if (doc.getDocumentElement() == null)
        throw new L2Exception("XML inválido (IBSCBS).");

      // Nodes must be imported into the RPS document before they can be appended. The owner
      // document is taken from the Rps element, then from InfRps, then from the batch list,
      // whichever is present first.
      Document targetDoc = null;
      if (getRPSElement() != null)
        targetDoc = getRPSElement().getOwnerDocument();
      else
        if (infRpsElement != null)
          targetDoc = infRpsElement.getOwnerDocument();
        else
          if (getLote().getListaRPS() != null)
            targetDoc = getLote().getListaRPS().getOwnerDocument();
      if (targetDoc == null)
        throw new L2Exception("XML destino inválido (IBSCBS).");

      // A root named "_" acts only as a wrapper. For example, with
      // <_><Valores><X/></Valores><Y/></_>, X is appended inside an existing Valores of elServico,
      // and Y, having no same-named match, is appended to elServico as a whole.
      if ("_".equals(doc.getDocumentElement().getTagName()))
      {
        NodeList fls = doc.getDocumentElement().getChildNodes();
        for (int ii = 0; ii < fls.getLength(); ii++)
        {
          Node fl = fls.item(ii);
          Node el = XmlUtils.getChildNode(elServico, fl.getNodeName());
          //adicionar dentro do elemento
          if (el != null)
          {
            NodeList values = fl.getChildNodes();
            for (int k = 0; k < values.getLength(); k++)
              el.appendChild(targetDoc.importNode(values.item(k), true));
          }
          else
            //adicionar FL
            elServico.appendChild(targetDoc.importNode(fl, true));
        }
      }
      else
        //se tiver um elemento root, o utilizar para IBSCBS
        elServico.appendChild(targetDoc.importNode(doc.getDocumentElement(), true));
    }
    catch (SAXException e)
    {
      // On a parse error, the offending input is printed before the message is rethrown as an
      // L2Exception.
      System.out.println("##NFS-e erro na resposta do servidor##\n" + ibscbs + "\n##NFS-e FIM##");
      e.printStackTrace();
      throw new L2Exception(e.getMessage());
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
      throw new L2Exception(e.getMessage());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new L2Exception(e.getMessage());
    }
  }

}
