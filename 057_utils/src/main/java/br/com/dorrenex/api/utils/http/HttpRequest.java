/*
 * Sends one HTTP request through HttpURLConnection and keeps its outcome for later reads. The
 * constructor fixes the URL, method, optional headers and optional body. Setters can add multipart
 * values, a new body or hostname-check handling. execute opens the connection, applies TLS
 * settings and headers, and writes either the multipart parts or the raw payload. It then stores
 * the status, merged response headers, charset and body bytes, which getStatus, getResponse,
 * getStringResponse, isJsonResponse and saveResponse read back. Static helpers build form-encoded
 * bodies and Basic authorization values.
 */
package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public class HttpRequest {
	
	/**
	 * When true, execute prints the request and response through dumpRequest and dumpResponse,
	 * doLog prints, and MultipartUtility gets debug mode.
	 */
	private static final boolean DEBUG = false;
	
    private static final TrustManager[] TRUST_ALL = new TrustManager[]{
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
    };
    
	private final String url;
	private final String verb;
	private final Map<String, String> reqHeaders;
	private byte[] response;
	/**
	 * Case-insensitive, so isStringResponse can look up "content-type" whatever case the server
	 * used; execute clears and refills it once a response code arrives.
	 */
	private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private byte[] payload;
	private int status;
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36 OPR/86.0.4363.59";
	/**
	 * Checked before trustManagers in execute, so when true any trust store loaded by
	 * setTruststore is ignored.
	 */
	private boolean disableSSLhostVerifier;
	private TrustManager[] trustManagers;
	/**
	 * A non-null map makes execute send multipart instead of the payload; passing null to
	 * setMultipart switches back.
	 */
	private Map<String, Object> multipartValues;
	/**
	 * Last exception caught by execute, or null after a call that did not throw.
	 */
	private Exception exception;
	/**
	 * Charset taken from the response Content-Type on each execute, falling back to UTF-8;
	 * getStringResponse decodes with it.
	 */
	private String responseCharset;
	
	public void setDisableSSLHostVerifier(boolean value) {
		this.disableSSLhostVerifier = value;
	}
	
	/**
	 * Plain substring test on the header value: "application/json; charset=utf-8" and "text/plain"
	 * give true, "image/png" gives false.
	 */
	public boolean isStringResponse() {
		if (responseHeaders != null && responseHeaders.get("content-type") != null) {
			String contentType = responseHeaders.get("content-type");
			return contentType.contains("/json") || contentType.contains("html") || contentType.contains("text");
		}
		
		return false;
	}
	
	/**
	 * Decodes the whole body on each call and looks only at the first character, so a body
	 * starting with whitespace before '{' gives false.
	 */
	public boolean isJsonResponse() {
		if (responseHeaders != null && responseHeaders.get("content-type") != null) {
			if(isStringResponse()) {
				String json = getStringResponse();
				return json != null && json.length() > 0 && ('{' == json.charAt(0) || '[' == json.charAt(0));
			}
			return false;
		}
		
		return false;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	public HttpRequest(String url, String verb) {
		this(url, verb, null, null);
	}
	
	public HttpRequest(String url, String verb, Map<String, String> reqHeaders) {
		this(url, verb, reqHeaders, null);
	}
	
	/**
	 * Headers and payload are kept as given, and either may be null; nothing is sent until execute
	 * runs.
	 */
	public HttpRequest(String url, String verb, Map<String, String> reqHeaders, byte[] payload) {
		super();
		this.url = url;
		this.verb = verb;
		this.reqHeaders = reqHeaders;
		this.payload = payload;
	}
	
	/**
	 * Each key and value is URL-encoded as UTF-8, then '+' is turned into "%20", so spaces end up
	 * as %20. A null value becomes empty, and a trailing '&' is always left: {a="x y", b=null}
	 * gives "a=x%20y&b=&", and an empty map gives zero bytes.
	 */
	public static byte[] wwwFormUrlEncoded(Map<Object, Object> params) throws UnsupportedEncodingException {
		StringBuilder toBytes = new StringBuilder();
		for (Map.Entry<Object, Object> param : params.entrySet()) {
			String value = param.getValue() == null ? "" : URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8").replaceAll("\\+", "%20");
			String key = URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8").replaceAll("\\+", "%20");
			toBytes.append(key).append("=").append(value).append("&");
		}
		return toBytes.toString().getBytes("UTF-8");
	}
	
	public boolean execute() {
		return execute(null);
	}
	
	/**
	 * Returns true only when nothing was thrown and the status is 2xx. Any exception is stored and
	 * printed instead of being thrown, and if it happens before a response code arrives, status
	 * stays 0.
	 */
	public boolean execute(SSLSocketFactory factory) {
		
		// Status, body and exception are reset here. responseHeaders is only cleared after
		// getResponseCode, so a call that fails before that keeps the previous call's headers.
		status = 0;
		response = null;
		exception = null;
		
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A factory given here is replaced below when the hostname check is disabled or trust
            // managers are set.
            if (factory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            }
    		if ( this.disableSSLhostVerifier && conn instanceof HttpsURLConnection ) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier(){
                    public boolean verify(String string,SSLSession ssls) {
                        return true;
                    }
                });
                SSLContext context = SSLContext.getInstance("TLS");
                context.init( null, HttpRequest.TRUST_ALL, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
    		} else if ( conn instanceof HttpsURLConnection && trustManagers != null )
    		{
                SSLContext context = SSLContext.getInstance("TLS");
                context.init( null, trustManagers, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
    		}
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setAllowUserInteraction(false);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // setRequestMethod rejects PATCH, so that method goes through the reflective setter.
            if("PATCH".equals(verb)){
                _http_setVerb(conn, verb);
            }else{
                conn.setRequestMethod(verb);
            }
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx status is kept as is and isSuccess reports
            // false.
            conn.setInstanceFollowRedirects(false);
            // 60 s to connect and 300 s to read, both in milliseconds.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(300000);
            conn.setRequestProperty("Connection", "Close");
            
            // Set after the defaults, so caller headers can replace User-Agent or Connection.
            if ( reqHeaders != null ) {
            	for (Map.Entry<String, String> header : reqHeaders.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
            }
            
            // Multipart values take precedence; the payload is not sent when both are set.
            if(isMultipart())
            {
                conn.setDoOutput(true);
            	writeMultipart(conn);
            } else {
	            byte[] data = getPayload();
	            if(data != null){
	                conn.setDoOutput(true);
	                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
	                conn.getOutputStream().write(data);
	                conn.getOutputStream().flush();
	                conn.getOutputStream().close();
	            }
            }
            
    		// dumpResponse calls getResponseCode, so in debug mode the request is actually sent
    		// from inside the dump.
    		if ( DEBUG )
			{
        		dumpRequest( conn );
        		dumpResponse( conn );
      		}

            status = conn.getResponseCode();

            // Repeated header values are joined with ", " (two Set-Cookie values a and b give "a,
            // b"). The null key holding the status line is skipped.
            responseHeaders.clear();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				for (String string : header.getValue()) {
	                if ( header.getKey() != null ) {
	                    String previous = responseHeaders.get( header.getKey() );
	                    responseHeaders.put( header.getKey(), previous == null ? string : previous + ", " + string );
	                }
				}
			}

            responseCharset = getCharset(conn, "UTF-8");
            
            // Non-2xx bodies come from the error stream, which can be null; response then stays
            // null.
            if( status >= 200 && status <= 299   ){
            	
            	readResponse( conn.getInputStream() );
            	conn.getInputStream().close();
            }else{
            	
            	InputStream errorStream = conn.getErrorStream();
            	if ( errorStream != null ) {
            		readResponse( errorStream );
            		errorStream.close();
            	}
            }
            
		}catch (Exception e) {
			this.exception = e;
			e.printStackTrace();
		}
		
		return exception == null && isSuccess();
	}
	
	/**
	 * Takes everything after "charset=" and trims it: "text/html; charset=ISO-8859-1" gives
	 * "ISO-8859-1". Trailing parameters or quotes leave an illegal or unsupported name, and the
	 * catch or the isSupported check then returns the default.
	 */
	private static String getCharset(HttpURLConnection conn, String defaultCharset) {
		
		try {
			String contentType = conn.getHeaderField("Content-Type");
			if ( StrUtils.isNullOrEmpty(contentType) || !contentType.contains("charset="))
				return defaultCharset;

			int index = contentType.indexOf("charset=");
			String charset = contentType.substring(index + 8).trim();
			if ( !Charset.isSupported(charset) )
				return defaultCharset;
			
			return charset;
		} catch (Exception e) {
			return defaultCharset;
		}
		
	}
	
	public Exception getException() {
		return exception;
	}
	
	/**
	 * Parts are written in the map's iteration order. finish is called only after all parts are
	 * added.
	 */
	private void writeMultipart(HttpURLConnection conn) throws IOException
	{
		MultipartUtility writer = new MultipartUtility( conn, "UTF-8" );
		writer.setDebug( DEBUG );
		
		for (Map.Entry<String, Object> multipart : multipartValues.entrySet()) {
			// Entries with a null key or value are dropped, not sent as empty fields.
			if ( multipart == null || multipart.getKey() == null || multipart.getValue() == null )
				continue;
			
			// File, InputStream and byte[] values become file parts; every other value becomes a
			// text field through String.valueOf.
			if ( multipart.getValue() instanceof File )
			{
				writer.addFilePart( multipart.getKey(), (File) multipart.getValue(), null );
			} else if ( multipart.getValue() instanceof InputStream )
			{
				writer.addFilePart( multipart.getKey(), (InputStream) multipart.getValue(), null );
			} else if ( multipart.getValue() instanceof byte[] )
			{
				writer.addFilePart( multipart.getKey(), (byte[]) multipart.getValue(), null );
			}
			else
			{
				writer.addFormField( multipart.getKey(), String.valueOf( multipart.getValue() ) );
			}
		}
		
      	writer.finish();
	}
	
  	private boolean isMultipart() {
  		return multipartValues != null;
	}
  	
	public boolean isSuccess(){
		return status >= 200 && status <= 299;
	}
	
	private byte[] getPayload(){
		return payload;
	}
	
	/**
	 * Reads 4096-byte chunks until read returns 0 or -1 and replaces any earlier response with the
	 * collected bytes.
	 */
	private void readResponse(InputStream input) throws IOException {
		ByteArrayOutputStream output =  new ByteArrayOutputStream();
		int result = 0;
		do{
			byte[] buffer = new byte[4096];
			result = input.read( buffer );
			if(result > 0){
				output.write(buffer, 0, result);
			}
		}while(result > 0);
		
		response = output.toByteArray();
		output.close();
	}
	
	/**
	 * Returns null when there is no body. On an unsupported charset it prints the error and
	 * decodes with the platform default charset.
	 */
	public String getStringResponse() {
		try {
			return response == null ? null : new String(response, responseCharset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return new String(response);
	}
	
	public byte[] getResponse()
	{
		return response;
	}
	
	public Map<String, String> getResponseHeaders() {
		
		return responseHeaders;
	}
	
	/**
	 * Writes the whole stored body and closes the stream in finally, even if the write fails.
	 */
	public void saveResponse(File file) throws IOException {
		@SuppressWarnings("resource")
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(response);
		} finally {
			fos.close();
		}
	}

	private void doLog(String string) {
		if(DEBUG)
			System.out.println(string);
	}
	
	private static void dumpResponse( HttpURLConnection conn ) throws IOException {
		System.out.println( "RESPONSE URL: " + conn.getURL().toExternalForm() );
		System.out.println( "RESPONSE CODE: " + conn.getResponseCode() );
		System.out.println( "RESPONSE HEADERS:" );
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			for (String string : header.getValue()) {
				System.out.println( "'" + header.getKey() + "': '" + string + "';" );
			}
		}
	}
	
	private static void dumpRequest( HttpURLConnection conn ) throws IOException {
		System.out.println( "TARGET URL: " + conn.getURL().toExternalForm() );
		System.out.println( "REQUEST METHOD: " + conn.getRequestMethod() );
		System.out.println( "REQUEST HEADERS:" );
		for (Map.Entry<String, List<String>> header : conn.getRequestProperties().entrySet()) {
			for (String string : header.getValue()) {
				System.out.println( "'" + header.getKey() + "': '" + string + "';" );
			}
		}
	}
	
	/**
	 * Joins username and password with ':', encodes them as UTF-8 and then with Base64, and adds
	 * "Basic ". A null argument becomes the text "null" through concatenation.
	 */
	public static String basicAuthorization(String username, String password) {
		try {
			String authorizationString = username + ":" + password;
			String encodedAuthorization = Base64.encode( authorizationString.getBytes( "UTF-8" ) );
			return "Basic " + encodedAuthorization;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private void setTruststore(String path, String password) throws Exception {
		if(path == null){
			trustManagers = TRUST_ALL;
		}else{
			URL url = null;
		    if(path.indexOf("://") == -1){
		        url = new URL("file:///" + path);
		    }else{
		        url = new URL(path);
		    }
			InputStream file = url.openStream();
			KeyStore store = KeyStore.getInstance("JKS");
			// A null password loads the JKS store without giving a password.
			store.load(file, password == null ? null : password.toCharArray());
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(store);
			trustManagers = trustFactory.getTrustManagers();
		}
	}
	/**
	 * A raw Map is accepted, so key and value types are not checked here; writeMultipart decides
	 * how each value is sent.
	 */
	public void setMultipart(Map values) {
		this.multipartValues = values;
	}
	// HttpURLConnection rejects methods such as PATCH, so the method field is set through reflection
	private void _http_setVerb(HttpURLConnection conn, String verb) throws NoSuchFieldException, IllegalAccessException {
        // Tries the normal setter first; reflection is used only if it throws ProtocolException.
        boolean needToFix = false;
        try {
            conn.setRequestMethod(verb);
        } catch (ProtocolException  exc) {
            needToFix = true;
        }
        if (!needToFix)
            return;

        Object targetObject = conn;
        // The HTTPS implementation wraps another connection, so the method has to be set on that
        // wrapped delegate rather than on the wrapper.
        if (conn instanceof HttpsURLConnectionImpl) {
            Field delegate = HttpsURLConnectionImpl.class.getDeclaredField("delegate");
            delegate.setAccessible(true);
            targetObject = delegate.get(conn);
        }

        // Writes the method field declared in HttpURLConnection directly, which skips the check
        // that rejected the verb.
        Field methodField = HttpURLConnection.class.getDeclaredField("method");
        methodField.setAccessible (true);
        methodField.set(targetObject, verb);
    }
}
