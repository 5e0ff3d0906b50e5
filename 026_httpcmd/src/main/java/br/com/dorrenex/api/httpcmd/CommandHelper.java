/*
 * Serves one HTTP connection on its own thread. run() reads the request line, then the headers
 * into a case-insensitive map, then a body of Content-Length characters. It passes any referrer
 * header to MakerProxy and dispatches on the method: GET decodes the query string and POST decodes
 * the body. Both hand the path and parameters to the CommandHandler, and sendResponse() writes a
 * fixed set of CORS headers and the body. run() must have opened outToClient before sendResponse()
 * is called, and the socket is closed in every case.
 */
package br.com.dorrenex.api.httpcmd;

import br.com.dorrenex.api.utils.v3.MakerProxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class CommandHelper extends Thread {
	/**
	 * Turns on the console output in log().
	 */
	public static boolean	DEBUG			= false;

	private CommandHandler handler;

	/**
	 * Filled in by run(); sendResponse() depends on outToClient being set.
	 */
	Socket	connectedClient	= null;
	BufferedReader inFromClient = null;
	DataOutputStream outToClient = null;

	public CommandHelper(Socket client, CommandHandler handler) {
		this.connectedClient = client;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			log("PROCESSANDO...");

			inFromClient = new BufferedReader(new InputStreamReader(connectedClient.getInputStream()));
			outToClient = new DataOutputStream(connectedClient.getOutputStream());

			String requestString = inFromClient.readLine();

			log("REQUEST: " + requestString);

			if (requestString == null) {
				return; // O request veio vazio ou inválido
			}

			StringTokenizer st = new StringTokenizer(requestString);
			// A blank request line has no tokens and throws here; the outer catch then closes the
			// socket without a response.
			String method = st.nextToken();
			String request = st.nextToken();
			String headerLine = requestString;
			// Case-insensitive keys, so a "content-length" header still matches the lookups below.
			Map<String, String> headerParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

			while (true) {
				log("REQUEST DATA: " + headerLine);

				headerLine = inFromClient.readLine();
				// An empty line ends the headers; null means the client closed the stream early.
				if(headerLine == null || headerLine.equals("")) {
					break;
				}

				int pos = headerLine.indexOf(":");
				// pos > 0 skips lines with no colon or with nothing before it.
				if (pos > 0) {
					String key = headerLine.substring(0, pos).trim();
					String val = headerLine.substring(pos + 1).trim();

					headerParams.put(key, val);
				}
			}

			log("HEADERS PROCESSADAS.");

			
			String inParams = "";
			if (headerParams.containsKey("Content-Length")) {
				// A non-numeric value throws and ends the request without a response.
				int length = Integer.parseInt(headerParams.get("Content-Length"));
				
				log("Content-Length: " + length);

				char[] buffer = new char[4096];
				StringBuffer body = new StringBuffer();
				int r;

				while (length > 0) {
					r = inFromClient.read(buffer, 0, Math.min(buffer.length, length));
					if (r < 0) {
						break;
					}
					body.append(buffer, 0, r);
					// Chars are counted down as their byte length in the default charset, e.g.
					// with UTF-8 "é" uses 2 of the budget; EOF also stops the loop.
					length -= new String(buffer, 0, r).getBytes().length;
				}

				inParams = body.toString();
			}

			// X-Referrer takes precedence; when both are sent only it is passed on.
			if (headerParams.containsKey("X-Referrer")) {
				String referrer = headerParams.get("X-Referrer");
				log("X-Referrer = " + referrer);

				MakerProxy.setReferrer(referrer);

			} else if (headerParams.containsKey("X-Referer")) {
				String referrer = headerParams.get("X-Referer");
				log("X-Referer = " + referrer);

				MakerProxy.setReferer(referrer);

			} else {
				log("X-Referer NAO encontrada: " + headerParams);
			}

			String encode = getCharset(headerParams);
			String path;
			String inputParam;
			Map<String, String> params;

			if (method.equals("GET")) {
				log("GET...");

				// The root path answers directly and never reaches the handler.
				if (request.equals("/")) {
					sendResponse(HttpURLConnection.HTTP_OK, "Hello from L2MAKER!", false);

				} else {
					try {
						URI uri = new URI(request);
						path = uri.getPath();
						// Raw query, so decodeParams does the only percent-decoding.
						inputParam = uri.getRawQuery();

						params = decodeParams(inputParam, encode);
						HttpResponse response = handler.handler(path, params);

						sendResponse(response.getCode(), response.getContent(), false);
						// sendResponse has already flushed and closed the stream, so the client
						// gets the reply before the process exits.
						if (response.getQuitAfter()) {							
							System.exit(0);
						}

					} catch (Exception e) {
						// Falls back to the exception class name when there is no message.
						sendResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), false);
					}
				}

			} else if (method.equals("OPTIONS")) {
				log("OPTIONS...");
				sendResponse(HttpURLConnection.HTTP_OK, "----", false);

			} else if (method.equals("HEAD")) {
				log("HEAD...");
				sendResponse(HttpURLConnection.HTTP_OK, "----", false);				

			} else if (method.equals("POST")) {
				log("POST...");

				String contentType = headerParams.get("Content-Type");

				// Exact match only: a value carrying a boundary parameter does not match and goes
				// to the final else branch.
				if ("multipart/form-data".equalsIgnoreCase(contentType)) {
					// multipart uploads are not handled
					sendResponse(HttpURLConnection.HTTP_NOT_FOUND, "<b>multipart/form-data nao suportado</b>", false);

				} else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
					try {
						URI uri = new URI(request);
						path = uri.getPath();
						params = decodeParams(inParams, encode);
						
						HttpResponse response = handler.handler(path, params);

						sendResponse(response.getCode(), response.getContent(), false);
						if (response.getQuitAfter()) {
							System.exit(0);
						}

					} catch (Exception e) {
						sendResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), false);
					}

				} else {
					// Any other or missing content type is treated like a form-encoded body.
					try {
						URI uri = new URI(request);
						path = uri.getPath();
						params = decodeParams(inParams, encode);
						
						HttpResponse response = handler.handler(path, params);

						sendResponse(response.getCode(), response.getContent(), false);
						if (response.getQuitAfter()) {
							System.exit(0);
						}

					} catch (Exception e) {
						sendResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), false);
					}
				}

			} else {
				// Unsupported methods such as PUT or DELETE answer 404.
				sendResponse(HttpURLConnection.HTTP_NOT_FOUND, "<b>Comando desconhecido</b>", false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				connectedClient.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getCharset(Map<String, String> params) {
		return "utf-8";
	}

	private void log(String str) {
		if (DEBUG) {
			System.out.println("CommandHelper: " + str);
		}
	}

	private Map<String, String> decodeParams(String param, String inEncode) {

		Charset encode = null;
		// encode is set only when the platform default charset differs from the request charset.
		if (!Charset.forName(inEncode).equals(Charset.defaultCharset())) {
			encode = Charset.defaultCharset();
		}

		log("decodeParams: " + param);
		
		Map<String, String> params = new TreeMap<String, String>();
		if (param != null)
		{
			// With a null input the map stays empty. A repeated key keeps its last value, and keys
			// are not URL-decoded.
			String[] splstr = param.split("&");
			
			for (String x : splstr) {
				int pos = x.indexOf("=");
				// Skips parts with no '=' or with an empty key, e.g. "=x" or "flag".
				if (pos < 1) {
					continue;
				}
				String key = x.substring(0, pos);
				String val;

				try {
					val = URLDecoder.decode(x.substring(pos + 1), inEncode);
					if (encode != null && encode.newEncoder().canEncode(val)) {
						val = new String(val.getBytes(encode));
					}
					params.put(key, val);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return params;
	}

	public void sendResponse(int statusCode, String responseString, boolean isFile) throws Exception {
		String header = "Server: L2MAKER - HTTPServer (2024-10-29 / " + handler.getVersionDetails() + ")\r\n";
		String contentLengthHeader = null;
		String contentTypeHeader = "Content-Type: application/json\r\n";

		byte[] buf = null;

		FileInputStream fis = null;
		
		String statusLine = "HTTP/1.1 ";
		// Reason phrase depends only on the hundreds digit: 400 and 403 both go out as "Not
		// Found", and 3xx codes as "Unknown".
		switch(statusCode / 100) {
			case 2:
				statusLine += statusCode + " OK";
				break;

			case 4:
				statusLine += statusCode + " Not Found";
				break;
		
			case 5:
				statusLine += statusCode + " Internal Server Error";
				break;

			default:
				statusLine += statusCode + " Unknown";
				break;
		}
		statusLine += "\r\n";

		if (isFile) {
			String fileName = responseString;

			fis = new FileInputStream(fileName);
			contentLengthHeader = "Content-Length: " + Integer.toString(fis.available()) + "\r\n";

			if (!fileName.endsWith(".htm") && !fileName.endsWith(".html")) {
				contentTypeHeader = "Content-Type: \r\n";
			}
		} else {
			// Content-Length counts UTF-8 bytes, not chars, e.g. "PONG" is 4 and "ação" is 6.
			buf = responseString.getBytes("UTF-8");
			contentLengthHeader = "Content-Length: " + buf.length + "\r\n";
		}

		outToClient.writeBytes(statusLine);
		outToClient.writeBytes(header);
		outToClient.writeBytes(
			"Access-Control-Allow-Headers: X-Referrer, X-Referer, Access-Control-Allow-Headers, Origin,Accept,"
			+ " X-Requested-With, Content-Type, Access-Control-Request-Method, Access-Control-Request-Headers\r\n");

		outToClient.writeBytes("Access-Control-Allow-Origin: *\r\n");
		outToClient.writeBytes("Access-Control-Allow-Methods: *\r\n");
		outToClient.writeBytes("Access-Control-Expose-Headers: *\r\n");
		outToClient.writeBytes("Access-Control-Allow-Credentials: true\r\n");
		outToClient.writeBytes("Access-Control-Request-Private-Network: true\r\n");
		outToClient.writeBytes("Access-Control-Allow-Private-Network: true\r\n");

		outToClient.writeBytes(contentTypeHeader + contentLengthHeader);

		// Each connection carries one exchange; closing the stream below ends it.
		outToClient.writeBytes("Connection: close\r\n");
		outToClient.writeBytes("\r\n");

		if (isFile) {
			sendFile(fis, outToClient);
		} else {
			outToClient.write(buf);
		}
		outToClient.close();
	}

	/**
	 * Copies the file in 1 KB chunks until EOF, then closes the file stream.
	 */
	public void sendFile(FileInputStream fis, DataOutputStream out) throws Exception {
		byte[] buffer = new byte[1024];
		int count;
		while ((count = fis.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		fis.close();
	}

}
