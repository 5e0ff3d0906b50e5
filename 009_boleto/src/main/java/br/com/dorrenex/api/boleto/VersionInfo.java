/*
 * Holds the API version constants and builds a sorted map with the API version, the compile date
 * and the running Java version. When the class loads, its static initializer parses COMPILE_DATE
 * into BUILD_DATE. If parsing fails, the stack trace is printed and BUILD_DATE stays null.
 */
package br.com.dorrenex.api.boleto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class VersionInfo
{
    public static final String COMPILE_DATE = "2024-03-04";
    public static Date BUILD_DATE;
    public static final String VERSAO = "3.0.0";

    public static final String ITEM_API_VERSAO = "API_VERSAO";
    public static final String ITEM_API_DATA_COMPILACAO = "API_DATA_COMPILACAO";
    /**
     * Private, so only createResponseMap writes it. MakerProxy responses carry only the two public
     * keys.
     */
    private static final String ITEM_JAVA_VERSION = "JAVA_VERSION";

    public static String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    static
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 

        try
        {
            BUILD_DATE = dateFormat.parse(COMPILE_DATE);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a new TreeMap on each call, so its keys iterate in the order API_DATA_COMPILACAO,
     * API_VERSAO, JAVA_VERSION.
     */
    public static Map<String,Object> createResponseMap()
    {
        Map<String,Object> info = new TreeMap<String,Object>(); 

        info.put( ITEM_API_VERSAO, VERSAO );
        info.put( ITEM_API_DATA_COMPILACAO, COMPILE_DATE );
        info.put( ITEM_JAVA_VERSION, VersionInfo.getJavaVersion() );

        return info;
    }
}
