package br.com.dorrenex.api.boleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class VersionInfo {
	// Data de compilação
	public static final String COMPILE_DATE = "2025-07-23";
	public static Date BUILD_DATE = null; 
	
	// Versão do módulo
	public static final String VERSAO = "3.6.17";

	// Códigos de retorno para as versões
	public static final String ITEM_API_VERSAO = "API_VERSAO";
	public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";

	// Código de retorno para a versão do Java
	private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";

	// Armazena a versão do Java(Não deve mudar ...)
	private static String javaVersion = null;
	
	static {
		try {
			// Parsed once when the class loads. If parsing fails, BUILD_DATE stays null and only a
			// stack trace is printed.
			BUILD_DATE = new SimpleDateFormat("yyyy-MM-dd").parse(COMPILE_DATE);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Devolve a versão do Java, realizando um cache da chamada
	 */
	public static String getJavaVersion() {
		// The cache is unsynchronized. Concurrent first calls may each read the property, and each
		// stores the same value.
		if (javaVersion == null)
			javaVersion = System.getProperty("java.version");
		
		return javaVersion;
	}

	/**
	 * Gera o Map de resposta para padronizar o retorno das informações sobre build e compilação
	 */
	public static Map<String, Object> createResponseMap() {
		// LinkedHashMap keeps insertion order: API_VERSAO, API_DATA_COMPILACAO, JAVA_VERSION. Each
		// call returns a new map.
		Map<String, Object> retorno = new LinkedHashMap<String, Object>();
		
		retorno.put(VersionInfo.ITEM_API_VERSAO, VersionInfo.VERSAO);
		retorno.put(VersionInfo.ITEM_API_DATA_COMPILACAO, VersionInfo.COMPILE_DATE);
		retorno.put(VersionInfo.ITEM_JAVA_VERSION, getJavaVersion());
		
		return retorno;
	}
}
