/*
 * Abstract base for municipalities that follow the ABRASF layout. It builds the XML for each
 * request: lot query, lot status query, query by RPS, lot submission and cancellation. When a hook
 * asks for it, the XML is signed through X509Cert. Each request is then sent with
 * cert.callService, which receives a URL, envelope, header, encoding, SOAP version and action, all
 * taken from overridable methods. Replies go through processarMensagemRetorno, which parses once
 * and then fills a single sorted map in a fixed order: messages, issued notes, protocol fields,
 * cancellation, then lot status. processarDadosNFSe turns the XML of one issued note into a flat
 * map of fields.
 */
package br.com.dorrenex.api.nfse.padrao.abrasf;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.MakerProxy;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * Subclasses adapt a city's web service mostly by overriding the protected hooks below (envelope,
 * SOAP header and action, which elements to sign, id attribute names, alert classification) rather
 * than the request builders themselves.
 */
public abstract class MunicipioABRASF extends Municipio {
   /**
    * IBGE municipality code given at construction; it is written into CodigoMunicipio of the
    * cancellation request and used to look up city names in processarDadosNFSe.
    */
   private int codIBGE;
   private static final String SOAP_HEADER_NFSE = "";
   protected static final String SOAP_EVELOPE_B = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
   protected static final String SOAP_EVELOPE_B2 = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
   /**
    * Root element names returned by getXMLTopNodes; subclasses can replace the list by overriding
    * that method.
    */
   private static final String[] XML_TOP_NODES = new String[]{"CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta"};

   public MunicipioABRASF(int codIBGE) {
      this.codIBGE = codIBGE;
   }

   public String getIdAttribute() {
      return "";
   }

   /**
    * For InfPedidoCancelamento this always yields the empty name, so getCancelarNFSeXML writes
    * that element without an id attribute; any other element defers to getIdAttribute(), which
    * subclasses may override.
    */
   public String getIdAttribute(String elemento) {
      return "InfPedidoCancelamento".equals(elemento) ? "" : this.getIdAttribute();
   }

   public int getCodIBGE() {
      return this.codIBGE;
   }

   /**
    * Each call to callService passes the result of this method for its operation constant;
    * subclasses return the action their service expects.
    */
   public String getSOAPAction(int operacao) throws Exception {
      return "";
   }

   /**
    * Passed to every callService call alongside the envelope and action.
    */
   public String getSOAPVersion() {
      return "1.1";
   }

   /**
    * Only the encoding declaration text is rewritten, not the characters of the document. Four
    * spellings are covered, and each becomes the double-quoted form; for example encoding='UTF-8'
    * becomes encoding="iso-8859-1". Any other spelling, such as Utf-8, is left unchanged.
    */
   public String fixXML(String xml) {
      xml = xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"");
      xml = xml.replace("encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"");
      xml = xml.replace("encoding='utf-8'", "encoding=\"iso-8859-1\"");
      xml = xml.replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
      return xml;
   }

   public String getABRASFNS() {
      return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
   }

