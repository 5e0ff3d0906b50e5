/*
 * HTTP entry point for the scale agent. main opens a server socket and gives each accepted
 * connection to a CommandHelper paired with a new instance of this handler. callHandler maps the
 * method name to a MakerProxy call and returns the result as JSON. Any exception becomes a JSON
 * map with _ERROR and _ERROR_DESCRIPTION, and an unmatched method name returns null.
 */
package br.com.dorrenex.api.balanca;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

public class HttpHandler extends BaseHttpHandler {

	//#KEEPPUBLIC
	public final static Integer PORTA_PADRAO = 47519;

	/**
	 * Matching uses endsWith, so any prefix before the method name is accepted. For reading and
	 * disconnecting, the scale object is looked up with getObject under the key balancaO.
	 */
	protected String callHandler( String methodName, Map<String,String> args ) throws Exception {
		try {
			if ( methodName.endsWith( "l2sBalancaConectar" ) ) {
				return toJson( MakerProxy.l2sBalancaConectar( getString(args, "id" ), getString(args, "protocolo" ),
						getString(args, "portaCOM"), getInteger(args, "baudRate"), getInteger(args, "dataBits"), getInteger(args, "stopBits"), getInteger(args, "parity") ) );
			}
			if ( methodName.endsWith( "l2sBalancaLerDados" ) ) {
				return toJson( MakerProxy.l2sBalancaLerDados( getObject(args, "balancaO" ), getInteger(args, "timeoutMS") ) );
			}
			if ( methodName.endsWith( "l2sBalancaDesconectar" ) ) {
				return toJson( MakerProxy.l2sBalancaDesconectar( getObject(args, "balancaO" ) ) );
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
			Map<String,Object> eMap = new TreeMap<String,Object>();
			eMap.put("_ERROR", true );
			eMap.put("_ERROR_DESCRIPTION", ex.getMessage() );
			return toJson(eMap);
		}
		return null;
	}

	public static boolean init( int port ) throws UnknownHostException, IOException {
		
		// The second argument lets at most 10 connections wait for accept.
		ServerSocket serverSocket = new ServerSocket( port, 10 );
		System.out.println( "BALANÇA-Server Waiting for client on port: " + port );
		
		// The loop never ends; each accepted socket gets its own HttpHandler instance.
		while( true ) {
			Socket serverConnectorSocket = serverSocket.accept();
			new CommandHelper( serverConnectorSocket, new HttpHandler() ).start();
		}
		
	}

	public static void main(String[] args) throws Exception {
		System.out.println( "ACME: BALANÇA agente carregado (Versão " + MakerProxy.VERSION_NUMBER + " / " + MakerProxy.BUILD_DATE + ")" );
		// The first command-line argument, if present, replaces the default port 47519; a
		// non-numeric value throws NumberFormatException.
		init( args.length > 0 ? Integer.valueOf( args[ 0 ] ) : PORTA_PADRAO );
	}

}
