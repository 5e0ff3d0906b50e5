package br.com.dorrenex.api.boleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Version constants and the version map added to API responses.
 */
public class VersionInfo
{
	/**
	 * Data de compilação do projeto.
	 */
	public static final String COMPILE_DATE = "2026-05-26";
	
	/**
	 * Data de compilação do projeto (apenas para os devidos cálculos de datas) recebendo o conteúdo de {@link #COMPILE_DATE}.
	 */
	public static Date BUILD_DATE;
	
	//Converte a data de compilação para Date
	static
	{
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		try {
			// If parsing fails, the error is only printed and BUILD_DATE stays null.
			BUILD_DATE = sdf.parse( COMPILE_DATE );
		}
		catch( ParseException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Versão do sistema.
	 */
	public static final String VERSAO = "3.7.35";
	public static final String ITEM_API_VERSAO = "API_VERSAO";
	public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";
	private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";
	
	/**
	 * Retorna a versão do Java em uso.
	 * @return A versão do Java em uso.
	 */
	public static String getJavaVersion()
	{
		// Lazy cache without synchronization. Concurrent first calls may each read the property,
		// but they store the same value.
		if( javaVersion == null )
		{
			javaVersion = System.getProperty( "java.version" );
		}
		return javaVersion;
	}
	
	/**
	 * Somente para evitar chamar System.getProperty toda hora.
	 */
	private static String javaVersion = null;
	
	/**
	 * Cria o mapa de resposta da API para fornecer nas respostas. 
	 * @return Mapa de resposta da API para fornecer nas respostas. 
	 */
	public static Map<String, Object> createResponseMap()
	{
		// LinkedHashMap keeps the insertion order: version, compile date, Java version.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put( ITEM_API_VERSAO, VERSAO );
		map.put( ITEM_API_DATA_COMPILACAO, COMPILE_DATE );
		map.put( ITEM_JAVA_VERSION, getJavaVersion() );

		return map;
	}
}
