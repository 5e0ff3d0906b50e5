/*
 * Turns an XML response into a flat map from slash-separated element paths to text values.
 * processarXML parses the text, retrying as ISO-8859-1 if UTF-8 fails, and strips blank text
 * nodes. It then starts processTag at each element with one of six fixed local names in any
 * namespace, or at the root when none is found. processTag recurses down the tree, adds extra keys
 * for repeated or attributed elements, and stores leaf text; leaves under doczip or procnfezip
 * paths are unpacked by readBase64Zip and also stored as ISO-8859-1 XML by xmlToISO8859_1. The
 * TreeMap keeps keys sorted.
 */
package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

public class LerXML {
  /**
   * Retorna um MAP com todas as TAGs do XML, onde: Key = TAG e Value = Valor Atribuido a Tag...
   * <NFe><Tag1>Valor1</Tag1></NFe>
   * Resultado:
   * Key = NFe/Tag1 , Value = Valor1
   */  
  public static Map<String, Object> processarXML(String sXML) throws Exception {
  	// Null, empty, or text without any '>' is rejected before parsing.
  	if (StrUtils.isNullOrEmpty(sXML)) 
      throw new L2Exception("XML inválido ou incompleto.");
  	else if (sXML.indexOf(">") < 0) 
      throw new L2Exception("XML inválido ou incompleto.");
  	Map<String, Object> mapReturn = new TreeMap<String, Object>();
  	
  	// Namespace awareness is required for getElementsByTagNameNS below; external entities and DTDs
  	// are not loaded.
  	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Não resolve entidades nem DTDs externos
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder db = factory.newDocumentBuilder();
      
      Document doc = null;
      
  	// Tenta primeiro com encoding UTF-8
  	try {
  		// If this parse fails, the declaration is rewritten to ISO-8859-1 and the text is parsed
  		// again from ISO-8859-1 bytes; a second failure propagates to the caller.
  		doc = db.parse(new ByteArrayInputStream(sXML.getBytes("UTF-8"))); 
  	} catch (Exception e) {
  		// Tenta ISO
  		String sXMLIso = sXML.replace("encoding=\"UTF-8\"?>", "encoding=\"ISO-8859-1\"?>")
  				.replace("encoding=\"utf-8\"?>", "encoding=\"ISO-8859-1\"?>");
  		doc = db.parse(new ByteArrayInputStream(sXMLIso.getBytes("ISO-8859-1")));
  	}
  	
    // Removing whitespace-only text lets processTag treat a node with exactly one text child as a
    // leaf.
    DomUtil.removeEmptyTextRecursive(doc);
  	
    // Verifica as TAG Conhecidas...
  	String[] sTags = {"retConsStatServ", "retConsReciNFe","retConsSitNFe","retEnviNFe","retInutNFe","retEnvEvento"};
  	int nCount = 0;
  	// Each key starts with the known tag name without its prefix. Several matches with the same
  	// name write the same keys, so the later one wins.
  	for (String sNodeName : sTags) {
      NodeList nList = doc.getElementsByTagNameNS("*", sNodeName);
  		for ( int i = 0; i < nList.getLength(); i++ ) {
  			Node nNode = nList.item(i);
  			processTag(sNodeName, nNode, mapReturn);
  			++nCount; 
  		}
  	}
  	
  	// Se não achou nada quer dizer que não tem TAG correspondente...
  	if (nCount == 0) {
  		// With no known tag, paths start from the root's node name, including any prefix.
  		Node nNode = doc.getDocumentElement();
  		processTag(nNode.getNodeName(), nNode, mapReturn);  		
  	}
  	
  	return mapReturn;
 	}

