/*
 * Adapts the ABRASF municipality client to the SIMPLISS web service. Each operation builds its
 * request XML as a string and signs it where needed. It then appends an sis:pParam block carrying
 * the certificate's CPF/CNPJ and its SENHA parameter, and wraps the result in an operation element
 * through prepararMensagem. The message is sent with cert.callService inside the SOAP 1.1 envelope
 * from getSoapEnvelop, to the URL chosen by environment and with the action from getSOAPAction.
 * fixXML and getResponseText wrap embedded XML in CDATA before it is parsed.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MunicipioSIMPLISS extends MunicipioABRASF
{
    /**
     * Endpoints are fixed at construction; getURLWebservice picks between them.
     */
    private String urlHomologacao;
    private String urlProducao;

    public MunicipioSIMPLISS(int codigo, String urlHomologacao, String urlProducao)
    {
        super(codigo);
        this.urlHomologacao = urlHomologacao;
        this.urlProducao = urlProducao;
    }

    @Override
    public String getURLWebservice(int tipo) throws Exception
    {
        // The choice depends only on the environment; tipo is ignored, so every operation goes to
        // the same URL.
        if(getAmbienteProducao())
            return this.urlProducao;

        return this.urlHomologacao;
    }

    @Override
    public String prepararMensagem(int tipo, String message)
    {
        // Any type without a case here yields an empty message.
        String str = "";

        switch (tipo)
        {
            case NFS_ENVIAR_LOTE:
            case NFS_GERAR_NFSE:
                // Sending a lot and generating an NFS-e share the same RecepcionarLoteRps wrapper.
                str = "<sis:RecepcionarLoteRps xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\">"
                        + message + "</sis:RecepcionarLoteRps>";
                break;
            case NFS_CANCELAR_NFS:
                // The cancel wrapper also declares the nfse prefix alongside sis.
                str = "<sis:CancelarNfse xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\" xmlns:nfse=\"http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd\">"
                        + message + "</sis:CancelarNfse>";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
                str = "<sis:ConsultarSituacaoLoteRps xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\">"
                        + message + "</sis:ConsultarSituacaoLoteRps>";
                break;
            case NFS_CONSULTAR_LOTE:
                str = "<sis:ConsultarLoteRps xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\">"
                        + message + "</sis:ConsultarLoteRps>";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                str = "";
                break;
            case NFS_CONSULTAR_NFS_FAIXA:
                str = "";
        }
        return str;
    }

    @Override
    public String getVersaoDados()
    {
        return "";
    }

    @Override
    public String getSOAPVersion()
    {
        // Matches the soapenv namespace used in getSoapEnvelop.
        return "1.1";
    }

    @Override
    public String getSOAPAction(int codeOperation)
    {
        // The action URIs keep their surrounding double quotes, as the SOAP 1.1 SOAPAction header
        // is a quoted string. Operations without an action get an empty string.
        String SoapAction = "";

        switch (codeOperation)
        {
            case NFS_ENVIAR_LOTE:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/RecepcionarLoteRps\"";
                break;
            case NFS_GERAR_NFSE:
                SoapAction = "";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/ConsultarSituacaoLoteRps\"";
                break;
            case NFS_CANCELAR_NFS:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/CancelarNfse\"";
                break;
            case NFS_CONSULTAR_NFS_SERIE:
                SoapAction = "";
                break;
            case NFS_CONSULTAR_NFS:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/ConsultarNfse\"";
                break;
            case NFS_CONSULTAR_LOTE:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/ConsultarLoteRps\"";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                SoapAction = "\"http://www.sistema.com.br/Sistema.Ws.Nfse/INfseService/ConsultarNfsePorRps\"";
                break;
            case NFS_CONSULTAR_NFS_FAIXA:
                SoapAction = "";
        }

        return SoapAction;
    }

    @Override
    public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSE,
                               String codigoCancelamento, String motivoCancelamento) throws Exception
    {
        // Sign first and append the credentials afterwards, so the signature covers only
        // InfPedidoCancelamento and not the pParam block.
        String xml = getCancelarNFSeXML(cnpj, inscricaoMunicipal, numeroNFSE, codigoCancelamento);

        xml = signXML(cert, xml, "InfPedidoCancelamento");

        String xml2 = xml + getDadosAcesso(cert);

        return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), this.getSoapEnvelop(), "", prepararMensagem(NFS_CANCELAR_NFS, xml2),
                getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
    }

    protected String getCancelarNFSeXML(String cnpj, String inscricaoMunicipal, String numeroNFSE,
        String codigoCancelamento) throws Exception
    {
        // The Id is built from the note number, so note 123 gives "Cancelamento_NF123".
        // getXMLHeader adds nothing here.
        String xml = getXMLHeader()
                + "<sis:CancelarNfseEnvio xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\" xmlns=\"http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd\">\n<Pedido>\n<InfPedidoCancelamento Id=\"Cancelamento_NF"
                + numeroNFSE + "\" ><IdentificacaoNfse>\n<Numero>" + numeroNFSE + "</Numero><Cnpj>" + cnpj
                + "</Cnpj><InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal><CodigoMunicipio>"
                + getCodIBGE() + "</CodigoMunicipio></IdentificacaoNfse>"
                + "<CodigoCancelamento>" + codigoCancelamento + "</CodigoCancelamento></InfPedidoCancelamento>\n</Pedido>\n</sis:CancelarNfseEnvio>";
        return xml;
    }

    private String getDadosAcesso(X509Cert cert) throws Exception
    {
        // Uses the sis prefix without declaring it; it resolves only because prepararMensagem
        // places this block inside a wrapper that declares sis. The sis1 prefix is declared
        // locally.
        return "<sis:pParam xmlns:sis1=\"http://www.sistema.com.br/Sistema.Ws.Nfse.Cn\"><sis1:P1>" + cert.getCPFCNPJ()
                + "</sis1:P1><sis1:P2>" + cert.getParam("SENHA") + "</sis1:P2>" + "</sis:pParam>";
    }

    @Override
    protected String getXMLHeader()
    {
        // Para o provedor não utilizar o XML Header
        return "";
    }

    @Override
    protected boolean getAssinarPedidoCancelamento()
    {
        return false;
    }

    @Override
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj,
                              String inscricaoMunicipal, int numeroLote) throws Exception
    {
        // razaoSocial is not forwarded to the lot.
        return new LoteRPSSIMPLISS(conector, cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    public String getABRASFNS()
    {
        // The same namespace is the default xmlns in every request built here.
        return "http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd";
    }

    @Override
    public String getIdAttribute()
    {
        // Lowercase "id"; LoteRPSSIMPLISS uses it to name the LoteRps attribute.
        return "id";
    }

    @Override
    protected String signXML(X509Cert cert, String xml, String target) throws Exception
    {
        return cert.signXML(xml, getXMLEncoding(), target, false);
    }

    @Override
    public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal,
                                  String numeroProtocolo) throws Exception
    {
        // This query is sent unsigned; only the credentials block is appended.
        String xml = getXMLHeader()
                + "<sis:ConsultarLoteRpsEnvio xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\" xmlns=\"http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd\"><Prestador>"
                + "<Cnpj>" + cnpj + "</Cnpj>" + "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>"
                + "</Prestador><Protocolo>" + numeroProtocolo + "</Protocolo></sis:ConsultarLoteRpsEnvio>";

        String xml2 = xml + getDadosAcesso(cert);

        return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), this.getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_LOTE, xml2),
                getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
    }

    @Override
    public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception
    {
        // getXML(true) updates QuantidadeRps and signs the InfRps elements before the credentials
        // are appended.
        String xml = getXMLHeader() + lote.getXML(true);

        String xml2 = xml + getDadosAcesso(cert);

        // This is the only call here that passes getSoapHeader(cert); the other operations pass an
        // empty header.
        return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE), this.getSoapEnvelop(), this.getSoapHeader(cert),
                prepararMensagem(NFS_ENVIAR_LOTE, xml2), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
    }

    @Override
    public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal,
                                          String numeroProtocolo) throws Exception
    {
        // Skips getXMLHeader, which gives the same result because that header is empty.
        String xml = "<sis:ConsultarSituacaoLoteRpsEnvio xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\" xmlns=\"http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd\"><Prestador>"
                + "<Cnpj>" + cnpj + "</Cnpj>" + "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>"
                + "</Prestador><Protocolo>" + numeroProtocolo + "</Protocolo></sis:ConsultarSituacaoLoteRpsEnvio>";

        String xml2 = xml + getDadosAcesso(cert);

        return cert.callService(getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), this.getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, xml2),
                getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
    }

    @Override
    public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numeroRPS, String serieRPS,
                              int tipoRPS) throws Exception
    {
        String xml = getXMLHeader()
                + "<sis:ConsultarNfseRpsEnvio xmlns:sis=\"http://www.sistema.com.br/Sistema.Ws.Nfse\" xmlns=\"http://www.sistema.com.br/Nfse/arquivos/nfse_3.xsd\">"
                + "<IdentificacaoRps><tipos:Numero>" + numeroRPS + "</tipos:Numero><tipos:Serie>" + serieRPS
                + "</tipos:Serie><tipos:Tipo>" + tipoRPS + "</tipos:Tipo></IdentificacaoRps><Prestador><tipos:Cnpj>"
                + cnpj + "</tipos:Cnpj><tipos:InscricaoMunicipal>" + inscricaoMunicipal
                + "</tipos:InscricaoMunicipal></Prestador>" + "</sis:ConsultarNfseRpsEnvio>";

        // Signs over the Prestador element before the credentials are appended.
        xml = signXML(cert, xml, "Prestador");

        String xml2 = xml + getDadosAcesso(cert);

        return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), "", prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml2), getXMLEncoding(), getSOAPVersion(),
                getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
    }

    @Override
    public String fixXML(String xml)
    {
        // Wraps the content of return in CDATA, so the XML it carries is read as text when the
        // superclass processes it.
        return super.fixXML(xml.replace("<return>", "<return><![CDATA[").replace("</return>", "\n]]></return>"));
    }

    protected String getSoapEnvelop()
    {
        // Uses a SOAP 1.1 envelope with an empty header; the body holds only the @@BODY@@ token.
        return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
    }

    protected String getResponseText(String strResposta)
            throws SAXException, IOException, ParserConfigurationException
    {
        // A declaration found past index 10 means an XML document is embedded inside the response.
        // One at index 0, the normal document start, triggers nothing.
        String resposta = strResposta;

        // XML embutido no resultado: protege o conteúdo como CDATA
        if (resposta.lastIndexOf("<?xml version=\"1.0\"") > 10)
        {
            // Only the RecepcionarLoteRpsResult and ConsultarLoteRpsResult payloads are protected
            // this way; other results are left as they are.
            resposta = resposta.replace("<RecepcionarLoteRpsResult>", "<RecepcionarLoteRpsResult><![CDATA[")
                    .replace("</RecepcionarLoteRpsResult>", "]]></RecepcionarLoteRpsResult>")
                    .replace("<ConsultarLoteRpsResult>", "<ConsultarLoteRpsResult><![CDATA[")
                    .replace("</ConsultarLoteRpsResult>", "]]></ConsultarLoteRpsResult>");
        }

        // The literal match is case-sensitive, so the utf-8 and UTF-8 spellings are checked
        // separately. Once the last occurrence lies past index 10, every occurrence is removed.
        if (resposta.lastIndexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>") > 10)
        {
            resposta = StrUtils.replaceAll(resposta, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
        }

        if (resposta.lastIndexOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") > 10)
        {//ignora o cabeçalho que estiver no início da resposta
            resposta = StrUtils.replaceAll(resposta, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Rejects any response that carries a DOCTYPE declaration.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder()
                .parse(new ByteArrayInputStream(resposta.getBytes("UTF-8")));
        DomUtil.removeEmptyTextRecursive(doc);

        // The comparison ignores case and uses suffixes, so a root named "ns:CompNfse" matches
        // "CompNfse" and the whole response text is returned.
        String nomeNode = doc.getDocumentElement().getNodeName().toLowerCase();
        for (String node : getXMLTopNodes())
        {
            if (nomeNode.endsWith(node.toLowerCase()))
            {
                return resposta;
            }
        }

        // For any other root, such as a SOAP envelope, only the trimmed text inside it is
        // returned, which strips the wrapping markup.
        return doc.getDocumentElement().getTextContent().trim();
    }

    protected String[] getXMLTopNodes()
    {
        // Case in this list does not matter, because each entry is lowercased before it is
        // compared.
        return new String[]{"CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta",
                "ConsultarSituacaoLoteRpsResponse", "ConsultarLoteRpsResponse", "RecepcionarLoteRpsResponse"};
    }
}
