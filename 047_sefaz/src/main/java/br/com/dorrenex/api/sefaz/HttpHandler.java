/*
 * Exposes SEFAZ operations as named HTTP resources: a socket server hands each accepted connection
 * to a CommandHelper with a fresh handler, and callHandler picks the operation from the end of the
 * request path. Each branch reads typed values from the request parameter map through inherited
 * helpers and forwards them to the matching static MakerProxy call. Its result goes back as text:
 * as is when the proxy returns a string, through toJson for structured objects, or as "*VOID*" for
 * operations without a result. Paths matching no branch here are offered to the SAT handler and
 * then to the MDFe handler, and null is returned when none of them claims the path.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;
import br.com.dorrenex.api.sefaz.mdfe.HttpHandlerMDFe;
import br.com.dorrenex.api.sefaz.sat.HttpHandlerSAT;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {

	/**
	 * Branches are tested top to bottom with endsWith, so any prefix before the operation name is
	 * ignored and the first matching suffix wins; a new name that is a suffix of a name further
	 * down would take over that name's requests. For example, "/x/l2sSEFAZNfeConsultaDest" matches
	 * the ConsultaDest branch, while "/x/l2sSEFAZNfeConsultaDestXml" does not end with that text
	 * and reaches the ConsultaDestXml branch below it.
	 */
	protected String callHandler(String resourcePath, Map<String,String> params) throws Exception {
		if (DEBUG) 
			System.out.println("callHandler: " + resourcePath);

		// Holds the SAT or MDFe handler's answer in the last two branches, where it is both
		// assigned and tested for null inside the condition.
		String res = null;

		// Creates a connector; certTipo and uf are required, and if either is null or empty the
		// call answers "*VOID*" without calling MakerProxy.
		if (resourcePath.endsWith("l2sSEFAZInitConector")) {
			String certTipo = getString(params,"certTipo");
			if (StrUtils.isNullOrEmpty(certTipo))
				return "*VOID*";
			String uf = getString(params,"uf");
			if (StrUtils.isNullOrEmpty(uf))
				return "*VOID*";
			Boolean isProducao = getBoolean(params,"producao");
			String certConfPath = getString(params,"certConfPath");
			String certPass = getString(params,"certPass");
			// isProducao, certConfPath and certPass are forwarded unchecked, so absent values
			// reach MakerProxy as whatever the getters return for missing keys.
			Object con = MakerProxy.l2sSEFAZInitConector(uf,isProducao,certTipo,certConfPath,certPass);
			// The client receives only the connector's toString text, not the object itself.
			return con.toString();
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirTipoServico")) {
			// Most NFe branches fetch conO through getObject, while the CallWS, signing, CTe and
			// several XML-building branches fetch it through getString, so each proxy method gets
			// the parameter in the form it is declared to take.
			Object conO = getObject(params,"conO");
			String tipo = getString(params,"tipo");
			MakerProxy.l2sSEFAZConectorDefinirTipoServico(conO,tipo);
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZDefinirDocEmissor")) {
			Object conO = getObject(params,"conO");
			String cnpj = getString(params,"cnpj");
                        String inscEstadual = getString(params,"inscEstadual");
                        String razaoSocial = getString(params,"razaoSocial");
			MakerProxy.l2sSEFAZDefinirDocEmissor(conO,cnpj,inscEstadual,razaoSocial);
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZDefinirServidor")) {
			Object conO = getObject(params,"conO");
                        String servidor = getString(params,"servidor");
			MakerProxy.l2sSEFAZDefinirServidor(conO,servidor);
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorDefinirTrustStore")) {
			Object conO = getObject(params,"conO");
                        String trustStoreFileName = getString(params,"trustStoreFileName");
                        String trustStorePassword = getString(params,"trustStorePassword");
			MakerProxy.l2sSEFAZConectorDefinirTrustStore(conO,trustStoreFileName,trustStorePassword);
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZConectorListarCertificados")) {
			Object conO = getObject(params,"conO");
                        Object temp = MakerProxy.l2sSEFAZConectorListarCertificados(conO);
			// The certificate list is a structured result, so it is serialised with toJson instead
			// of being returned as a string.
			return toJson(temp);
		} else if (resourcePath.endsWith("l2sSEFAZCallWS")) {
			String conO = getString(params,"conO");
			String svcName = getString(params,"svcName");
			String svcVersion = getString(params,"svcVersion");
			String xmlData = getString(params,"xmlData");
			return MakerProxy.l2sSEFAZCallWS(conO,svcName,svcVersion,xmlData);
		} else if (resourcePath.endsWith("l2sSEFAZAssinarXML")) {
			String conO = getString(params,"conO");
			String xml = getString(params,"xml");
			String tag = getString(params,"tag");
			return MakerProxy.l2sSEFAZAssinarXML(conO,xml,tag);
		} else if (resourcePath.endsWith("l2sSEFAZNfeStatusServico")) {
			Object conO = getObject(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZNfeStatusServico(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZNfeAutorizacao")) {
			Object conO = getObject(params,"conO");
			String xmlLote = getString(params,"xmlLote");
			return MakerProxy.l2sSEFAZNfeAutorizacao(conO,xmlLote);
		} else if (resourcePath.endsWith("l2sSEFAZNfeRetAutorizacao")) {
			Object conO = getObject(params,"conO");
			String xmlConsultaLote = getString(params,"xmlConsultaLote");
			return MakerProxy.l2sSEFAZNfeRetAutorizacao(conO,xmlConsultaLote);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastro")) {
			Object conO = getObject(params,"conO");
			String xmlConsultaCadastro = getString(params,"xmlConsultaCadastro");
			return MakerProxy.l2sSEFAZNfeConsultaCadastro(conO,xmlConsultaCadastro);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaProtocolo")) {
			Object conO = getObject(params,"conO");
			String xmlConsultaProtocolo = getString(params,"xmlConsultaProtocolo");
			return MakerProxy.l2sSEFAZNfeConsultaProtocolo(conO,xmlConsultaProtocolo);
		} else if (resourcePath.endsWith("l2sSEFAZNfeCancelamento")) {
			Object conO = getObject(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZNfeCancelamento(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZNfeRecepcaoEvento")) {
			Object conO = getObject(params,"conO");
			String xmlEvento = getString(params,"xmlEvento");
			return MakerProxy.l2sSEFAZNfeRecepcaoEvento(conO,xmlEvento);
		} else if (resourcePath.endsWith("l2sSEFAZNfeInutilizacao")) {
			Object conO = getObject(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZNfeInutilizacao(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZNfeDistribuicaoDFe")) {
			Object conO = getObject(params,"conO");
			String xml = getString(params,"xml");
			return MakerProxy.l2sSEFAZNfeDistribuicaoDFe(conO,xml);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaDest")) {
			Object conO = getObject(params,"conO");
			String xml = getString(params,"xml");
			return MakerProxy.l2sSEFAZNfeConsultaDest(conO,xml);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaDestXml")) {
			Object conO = getObject(params,"conO");
			// indNFe and indEmi are parsed as integers and ultNSU stays text, matching the
			// parameter types of the XML-building proxy call.
			Integer indNFe = getInteger(params,"indNFe");
			Integer indEmi =  getInteger(params,"indEmi");
			String ultNSU =  getString(params,"ultNSU");
			return MakerProxy.l2sSEFAZNfeConsultaDestXML(conO,indNFe,indEmi,ultNSU);
		} else if (resourcePath.endsWith("l2sSEFAZNfeDownloadNF")) {
			String conO = getString(params,"conO");
			String xml = getString(params,"xml");
			return MakerProxy.l2sSEFAZNfeDownloadNF(conO,xml);
		} else if (resourcePath.endsWith("l2sSEFAZProcessarXML")) {
                        String xml = getString(params,"xml");
                        // Unlike most branches, this one needs no connector: it takes only the XML
                        // text and returns the parsed result as JSON.
                        Object res2 = MakerProxy.l2sSEFAZProcessarXML(xml);
			return toJson(res2);
		} else if (resourcePath.endsWith("l2sSEFAZValidarXML")) {
			String xml = getString(params,"xml");
			String xsdPath = getString(params,"xsdPath");
			return MakerProxy.l2sSEFAZValidarXML(xml,xsdPath);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaSitXML")) {
			String conO = getString(params,"conO");
			String chNFe = getString(params,"chNFe");
			return MakerProxy.l2sSEFAZNfeConsultaSitXML(conO,chNFe);
		} else if (resourcePath.endsWith("l2sSEFAZNfeRetAutorizacaoXML")) {
			String conO = getString(params,"conO");
			String nRec =  getString(params,"nRec");
			return MakerProxy.l2sSEFAZNfeRetAutorizacaoXML(conO,nRec);
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {
			String conO = getString(params,"conO");
			String uf =  getString(params,"uf");
			String doc =  getString(params,"doc");
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(conO,uf,doc);
		} else if (resourcePath.endsWith("l2sSEFAZNfeXMLDefinirValor")) {
			// Writes a value into an XML object held by the caller; maskFormat is passed through
			// to decide how the value is formatted, and nothing is returned.
			Object xmlObject = getObject(params,"xmlObject");
			String tagName = getString(params,"tagName");
			String value =  getString(params,"value");
			String maskFormat = getString(params,"maskFormat");
			MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObject,tagName,value,maskFormat);
			return "*VOID*";
		} else if (resourcePath.endsWith("l2sSEFAZCCeXML")) {
			String conO = getString(params,"conO");
			String idLote =  getString(params,"idLote");
			String cOrgao =  getString(params,"cOrgao");
			String CNPJx = getString(params,"CNPJ");
			String chNFe =  getString(params,"chNFe");
			// dhEvento arrives as text and is turned into a Date by DateUtils here, whereas the
			// carta de correção branch further down reads its date with the inherited getDate
			// helper.
			java.util.Date dhEvento =  DateUtils.getDate(getString(params,"dhEvento"));
			String tpEvento =  getString(params,"tpEvento");
			// nSeqEvento is read as a Long here but as an Integer in the
			// l2sSEFAZXmlCartaCorrecao110111 branch, following each proxy method's signature.
			Long nSeqEvento =  getLong(params,"nSeqEvento");
			String descEvento =  getString(params,"descEvento");
			String xCorrecao =  getString(params,"xCorrecao");
			String xCondUso =  getString(params,"xCondUso");
			return MakerProxy.l2sSEFAZCCeXML(conO,idLote,cOrgao,CNPJx,chNFe,dhEvento,tpEvento,nSeqEvento,descEvento,xCorrecao,xCondUso);
		} else if (resourcePath.endsWith("l2sSEFAZCteRecepcao")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteRecepcao(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteRetRecepcao")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteRetRecepcao(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteCancelamento")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteCancelamento(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteInutilizacao")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteInutilizacao(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteConsultaProtocolo")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteConsultaProtocolo(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteStatusServico")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteStatusServico(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZCteRecepcaoEvento")) {
			String conO = getString(params,"conO");
			String xmlDados = getString(params,"xmlDados");
			return MakerProxy.l2sSEFAZCteRecepcaoEvento(conO,xmlDados);
		} else if (resourcePath.endsWith("l2sSEFAZImpressaoConfiguraBematech")) {
			String porta = getString(params,"porta");
			String modelo =  getString(params,"modelo");
			Map<String,String> extras =  getMap(params,"extras");
			// The boolean result is mapped to the strings "1" or "0" for the HTTP reply.
			boolean res2 = MakerProxy.l2sSEFAZImpressaoConfiguraBematech(porta,modelo,extras);
			return res2?"1":"0";
		} else if (resourcePath.endsWith("l2sSEFAZImpressaoConfiguraImpressora")) {
			return "";
		} else if (resourcePath.endsWith("l2sSEFAZImprimirDANFE")) {
			// Line breaks are stripped from the XML before it goes to the DANFE printing call.
			String xml = getString(params,"xml").replaceAll("\n", "");
			String logomarca =  getString(params,"logomarca");
			String cIdToken =  getString(params,"cIdToken");
			String csc = getString(params,"csc");
			Map<String,String> extras =  getMap(params,"extras");
			// impressora is passed as an object alongside the extras map, and the print result is
			// returned as JSON.
			Object impressora = getObject(params,"impressora");
			Object o = MakerProxy.l2sSEFAZImprimirDANFE(xml,logomarca,cIdToken,csc,extras,impressora);
			return toJson(o);			         
		} else if (resourcePath.endsWith("l2sSEFAZNfeConsultaCadastroXML")) {
			String conO = getString(params,"conO");
			String uf =  getString(params,"uf");
			String doc =  getString(params,"doc");
			return MakerProxy.l2sSEFAZNfeConsultaCadastroXML(conO,uf,doc);
		} else if (resourcePath.endsWith("l2sSEFAZXmlCartaCorrecao110111")) {
			Boolean ambProducao = getBoolean(params,"ambProducao");
			String lote =  getString(params,"lote");
			String cOrgao =  getString(params,"cOrgao");
			String CNPJ = getString(params,"CNPJ");
			String chNFe = getString(params,"chNFe");
			java.util.Date dhEvento =  getDate(params,"dhEvento");
			Integer nSeqEvento =  getInteger(params,"nSeqEvento");
			String nProt =  getString(params,"nProt");
			String xJust =  getString(params,"xJust");
			return MakerProxy.l2sSEFAZXmlCartaCorrecao110111(ambProducao,lote,cOrgao,CNPJ,chNFe,dhEvento,nSeqEvento,nProt,xJust);
		} else if (resourcePath.endsWith("l2sSEFAZXmlInutilizarNFe")) {
			String connector = getString(params,"connector");
			// With a non-empty connector the overload that works from the connector is used,
			// taking year, model, series, the number range and the justification; otherwise the
			// overload taking ambProducao, cUF and cnpj explicitly is called. For example, a
			// request with connector=abc uses the first call and ignores any cUF or cnpj it also
			// carries.
			if (!StrUtils.isNullOrEmpty(connector))
				return MakerProxy.l2sSEFAZXmlInutilizarNFe(getString(params,"connector"),getString(params,"anoO"),getString(params,"modelo"),getString(params,"serie"),getInteger(params,"numNFini"),getInteger(params,"numNFfim"),getString(params,"justificativa"));
			return MakerProxy.l2sSEFAZXmlInutilizarNFe(getBoolean(params,"ambProducao"),getString(params,"cUF"),getString(params,"cnpj"),getString(params,"anoO"),getString(params,"modelo"),getString(params,"serie"),getInteger(params,"numNFini"),getInteger(params,"numNFfim"),getString(params,"justificativa"));
		} else if (resourcePath.endsWith("l2sSEFAZNFCeXMLAdicionarDadosQrCode")) {
			String xmlAssinado =  getString(params,"xmlAssinado");
			String cldToken =  getString(params,"cldToken");
			String csc = getString(params,"csc");
			return MakerProxy.l2sSEFAZNFCeXMLAdicionarDadosQrCode(xmlAssinado,cldToken,csc);
		} else if (resourcePath.endsWith("l2sSEFAZCertificadoObterDados")) {
			Object connector =  getObject(params,"connector");
                        Object temp = MakerProxy.l2sSEFAZCertificadoObterDados(connector);
			return toJson(temp);
		} else if ((res = HttpHandlerSAT.callHandlerSAT(resourcePath, params)) != null) {
                    return res;
                } else if ((res = HttpHandlerMDFe.callHandlerMDFe(resourcePath, params)) != null) {
                    return res;
                } 
			
		// Null here means no handler at all recognised the resource path.
		return null;
	}
	
	/**
	 * Inicia o Agente de Processamento das Requisicoes
	 * 
	 * @param port
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static boolean init(int port) throws UnknownHostException, IOException {
		// Binding fails with an IOException if the port is already in use, which propagates to
		// main.
		ServerSocket Server = new ServerSocket(port);
		System.out.println("AGENTE da SEFAZ ouvindo na porta: " + port);
		
		// The accept loop has no exit, so init never returns normally and its boolean result is
		// never produced; it ends only by an exception from accept.
		while (true) {
			Socket newConnected = Server.accept();
			// para cada conexão cria e inicia uma thread
			// para realizar o processamento http basico
			new CommandHelper(newConnected, new HttpHandler()).start();
		}
		
	}

	
	/**
	 * Roda o Agente por linha de comando
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("L2S: SEFAZ Applet carregado (Versão 1.6.4 / 2016-08-26)");
		// Setting https.protocols before init limits HTTPS connections opened through
		// HttpsURLConnection to TLSv1.2; it has to happen before the first such connection is made
		// to take effect.
		System.setProperty("https.protocols","TLSv1.2");
		// The first command-line argument is the listening port and must be numeric, or
		// Integer.valueOf throws NumberFormatException; with no arguments the agent listens on
		// 47407.
		init((args.length>0)?Integer.valueOf(args[0]):47407);
	}

}
