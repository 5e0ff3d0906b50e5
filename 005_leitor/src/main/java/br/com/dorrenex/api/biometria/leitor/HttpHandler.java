/*
 * Exposes the fingerprint reader calls to local clients over a socket. main picks the port, and
 * init accepts connections on the loopback address, handing each one to a new CommandHelper thread
 * with a fresh HttpHandler. callHandler matches the request path to one MakerProxy call, fills the
 * arguments from the request parameters using BaseHttpHandler's getters, and serializes the result
 * with toJson.
 */
package br.com.dorrenex.api.biometria.leitor;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {

	private static final String buildDate = "2021-11-24";
	private static final String VERSAO_API = "1.1.2";

	@Override
	protected String callHandler(String caminho, Map<String, String> parametros) throws Exception {

		// Paths are matched only by suffix, so any prefix before the command name is accepted.
		if (caminho.endsWith("l2sBiometriaLeitorInit")) {
			return toJson(MakerProxy.l2sBiometriaLeitorInit(getString(parametros, "modelo"), getMap(parametros, "parametros")));
		}

		if (caminho.endsWith("l2sBiometriaLeitorCapturar")) {
			return toJson(MakerProxy.l2sBiometriaLeitorCapturar(getObject(parametros, "leitorO"), getInteger(parametros, "objetivo"), getInteger(parametros, "timeout"), null));
		}

		if (caminho.endsWith("l2sBiometriaLeitorFechar")) {
			return toJson(MakerProxy.l2sBiometriaLeitorFechar(getObject(parametros, "leitorO")));
		}
		
		if (caminho.endsWith("l2sBiometriaLeitorWebrunCapturar")) {
			String json = toJson(MakerProxy.l2sBiometriaLeitorWebrunCapturar(getString(parametros, "device"), getLong(parametros, "type"), getInteger(parametros, "timeout")));
			if (DEBUG) {
				System.out.println("l2sBiometriaLeitorWebrunCapturar");
				System.out.println(json);
			}
			return json;
		}
		

		// A path matching none of the four suffixes yields null instead of JSON.
		return null;
	}

	public static boolean init(int porta) throws UnknownHostException, IOException {
		ServerSocket servidor = new ServerSocket(porta, 10, InetAddress.getByName("127.0.0.1"));
		try {
			// The loop has no normal exit; init returns only by exception, after the finally block
			// has closed the server socket.
			while (true) {
				Socket cliente = servidor.accept();
				new CommandHelper(cliente, new HttpHandler()).start();
			}
		} finally {
			servidor.close();
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println("L2MAKER: BIOMETRIA carregado (Versão " + VERSAO_API + " / " + buildDate + ")");
		int porta = 47408;
		if (args.length > 0) {
			// A non-numeric first argument makes Integer.valueOf throw NumberFormatException
			// before any socket is opened.
			porta = Integer.valueOf(args[0]);
		}
		init(porta);
	}
}
