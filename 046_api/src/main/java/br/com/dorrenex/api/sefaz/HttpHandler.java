/*
 * Runs a local HTTP agent that maps request paths to MakerProxy operations. main sets the HTTPS
 * protocol and calls init, which accepts sockets and hands each one to a CommandHelper with a new
 * HttpHandler. callHandler picks the operation from the end of the path and reads arguments from
 * the string parameter map through typed helpers. It answers with plain strings, JSON from toJson,
 * or the "*VOID*" marker for operations that return nothing. Paths it does not match go to the
 * SAT, MDFe and GNRe handlers in that order, and null means none of them took the path.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;
import br.com.dorrenex.api.sefaz.gnre.HttpHandlerGNRe;
import br.com.dorrenex.api.sefaz.mdfe.HttpHandlerMDFe;
import br.com.dorrenex.api.sefaz.sat.HttpHandlerSAT;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {

	/**
	 * Branches match with endsWith, so any prefix before the operation name is ignored and the
	 * first matching branch wins. Most NFe and connector calls get the connector through getConn
	 * under the key conO, while the CTe and CCe calls pass conO as a plain string.
	 */
	@Override
	protected String callHandler(String resourcePath, Map<String, String> params) throws Exception {
		
		if (DEBUG) {
			doLog("callHandler: "+resourcePath);
		}
		
		// A missing or empty certTipo or uf returns the marker without creating a connector, so
		// the caller gets no error for it.
		if (resourcePath.endsWith("l2sSEFAZInitConector")) {
			if (StrUtils.isNullOrEmpty(getString(params, "certTipo"))) {
				return "*VOID*";
			}

			if (StrUtils.isNullOrEmpty(getString(params, "uf"))) {
				return "*VOID*";
			}
			// producao is read as a boolean, and the new connector goes back to the client as its
			// toString text.
			Object con = MakerProxy.l2sSEFAZInitConector(getString(params, "uf"),
				getBoolean(params, "producao"), getString(params, "certTipo"), getString(params, "certConfPath"), getString(params, "certPass"));
			return con.toString();
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirTipoServico")) {
			// Calls that only set state on the connector answer with the "*VOID*" marker.
			MakerProxy.l2sSEFAZConectorDefinirTipoServico(getConn(params, "conO"), getString(params, "tipo"));
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirParametro")) {
			MakerProxy.l2sSEFAZConectorDefinirParametro(getConn(params, "conO"), getString(params, "nome"), getString(params, "valor"));
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirVersao")) {
			MakerProxy.l2sSEFAZConectorDefinirVersao(getConn(params, "conO"), getString(params, "versao"));
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZDefinirDocEmissor")) {
			// The result is cast to SEFAZConector before its toString text is returned, so any
			// other return type throws ClassCastException here.
			SEFAZConector con = (SEFAZConector) MakerProxy.l2sSEFAZDefinirDocEmissor(getConn(params, "conO"),
			getString(params, "cnpj"), getString(params, "inscEstadual"), getString(params, "razaoSocial"));
			return con.toString();
		} else if (resourcePath.endsWith("l2sSEFAZDefinirServidor")) {
			MakerProxy.l2sSEFAZDefinirServidor(getConn(params, "conO"), getString(params, "servidor"));
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirTrustStore")) {
			MakerProxy.l2sSEFAZConectorDefinirTrustStore(getConn(params, "conO"),
					getString(params, "trustStoreFileName"), getString(params, "trustStorePassword"));
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorListarCertificados")) {
			// The certificate list is serialized with toJson rather than returned directly.
			return toJson(MakerProxy.l2sSEFAZConectorListarCertificados(getConn(params, "conO")));
		} else if (resourcePath.endsWith("l2sSEFAZCallWS")) {
			return MakerProxy.l2sSEFAZCallWS(getConn(params, "conO"), getString(params, "svcName"), 
				getString(params, "svcVersion"), getString(params, "xmlData"));
		} else if (resourcePath.endsWith("l2sSEFAZAssinarXML")) {
			return MakerProxy.l2sSEFAZAssinarXML(getConn(params, "conO"), getString(params, "xml"), getString(params, "tag"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeStatusServico")) {
			return MakerProxy.l2sSEFAZNfeStatusServico(getConn(params, "conO"), getString(params, "xmlDados"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeAutorizacao")) {
			return MakerProxy.l2sSEFAZNfeAutorizacao(getConn(params, "conO"), getString(params, "xmlLote"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeRetAutorizacao")) {
			return MakerProxy.l2sSEFAZNfeRetAutorizacao(getConn(params, "conO"), getString(params, "xmlConsultaLote"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastro")) {
			return MakerProxy.l2sSEFAZNfeConsultaCadastro(getConn(params, "conO"), getString(params, "xmlConsultaCadastro"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaProtocolo")) {
			return MakerProxy.l2sSEFAZNfeConsultaProtocolo(getConn(params, "conO"), getString(params, "xmlConsultaProtocolo"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeCancelamento")) {
			return MakerProxy.l2sSEFAZNfeCancelamento(getConn(params, "conO"), getString(params, "xmlDados"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeRecepcaoEvento")) {
			return MakerProxy.l2sSEFAZNfeRecepcaoEvento(getConn(params, "conO"), getString(params, "xmlEvento"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeInutilizacao")) {
			return MakerProxy.l2sSEFAZNfeInutilizacao(getConn(params, "conO"), getString(params, "xmlDados"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeDistribuicaoDFe")) {
			return MakerProxy.l2sSEFAZNfeDistribuicaoDFe(getConn(params, "conO"), getString(params, "xml"));
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaDest")) {
			return MakerProxy.l2sSEFAZNfeConsultaDest(getConn(params, "conO"), getString(params, "xml"));	
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaDestXml")) {
			// indNFe and indEmi are read as integers while ultNSU stays a string; the branch above
			// does not catch this path because its suffix does not end it.
			return MakerProxy.l2sSEFAZNfeConsultaDestXML(getConn(params, "conO"), getInteger(params, "indNFe"), getInteger(params, "indEmi"), getString(params, "ultNSU"));	
		} else if (resourcePath.endsWith("l2sSEFAZNfeDownloadNF")) {
			return MakerProxy.l2sSEFAZNfeDownloadNF(getConn(params, "conO"), getString(params, "xml"));	
		} else if (resourcePath.endsWith("l2sSEFAZProcessarXML")) {
			return toJson(MakerProxy.l2sSEFAZProcessarXML(getString(params, "xml")));	
		} else if (resourcePath.endsWith("l2sSEFAZValidarXML")) {
			return MakerProxy.l2sSEFAZValidarXML(getString(params, "xml"), getString(params, "xsdPath"));	
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaSitXML")) {
			return MakerProxy.l2sSEFAZNfeConsultaSitXML(getConn(params, "conO"), getString(params, "chNFe"));	
		} else if (resourcePath.endsWith("l2sSEFAZNfeRetAutorizacaoXML")) {
			return MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(getConn(params, "conO"), getString(params, "nRec"));	
		}  else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(getConn(params, "conO"), getString(params, "uf"), getString(params, "doc"));	
		} else if (resourcePath.endsWith("l2sSEFAZNfeXMLDefinirValor")) {
			// xmlObject is read with getObject, so the value is changed on that object and nothing
			// is returned.
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(getObject(params, "xmlObject"), getString(params, "tagName"), getString(params, "value"), getString(params, "maskFormat"));	
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZCCeXML")) {
			// dhEvento is parsed from its string with DateUtils.getDate and nSeqEvento is read as
			// a long.
			return MakerProxy.l2sSEFAZCCeXML(getString(params, "conO"), getString(params, "idLote"), 
				getString(params, "cOrgao"),getString(params, "CNPJ"), getString(params, "chNFe"), DateUtils.getDate(getString(params, "dhEvento")),
				getString(params, "tpEvento"), getLong(params, "nSeqEvento"), getString(params, "descEvento"),
				getString(params, "xCorrecao"), getString(params, "xCondUso"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteRecepcao")) {
			return MakerProxy.l2sSEFAZCteRecepcao(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteRetRecepcao")) {
			return MakerProxy.l2sSEFAZCteRetRecepcao(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteCancelamento")) {
			return MakerProxy.l2sSEFAZCteCancelamento(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteInutilizacao")) {
			return MakerProxy.l2sSEFAZCteInutilizacao(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteConsultaProtocolo")) {
			return MakerProxy.l2sSEFAZCteConsultaProtocolo(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteStatusServico")) {
			return MakerProxy.l2sSEFAZCteStatusServico(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteRecepcaoEvento")) {
			return MakerProxy.l2sSEFAZCteRecepcaoEvento(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCteDistribuicaoDFe")) {
			return MakerProxy.l2sSEFAZCteDistribuicaoDFe(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZCTeRecepcaoOS")) {
			return MakerProxy.l2sSEFAZCTeRecepcaoOS(getString(params, "conO"), getString(params, "xmlDados"));	
		} else if (resourcePath.endsWith("l2sSEFAZImpressaoConfiguraBematech")) {
			// The boolean result is sent as "1" for true and "0" for false.
			return MakerProxy.l2sSEFAZImpressaoConfiguraBematech(getString(params, "porta"), getString(params, "modelo"),
				getMap(params, "extras")) ? "1" : "0";	
		} else if (resourcePath.endsWith("l2sSEFAZImpressaoConfiguraImpressora")) {
			Object o = MakerProxy.l2sSEFAZImpressaoConfiguraImpressora(getString(params, "tipo"), getMap(params, "parametros"));
			return toJson(o);	
		} else if (resourcePath.endsWith("l2sSEFAZImprimirDANFE")) {
			// Every newline is removed from the XML before it is passed on; the printer is read
			// with getObject, and the result is returned as JSON.
			Object o = MakerProxy.l2sSEFAZImprimirDANFE(getString(params, "xml").replaceAll("\n", ""), 
				getString(params, "logomarca"), getString(params, "cIdToken"), getString(params, "csc"), 
				getMap(params, "extras"), getObject(params, "impressora"));
			return toJson(o);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(getString(params, "conO"), getString(params, "uf"), getString(params, "doc"));	
		} else if (resourcePath.endsWith("l2sSEFAZXmlCartaCorrecao110111")) {
			// dhEvento here comes from getDate, unlike the CCe branch, which parses it with
			// DateUtils.
			return MakerProxy.l2sSEFAZXmlCartaCorrecao110111(getBoolean(params, "ambProducao"), 
				getString(params, "lote"), getString(params, "cOrgao"), getString(params, "CNPJ"), 
				getString(params, "chNFe"), getDate(params, "dhEvento"), getInteger(params, "nSeqEvento"), 
				getString(params, "nProt"), getString(params, "xJust"));
		} else if (resourcePath.endsWith("l2sSEFAZXmlInutilizarNFe") || resourcePath.endsWith("l2sSEFAZXmlInutilizarNFe2")) {
			// "connector" is read first and "conector" second, so when both are non-empty the
			// value under "conector" is used.
			String conector = null;
			if (!StrUtils.isNullOrEmpty(getString(params, "connector"))) {
				conector = getString(params, "connector");
			}
			if (!StrUtils.isNullOrEmpty(getString(params, "conector"))) {
				conector = getString(params, "conector");
			}
			// With a connector, the short variant is called; otherwise the environment, cUF and
			// cnpj parameters identify the issuer.
			if (!StrUtils.isNullOrEmpty(conector)) {
				return MakerProxy.l2sSEFAZXmlInutilizarNFe(conector, 
					getString(params, "anoO"), getString(params, "modelo"), getString(params, "serie"), 
					getInteger(params, "numNFini"), getInteger(params, "numNFfim"), getString(params, "justificativa"));
			}
			return MakerProxy.l2sSEFAZXmlInutilizarNFe(getBoolean(params, "ambProducao"), 
				getString(params, "cUF"), getString(params, "cnpj"),  
				getString(params, "anoO"), getString(params, "modelo"), getString(params, "serie"), 
				getInteger(params, "numNFini"), getInteger(params, "numNFfim"), getString(params, "justificativa"));
		} else if (resourcePath.endsWith("l2sSEFAZNFCeXMLAdicionarDadosQrCode")) {
			return MakerProxy.l2sSEFAZNFCeXMLAdicionarDadosQrCode(getString(params, "xmlAssinado"), getString(params, "cldToken"), getString(params, "csc"));	
		} else if (resourcePath.endsWith("l2sSEFAZCertificadoObterDados")) {
			// When the "connector" key is present it is used even if its value is empty;
			// "conector" is read only when that key is absent.
			Object conector = params.containsKey("connector") ? getObject(params, "connector") : getObject(params, "conector");
			return toJson(MakerProxy.l2sSEFAZCertificadoObterDados(conector));
		} else if (resourcePath.endsWith("l2sSEFAZCertificadoVerificarRevogacao")) {
			Object conector = params.containsKey("connector") ? getObject(params, "connector") : getObject(params, "conector");
			// The check date comes from getDate and the result is returned as JSON.
			return toJson(MakerProxy.l2sSEFAZCertificadoVerificarRevogacao(conector, getDate(params, "data")));
		} 
		
		// Checked in order SAT, MDFe, GNRe; the first non-null answer is returned, so a path
		// claimed by an earlier handler never reaches the later ones.
		String respostaSAT = HttpHandlerSAT.callHandlerSAT(resourcePath, params);
		if (respostaSAT != null) {
			return respostaSAT;
		}
		
		String respostaMDFe = HttpHandlerMDFe.callHandlerMDFe(resourcePath, params);
		if (respostaMDFe != null) {
			return respostaMDFe;
		}

		String respostaGNRE = HttpHandlerGNRe.callHandlerGNRE(resourcePath, params);
		if (respostaGNRE != null) {
			return respostaGNRE;
		}

		// Reached only when no branch and no delegate handled the path.
		return null;
	}
	
	/**
	 * Writes to standard output with a month/day timestamp in milliseconds, for example "03/12
	 * 14:05:09.123: callHandler: ...". A new SimpleDateFormat is built on each call, because that
	 * class is not thread-safe and connections may be served at the same time.
	 */
	private void doLog(String text) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
		System.out.println(sdf.format(new Date())+": "+text);
	}

	/**
	 * Binds the port, then blocks on accept in an endless loop, so the method never returns
	 * normally. Each connection gets its own HttpHandler, so no handler instance is shared between
	 * connections. A port that is already bound makes the ServerSocket constructor throw an
	 * IOException.
	 */
	public static boolean init(int port) throws UnknownHostException, IOException {
		ServerSocket server = new ServerSocket(port);
		System.out.println("AGENTE da SEFAZ ouvindo na porta: " + port);
		while (true) {
			Socket connected = server.accept();
			(new CommandHelper(connected, new HttpHandler())).start();
		}
	}

	public static void main(String[] args) throws Exception {

		System.out.println("L2S: SEFAZ Applet carregado (Versão "+MakerProxy.VERSAO+" / "+MakerProxy.BUILD_DATE+")");
		// The https.protocols property is read by HttpsURLConnection, so it is set before the
		// agent starts listening and before any outbound HTTPS call is made.
		System.setProperty("https.protocols", "TLSv1.2");

		if (DEBUG) {
			System.err.println("Versão de DEBUG.");
		}

		// With no arguments the agent listens on port 47407; a first argument that is not a number
		// throws NumberFormatException.
		init(args.length > 0 ? Integer.valueOf(args[0]) : 47407);
	}

	/**
	 * Uses whatever getObject gives for the key and passes the raw string value only when that is
	 * null, so MakerProxy receives either form of the connector.
	 */
	private static Object getConn(Map<String, String> params, String key) {
		Object c = getObject(params, key);
		if (c == null) {
			return getString(params, key);
		}
		return c;
	}

}