   /**
    * razaoSocial is accepted to match the Municipio signature but is not handed to LoteRPSABRASF.
    */
   public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
      return new LoteRPSABRASF(conector, cnpj, inscricaoMunicipal, numeroLote);
   }

   /**
    * Reads the child nodes of one message and stores them under keys numbered by indice. Codigo
    * and Mensagem match in any letter case or with any namespace prefix, while Correcao matches
    * only exactly or by prefix. For indice 2 and a child <ns:Codigo>E10</ns:Codigo>, it stores
    * MSG2_CODIGO=E10 and returns "E10". The returned code is what processarMensagensRetorno
    * classifies as error or alert.
    */
   protected String processaMensagemRetorno(Map<String, Object> mapa, NodeList nos, int indice) {
      String codigo = "";

      for (int i = 0; i < nos.getLength(); ++i) {
         String nomeNo = nos.item(i).getNodeName();
         String texto = nos.item(i).getTextContent();
         if (!nomeNo.equalsIgnoreCase("Codigo") && !nomeNo.endsWith(":Codigo")) {
            if (nomeNo.equalsIgnoreCase("Mensagem") || nomeNo.endsWith(":Mensagem")) {
               mapa.put("MSG" + indice + "_MENSAGEM", texto);
            } else if (nomeNo.equals("Correcao") || nomeNo.endsWith(":Correcao")) {
               mapa.put("MSG" + indice + "_CORRECAO", texto);
            }
         } else {
            mapa.put("MSG" + indice + "_CODIGO", texto);
            codigo = texto;
         }
      }

      return codigo;
   }

   /**
    * Uses the platform default charset, so the bytes depend on the JVM settings.
    */
   protected byte[] getXMLBytes(String xml) {
      return xml.getBytes();
   }

   /**
    * An unknown charset name does not fail: it falls back to the platform default charset.
    */
   protected byte[] getXMLBytes(String xml, String charset) {
      byte[] bytes;
      try {
         bytes = xml.getBytes(charset);
      } catch (UnsupportedEncodingException e) {
         bytes = xml.getBytes();
      }

      return bytes;
   }

   protected String[] getXMLTopNodes() {
      return XML_TOP_NODES;
   }

   /**
    * Entry point for parsing any service reply. The order of the steps matters: messages are
    * counted first, then each CompNfse is turned into numbered keys, then protocol fields are
    * added, and cancellation and lot status come last.
    */
   public Map<String, Object> processarMensagemRetorno(String retorno) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException {
      String texto = this.getResponseText(retorno);
      // TreeMap keeps the keys sorted, so numbered entries such as 1_NUMERO and 2_NUMERO stay
      // grouped.
      Map mapa = new TreeMap();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // a resposta vem de fora: entidades e DTDs externos não são carregados
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(this.getErrorHandler());

      // lê o texto como caracteres e, em caso de falha, tenta ISO-8859-1
      Document documento;
      // The first attempt parses the text as characters. If it fails, the text is re-encoded as
      // ISO-8859-1 bytes and parsed again. If that fails too, one more byte parse runs and its
      // exception goes to the caller.
      try {
         documento = builder.parse(new InputSource(new StringReader(texto)));
      } catch (Exception e) {
         e.printStackTrace();

         try {
            documento = builder.parse(new ByteArrayInputStream(this.getXMLBytes(texto, "ISO-8859-1")));
         } catch (Exception e1) {
            e1.printStackTrace();
            documento = builder.parse(new ByteArrayInputStream(this.getXMLBytes(texto.replaceAll("", ""), "ISO-8859-1")));
         }
      }

      // Whitespace-only text nodes must be removed here, because the loop below walks with
      // getFirstChild and expects element nodes.
      DomUtil.removeEmptyTextRecursive(documento);
      this.processarMensagensRetorno(documento, mapa);
      // Matches CompNfse in any namespace, since cities prefix their elements in different ways.
      NodeList notas = documento.getElementsByTagNameNS("*", "CompNfse");
      int quantidade = notas.getLength();

      // Notes are numbered from 1; with two CompNfse elements the map receives 1_NUMERO, 1_XML,
      // 2_NUMERO, 2_XML and so on.
      for (int i = 0; i < quantidade; ++i) {
         // The code takes for granted that the first child of CompNfse is the Nfse element and
         // that its own first child holds the note data.
         Node nfse = notas.item(i).getFirstChild();
         Node infNfse = nfse.getFirstChild();
         mapa.put("" + (i + 1) + "_NUMERO", Util.getChildValue(infNfse, "Numero"));
         mapa.put("" + (i + 1) + "_CODIGO_VERIFICACAO", Util.getChildValue(infNfse, "CodigoVerificacao"));
         mapa.put("" + (i + 1) + "_DH_EMISSAO", Util.strToDate(Util.getChildValue(infNfse, "DataEmissao")));
         String outrasInformacoes = Util.getChildValue(infNfse, "OutrasInformacoes");
         // OutrasInformacoes is kept as a link only when it starts with "http" in any letter case;
         // any other text is not stored here.
         if (!StrUtils.isNullOrEmpty(outrasInformacoes) && outrasInformacoes.toLowerCase().startsWith("http")) {
            mapa.put("" + (i + 1) + "_LINK", outrasInformacoes);
         }

         Node identificacaoRps = Util.getChildNode(infNfse, "IdentificacaoRps");
         // When the first lookup finds nothing, it is retried with the extra flag of
         // Util.getChildNode.
         if (identificacaoRps == null) {
            identificacaoRps = Util.getChildNode(infNfse, "IdentificacaoRps", true);
         }

         if (identificacaoRps != null) {
            mapa.put("" + (i + 1) + "_RPS_NUMERO", Util.getChildValue(identificacaoRps, "Numero"));
            mapa.put("" + (i + 1) + "_RPS_SERIE", Util.getChildValue(identificacaoRps, "Serie"));
            mapa.put("" + (i + 1) + "", Util.getChildValue(identificacaoRps, "Tipo"));
         }

         // The whole Nfse element is serialised and stored, so callers keep the original note XML.
         String xml = Util.xmlToString(nfse);
         mapa.put("" + (i + 1) + "_XML", xml);
      }

      mapa.put("", quantidade);
      // getChildrenTagValue searches every descendant of the root element, so Protocolo is found
      // however deeply the reply nests it.
      mapa.put("PROTOCOLO", this.getChildrenTagValue(documento.getDocumentElement(), "Protocolo"));
      String valor = this.getChildrenTagValue(documento.getDocumentElement(), "DataRecebimento");
      Date dataRecebimento;
      // An unparsable DataRecebimento gives null from getDateTimeValue and is then left out, not
      // stored as null.
      if (valor != null) {
         dataRecebimento = this.getDateTimeValue(valor);
         if (dataRecebimento != null) {
            mapa.put("DATA_RECEBIMENTO", dataRecebimento);
         }
      }

      valor = this.getChildrenTagValue(documento.getDocumentElement(), "NumeroLote");
      if (valor != null) {
         mapa.put("NUMERO_LOTE", valor);
      }

      valor = this.getChildrenTagValue(documento.getDocumentElement(), "Situacao");
      if (valor != null) {
         mapa.put("SITUACAO", valor);
      }

      // Both helpers read the same parsed document and add only keys with the CANCELAMENTO_ and
      // LOTE_ prefixes.
      this.processarCancelamento(mapa, documento);
      this.processarSituacaoLote(mapa, documento);
      mapa.put("API-VERSAO", "2.8.16");
      mapa.put("JAVA-VERSAO", MakerProxy.JAVA_VERSAO);
      return mapa;
   }

   /**
    * Counts messages and splits them into errors and alerts. Only the first ListaMensagemRetorno
    * is read. After it, one standalone MensagemRetorno is counted, numbered after the listed
    * messages.
    */
   protected void processarMensagensRetorno(Document documento, Map<String, Object> mapa) {
      int erros = 0;
      int alertas = 0;
      int total = 0;
      NodeList lista = documento.getElementsByTagNameNS("*", "ListaMensagemRetorno");
      String codigo;
      if (lista.getLength() > 0) {
         NodeList mensagens = lista.item(0).getChildNodes();
         int quantidade = mensagens.getLength();
         // desloca o índice para que mensagens vazias não deixem lacunas na numeração
         int deslocamento = 1;

         for (int i = 0; i < quantidade; ++i) {
            NodeList campos = mensagens.item(i).getChildNodes();
            if (!mensagens.item(i).hasChildNodes()) {
               --deslocamento;
            } else {
               codigo = this.processaMensagemRetorno(mapa, campos, i + deslocamento);
               // A null code also withdraws the slot, just as an empty message does, so that
               // message counts as neither error nor alert.
               if (codigo == null) {
                  --deslocamento;
               } else if (this.isMensagemAlerta(codigo)) {
                  ++alertas;
               } else {
                  ++erros;
               }
            }
         }

         // total is set only after the loop, from the two counters, so withdrawn slots never
         // inflate it.
         total = erros + alertas;
      }

      lista = documento.getElementsByTagNameNS("*", "MensagemRetorno");
      // Only the first MensagemRetorno in document order is checked. If it sits inside
      // ListaMensagemRetorno it was already counted above, and this block is skipped.
      if (lista.getLength() > 0 && !"ListaMensagemRetorno".equals(lista.item(0).getParentNode().getLocalName())) {
         NodeList campos = lista.item(0).getChildNodes();
         if (campos.getLength() > 0) {
            ++total;
            // The standalone message takes the next number after the listed ones; for example,
            // after three listed messages it becomes MSG4.
            codigo = this.processaMensagemRetorno(mapa, campos, total);
            if (codigo == null) {
               --total;
            } else if (this.isMensagemAlerta(codigo)) {
               ++alertas;
            } else {
               ++erros;
            }
         }
      }

      mapa.put("QTD_MENSAGENS", total);
      mapa.put("QTD_MENSAGENS_ERRO", erros);
      mapa.put("QTD_MENSAGENS_ALERTA", alertas);
   }

   /**
    * Collects every element named tag below the given node and returns the text of the first one
    * collected, or null if none exist.
    */
   private String getChildrenTagValue(Node no, String tag) {
      ArrayList encontrados = new ArrayList();
      XmlUtils.getAllElementsByTagName(no, tag, encontrados);
      if (encontrados.size() > 0) {
         Node primeiro = (Node)encontrados.get(0);
         return primeiro.getTextContent();
      } else {
         return null;
      }
   }

   /**
    * Decides which counter a message raises in processarMensagensRetorno; subclasses override it
    * to classify codes.
    */
   protected boolean isMensagemAlerta(String codigo) {
      return codigo.startsWith("");
   }

   /**
    * The lot status is read only when the reply has one of three response elements, tried in the
    * order shown. Situacao is then taken from the first matching element anywhere in the document.
    */
   protected void processarSituacaoLote(Map<String, Object> mapa, Document documento) {
      NodeList respostas = documento.getElementsByTagNameNS("*", "ConsultarSituacaoLoteRpsResposta");
      if (respostas.getLength() == 0) {
         respostas = documento.getElementsByTagNameNS("*", "ConsultarLoteRpsResposta");
      }

      if (respostas.getLength() == 0) {
         respostas = documento.getElementsByTagNameNS("*", "ConsultarSituacaoLoteRpsResult");
      }

      if (respostas.getLength() > 0) {
         NodeList situacoes = documento.getElementsByTagNameNS("*", "Situacao");
         if (situacoes.getLength() > 0) {
            String situacao = situacoes.item(0).getTextContent();
            mapa.put("LOTE_SITUACAO_CODIGO", situacao);
            // Mapping applied: 1 or 3 becomes ERRO, 2 becomes PENDENTE and 4 becomes SUCESSO. Any
            // other value is kept with a prefix; for example, 5 becomes "DESCONHECIDA: 5".
            if ("1".equals(situacao) || "3".equals(situacao)) {
               mapa.put("LOTE_SITUACAO", "ERRO");
            } else if ("2".equals(situacao)) {
               mapa.put("LOTE_SITUACAO", "PENDENTE");
            } else if ("4".equals(situacao)) {
               mapa.put("LOTE_SITUACAO", "SUCESSO");
            } else {
               mapa.put("LOTE_SITUACAO", "DESCONHECIDA: " + situacao);
            }
         }
      }
   }

   /**
    * Fills the cancellation keys and returns true when a confirmation or cancellation response
    * element is found. CANCELAMENTO_CODIGO is also set for any reply that carries a
    * MensagemRetorno, whatever operation it answers.
    */
   protected boolean processarCancelamento(Map<String, Object> mapa, Document documento) {
      String sucesso = "";
      NodeList nos = documento.getElementsByTagNameNS("*", "CodigoCancelamento");
      if (nos.getLength() > 0) {
         mapa.put("CANCELAMENTO_CODIGO", nos.item(0).getTextContent());
      } else {
         nos = documento.getElementsByTagNameNS("*", "MensagemRetorno");
         if (nos.getLength() > 0) {
            // Prefers the Codigo child of the message. Without it, the whole text content of the
            // message is stored instead.
            Node codigo = XmlUtils.getChildNode(nos.item(0), "Codigo");
            if (codigo != null) {
               mapa.put("CANCELAMENTO_CODIGO", codigo.getTextContent());
            } else {
               mapa.put("CANCELAMENTO_CODIGO", nos.item(0).getTextContent());
            }
         }
      }

      // Both letter cases of the confirmation element are tried before the other forms.
      nos = documento.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
      if (nos.getLength() == 0) {
         nos = documento.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
      }

      // A ConfirmacaoCancelamento element alone counts as success and returns early, so
      // CancelarNfseResposta is never examined in that case.
      if (nos.getLength() == 0) {
         nos = documento.getElementsByTagNameNS("*", "ConfirmacaoCancelamento");
         if (nos.getLength() > 0) {
            mapa.put("CANCELAMENTO_SUCESSO", true);
            Date dataHora = this.getDateTimeValue(Util.getChildValue(nos.item(0), "DataHora"));
            if (dataHora != null) {
               mapa.put("CANCELAMENTO_DATA_HORA", dataHora);
            }

            return true;
         }
      }

      if (nos.getLength() == 0) {
         nos = documento.getElementsByTagNameNS("*", "CancelarNfseResposta");
      }

      if (nos.getLength() > 0) {
         // The type of CANCELAMENTO_SUCESSO varies. When a Sucesso child exists, its text is
         // stored as a String; otherwise, when Confirmacao exists, Boolean true is stored. Readers
         // of the map must handle both.
         sucesso = Util.getChildValue(nos.item(0), "Sucesso");
         if (StrUtils.isNullOrEmpty(sucesso)) {
            NodeList confirmacoes = documento.getElementsByTagNameNS("*", "Confirmacao");
            if (confirmacoes.getLength() > 0) {
               mapa.put("CANCELAMENTO_SUCESSO", true);
               mapa.put("CANCELAMENTO_NFSE_NUMERO", Util.getChildValue(confirmacoes.item(0), "Numero", true));
            }
         } else {
            mapa.put("CANCELAMENTO_SUCESSO", sucesso);
         }

         Date dataHora = this.getDateTimeValue(Util.getChildValue(nos.item(0), "DataHora"));
         if (dataHora != null) {
            mapa.put("CANCELAMENTO_DATA_HORA", dataHora);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A null or empty value gives null. A parse failure is printed and also gives null, so callers
    * see no exception.
    */
   protected Date getDateTimeValue(String valor) {
      try {
         return valor != null && !"".equals(valor) && !"".equals(valor) ? Util.strToDate(valor) : null;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * A missing CNPJ stops the request with L2Exception before any XML is built.
    */
   public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
      if (StrUtils.isNullOrEmpty(cnpj)) {
         throw new L2Exception("O CNPJ n?o foi informado ou n?o est? presente no certificado.");
      } else {
         boolean assinar = this.getAssinarXMLEnvio("ConsultarLoteRpsEnvio");
         // When signing is on, Prestador gets id="assinar" and is signed on its own. The id is
         // added because signXML is given that element to sign.
         String xml = this.getXMLHeader() + "<ConsultarLoteRpsEnvio xmlns=\"" + this.getABRASFNS() + "\"><Prestador" + (assinar ? " id=\"assinar\" " : "") + "" + cnpj + "</Cnpj><InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal></Prestador><Protocolo>" + protocolo + "</Protocolo></ConsultarLoteRpsEnvio>";
         if (assinar) {
            xml = this.signXML(cert, xml, "Prestador");
         }

         return xml;
      }
   }

   /**
    * Unlike the other service calls, this one does not use getSoapHeader(cert) for the header
    * argument.
    */
   public String consultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
      String xml = this.getXMLconsultaLoteRPS(cert, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
      return cert.callService(this.getURLWebservice(NFS_CONSULTAR_LOTE), this.getSoapEnvelop(), "", this.prepararMensagem(NFS_CONSULTAR_LOTE, xml), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_LOTE));
   }

   /**
    * By default only ConsultarLoteRpsEnvio is signed; every other element name returns false
    * unless a subclass overrides this.
    */
   protected boolean getAssinarXMLEnvio(String elemento) {
      return "ConsultarLoteRpsEnvio".equals(elemento);
   }

   /**
    * Same pattern as the lot query, but the RPS identity (numero, serie, tipo) comes before the
    * Prestador block.
    */
   protected String getXMLconsultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception {
      boolean assinar = this.getAssinarXMLEnvio("ConsultarNfseRpsEnvio");
      String xml = this.getXMLHeader() + "<ConsultarNfseRpsEnvio xmlns=\"" + this.getABRASFNS() + "\"><IdentificacaoRps><Numero>" + numero + "</Numero><Serie>" + serie + "</Serie><Tipo>" + tipo + "</Tipo></IdentificacaoRps><Prestador" + (assinar ? " id=\"assinar\" " : "") + "" + cnpj + "</Cnpj><InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal></Prestador></ConsultarNfseRpsEnvio>";
      if (assinar) {
         xml = this.signXML(cert, xml, "Prestador");
      }

      return xml;
   }

   public String consultaRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception {
      String xml = this.getXMLconsultaRPS(cert, cnpj, inscricaoMunicipal, numero, serie, tipo);
      return cert.callService(this.getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), this.getSoapEnvelop(), this.getSoapHeader(cert), this.prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
   }

   public String getXMLconsultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
      boolean assinar = this.getAssinarXMLEnvio("ConsultarSituacaoLoteRpsEnvio");
      // Unlike the other builders, the municipal registration goes through the
      // getInscricaoMunicipal hook before it is written.
      String xml = this.getXMLHeader() + "<ConsultarSituacaoLoteRpsEnvio xmlns=\"" + this.getABRASFNS() + "\"><Prestador" + (assinar ? " id=\"assinar\" " : "") + "" + cnpj + "</Cnpj><InscricaoMunicipal>" + this.getInscricaoMunicipal(inscricaoMunicipal) + "</InscricaoMunicipal></Prestador><Protocolo>" + protocolo + "</Protocolo></ConsultarSituacaoLoteRpsEnvio>";
      if (assinar) {
         xml = this.signXML(cert, xml, "Prestador");
      }

      return xml;
   }

   public String consultaSituacaoLoteRPS(X509Cert cert, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
      String xml = this.getXMLconsultaSituacaoLoteRPS(cert, cnpj, inscricaoMunicipal, protocolo);
      return cert.callService(this.getURLWebservice(NFS_CONSULTAR_SITUACAO_LOTE), this.getSoapEnvelop(), this.getSoapHeader(cert), this.prepararMensagem(NFS_CONSULTAR_SITUACAO_LOTE, xml), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CONSULTAR_SITUACAO_LOTE));
   }

   protected String getSoapHeader(X509Cert cert) {
      return "";
   }

   /**
    * The XML header is prepended to the lot's own XML; the lot is not signed here.
    */
   public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception {
      String xml = this.getXMLHeader() + lote.getXML(true);
      return cert.callService(this.getURLWebservice(NFS_ENVIAR_LOTE), this.getSoapEnvelop(), this.getSoapHeader(cert), this.prepararMensagem(NFS_ENVIAR_LOTE, xml), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_ENVIAR_LOTE));
   }

   /**
    * Default envelope is null; subclasses return the template their service needs, and the result
    * is passed unchanged to callService.
    */
   protected String getSoapEnvelop() {
      return null;
   }

   /**
    * Signing order matters. InfPedidoCancelamento is signed first. Only afterwards, and only if
    * getAssinarPedidoCancelamento allows it, is Pedido signed, so the outer signature covers the
    * inner one.
    */
   public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNfse, String codigoCancelamento, String motivo) throws Exception {
      String pedido = this.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numeroNfse, codigoCancelamento, motivo);
      String mensagem = this.getXMLHeader() + this.signXML(cert, pedido, "InfPedidoCancelamento");
      if (this.getAssinarPedidoCancelamento()) {
         mensagem = this.signXML(cert, mensagem, "Pedido");
      }

      return cert.callService(this.getURLWebservice(NFS_CANCELAR_NFS), this.getSoapEnvelop(), this.getSoapHeader(cert), this.prepararMensagem(NFS_CANCELAR_NFS, mensagem), this.getXMLEncoding(), this.getSOAPVersion(), this.getSOAPAction(NFS_CANCELAR_NFS));
   }

   /**
    * Every signature uses the encoding from getXMLEncoding, which is the same encoding passed to
    * callService.
    */
   protected String signXML(X509Cert cert, String xml, String elemento) throws Exception {
      return cert.signXML(xml, this.getXMLEncoding(), elemento);
   }

   /**
    * Id attributes appear only when getIdAttribute names them. Pedido gets the value pedido1, and
    * InfPedidoCancelamento gets "Cancelamento_NF" followed by the note number; for number 123 that
    * is Cancelamento_NF123.
    */
   protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNfse, String codigoCancelamento, String motivo) throws Exception {
      boolean assinar = this.getAssinarXMLEnvio("CancelarNfseEnvio");
      String idPedido = this.getIdAttribute("Pedido");
      String idInfPedido = this.getIdAttribute("InfPedidoCancelamento");
      String motivoXml = "";
      // The reason is XML-escaped and written only when it is not null or empty; otherwise
      // MotivoCancelamento is left out.
      if (motivo != null && !"".equals(motivo)) {
         motivoXml = "<MotivoCancelamento>" + Util.escapeXMLString(motivo) + "</MotivoCancelamento>";
      }

      String xml = this.getXMLHeader() + "<CancelarNfseEnvio xmlns=\"" + this.getABRASFNS() + "" + this.getABRASFNS() + "\" " + ("".equals(idPedido) ? "" : idPedido + "=\"pedido1\"") + "><InfPedidoCancelamento " + ("".equals(idInfPedido) ? "" : idInfPedido + "=\"Cancelamento_NF" + numeroNfse + "\"") + "><IdentificacaoNfse><Numero>" + numeroNfse + "</Numero><Cnpj>" + cnpj + "" + (inscricaoMunicipal != null && !"".equals(inscricaoMunicipal) ? "<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" : "") + "<CodigoMunicipio>" + this.getCodIBGE() + "</CodigoMunicipio></IdentificacaoNfse><CodigoCancelamento>" + codigoCancelamento + "</CodigoCancelamento>" + motivoXml + "</InfPedidoCancelamento></Pedido></CancelarNfseEnvio>";
      if (assinar) {
         xml = this.signXML(cert, xml, "InfPedidoCancelamento");
      }

      return xml;
   }

   protected boolean getAssinarPedidoCancelamento() {
      return false;
   }

   protected boolean includeSignatureId() {
      return true;
   }

   /**
    * Used both for signing and as the encoding argument of every callService call.
    */
   public String getXMLEncoding() {
      return "UTF-8";
   }

   /**
    * Flattens the XML of one issued note into NOTA_, PRESTADOR_, TOMADOR_ and SERVICOS_ keys. Each
    * value is found through getElementValue, which filters by parent path. A missing element gives
    * a null value rather than an absent key.
    */
   public Map<String, Object> processarDadosNFSe(String xml) throws Exception {
      TreeMap mapa = new TreeMap();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(this.getErrorHandler());
      // Encodes the text with the platform default charset before parsing, not with
      // getXMLEncoding.
      Document documento = builder.parse(new ByteArrayInputStream(xml.getBytes()));
      DomUtil.removeEmptyTextRecursive(documento);
      mapa.put("NOTA_NUMERO", this.getElementValue(documento, "", "Numero"));
      mapa.put("NOTA_CODIGO_VERIFICACAO", this.getElementValue(documento, "", "CodigoVerificacao"));
      mapa.put("NOTA_DH_EMISSAO", Util.strToDate(this.getElementValue(documento, "", "DataEmissao")));
      mapa.put("NOTA_OBSERVACOES", this.getElementValue(documento, "", "OutrasInformacoes"));
      mapa.put("PRESTADOR_CNPJ", this.getElementValue(documento, "IdentificacaoPrestador", ""));
      mapa.put("PRESTADOR_INSCRICAO_MUNICIPAL", this.getElementValue(documento, "IdentificacaoPrestador", "InscricaoMunicipal"));
      mapa.put("PRESTADOR_RAZAO_SOCIAL", this.getElementValue(documento, "PrestadorServico", ""));
      mapa.put("PRESTADOR_NOME_FANTASIA", this.getElementValue(documento, "PrestadorServico", "NomeFantasia"));
      mapa.put("PRESTADOR_END_LOGRADOURO", this.getElementValue(documento, "PrestadorServico/Endereco", "Endereco"));
      mapa.put("PRESTADOR_END_NUMERO", this.getElementValue(documento, "PrestadorServico/Endereco", "Numero"));
      mapa.put("PRESTADOR_END_COMPLEMENTO", this.getElementValue(documento, "PrestadorServico/Endereco", "Complemento"));
      mapa.put("PRESTADOR_END_BAIRRO", this.getElementValue(documento, "PrestadorServico/Endereco", "Bairro"));
      mapa.put("PRESTADOR_CODIGO_MUNICIPIO", this.getElementValue(documento, "PrestadorServico/Endereco", "CodigoMunicipio"));
      mapa.put("PRESTADOR_UF", this.getElementValue(documento, "PrestadorServico/Endereco", ""));
      // ESTADO, DOC and NOME entries are copies of keys already filled, kept so that both key
      // names can be read.
      mapa.put("PRESTADOR_ESTADO", mapa.get("PRESTADOR_UF"));
      mapa.put("PRESTADOR_CEP", this.getElementValue(documento, "PrestadorServico/Endereco", ""));
      mapa.put("PRESTADOR_TELEFONE", this.getElementValue(documento, "PrestadorServico/Contato", "Telefone"));
      mapa.put("PRESTADOR_EMAIL", this.getElementValue(documento, "PrestadorServico/Contato", "Email"));
      mapa.put("PRESTADOR_CIDADE", Municipio.getNomeMunicipio(this.getCodIBGE()));
      mapa.put("PRESTADOR_DOC", mapa.get("PRESTADOR_CNPJ"));
      mapa.put("PRESTADOR_NOME", mapa.get("PRESTADOR_RAZAO_SOCIAL"));
      mapa.put("TOMADOR_CNPJ", this.getElementValue(documento, "IdentificacaoTomador/CpfCnpj", ""));
      mapa.put("TOMADOR_CPF", this.getElementValue(documento, "IdentificacaoTomador/CpfCnpj/Cpf", ""));
      mapa.put("TOMADOR_INSCRICAO_MUNICIPAL", this.getElementValue(documento, "IdentificacaoTomador", "InscricaoMunicipal"));
      mapa.put("TOMADOR_RAZAO_SOCIAL", this.getElementValue(documento, "TomadorServico", ""));
      mapa.put("TOMADOR_NOME_FANTASIA", this.getElementValue(documento, "TomadorServico", "NomeFantasia"));
      mapa.put("TOMADOR_END_LOGRADOURO", this.getElementValue(documento, "TomadorServico/Endereco", "Endereco"));
      mapa.put("TOMADOR_END_NUMERO", this.getElementValue(documento, "TomadorServico/Endereco", "Numero"));
      mapa.put("TOMADOR_END_COMPLEMENTO", this.getElementValue(documento, "TomadorServico/Endereco", "Complemento"));
      mapa.put("TOMADOR_END_BAIRRO", this.getElementValue(documento, "TomadorServico/Endereco", "Bairro"));
      mapa.put("TOMADOR_CODIGO_MUNICIPIO", this.getElementValue(documento, "TomadorServico/Endereco", "CodigoMunicipio"));
      mapa.put("TOMADOR_CIDADE", this.getElementValue(documento, "TomadorServico/Endereco", "Municipio"));
      mapa.put("TOMADOR_UF", this.getElementValue(documento, "TomadorServico/Endereco", ""));
      mapa.put("TOMADOR_ESTADO", mapa.get("TOMADOR_UF"));
      mapa.put("TOMADOR_CEP", this.getElementValue(documento, "TomadorServico/Endereco", ""));
      mapa.put("TOMADOR_TELEFONE", this.getElementValue(documento, "TomadorServico/Contato", "Telefone"));
      mapa.put("TOMADOR_EMAIL", this.getElementValue(documento, "TomadorServico/Contato", "Email"));
      // City fallback for the tomador: the Municipio element first, then the name for
      // CodigoMunicipio, then this municipality's own name. A non-numeric CodigoMunicipio makes
      // Integer.parseInt throw.
      if (mapa.get("TOMADOR_CIDADE") == null) {
         if (mapa.get("TOMADOR_CODIGO_MUNICIPIO") != null) {
            mapa.put("TOMADOR_CIDADE", Municipio.getNomeMunicipio(Integer.parseInt(String.valueOf(mapa.get("TOMADOR_CODIGO_MUNICIPIO")))));
         } else {
            mapa.put("TOMADOR_CIDADE", Municipio.getNomeMunicipio(this.getCodIBGE()));
         }
      }

      mapa.put("TOMADOR_NOME", mapa.get("TOMADOR_RAZAO_SOCIAL"));
      // The document prefers the CNPJ and falls back to the CPF only when no CNPJ was found.
      mapa.put("TOMADOR_DOC", mapa.get("TOMADOR_CNPJ") != null ? mapa.get("TOMADOR_CNPJ") : mapa.get("TOMADOR_CPF"));
      mapa.put("SERVICOS_ITEM_LISTA", this.getElementValue(documento, "Servico", "ItemListaServico"));
      mapa.put("SERVICOS_DISCRIMINACAO", this.getElementValue(documento, "Servico", "Discriminacao"));
      mapa.put("SERVICOS_CNAE", this.getElementValue(documento, "Servico", "CodigoCnae"));
      mapa.put("NOTA_VALOR_TOTAL", this.getElementValue(documento, "Valores", "ValorServicos"));
      mapa.put("NOTA_VALOR_TOTAL_DEDUCOES", this.getElementValue(documento, "Valores", "ValorDeducoes"));
      mapa.put("NOTA_VALOR_PIS", this.getElementValue(documento, "Valores", "ValorPis"));
      mapa.put("NOTA_VALOR_COFINS", this.getElementValue(documento, "Valores", "ValorCofins"));
      mapa.put("NOTA_VALOR_INSS", this.getElementValue(documento, "Valores", "ValorInss"));
      mapa.put("NOTA_VALOR_IR", this.getElementValue(documento, "Valores", "ValorIr"));
      mapa.put("NOTA_VALOR_CSLL", this.getElementValue(documento, "Valores", ""));
      mapa.put("NOTA_ISS_RETIDO", this.getElementValue(documento, "Valores", "IssRetido"));
      mapa.put("NOTA_VALOR_ISS", this.getElementValue(documento, "Valores", "ValorIss"));
      mapa.put("NOTA_VALOR_ISS_RETIDO", this.getElementValue(documento, "Valores", "ValorIssRetido"));
      mapa.put("NOTA_VALOR_OUTRAS_RETENCOES", this.getElementValue(documento, "Valores", "OutrasRetencoes"));
      mapa.put("NOTA_BASE_CALCULO", this.getElementValue(documento, "Valores", "BaseCalculo"));
      mapa.put("NOTA_VALOR_ALIQUOTA", this.getElementValue(documento, "Valores", "Aliquota"));
      mapa.put("NOTA_VALOR_LIQUIDO", this.getElementValue(documento, "Valores", "ValorLiquidoNfse"));
      mapa.put("NOTA_VALOR_DESCONTO_INCONDICIONADO", this.getElementValue(documento, "Valores", "DescontoIncondicionado"));
      mapa.put("NOTA_VALOR_DESCONTO_CONDICIONADO", this.getElementValue(documento, "Valores", "DescontoCondicionado"));
      mapa.put("NOTA_VALOR_CREDITO", this.getElementValue(documento, "Valores", "ValorCredito"));
      mapa.put("NOTA_RPS_NUMERO", this.getElementValue(documento, "IdentificacaoRps", "Numero"));
      mapa.put("NOTA_RPS_SERIE", this.getElementValue(documento, "IdentificacaoRps", "Serie"));
      mapa.put("NOTA_RPS_TIPO", this.getElementValue(documento, "IdentificacaoRps", "Tipo"));
      return mapa;
   }

   // retorna o texto do primeiro elemento "tag" cujos ancestrais imediatos coincidem com o caminho informado
   private String getElementValue(Document documento, String caminho, String tag) {
      // The path is split on "/" and checked from the innermost part outwards. For caminho
      // "PrestadorServico/Endereco" and tag "Bairro", the parent must be Endereco and the
      // grandparent PrestadorServico, compared in any letter case. A null path skips the ancestor
      // check.
      String[] partes = caminho == null ? new String[0] : caminho.split("/");
      NodeList nos = documento.getElementsByTagNameNS("*", tag);

      for (int i = 0; i < nos.getLength(); ++i) {
         Node no = nos.item(i);
         if (tag.equals(no.getLocalName())) {
            boolean coincide = true;
            Node atual = no;

            for (int j = partes.length - 1; j >= 0; --j) {
               String parte = partes[j];
               atual = atual.getParentNode();
               if (!parte.equalsIgnoreCase(atual.getLocalName())) {
                  coincide = false;
                  break;
               }
            }

            if (coincide) {
               // The first element in document order whose ancestors match wins; later matches are
               // ignored.
               return no.getTextContent();
            }
         }
      }

      return null;
   }
}
