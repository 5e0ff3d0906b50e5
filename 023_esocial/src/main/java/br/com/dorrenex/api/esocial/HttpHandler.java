/*
 * Runs a local command agent for eSocial and EFD-Reinf. init binds a server socket and hands each
 * accepted connection to a CommandHelper with a fresh HttpHandler. callHandler maps the request
 * path to a MakerProxy call, reading arguments by name from mapVars. Init, certificate,
 * batch-building, event-creation, set-value and process results are wrapped by toJson, while send,
 * query and sign calls return the proxy's string directly.
 */
package br.com.dorrenex.api.esocial;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {
  public static final Integer PORTA_PADRAO = 47508;

	@Override
	protected String callHandler(String sPath, Map<String, String> mapVars) throws Exception {
		// Paths are matched by suffix, so anything before the command name is ignored, and the
		// first matching branch is used.
		if (sPath.endsWith("l2sESocialInit"))
			return toJson(MakerProxy.l2sESocialInit(getInteger(mapVars, "ambiente"),
          			getString(mapVars, "empregadorDoc"), 
          			getString(mapVars, "transmissorDoc"), 
          			getString(mapVars, "certTipo"), 
          			getString(mapVars, "certConfPath"), 
          			getString(mapVars, "certPass")
          			));
		else
		if (sPath.endsWith("l2sESocialGetCertificateInfos"))
      return toJson(MakerProxy.l2sESocialGetCertificateInfos(getObject(mapVars, "conexaoO")));
		else
		if (sPath.endsWith("l2sESocialEnviarLoteEventos"))
      return MakerProxy.l2sESocialEnviarLoteEventos(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "xmlLote"));
		else
		if (sPath.endsWith("l2sESocialConsultarLoteEventos"))
      return MakerProxy.l2sESocialConsultarLoteEventos(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "lote"));
		else
		if (sPath.endsWith("l2sESocialXMLMontarLoteEventos"))
      return toJson(MakerProxy.l2sESocialXMLMontarLoteEventos(getObject(mapVars, "conexaoO"), 
          			getInteger(mapVars, "grupo"),
          			getObject(mapVars, "objEventos")));
		else
		if (sPath.endsWith("l2sESocialXMLCriarEvento"))
      return toJson(MakerProxy.l2sESocialXMLCriarEvento(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "evento"), 
          			getString(mapVars, "Id"), 
          			getString(mapVars, "versao")));
		else
		if (sPath.endsWith("l2sESocialXMLDefinirValor"))
      return toJson(MakerProxy.l2sESocialXMLDefinirValor(getObject(mapVars, "xmlObject"), 
          			getString(mapVars, "tagName"), 
          			getValue(mapVars, "value"), 
          			getString(mapVars, "maskFormat")));
		else
		if (sPath.endsWith("l2sESocialXMLProcessar"))
      return toJson(MakerProxy.l2sESocialXMLProcessar(getString(mapVars, "xml")));
		else
		if (sPath.endsWith("l2sESocialSignXML"))
      return MakerProxy.l2sESocialSignXML(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "xmlLote"),
          			getString(mapVars, "tag"));
 		else
		if (sPath.endsWith("l2sEFDReinfEnviarLote"))
      return MakerProxy.l2sEFDReinfEnviarLote(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "xmlLote"));
		else
 		if (sPath.endsWith("l2sEFDReinfConsultaInformacoesConsolidadas"))
      return MakerProxy.l2sEFDReinfConsultaInformacoesConsolidadas(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "tipoInscricaoContribuinte"),
          			getString(mapVars, "numeroInscricaoContribuinte"),
          			getString(mapVars, "numeroReciboFechamento"));
		else
 		if (sPath.endsWith("l2sEFDReinfConsultasReinf"))
      return MakerProxy.l2sEFDReinfConsultasReinf(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "action"),
          			getString(mapVars, "xmlConsulta"));
		else
 		if (sPath.endsWith("l2sEFDReinfConsultasReciboEvento"))
      return MakerProxy.l2sEFDReinfConsultasReciboEvento(getObject(mapVars, "conexaoO"), 
          			getString(mapVars, "evento"),
          			getString(mapVars, "tpInsc"),
          			getString(mapVars, "nrInsc"),
          			getMap(mapVars, "mapExtrasO"));
    else
    		System.out.println("PATH não suportado: "  + sPath);
    // Reached only when no suffix matched, since every branch returns; the unknown path is just
    // logged and the caller gets null.
    return null;
  }
  
  //########################### MAIN ##################################
  public static boolean init(int nPorta) throws UnknownHostException, IOException {
    // Bound to the loopback address with a backlog of 10 pending connections, so only processes on
    // this machine can connect.
    ServerSocket serverSocket = new ServerSocket(nPorta, 10, java.net.InetAddress.getLoopbackAddress());
    System.out.println("ESOCIAL-Server Waiting for client on port: " + nPorta);
    // Sempre rodará enquanto o server estiver ativo...
    while (true) {
      // accept blocks until a client connects; each connection gets its own handler instance and
      // is started with start() before the loop waits again.
      Socket socket = serverSocket.accept();
      new CommandHelper(socket, new HttpHandler()).start();
    }
  } 
         
  public static void main(String[] args) throws Exception {
    System.out.println("L2S: E-SOCIAL/REINF Agent carregado (Versão 1.8.0 / " + MakerProxy.BUILD_DATE + ")");
   // A first argument, when given, replaces the 47508 default; a non-numeric value throws
   // NumberFormatException and the server is never opened.
   init((args.length > 0) ? Integer.valueOf(args[0]) : PORTA_PADRAO);
  }

 /**
  * Fixed version text, matching the version printed by main.
  */
 public String getVersionDetails() {
    return "ESOCIAL / 1.8.0";
 }
}
