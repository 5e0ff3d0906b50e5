package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.utils.Utils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/*
 * Leitura de informações da configuração dos Serviços a a SEFAZ a partir dos arquivos XML 
 */
public class ServersXML implements ServersConf {

   private static XPathFactory _xPathFactory = null;

   /**
    * Keys are prefixed per lookup kind. Hits use containsKey, so a cached null counts as found.
    */
   private Map<String, String> cachedValues = Collections.synchronizedMap(new TreeMap<String, String>());

   /* Cache de instâncias por tipo */
   private static Map<String, ServersXML> INTERNAL_CACHE = new TreeMap<String, ServersXML>();

   private static final String CONFIG_XML_DEFAULT = "l2s-sefaz-config.xml";
   /**
    * Marker for a configured but intentionally empty tag. checkNulls turns it into "".
    */
   private static final String TAG_VAZIA = "IGNORE";

   private String tipo;
   /* String com o caminho para o arquivo customizado */
   private String customFilePath = null;

   /**
    * Order is precedence: readTagFromXML and readProxyFromUF take the first non-empty value.
    * Order: external specific, internal specific, external default, internal default.
    */
   private List<ByteArrayInputStream> xmlsConfig = new ArrayList<ByteArrayInputStream>();

   private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   private static String getJavaVersion() {
      return System.getProperty("java.version");
   }

   /**
    * One instance per tipo is built on first request and reused, together with its loaded files
    * and value cache. A null tipo makes the TreeMap lookup throw NullPointerException.
    */
   public static synchronized ServersConf get(String tipo) {
      if (INTERNAL_CACHE.containsKey(tipo)) {
         return INTERNAL_CACHE.get(tipo);
      }
      // Solução Cache / Singleton
      ServersXML serversXML = new ServersXML(tipo);
      INTERNAL_CACHE.put(tipo, serversXML);
      return serversXML;
   }

   private ServersXML(String tipo) {
      this.tipo = tipo;

      // XML SALVO EM CACHE PARA NÃO PRECISAR ACESSO AO
      // ARQUIVO MAIS DE UMA VEZ

      /*
       * ORDEM DE BUSCA - Externo específico - Dentro (JAR) específico -
       * Externo padrão (fora do JAR) - Dentro (JAR padrão)
       */

      if (!StrUtils.isNullOrEmpty(tipo)) {
         // SE TIPO FOR INFORMADO, BUSCA ESPECIFICO

         // XML EXTERNO ESPECIFICO
         InputSource xmlExternoEsp = getExternalXML(tipo);
         if (xmlExternoEsp != null) {
            xmlsConfig.add(getCached(xmlExternoEsp));
         }

         // XML INTERNO ESPECIFICO
         try {
            URL xmlInter = ServersXML.class.getResource("l2s-sefaz-" + tipo + "-config.xml");
            if (xmlInter != null) {
               InputSource inputSource = new InputSource(xmlInter.openStream());
               if (inputSource != null) {
                  xmlsConfig.add(getCached(inputSource));
               }
            }

         } catch (Exception e) {
            logErr(e, "resource");
         }
      }

      // XML EXTERNO *PADRAO*
      InputSource xmlExternoPadrao = getExternalXML(null);
      if (xmlExternoPadrao != null) {
         xmlsConfig.add(getCached(xmlExternoPadrao));
      }

      /*
       * XML INTERNO *PADRAO* O MDFe PRECISA USAR SOMENTE O ESPECIFICO PARA PEGAR
       * OS ENDPOINTS CORRETOS
       */
      boolean exceptionMDFe = "MDFE".equals(tipo);
      // For MDFE a method missing from its own files is never filled from the bundled default
      // file.
      if (!exceptionMDFe) {
         try {
            InputSource inputSource = new InputSource(ServersXML.class.getResource(CONFIG_XML_DEFAULT).openStream());
            if (inputSource != null) {
               xmlsConfig.add(getCached(inputSource));
            }
         } catch (Exception e) {
            logErr(e, "xmlPadrao");
         }
      }

   }

