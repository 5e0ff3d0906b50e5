package br.com.dorrenex.api.sefaz.mdfe;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;

import java.util.Date;
import java.util.Map;

/**
 * 
 * Proxy Web, permite chamada via HTTP GET/POST(application/json).
 * 
 */
public abstract class HttpHandlerMDFe extends BaseHttpHandler {
	
	/**
	 * Dispatches on the path suffix. Each suffix carries the full l2sSEFAZMDFe name, so
	 * RecepcaoSinc, RetRecepcao and RecepcaoEvento never match the plain Recepcao branch. A null
	 * pathIn throws NullPointerException.
	 */
	public static String callHandlerMDFe(String pathIn, Map<String, String> params) throws Exception {
		if ( pathIn.endsWith("l2sSEFAZMDFeStatusServico") ){
			/** Executa o Status do servico SEFAZ */
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeStatusServico(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeRecepcao") ){
			/** Executa a recepcao da MDFe - Assincrono */
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRecepcao(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeRecepcaoSinc") ){
			/** Executa a recepcao da MDFe - Sincrono **/
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRecepcaoSinc(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeRetRecepcao") ){
			/** Executa a consulta do retorno da recepcao **/
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRetRecepcao(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeRecepcaoEvento") ){
			/** Executa a recepcao de EVENTO */
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeRecepcaoEvento(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeConsulta") ){
			/** Executa a consulta da MDFe */
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeConsulta(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeConsNaoEnc") ){
			/** Executa a consulta de MDFe nao encerradas */
			return toJson(br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZMDFeConsNaoEnc(getConn(params, "connector"), getString(params, "xml")));
		}else if ( pathIn.endsWith("l2sSEFAZMDFeXMLEventoCancelamento") ){
			// Unlike the other branches, cancellation takes its fields as separate parameters
			// instead of a ready XML.
			String chMDFe = getString(params, "chMDFe");
			int nSeqEvento = getInteger(params, "nSeqEvento");
			Date dhEvento = getDate(params, "dhEvento");
			String nProt = getString(params, "nProt");
			String xJust = getString(params, "xJust");		
			/** Executa a criacao de XML de cancelamento */
			return toJson(MakerProxy.l2sSEFAZMDFeXMLEventoCancelamento(getConn(params, "connector"), chMDFe, nSeqEvento, dhEvento, nProt, xJust));
		}
		
		// A null result means this handler has no route for the path.
		return null;		
	}

	/** The connector as 045 HttpHandler.getConn reads it: a SEFAZConector is no RecoverableObject, so its JSON/UID text. */
	private static Object getConn(Map<String, String> param, String key) {
		Object obj = getObject(param, key);
		if (obj == null) obj = getString(param, key);
		return obj;
	}
}
