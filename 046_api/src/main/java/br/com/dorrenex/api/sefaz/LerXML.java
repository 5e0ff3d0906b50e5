/*
 * Flattens an XML response into a sorted map from slash-separated element paths to text values.
 * processarXML parses the text as UTF-8 bytes first and, after any failure, parses it again with
 * the declared encoding switched to ISO-8859-1. It then walks each listed return element found
 * anywhere in the document, or the root if none is found, through processTag. processTag recurses
 * through children to build the path keys, adds attribute- and position-indexed aliases for some
 * elements, and stores leaf text. Values under docZip or procNFeZip paths are Base64-gzip decoded
 * by readBase64Zip and also stored re-serialized by xmlToISO8859_1.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LerXML
{
  public static Map<String, Object> processarXML(String xml)
    throws Exception
  {
    // Text without any '>' cannot hold an element, so it is rejected before a parser is built.
    if ((StrUtils.isNullOrEmpty(xml)) || (xml.indexOf(">") < 0)) {
      throw new L2Exception("XML inválido ou incompleto.");
    }
    // A TreeMap keeps keys sorted. A path seen twice keeps only the last value stored, which is
    // why processTag also writes indexed alias keys.
    Map<String, Object> map = new TreeMap();

    DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
    docFac.setNamespaceAware(true);
    docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = docFac.newDocumentBuilder();
    builder.setErrorHandler(new OutputErrorHandle(true));

    Document xmlDoc = null;
    ByteArrayInputStream stream = null;
    try {
      stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      xmlDoc = builder.parse(stream);
    }
    catch (Exception e) {
      xml = xml.replace("encoding=\"UTF-8\"?>", "encoding=\"ISO-8859-1\"?>");
      xml = xml.replace("encoding=\"utf-8\"?>", "encoding=\"ISO-8859-1\"?>");
      stream = new ByteArrayInputStream(xml.getBytes("ISO-8859-1"));
      xmlDoc = builder.parse(stream);
    }
    // Removing empty text nodes leaves elements whose only child is their text, which the
    // single-#text test in processTag depends on.
    DomUtil.removeEmptyTextRecursive(xmlDoc);

    String[] tags = new String[] { "retConsStatServ", "retConsReciNFe", "retConsSitNFe", "retEnviNFe", "retInutNFe", "retEnvEvento" };

    int qtdeTags = 0;

    for (String tagName : tags)
    {
      // The "*" namespace wildcard matches the local name in any namespace, so a return element
      // wrapped in an envelope is still found.
      NodeList nodes = xmlDoc.getElementsByTagNameNS("*", tagName);
      for (int i = 0; i < nodes.getLength(); i++) {
        Node item = nodes.item(i);
        processTag(tagName, item, map);
        // Each retConsSitNFe is walked again under the retConsReciNFe prefix, so its
        // protNFe/infProt values appear under both prefixes and the chNFe-keyed infProt branch in
        // processTag applies to it too.
        if ("retConsSitNFe".equals(tagName)) {
          processTag("retConsReciNFe", item, map);
        }
        qtdeTags++;
      }
    }
    // getNodeName keeps any namespace prefix, so a prefixed root gives keys starting with that
    // prefix.
    if (qtdeTags == 0) {
      Node item = xmlDoc.getDocumentElement();
      processTag(item.getNodeName(), item, map);
    }

    return map;
  }

  /**
   * tagName is the path built so far. Nodes with element children recurse and store nothing
   * themselves. A text node, or an element whose only child is text, reaches the storing code at
   * the end; an element without children reaches it too, but its null node value stores nothing.
   */
  private static void processTag(String tagName, Node noInternel, Map<String, Object> map)
    throws Exception
  {
    NodeList nodes = noInternel.getChildNodes();
    Node item = null;
    int cont1 = 0;
    int cont2 = 0;
    if (nodes.getLength() > 0) {
      item = nodes.item(0);
      // noInternel is switched to the text child so its value is read below; a single element
      // child goes to the loop instead.
      if ((nodes.getLength() == 1) && (item.getNodeName().equals("#text"))) {
        noInternel = item;
      }
      else
      {
        for (int i = 0; i < nodes.getLength(); i++) {
          item = nodes.item(i);
          String tn = item.getNodeName();
          // Mixed content also recurses into its text children, giving keys that end in "/#text".
          processTag(tagName + "/" + tn, item, map);

          // For a det with nItem="3", the values are also stored under det[@nItem="3"]/..., so
          // every item survives while the plain det/... keys keep only the last one. tn
          // accumulates, so an element with both attributes gets [@nItem="..."][@nsu="..."] on its
          // second alias.
          if ((item.getAttributes() != null) && (item.getAttributes().getLength() > 0)) {
            Node att = item.getAttributes().getNamedItem("nItem");
            if (att != null) {
              tn = tn + "[@nItem=\"" + att.getNodeValue() + "\"]";
              processTag(tagName + "/" + tn, item, map);
            }
            att = item.getAttributes().getNamedItem("nsu");
            if (att == null) att = item.getAttributes().getNamedItem("NSU");
            if (att != null) {
              tn = tn + "[@nsu=\"" + att.getNodeValue() + "\"]";
              processTag(tagName + "/" + tn, item, map);
            }
          }
          // Under a cobr element, dup and fat children also get separate 1-based counters, so the
          // second dup yields keys like cobr/dup[2]/nDup.
          if ("cobr".equalsIgnoreCase(noInternel.getNodeName())) {
            if ("dup".equalsIgnoreCase(tn)) {
              cont1++;
              processTag(tagName + "/" + tn + "[" + cont1 + "]", item, map);
            }
            if ("fat".equalsIgnoreCase(tn)) {
              cont2++;
              processTag(tagName + "/" + tn + "[" + cont2 + "]", item, map);
            }
          }
        }

        // Only the last child is checked. When the current path plus that child is
        // retConsReciNFe/protNFe/infProt, its values are also stored under infProt[chave], with
        // chave read from its chNFe, so several protocols in one response stay apart.
        item = nodes.item(nodes.getLength() - 1);
        String s = tagName + "/" + item.getNodeName();
        if (s.equalsIgnoreCase("retConsReciNFe/protNFe/infProt"))
        {
          String chave = XmlUtils.getTagValue((Element)item, "chNFe");

          processTag(tagName + "/" + item.getNodeName() + "[" + chave + "]", item, map);

          processTag(tagName + "/" + item.getNodeName(), item, map);
        }
        return;
      }
    }

    // Here noInternel is a text node or an element with no element children.
    String valor = noInternel.getNodeValue();
    if ((valor == null) || ("".equals(valor)))
      return;
    String nomeTag = tagName.toLowerCase();
    // The match ignores case, so a path ending in /docZip matches. If decoding fails, "ERRO" is
    // stored and its re-serialized copy is null.
    if ((nomeTag.contains("/doczip")) || (nomeTag.contains("/procnfezip")))
    {
      valor = readBase64Zip(valor);
      String newTagName = tagName + ":" + "ISO-8859-1";
      String newValor = xmlToISO8859_1(valor);
      map.put(newTagName, newValor);
    }
    map.put(tagName, valor);
  }

  /**
   * The text is read as characters, so no charset conversion applies. Any failure prints the trace
   * and returns null, which is then stored as the value.
   */
  private static String xmlToISO8859_1(String xml) throws ParserConfigurationException {
    DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance();
    docFac.setNamespaceAware(true);
    docFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = docFac.newDocumentBuilder();
    String novoxml = null;
    try {
      Document xmlDoc = builder.parse(new InputSource(new StringReader(xml)));
      novoxml = XmlUtils.docToXml(xmlDoc, false, "ISO-8859-1");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return novoxml;
  }

  /**
   * Base64 text holding gzip data. The result is decoded as UTF-8. Any
   * failure prints the trace and returns the literal "ERRO", which callers then store as the
   * value.
   */
  private static String readBase64Zip(String resposta)
    throws Exception
  {
    // Base64 decoding runs outside the try, so a decoding error propagates instead of returning
    // "ERRO".
    byte[] buffer = Base64.decode(resposta);
    try {
      CheckedInputStream checksum = null;
      GZIPInputStream zipis = null;
      BufferedOutputStream dest = null;
      ByteArrayInputStream in = new ByteArrayInputStream(buffer);

      checksum = new CheckedInputStream(in, new Adler32());
      zipis = new GZIPInputStream(new BufferedInputStream(checksum));

      int count = 0;
      int BUFFER = 2048;
      byte[] data = new byte[BUFFER];

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      dest = new BufferedOutputStream(out, BUFFER);
      while ((count = zipis.read(data, 0, BUFFER)) != -1) dest.write(data, 0, count);
      dest.flush();
      // Closing flushes the buffered stream into out before its bytes are taken.
      dest.close();

      zipis.close();

      return new String(out.toByteArray(), "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
    }return "ERRO";
  }
}
