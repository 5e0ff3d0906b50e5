/*
 * Looks up per-municipality settings in the shared municipalities XML document by IBGE code, using
 * XPath. Found values and nodes are cached in static concurrent maps, keyed as the code, a dot and
 * the parameter name. Document reads run under the Municipio class lock. getParametros builds on
 * getParamNode to turn a parametros element into a map from name to text.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PadraoFactory {
	
	private final static Map<String, String> _paramValues = new ConcurrentHashMap<String, String>();
	private final static Map<String, Node> _paramNodes = new ConcurrentHashMap<String, Node>();
	
	private static XPathFactory xPathFactory = XPathFactory.newInstance();
	private static XPath path = xPathFactory.newXPath();
	
	/**
	 * Synchronized because the single shared XPath instance is not thread-safe; a fresh expression
	 * is compiled for every uncached lookup.
	 */
	private static synchronized XPathExpression getExpression(String sExpr) throws XPathExpressionException, L2Exception {
		if (xPathFactory == null) {
			throw new L2Exception("XPath Factory falhou. Verifique as bibliotecas na pasta lib [PF].");
		}
		
	    XPathExpression expr = path.compile(sExpr);
	    
	    if (expr == null) {
	    	throw new L2Exception("XPath Expression falhou. Verifique as bibliotecas na pasta lib (" + sExpr + "). [PF]");
	    }
	    
	    return expr;
	}

	public static String getParamValue(int codIBGE, String param, String padrao) throws XPathExpressionException, IOException, L2Exception {
		String id = codIBGE + "." + param;
		if (_paramValues.containsKey(id)) {
			return _paramValues.get(id); 
		}
		
		// codIBGE is matched as a plain decimal. param is inserted as raw XPath, so it may hold a
		// path.
		// The shared municipalities document is read under Municipio's lock, as Municipio reads it.
		String paramValue;
		synchronized (Municipio.class) {
			paramValue = (String) getExpression(String.format("/municipios/municipio[@codIBGE='%d']/%s", codIBGE, param)).evaluate(Municipio.getXMLMunicipiosDoc(), XPathConstants.STRING);
		}
		// A missing element and empty text both fall back to padrao. The fallback is not cached,
		// because callers may pass different defaults, so the lookup repeats.
		if ("".equals(paramValue)) {
			return padrao;
		}
		
		// Only non-empty text is cached, so later calls return it without consulting padrao.
		if (paramValue != null) {
			_paramValues.put(id, paramValue);
		}
		
		return paramValue;
	}
	
	public static Node getParamNode(int codIBGE, String param) throws L2Exception {
		String id = codIBGE + "." + param;
		if (_paramNodes.containsKey(id)) {
			return _paramNodes.get(id); 
		}
		
		Node paramNode = null;
		
		try {
			synchronized (Municipio.class) {
				paramNode = (Node) getExpression(String.format("/municipios/municipio[@codIBGE='%d']/%s", codIBGE, param)).evaluate(Municipio.getXMLMunicipiosDoc(), XPathConstants.NODE);
			}
			
			if (paramNode != null) {
				_paramNodes.put(id, paramNode);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	
		return paramNode;
	}
	
	protected static Map<String, Object> getParametros(int codIBGE) throws L2Exception {
		Node parametrosNode = PadraoFactory.getParamNode(codIBGE, "parametros");
		Map<String, Object> parametros = new TreeMap<String, Object>();
		
		// The cached node belongs to the shared document, so its children are also read under the
		// Municipio lock.
		if (parametrosNode != null) synchronized (Municipio.class) {
			NodeList childNodes = parametrosNode.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				// Text nodes and other nodes without attributes are skipped, as are elements
				// lacking a name attribute; a repeated name keeps the last text.
				if (n.getAttributes() != null) {
					Node name = n.getAttributes().getNamedItem("name");
					
					String nome = name != null ? name.getNodeValue() : null;
					if (nome != null) {
						parametros.put(nome, n.getTextContent());
					}
					
				}
			}
		}
		
		return parametros;
	}
	
}
