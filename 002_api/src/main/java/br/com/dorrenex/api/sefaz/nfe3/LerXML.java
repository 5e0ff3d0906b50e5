/*
 * Flattens an XML response into a sorted map from slash-separated element paths to text values.
 * processarXML parses the string, removes empty text nodes, then walks each of six known response
 * elements found in any namespace, or the document root if none is found, through the recursive
 * processTag. processTag stores leaf text under its path and adds extra keys for children
 * qualified by an nItem or nsu attribute, for indexed dup and fat under cobr, and for infProt
 * keyed by chNFe. Leaf values under docZip or procNFeZip paths are base64-decoded, gunzipped and
 * also stored re-serialized as ISO-8859-1 XML.
 */
package br.com.dorrenex.api.sefaz.nfe3;

import br.com.dorrenex.api.sefaz.utils.OutputErrorHandle;
import br.com.dorrenex.api.sefaz.xml.XmlUtils;
import br.com.dorrenex.api.utils.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

public class LerXML {
	
	public static Map<String,Object> processarXML( String xml ) throws Exception
	{
		// Keys are sorted, and a repeated path overwrites the earlier value, so of two unqualified
		// siblings with the same name only the last one's values remain.
		Map<String,Object> resposta = new TreeMap<String,Object>();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// External general and parameter entities and external DTDs are not loaded, in this parse
		// or in the retry.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setErrorHandler(new OutputErrorHandle(true));
        Document doc = null;
        try {
	        // The string is parsed as characters, so no charset conversion applies. If parsing
	        // fails, the retry only rewrites an exact double-quoted utf-8 declaration closed by
	        // "?>", and a second failure propagates.
	        doc = db.parse(new InputSource(new StringReader(xml)));
        }catch (Exception ex) {
        	// retry declaring the content as ISO-8859-1
        	String xmlValue = xml.replace("encoding=\"UTF-8\"?>","encoding=\"ISO-8859-1\"?>").replace("encoding=\"utf-8\"?>","encoding=\"ISO-8859-1\"?>");
			// Parsing from bytes lets the parser apply the rewritten declaration; characters that
			// ISO-8859-1 cannot hold become '?' in getBytes.
			doc = db.parse(new ByteArrayInputStream(xmlValue.getBytes("ISO-8859-1"))); 
        }
				
		DomUtil.removeEmptyTextRecursive(doc);
				
        // The path starts at the matched element, not at the document root:
        // <Envelope><retConsStatServ><cStat>107</cStat></retConsStatServ></Envelope> yields
        // "retConsStatServ/cStat" = "107".
        String [] tagsRespostas = new String [] {"retConsStatServ","retConsReciNFe","retConsSitNFe","retEnviNFe","retInutNFe","retEnvEvento"};
        
        int count = 0;
        for ( String tagName : tagsRespostas ) {
        	NodeList nodes = doc.getElementsByTagNameNS("*",tagName);
        	for (int j = 0; j< nodes.getLength(); j++) {
        		Node item = nodes.item( j);
        		processTag(tagName,item,resposta);
        		
        		count++;
        	}
        }
        
        if (count==0) {
        	// The root's qualified node name, including any prefix such as "ns:root", becomes the
        	// first path segment.
        	Node item = doc.getDocumentElement();
        	processTag(item.getNodeName(),item,resposta);
        }
        
		return resposta;
	}

