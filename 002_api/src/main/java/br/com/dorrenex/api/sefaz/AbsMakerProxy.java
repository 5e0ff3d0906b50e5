/*
 * Shared base for maker proxies, holding certificate-type and environment constants, version data
 * and a debug flag, plus static helpers that get a SEFAZ connector, read a map entry as text and
 * turn any object into an XML builder.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.sefaz.sat.CFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.NFeXMLBuilder;
import br.com.dorrenex.api.sefaz.xml.XMLBuilderIntf;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.xpath.XPathException;

/**
 * Base dos proxies de Maker: conector SEFAZ e seleção do XML builder
 */
public abstract class AbsMakerProxy {
	
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";
	
	protected static final String AMBIENTE_PRODUCAO = "1";
	protected static final int AMBIENTE_PRODUCAO_INT = 1; 
	
	public static final String VERSAO = "2.0.33";
	/**
	 * Set once when the class loads; it stays null only if parsing throws.
	 */
	public static Date BUILD_DATE;
	static {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = sdf.parse("2018-10-04");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Public and mutable, so any caller can switch debug output on at run time.
	 */
	public static boolean DEBUG = false;
	
	protected static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException {
		return SEFAZConector.getConector(connector);
	}
	
	/**
	 * Returns null both for an absent key and for a key mapped to null; other values go through
	 * String.valueOf, so the number 5 becomes "5".
	 */
	protected static String getString(Map<?, ?> map, String key) {
		if (map.containsKey(key)) {
			Object value = map.get(key);
			if (value != null) return String.valueOf(value);
		}
		return null;
	}
	
	/**
	 * Usa o objeto se já for um builder; senão tenta NF-e e depois CF-e
	 */
	protected static XMLBuilderIntf getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject instanceof XMLBuilderIntf) {
			return (XMLBuilderIntf)xmlObject;
		} else {
			XMLBuilderIntf xmlB = NFeXMLBuilder.getXMLBuilder(xmlObject);
			// The CF-e factory runs only when the NF-e factory returns null, and its result goes
			// back to the caller unchecked.
			if (xmlB != null) return xmlB;
			return  CFeXMLBuilder.getXMLBuilder(xmlObject);
		}
	}
}
