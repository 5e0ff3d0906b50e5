/*
 * Serves printer commands over TCP. init accepts connections forever and hands each socket to a
 * CommandHelper with its own HttpHandler. callHandler routes the called method name to the
 * matching MakerProxy call and returns the result as JSON; main chooses the port and starts the
 * server.
 */
package br.com.dorrenex.api.printer.advanced;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {

	@SuppressWarnings("deprecation")
	protected String callHandler(String methodName, Map<String, String> params) throws Exception {

		// Names are matched by suffix with endsWith, so any prefix is accepted and unknown names
		// return null; text printing always passes align 0.
		if (methodName.endsWith("l2sPrinterAdvOpen"))
			return this.toJson(MakerProxy.l2sPrinterAdvOpen(getString(params, "nome"), getMap(params, "parametros")));
		else if (methodName.endsWith("l2sPrinterAdvPrintText"))
			return this.toJson(MakerProxy.l2sPrinterAdvPrintText(getObject(params, "impressoraO"), getString(params, "text"), 0, getBoolean(params, "italic"), getBoolean(params, "underline"), getBoolean(params, "bold")));
		else if (methodName.endsWith("l2sPrinterAdvPrintQrCode"))
			return this.toJson(MakerProxy.l2sPrinterAdvPrintQrCode(getObject(params, "impressoraO"), getString(params, "texto"), getInteger(params, "tamanho")));
		else if (methodName.endsWith("l2sPrinterAdvPrintImage"))
			return this.toJson(MakerProxy.l2sPrinterAdvPrintImage(getObject(params, "impressoraO"), getString(params, "arquivo")));
		else if (methodName.endsWith("l2sPrinterAdvClose"))
			return this.toJson(MakerProxy.l2sPrinterAdvClose(getObject(params, "impressoraO")));

		return null;
	}

	public static boolean init(int port) throws UnknownHostException, IOException {
		ServerSocket socketServer = new ServerSocket(port);
		System.out.println("TCP-Server Waiting for client on port: " + port);

		// The loop never ends, so init never returns normally; each client gets its own
		// HttpHandler instance.
		while (true) {
			Socket clientSocket = socketServer.accept();
			new CommandHelper(clientSocket, new HttpHandler()).start();
		}
	}

	public static void main(String... args) throws Exception {
		System.out.println("L2S: PRINTER ADV Applet carregado (Vers\u00e3o 2.0.0 / 2020-05-01)");

		int port = 47917;
		
		if (args.length > 0) {
			// The first argument replaces the default port 47917; a non-numeric argument throws
			// NumberFormatException.
			port = Integer.valueOf(args[0]);
		}

		init(port);

	}
}
