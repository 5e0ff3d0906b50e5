/*
 * Runs a local HTTP service that exposes BiometriaDB add and query by fingerprint. `init` binds a
 * loopback-only socket, loads the SQLite driver and opens one BiometriaDB shared by every
 * connection. It then accepts connections forever, giving each socket to a CommandHelper with a
 * fresh handler. `callHandler` routes by path suffix, reads the template from the "fir" parameter
 * and returns the resulting id as JSON. Sockets are kept by port so `stop` can close one from
 * another thread.
 */
package br.com.dorrenex.api.biometria.pesquisa;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class HttpHandler extends BaseHttpHandler {
	private static final String buildDate = "2021-11-25";
	private static final String VERSAO_API = "1.1.3";

	/**
	 * Synchronized because `stop` runs on a different thread from the accept loop that registered
	 * the socket.
	 */
	private static Map<Integer, ServerSocket> servers = Collections.synchronizedMap(new TreeMap<Integer, ServerSocket>());

	private BiometriaDB db;

	public HttpHandler(BiometriaDB db) {
		this.db = db;
	}

	@Override
	protected String callHandler(String path, Map<String, String> params)
			throws Exception {
		// Matches by suffix, so any path ending in "add" or "query" is routed; other paths yield
		// null.
		if (path.endsWith("add")) {
			String template = getString(params, "fir");
			return toJson(db.add(template));
		} else if (path.endsWith("query")) {
			String template = getString(params, "fir");
			int ret = db.query(template);
			if(DEBUG){
				System.out.println("Query: " + ret);
			}
			return toJson(ret);
		}
		return null;
	}

	public static boolean init(int port, int similaridade) throws UnknownHostException, IOException {
		ServerSocket server = new ServerSocket(port, 10, InetAddress
				.getByName("127.0.0.1"));
		try {
			// Loads the driver before BiometriaDB opens its JDBC connection.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		servers.put(port, server);
		BiometriaDB db = new BiometriaDB("ISO", similaridade);
		System.out.println("BIOSERV: BIOMETRIA-DB (Versão "+VERSAO_API+" / "+buildDate+") iniciado na porta: "+port);
		try {
			// Leaves only by exception, for example when `stop` closes the socket and `accept`
			// throws; `finally` then closes it.
			while (true) {
				Socket conn = server.accept();
				new CommandHelper(conn, new HttpHandler(db)).start();
			}
		} finally {
			server.close();
		}
	}
	
	/**
	 * Returns false when no server is registered for the port.
	 */
	public static boolean stop(int port) {
		ServerSocket serverSocket = servers.get(port);
		if (serverSocket!=null){
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			servers.remove(port, serverSocket);
			return true;
		}
		return false;
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("BIOSERV: BIOMETRIA-DB carregado (Versão "+VERSAO_API+" / "+buildDate+")");
		// No arguments, or more than two, use port 9192 and similarity 95; one argument sets the
		// port; two set port and similarity.
		switch(args.length){
		case 1:
			init(Integer.valueOf(args[0]), 95);
			break;
		case 2:
			init(Integer.valueOf(args[0]), Integer.valueOf(args[1]));
			break;	
		default:
			init(9192, 95);
		}
	}
}
