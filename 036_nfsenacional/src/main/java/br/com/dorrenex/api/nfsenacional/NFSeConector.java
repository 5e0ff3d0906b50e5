/*
 * Wraps the national NFS-e REST services behind a connector object that holds the environment
 * choice, the client certificate and the two base URLs (ADN and SEFIN) chosen by the constructor.
 * Each public operation builds a resource path and calls the private callServer. callServer
 * performs the HTTPS request with the certificate's SSL socket factory and returns a LinkedHashMap
 * of string keys describing the request, status, raw response, parsed JSON and error text; the
 * operation then adds its own derived keys. The two submit methods first fill missing Id
 * attributes, sign the XML and pack it with XmlUtils.gzipXml into a JSON body, and readXmlResponse
 * pulls fields out of the XML replies. Instances are numbered from a static counter, and one
 * static stats map is shared by all of them.
 */
package br.com.dorrenex.api.nfsenacional;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class NFSeConector implements Serializable {

    // Captured once at class load from the running JVM and exposed through getJavaVersion and the
    // stats map.
    public static final String JAVA_VERSAO  = System.getProperty("java.version");
    public static final String VERSAO       = "1.2.8";
    public static final String COMPILE_DATE = "2026-08-03";
    public static final boolean DEBUG       = false;
    
    // Certificate type labels exposed for callers; nothing in this class branches on them.
    public final static String CERTIFICADO_A1 = "A1";
    public final static String CERTIFICADO_A3 = "A3";
    public final static String CERTIFICADO_MSCAPI = "MsCapi";
	
    // Keys of the result maps returned by every public operation; several are private, so callers
    // must use the literal text (for example "RESPOSTA_JSON") to read them.
    private final static String RESPOSTA_JSON                      = "RESPOSTA_JSON";
    private final static String RESPOSTA_ALIQUOTA                  = "RESPOSTA_ALIQUOTA";
    private final static String RESPOSTA_MENSAGEM					        = "RESPOSTA_MENSAGEM";
    
    private final static String HTTP_RESPOSTA 									   = "HTTP_RESPOSTA";
    // The constant's name and its value differ; callers reading the map must use the value
    // "HTTP_SITUACAO_CODIGO".
    private final static String HTTP_STATUS_CODE                   = "HTTP_SITUACAO_CODIGO";
    private final static String HTTP_URL                           = "HTTP_URL";
    private final static String HTTP_METODO                        = "HTTP_METODO";
    private final static String HTTP_ENVIO                         = "HTTP_ENVIO";
    private final static String XML_ENVIO                          = "XML_ENVIO";
	  public final static String XML_RETORNO                         = "XML_RETORNO";
	  private final static String XML_RETORNO_ISO88591               = "XML_RETORNO_ISO88591";
    private final static String RESPOSTA_CHAVE_ACESSO              = "RESPOSTA_CHAVE_ACESSO";
    
    private final static String RESPOSTA_NFSE_NNFSE                = "RESPOSTA_NFSE_NNFSE";
    private final static String RESPOSTA_NFSE_CSTAT                = "RESPOSTA_NFSE_CSTAT";
    private final static String RESPOSTA_NFSE_DH_PROCESSAMENTO     = "RESPOSTA_NFSE_DH_PROCESSAMENTO";
    private final static String RESPOSTA_NFSE_NDFSE                = "RESPOSTA_NFSE_NDFSE";
    
    private final static String RESPOSTA_ID_DPS        	      		 = "RESPOSTA_ID_DPS";
	  public final static String RESPOSTA_ARQUIVO  								 = "RESPOSTA_ARQUIVO";
    
    private final static String RESPOSTA_DOCUMENTOS = "RESPOSTA_DOCUMENTOS";
    
    // Keys set by callServer on every normal return: SUCESSO holds a Boolean, and ERRO_MENSAGEM
    // holds a String or, for the server's "erros" list, a StringBuilder.
    public final static String SUCESSO                    = "SUCESSO";
    public final static String ERRO_MENSAGEM              = "ERRO_MENSAGEM";
    
    // Stays null if COMPILE_DATE cannot be parsed; getBuildDate and getApiDataCompilacao then
    // return null.
    private static   Date BUILD_DATE = null;
    
    static {
      // This block must stay above the stats block: static initializers run in textual order, so
      // moving it below would store a null API_DATA_COMPILACAO in stats.
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      try {
        BUILD_DATE = df.parse(COMPILE_DATE);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    // One map for the whole class, filled once at load; getStats hands out this same instance, so
    // a change made through any connector is seen through all of them.
    private static Map<String, Object> stats = new LinkedHashMap<String, Object>();
    
    static {
      stats.put("JAVA_VERSAO",         NFSeConector.getJavaVersion());
      stats.put("API_VERSAO",          NFSeConector.getApiVersion());
      stats.put("API_DATA_COMPILACAO", NFSeConector.getBuildDate());
    }
    
    // Selects the server pair in the constructor and drives getTipoAmbiente and getTpAmb; it
    // cannot change after construction.
    private boolean   producao = false;
    // Supplies the SSL socket factory for every request and signs outgoing XML, so it must be
    // non-null before any server call or signXml.
    private X509Cert  cert;
    // Base URL for DFe distribution, DANFSe PDFs and municipal parameter queries.
    private String    serverUrlADN;
    // Base URL for DPS lookups, NFS-e submission and retrieval, and events.
    private String    serverUrlSEFIN;

    private static final long serialVersionUID = 5696548533892492614L;

    // Shared counter bumped by each constructor call; conectorIndex keeps the value given to that
    // instance, so the first connector is 1.
    private static int _lastConectorIndex = 0;
    private int conectorIndex = 0;

    public static String getJavaVersion() {
      return JAVA_VERSAO;
    }

    public static String getApiVersion() {
      return NFSeConector.VERSAO;
    }

    public Date getApiDataCompilacao() {
      return BUILD_DATE;
    }

    // Turns an opaque handle back into a connector, raising L2Exception with a user-facing message
    // for null or for any other type instead of a ClassCastException.
    public static NFSeConector get(Object object) throws L2Exception {
      if (object == null)
        throw new L2Exception("O CONECTOR não pode ser NULO. Utilize a função 'NFS-e Nacional - Inicializar' para criar um conector válido.");
      if (!(object instanceof NFSeConector))
        throw new L2Exception("Este não é um CONECTOR válido. Utilize a função 'NFS-e Nacional - Inicializar' para criar um conector válido.");
      return (NFSeConector) object;
    }

    public static Date getBuildDate() {
      return BUILD_DATE;
    }

    // Only the production branch may call Authorization.checkAuth, and only after a fixed cutoff
    // date; any L2Exception it raises aborts construction before the URLs are set. The given
    // certificate is stored as is, without the setStandalone call that setCert makes.
    public NFSeConector(boolean producao, X509Cert cert) throws L2Exception {
      if (producao) {
        if (new Date().after(DateUtils.toDate("2026-07-01", "yyyy-MM-dd"))) {
          Authorization.checkAuth("NFSE-NACIONAL", BUILD_DATE);
        }
        this.serverUrlADN  = "https://adn.nfse.gov.br";
        this.serverUrlSEFIN = "https://sefin.nfse.gov.br/SefinNacional";
      }
      else {
        this.serverUrlADN  = "https://adn.producaorestrita.nfse.gov.br";
        this.serverUrlSEFIN = "https://sefin.producaorestrita.nfse.gov.br/SefinNacional";
      }
      this.producao = producao;
      this.cert = cert;
      // Pre-increment gives the new index: with two earlier connectors the counter goes from 2 to
      // 3 and this one gets 3.
      this.conectorIndex = ++_lastConectorIndex;
    }

    @Override
    public String toString() {
      // For index 3 this yields {"NFSeCONECTOR":3 }.
      return "{\"NFSeCONECTOR\":"+ this.conectorIndex +" }";
    }
    
    public String getId() {
      return String.valueOf(this.conectorIndex);
    }
    
    public int getIndex() {
      return this.conectorIndex;
    }

    public X509Cert getCert() {
      return cert;
    }

    // Marks the certificate standalone before storing it; a null cert fails on that call and the
    // old certificate stays in place.
    public void setCert(final X509Cert cert) {
      cert.setStandalone(true);
      this.cert = cert;
    }
    
    public String getTipoAmbiente() {
      return producao ? "PRODUCAO" : "HOMOLOGACAO";
    }
    
    // Numeric environment code: 1 for production, 2 otherwise.
    public int getTpAmb() {
      return producao ? 1 : 2;
    }

    // Existence check for a DPS id; a 404 adds a "not found" message to the map, while other
    // statuses are left for the caller to read from HTTP_SITUACAO_CODIGO and SUCESSO.
    public Map<String, Object> dpsHead(String id) throws Exception {
      Map result = callServer(this.serverUrlSEFIN, "HEAD", String.format("/dps/%s",id), null);
      // Comparing from the Integer side matches only when the stored status is an Integer equal to
      // 404 and never throws when the status key is missing.
      if (Integer.valueOf(404).equals(result.get(HTTP_STATUS_CODE))) {
        result.put(ERRO_MENSAGEM, "DPS não localizado.");
      }
      return result;
    }
    
    public Map<String, Object> dpsGet(String id) throws Exception {
      // When the server returned JSON, its chaveAcesso is copied to RESPOSTA_CHAVE_ACESSO; a JSON
      // null body stores null under that key.
      Map result = callServer(this.serverUrlSEFIN, "GET", String.format("/dps/%s",id), null);
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
        Map json = (Map) result.get(NFSeConector.RESPOSTA_JSON);
        result.put(NFSeConector.RESPOSTA_CHAVE_ACESSO, json==null ? null : json.get("chaveAcesso"));
      }
      return result;
    }
    
    // Fetches an NFS-e by access key and, when the JSON carries nfseXmlGZipB64, decodes it into
    // XML_RETORNO, a Latin-1 copy and the fields read by readXmlResponse.
    public Map<String, Object> nfseGet(String chNFSe) throws Exception {
      Map result = callServer(this.serverUrlSEFIN, "GET", String.format("/nfse/%s",chNFSe), null);
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
        Map json = (Map) result.get(NFSeConector.RESPOSTA_JSON);
        if (json!=null && json.containsKey("nfseXmlGZipB64")) {
          String xml = XmlUtils.readBase64Zip(String.valueOf(json.get("nfseXmlGZipB64")));
          result.put(NFSeConector.XML_RETORNO, xml);
          // Re-reads the UTF-8 bytes as ISO-8859-1, one char per byte, so "ç" (two UTF-8 bytes)
          // becomes two chars; XML_RETORNO keeps the proper text.
          result.put(NFSeConector.XML_RETORNO_ISO88591, new String(xml.getBytes("UTF-8"), "ISO-8859-1"));
          this.readXmlResponse(result, xml);
        }
      }
      return result;
    }

    // Adds each of nNFSe, cStat, dhProc (as a Date) and nDFSe found under NFSe/infNFSe, skipping
    // empty values. Any parse failure is printed and swallowed, so keys set before the failure
    // remain and the caller is not told.
    private void readXmlResponse(Map<String, Object> result, String xmlNFSe) {
      try {
        Document doc = XmlUtils.getXMLDoc(xmlNFSe);
        String nNFSe = XmlUtils.getTagValue(doc, "NFSe/infNFSe/nNFSe");
        if (!StrUtils.isNullOrEmpty(nNFSe)) result.put(RESPOSTA_NFSE_NNFSE, nNFSe);
        String cStat = XmlUtils.getTagValue(doc, "NFSe/infNFSe/cStat");
        if (!StrUtils.isNullOrEmpty(cStat)) result.put(RESPOSTA_NFSE_CSTAT, cStat);
        String dhProc = XmlUtils.getTagValue(doc, "NFSe/infNFSe/dhProc");
        if (!StrUtils.isNullOrEmpty(dhProc)) result.put(RESPOSTA_NFSE_DH_PROCESSAMENTO, DateUtils.getDate(dhProc));
        String nDFSe = XmlUtils.getTagValue(doc, "NFSe/infNFSe/nDFSe");
        if (!StrUtils.isNullOrEmpty(nDFSe)) result.put(RESPOSTA_NFSE_NDFSE, nDFSe);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public Map<String, Object> nfsePost(String xmlDPS) throws Exception{
    	
      // Normalises the input through XmlUtils.getXmlText before any further checks.
      xmlDPS = XmlUtils.getXmlText(xmlDPS);
      
      // Any occurrence of the text "Signature" skips Id filling and signing, and the XML is sent
      // exactly as given.
      if (!xmlDPS.contains("Signature")) {
        
        // Counts infDPS elements that received a generated Id; zero means the parsed document need
        // not be serialised again.
        int codeErrors = 0;
        Document doc = XmlUtils.getXMLDoc(xmlDPS);
        List nodeList = new ArrayList();

        XmlUtils.getAllElementsByTagName(doc.getDocumentElement(), "infDPS", nodeList);
        Iterator iter = nodeList.iterator();

        while (iter.hasNext()) {
          Node noInfDPS = (Node) iter.next();
          
          // Only elements whose Id is missing or empty get one; an existing Id is kept as it
          // stands.
          if (noInfDPS.getAttributes()==null 
              || noInfDPS.getAttributes().getNamedItem("Id")==null
              || StrUtils.isNullOrEmpty(noInfDPS.getAttributes().getNamedItem("Id").getNodeValue())) {
          
            Element infDPS = (Element)noInfDPS;
            
            String cLocEmi = XmlUtils.getTagValue(infDPS, "cLocEmi");
            // cLocEmi must be exactly 7 characters; any other length aborts the whole submission
            // before a request is made.
            if (StrUtils.isNullOrEmpty(cLocEmi) || cLocEmi.length()!=7) throw new L2Exception("A tag 'infDPS/cLocEmi' precisa ser informada.");
            String cnpj = XmlUtils.getTagValue(infDPS, "CNPJ");
            String cpf = XmlUtils.getTagValue(infDPS, "CPF");
            String tpInscEnt = "";
            String nrInscEnt = "";
            // When both are present the first CNPJ found under infDPS wins, giving type 2; a CPF
            // gives type 1; with neither the call fails.
            if (!StrUtils.isNullOrEmpty(cnpj)) {
              tpInscEnt = "2";
              nrInscEnt = StrUtils.concatLeft(cnpj, 14, "0");
            }
            else if (!StrUtils.isNullOrEmpty(cpf)) {
              tpInscEnt = "1";
              nrInscEnt = StrUtils.concatLeft(cpf, 14, "0");
            }
            else {
              throw new L2Exception("Tipo de documento não suportado.");
            }
            String serie = StrUtils.concatLeft(XmlUtils.getTagValue(infDPS, "serie"), 5, "0");
            if (StrUtils.isNullOrEmpty(serie)) throw new L2Exception("A tag 'infDPS/serie' precisa ser informada.");
            String nDPS = StrUtils.concatLeft(XmlUtils.getTagValue(infDPS, "nDPS"), 15, "0");
            if (StrUtils.isNullOrEmpty(nDPS)) throw new L2Exception("A tag 'infDPS/nDPS' precisa ser informada.");
            
            StringBuilder buffer = new StringBuilder();
            // The Id joins "DPS", cLocEmi (7), the type digit (1), the document (14), serie (5)
            // and nDPS (15); with each part at that width the Id is 3+7+1+14+5+15 = 45 characters
            // long.
            buffer.append("DPS")
                  .append(cLocEmi)
                  .append(tpInscEnt)
                  .append(nrInscEnt)
                  .append(serie)
                  .append(nDPS);
            infDPS.setAttribute("Id", buffer.toString());
            
            ++codeErrors;
          }
        }
        // Re-serialises only when at least one Id was added; otherwise the normalised text goes to
        // signing unchanged.
        if (codeErrors > 0) xmlDPS = XmlUtils.docToXml(doc);
        // The Signature check above gates this call, so signing also runs when every infDPS
        // already had an Id.
        xmlDPS = this.signXml(xmlDPS, "infDPS");
      }
      
      String xmlGZipB64 = XmlUtils.gzipXml(xmlDPS);
      // The packed XML goes straight into the JSON string without escaping.
      String json = String.format("{\"dpsXmlGZipB64\": \"%s\"}", xmlGZipB64);
      Map result = callServer(this.serverUrlSEFIN, "POST", "/nfse", json);
      // XML_ENVIO records the exact XML sent, signed when signing ran, so callers can store what
      // the server received.
      result.put(NFSeConector.XML_ENVIO, xmlDPS);
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
        Map json_resposta = (Map) result.get(NFSeConector.RESPOSTA_JSON);
        // A JSON body of null leaves json_resposta null, and this containsKey call then throws out
        // of the method.
        if (json_resposta.containsKey("nfseXmlGZipB64")) {
          String xml = XmlUtils.readBase64Zip(String.valueOf(json_resposta.get("nfseXmlGZipB64")));
          result.put(NFSeConector.XML_RETORNO, xml);
          result.put(NFSeConector.XML_RETORNO_ISO88591, new String(xml.getBytes("UTF-8"), "ISO-8859-1"));
          this.readXmlResponse(result, xml);
        }
        // chaveAcesso and idDps are stored as Strings through String.valueOf, so a JSON null
        // becomes the text "null".
        if (json_resposta.containsKey("chaveAcesso")) result.put(NFSeConector.RESPOSTA_CHAVE_ACESSO, String.valueOf(json_resposta.get("chaveAcesso")));
        if (json_resposta.containsKey("idDps")) result.put(NFSeConector.RESPOSTA_ID_DPS, String.valueOf(json_resposta.get("idDps")));
      }
      return result;
    }

    // Event submission mirrors nfsePost but fills Ids on infPedReg elements and posts to the
    // events path of the given chNFSe.
    public Map<String, Object> nfsePostEventos(String chNFSe, String xmlEvento) throws Exception{
    	
      xmlEvento = XmlUtils.getXmlText(xmlEvento);
      
      if (!xmlEvento.contains("Signature")) {
        
        int codeErrors = 0;
        Document doc = XmlUtils.getXMLDoc(xmlEvento);
        List nodeList = new ArrayList();

        XmlUtils.getAllElementsByTagName(doc.getDocumentElement(), "infPedReg", nodeList);
        Iterator iter = nodeList.iterator();

        while (iter.hasNext()) {
          Node noInfPedRegEvento = (Node) iter.next();
          
          if (noInfPedRegEvento.getAttributes()==null 
              || noInfPedRegEvento.getAttributes().getNamedItem("Id")==null
              || StrUtils.isNullOrEmpty(noInfPedRegEvento.getAttributes().getNamedItem("Id").getNodeValue())) {
          
            Element infPedReg = (Element)noInfPedRegEvento;
            
            // event type is taken from the child element named "e" + 6 characters
            String tpEvento = "";
            {
              // Takes the first child whose name starts with "e" and has 7 characters and drops
              // the "e": a child named e123456 gives 123456. If none matches, tpEvento keeps the
              // name of the last child visited, or stays empty when there are no children.
              NodeList tags = infPedReg.getChildNodes();
              for(int i=0; i < tags.getLength(); i++) {
                tpEvento = tags.item(i).getNodeName();
                if (tpEvento.startsWith("e") && tpEvento.length()==7) {
                  tpEvento = tpEvento.substring(1);
                  break;
                }
              }
            } 
            
            // chNFSe for the Id is read from the XML, not from the method argument used in the
            // URL, so the two may differ.
            String chNfse = XmlUtils.getTagValue(infPedReg, "chNFSe");
            String nPedRegEvento = XmlUtils.getTagValue(infPedReg, "nPedRegEvento");
            
            // Id is "PRE" + chNFSe + the 6-character event type, followed by nPedRegEvento at
            // width 3 only when that tag is present.
            StringBuilder buffer = new StringBuilder();
            buffer.append("PRE")
                  .append(chNfse)
                  .append(tpEvento);
            if (!StrUtils.isNullOrEmpty(nPedRegEvento)) buffer.append(StrUtils.concatLeft(nPedRegEvento, 3, "0"));
            infPedReg.setAttribute("Id", buffer.toString());
            
            ++codeErrors;
          }
        }
        // Same rule as nfsePost: re-serialise only when an Id was added, then sign on infPedReg
        // unless the text already held "Signature".
        if (codeErrors > 0) xmlEvento = XmlUtils.docToXml(doc);
        xmlEvento = this.signXml(xmlEvento, "infPedReg");
      }
      
      String xmlGZipB64 = XmlUtils.gzipXml(xmlEvento);
      String json = String.format("{\"pedidoRegistroEventoXmlGZipB64\": \"%s\"}", xmlGZipB64);
      Map result = callServer(this.serverUrlSEFIN, "POST", String.format("/nfse/%s/eventos",chNFSe), json);
      result.put(NFSeConector.XML_ENVIO, xmlEvento);
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
        Map json_resposta = (Map) result.get(NFSeConector.RESPOSTA_JSON);
        // Only the returned event XML is decoded here; readXmlResponse is not applied, since its
        // paths are those of an NFSe document.
        if (json_resposta.containsKey("pedidoRegistroEventoXmlGZipB64")) {
          String xml = XmlUtils.readBase64Zip(String.valueOf(json_resposta.get("pedidoRegistroEventoXmlGZipB64")));
          result.put(NFSeConector.XML_RETORNO, xml);
          result.put(NFSeConector.XML_RETORNO_ISO88591, new String(xml.getBytes("UTF-8"), "ISO-8859-1"));
        }
      }
      return result;
    }
    
    // Picks the narrowest path the arguments allow: an empty tpEvento lists all events, a null
    // nSeqEvento lists one type, and both given select one event, such as
    // /nfse/K/eventos/123456/1.
    public Map<String, Object> nfseGetEventos(String chNFSe, String tpEvento, Integer nSeqEvento) throws Exception {
      if (StrUtils.isNullOrEmpty(tpEvento)) return callServer(this.serverUrlSEFIN, "GET", String.format("/nfse/%s/eventos",chNFSe), null);
      if (nSeqEvento==null) return callServer(this.serverUrlSEFIN, "GET", String.format("/nfse/%s/eventos/%s",chNFSe, tpEvento), null);
      return callServer(this.serverUrlSEFIN, "GET", String.format("/nfse/%s/eventos/%s/%d",chNFSe, tpEvento, nSeqEvento), null);
    }
    
    // A null lote omits the query parameter; otherwise it adds ?lote=true or ?lote=false.
    public Map<String, Object> dfeGet(String nsu, Boolean lote) throws Exception {
      Map result = (lote==null ? callServer(this.serverUrlADN, "GET", String.format("/contribuintes/DFe/%s",nsu), null)
                               : callServer(this.serverUrlADN, "GET", String.format("/contribuintes/DFe/%s?lote=%s",nsu, lote ? "true" : "false"), null));
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
      }
      return result;
    }
    
    // A null nsu reaches the path as the text "null" through String.valueOf.
    public Map<String, Object> dfeGet(Long nsu, Boolean lote) throws Exception {
      Map result = dfeGet(String.valueOf(nsu), lote);
      if (result.containsKey(NFSeConector.RESPOSTA_JSON)) {
        Map json = (Map) result.get(NFSeConector.RESPOSTA_JSON);
        // Builds RESPOSTA_DOCUMENTOS from LoteDFe, one LinkedHashMap per entry with NSU,
        // ChaveAcesso, the decoded ArquivoXml, its Latin-1 copy, DataHoraGeracao as a Date and the
        // readXmlResponse fields. A null LoteDFe still stores an empty list.
        if (json.containsKey("LoteDFe")) {
          List lista = new ArrayList();
          List<Map> lista_resposta = (List) ((Map) result.get(NFSeConector.RESPOSTA_JSON)).get("LoteDFe");
          if (lista_resposta!=null) {
            String xml;
            for(Map r : lista_resposta) {
              Map dados = new LinkedHashMap<>();
              dados.put("NSU", r.get("NSU"));
              dados.put("ChaveAcesso", r.get("ChaveAcesso"));
              xml = XmlUtils.readBase64Zip(String.valueOf(r.get("ArquivoXml")));
              dados.put("ArquivoXml", xml);
              dados.put("ArquivoXml_ISO88591", new String(xml.getBytes("UTF-8"), "ISO-8859-1"));
              dados.put("DataHoraGeracao", DateUtils.getDate(r.get("DataHoraGeracao")));
              this.readXmlResponse(dados, xml);
              lista.add(dados);
            }
          }
          result.put(NFSeConector.RESPOSTA_DOCUMENTOS, lista);
        
        }
      }
      return result;
    }
    
    public Map<String, Object> danfseGet(String id, String arquivo) throws Exception {
      // Drops a leading "NFS" from the access key, so "NFS123" becomes "123" in the path.
      id = id.startsWith("NFS") ? id.substring(3) : id;
      Map result = callServer(this.serverUrlADN, "GET", String.format("/danfse/%s",id), null);
      // Reads SUCESSO as a Boolean; callServer stores http.isSuccess() there.
      if (result.containsKey(NFSeConector.SUCESSO) && (Boolean)result.get(NFSeConector.SUCESSO)) {
        // Com o caminho de saída o PDF é gravado nele (sem ele fica no arquivo temporário e nos bytes)
        if (!StrUtils.isNullOrEmpty(arquivo) && result.get(HTTP_RESPOSTA) instanceof byte[]) {
          // The bytes written here are the same ones callServer already put in its temporary file;
          // RESPOSTA_ARQUIVO is then overwritten with the caller's path.
          FileOutputStream fos = new FileOutputStream(arquivo);
          fos.write((byte[]) result.get(HTTP_RESPOSTA));
          fos.close();
          result.put(RESPOSTA_ARQUIVO, new File(arquivo).getAbsolutePath());
        }
      }
      return result;
    }
    
    public Map<String, Object> municipioConsultaAliquotas(String codigoIBGE, String codigoServico, Date competencia) throws Exception {
      // A null competencia means the current date, formatted as yyyy-MM-dd in the path.
      if (competencia==null) competencia = new Date();
      Map result = callServer(this.serverUrlADN, "GET", String.format("/parametrizacao/%s/%s/%s/aliquota",codigoIBGE, codigoServico, DateUtils.format(competencia, "yyyy-MM-dd")), null);
      if (result.containsKey(RESPOSTA_JSON)) {
        // RESPOSTA_ALIQUOTA takes the Aliq value from the first entry of aliquotas[codigoServico];
        // an absent or empty list leaves the key unset.
        Map json = (Map) ((Map) result.get(RESPOSTA_JSON)).get("aliquotas");
        if (json!=null) {
          List<Map> lista = (List) json.get(codigoServico);
          if (lista!=null && lista.size()>0) {
            result.put(RESPOSTA_ALIQUOTA, lista.get(0).get("Aliq"));
          }
        }
      }
      return result;
    }
    
    public Map<String, Object> municipioConsultaRegimesEspeciais(String codigoIBGE, String codigoServico, Date competencia) throws Exception {
      // Same date default and path pattern as the rate query, ending in regimes_especiais; the raw
      // JSON is left for the caller.
      if (competencia==null) competencia = new Date();
      Map result = callServer(this.serverUrlADN, "GET", String.format("/parametrizacao/%s/%s/%s/regimes_especiais",codigoIBGE, codigoServico, DateUtils.format(competencia, "yyyy-MM-dd")), null);
      if (result.containsKey(RESPOSTA_JSON)) {
      }
      return result;
    }
    
    public Map<String, Object> municipioConsultaRetencoes(String codigoIBGE, Date competencia) throws Exception {
      // Withholding query takes no service code; a null competencia again means today.
      if (competencia==null) competencia = new Date();
      Map result = callServer(this.serverUrlADN, "GET", String.format("/parametrizacao/%s/%s/retencoes",codigoIBGE, DateUtils.format(competencia, "yyyy-MM-dd")), null);
      if (result.containsKey(RESPOSTA_JSON)) {
      }
      return result;
    }
    
    // Sets RESPOSTA_MENSAGEM when parametrosConvenio is missing or null, preferring the server's
    // own mensagem in the null case.
    public Map<String, Object> municipioConsultaConvenios(String codigoIBGE) throws Exception {
      Map result = callServer(this.serverUrlADN, "GET", String.format("/parametrizacao/%s/convenio",codigoIBGE), null);
      if (result.containsKey(RESPOSTA_JSON)) {
        Map json = (Map) result.get(RESPOSTA_JSON);
        if (json==null || !json.containsKey("parametrosConvenio")) {
          result.put(RESPOSTA_MENSAGEM, "Retorno inesperado (parametros ausentes).");
        }
        else {
          Map parametrosConvenio = (Map) json.get("parametrosConvenio");
          if (parametrosConvenio!=null) {
            // The first three flags are true only for the value 1 (number or text), while the
            // credit flag needs true; a missing field gives String.valueOf(null) = "null" and so
            // false.
            result.put("RESPOSTA_ADERENTE_AMBIENTE_NACIONAL",  "1".equals(String.valueOf(parametrosConvenio.get("aderenteAmbienteNacional"))) ? true : false );
            result.put("RESPOSTA_ADERENTE_EMISSOR_NACIONAL",   "1".equals(String.valueOf(parametrosConvenio.get("aderenteEmissorNacional"))) ? true : false );
            result.put("RESPOSTA_ADERENTE_MAN",                "1".equals(String.valueOf(parametrosConvenio.get("aderenteMAN"))) ? true : false );
            result.put("RESPOSTA_PERMITE_APROVEITAR_CREDITOS", "true".equals(String.valueOf(parametrosConvenio.get("permiteAproveitametoDeCreditos"))) ? true : false );
          }
          else if (json.containsKey("mensagem")) {
            result.put(RESPOSTA_MENSAGEM, json.get("mensagem"));
          }
          else {
            result.put(RESPOSTA_MENSAGEM, "Retorno inesperado (parametros NULO).");
          }
        }
      }
      return result;
    }
    
    @SuppressWarnings({ "unchecked" })
    private Map<String, Object> callServer(String serverUrl, String metodo, String resource, String json) throws Exception {
        
      Map<String, Object> saida = new LinkedHashMap<String, Object>();
      
      saida.put("API_VERSAO", NFSeConector.VERSAO);
      saida.put("API_DATA", NFSeConector.COMPILE_DATE);

      Object result = null;
      
      Map<String, String> headers = new LinkedHashMap<String, String>();
      // Content-Type is sent only with a body, so GET and HEAD calls carry no JSON header.
      if (json!=null) headers.put("Content-Type", "application/json");
      
      String url = String.format("%s%s", serverUrl, resource);
      saida.put(NFSeConector.HTTP_URL, url);
      saida.put(NFSeConector.HTTP_METODO, metodo);
      saida.put(NFSeConector.HTTP_ENVIO, json);
      
      try {
        
        HttpRequest http = new HttpRequest(url, metodo, headers, json != null ? json.getBytes("UTF-8") : null);
        // Requires a certificate: a null cert throws here, and the catch reports it as a failed
        // call.
        http.execute(this.getCert().getSSLSocketFactory());
        
        saida.put(NFSeConector.HTTP_STATUS_CODE, http.getStatus());
        
        // Any non-text reply is taken as a PDF: the bytes go to HTTP_RESPOSTA and to a temporary
        // response_*.pdf file deleted at JVM exit. An empty body stores neither.
        if (!http.isStringResponse()) {
          byte[] response = http.getResponse();
       	  if (response!=null && response.length>0) {
       		  saida.put(NFSeConector.HTTP_RESPOSTA, response);
       	      File arq = File.createTempFile("response_", ".pdf");
       	      FileOutputStream fos = new FileOutputStream(arq);
       	      fos.write(response);
       	      fos.close();
             saida.put(RESPOSTA_ARQUIVO, arq.getAbsolutePath());
       	      arq.deleteOnExit();
       	  }
        }
        else {
          String response = http.getStringResponse();
          saida.put(NFSeConector.HTTP_RESPOSTA, response);
          
          // 502 and 503 get fixed messages without parsing the body, so RESPOSTA_JSON is absent
          // for them.
          switch(http.getStatus()) {
            case 502:
              saida.put(NFSeConector.ERRO_MENSAGEM, "Problema no servidor proxy (NFS-e): " + http.getStatus());
              break;
            case 503:
              saida.put(NFSeConector.ERRO_MENSAGEM, "Nenhum servidor da NFS-e disponível para atender esta requisição: " + http.getStatus());
              break;
              
            default:
              if (!StrUtils.isNullOrEmpty(response)) {
                
                // A body that is not valid JSON throws into the catch, so SUCESSO becomes false
                // even when the HTTP status was a success.
                result = JsonUtils.jsonToObject(response);
                saida.put(RESPOSTA_JSON, result);
                
                if (result instanceof Map) {
                  
                  Map retorno = (Map) result;
                  
                  saida.put(NFSeConector.RESPOSTA_MENSAGEM, retorno.get("mensagem"));
                  
                  // An "erros" list becomes one message, "ERROS: " then one line per entry, such
                  // as "E1 - Descricao - Complemento", where the code and complement parts appear
                  // only when present.
                  if (retorno.containsKey("erros") && retorno.get("erros") instanceof List) {
                    List<Map> erros = (List<Map>) retorno.get("erros");
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("ERROS: ");
                    for(Map map : erros) {
                      buffer.append("\n");
                      if (map.containsKey("Codigo")) buffer.append(map.get("Codigo")).append(" - ");
                      buffer.append(map.get("Descricao"));
                      if (map.containsKey("Complemento")) buffer.append(" - ").append(map.get("Complemento"));
                    }
                    saida.put(NFSeConector.ERRO_MENSAGEM, buffer);
                  }
                  else if (retorno.containsKey("erro")){
                    Map err = (Map) retorno.get("erro");
                    saida.put(NFSeConector.ERRO_MENSAGEM, err.get("codigo") + " - " + err.get("descricao"));
                  }
                }
              }
              break;
          }
        }
        
        // SUCESSO reflects only the HTTP outcome, so a success status can coexist with
        // ERRO_MENSAGEM filled from the body.
        saida.put(NFSeConector.SUCESSO, http.isSuccess());

      } catch (Exception e) {
        e.printStackTrace();
        saida.put(NFSeConector.SUCESSO, false);
        saida.put(NFSeConector.ERRO_MENSAGEM, e.getMessage());
      }
      return saida;
    }
    
    public String signXml(String xml, String node) throws Exception {
      // Signs the element named by node with the stored certificate and prepends a UTF-8 XML
      // declaration to the result.
      return("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + cert.signXML(xml, "UTF-8", node));
    }

    // Returns the shared static map itself, not a copy.
    public Map<String, Object> getStats() {
      return stats;
    }
    
}
