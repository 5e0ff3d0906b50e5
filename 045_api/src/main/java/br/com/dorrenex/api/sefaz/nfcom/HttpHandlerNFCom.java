package br.com.dorrenex.api.sefaz.nfcom;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Map;

/**************************************************************
 * Classe responsavel pelo tratamento das requisicoes HTTP
 * das funcoes NFCom desta API, encaminhando-as para o codigo
 * especifico que as implementa.
 *
 **************************************************************/
public abstract class HttpHandlerNFCom extends BaseHttpHandler {

	/**
	 * Este metodo chama o proxy, conforme o endpoint acessado
	 * em funcao do parametro pathInfo
	 * @param pathInfo Endpoint da requisicao, informando a funcao que deve ser executada
	 * @param parans Parametros de input da funcao, incluindo o conO, identificador do objeto conector criado.
	 * @return o resultado da funcao, ou null se o endpoint nao for de NFCom
	 * @throws Exception 
	 */
	public static String callHandlerNFCom(final String pathInfo, final Map<String,String> parans) throws Exception{
		String resposta = null;
		// Only the end of the path is compared, so any prefix before the function name reaches the
		// same call. All four functions read conO and xmlDados from parans, and each result goes
		// through toJson.
		if(pathInfo.endsWith("l2sSEFAZNFComConsulta")){
			resposta = toJson(MakerProxy.l2sSEFAZNFComConsulta(getConn(parans, "conO"), getString(parans, "xmlDados")));
		}else if(pathInfo.endsWith("l2sSEFAZNFComRecepcao")){
			resposta = toJson(MakerProxy.l2sSEFAZNFComRecepcao(getConn(parans, "conO"), getString(parans, "xmlDados")));
		}else if(pathInfo.endsWith("l2sSEFAZNFComRecepcaoEvento")){
			resposta = toJson(MakerProxy.l2sSEFAZNFComRecepcaoEvento(getConn(parans, "conO"), getString(parans, "xmlDados")));
		}else if(pathInfo.endsWith("l2sSEFAZNFComStatusServico")){
			resposta = toJson(MakerProxy.l2sSEFAZNFComStatusServico(getConn(parans, "conO"), getString(parans, "xmlDados")));
		}
		// Stays null when no suffix matches.
		return resposta;
	}

	/** The connector as 045 HttpHandler.getConn reads it: a SEFAZConector is no RecoverableObject, so its JSON/UID text. */
	private static Object getConn(Map<String, String> param, String key) {
		Object obj = getObject(param, key);
		if (obj == null) obj = getString(param, key);
		return obj;
	}
}
