/*
 * Supplies the library version constants and builds a sorted map of API version, compile date and
 * running Java version for callers to report.
 */
package br.com.dorrenex.api.boleto;

import java.util.Map;
import java.util.TreeMap;

public class VersionInfo {
	
	public static final String COMPILE_DATE = "2023-09-22";
	
	public static final String VERSAO = "2.8.0"; 
	
	public static final String ITEM_API_VERSAO = "API_VERSAO";
	public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";
	private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";

	
	public static String getJavaVersion() {
		return System.getProperty("java.version");
	}
	
	/**
	 * Builds a new TreeMap on each call, so callers may add entries without affecting other
	 * responses, and its keys come out in alphabetical order.
	 */
	public static Map<String,Object> createResponseMap() {
		Map mapa = new TreeMap();

		mapa.put(ITEM_API_VERSAO, VERSAO);
		mapa.put(ITEM_API_DATA_COMPILACAO, COMPILE_DATE);
		mapa.put(ITEM_JAVA_VERSION, getJavaVersion());

		return mapa;

		
	}
	
}
