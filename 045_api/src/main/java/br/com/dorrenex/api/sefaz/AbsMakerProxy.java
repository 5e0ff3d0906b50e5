/*
 * Holds the shared constants and static helpers for the proxy classes: certificate type names, the
 * production-environment code, the version and a build date parsed once at class load, plus
 * helpers that read map values as text and resolve connectors and XML builders.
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
	public final static String CERTIFICADO_A1     = "A1";
	public final static String CERTIFICADO_A3     = "A3";
	public final static String CERTIFICADO_MSCAPI = "MsCapi";
	
	protected final static String AMBIENTE_PRODUCAO = "1";
	protected final static int	  AMBIENTE_PRODUCAO_INT = 1;
	public static final String VERSAO = "3.1.12";
	public static Date BUILD_DATE;
	static {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// If parsing fails the stack trace is printed and BUILD_DATE stays null.
			BUILD_DATE = sdf.parse("2023-08-07");
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	public static boolean DEBUG=false;
	
	protected static SEFAZConector getConector(Object conO) throws L2Exception, XPathException, IOException {
		return SEFAZConector.getConector(conO);
	}
	/**
	 * Returns null both when the key is absent and when it maps to null; any other value is
	 * converted with String.valueOf.
	 */
	protected static String getString(Map<?,?> map, String key) {
		if (map.containsKey(key)) {
			Object obj = map.get(key);
			if (obj != null) return String.valueOf(obj);
		}
		return null;
	}
	/**
	 * An object that already is a builder is returned unchanged; otherwise the NFe lookup is tried
	 * first and the CFe lookup only when it yields null.
	 */
	protected static XMLBuilderIntf getXMLBuilder(Object xmlO) throws L2Exception {
		if (xmlO instanceof XMLBuilderIntf) return (XMLBuilderIntf) xmlO;
		
		NFeXMLBuilder ret = NFeXMLBuilder.getXMLBuilder(xmlO);
		if (ret != null) return ret;
		return CFeXMLBuilder.getXMLBuilder(xmlO);
	}
}