   /**
    * Copies the whole source into memory so it can be read again for every lookup. On a read error
    * this logs and returns null.
    */
   private ByteArrayInputStream getCached(InputSource inputSource) {
      try {
         /* IMPORTANTE */
         /* NECESSÁRIO COPIAR CONTEÚDO, POIS DEPOIS DA FUNÇÃO DESSA ESSE INPUTSOUCE
          * É CLOSE E NÃO APENAS RESET, PORTANTO, O CONTEÚDO SE PERDE, PRECISA SER MANTIDO. */
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         // read returns -1 at end of stream, which ends the loop.
         int numRead = inputSource.getByteStream().read(buffer);
         while (numRead > 0) {
            baos.write(buffer, 0, numRead);
            numRead = inputSource.getByteStream().read(buffer);
         }
         return new ByteArrayInputStream(baos.toByteArray());
      } catch (Exception e) {
         logErr(e, "getCached");
      } finally {
         try {
            inputSource.getByteStream().close();
         } catch (Exception e) {
            logErr(e, "getCached close");
         }
      }
      return null;
   }

   public String getURL(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      return checkNulls(readTagFallback(uf, cUF, tpAmb, metodo, versao, "url"), uf == null ? String.valueOf(cUF) : uf,
            tpAmb, metodo, versao, "url");
   }

   /**
    * A null result is cached too, so a missing soapVersion is not looked up again.
    */
   public String getSoapVersion(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      String key = String.format("getSoapVersion:%s.%d.%d.%s.%s", uf, cUF, tpAmb, metodo, versao);
      if (cachedValues.containsKey(key)) {
         return cachedValues.get(key);
      }
      String soapVersion = readTagFallback(uf, cUF, tpAmb, metodo, versao, "soapVersion");
      cachedValues.put(key, soapVersion);
      return soapVersion;
   }

   /**
    * Only non-empty results are cached, so a missing action is searched again on every call.
    */
   public String getSoapAction(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      String key = String.format("getSoapAction:%s.%d.%d.%s.%s", uf, cUF, tpAmb, metodo, versao);
      if (cachedValues.containsKey(key)) {
         return cachedValues.get(key);
      }
      String soapAction = readTagFallback(uf, cUF, tpAmb, metodo, versao, "soapAction");
      if (!StrUtils.isNullOrEmpty(soapAction)) {
         cachedValues.put(key, soapAction);
      }
      return soapAction;
   }

   public String getSoapHeader(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      return checkNulls(readTagFallback(uf, cUF, tpAmb, metodo, versao, "soap-header"),
            uf == null ? String.valueOf(cUF) : uf, tpAmb, metodo, versao, "soap-header");
   }

   /**
    * There is no version fallback and no exception here. An empty value becomes null, and that
    * null is cached.
    */
   public String getSoapEnvelop(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      String key = String.format("getSoapEnvelop:%s.%d.%d.%s.%s", uf, cUF, tpAmb, metodo, versao);
      if (cachedValues.containsKey(key)) {
         return cachedValues.get(key);
      }
      // para o xml default sem definição de nada, não deve retornar erro, docs
      // lançarão erro na API se dados nulo
      String xml = readTag(uf, cUF, tpAmb, metodo, versao, "soap-envelop");
      if ("".equals(xml)) {
         xml = null;
      }
      cachedValues.put(key, xml);
      return xml;
   }

   public String getSoapBody(String uf, int cUF, int tpAmb, String metodo, String versao) throws L2Exception {
      return checkNulls(readTagFallback(uf, cUF, tpAmb, metodo, versao, "soap-body"),
            uf == null ? String.valueOf(cUF) : uf, tpAmb, metodo, versao, "soap-body");
   }

   /**
    * A null or empty value is an error. IGNORE marks a tag deliberately left empty and becomes "".
    */
   private String checkNulls(String valor, String uf, int tpAmb, String metodo, String versao, String tagXMLName)
         throws L2Exception {
      if (valor == null || "".equals(valor)) {
         throw new L2Exception("A definição do item '" + tagXMLName + "' da requisição para o método '" + metodo + "', para a UF '"
               + uf + "', no ambiente '" + tpAmb + "', e versão '" + versao + "'.\nVerifique o arquivo de configuração (" + tipo + ")."
               + (customFilePath == null ? "" : "\nArquivo personalizado em: '" + customFilePath + "'.") + " Versão da API: " + "3.1.12"
               + ", compilada em : " + AbsMakerProxy.BUILD_DATE + ", Java: '" + getJavaVersion() + "'.");
      }
      if (TAG_VAZIA.equals(valor)) {
         return "";
      }
      return valor;
   }

