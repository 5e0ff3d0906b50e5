/*
 * Holds the shared constants and static helpers for the SEFAZ proxy classes: certificate type
 * names, the production environment code, the version string and a build date parsed once when the
 * class loads. Its helpers forward connector lookup to SEFAZConector, read map values as strings,
 * and resolve an XML builder from an arbitrary object.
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

public abstract class AbsMakerProxy {

	public static final String CERTIFICADO_A1 = "A1";
	public static final String CERTIFICADO_A3 = "A3";
	public static final String CERTIFICADO_MSCAPI = "MsCapi";

	protected static final String AMBIENTE_PRODUCAO = "1";
	protected static final int AMBIENTE_PRODUCAO_INT = 1;
	
	public static final String VERSAO = "2.2.56";
	public static Date BUILD_DATE;
	public static boolean DEBUG = false;

    static {
        // If parsing fails, the stack trace is printed and BUILD_DATE stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            BUILD_DATE = sdf.parse("2020-03-12");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
	
	protected static SEFAZConector getConector(Object connector) throws L2Exception, XPathException, IOException {
		return SEFAZConector.getConector(connector);
	}

	/**
	 * A missing key and a key mapped to null both yield null; any other value is converted with
	 * String.valueOf.
	 */
	protected static String getString(Map<?, ?> map, String key) {
		if (map.containsKey(key)) {
			Object value = map.get(key);
			if (value != null) {
				return String.valueOf(value);
			}
		}
		return null;
	}
	
	/**
	 * An object that already is a builder is returned as is; otherwise the NFe builder is tried,
	 * and only when it gives null is the CFe builder's result returned.
	 */
	protected static XMLBuilderIntf getXMLBuilder(Object xmlObject) throws L2Exception {
		if (xmlObject instanceof XMLBuilderIntf) {
			return (XMLBuilderIntf) xmlObject;
		} 
		XMLBuilderIntf xmlB = NFeXMLBuilder.getXMLBuilder(xmlObject);
		if (xmlB != null) {
			return xmlB;
		}
		return CFeXMLBuilder.getXMLBuilder(xmlObject);
	}

}