  /**
   * Keys grow by appending each child's name to sParent, so retEnviNFe with child infRec holding
   * nRec text 5 gives retEnviNFe/infRec/nRec = 5. Siblings with the same name share a key and the
   * last one wins, unless one of the indexed or attribute forms below also applies.
   */
  private static void processTag(String sParent, Node eTag, Map<String, Object> map) throws Exception {
      String caminho = sParent;
      String nodeName;

      int nDup = 0;
  		int nFat = 0;
      
      NodeList nodes = eTag.getChildNodes();
      
      if (nodes.getLength() > 0) {
      	Node child = nodes.item(0);
	        // A single text child makes this node a leaf; its text is read below instead of
	        // recursing.
	        if (nodes.getLength() == 1 && child.getNodeName().equals("#text")) {
	            eTag = child;
	        } else {
	            for (int i = 0; i < nodes.getLength(); i++) {
	                child = nodes.item(i);

	                nodeName = child.getNodeName();
	                
	                processTag(caminho + "/" + nodeName, child, map);
	                
	                // Elements with nItem or nsu/NSU are also stored under attribute-qualified
	                // paths. When both are present the qualifiers stack, as in
	                // det[@nItem="1"][@nsu="7"], and the nItem-only path is written as well.
	                if (child.getAttributes() != null && child.getAttributes().getLength() > 0) {
		              	// Exemplo de TAG com Atributos (det):
		              	// <det nItem="1">
		              	Node attrItem = child.getAttributes().getNamedItem("nItem");
		              	if (attrItem != null) {
		              		nodeName += "[@nItem=\"" + attrItem.getNodeValue() + "\"]";
		              		processTag(caminho + "/" + nodeName, child, map);
		              	}
		              	attrItem = child.getAttributes().getNamedItem("nsu");
		              	if (attrItem == null) attrItem = child.getAttributes().getNamedItem("NSU");
		              	if (attrItem != null) {
		              		nodeName += "[@nsu=\"" + attrItem.getNodeValue() + "\"]";
		              		processTag(caminho + "/" + nodeName, child, map);
		              	}
		              	
	                }
	                // Inside cobr, dup and fat children get 1-based counters, so the second dup is
	                // also stored as .../dup[2].
	                if ("cobr".equalsIgnoreCase(eTag.getNodeName())) {
	                	if ("dup".equalsIgnoreCase(nodeName)) processTag(caminho + "/" + nodeName + "[" + ++nDup + "]", child, map);
	                	if ("fat".equalsIgnoreCase(nodeName)) processTag(caminho + "/" + nodeName + "[" + ++nFat + "]", child, map);
	                }
	            }
	            
	            // The match is on the full path, so this applies only when processing started at
	            // retConsReciNFe. Each infProt is copied under a key holding its chNFe value, so
	            // protocols with different chNFe keep separate keys.
	            for (int i = 0; i < nodes.getLength(); i++) {
	            child = nodes.item(i);
	            String sTag = caminho + "/" + child.getNodeName();
	            if (sTag.equalsIgnoreCase("retConsReciNFe/protNFe/infProt")) {
	              // Caso especial com tags repetidas...
	              // Forma a tree do principal...
	              nodeName = XmlUtils.getTagValue((Element) child, "chNFe");
	              processTag(caminho + "/" + child.getNodeName() + "[" + nodeName + "]", child, map);
	            }
	            }
	            
	            // Elements with children store nothing themselves. An element with no children
	            // falls through, but its node value is null, so nothing is stored for it either.
	            return;
	        }
      }
      String sContent = eTag.getNodeValue();

      if (sContent != null && !"".equals(sContent)){
      	nodeName = caminho.toLowerCase();
      	// Matched on the lower-cased path, so the zip tag names are recognized in any case.
      	final boolean isZip = (nodeName.contains("/doczip") || nodeName.contains("/procnfezip"));
      	// Conteúdo compactado (Base64 + GZIP): descompacta e guarda também a versão ISO-8859-1 noutra chave
      	if (isZip) {
      		sContent = readBase64Zip(sContent);
      		map.put(caminho + ":ISO-8859-1", xmlToISO8859_1(sContent));
      	}
        map.put(caminho, sContent);
      }
  }
  
  /**
   * Re-serializes the unpacked XML as ISO-8859-1. The string is turned into bytes with the
   * platform default charset before parsing, and any failure is printed and gives null.
   */
  private static String xmlToISO8859_1(String sXML) throws ParserConfigurationException {
  	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Não resolve entidades nem DTDs externos
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder db = factory.newDocumentBuilder();
      
      Document doc = null;
      
      try {
      	doc = db.parse(new ByteArrayInputStream(sXML.getBytes())); 
      	return XmlUtils.docToXml(doc, false, "ISO-8859-1");
      } catch (Exception e) {
      	e.printStackTrace();
      }
      return null;
  }
  
  /**
   * Decodes Base64, gunzips in 2048-byte chunks and reads the result as UTF-8. On any failure the
   * stack trace is printed and the literal "ERRO" is returned, and the caller stores it as the
   * value.
   */
  private static String readBase64Zip(String sBase64) throws Exception {
  	byte[] bFile = Base64.decode(sBase64);
  	
      try {

          ByteArrayInputStream bais = new ByteArrayInputStream(bFile);
          CheckedInputStream checksum = new CheckedInputStream(bais, new Adler32());

          GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(checksum));
          byte[] buff = new byte[2048];
          int nSize;

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          BufferedOutputStream out = new BufferedOutputStream(baos, 2048);
          while ((nSize = gzin.read(buff, 0, 2048)) != -1) {
              out.write(buff, 0, nSize);
          }
          out.flush();
          out.close();
          gzin.close();

          return new String(baos.toByteArray(), "UTF-8");
      } catch (Exception e) {
      	e.printStackTrace();
      }
      return "ERRO";
  }
}