	private static void processTag(String prefix, Node node, Map<String,Object> resposta) throws Exception
	{
		NodeList listItens = node.getChildNodes();
		
		
		int dupCount=0;
		int fatCount=0;
		
		if (listItens.getLength()>0) 
		{
			Node item = listItens.item(0);
			
			// An element whose only child is text is replaced by that text node, so its value is
			// stored under the element's own path.
			if (listItens.getLength()==1 && item.getNodeName().equals("#text"))
				node = item;
			else
			{    						
				for (int i = 0; i < listItens.getLength();i++) 
				{
					item = listItens.item(i);
					String nName = item.getNodeName();
					
					// In mixed content, text siblings are recursed under a "#text" segment.
					processTag(prefix+"/"+nName,item,resposta);
		
					if ( item.getAttributes()!=null && item.getAttributes().getLength()>0  ) 
					{
						Node nItem = item.getAttributes().getNamedItem("nItem");
						if ( nItem!=null ) 
						{
							// Example: <det nItem="1"> adds the key path ".../det[@nItem=\"1\"]".
							// nName keeps this qualifier, so an nsu key below builds on it and the
							// dup and fat name checks then fail.
							nName = new StringBuilder(nName).append("[@nItem=\"").append(nItem.getNodeValue()).append("\"]").toString();
							processTag(prefix+"/"+nName,item,resposta);
						}
						
						Node nsu = item.getAttributes().getNamedItem("nsu");
						if ( nsu==null )
							nsu = item.getAttributes().getNamedItem("NSU");
						if ( nsu!=null ) 
						{
							nName = new StringBuilder(nName).append("[@nsu=\"").append(nsu.getNodeValue()).append("\"]").toString();
							processTag(prefix+"/"+nName,item,resposta);
						}						
					}					
					
					// node is the parent here. Two dup children of cobr yield "cobr/dup[1]" and
					// "cobr/dup[2]"; the counters are local, so they restart for each cobr.
					if ( "cobr".equalsIgnoreCase( node.getNodeName() ) ) 
					{
						if ("dup".equalsIgnoreCase(nName)) {
							dupCount++;
							processTag(prefix+"/"+nName+"["+dupCount+"]",item,resposta);
						}
						
						if ("fat".equalsIgnoreCase(nName)) {
							fatCount++;
							processTag(prefix+"/"+nName+"["+fatCount+"]",item,resposta);
						}
					}
				}
				
				// item is now the last child, so this matches only when the last child is infProt
				// and the path is exactly retConsReciNFe/protNFe, ignoring case, giving
				// "retConsReciNFe/protNFe/infProt[<chNFe>]".
				if ( (prefix+"/"+item.getNodeName()).equalsIgnoreCase("retConsReciNFe/protNFe/infProt") ) 
				{
				   String chNFe = XmlUtils.getTagValue((Element)item,"chNFe");
				   processTag(prefix+"/"+item.getNodeName()+"["+chNFe+"]",item,resposta);
				}
				
				// The container element itself gets no value of its own.
				return;
			}
		}
		
		// An element with no children keeps the element node, whose getNodeValue is null, so empty
		// elements add no key.
		String value = node.getNodeValue();
		if ( value!=null && !"".equals(value) ) 
		{
			// Lowercasing makes "/docZip[@nsu=\"5\"]" and "/procNFeZip" match. When decompression
			// fails, the stored value is "ERRO" and the ISO-8859-1 key holds null.
			String tag = prefix.toLowerCase();
			if (tag.contains("/doczip") || 
				tag.contains("/procnfezip") ){
				
				value = readBase64Zip(value);
				
				resposta.put(prefix+":ISO-8859-1", xmlToISO8859_1(value));
			}
			
			resposta.put(prefix,value);
		}
	}
	
	/**
	 * Returns the document serialized by XmlUtils.docToXml with ISO-8859-1 as the encoding
	 * argument, or null after printing the stack trace if parsing or serialization fails.
	 */
	private static String xmlToISO8859_1(String xmlValue) throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = null;
        try {
	        doc = db.parse(new InputSource(new StringReader(xmlValue)));
	        return XmlUtils.docToXml(doc,false,"ISO-8859-1");
        }catch (Exception ex) {
			ex.printStackTrace();
        }
		return null;
		
	}

	/**
	 * Base64 errors propagate because decode runs outside the try; failures inside it return
	 * "ERRO" instead of throwing.
	 */
	private static String readBase64Zip(String base64ZIP) throws Exception {

		byte[] dataZIP = Base64.decode(base64ZIP);

		try	{
			int BUFFER = 2048;
			BufferedOutputStream dest = null;
	        InputStream fis = new ByteArrayInputStream(dataZIP);
	        CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
	         
	        // The data must be GZIP-compressed; other formats fail at this constructor and end in
	        // "ERRO".
	        GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(checksum));

	        int count;
	        byte data[] = new byte[BUFFER];

	        ByteArrayOutputStream fos = new ByteArrayOutputStream();
	        dest = new BufferedOutputStream(fos, BUFFER);
	        while ((count = zis.read(data, 0, BUFFER)) != -1) {
	           dest.write(data, 0, count);
	        }
	        dest.flush();
	        // Closing dest flushes the last buffered bytes into fos before toByteArray reads them.
	        dest.close();
	        zis.close();

	        // Decodes as UTF-8.
	        return new String(fos.toByteArray(), "UTF-8");

		} catch(Exception e) {
			e.printStackTrace();
		}
		return "ERRO";
	}
}
