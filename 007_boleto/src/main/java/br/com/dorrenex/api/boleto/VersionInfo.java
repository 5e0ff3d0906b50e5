/*
 * Holds version constants and builds a response map with the API version, the compile date and the
 * running Java version. createResponseMap returns a TreeMap, so the three keys come out sorted.
 */
package br.com.dorrenex.api.boleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class VersionInfo {

	public static final String COMPILE_DATE = "2024-02-23";
	public static Date BUILD_DATE = null;
	public static final String VERSAO = "2.9.3";

	public static final String ITEM_API_VERSAO = "API_VERSAO";
	public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";

	private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";

	static {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = df.parse(COMPILE_DATE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}

	public static Map<String,Object> createResponseMap() {
		Map<String,Object> map = new TreeMap<String,Object>();
		map.put(ITEM_API_VERSAO, VERSAO);
		map.put(ITEM_API_DATA_COMPILACAO, COMPILE_DATE);
		map.put(ITEM_JAVA_VERSION, getJavaVersion());
		return map;
	}

}
