/*
 * Serves a command interface over a plain socket. init accepts connections forever and starts one
 * CommandHelper per connection, each with a new HttpHandler. handler passes the script text and
 * parameters to callHandler. callHandler picks a branch by the suffix of the script text, reads
 * named parameters from the map and calls the matching static MakerProxy method. String results go
 * back as they are, list and map results are turned into JSON text by toJson, and calls with no
 * result return the RETURN_VOID marker. Any exception becomes a status 500 response that carries
 * the exception message.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.httpcmd.CommandHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;
import br.com.dorrenex.api.httpcmd.HttpResponse;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class HttpHandler implements CommandHandler {

	/** Esta resposta se refere a procedimento sem retorno, utilizado quando método retorna VOID ou NULL */
	private static final String RETURN_VOID = "*VOID*";
	/**
	 * Printed in the startup banner by main.
	 */
	private static final String buildDate = "2015-12-20";

	/**
	 * Every failure, including an L2Exception for an unknown command, becomes status 500 with the
	 * exception's message as the body, which may be null.
	 */
	@Override
	public HttpResponse handler(String scriptText, Map<String, String> params) {
		try {
			String responseTxt = callHandler(scriptText, params);
			return new HttpResponse(200, responseTxt);
		} catch (Exception e) {
			e.printStackTrace();
			return new HttpResponse(500, e.getMessage());
		}
	}

	private String callHandler(String scriptText, Map<String, String> params) throws Exception {
				
		// Each command name is tested with endsWith, so any prefix before it, such as a path, is
		// ignored. The first matching branch wins.
		if (scriptText.endsWith("PING")) {
			return "PONG";
		}
		/////////////////////////////////////////////////////////////////////////////////////
		// Certificado	
		else if (scriptText.endsWith("l2sSEFAZInitConector")) {			
			// A missing parameter arrives as null from getString, and a missing "producao" becomes
			// false. The connector's toString is the response; the other commands take a connector
			// through the string parameter "conO".
			Object con = MakerProxy.l2sSEFAZInitConector(
					getString(params, "uf"), 
					getBoolean(params, "producao"), 
					getString(params, "certTipo"), 
					getString(params, "certConfPath"), 
					getString(params, "certPass"));
			return con.toString();
		}
		else if (scriptText.endsWith("l2sSEFAZConectorDefinirTipoServico")) {
			MakerProxy.l2sSEFAZConectorDefinirTipoServico(
					getString(params, "conO"), 
					getString(params, "tipo"));
			return RETURN_VOID;
		}
		else if (scriptText.endsWith("l2sSEFAZDefinirDocEmissor")) {
			MakerProxy.l2sSEFAZDefinirDocEmissor(
					getString(params, "conO"), 
					getString(params, "cnpj"), 
					getString(params, "inscEstadual"), 
					getString(params, "razaoSocial"));
			return RETURN_VOID;
		}
		else if (scriptText.endsWith("l2sSEFAZDefinirServidor")) {
			MakerProxy.l2sSEFAZDefinirServidor(
					getString(params, "conO"), 
					getString(params, "servidor"));
			return RETURN_VOID;
		}
		else if (scriptText.endsWith("l2sSEFAZConectorDefinirTrustStore")) {
			MakerProxy.l2sSEFAZConectorDefinirTrustStore(
					getString(params, "conO"), 
					getString(params, "trustStoreFileName"), 
					getString(params, "trustStorePassword"));
			return RETURN_VOID;
		}
		else if (scriptText.endsWith("l2sSEFAZConectorListarCertificados")) {			
			// The list of certificate names goes out as a JSON array of strings.
			return toJson(MakerProxy.l2sSEFAZConectorListarCertificados(
					getString(params, "conO")));
		}
		/////////////////////////////////////////////////////////////////////////////////////
		// Genericos
		else if (scriptText.endsWith("l2sSEFAZCallWS")) {		
			return MakerProxy.l2sSEFAZCallWS(
					getString(params, "conO"), 
					getString(params, "svcName"), 
					getString(params, "svcVersion"), 
					getString(params, "xmlData"));
		}
		else if (scriptText.endsWith("l2sSEFAZAssinarXML")) {		
			return MakerProxy.l2sSEFAZAssinarXML(
					getString(params, "conO"), 
					getString(params, "xml"), 
					getString(params, "tag"));
		}
		/////////////////////////////////////////////////////////////////////////////////////
		// Automaticos
		else if (scriptText.endsWith("l2sSEFAZNfeStatusServico")) {	
			return MakerProxy.l2sSEFAZNfeStatusServico(
					getString(params, "conO"), 
					getString(params, "xmlDados"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeAutorizacao")) {	
			return MakerProxy.l2sSEFAZNfeAutorizacao(
					getString(params, "conO"), 
					getString(params, "xmlLote"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeRetAutorizacao")) {	
			return MakerProxy.l2sSEFAZNfeRetAutorizacao(
					getString(params, "conO"), 
					getString(params, "xmlConsultaLote"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaCadastro")) {	
			return MakerProxy.l2sSEFAZNfeConsultaCadastro(
					getString(params, "conO"), 
					getString(params, "xmlConsultaCadastro"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaProtocolo")) {	
			return MakerProxy.l2sSEFAZNfeConsultaProtocolo(
					getString(params, "conO"), 
					getString(params, "xmlConsultaProtocolo"));
		}				
		else if (scriptText.endsWith("l2sSEFAZNfeCancelamento")) {		
			return MakerProxy.l2sSEFAZNfeCancelamento(
					getString(params, "conO"), 
					getString(params, "xmlDados"));
		}		
		else if (scriptText.endsWith("l2sSEFAZNfeRecepcaoEvento")) {	
			return MakerProxy.l2sSEFAZNfeRecepcaoEvento(
					getString(params, "conO"), 
					getString(params, "xmlEvento"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeInutilizacao")) {		
			return MakerProxy.l2sSEFAZNfeInutilizacao(
					getString(params, "conO"), 
					getString(params, "xmlDados"));
		}								
		else if (scriptText.endsWith("l2sSEFAZNfeDistribuicaoDFe")) {	
			return MakerProxy.l2sSEFAZNfeDistribuicaoDFe(
					getString(params, "conO"), 
					getString(params, "xml"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaDest")) {	
			return MakerProxy.l2sSEFAZNfeConsultaDest(
					getString(params, "conO"), 
					getString(params, "xml"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeDownloadNF")) {	
			return MakerProxy.l2sSEFAZNfeDownloadNF(
					getString(params, "conO"), 
					getString(params, "xml"));
		}
		//////////////////////////////////////////////////////////////
		else if (scriptText.endsWith("l2sSEFAZProcessarXML")) {	
			// The map result goes out as a JSON object through the Map overload of toJson.
			return toJson(MakerProxy.l2sSEFAZProcessarXML(
					getString(params, "xml")));
		}
		//////////////////////////////////////////////////////////////
		else if (scriptText.endsWith("l2sSEFAZValidarXML")) {	
			return MakerProxy.l2sSEFAZValidarXML(
					getString(params, "xml"), 
					getString(params, "xsdPath"));
		}
		
		/////////////////////////////////////////////////////////////////////////////////////
		// Auxiliares (utilitarios)	
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaSitXML")) {			
			return MakerProxy.l2sSEFAZNfeConsultaSitXML(
					getString(params, "conO"), 
					getString(params, "chNFe"));
		}				
		else if (scriptText.endsWith("l2sSEFAZNfeRetAutorizacaoXML")) {			
			return MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(
					getString(params, "conO"), 
					getString(params, "nRec"));
		}
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {			
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(
					getString(params, "conO"), 
					getString(params, "uf"), 
					getString(params, "doc"));
		}		
		
		/////////////////////////////////////////////////////////////////////////////////////
		// NFE parametricos
		else if (scriptText.endsWith("l2sSEFAZCCeXML")) {			
			// "dhEvento" is parsed by DateUtils.getDate, and "nSeqEvento" becomes 0 when absent or
			// empty.
			return MakerProxy.l2sSEFAZCCeXML(
				getString(params, "conO"), 
				getString(params, "idLote"), 
				getString(params, "cOrgao"), 
				getString(params, "CNPJ"), 
				getString(params, "chNFe"), 
				DateUtils.getDate(getString(params, "dhEvento")), 
				getString(params, "tpEvento"), 
				getLong(params, "nSeqEvento"), 
				getString(params, "descEvento"), 
				getString(params, "xCorrecao"), 
				getString(params, "xCondUso"));
		}		
		/////////////////////////////////////////////////////////////////////////////////////
		// CTE
		else if (scriptText.endsWith("l2sSEFAZCteRecepcao")) {
			return MakerProxy.l2sSEFAZCteRecepcao(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}				
		else if (scriptText.endsWith("l2sSEFAZCteRetRecepcao")) {
			return MakerProxy.l2sSEFAZCteRetRecepcao(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}						
		else if (scriptText.endsWith("l2sSEFAZCteCancelamento")) {
			return MakerProxy.l2sSEFAZCteCancelamento(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}								
		else if (scriptText.endsWith("l2sSEFAZCteInutilizacao")) {
			return MakerProxy.l2sSEFAZCteInutilizacao(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}						
		else if (scriptText.endsWith("l2sSEFAZCteConsultaProtocolo")) {
			return MakerProxy.l2sSEFAZCteConsultaProtocolo(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}						
		else if (scriptText.endsWith("l2sSEFAZCteStatusServico")) {
			return MakerProxy.l2sSEFAZCteStatusServico(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}	
		else if (scriptText.endsWith("l2sSEFAZCteRecepcaoEvento")) {	
			return MakerProxy.l2sSEFAZCteRecepcaoEvento(
					getString(params, "conO"),
					getString(params, "xmlDados"));
		}				
		else if (scriptText.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {	
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(
					getString(params, "conO"),
					getString(params, "uf"),
					getString(params, "doc"));
		}
		
		// Reached only when no suffix matched; handler turns this into a 500 response.
		throw new L2Exception("Não suportada na camada cliente: " + scriptText);
	}

	/**
	 * "[" already occupies the first character, so a length above 1 means an element has been
	 * written and a separator is needed. Example: ["a", "b\"c"] for the values a and b"c. A null
	 * element is written as the quoted text "null".
	 */
	private String toJson(List<String> values) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");		
		for (String value : values) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append("\"");
			sb.append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\""));
			sb.append("\"");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Entries are written in the iteration order of the map's keySet, and each value goes through
	 * toJson(Object).
	 */
	private String toJson(Map<String, Object> values) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");		
		for (String key : values.keySet()) {
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append("\"");
			sb.append(key);
			sb.append("\" : ");
			sb.append(toJson(values.get(key)));
		}		
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Only Long values are written bare. Everything else, including Integer and null, is
	 * stringified and quoted, with backslash, quote and newline escaped. Example: 5L gives 5,
	 * while the Integer 5 gives "5".
	 */
	private Object toJson(Object value) {
		if (value instanceof Long) {
			return String.valueOf(value);
		}
		return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * A null or empty value gives 0; non-numeric text throws NumberFormatException, which handler
	 * reports as a 500.
	 */
	private long getLong(Map<String, String> params, String key) {
		String value = getString(params, key);
		return StrUtils.isNullOrEmpty(value) ? 0 : Long.parseLong(value);
	}

	/**
	 * Accepts "1", or "true", "t", "S" or "V" in any case, as true. Example: "sim" or "0" gives
	 * false, and so does an absent value.
	 */
	private boolean getBoolean(Map<String, String> params, String key) {
		String value = getString(params, key);
		if (!StrUtils.isNullOrEmpty(value)) {
			return value.equals("1") || 
				value.equalsIgnoreCase("true") || 
				value.equalsIgnoreCase("t") || 
				value.equalsIgnoreCase("S") || 
				value.equalsIgnoreCase("V");
		}
		else {
			return false;
		}
	}

	/**
	 * An absent key gives null; the value is not trimmed or checked.
	 */
	private String getString(Map<String, String> params, String key) {
		return params.get(key);
	}
	
	/**
	 * The accept loop never ends, so this method only leaves by an exception thrown from the
	 * server socket.
	 */
	public static boolean init(int port) throws UnknownHostException, IOException {
		ServerSocket Server = new ServerSocket(port);
		System.out.println("AGENTE da SEFAZ ouvindo na porta: " + port);		
		while (true) {
			Socket connected = Server.accept();
			(new CommandHelper(connected, new HttpHandler())).start();
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("L2S: SEFAZ Applet carregado (Versão 1.2.0 / " + buildDate + ")");
		// Set before the server starts, so HTTPS connections opened later by the commands see this
		// protocol setting.
		System.setProperty("https.protocols","TLSv1.2");
        // The port comes from the first argument, or 7906 when none is given; a non-numeric
        // argument throws NumberFormatException.
        init(args.length > 0 ? Integer.valueOf(args[0]) : 7906);
	}
}
