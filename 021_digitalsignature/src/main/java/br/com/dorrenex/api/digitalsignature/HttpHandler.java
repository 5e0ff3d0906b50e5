/*
 * Runs a TCP server bound only to the loopback address and routes each request by resource-path
 * suffix to MakerProxy, either to build a certificate configuration or to sign a PDF. init accepts
 * connections forever and hands each socket, with a new HttpHandler, to a started CommandHelper;
 * main picks the port.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {
	
	public static final Integer PORTA_PADRAO = 47557;
	

	@Override
	protected java.lang.String callHandler(String resourcePath, Map<String, String> params) throws Exception {

		// Matching uses endsWith, so any path ending in the command name matches. Requests made
		// here pass true, so the map's CAMADA entry is CLIENTE. A path matching neither command
		// gets null.
		if (resourcePath.endsWith("l2sSIGNATUREopenCert")) {

			Object result = MakerProxy.l2sSIGNATUREopenCert(getString(params, "certTipo"), getString(params, "certConfPath"), getString(params, "certPass"), getString(params, "tsaUrl"), true);
			return toJson(result);

		} else if (resourcePath.endsWith("l2sSIGNATUREsignPDF")) {

			// The "certO" parameter is expected to carry the map that the openCert command
			// returned, with its TIPO, CERTIFICADO, SENHA and TSA keys.
			Object obj = getMap(params, "certO");
			String result = MakerProxy.l2sSIGNATUREsignPDF(obj, getString(params, "srcPdf"), getString(params, "dstPdf"), getString(params, "callbackFlow"), getMap(params, "parametros"), getString(params, "serverUrl"));
			return result;

		}
	    
	    return null;
	}
	
	
    public static boolean init(int port) throws UnknownHostException, IOException {
        // The backlog is 10 pending connections. Binding to the loopback address keeps the port
        // reachable only from the same machine.
        ServerSocket server = new ServerSocket(port, 10, java.net.InetAddress.getLoopbackAddress());
        System.out.println("TCP-Server Waiting for client on port: " + port);

        // The loop has no exit, so the boolean return is never reached and init ends only by
        // throwing.
        while (true) {
            Socket connected = server.accept();
            (new CommandHelper(connected, new HttpHandler())).start();
        }
    }
	
    
	public static void main(String[] args) throws Exception {
		DEBUG = true;
		System.out.println("L2S: SIGNATURE Applet carregado (Vers\u00e3o 1.0.5 / 2019-08-05)");
		// The port comes from the first argument, or PORTA_PADRAO when there is none; a
		// non-numeric argument makes Integer.valueOf throw NumberFormatException.
		init((args.length > 0) ? Integer.valueOf(args[0]) : PORTA_PADRAO);
	}

}
