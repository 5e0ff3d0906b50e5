/*
 * Serves the printing operations over HTTP. init binds a server socket and loops forever, handing
 * each accepted connection to a CommandHelper along with a fresh HttpHandler. callHandler maps the
 * requested method name onto the matching MakerProxy call, reads the request parameters by name
 * and serializes the result with toJson. main picks the port and starts that loop.
 */
package br.com.dorrenex.api.printer;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {
	
	private static final String buildDate = "2022-03-29";
	private static final String VERSAO = "2.0.2";

	
	@Override
	protected String callHandler(String methodName, Map<String, String> params) throws Exception {
		// Names are matched by suffix, so any prefix before the operation name is accepted. The
		// suffixes differ at their ends (TEXT, TEXT2, TEXT3), so no check shadows a later one. An
		// unrecognised name falls through to null.
		if (methodName.endsWith("l2sPrinterPrintTEXT"))
			return toJson(MakerProxy.l2sPrinterPrintTEXT(getString(params, "rawText"), getString(params, "printerName"), getBoolean(params, "sync")));
		
		if (methodName.endsWith("l2sPrinterPrintTEXT2"))
			return toJson(MakerProxy.l2sPrinterPrintTEXT2(getString(params, "rawText"), getString(params, "printerName"), getString(params, "mode"), getBoolean(params, "sync")));

		if (methodName.endsWith("l2sPrinterPrintTEXT3"))
			return toJson(MakerProxy.l2sPrinterPrintTEXT3(getString(params, "rawText"), getBoolean(params, "base64"), getString(params, "printerName"), getString(params, "mode"), getBoolean(params, "sync")));
		
		if (methodName.endsWith("l2sPrinterPrintPDF"))
			return toJson(MakerProxy.l2sPrinterPrintPDF(getString(params, "pdfRef"), getInteger(params, "copies"), getString(params, "printerName"), getString(params, "renderEngine"), getBoolean(params, "sync")));
		
		if (methodName.endsWith("l2sPrinterGetPrintersList"))
			return toJson(MakerProxy.l2sPrinterGetPrintersList());
		
		return null;
	}
	

	
	/**
	 * The accept loop has no exit, so this only ends through an exception, such as the port
	 * already being in use.
	 */
	public static boolean init(int porta) throws UnknownHostException, IOException {
		ServerSocket serverSocket = new ServerSocket(porta);
		System.out.println("HTTPS://www.printvendor.example/");
		System.out.println("PRINT-Server Waiting for client on port: " + porta);
		
		while (true) {
			Socket socket = serverSocket.accept();
			new CommandHelper(socket, new HttpHandler()).start();
		}
	}
	
	
	public static void main(String args[]) throws Exception {
		System.out.println("L2S: PRINTER Applet carregado (Versão "+VERSAO+" / "+buildDate+")");
        
		// With no argument the port is 47907. A non-numeric first argument makes Integer.valueOf
		// throw NumberFormatException before anything is bound.
		int port = args.length>0? Integer.valueOf(args[0]): 47907;
		init(port);
	}

}
