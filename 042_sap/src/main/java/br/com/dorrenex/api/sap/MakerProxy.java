/*
 * Exposes static entry points that open an SAP connection, run a remote function, read a
 * function's interface description and close the connection. The connection is passed around as a
 * plain Object that each call casts back to SAPHandler. newConnection must come first, because its
 * result is the handle the other three methods take. The three working calls share one static
 * counter, and on some counts they consult Authorization before doing the work.
 */
package br.com.dorrenex.api.sap;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakerProxy {
	private static final String buildDate = "2015-12-15";
	/**
	 * Only newConnection, executeFunction and getFunctionMetadata increment this counter;
	 * disconnect does not. Every seventh increment, counted across all three methods, triggers the
	 * authorization check.
	 */
	private static int hitCount=0;

	public static final Object newConnection(String sapClient, String systemNumber, String hostName, String user, String password, String language) throws Exception
	{
		MakerProxy.hitCount++;
		// Refuses only when the count is a multiple of seven and hasAuth reports no license. For
		// example, the 7th, 14th or 21st call overall is checked, and the calls in between go
		// ahead without any check.
		if ((MakerProxy.hitCount % 7 == 0) && !Authorization.hasAuth("SAP-RFC", buildDate)){
			throw new L2Exception("Versão de demonstração. Acesse HTTP://www.vendor.example/ e adquira uma licença. Repita a operação para continuar.");
		}
		// Connections are always built on SAPHandler2 here. If connect throws, the exception
		// propagates and no handle is returned.
		SAPHandler sapConn = new SAPHandler2();
		sapConn.connect(sapClient, user, password, language, hostName, systemNumber);
		return sapConn;
	}

	public static final Map<String, Object> executeFunction(Object sapConn, String funcName, Object fParams) throws Exception {

		MakerProxy.hitCount++;
		if ((MakerProxy.hitCount % 7 == 0) && !Authorization.hasAuth("SAP-RFC", buildDate)){
			throw new L2Exception("Versão de demonstração. Acesse HTTP://www.vendor.example/ e adquira uma licença de uso. Repita a operação para continuar.");
		}

		@SuppressWarnings("unchecked")
		Map<String,Object> funcInParams = (Map<String,Object>) fParams;
		SAPHandler handler = (SAPHandler) sapConn;
		return handler.execute(funcName, funcInParams);
	}

	public static final List<Map<String, Object>> getFunctionMetadata(Object sapConn, String funcName) throws Exception {

		MakerProxy.hitCount++;

		// This path does not throw; it returns a one-entry list whose only key is L2MAKER, so the
		// caller gets the notice in place of any metadata.
		if ((MakerProxy.hitCount % 7 == 0) && !Authorization.hasAuth("SAP-RFC", buildDate)){
			List<Map<String, Object>> retorno = new ArrayList<Map<String,Object>>();
			Map<String, Object> item = new TreeMap<String, Object>();
			item.put("L2MAKER", "Versão de demonstração. Acesse o nosso site HTTP://www.vendor.example/ e adquira uma licença de uso. Repita a operação para continuar." );
			retorno.add(item);
			return retorno ;
		}
		SAPHandler handler = (SAPHandler) sapConn;
		List<Map<String, Object>> retorno = handler.getFunctionMetadata(funcName);
		// On counts divisible by three but not by seven (for example 6 or 9), the real metadata is
		// still returned, with the notice map inserted at index 0 ahead of the field descriptions.
		if ((MakerProxy.hitCount % 3 == 0) && !Authorization.hasAuth("SAP-RFC", buildDate)){
			Map<String, Object> item = new TreeMap<String, Object>();
			item.put("L2MAKER", "API em MODO DE AVALICAÇÂO. Acesse o nosso site HTTP://www.vendor.example/ e adquira uma licença de uso. Repita a operação para continuar." );
			retorno.add(0, item );
			return retorno;
		}
		return retorno;
	}

	public static final void disconnect(Object connection) throws Exception {
		// Leaves the counter unchanged. The cast throws ClassCastException for any object that
		// newConnection did not produce.
		SAPHandler handler = (SAPHandler) connection;
		handler.disconnect();
	}
}
