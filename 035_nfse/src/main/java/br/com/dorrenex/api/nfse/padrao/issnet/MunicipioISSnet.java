/*
 * Supplies the endpoints and message texts for municipalities of this standard on top of
 * MunicipioABRASF. It picks the production or test URL, builds the query and cancel request XMLs
 * as plain strings, and creates batches as LoteRPSISSnet. prepararMensagem wraps a request XML,
 * escaped, inside an operation element for a SOAP 1.1 body, and getSOAPAction returns the matching
 * quoted action. Both must get the same tipo constant so the body and the action header agree.
 * Documents get no Id attribute and signatures no Id.
 */
package br.com.dorrenex.api.nfse.padrao.issnet;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.UnsupportedEncodingException;

public class MunicipioISSnet extends MunicipioABRASF {

  /**
   * Production URL; when it is null, getURLWebservice throws in production mode.
   */
  private String urlProducao = null;
  /**
   * Test URL, returned whenever production mode is off, with no null check.
   */
  private String urlHomologacao;

  public MunicipioISSnet(int codMunicipio, String prod, String hom) {
    super(codMunicipio);
    urlProducao = prod;
    urlHomologacao = hom;
  }

  @Override
  protected boolean getAssinarPedidoCancelamento() {
    return false;
  }

  @Override
  public String getURLWebservice(int tipoConexao) throws Exception {
    // Only getAmbienteProducao decides the URL; tipoConexao is ignored, so every operation uses
    // the same endpoint.
    if (getAmbienteProducao()) {
      if (urlProducao != null)
        return urlProducao;
      throw new L2Exception("Ambiente de produ\ufffd\ufffdo n\ufffdo configurado. Necess\ufffdrio atualizar a sua API.");
    }

    return urlHomologacao;
  }

