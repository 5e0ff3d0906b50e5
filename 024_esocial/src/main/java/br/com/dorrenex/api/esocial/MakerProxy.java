/*
 * Static entry points for eSocial and EFD-Reinf: they build a connector around a chosen
 * certificate and then assemble, sign, send and query XML through it. Every method except
 * l2sESocialInit and l2sESocialXMLProcessar receives the connector as a plain Object and gets it
 * back through ESocialConector.get, so l2sESocialInit must run first and its return value must be
 * passed along. Batch and send methods sign any XML that lacks "Signature>" before calling the web
 * service. Query methods wrap bare values in the request XML the service expects.
 */
package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.icp.X509CertA3;
import br.com.dorrenex.api.icp.X509CertMsCapi;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds no instance state; the only shared static state is BUILD_DATE and the DEBUG switch.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MakerProxy {
    // The four CERTIFICADO_* strings are compared case-insensitively against the certificate
    // argument of l2sESocialInit.
    public static final String CERTIFICADO_A1 = "A1";
    public static final String CERTIFICADO_A3 = "A3";
    public static final String CERTIFICADO_MSCAPI = "MsCapi";
    // Only the int form is used in the shown code, where tipoAmb 1 marks production.
    protected static final String AMBIENTE_PRODUCAO = "1";
    protected static final int AMBIENTE_PRODUCAO_INT = 1;
    public static final String VERSION_NUMBER = "1.3.0";
    private static final String CERTIFICADO_NULL = "NULO";

    // Passed to Authorization.checkAuthB for production environments; stays null if the fixed date
    // fails to parse.
    public static Date BUILD_DATE;
    static {
        SimpleDateFormat fmtBuild = new SimpleDateFormat("yyyy-MM-dd");
        try {
            BUILD_DATE = fmtBuild.parse("2021-07-13");
        } catch (ParseException e) {
            // A parse failure is only printed, so class loading still succeeds with BUILD_DATE
            // left null.
            e.printStackTrace();
        }
    }
    // When true, l2sESocialXMLDefinirValor prints every value it sets.
    private static boolean DEBUG = false;

    // Returns the connector as an Object that the other l2s methods take back; certificate picks
    // the certificate kind, and serialNumber and password go straight to its constructor.
    public static final Object l2sESocialInit(int tipoAmb, String UF, String strServer, String certificate, String serialNumber, String password)
            throws Exception {
        // Only tipoAmb 1 counts as production; any other number skips the checkAuthB calls below.
        boolean isProducao = tipoAmb == AMBIENTE_PRODUCAO_INT;

        X509Cert cert = null;

        // Each real certificate kind calls checkAuthB with its own label, and only in production,
        // before the certificate object is created.
        if (CERTIFICADO_A1.equalsIgnoreCase(certificate)) {
            if (isProducao)
                Authorization.checkAuthB("ESOCIAL-A1", BUILD_DATE);
            cert = new X509CertA1(serialNumber, password);
        } else if (CERTIFICADO_A3.equalsIgnoreCase(certificate)) {
            if (isProducao)
                Authorization.checkAuthB("ESOCIAL-A3", BUILD_DATE);
            cert = new X509CertA3(serialNumber, password);
        } else if (CERTIFICADO_MSCAPI.equalsIgnoreCase(certificate)) {
            if (isProducao)
                Authorization.checkAuthB("ESOCIAL-MSCAPI", BUILD_DATE);
            cert = new X509CertMsCapi(serialNumber, password);
        } else if (CERTIFICADO_NULL.equalsIgnoreCase(certificate)) {
            // Certificado fictício: não assina nem envia nada
            cert = new X509Cert() {
                protected KeyStore createKeyStore() throws Exception {
                    return null;
                }

                protected void loadCertInfos() throws Exception {
                }

                @Override
                public void signDocument(Document doc, List<Node> parentNode, String signNodeToSign, String signNodeToSignId, boolean removeEmptyLines,
                        boolean assinarFilhos, String[] prefixo, boolean removerNode) throws Exception {
                }

                @Override
                public final Document signDocumentoXML(String xmlDocument, String tagAssinar, String atributoIdTag) throws Exception {
                    // Only parses the XML from UTF-8 and adds no signature, with external entities
                    // and external DTD loading turned off.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setNamespaceAware(true);
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    return db.parse(new ByteArrayInputStream(xmlDocument.getBytes("UTF-8")));
                }

                public String signXML(String xmlString, String tagToSign, String tagToIgnore, boolean removeEmptyLines) throws Exception {
                    return xmlString;
                }

                @Override
                public Date getExpirationDate() throws Exception {
                    return new Date();
                }

                public Date getStartDate() throws Exception {
                    return new Date();
                }

                @Override
                public String getCPFCNPJ(boolean removeSeparadores) throws Exception {
                    // Fixed document number, so the startup log line in l2sESocialInit still has
                    // something to print.
                    return "12345978901234";
                }

                protected String postSOAP(String urlWS, String mensagemSOAP, String contentTypeValue, String actionValue, String wsHttpVersion, String soapNS)
                        throws Exception {
                    // Returns this text instead of calling any service, so sends through this
                    // certificate yield it as the response body.
                    return "NAO SUPORTADO.";
                }
            };

        }

        // cert stays null only when certificate matched none of the four names, which falls
        // through to the exception below.
        if (cert != null) {
            ESocialConector conector = new ESocialConector(tipoAmb, UF, strServer);
            // The trust store and certificate are set on the connector before it is returned, so
            // every later call uses them.
            cert.setTrustStore("ICPBR", null);
            conector.setCert(cert);

            // Reads the document number and expiry from the certificate; for the NULO kind the
            // expiry printed is the current date.
            System.out.println("e-Social: CERTIFICADO: " + cert.getCPFCNPJ(true) + ", Expira em: " + DateUtils.format(cert.getExpirationDate(), "yyyy-MM-dd"));
            return conector;
        }
        throw new L2Exception("eSocial: Tipo de conector n\u00c3\u00a3o suportado: " + certificate);
    }

    // Signs the tags listed in ESocialConector.TAGS_ESOCIAL and returns the signed XML text.
    public static final String l2sESocialSignXML(Object conector, String xmlString) throws Exception {
        return ESocialConector.get(conector).autoSign(xmlString, ESocialConector.TAGS_ESOCIAL);
    }

    public static final String l2sESocialEnviarLoteEventos(Object conector, String xmlLote) throws Exception {
        ESocialConector esocial = ESocialConector.get(conector);
        // indexOf must be greater than 0, so a match at position 0 is ignored; a real
        // "<Signature>" tag puts the match at 1 or later and skips re-signing.
        if (xmlLote.indexOf("Signature>") <= 0)
            xmlLote = esocial.autoSign(xmlLote, ESocialConector.TAGS_ESOCIAL);
        return esocial.callWsEnviarLoteEventos(xmlLote);
    }

    public static final String l2sESocialConsultarLoteEventos(Object conector, String xmlOrProtocol) throws Exception {
        // Input without any '<' is taken as a bare protocol number. For example "ABC123" becomes a
        // consultaLoteEventos request whose protocoloEnvio is ABC123.
        if (xmlOrProtocol.indexOf("<") < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/consulta/retornoProcessamento/v1_0_0\">\n");
            sb.append("<consultaLoteEventos>\n");
            sb.append("<protocoloEnvio>").append(xmlOrProtocol).append("</protocoloEnvio>\n");
            sb.append("</consultaLoteEventos>\n");
            sb.append("</eSocial>\n");
            xmlOrProtocol = sb.toString();
        }
        return ESocialConector.get(conector).callWsConsultarLoteEventos(xmlOrProtocol);
    }

    // objEventosXMLs may be one event or a List of events; each event is either XML text or an
    // ESocialXMLBuilder.
    public static String l2sESocialXMLMontarLoteEventos(Object conector, int grupo, Object objEventosXMLs) throws Exception {
        ESocialConector thisConector = ESocialConector.get(conector);
        X509Cert sCert = thisConector.getCert();

        List<Object> eventosXMLs;
        // A single non-list value is wrapped in a one-element list so the loop below handles both
        // cases the same way.
        if (objEventosXMLs instanceof List) {
            eventosXMLs = (List<Object>) objEventosXMLs;
        } else {
            eventosXMLs = new ArrayList<Object>();
            eventosXMLs.add(objEventosXMLs);
        }
        if (eventosXMLs.size() == 0)
            throw new L2Exception("Informe ao menos 01 (um) evento para o lote.");

        StringBuilder sb = new StringBuilder();
        sb.append("<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/v1_1_1\">\n");
        // grupo is written unchanged as the batch's grupo attribute.
        sb.append("<envioLoteEventos grupo=\"").append(grupo).append("\">\n");

        sb.append("<ideEmpregador>\n");
        // Employer and transmitter identification come from the connector, not from the events.
        sb.append("<tpInsc>").append(thisConector.getEmpregadorTpInsc()).append("</tpInsc>\n");
        sb.append("<nrInsc>").append(thisConector.getEmpregadorDoc()).append("</nrInsc>\n");
        sb.append("</ideEmpregador>\n");

        sb.append("<ideTransmissor>\n");
        sb.append("<tpInsc>").append(thisConector.getTransmissorTpInsc()).append("</tpInsc>\n");
        sb.append("<nrInsc>").append(thisConector.getTransmissorDoc()).append("</nrInsc>\n");
        sb.append("</ideTransmissor>\n");

        sb.append("<eventos>\n");

        for (Object evento : eventosXMLs) {
            // Elements that are neither String nor ESocialXMLBuilder are skipped without error, so
            // the batch may hold fewer events than the list.
            if (evento instanceof String) {
                addEvento(thisConector, sCert, thisConector.getCharset(), sb, (String) evento);
            } else if (evento instanceof ESocialXMLBuilder) {
                addEvento(thisConector, sCert, thisConector.getCharset(), sb, ((ESocialXMLBuilder) evento).getXML());
            }
        }

        sb.append("</eventos>\n");
        sb.append("</envioLoteEventos>\n");
        sb.append("</eSocial>");
        return sb.toString();
    }

    public static final ESocialXMLBuilder l2sESocialXMLCriarEvento(Object conector, String servico, String event, String versao) throws Exception {
        return ESocialXMLBuilder.criarEvento(ESocialConector.get(conector), servico, event, versao);
    }

    // Checks the slash-separated path before delegating to setValue, and returns the same builder
    // so calls can be chained.
    public static final ESocialXMLBuilder l2sESocialXMLDefinirValor(Object builderXMLEvento, String propPath, Object value, String type) throws Exception {
        if (DEBUG)
            System.out.println("l2sESocialXMLDefinirValor: " + propPath + " = " + value + "(" + type + ")");
        ESocialXMLBuilder builder = ESocialXMLBuilder.get(builderXMLEvento);
        if (StrUtils.isNullOrEmpty(propPath))
            throw new L2Exception("O nome da tag n\u00c3\u00a3o pode ser vazio.");
        // A leading or doubled slash makes an empty segment and throws, as in "a//b". String.split
        // drops trailing empty strings, so "a/b/" passes as "a" and "b".
        for (String tag : propPath.split("/")) {
            if (StrUtils.isNullOrEmpty(tag))
                throw new L2Exception("O nome da tag n\u00c3\u00a3o pode ser vazio: '" + tag + "'");
        }
        builder.setValue(propPath, value, type);
        return builder;
    }

    public static final Map<String, Object> l2sESocialXMLProcessar(String xmlDoc) throws Exception {
        return LerXML.processarXML(xmlDoc);
    }

    // Appends one evento element to sb, using the Id attribute of the root's first child element
    // as the evento Id.
    private static final void addEvento(ESocialConector conector, X509Cert sCert, String charset, StringBuilder sb, String evento) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        // The event is encoded with the connector's charset before parsing, so the charset must
        // match the encoding the XML declares.
        Document doc = db.parse(new ByteArrayInputStream(evento.getBytes(charset)));
        // Removing empty text nodes makes getFirstChild return the first element rather than
        // indentation whitespace.
        DomUtil.removeEmptyTextRecursive(doc);

        Node firstChild = doc.getDocumentElement().getFirstChild();
        Node idAttr = firstChild.getAttributes().getNamedItem("Id");
        String idTag = idAttr.getTextContent();

        sb.append("<evento Id=\"").append(idTag).append("\">\n");

        // Same position rule as the batch check: a match at index 0 counts as unsigned.
        if (evento.indexOf("Signature>") > 0) {
            // já assinado
            sb.append(evento);
        } else {
            String eventoAssinado = null;
            // A connector without a certificate appends the event unsigned.
            if (sCert == null) {
                eventoAssinado = evento;
            } else {
                eventoAssinado = conector.autoSign(evento, ESocialConector.TAGS_ESOCIAL);
            }
            sb.append(eventoAssinado);
        }

        sb.append("</evento>\n");
    }

    // Builds the ConsultaInformacoesConsolidadas body from the three arguments and sends it
    // through the generic Reinf query path.
    public static String l2sEFDReinfConsultaInformacoesConsolidadas(Object conector, String tipoDeInscricaoDoContribuinte, String numeroDeInscricaoDoContribuinte,
            String numeroDoProtocoloDeFechamento) throws Exception {
        ESocialConector thisConector = ESocialConector.get(conector);

        StringBuilder sbDados = new StringBuilder();
        sbDados
                .append("<sped:ConsultaInformacoesConsolidadas>")
                .append("<sped:tipoInscricaoContribuinte>")
                .append(tipoDeInscricaoDoContribuinte)
                .append("</sped:tipoInscricaoContribuinte>")
                .append("<sped:numeroInscricaoContribuinte>")
                .append(numeroDeInscricaoDoContribuinte)
                .append("</sped:numeroInscricaoContribuinte>")
                .append("<sped:numeroProtocoloFechamento>")
                .append(numeroDoProtocoloDeFechamento)
                .append("</sped:numeroProtocoloFechamento>")
                .append("</sped:ConsultaInformacoesConsolidadas>");

        return thisConector.callWsEnviarEFDReinfConsultasReinf(
                sbDados.toString(),
                "http://sped.fazenda.gov.br/ConsultasReinf/ConsultaInformacoesConsolidadas",
                "ConsultaInformacoesConsolidadasResponse");
    }

    public static final String l2sEFDReinfEnviarLote(Object conector, String xmlLote) throws Exception {
        ESocialConector thisConector = ESocialConector.get(conector);
        // Unsigned batches are signed with the eSocial tag list before sending, the same way as
        // l2sESocialEnviarLoteEventos.
        if (xmlLote.indexOf("Signature>") <= 0)
            xmlLote = thisConector.autoSign(xmlLote, ESocialConector.TAGS_ESOCIAL);
        return thisConector.callWsEnviarEFDReinfEnviarLote(xmlLote);
    }

    public static String l2sEFDReinfConsultasReinf(Object conector, String operation, String xmlDados) throws Exception {
        ESocialConector thisConector = ESocialConector.get(conector);
        return thisConector.callWsEnviarEFDReinfConsultasReinf(xmlDados,
                "http://sped.fazenda.gov.br/ConsultasReinf/" + operation,
                operation + "Response");
    }
}