   private String readTag(String uf, int cUF, int tpAmb, String metodo, String versao, String tagXMLName) {
      return readTagVersion(uf, cUF, tpAmb, metodo, versao, tagXMLName);
   }

   private String readTagFallback(String uf, int cUF, int tpAmb, String metodo, String versao, String tagXMLName) {
      /*
       * SE O VALOR NÃO FOR ENCONTRADO PARA A VERSÃO INFORMADA, PROCURAR EM OUTRAS
       * VERSÕES ANTES DE RETORNAR ERRO
       */
      String key = String.format("fallback:%s.%d.%d.%s.%s.%s", uf, cUF, tpAmb, metodo, versao, tagXMLName);
      if (cachedValues.containsKey(key)) {
         return cachedValues.get(key);
      }
      String valueVersao = null;
      // The requested version is tried first, then this list from newest to oldest. 4.00 is only
      // tried when it was requested.
      String[] versoes = "4.00".equals(versao) ? new String[]{"4.00", "3.10", "3.00", "2.00", "1.01", "1.00"}
            : new String[]{"3.10", "3.00", "2.00", "1.01", "1.00"};
      valueVersao = readTagVersion(uf, cUF, tpAmb, metodo, versao, tagXMLName);
      if (valueVersao == null) {
         for (int i = 0; i < versoes.length; i++) {
            valueVersao = readTagVersion(uf, cUF, tpAmb, metodo, versoes[i], tagXMLName);
            if (valueVersao != null) {
               // A value found under an older version is cached under the requested version's key.
               // Misses are never cached.
               cachedValues.put(key, valueVersao);
               return valueVersao;
            }
         }
      } else {
         /* Salva dados para reuso */
         cachedValues.put(key, valueVersao);
      }
      return valueVersao;
   }

   /**
    * Returns the newest version that has a node for this method, or null if none does.
    */
   public String getVersao(String uf, int cUF, int tpAmb, String metodo) {
      String valueVersao = null;
      String[] versoes = new String[]{"4.00", "3.10", "3.00", "2.00", "1.01", "1.00"};
      for (int i = 0; i < versoes.length; i++) {
         valueVersao = readTagVersion(uf, cUF, tpAmb, metodo, versoes[i], null);
         if (valueVersao != null) {
            return versoes[i];
         }
      }
      return null;
   }

   private String readTagVersion(String uf, int cUF, int tpAmb, String metodo, String versao, String tagXMLName) {
      /*
       * SE A UF ESTÁ NULA, É POR QUE O PROXY DEVE SER FEITO, ENTÃO VERIFICAR PROXY
       * ANTES
       */
      String proxyOriginalInformado = uf;
      // The proxy tag is read under the server keyed by cUF. That inner call has a non-empty uf,
      // so it does not recurse into another proxy lookup.
      if (Utils.isNullOrEmpty(uf) && tagXMLName != null) {
         // Somente passar pelo proxy quando uma tag for pedida
         uf = readTag(String.valueOf(cUF), cUF, tpAmb, metodo, versao, "proxy");
         proxyOriginalInformado = uf;
      }
      if (Utils.isNullOrEmpty(uf)) {
         /* DEVE PASSAR PELA TAG DE ESPECIFICAÇÃO DO PAIS, AS UF'S */
         uf = String.valueOf(cUF);
      }

      String result = null;
      result = readTagFromXML(uf, cUF, tpAmb, metodo, versao, tagXMLName);

      /* ### Primeira procura de URL, SOAP, SOAP_ACTION ou QUALQUER COISA DA TAG SE NECESSÁRIO ###
       * Entretando, pode ser um metodo desconhecido ou não definido, e a API não precisa parar
       * por um método saber, para esse caso, a API pode tentar encontrar o método como um método
       * genérico
       */
      if (!StrUtils.isNullOrEmpty(result)) {
         // achou nesse UF
         return result;
      }

      // outras buscas somente se o UF não foi preenchido
      if (proxyOriginalInformado == null) {
         /*
          * DEVE TENTAR BUSCAR SE EXISTE UM PROXY É QUE A UF INFORMADO É ACIMA DO ESTADO,
          * PAIS OU CONTINENTE
          */
         String proxy = readProxyFromUF(cUF, tpAmb, true);
         if (proxy != null) {
            return readTag(proxy, cUF, tpAmb, metodo, versao, tagXMLName);
         }
         proxy = readProxyFromUF(cUF, tpAmb, false);
         if (proxy != null) {
            return readTag(proxy, cUF, tpAmb, metodo, versao, tagXMLName);
         }
      }
      return null;
   }

