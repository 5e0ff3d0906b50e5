/*
 * Wraps a single HTTP exchange made with HttpURLConnection. The constructor fixes the URL, the
 * method, optional request headers and an optional body. execute() sends them and stores the
 * status, the response headers and the body bytes in the instance, and the getters read those
 * fields afterwards. Before execute() the status is 0 and the response is null. The static helpers
 * build a form-encoded body and a Basic authorization value, which callers can pass in as the
 * payload or as a header.
 */
package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequest {
	private static final boolean DEBUG = false;
	private final String url,verb;
	private final Map<String,String> reqHeaders;
	private byte[] response;
	/**
	 * Case-insensitive ordering lets isStringResponse look up "content-type" even when the server
	 * sent "Content-Type".
	 */
	private Map<String,String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private byte[] payload;
	private int status;
	public boolean isStringResponse(){
		if(responseHeaders != null && responseHeaders.get("content-type") != null){
			String a = responseHeaders.get("content-type");
			// For example, "application/json; charset=utf-8" and "text/plain" count as text, while
			// "image/png" or a missing header give false.
			if(a.contains("/json") || a.contains("html") || a.contains("text")){
				return true;
			}
		}
		return false;
	}
	public int getStatus(){
		return status;
	}
	public void setPayload(byte[] payload){
		this.payload = payload;
	}
	public HttpRequest(final String url, final String verb){
		this(url,verb,null,null);
	}
	public HttpRequest(final String url, final String verb,final Map<String,String> reqHeaders){
		this(url,verb,reqHeaders,null);
	}
	/**
	 * The shorter constructors delegate here and pass null, which means no extra headers or no
	 * body are sent.
	 */
	public HttpRequest(final String url, final String verb,final Map<String,String> reqHeaders,final byte payload[]){
		super();
		this.url = url;
		this.verb = verb;
		this.reqHeaders = reqHeaders;
		this.payload = payload;
	}
	/**
	 * Each pair ends with "&", including the last one, and a null value gives an empty value. For
	 * example, a=1 and b=null give "a=1&b=&". Pairs follow the map's iteration order.
	 */
	public static byte[] wwwFormUrlEncoded(final Map<Object, Object> formVars) throws UnsupportedEncodingException {
		// Construct the form encoded byte array.
		final StringBuilder encodedTransientScopeAndDependedEpmap = new StringBuilder();
		for (final Map.Entry<Object, Object> entry : formVars.entrySet()){
			encodedTransientScopeAndDependedEpmap.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append("=").append( entry.getValue() == null ? "" : URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append("&");
		}
		return encodedTransientScopeAndDependedEpmap.toString().getBytes("UTF-8");
	}
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.127 Safari/537.36 OPR/86.0.4363.59";
	public boolean execute(){
		// Resetting the status means that a run which fails before a response arrives reports 0,
		// so isSuccess() is false.
		this.status=0;
		HttpURLConnection con = null;
		try{
			final URL url = new URL(this.url);
			// Cria a conexao HTTP
			con = (HttpURLConnection)url.openConnection();
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setUseCaches(false);
			con.setDefaultUseCaches(false); 
			// A verb that HttpURLConnection does not accept throws here and lands in the catch
			// below, which returns false.
			con.setRequestMethod(verb);
			con.setDoInput(true);
			if(reqHeaders!=null)
			{
				for( final Map.Entry<String, String> entry : reqHeaders.entrySet() )
				{
					// Caller headers are set after the default User-Agent, so a "User-Agent" entry
					// in reqHeaders replaces it.
					con.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			final byte[] payload = getPayload();
			if(payload!=null)
			{
				// Envia o payload
				con.setDoOutput(true);
				con.setRequestProperty( "Content-Length", String.valueOf( payload.length ));
				con.getOutputStream().write(payload);
				con.getOutputStream().flush();
				con.getOutputStream().close();
			}
			// getResponseCode sends the request and reads the status line. Connection failures
			// surface here as exceptions.
			this.status = con.getResponseCode();
			// A header with several values keeps them all, joined with ", ". The null key holds the
			// status line and is skipped.
			for( final Map.Entry<String, List<String>> entry : con.getHeaderFields().entrySet() )
			{
				for( final String v : entry.getValue() )
				{
					if( entry.getKey() != null )
					{
						final String prev = responseHeaders.get( entry.getKey() );
						responseHeaders.put( entry.getKey(), prev == null ? v : prev + ", " + v );
					}
				}
			}
			// Only 2xx bodies are read from getInputStream. For other codes the body comes from
			// the error stream, and when there is none the response becomes an empty array rather
			// than staying null.
			if( this.status >= 200 && this.status <= 299 ){
				this.readResponse( con.getInputStream() );
				con.getInputStream().close();
			} else {
				// read error data
				final InputStream errorStream = con.getErrorStream();
				if( errorStream != null ){
					this.readResponse( errorStream );
					errorStream.close();
				} else {
					this.response = new byte[0];
				}
			}
		} catch (final Exception e) {
			// Any failure is printed and reported as false. The status keeps whatever value was
			// reached before the failure.
			e.printStackTrace();
			return false;
		}
		return this.isSuccess();
	}
	public boolean isSuccess(){
		if(this.status >= 200 && this.status<=299){
			return true;
		}
		return false;
	}
	private byte[] getPayload(){
		return payload;
	}
	/**
	 * Reads in 4096-byte chunks until read returns -1, then replaces any earlier response with the
	 * collected bytes.
	 */
	private void readResponse(final InputStream inputStream) throws IOException
	{
		final ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
		int length = -1;
		do
		{
			final byte data[] = new byte[4096];
			length = inputStream.read(data);
			if( length > 0 )
			{
				// escreve a stream
				bOutputStream.write( data, 0, length );
			}
		}
		while( length > 0 );
		this.response = bOutputStream.toByteArray();
		bOutputStream.close();
	}	
	public String getStringResponse() throws UnsupportedEncodingException
	{
		// Decodes as UTF-8 whatever charset the server declared. Call this only after execute()
		// has stored a response.
		return new String(this.response,"UTF-8");
	}
	public byte[] getResponse()
	{
		return this.response;
	}
	public Map<String,String> getResponseHeaders()
	{
		return this.responseHeaders;
	}
	public void saveResponse(final File f)throws IOException
	{
		final FileOutputStream ostream = new FileOutputStream(f);		
		try {
			// Writes the whole body. The finally block closes the file even when the write fails.
			ostream.write(this.response);
		} finally {
			ostream.close();
		}
	}	
	private void doLog(final String s){
		if(DEBUG){
			System.out.println(s);
		}
	}
	private static void dumpResponseHeaders( final HttpURLConnection con ) throws IOException{
		System.out.println( "URL: " + con.getURL().toExternalForm());
		System.out.println( "RESPONSE CODE: " + con.getResponseCode());
		System.out.println( "HEADERS:");
		for( final Map.Entry<String, List<String>>entry : con.getHeaderFields().entrySet()){
			for( final String v : entry.getValue()){
				System.out.println( entry.getKey() + ": " + v );
			}
		}
	}
	/**
	 * For user "u" and pass "p", the result is "Basic " followed by the Base64 of the UTF-8 bytes
	 * of "u:p". It returns null only if UTF-8 encoding fails.
	 */
	public static String basicAuthorization(final String user,final String pass)
	{
		String auth = null;
		try
		{
			final String userAndPass = user + ":" + pass;
			auth = br.com.dorrenex.api.utils.Base64.encode(userAndPass.getBytes("UTF-8"));
		}
		catch (final UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
		return "Basic "+auth;
	}
}
