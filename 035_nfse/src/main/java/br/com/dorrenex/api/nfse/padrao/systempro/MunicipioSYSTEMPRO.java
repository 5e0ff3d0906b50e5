/*
 * Holds the municipality settings for this provider and handles the SOAP traffic with its web
 * service. Requests use SOAP 1.1 with an empty SOAPAction. The URL depends only on whether the
 * environment is production or homologação. prepararMensagem wraps the payload in an operation
 * element together with a CDATA cabecalho. Of the outgoing calls, only batch sending (which signs
 * LoteRps) and gerarNfse build their payloads here; every consulta XML builder throws.
 * processarMensagemRetorno parses any response into one flat TreeMap. Messages are stored as
 * MSGn_* keys with alert and error counts, issued notes as NFSn_* keys, and the protocol, receipt
 * date, batch number and situation under fixed keys.
 */
package br.com.dorrenex.api.nfse.padrao.systempro;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioSYSTEMPRO extends MunicipioABRASF2 {
    /**
     * Both URLs come from SystemProFactory, and getURLWebservice returns one of them whatever the
     * operation code.
     */
    private String urlProducao;
    private String urlHomologacao;
    /**
     * Passed to callService as the SOAP header text for consultaRPS, enviarLote and gerarNfse;
     * consultaLoteRPS passes an empty string instead.
     */
    private static final String SOAP_HEADER_NFSE = "<soap:Header />\n";
    private static final String SOAP_EVELOPE_B = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

    /**
     * The cabecalho sits inside CDATA, so it travels as text and not as child elements of
     * nfseCabecMsg. Its versaoDados of 2.01 matches getVersaoDados. Only the cancel, generate and
     * batch-send bodies include it.
     */
    private static final String CABECALHO_MESSAGE = "<nfseCabecMsg><![CDATA[<?xml version='1.0' encoding='UTF-8' ?>"
            + "<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"0.01\"><versaoDados>2.01"
            + "</versaoDados></cabecalho>]]></nfseCabecMsg>";

    /**
     * Forwarded to each new LoteRPSSYSTEMPRO, which passes it on to every RPS, where
     * prestador_remover_cnae is read.
     */
    private Map<String, Object> configs;

    public MunicipioSYSTEMPRO(int codigoIBGE, String urlProducao, String urlHomologacao,
                Map<String, Object> configs) {
        super(codigoIBGE);
        this.urlProducao = urlProducao;
        this.urlHomologacao = urlHomologacao;
        this.configs = configs;
    }

    @Override
    public String getIdAttribute() {
        return "Id";
    }

    @Override
    public String getSOAPAction(int operacao) {
        // Every operation gets the two-character string "" (two quote marks) as its SOAPAction.
        return "\"\"";
    }

    @Override
    public String getSOAPVersion() {
        return "1.1";
    }

    @Override
    public String fixXML(String xml) {
        return xml
        .replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
        .replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"");
    }


    @Override
    public String getABRASFNS() {
        return "http://www.abrasf.org.br/nfse.xsd";
    }

    @Override
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj,
            String inscricaoMunicipal, int numeroLote) throws Exception {
        return new LoteRPSSYSTEMPRO(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote, configs);
    }

    /**
     * Reads the children of one message node and stores Codigo, Mensagem and Correcao under
     * MSG<indice>_CODIGO, _MENSAGEM and _CORRECAO; any other child name is ignored. Example:
     * indice 2 with a Codigo of E4 puts MSG2_CODIGO=E4 and returns "E4". If a name repeats, the
     * later value overwrites the earlier one. The return value is the code text, or "" when there
     * is no Codigo child, and the caller uses it to classify the message.
     */
    @Override
    protected String processaMensagemRetorno(Map<String, Object> dados, NodeList nodeList, int indice)
    {
        String codigo = "";
        for (int j = 0; j < nodeList.getLength(); j++)
        {
            String nomeNo = nodeList.item(j).getNodeName();
            String valor = nodeList.item(j).getTextContent();
            if (nomeNo.equals("Codigo"))
            {
                dados.put((new StringBuilder())
                    .append("MSG")
                    .append(indice)
                    .append("_CODIGO")
                    .toString(), valor);
                codigo = valor;
            } else
            if (nomeNo.equals("Mensagem"))
                dados.put((new StringBuilder())
                    .append("MSG")
                    .append(indice)
                    .append("_MENSAGEM")
                    .toString(), valor);
            else
            if (nomeNo.equals("Correcao"))
                dados.put((new StringBuilder())
                    .append("MSG")
                    .append(indice)
                    .append("_CORRECAO")
                    .toString(), valor);
        }

        return codigo;
    }

    @Override
    public Map<String, Object> processarMensagemRetorno(String resposta)
            throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
        // The response text is first reduced by getResponseText, and only that result is parsed. A
        // TreeMap keeps the keys sorted by name.
        String xml = getResponseText(resposta);
        Map<String, Object> dados = new TreeMap<>();

        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is what lets every lookup below use getElementsByTagNameNS("*",
        // name), which matches by local name whatever the prefix.
        documentbuilderfactory.setNamespaceAware(true);
        // Any DOCTYPE declaration in the response makes parse throw instead of being processed.
        documentbuilderfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentbuilder = documentbuilderfactory.newDocumentBuilder();
        Document document = documentbuilder.parse(new InputSource(new StringReader(xml)));
        // Whitespace-only text nodes are dropped, so the child loops and the hasChildNodes test
        // below see element and text content only, not indentation.
        DomUtil.removeEmptyTextRecursive(document);

        int alertas = 0;
        int erros = 0;
        int qtdMsgs = 0;
        // desconta os nos sem filhos na numeracao das mensagens
        int index = 0;

        // Only the first ListaMensagemRetorno in the document is read.
        NodeList listaMensagemRetornoList = document.getElementsByTagNameNS("*", "ListaMensagemRetorno");
        if (listaMensagemRetornoList.getLength() > 0)
        {
            NodeList listaMensagemRetorno = listaMensagemRetornoList.item(0).getChildNodes();
            for (int j = 0; j < listaMensagemRetorno.getLength(); j++)
            {
                NodeList nodeList = listaMensagemRetorno.item(j).getChildNodes();
                // Children without their own children get no number, and index shifts the
                // numbering back so that numbers stay consecutive. Example: children [message,
                // empty, message] give j=0 the number 1, then index becomes -1, and j=2 gets
                // 2+(-1)+1=2.
                if (!listaMensagemRetorno.item(j).hasChildNodes())
                {
                    index--;
                    continue;
                }

                String tipoMensagem = processaMensagemRetorno(dados, nodeList, j + index + 1);
                // A code starting with A counts as an alert. Any other code, including the empty
                // code returned when there is no Codigo, counts as an error.
                if (tipoMensagem.startsWith("A"))
                {
                    alertas++;
                    continue;
                }

                erros++;
            }
            // Empty children are counted neither as alerts nor as errors.
            qtdMsgs = erros + alertas;
        }

        // MensagemRetorno fora de ListaMensagemRetorno
        NodeList nodesNomand = document.getElementsByTagNameNS("*", "MensagemRetorno");
        // Only the first MensagemRetorno in the whole document is checked, and it counts only when
        // its parent is not a ListaMensagemRetorno. It is numbered after the list messages: with
        // two list messages it becomes MSG3.
        if (nodesNomand.getLength() > 0 && "ListaMensagemRetorno".equals(nodesNomand.item(0).getParentNode().getLocalName()) == false) {
            NodeList temp = nodesNomand.item(0).getChildNodes();
            qtdMsgs++;
            String tipoMensagem = processaMensagemRetorno(dados, temp, qtdMsgs);
            if (tipoMensagem.startsWith("A")) {
                alertas++;
            } else {
                erros++;
            }
        }


        // These three counts are always present, as 0 when the response has no messages.
        dados.put("QTD_MENSAGENS", qtdMsgs);
        dados.put("QTD_MENSAGENS_ERRO", erros);
        dados.put("QTD_MENSAGENS_ALERTA", alertas);

        // Every CompNfse anywhere in the response adds a group of NFSn_ keys, numbered from 1 in
        // document order.
        NodeList nodeListaNfse = document.getElementsByTagNameNS("*", "CompNfse");
        int j = nodeListaNfse.getLength();
        for (int k = 0; k < j; k++) {
            Node nfse = XmlUtils.getChildNode(nodeListaNfse.item(k), "Nfse");
            Node temp = XmlUtils.getChildNode(nfse, "InfNfse");
            dados.put("NFS" + (k + 1) + "_NUMERO", XmlUtils.getChildNodeValue(temp, "Numero"));
            dados.put("NFS" + (k + 1) + "_CODIGO_VERIFICACAO", XmlUtils.getChildNodeValue(temp, "CodigoVerificacao"));
            String valor = XmlUtils.getChildNodeValue(temp, "DataEmissao");
            dados.put("NFS" + (k + 1) + "_DH_EMISSAO", valor);
            dados.put("NFS" + (k + 1) + "_OUTRAS_INFORMACOES", XmlUtils.getChildNodeValue(temp, "OutrasInformacoes"));
            Node rpsNode = XmlUtils.getChildNode(temp, "DeclaracaoPrestacaoServico");
            rpsNode = XmlUtils.getChildNode(rpsNode, "InfDeclaracaoPrestacaoServico");
            rpsNode = XmlUtils.getChildNode(rpsNode, "Rps");
            // The RPS keys are written only when both Rps and IdentificacaoRps exist, so a note
            // without an RPS has no NFSn_RPS_* entries.
            if (rpsNode != null) {
                rpsNode = XmlUtils.getChildNode(rpsNode, "IdentificacaoRps");
                if (rpsNode != null) {
                    dados.put("NFS" + (k + 1) + "_RPS_NUMERO", XmlUtils.getChildNodeValue(rpsNode, "Numero"));
                    dados.put("NFS" + (k + 1) + "_RPS_SERIE",  XmlUtils.getChildNodeValue(rpsNode, "Serie"));
                    dados.put("NFS" + (k + 1) + "_RPS_TIPO", XmlUtils.getChildNodeValue(rpsNode, "Tipo"));
                }
            }
            // Holds the whole Nfse element serialized as text, not only InfNfse.
            dados.put("NFS" + (k + 1) + "_XML", Util.xmlToString(nfse));
        }
        // QTD_NFS is always present, as 0 when no CompNfse is found.
        dados.put("QTD_NFS", nodeListaNfse.getLength());


        String protocolo = "";
        NodeList nodeFonteDadosEncryptList = document.getElementsByTagNameNS("*", "Protocolo");
        if (nodeFonteDadosEncryptList.getLength() > 0)
        {
            protocolo = nodeFonteDadosEncryptList.item(0).getTextContent();
        }

        // PROTOCOLO is always present: it is the text of the first Protocolo element, or "" when
        // there is none.
        dados.put("PROTOCOLO", protocolo);

        NodeList nodeListaUraList = document.getElementsByTagNameNS("*", "DataRecebimento");
        if (nodeListaUraList.getLength() > 0) {
            String dataRecebimento = nodeListaUraList.item(0).getTextContent();
            // DATA_RECEBIMENTO is left out when the text is empty or equals the
            // 0001-01-01T00:00:00 value; otherwise it is stored as the result of Util.strToDate,
            // not as the raw string.
            if (!dataRecebimento.equals("0001-01-01T00:00:00") && !dataRecebimento.equals("")) {
                dados.put("DATA_RECEBIMENTO", Util.strToDate(dataRecebimento));
            }
        }

        // NUMERO_LOTE and SITUACAO hold the raw text of the first matching element and are missing
        // from the map when that element is absent.
        NodeList nodeListaMunicipioList = document.getElementsByTagNameNS("*", "NumeroLote");
        if (nodeListaMunicipioList.getLength() > 0) {
            dados.put("NUMERO_LOTE", nodeListaMunicipioList.item(0).getTextContent());
        }

        NodeList nodeListaContribuinteList = document.getElementsByTagNameNS("*", "Situacao");
        if (nodeListaContribuinteList.getLength() > 0) {
            dados.put("SITUACAO", nodeListaContribuinteList.item(0).getTextContent());
        }

        return dados;

    }


    @Override
    public String getXMLconsultaLoteRPS(X509Cert certificado, String cnpjEmpresa, String razaoSocial,
            String inscricaoMunicipal, String protocolo) throws Exception {
        // Because this builder throws, consultaLoteRPS throws before any service call unless a
        // subclass overrides this method.
        throw new Exception("M\ufffdtodo n\ufffdo suportado.");
    }

    @Override
    public String consultaLoteRPS(X509Cert certificado, String cnpjEmpresa, String razaoSocial,
            String inscricaoMunicipal, String protocolo) throws Exception {
        // This call uses the callService form without an envelope and with an empty header, unlike
        // enviarLote and gerarNfse.
        String xml = getXMLconsultaLoteRPS(certificado, cnpjEmpresa, razaoSocial, inscricaoMunicipal, protocolo);
        return certificado.callService(getURLWebservice(NFS_CONSULTAR_LOTE), "",
                prepararMensagem(NFS_CONSULTAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
    }

    @Override
    protected boolean getAssinarXMLEnvio(String elemento) {
        // Returns false for every element, so no element is signed through this route; enviarLote
        // signs LoteRps itself instead.
        return false;
    }

    @Override
    protected String getXMLconsultaRPS(X509Cert certificado, String cnpjEmpresa, String inscricaoMunicipal, int numero,
            String serie, int tipo) throws Exception {
        throw new Exception("M\ufffdtodo n\ufffdo suportado.");
    }

    @Override
    public String consultaRPS(X509Cert certificado, String cnpjEmpresa, String inscricaoMunicipal, int numero,
            String serie, int tipo) throws Exception {
        // Since getXMLconsultaRPS throws, the request below is never sent from this class.
        String xml = getXMLconsultaRPS(certificado, cnpjEmpresa, inscricaoMunicipal, numero, serie, tipo);

        return certificado.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), SOAP_HEADER_NFSE,
                prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml), getXMLEncoding(), getSOAPVersion(),
                getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
    }

    @Override
    public String enviarLote(X509Cert certificado, LoteRPS lote) throws Exception {
        // The XML header is prefixed before signing, and only the LoteRps element is signed. The
        // signed text is then escaped into the batch-send body.
        String xml = getXMLHeader() + lote.getXML(false);
        xml = certificado.signXML(xml, getXMLEncoding(), "LoteRps", false);

        return certificado.callService(getURLWebservice(NFS_ENVIAR_LOTE), SOAP_EVELOPE_B, SOAP_HEADER_NFSE,
                prepararMensagem(NFS_ENVIAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(),
                getSOAPAction(NFS_ENVIAR_LOTE));

    }

    @Override
    public String gerarNfse(X509Cert certificado, LoteRPS lote) throws Exception {
        // Unlike enviarLote, this payload is not signed here before it is wrapped.
        String xml = getXMLHeader() + lote.getXML(true);

        return certificado.callService(getURLWebservice(NFS_GERAR_NFSE), SOAP_EVELOPE_B,
                SOAP_HEADER_NFSE, prepararMensagem(NFS_GERAR_NFSE, xml), getXMLEncoding(), getSOAPVersion(),
                getSOAPAction(NFS_GERAR_NFSE));
    }

    @Override
    public String getXMLconsultaSituacaoLoteRPS(X509Cert certificado, String cnpjEmpresa, String inscricaoMunicipal,
            String protocolo) throws Exception {
        throw new Exception("M\ufffdtodo n\ufffdo suportado.");
    }

    @Override
    public String consultaSituacaoLoteRPS(X509Cert certificado, String cnpjEmpresa, String inscricaoMunicipal,
            String protocolo) throws Exception {
        // Throws directly, without building or sending any request.
        throw new Exception("M\ufffdtodo n\ufffdo suportado.");
    }

    @Override
    protected String getSoapEnvelop() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
    }

    @Override
    protected String signXML(X509Cert certificado, String xml, String tag) throws Exception {
        // Signs with the same encoding reported by getXMLEncoding, so signing and sending agree on
        // UTF-8.
        return certificado.signXML(xml, getXMLEncoding(), tag);
    }

    @Override
    protected boolean includeSignatureId() {
        return false;
    }

    @Override
    public String getURLWebservice(int operacao) throws Exception {
        // The operation code is not used, because one endpoint serves every operation in each
        // environment.
        if (getAmbienteProducao()) {
            return this.urlProducao;
        } else {
            return this.urlHomologacao;
        }
    }

    @Override
    public String prepararMensagem(int operacao, String xml){
        // For each known operation, the payload goes through Util.escapeXMLString and is placed as
        // the text of nfseDadosMsg inside an operation element in the provider namespace. Cancel,
        // generate and batch send also carry CABECALHO_MESSAGE. ConsultarNfseRps carries no
        // cabecalho.
        switch (operacao) {
        case NFS_CANCELAR_NFS:
            return "<ns2:CancelarNfse xmlns:ns2=\"http://NFSe.wsservices.systempro.com.br/\">"
                    + CABECALHO_MESSAGE
                    + "<nfseDadosMsg>"
                    + Util.escapeXMLString(xml)
                    + "</nfseDadosMsg>"
                    + "</ns2:CancelarNfse>";
        case NFS_GERAR_NFSE:
            return "<ns2:GerarNfse xmlns:ns2=\"http://NFSe.wsservices.systempro.com.br/\">"
                    + CABECALHO_MESSAGE
                    + "<nfseDadosMsg>"
                    + Util.escapeXMLString(xml)
                    + "</nfseDadosMsg>"
                    + "</ns2:GerarNfse>";
        case NFS_CONSULTAR_NFS_POR_RPS:
            return "<ns2:ConsultarNfseRps xmlns:ns2=\"http://NFSe.wsservices.systempro.com.br/\">"
                    + "<nfseDadosMsg>"
                    + Util.escapeXMLString(xml)
                    + "</nfseDadosMsg>"
                    + "</ns2:ConsultarNfseRps>" ;
        case NFS_ENVIAR_LOTE:
            return "<ns2:EnviarLoteRpsSincrono xmlns:ns2=\"http://NFSe.wsservices.systempro.com.br/\">"
                    + CABECALHO_MESSAGE
                    + "<nfseDadosMsg>"
                    + Util.escapeXMLString(xml)
                    + "</nfseDadosMsg>"
                    + "</ns2:EnviarLoteRpsSincrono>" ;
        default:
            // Any other operation code, for example a batch consulta, gets an empty body.
            return "";
        }
    }

    @Override
    public String getVersaoDados() {
        return "2.01";
    }

    @Override
    public String getXMLEncoding() {
        return "UTF-8";
    }
}