  @Override
  public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String im, String protocoloLote) throws Exception {
    cnpj = Util.keepOnlyNumbers(cnpj);
    // The digit count picks the tag: "123.456.789-01" keeps 11 digits and gives Cpf, a 14-digit
    // CNPJ gives Cnpj, and an empty string also gives Cpf.
    String cpfcnpj = (cnpj.length() <= 11) ? "Cpf" : "Cnpj";

    // @formatter:off
    String resp =
        getXMLHeader() +
        "<ConsultarLoteRpsEnvio xmlns=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_consultar_lote_rps_envio.xsd\" " +
        "xmlns:ts=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_simples.xsd\" " +
        "xmlns:tc=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_complexos.xsd\">" +
        "<Prestador>" +  
        "<tc:CpfCnpj><tc:"+ cpfcnpj +">"+cnpj+"</tc:"+ cpfcnpj + "></tc:CpfCnpj>" + 
        "<tc:InscricaoMunicipal>"+ im +"</tc:InscricaoMunicipal>" + 
        "</Prestador>" + 
        "<Protocolo>"+ protocoloLote +"</Protocolo>" + 
        "</ConsultarLoteRpsEnvio>";
    // @formatter:on

    return resp;
  }

  @Override
  public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) {
    cnpj = Util.keepOnlyNumbers(cnpj);
    // Same Cpf/Cnpj choice as getXMLconsultaLoteRPS, but this message declares only the default
    // and tc namespaces, with no ts.
    String cpfcnpj = (cnpj.length() <= 11) ? "Cpf" : "Cnpj";

    // @formatter:off
    String resp =
      getXMLHeader() +    
      "<ConsultarSituacaoLoteRpsEnvio xmlns=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_consultar_situacao_lote_rps_envio.xsd\" " +
        "xmlns:tc=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_complexos.xsd\">" +
        "<Prestador>" +  
        "<tc:CpfCnpj><tc:"+ cpfcnpj +">"+cnpj+"</tc:"+ cpfcnpj + "></tc:CpfCnpj>" + 
        "<tc:InscricaoMunicipal>"+ inscricaoMunicipal +"</tc:InscricaoMunicipal>" + 
        "</Prestador>" + 
        "<Protocolo>"+ protocolo +"</Protocolo>" + 
      "</ConsultarSituacaoLoteRpsEnvio>";
    // @formatter:on

    return resp;
  }

  @Override
  protected String signXML(X509Cert cert, String xml, String tag) throws Exception {
    // The last argument is false only for InfPedidoCancelamento and true for every other tag;
    // X509Cert.signXML decides what that flag controls.
    return cert.signXML(xml, getXMLEncoding(), tag, !tag.equals("InfPedidoCancelamento"));
  }

  /**
   * cnpj goes in as passed, without keepOnlyNumbers, and always under a Cnpj tag; numero and tipo
   * print as decimal ints.
   */
  @Override
  protected String getXMLconsultaRPS(X509Cert cert, String cnpj, String im, int numero, String serie, int tipo) {
    // @formatter:off
    return getXMLHeader() +
        "<ConsultarNfseRpsEnvio xmlns=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_consultar_nfse_rps_envio.xsd\" " +
          "xmlns:tc=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_complexos.xsd\" " +
          "xmlns:ts=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_simples.xsd\">" +
          "<IdentificacaoRps><tc:Numero>"+ numero +"</tc:Numero>" +
          "<tc:Serie>"+ serie +"</tc:Serie>" +
          "<tc:Tipo>"+ tipo +"</tc:Tipo>" +
          "</IdentificacaoRps>" +
          "<Prestador>" +
            "<tc:CpfCnpj>" +
                "<tc:Cnpj>"+ cnpj +"</tc:Cnpj>" +
            "</tc:CpfCnpj>" +
            "<tc:InscricaoMunicipal>"+ im +"</tc:InscricaoMunicipal>" +
          "</Prestador>" +
        "</ConsultarNfseRpsEnvio>";
    // @formatter:on
  }

  /**
   * No XML header here. String.format fills, in order, numero, cnpj, im, getCodIBGE() and
   * codigoCancelamento. getCodIBGE() fills %d, so it must return an integral value or format
   * throws IllegalFormatConversionException. For example, numero "123" becomes
   * <tc:Numero>123</tc:Numero>.
   */
  @Override
  protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String im, String numero, String codigoCancelamento, String motivo) throws Exception {
    // @formatter:off
    String resp2 = "<cc:CancelarNfseEnvio xmlns:cc=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_cancelar_nfse_envio.xsd\" " +
        "xmlns:tc=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_complexos.xsd\" " +
        "xmlns:ts=\"http://www.issnetonline.com.br/webserviceabrasf/vsd/tipos_simples.xsd\">" +
        "<Pedido>" +
          "<tc:InfPedidoCancelamento>" +
          "<tc:IdentificacaoNfse>" +
          		"<tc:Numero>%s</tc:Numero>"+
          		"<tc:Cnpj>%s</tc:Cnpj>"+
          		"<tc:InscricaoMunicipal>%s</tc:InscricaoMunicipal>"+
          		"<tc:CodigoMunicipio>%d</tc:CodigoMunicipio>"+
          "</tc:IdentificacaoNfse>"+
          "<tc:CodigoCancelamento>%s</tc:CodigoCancelamento>"+
          "</tc:InfPedidoCancelamento>"+
          "</Pedido>"+
        "</cc:CancelarNfseEnvio>";
    // @formatter:on

    return  String.format(resp2, numero, cnpj, im, getCodIBGE(), codigoCancelamento);
  }

  /**
   * Each known tipo puts the request XML, escaped so it travels as element text rather than
   * markup, inside an <xml> child of an operation element in the nfd namespace. For example,
   * NFS_ENVIAR_LOTE gives a RecepcionarLoteRps element holding the escaped batch.
   */
  @Override
  public String prepararMensagem(int tipo, String xml) {
    String tipoMsg;
    switch (tipo) {
      case NFS_ENVIAR_LOTE:
        tipoMsg = "<RecepcionarLoteRps xmlns=\"http://www.issnetonline.com.br/webservice/nfd\"><xml>" +
            Util.escapeXMLString(xml) +
            "</xml></RecepcionarLoteRps>";
        break;
      case NFS_CONSULTAR_SITUACAO_LOTE:
        tipoMsg = "<ConsultaSituacaoLoteRPS xmlns=\"http://www.issnetonline.com.br/webservice/nfd\"><xml>" +
            Util.escapeXMLString(xml) +
            "</xml></ConsultaSituacaoLoteRPS>";
        break;
      case NFS_CONSULTAR_NFS:
      	tipoMsg = "";
      	break;
      case NFS_CONSULTAR_LOTE:
        tipoMsg = "<ConsultarLoteRps xmlns=\"http://www.issnetonline.com.br/webservice/nfd\"><xml>" +
            Util.escapeXMLString(xml) +
            "</xml></ConsultarLoteRps>";
        break;
      case NFS_CONSULTAR_NFS_POR_RPS:
      	tipoMsg = "<ConsultaNFSePorRPS xmlns=\"http://www.issnetonline.com.br/webservice/nfd\"><xml>" +
            Util.escapeXMLString(xml) +
            "</xml></ConsultaNFSePorRPS>";
        break;
      case NFS_CANCELAR_NFS:
      	// Same wrapping as the other cases, built with String.format instead of concatenation.
      	tipoMsg = String.format("<CancelarNfse xmlns=\"%s\"><xml>%s</xml></CancelarNfse>", "http://www.issnetonline.com.br/webservice/nfd", Util.escapeXMLString(xml));
        break;
      // Unknown types give an empty string rather than an exception.
      default:
        tipoMsg = "";
        break;
    }

    return tipoMsg;
  }

  /**
   * Each action is the nfd namespace followed by an operation name. For example, NFS_CANCELAR_NFS
   * ends in /CancelarNfse, the same name as the body element built by prepararMensagem.
   */
  @Override
  public String getSOAPAction(int tipo) throws Exception {
    String tipoAcao;
    switch (tipo) {
      case NFS_ENVIAR_LOTE:
        tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/RecepcionarLoteRps";
        break;
      case NFS_CONSULTAR_SITUACAO_LOTE:
        tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/ConsultaSituacaoLoteRPS";
        break;
      case NFS_CONSULTAR_NFS:
      	tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/ConsultarNfse";
      	break;
      case NFS_CONSULTAR_LOTE:
        tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/ConsultarLoteRps";
        break;
      case NFS_CONSULTAR_NFS_POR_RPS:
      	tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/ConsultaNFSePorRPS";
        break;
      case NFS_CANCELAR_NFS:
        tipoAcao = "http://www.issnetonline.com.br/webservice/nfd/CancelarNfse";
        break;
      default:
        // Unknown types return an empty string, without quotes.
        return "";
    }

    // '"' is a char, but the String operand makes this string concatenation, so the action comes
    // back enclosed in double quotes.
    return '"' + tipoAcao + '"';
  }

  @Override
  public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
    // Batches for these municipalities are always LoteRPSISSnet, which applies the tc: naming and
    // the namespaces.
    return new LoteRPSISSnet(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
  }

  @Override
  public String getVersaoDados() {
    return "";
  }

  @Override
  public String getSOAPVersion() {
    // SOAP 1.1, matching the quoted SOAPAction and the soapenv namespace of getSoapEnvelop.
    return "1.1";
  }

  @Override
  public String getABRASFNS() {
    // This is the batch-submission schema URI, the same one LoteRPSISSnet sets as the default
    // namespace of EnviarLoteRpsEnvio.
    return "http://www.issnetonline.com.br/webserviceabrasf/vsd/servico_enviar_lote_rps_envio.xsd";
  }

  @Override
  protected String getXMLHeader() {
    // The declared utf-8 matches the charset getXMLBytes uses to encode the text.
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
  }

  @Override
  public String getIdAttribute() {
    // não coloca Id nos documentos
    return "";
  }

  @Override
  protected boolean includeSignatureId() {
    return false;
  }

  @Override
  public String fixXML(String xml) {
    // No post-processing: the XML is returned exactly as given.
    return xml;
  }

  @Override
  protected String getSoapEnvelop() {
    //@formatter:off
    return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
        "<soapenv:Header/>" +
        "<soapenv:Body>@@BODY@@</soapenv:Body>" +
        "</soapenv:Envelope>";
    //@formatter:on
  }
  
  @Override
  protected byte[] getXMLBytes(String xml) {
  	try {
			// UTF-8 matches the header's declared encoding. Every Java platform must support
			// UTF-8, so the fallback to the default charset runs only if that lookup reports it
			// unsupported.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
  	return xml.getBytes();
  }
}