   private synchronized String readTagFromXML(String uf, int cUF, int tpAmb, String metodo, String versao, String tagXMLName) {
      // 1- busca em cada xml carregado, na ordem, até achar um valor
      // 2- UF principal: a escrita no XML é em texto "AC", "BA", "PI" ou código cUF
      String key = String.format("%s.%d.%d.%s.%s.%s-xml", uf, cUF, tpAmb, metodo, versao, tagXMLName);
      if (cachedValues.containsKey(key)) {
         return cachedValues.get(key);
      }
      String result = null;
      for (ByteArrayInputStream byteArrayInputStream : xmlsConfig) {
         try {
            // Every XPath evaluation consumes the stream, so it is rewound to the start before
            // each lookup. That is why the files are kept as byte arrays.
            byteArrayInputStream.reset();
            result = readTagFromXML(new InputSource(byteArrayInputStream), uf, cUF, tpAmb, metodo, versao, tagXMLName,
                  byteArrayInputStream == xmlsConfig.get(xmlsConfig.size() - 1));
            if (!StrUtils.isNullOrEmpty(result)) {
               cachedValues.put(key, result);
               return result;
            }
         } catch (Exception e) {
            logErr(e, String.format(
                  "readTagFromXML - LOOP - autorizador: %s, codigoIBGE: %d, tpAmb: %d, metodo: %s, versao: %s, tagName: %s", uf, cUF,
                  tpAmb, metodo, versao, tagXMLName));
         }
      }
      return null;
   }

   private String readTagFromXML(InputSource inputSource, String uf, int cUF, int tpAmb, String metodo, String versao, String tagXMLName,
         boolean ultimoArquivo) {
      /*
       * BUSCAR NO XML - INFORMANDO O CAMINHO ATÉ A TAG
       */
      if (inputSource == null) {
         logErr(new L2Exception("XML - InputSource NULL."), "XML - InputSource NULL.");
         return null;
      }
      String result = null;
      try {
         // Example: uf "BA", tpAmb 1, metodo "X", versao "4.00", tag "url" gives
         // /servidores/servidor[@uf='BA' and @tpAmb='1']/metodo[@nome='X' and @versao='4.00']/url.
         // A missing node evaluates to "", not null.
         String path = "/servidores/servidor[@uf='"+ uf + "' and @tpAmb='"+ tpAmb +"']/metodo[@nome='" + metodo + "' and @versao='" +versao +"']" + (tagXMLName == null ? "" : "/" + tagXMLName);
         result = newXPath().compile(path).evaluate(inputSource);
         // With no tag name this is only an existence check for the method node, so no PADRAO
         // fallback is applied. Nor is it before the last file, so that every file is searched
         // for this UF and method before any PADRAO template.
         if (!Utils.isNullOrEmpty(result) || tagXMLName == null || !ultimoArquivo) {
            return result;
         }
         // When the UF misses in every file, the PADRAO server (tpAmb 0) is searched across every
         // loaded file, in the same order.
         if (!uf.equals("PADRAO")) {
            result = readTagFromXML("PADRAO", cUF, 0, metodo, versao, tagXMLName);
            if (!Utils.isNullOrEmpty(result)) {
               if (TAG_VAZIA.equals(result)) {
                  return TAG_VAZIA;
               }
               // PADRAO values are templates: @@cUF@@ and @@tpAmb@@ become the caller's numbers,
               // e.g. cUF 29 and tpAmb 2. IGNORE is returned unchanged.
               return result.replace("@@cUF@@", String.valueOf(cUF)).replace("@@tpAmb@@", String.valueOf(tpAmb));
            }
            return result;
         }
         if (tagXMLName == null) {
            return result;
         }
         if ("PADRAO".equals(metodo)) {
            // SE É MÉTODO FICTICIO NÃO SERÁ PERSONALIZADO
            return result;
         }
         // MÉTODO NÃO ENCONTRADO, BUSCA O MÉTODO GENÉRICO "PADRAO"
         result = readTagFromXML("PADRAO", cUF, 0, "PADRAO", versao, tagXMLName);
         if (result == null) {
            return result;
         }
       return result.replace("@@metodo@@", metodo);

      } catch (Exception e) {
         logErr(e, String.format("readTagFromXML - autorizador: %s, codigoIBGE: %d, tpAmb: %d, metodo: %s, versao: %s, tagName: %s", uf, cUF, tpAmb, metodo, versao, tagXMLName));
      }
      return null;
   }

