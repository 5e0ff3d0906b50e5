/*
 * Serves one client connection on its own thread. run reads the request line and headers, then a
 * body of Content-Length bytes. It decodes form-style parameters from the query string for GET or
 * from the body for POST, and passes the path and parameters to the CommandHandler. sendResponse
 * writes the handler's HttpResponse with CORS headers on every reply and closes the output stream,
 * so a connection carries at most one response; the finally block then closes the socket. A
 * response flagged quitAfter ends the JVM after it has been sent.
 */
package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.v3.MakerProxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class CommandHelper extends Thread
{
    public static boolean DEBUG = false;
    Socket connectedClient = null;
    BufferedReader inFromClient = null;
    DataOutputStream outToClient = null;
    private CommandHandler handler = null;

    public CommandHelper(Socket client, CommandHandler commandHandler) {
        connectedClient = client;
        handler = commandHandler;
    }

    public void run() {
        try {
            log("PROCESSANDO...");

            // Both streams must exist before any sendResponse, since it writes through
            // outToClient.
            inFromClient = new BufferedReader(new InputStreamReader(connectedClient.getInputStream(), "UTF-8"));
            outToClient = new DataOutputStream(connectedClient.getOutputStream());
            String requestString = inFromClient.readLine();

            log("REQUEST: " + requestString);
            // A connection closed before sending anything gets no reply. A request line with fewer
            // than two tokens makes nextToken throw; the outer catch only logs that, so again no
            // reply is sent.
            if(requestString == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(requestString);
            String method = st.nextToken();
            String requestedFile = st.nextToken();
            // Case-insensitive keys make "content-length" and "Content-Length" find the same
            // entry. A repeated header keeps its last value, and lines with no colon, or with the
            // colon first, are ignored.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            while(true)
            {
                log("REQUEST DATA: " + requestString);
                requestString = inFromClient.readLine();
                // The blank line ends the headers, and any body follows on the same reader.
                if(requestString == null || requestString.equals("")) break;
                int posicao = requestString.indexOf(":");
                if(posicao > 0) {
                    headers.put(requestString.substring(0, posicao).trim(), requestString.substring(posicao + 1).trim());
                }
            }
            log("HEADERS PROCESSADAS.");
            String getParamsString = "";
            if(headers.containsKey("Content-Length")) {
                // Content-Length counts bytes while the reader yields chars, so each chunk's UTF-8
                // size is subtracted: "a=é" is 3 chars but 4 bytes, so a length of 4 is met after
                // 3 chars. A body that ends early stops the loop at -1. A non-numeric length
                // throws and ends the connection without a reply.
                int contentLength = Integer.parseInt(headers.get("Content-Length"));
                log("Content-Length: " + contentLength);
                char[] readBytes = new char[4096];
                StringBuffer postData = new StringBuffer();
                while(contentLength > 0) {
                    int newReadBytes = inFromClient.read(readBytes, 0, Math.min(readBytes.length, contentLength));
                    if(newReadBytes < 0) break;
                    postData.append(readBytes, 0, newReadBytes);
                    contentLength -= utf8Length(readBytes, newReadBytes);
                }
                getParamsString = postData.toString();
            }
            // When present, the X-Referer value is handed to MakerProxy before the command runs.
            if(headers.containsKey("X-Referer")) {
                String referer = headers.get("X-Referer");
                log("X-Referer = " + referer);
                MakerProxy.setReferer(referer);
            } else {
                log("X-Referer NAO encontrada: " + headers);
            }

            String charset = getCharset(headers);
            if(method.equals("GET")) {
                log("GET...");
                // The root path answers with a fixed greeting and never reaches the handler.
                if(requestedFile.equals("/")) {
                    sendResponse(200, "Hello from L2MAKER!", false);
                    return;
                }
                try {
                    URI uri = new URI(requestedFile);
                    // Only the path goes to the handler as the command, and the query string is
                    // used only for parameters. A malformed request target throws
                    // URISyntaxException, which is answered as a 500 with the message or, when
                    // that is null, the exception's class name.
                    HttpResponse response = handler.handler(uri.getPath(), decodeParams(uri.getRawQuery(), charset));
                    sendResponse(response.getCode(), response.getContent(), false);
                    // The response is written and the stream closed before the exit, so the client
                    // still receives it.
                    if(response.getQuitAfter()) {
                        System.exit(0);
                    }
                } catch(Exception e) {
                    sendResponse(500, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), false);
                }
            } else if(method.equals("OPTIONS")) {
                log("OPTIONS...");
                sendResponse(200, "----", false);
            } else if(method.equals("HEAD")) {
                log("HEAD...");
                sendResponse(200, "----", false);
            } else if(method.equals("POST")) {
                log("POST...");
                String contentType = (String) headers.get("Content-Type");
                // The Content-Type is compared as a whole string. A value carrying parameters,
                // such as a boundary or charset, matches neither literal and takes the last
                // branch, which decodes the body just as the urlencoded branch does.
                if("multipart/form-data".equalsIgnoreCase(contentType)) {
                    // multipart nao suportado
                    sendResponse(404, "<b>multipart/form-data nao suportado</b>", false);
                } else if("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
                    try {
                        URI uri = new URI(requestedFile);
                        HttpResponse response = handler.handler(uri.getPath(), decodeParams(getParamsString, charset));
                        sendResponse(response.getCode(), response.getContent(), false);
                        if(response.getQuitAfter()) {
                            System.exit(0);
                        }
                    } catch(Exception e) {
                        sendResponse(500, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), false);
                    }
                } else {
                    try {
                        URI uri = new URI(requestedFile);
                        HttpResponse response = handler.handler(uri.getPath(), decodeParams(getParamsString, charset));
                        sendResponse(response.getCode(), response.getContent(), false);
                        if(response.getQuitAfter()) {
                            System.exit(0);
                        }
                    } catch(Exception e) {
                        sendResponse(500, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), false);
                    }
                }
            } else {
                // Unknown method
                sendResponse(404, "<b>Comando desconhecido</b>", false);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                connectedClient.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getCharset(Map<String, String> headers) {
        return "utf-8";
    }

    private void log(String msg) {
        if(DEBUG) {
            System.out.println("CommandHelper: " + msg);
        }
    }

    /**
     * Counts the UTF-8 bytes taken by the first count chars: 1 below 0x80, 2 below 0x800, and 3
     * otherwise. Each surrogate counts 2, so a surrogate pair totals the 4 bytes of a
     * supplementary character.
     */
    private static int utf8Length(char[] chars, int count) {
        int length = 0;
        for(int i = 0; i < count; i++) {
            char c = chars[i];
            if(c < 0x80) length += 1;
            else if(c < 0x800 || Character.isSurrogate(c)) length += 2;
            else length += 3;
        }
        return length;
    }
    /**
     * Splits on "&" and then at the first "=", so "a=1&b=x%3Dy" gives a="1" and b="x=y". Pairs
     * with no "=" or an empty name are dropped, names are not URL-decoded, a repeated name keeps
     * its last value, and the result is sorted by key.
     */
    private Map<String, String> decodeParams(String queryString, String charsetName) {
        Charset forced = null;
        // When the named charset is not the JVM default, each decoded value that the default
        // charset can encode is round-tripped through its bytes in that charset.
        if(!Charset.forName(charsetName).equals(Charset.defaultCharset())) {
            forced = Charset.defaultCharset();
        }
        log("decodeParams: " + queryString);
        Map<String, String> decodedParams = new TreeMap<String, String>();
        if(queryString != null) {
            String[] args = queryString.split("&");
            for(String arg : args) {
                int posicao = arg.indexOf("=");
                if(posicao <= 0) continue;
                String key = arg.substring(0, posicao);
                try {
                    // URLDecoder also turns "+" into a space. A malformed escape throws
                    // IllegalArgumentException, which is not caught here; the caller's catch turns
                    // it into a 500.
                    String value = URLDecoder.decode(arg.substring(posicao+1), charsetName);
                    if(forced != null && forced.newEncoder().canEncode(value)) {
                        value = new String(value.getBytes(forced));
                    }
                    decodedParams.put(key, value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return decodedParams;
    }

    static final String __DATE__ = "2021-11-24";
    static final String HTTP_VERSION = "HTTP/1.1 ";
    static final String OK = "OK", NOT_FOUND = "Not Found", INTERNAL_ERROR = "Internal Server Error", UNKNOWN = "Unknown";
    static final String HEADER_SERVER = "Server: L2MAKER - HTTPServer (" + __DATE__ + ")\r\n";
    static final String HEADER_NONE = "Content-Type: \r\n";
    static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers: X-Referer, Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\r\n";
    static final String ACCESS_CONTROL_ALLOW_ORIGIN  = "Access-Control-Allow-Origin: "      + "*"      + "\r\n";
    static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods: "     + "*"      + "\r\n";
    static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers: "   + "*"      + "\r\n";
    static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials: " + "true" + "\r\n";
    static final String ACCESS_CONTROL_REQUEST_PRIVATE_NETWORK = "Access-Control-Request-Private-Network: " + "true" + "\r\n";
    static final String ACCESS_CONTROL_ALLOW_PRIVATE_NETWORK   = "Access-Control-Allow-Private-Network: "   + "true" + "\r\n";


    static final String HEADER_CLOSE = "Connection: close\r\n";
    static final String HEADER_JSON = "Content-Type: application/json\r\n";
    static final String CRLF = "\r\n";


    /**
     * Send the HTTP response to the connected client.
     */
    public void sendResponse(int statusCode, String returnedData, boolean parmIsFileName) throws Exception {
        String fileName = null;
        String contentLengthLine = null;
        String fileContentsLine = null; // NAO IMPLEMENTADO
        String contentTypeLine = HEADER_JSON;
        FileInputStream fis = null;

        String statusLine = HTTP_VERSION;
        // The reason phrase depends only on the first digit, so 403 goes out as "HTTP/1.1 403 Not
        // Found" and 302 as "302 Unknown".
        switch(statusCode / 100)
        {
            case 2: statusLine += statusCode + " " + OK; break;
            case 4: statusLine += statusCode + " " + NOT_FOUND; break;
            case 5: statusLine += statusCode + " " + INTERNAL_ERROR; break;
            default: statusLine += statusCode + " " + UNKNOWN; break;
        }
        statusLine += CRLF;

        byte[] responseBody = null;
        // In file mode the length comes from available() on the newly opened stream. Any name not
        // ending in .htm or .html gets an empty Content-Type.
        if (parmIsFileName)
        {
            fileName = returnedData;
            fis = new FileInputStream(fileName);

            int fileLength = fis.available();
            contentLengthLine = "Content-Length: " + Integer.toString(fileLength) + CRLF;
            if (!fileName.endsWith(".htm") && !fileName.endsWith(".html"))
            {
                contentTypeLine = HEADER_NONE;
            }
        }
        else
        {
            // Content-Length is the UTF-8 byte count, not the char count: "ação" is 4 chars but 6
            // bytes.
            responseBody = returnedData.getBytes("UTF-8");
            contentLengthLine = "Content-Length: " + responseBody.length + CRLF;
        }


        // writeBytes keeps only the low byte of each char, which suffices for these ASCII header
        // lines. The body is sent separately as the UTF-8 bytes computed above.
        outToClient.writeBytes(statusLine);
        outToClient.writeBytes(HEADER_SERVER);
        outToClient.writeBytes(ACCESS_CONTROL_ALLOW_HEADERS);
        outToClient.writeBytes(ACCESS_CONTROL_ALLOW_ORIGIN);
        outToClient.writeBytes(ACCESS_CONTROL_ALLOW_METHODS);
        outToClient.writeBytes(ACCESS_CONTROL_EXPOSE_HEADERS);
        outToClient.writeBytes(ACCESS_CONTROL_ALLOW_CREDENTIALS);
        outToClient.writeBytes(ACCESS_CONTROL_REQUEST_PRIVATE_NETWORK);
        outToClient.writeBytes(ACCESS_CONTROL_ALLOW_PRIVATE_NETWORK);
        outToClient.writeBytes(contentTypeLine);
        outToClient.writeBytes(contentLengthLine);

        outToClient.writeBytes(HEADER_CLOSE);
        outToClient.writeBytes(CRLF);
        if (parmIsFileName)
        {
            sendFile(fis, outToClient);
        }
        else
        {
            outToClient.write(responseBody);
        }

        // Closing the stream also closes the socket, which ends the response; each connection
        // therefore gets a single reply.
        outToClient.close();
    }

    /**
     * Copy the contents of the given file stream to the given output stream
     * and close the file stream.
     */
    public void sendFile(FileInputStream fis, DataOutputStream out) throws Exception {

        // The caller has already written the headers. fis is closed here, but out is left for
        // sendResponse to close.
        int numOfBytes = 1024;
        byte[] buffer;

        buffer = new byte[numOfBytes];
        while (true)
        {
            int bytesRead = fis.read(buffer);
            if (bytesRead == -1)
                break;
            out.write(buffer, 0, bytesRead);
        }

        fis.close();
    }

}
