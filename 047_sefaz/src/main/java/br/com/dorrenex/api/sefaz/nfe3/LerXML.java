/*
 * Parses a SEFAZ response XML into a sorted, flat map from slash-separated element paths to text
 * values. Decoding is tried as UTF-8 first. The known response elements are then found by local
 * name in any namespace, and each subtree is flattened by the recursive `processTag`. If none of
 * them is present, the document root is flattened instead.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LerXML
{

  public static Map<String, Object> processarXML(String xml)
    throws Exception
  {
    Map<String, Object> resposta = new TreeMap();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // nao carrega entidades nem DTDs externos
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setExpandEntityReferences(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new OutputErrorHandle(true));

    Document doc = null;
    try
    {
      doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    } catch (Exception ex) {
      // The retry only rewrites declarations written exactly with double quotes. It encodes with
      // the platform charset, and a second parse failure propagates to the caller.
      String xmlValue = xml.replace("encoding=\"UTF-8\"?>", "encoding=\"ISO-8859-1\"?>").replace("encoding=\"utf-8\"?>", "encoding=\"ISO-8859-1\"?>");
      doc = builder.parse(new ByteArrayInputStream(xmlValue.getBytes()));
    }

    // Removes empty text nodes so that formatting between elements does not turn parents into
    // "#text" paths.
    DomUtil.removeEmptyTextRecursive(doc);

    int count = 0;
    // Several matches of one tag produce the same keys, so the later match overwrites the earlier
    // values in the map.
    String[] tagsRespostas = { "retConsStatServ", "retConsReciNFe", "retConsSitNFe", "retEnviNFe", "retInutNFe", "retEnvEvento" };
    for (String tagName : tagsRespostas) {
      NodeList listaretConsReciNFe = doc.getElementsByTagNameNS("*", tagName);
      for (int j = 0; j < listaretConsReciNFe.getLength(); j++) {
        Node item = listaretConsReciNFe.item(j);
        processTag(tagName, item, resposta);
        count++;
      }

    }

    if (count == 0)
    {
      Node item = doc.getDocumentElement();
      processTag(item.getNodeName(), item, resposta);
    }

    return resposta;
  }

  /**
   * For example, `<retConsStatServ><cStat>107</cStat></retConsStatServ>` yields
   * "retConsStatServ/cStat"="107". A lone text child makes the element a leaf. Otherwise each
   * child is recursed with its name appended, and the method returns without storing anything for
   * the parent itself.
   */
  private static void processTag(String prefix, Node node, Map<String, Object> resposta)
    throws Exception
  {
    NodeList listItens = node.getChildNodes();
    if (listItens.getLength() > 0) {
      Node item = listItens.item(0);
      if ((listItens.getLength() == 1) && (item.getNodeName().equals("#text"))) {
        node = item;
      } else {
        for (int i = 0; i < listItens.getLength(); i++) {
          item = listItens.item(i);
          String nName = item.getNodeName();
          processTag(prefix + "/" + nName, item, resposta);
          if (item.getAttributes().getLength() > 0)
          {
            // An element carrying `nItem` is flattened twice, plain and as `det[@nItem="1"]`, so
            // repeated items stay distinct. Other attributes are not stored.
            Node nItem = item.getAttributes().getNamedItem("nItem");
            if (nItem != null)
            {
              nName = nName + "[@nItem=\"" + nItem.getNodeValue() + "\"]";
              processTag(prefix + "/" + nName, item, resposta);
            }
          }
        }
        return;
      }
    }

    // Elements with no children have a null node value, so empty elements add no entry.
    String value = node.getNodeValue();
    if ((value != null) && (!"".equals(value)))
      resposta.put(prefix, value);
  }
}
