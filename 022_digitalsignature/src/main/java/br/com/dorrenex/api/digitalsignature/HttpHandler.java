/*
 * Runs a local TCP command server for digital signature operations. main picks the port, and init
 * binds a socket on the loopback address and gives each accepted connection to a CommandHelper
 * with a new HttpHandler. callHandler maps a command name to the matching MakerProxy call. It
 * reads that call's parameters by key from the request map and returns the result as text.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {
    public static final Integer PORTA_PADRAO = 47557;

    /**
     * Commands are matched by suffix, so any text before the command name is accepted. The
     * certificate-opening, PDF and batch results are converted with toJson, and the other results
     * are returned as given.
     */
    protected String callHandler(String commandName, Map<String,String> pars) throws Exception {
        if (commandName.endsWith("l2sSIGNATUREopenCert")) {
            return toJson(MakerProxy.l2sSIGNATUREopenCert(getString(pars,"certTipo"),getString(pars,"certConfPath")
                    ,getString(pars,"certPass"),getString(pars,"tsaUrl"),true));
        }
        if (commandName.endsWith("l2sSIGNATUREsignPDF")) {
            return toJson(MakerProxy.l2sSIGNATUREsignPDF(getMap(pars,"certO"),getString(pars,"srcPdf"),
                    getString(pars,"dstPdf"),getString(pars,"callbackFlow"),getMap(pars,"parametros"),getString(pars,"serverUrl")));
        }
        if (commandName.endsWith("l2sSIGNATUREsignPDFsBatch")) {
            return toJson(MakerProxy.l2sSIGNATUREsignPDFsBatch(getMap(pars,"certO"),getMap(pars, "srdDstFiles"),
                    getString(pars,"callbackFlow"),getMap(pars,"parametros"),getString(pars,"serverUrl")));
        }
        if (commandName.endsWith("l2sSIGNATUREsignText")) {
            return MakerProxy.l2sSIGNATUREsignText(getMap(pars,"certO"),getString(pars,"srcText"));
        }
        if (commandName.endsWith("l2sSIGNATUREsignFileCadesVersao")) {
            return MakerProxy.l2sSIGNATUREsignFileCadesVersao(getMap(pars,"certO"),getString(pars,"srcFile"),
                    getString(pars,"versao"),getString(pars,"dstFile"),getString(pars,"callbackFlow"),getMap(pars,"parametros"),getString(pars,"serverUrl"));
        }
        if (commandName.endsWith("l2sSIGNATUREsignFileCADES")) {
            return MakerProxy.l2sSIGNATUREsignFileCADES(getMap(pars,"certO"),getString(pars,"srcFile"),getString(pars,"dstFile")
                    ,getString(pars,"callbackFlow"),getMap(pars,"parametros"),getString(pars,"serverUrl"));
        }
        if (commandName.endsWith("l2sSINGATUREsignXML")) {
            return MakerProxy.l2sSINGATUREsignXML(getMap(pars,"certO"),getString(pars,"srcXML"),getString(pars,"tagName"));
        }
        // Command names that match no suffix yield null.
        return null;
    }

    public static boolean init(int port) throws UnknownHostException, IOException {
        // Binding to the loopback address limits connections to the same machine. The backlog of
        // 10 caps the number of pending connections.
        final ServerSocket serverSocket = new ServerSocket(port,10,InetAddress.getLoopbackAddress());
        System.out.println("TCP-Server Waiting for client on port: " + port);
        // The loop never ends, so init leaves only through an exception, such as a failure in
        // accept.
        while(true) {
            Socket server = serverSocket.accept();
            new CommandHelper(server, new HttpHandler()).start();
        }
    }

    public static void main(String[] args) throws Exception {
        DEBUG = true;
        System.out.println("XPTO: Assinatura Digital carregado (Versão 1.7.0 / 2023-09-28)");
        // The port comes from the first argument, for example "48000", and otherwise defaults to
        // 47557. A non-numeric argument throws NumberFormatException before the socket opens.
        init((args.length > 0)? Integer.valueOf(args[0]) : PORTA_PADRAO);
    }

    public String getVersionDetails() {
        return "ASSINATURA-DIGITAL / 1.7.0";
    }
}