   /**
    * The factory is created once and shared. A new XPath is made for every query.
    */
   private XPath newXPath() {
      if (_xPathFactory == null) {
         _xPathFactory = XPathFactory.newInstance();
      }
      return _xPathFactory.newXPath();
   }

   private synchronized String readProxyFromUF(int cUF, int tpAmb, boolean hasEstado) {
      String result = null;
      // para cada item de XML, vamos tentar e tentar até achar alguma coisa de forma
      // incremental
      for (ByteArrayInputStream byteArrayInputStream : xmlsConfig) {
         try {
            byteArrayInputStream.reset();
            result = readProxyFromUF(new InputSource(byteArrayInputStream), cUF, tpAmb, hasEstado);
            if (!StrUtils.isNullOrEmpty(result)) {
               return result;
            }
         } catch (Exception e) {
            logErr(e, String.format("readProxyFromUF LOOP - codigoIBGE: %d, tpAmb: %d, custom: %s", cUF, tpAmb, hasEstado ? "SIM" : "NAO"));
         }
      }
      return null;
   }

   private String readProxyFromUF(InputSource inputSource, int cUF, int tpAmb, boolean hasEstado) {
      if (inputSource == null) {
         logErr(new L2Exception("Proxy - InputSource NULL."), "Proxy - InputSource NULL.");
         return null;
      }
      try {
         String path = "/servidores/servidor[@uf='"+ cUF + "' and @tpAmb='"+ tpAmb +"']/@proxy";
         String result = newXPath().compile(path).evaluate(inputSource);
         if (StrUtils.isNullOrEmpty(result)) {
            return null;
         }
         return result;
      } catch (Exception e) {
         logErr(e, String.format("readProxyFromUF - codigoIBGE: %d, tpAmb: %d, custom: %s", cUF, tpAmb, hasEstado ? "SIM" : "NAO"));
      }
      return null;
   }

   private InputSource getExternalXML(String tipo) {
      // O ARQUIVO DEVE FICAR NO MESMO DIRETORIO DO APLICATIVO
      try {
         String path = ServersXML.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
         File dirFile = new File(path);

         // ao lado do JAR usa sempre o padrão; em diretório, o específico do tipo quando informado
         String fileXML = dirFile.isFile() ? (dirFile.getParent() + File.separator + CONFIG_XML_DEFAULT)
               : (dirFile.getPath() + File.separator + (StrUtils.isNullOrEmpty(tipo) ? CONFIG_XML_DEFAULT : "l2s-sefaz-" + tipo + "-config.xml"));

         File xmlFile = new File(fileXML);

         if (!xmlFile.exists()) {
            return null;
         }
         System.out.println("L2S: SEFAZ usando XML: " + fileXML);
         // Only used in error text. The default lookup runs last, so its path wins when both
         // external files exist.
         customFilePath = fileXML;
         return new InputSource(new FileInputStream(xmlFile));
      } catch (Exception e) {
         logErr(e, "getExternalXML");
      }
      return null;
   }

   private void logErr(Exception e, String extraMessage) {
      // The factory class name shows "** NULL **" until the first XPath query.
      System.err.println(String.format("%s: %s - Java: %s, Class: %s", SDF.format( new Date()), extraMessage, getJavaVersion(), _xPathFactory != null ? _xPathFactory.getClass().getCanonicalName() : "** NULL **"));
      if (e != null) {
         e.printStackTrace();
      }
   }
}
