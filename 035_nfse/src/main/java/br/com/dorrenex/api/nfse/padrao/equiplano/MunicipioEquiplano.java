/*
 * Connects to the Equiplano NFS-e web service for one municipality. It holds the endpoint URLs and
 * idEntidade, and it builds, sends and parses the service's messages. Lote sending and
 * cancellation wrap signed XML in CDATA inside a SOAP 1.1 envelope and post it with the
 * certificate. Lote queries are posted as a form with login, password and idEntidade instead.
 * processarMensagemRetorno turns a response into a flat map of MSGn_, NFS1_ and status keys.
 */
package br.com.dorrenex.api.nfse.padrao.equiplano;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioEquiplano extends Municipio
{
    /**
     * SOAP 1.1 envelope template. The single %s receives the operation element that
     * prepararMensagem(X509Cert, int, String) builds.
     */
    private final static String SOAP_HB =
        // @formatter:off
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://services.enfsws.es\">" 
          + "<soapenv:Header/>"
        +"<soapenv:Body>"
        +"%s"
        +"</soapenv:Body>"
        +"</soapenv:Envelope>";
        //@formatter:on

    private String numCNPJ;
    private String nomeEntidade;
    private String urlProducao;
    private String urlHomologacao;
    private int codigoIBGE;
    private String idEntidade;

    public MunicipioEquiplano(final int codigoIBGE, final String idEntidade, final String urlProducao, final String urlHomologacao)
    {
        this.codigoIBGE = codigoIBGE;
        this.idEntidade = idEntidade;
        this.urlProducao = urlProducao;
        this.urlHomologacao = urlHomologacao;
    }

    @Override
    public String getURLWebservice(final int servico) throws Exception
    {
        // The service code is not used: every operation goes to the same URL, chosen only by the
        // production or homologation environment.
        return getAmbienteProducao() ? urlProducao : urlHomologacao;
    }

    @Override
    public LoteRPS newLoteRPS(final Conector conector, final String razaoSocial, final String cnpj, final String inscricaoMunicipal, final int numeroLote) throws Exception
    {
        return new LoteRPSEquiplano(conector, cnpj, inscricaoMunicipal, numeroLote, idEntidade);
    }

    @Override
    public String getVersaoDados()
    {
        return "1";
    }

    @Override
    public String getSOAPVersion()
    {
        return "1.1";
    }

    @Override
    public String fixXML(final String texto)
    {
        // Rewrites four spellings of a UTF-8 declaration into encoding="iso-8859-1", normalizing
        // single quotes to double. For example, encoding='UTF-8' becomes encoding="iso-8859-1",
        // which matches getXMLHeader.
        return texto.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"")
                    .replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"")
                    .replace("encoding='utf-8'", "encoding=\"iso-8859-1\"")
                    .replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
    }

    public String getCNPJEntidade()
    {
        return numCNPJ;
    }

    public String getNomeEntidade()
    {
        return nomeEntidade;
    }

    @Override
    public int getCodIBGE()
    {
        return codigoIBGE;
    }

    @Override
    public String getIdAttribute()
    {
        return "id";
    }

    @Override
    public String prepararMensagem(final int operacao, final String mensagem)
    {
        // Sending, lote queries, the RPS query and cancellation return the message unchanged.
        // NFS_CONSULTAR_NFS returns null. NFS_CONSULTAR_NFS_FAIXA and any other code return "".
        switch (operacao)
        {
                case NFS_ENVIAR_LOTE:
                    return mensagem;
                case NFS_CONSULTAR_SITUACAO_LOTE:
                    return mensagem;
                case NFS_CONSULTAR_LOTE:
                    return mensagem;
                case NFS_CONSULTAR_NFS_POR_RPS:
                    return mensagem;
                case NFS_CONSULTAR_NFS:
                    return null;
                case NFS_CONSULTAR_NFS_FAIXA:
                    break;
                case NFS_CANCELAR_NFS:
                    return mensagem;
        }
        return "";
    }

    @Override
    public String getSOAPAction(final int operacao) throws Exception
    {
        // Only these four operations have a SOAPAction, each a quoted URN. Any other code gets
        // null.
        switch (operacao)
        {
                case NFS_ENVIAR_LOTE:
                    return "\"urn:esRecepcionarLoteRps\"";
                case NFS_CONSULTAR_SITUACAO_LOTE:
                    return "\"urn:esConsultarSituacaoLoteRps\"";
                case NFS_CONSULTAR_LOTE:
                    return "\"urn:esConsultarLoteRps\"";
                case NFS_CANCELAR_NFS:
                    return "\"urn:esCancelarNfse\"";
        }
        return null;
    }

    @Override
    public String getABRASFNS()
    {
        return null;
    }

    @Override
    public Map<String, Object> processarMensagemRetorno(final String xml) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException
    {
        // The response text comes from getResponseText and is parsed below as a standalone
        // document.
        final String retorno = getResponseText(xml);

        final Map<String, Object> mp = new TreeMap<>();
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the "*" lookups below match erro and situacao_codigo_nfse with
        // any prefix.
        dbf.setNamespaceAware(true);
        final DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        docBuilder.setErrorHandler(getErrorHandler());
        final Document doc = docBuilder.parse(new InputSource(new StringReader(retorno)));
        // Removing whitespace-only text nodes means child iteration in processaMensagemRetorno
        // sees only elements.
        DomUtil.removeEmptyTextRecursive(doc);

        int erros = 0;
        int alertas = 0;
        int total = 0;
        // Each erro element becomes MSG1_, MSG2_, and so on. Code 00001 is recorded but not
        // counted, codes starting with OK count as alerts, and anything else counts as an error.
        // For example, the codes 00001, OK12 and E40 give one alert, one error and a total of 2.
        final NodeList nos = doc.getElementsByTagNameNS("*", "erro");
        if (nos.getLength() > 0)
        {
            final int qtd = nos.getLength();
            final int inicio = 1;
            for (int i = 0; i < qtd; i++)
            {
                final String result = processaMensagemRetorno(mp, nos.item(i).getChildNodes(), inicio + i);
                if (!result.equals("00001"))
                {
                    if (result.startsWith("OK"))
                        alertas++;
                    else
                        erros++;
                }
            }
            total = erros + alertas;
        }

        // The three counts are always written, with 0 when there is no erro element.
        mp.put("QTD_MENSAGENS", total);
        mp.put("QTD_MENSAGENS_ERRO", erros);
        mp.put("QTD_MENSAGENS_ALERTA", alertas);

        int qtdNota = 0;
        final Element el = doc.getDocumentElement();
        // At most one note is read, from direct children of the root element. Its presence is
        // keyed on numero_nfse and it is stored under the NFS1_ prefix.
        if (!StrUtils.isNullOrEmpty(Util.getChildValue(el, "numero_nfse")))
        {
            final int nota = 1;
            qtdNota = 1;
            mp.put("NFS" + nota + "_NUMERO", Util.getChildValue(el, "numero_nfse"));
            mp.put("NFS" + nota + "_SERIE", Util.getChildValue(el, "serie_nfse"));
            final String cod = Util.getChildValue(el, "cod_verificador_autenticidade");
            mp.put("NFS" + nota + "_CODIGO_VERIFICACAO", cod);
            mp.put("NFS" + nota + "_TIPO", null);
            mp.put("NFS" + nota + "_SITUACAO", Util.getChildValue(el, "situacao_codigo_nfse"));
            // The issue date is parsed from data_nfse and hora_nfse joined by a space.
            mp.put("NFS" + nota + "_DH_EMISSAO", DateUtils.getDate(Util.getChildValue(el, "data_nfse") + " " + Util.getChildValue(el, "hora_nfse")));
            mp.put("NFS" + nota + "_XML", Util.getChildValue(el, "codigo_html"));
            mp.put("NFS" + nota + "_URL", Util.getChildValue(el, "link_nfse"));
            mp.put("NFS" + nota + "_LINK", Util.getChildValue(el, "link_nfse"));
        }
        mp.put("QTD_NFS", qtdNota);

        // When a situacao_codigo_nfse element exists, non-empty text in the first one gives
        // SITUACAO 4 and SUCESSO true, and empty text gives 3 and false. With no such element,
        // neither key is set.
        final NodeList situacaoNfse = doc.getElementsByTagNameNS("*", "situacao_codigo_nfse");
        if (situacaoNfse.getLength() > 0)
        {
            final String cod = situacaoNfse.item(0).getTextContent();
            mp.put("SITUACAO", StrUtils.isNullOrEmpty(cod) ? 3 : 4);
            mp.put("SUCESSO", StrUtils.isNullOrEmpty(cod) == false);
        }
        return mp;
    }

    /**
     * Scans the children of one erro element. An unprefixed name is matched ignoring case, while a
     * prefixed name must end exactly with ":cdMensagem" or ":dsMensagem". Returns the last
     * cdMensagem value, or "" when there is none.
     */
    private String processaMensagemRetorno(final Map<String, Object> mp, final NodeList nodes, final int ID)
    {
        String result = "";
        for (int i = 0; i < nodes.getLength(); i++)
        {
            final String name = nodes.item(i).getNodeName();
            final String value = nodes.item(i).getTextContent();

            if (name.equalsIgnoreCase("cdMensagem") || name.endsWith(":cdMensagem"))
            {
                mp.put("MSG" + ID + "_CODIGO", value);
                result = value;
            }

            if (name.equalsIgnoreCase("dsMensagem") || name.endsWith(":dsMensagem"))
                mp.put("MSG" + ID + "_MENSAGEM", value);

        }
        return result;
    }

    @Override
    public String consultaLoteRPS(final X509Cert cert, final String cnpj, final String razaoSocial, final String inscricaoMunicipal, final String protocolo) throws Exception
    {
        // A protocol of three parts separated by ";" is read as series, number and key, and the
        // query uses number, series and cadastro. Any other protocol is sent whole as
        // codigo_autenticidade. For example, "A;15;X9" queries number 15 of series A, while "A;15"
        // is sent as an authentication code.
        String numero = null;
        String serie = null;
        final String[] vs = protocolo.split(";");
        String chave;
        if (vs.length == 3)
        {
            serie = vs[0];
            numero = vs[1];
            chave = vs[2];
        }
        else
        {
            chave = protocolo;
        }

        // @formatter:off
        final String msg = "<nfse>"
                         +      "<pesquisa>"
                         +        (numero == null 
                                    ? "<codigo_autenticidade>"+ chave +"</codigo_autenticidade>"  
                                    : "<numero>"+ numero +"</numero><serie>"+ serie +"</serie><cadastro>"+ inscricaoMunicipal +"</cadastro>") 
                         +      "</pesquisa>"
                         +  "</nfse>";
        //@formatter:on

        final String url = getURLWebservice(NFS_ENVIAR_LOTE);
        // The query is posted as a form to the NFS_ENVIAR_LOTE URL. It carries login and senha
        // from the certificate's login and password parameters, plus idEntidade, and the XML goes
        // in field f1.
        final Map<String, String> headers = new TreeMap<>();
        final Map<String, String> post = new TreeMap<>();
        final String login = String.valueOf(cert.getParam("login"));
        final String senha = String.valueOf(cert.getParam("password"));
        post.put("login", login);
        post.put("senha", senha);
        post.put("idEntidade", idEntidade);

        final Map<String, Object> dados = new TreeMap<>();
        dados.put("f1", msg);
        return cert.postData(url, headers, post, dados, "UTF-8", true);
    }

    @Override
    public String consultaSituacaoLoteRPS(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final String protocolo) throws Exception
    {
        // Runs the same query as consultaLoteRPS, with razaoSocial set to null.
        return consultaLoteRPS(cert, cnpj, null, inscricaoMunicipal, protocolo);
    }

    @Override
    public String consultaRPS(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final int numero, final String serie, final int tipo) throws Exception
    {
        // Returns null.
        return null;
    }

    private String prepararMensagem(final X509Cert cert, final int operacao, final String mensagem)
    {
        String operanda = "";
        // Maps the operation to its service element name. NFS_CONSULTAR_NFS_SERIE,
        // NFS_CONSULTAR_NFS_FAIXA and unknown codes leave the name empty.
        switch (operacao)
        {
                case NFS_ENVIAR_LOTE:
                    operanda = "esRecepcionarLoteRps";
                    break;
                case NFS_CONSULTAR_SITUACAO_LOTE:
                    operanda = "esConsultarSituacaoLoteRps";
                    break;
                case NFS_CONSULTAR_LOTE:
                    operanda = "esConsultarLoteRps";
                    break;
                case NFS_CONSULTAR_NFS_POR_RPS:
                    operanda = "esConsultarNfsePorRps";
                    break;
                case NFS_CONSULTAR_NFS_SERIE:
                    break;
                case NFS_CONSULTAR_NFS:
                    operanda = "esConsultarNfse";
                    break;
                case NFS_CONSULTAR_NFS_FAIXA:
                    break;
                case NFS_CANCELAR_NFS:
                    operanda = "esCancelarNfse";
                    break;
        }

        // The message goes inside CDATA, so its markup and signature reach the service unescaped.
        // nrVersaoXml is fixed at 1.
        final String input = "<ser:" + operanda + ">"
                             + "<ser:nrVersaoXml>1</ser:nrVersaoXml>"
                             + "<ser:xml><![CDATA[" + mensagem + "]]></ser:xml>"
                             + "</ser:" + operanda + ">";

        return String.format(SOAP_HB, input);
    }

    @Override
    public String enviarLote(final X509Cert cert, final LoteRPS lote) throws Exception
    {
        // The ISO-8859-1 declaration is placed before the signed lote XML, which is then wrapped
        // in the esRecepcionarLoteRps envelope. The expected response element is
        // esRecepcionarLoteRpsResponse.
        final String msg = getXMLHeader() + lote.getXML(true);

        return cert.postSOAP11( getURLWebservice(NFS_ENVIAR_LOTE), prepararMensagem(cert, NFS_ENVIAR_LOTE, msg), "UTF-8",
                                "esRecepcionarLoteRpsResponse", getSOAPAction(NFS_ENVIAR_LOTE));
    }

    @Override
    public String cancelarNFSe(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final Map<String, Object> dados) throws Exception
    {
        // Only the digits of the CNPJ are sent.
        final String cpfCnpj = StrUtils.somenteNumeros(cnpj);
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
          .append("<es:esCancelarNfseEnvio ").append("xmlns:es=\"http://www.equiplano.com.br/esnfs\" ")
                                             .append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                                             .append("xsi:schemaLocation=\"http://www.equiplano.com.br/enfs esCancelarNfseEnvio_v01.xsd\">")

          .append("<prestador>")
          .append("<nrInscricaoMunicipal>").append(inscricaoMunicipal).append("</nrInscricaoMunicipal>")
          .append("<cnpj>").append(cpfCnpj).append("</cnpj>")
          .append("<idEntidade>").append(getIdEntidade()).append("</idEntidade>")
          .append("</prestador>")

          .append("<nrNfse>").append(dados.get("NFSE_NUMERO")).append("</nrNfse>");

          // A missing MOTIVO becomes empty. A present motive is escaped, so "A & B" is sent as "A
          // &amp; B".
          sb.append("<dsMotivoCancelamento>").append(escaparXML(String.valueOf(dados.containsKey("MOTIVO") ? dados.get("MOTIVO") : ""))).append("</dsMotivoCancelamento>");

          sb.append("</es:esCancelarNfseEnvio>");

        // Signs the esCancelarNfseEnvio element before it is wrapped in the SOAP envelope.
        final String msg = cert.signXML(sb.toString(), "UTF-8", "esCancelarNfseEnvio", true);
        return cert.postSOAP11(getURLWebservice(NFS_CANCELAR_NFS), prepararMensagem(cert, NFS_CANCELAR_NFS, msg), "UTF-8", 
                               "esCancelarNfseResponse", getSOAPAction(NFS_CANCELAR_NFS));
    }

    @Override
    public String cancelarNFSe(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final String numeroNota, final String codigo, final String motivoCancelamento) throws Exception
    {
        // Maps the arguments onto the keys the map overload uses: NFSE_NUMERO and MOTIVO, with
        // codigo stored under PROTOCOLO.
        final Map<String, Object> dados = new TreeMap<>();
        dados.put("NFSE_NUMERO", numeroNota);
        dados.put("MOTIVO", motivoCancelamento);
        dados.put("PROTOCOLO", codigo);
        return cancelarNFSe(cert, cnpj, inscricaoMunicipal, dados);
    }

    private static String escaparXML(final String texto)
    {
        // & is replaced first so that the entities added for < and > are not escaped again. For
        // example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean destacaIssRetido()
    {
        return false;
    }

    public String getIdEntidade()
    {
        return idEntidade;
    }

    @Override
    protected String getXMLHeader()
    {
        // This ISO-8859-1 declaration is the same encoding that fixXML converts UTF-8 declarations
        // to.
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    }

}
