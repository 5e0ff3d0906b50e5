/*
 * Holds version constants and builds the version info map; a static initializer parses
 * COMPILE_DATE into BUILD_DATE, and a parse failure only prints the stack trace, leaving
 * BUILD_DATE null.
 */
package br.com.dorrenex.api.boleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class VersionInfo {
	public static final String COMPILE_DATE	= "2024-03-21";
	public static Date BUILD_DATE;
	public static final String VERSAO = "3.0.6";
	public static final String ITEM_API_VERSAO = "API_VERSAO";
	public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";
	private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";

	static {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			BUILD_DATE = sdf.parse(VersionInfo.COMPILE_DATE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private static String javaVersion = null;
	/**
	 * Caches java.version after the first read; if the property is null the cache stays empty and
	 * each call reads it again.
	 */
	public static String getJavaVersion() {
		if (javaVersion != null) {
			return javaVersion;
		}
		javaVersion = System.getProperty("java.version");
		return javaVersion;
	}

	public static Map<String, Object> createResponseMap() {
		// LinkedHashMap keeps insertion order: version, compile date, then Java version.
		Map<String, Object> apiInfo = new LinkedHashMap<String, Object>();		
		apiInfo.put(ITEM_API_VERSAO, VERSAO);
		apiInfo.put(ITEM_API_DATA_COMPILACAO, COMPILE_DATE);
		apiInfo.put(ITEM_JAVA_VERSION, getJavaVersion());		
		return apiInfo;
	}
}
