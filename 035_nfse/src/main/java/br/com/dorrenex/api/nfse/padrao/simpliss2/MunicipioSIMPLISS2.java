/*
 * Adapts the shared municipality client to SIMPLISS2 web services. Each operation builds its
 * request XML as a string and may sign it. It then wraps the XML with prepararMensagem in an
 * operation-specific request element that carries the fixed cabecalho and puts the data in CDATA.
 * The result goes to the certificate's callService together with the SOAP 1.1 envelope and action.
 * Every operation goes to one URL per environment, taken from the constructor, and getResponseText
 * reduces each reply to the text of its root element.
 */
package br.com.dorrenex.api.nfse.padrao.simpliss2;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MunicipioSIMPLISS2 extends MunicipioABRASF2 {
    /**
     * The header is itself CDATA text inside nfseCabecMsg and declares version 2.03, matching
     * getVersaoDados.
     */
    private static final String CABECALHO = "<nfseCabecMsg><![CDATA[<cabecalho versao=\"2.03\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/nfse.xsd\">\n" + "<versaoDados>2.03</versaoDados>\n" + "</cabecalho>]]></nfseCabecMsg>";
    
    private String urlHomologacao;
    private String urlProducao;

    public MunicipioSIMPLISS2(int codigoIBGE, String wsHomologacao, String wsProducao) {
        super(codigoIBGE);
        urlHomologacao = wsHomologacao;
        urlProducao = wsProducao;
    }

    @Override 
    public String getURLWebservice(int operacao) throws Exception {
        // The operation code is not consulted: every call goes to the production or test URL
        // depending only on the environment flag.
        if (getAmbienteProducao()) {
            return urlProducao;
        } else {
            return urlHomologacao;
        }
    }
    
    @Override
    public String getVersaoDados() {
        return "2.03";
    }
    
    @Override
    public String getSOAPVersion() {
        return "1.1";
    }
    
    @Override
    public String getSOAPAction(int tipo) {
        // Actions come back wrapped in double quotes for the SOAP 1.1 SOAPAction header;
        // lote-situation, range queries and unknown codes get an empty action.
        String urlOperacao = "http://nfse.abrasf.org.br/INfseService/";
        switch (tipo) {
            case NFS_ENVIAR_LOTE:
                return "\"" + urlOperacao + "RecepcionarLoteRps\"";
            case NFS_CONSULTAR_SITUACAO_LOTE:
                return "";
            case NFS_CONSULTAR_NFS:
                return "\"" + urlOperacao + "ConsultarNfse\"";
            case NFS_CONSULTAR_LOTE:
                return "\"" + urlOperacao + "ConsultarLoteRps\"";
            case NFS_CONSULTAR_NFS_POR_RPS:
                return "\"" + urlOperacao + "ConsultarNfseRps\"";
            case NFS_CONSULTAR_NFS_FAIXA:
                return "";
            case NFS_GERAR_NFSE:
                return "\"" + urlOperacao + "GerarNfse\"";
            case NFS_CANCELAR_NFS:
                return "\"" + urlOperacao + "CancelarNfse\"";
            default:
                return "";
        }
    }
    
    @Override
    public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
        // Order matters: the XML is built, then signed on InfPedidoCancelamento, and only then
        // wrapped, because prepararMensagem places it inside CDATA. No SOAP header is sent.
        String xml = getCancelarNFSeXML(cnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento);
        xml = signXML(cert, xml, "InfPedidoCancelamento");
        String url = getURLWebservice(NFS_CANCELAR_NFS);
        return cert.callService(url, getSoapEnvelop(), "", prepararMensagem(NFS_CANCELAR_NFS, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
    }

    protected String getCancelarNFSeXML(String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento) throws Exception {
        StringBuilder sb = new StringBuilder(getXMLHeader());
        // The Id is derived from the number, e.g. NFS-e 123 gives Id "Cancelamento_NF123". Values
        // are appended as given, so they must already be valid XML text.
        sb.append("<CancelarNfseEnvio ").append("xmlns=\"http://www.abrasf.org.br/nfse.xsd\">\n")
            .append("<Pedido>\n")
            .append("<InfPedidoCancelamento Id=\"Cancelamento_NF").append(numeroNFSe).append("\" >")
            .append("<IdentificacaoNfse>\n")
            .append("<Numero>").append(numeroNFSe).append("</Numero>")                
            .append("<Cnpj>").append(cnpj).append("</Cnpj>")                
            .append("<InscricaoMunicipal>").append(inscricaoMunicipal).append("</InscricaoMunicipal>")
            .append("<CodigoMunicipio>").append(getCodIBGE()).append("</CodigoMunicipio>")
            .append("</IdentificacaoNfse>")
            .append("<CodigoCancelamento>").append(codigoCancelamento).append("</CodigoCancelamento>")
            .append("</InfPedidoCancelamento>\n")
            .append("</Pedido>\n")                
            .append("</CancelarNfseEnvio>");
        
        return sb.toString();
    }

    @Override
    protected String getXMLHeader() {
        // No XML declaration is prefixed, since each request XML ends up embedded in a CDATA
        // section.
        return "";
    }    
    
    @Override
    protected boolean getAssinarPedidoCancelamento() {
        return false;
    }
    
    @Override
    public LoteRPS newLoteRPS(Conector conector, 
                              String razaoSocial,    
                              String cnpj, 
                              String inscricaoMunicipal, 
                              int numeroLote) throws Exception {
        // Only conector, cnpj, inscricaoMunicipal and numeroLote reach the lote.
        return new LoteRPSSIMPLISS2(conector, cnpj, inscricaoMunicipal, numeroLote);
    }  
    
    @Override
    public String getABRASFNS() {
        return "http://www.abrasf.org.br/nfse.xsd";
    }    
    
    @Override
    protected String signXML(X509Cert cert, String xml, String tag) throws Exception {
        return cert.signXML(xml, getXMLEncoding(), tag, false);
    }
    
    @Override
    public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String numeroProtocolo) throws Exception {
        // This request is sent unsigned and with an empty SOAP header, whereas enviarLote and
        // consultaRPS pass getSoapHeader(cert).
        String xml = getXMLHeader() + "<ConsultarLoteRpsEnvio " + "xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + 
                "<Prestador><CpfCnpj><Cnpj>" + cnpj + "</Cnpj></CpfCnpj>" +
                "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" +
                "</Prestador>" +
                "<Protocolo>" + numeroProtocolo + "</Protocolo>" + 
                "</ConsultarLoteRpsEnvio>";
        
        String url = getURLWebservice(NFS_CONSULTAR_LOTE);
        return cert.callService(url, getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
    }
    
    @Override
    public String enviarLote(X509Cert cert, LoteRPS loteRPS) throws Exception {
        // getXML(true) produces the lote XML; with the empty header, nothing is prepended.
        String xml = getXMLHeader() + loteRPS.getXML(true);       
        String url = getURLWebservice(NFS_ENVIAR_LOTE);
        String soapHeader = getSoapHeader(cert);
        return cert.callService(url, getSoapEnvelop(), soapHeader, prepararMensagem(NFS_ENVIAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
    }
    
    @Override
    public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroProtocolo) throws Exception  {
        // Reuses the lote query, so a situation request is sent as ConsultarLoteRpsEnvio.
        // razaoSocial goes as null, but the lote query does not put it in the XML.
        return consultaLoteRPS(cert, cnpj, null, inscricaoMunicipal, numeroProtocolo);
    }
    
    @Override
    public String consultaRPS(X509Cert cert, String cpfCnpj, String inscricaoMunicipal, int numeroRPS, String serieRPS, int tipoRPS) throws Exception {
        String xmlCompleto = getXMLHeader() + "<ConsultarNfseRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" + 
                "<IdentificacaoRps><Numero>" + numeroRPS + "</Numero><Serie>" + serieRPS + "</Serie><Tipo>" + tipoRPS + "</Tipo></IdentificacaoRps>" +
                "<Prestador><Cnpj>" + cpfCnpj + "</Cnpj><InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal></Prestador>" + 
                "</ConsultarNfseRpsEnvio>";
        // The XML is signed on the Prestador element, and this must happen before prepararMensagem
        // puts it in CDATA.
        xmlCompleto = signXML(cert, xmlCompleto, "Prestador");
        String url = getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS);
        String soapHeader = getSoapHeader(cert);
        return cert.callService(url, getSoapEnvelop(), soapHeader, prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xmlCompleto), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
    }

    @Override
    protected String getSoapEnvelop() {
        // @@BODY@@ marks where the wrapped message goes inside soapenv:Body.
        return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soapenv:Header/>" + "<soapenv:Body>@@BODY@@</soapenv:Body>" + "</soapenv:Envelope>";
    }
    
    @Override
    protected String getResponseText(String response) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // respostas do webservice não trazem DOCTYPE; bloqueia entidades externas
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The reply is read as UTF-8 bytes. Whitespace-only text nodes are removed first, so the
        // result is the root's text, such as an inner XML reply carried as text, trimmed of
        // surrounding blanks.
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
        DomUtil.removeEmptyTextRecursive(doc);
        String r = doc.getDocumentElement().getTextContent();
        r = r.trim();          
        return r;
    }
    
    @Override
    protected String[] getXMLTopNodes() {
        return new String[]{"CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta", "ConsultarLoteRpsResponse", "ConsultarLoteRpsResponse", "RecepcionarLoteRpsResponse"};
    }    
    
    @Override
    public String prepararMensagem(int tipo, String xml) {
        String ans;
        switch (tipo) {
            case NFS_ENVIAR_LOTE:
            case NFS_GERAR_NFSE:
                // Sending a lote and generating an NFS-e share the RecepcionarLoteRpsRequest
                // wrapper. The payload sits in CDATA, so it must not contain the sequence "]]>".
                ans = "<nfse:RecepcionarLoteRpsRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" + CABECALHO + "<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg></nfse:RecepcionarLoteRpsRequest>";
                break;
            case NFS_CANCELAR_NFS:
                ans = "<nfse:CancelarNfseRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" + CABECALHO + "<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg></nfse:CancelarNfseRequest>";
                break;                
            case NFS_CONSULTAR_NFS_POR_RPS:
                ans = "<nfse:ConsultarNfseRpsRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" + CABECALHO + "<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg></nfse:ConsultarNfseRpsRequest>";
                break;
            case NFS_CONSULTAR_NFS:
                // Plain NFS-e queries and unknown codes produce an empty message.
                ans = "";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
            // Situation and lote queries share the ConsultarLoteRpsRequest wrapper.
            case NFS_CONSULTAR_LOTE:
                ans = "<nfse:ConsultarLoteRpsRequest xmlns:nfse=\"http://nfse.abrasf.org.br\">" + CABECALHO + "<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg></nfse:ConsultarLoteRpsRequest>";
                break;
            default:
                ans = "";
        }        
        return ans;
    }
    
    @Override
    public String getLoteIdAttribute() {
        return "Id";
    }
}
