/*
 * Sends HTTP POST requests and turns each outcome into a `RemoteResponse` or a numeric code
 * instead of throwing. Form-encoded posts and the download use an Apache `HttpClient` that
 * `getNewHttpClient` builds per call and that is shut down afterwards. Multipart posts use an
 * `HttpURLConnection` from `getHttpConnection`, which is either handed to `MultipartUtility` or
 * written by hand with a boundary. Failures in the `postSync` methods print the stack trace and
 * return status 599 with a short text, while the download returns -3. No state is shared between
 * calls; each one builds its own client or connection.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.MultipartUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RemoteServer {

	/**
	 * URL-encodes every entry of `params` as a UTF-8 form field and returns the status code
	 * together with the body text. A null map throws inside the try, so the call ends with the 599
	 * response.
	 */
	public static RemoteResponse postSync( String url, Map< String, String > params ) {
		HttpClient httpclient = null;
		try {
			httpclient = getNewHttpClient();
			HttpPost httppost = new HttpPost( url );
			// The capacity of 2 is only an initial size; the list grows with the number of params.
			List< NameValuePair > pairs = new ArrayList< NameValuePair >( 2 );
			for (String key : params.keySet()) {
				pairs.add( new BasicNameValuePair( key, params.get( key ) ) );
			}
			httppost.setEntity( new UrlEncodedFormEntity( pairs, "UTF-8") );
			HttpResponse response = httpclient.execute( httppost );
			String text = getHttpResponse( response );
			return new RemoteResponse( response.getStatusLine().getStatusCode(), text );
		} catch (Exception ex) {
			ex.printStackTrace();
			return new RemoteResponse( 599, "Sem resposta do servidor" );
		} finally {
			if (httpclient != null) {
				// The client is created per call, so shutting its connection manager down releases
				// its connections.
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Decodes with the platform default charset and drops line terminators, because `readLine`
	 * strips them and nothing is appended between lines; for example "a\nb" becomes "ab".
	 */
	private static String getHttpResponse( HttpResponse response ) throws IOException {
		InputStream is = response.getEntity().getContent();
		InputStreamReader isr = new InputStreamReader( is );
		BufferedReader br = new BufferedReader( isr );
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append( line );
		}
		return sb.toString();
	}

	/**
	 * Fazer o envio, via multipart, de campos padrao e de um arquivo com formato
	 * qualquer.
	 * 
	 * @param url URL
	 * @param fields Campos padrao
	 * @param images Lista de arquivos. O valor deve ser o caminho (String) ou um File
	 * @return o codigo de resposta (599 em caso de erro) e a resposta
	 */
	public static RemoteResponse postSync( final String url,
			final Map< String, String > fields, final Map< String, ? > images ) {
		// `fields` must be non-null, otherwise the call ends with 599. Image values that are
		// neither `String` nor `File` are skipped without error. For status 400 and above the body
		// comes from the error stream, because `getInputStream` throws for those codes.
		try {
			HttpURLConnection post = getHttpConnection( url );
			MultipartUtility multipart = new MultipartUtility( post, "UTF-8" );
			for (String key : fields.keySet()) {
				String value = fields.get( key );
				if (value == null) {
					continue;
				}
				multipart.addFormField( key, value );
			}
			if (images != null) {
				for (String key : images.keySet()) {
					Object o = images.get( key );
					if (o instanceof String) {
						multipart.addFilePart( key, new File( (String) o ), null );
					} else if (o instanceof File) {
						multipart.addFilePart( key, (File) o, null );
					}
				}
			}
			multipart.finish();
			// After `getResponseCode` the connection accepts no more request output, so every part
			// has to be added before this line.
			int retCode = post.getResponseCode();
			String out = StrUtils.getString( retCode < 400 ? post.getInputStream() : post.getErrorStream(), "UTF-8" );
			return new RemoteResponse( retCode, out );
		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResponse( 599, "ERRO" );
		}
	}	
	/**
	 * Builds the multipart body by hand in this order: file parts first, then text fields, then
	 * the closing delimiter. The boundary is the current time in milliseconds between two runs of
	 * five asterisks, for example 12345 gives "*****12345*****". Each file part uses its map key
	 * as both field name and filename. `writeBytes` keeps only the low eight bits of each char, so
	 * only Latin-1 keys, values and headers go out unchanged.
	 */
	public static RemoteResponse postSync1( final String url,
			final Map< String, String > fields, final Map< String, Object > images ) {
		DataOutputStream output = null;
		final String LINE_FEED = "\r\n";
		final String TWO_HYPHENS = "--";
		final String boundary = "*****" + Long.toString( System.currentTimeMillis() ) + "*****";
		try {
			HttpURLConnection post = getHttpConnection( url );

			// 180000 ms is a three-minute connect timeout.
			post.setConnectTimeout( 180000 );
			post.setDoInput( true );
			post.setDoOutput( true );
			post.setUseCaches( false );

			post.setRequestMethod( "POST" );
			post.setRequestProperty( "User-Agent", "Android Multipart HTTP Client 1.0" );
			post.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );

			output = new DataOutputStream( post.getOutputStream() );
			if (images != null) {
				for (String key : images.keySet()) {
					output.writeBytes( TWO_HYPHENS + boundary + LINE_FEED );
					output.writeBytes( "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"" + LINE_FEED );
					output.writeBytes( "Content-Type: application/binary" + LINE_FEED );
					output.writeBytes( "Content-Transfer-Encoding: binary" + LINE_FEED );
					output.writeBytes( LINE_FEED );
					Object o = images.get( key );
					if (o instanceof String) {
						File file = new File( (String) o );
						FileInputStream is = new FileInputStream( file);
						try {
							byte[] buffer = new byte[1024];
							// Copies the file in 1024-byte chunks until `read` returns -1 or 0.
							for (int len = is.read( buffer ); len > 0; len = is.read( buffer )) {
								output.write( buffer, 0, len );
							}
						} finally {
							is.close();
						}
					} else if (o instanceof File) {
						File file = (File) o;
						FileInputStream is = new FileInputStream( file );
						try {
							byte[] buffer = new byte[1024];
							for (int len = is.read( buffer ); len > 0; len = is.read( buffer )) {
								output.write( buffer, 0, len );
							}
						} finally {
							is.close();
						}
					} else {
						// Any value that is not a `String` or `File` is treated as `byte[]`.
						// Another type throws `ClassCastException`, and a null value fails at
						// `arquivo.length`; both end as 599.
						byte[] arquivo = (byte[]) o;
						output.write( arquivo, 0, arquivo.length );
					}
					output.writeBytes( LINE_FEED );
				}
			}
			for (String key : fields.keySet()) {
				String value = fields.get( key );
				if (value == null) {
					continue;
				}
				output.writeBytes( TWO_HYPHENS + boundary + LINE_FEED );
				output.writeBytes( "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_FEED );
				output.writeBytes( "Content-Type: text/plain" + LINE_FEED );
				output.writeBytes( LINE_FEED );
				output.writeBytes( value );
				output.writeBytes( LINE_FEED );
			}

			// The final delimiter is the boundary followed by two hyphens, which ends the body.
			output.writeBytes( TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_FEED );

			// Reading the input stream completes the request. For status 400 or above it throws,
			// so such responses come back as 599 with "ERRO" rather than their real code.
			InputStream input = post.getInputStream();
			String out = StrUtils.getString( input );
			input.close();
			output.flush();
			output.close();

			int retCode = post.getResponseCode();
			return new RemoteResponse( retCode, out );
		} catch (Exception e) {
			e.printStackTrace();
			return new RemoteResponse( 599, "ERRO" );
		} finally {
			// This close covers the paths where an exception skipped the close inside the try.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Builds a client on a thread-safe connection manager, with plain http registered on port 80
	 * and https on 443. The https side uses `SSLSocketFactory.getSocketFactory` with the
	 * browser-compatible hostname verifier. If any step throws, a `DefaultHttpClient` with default
	 * settings is returned instead.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier( SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER );

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
			HttpProtocolParams.setContentCharset( params, "UTF-8" );
			// These raw keys set the version and charset again and add a 180000 ms (three-minute)
			// socket timeout; `Expect: 100-continue` is turned off.
			params.setParameter( "http.protocol.version", HttpVersion.HTTP_1_1 );
			params.setParameter( "http.socket.timeout", 180000 );
			params.setParameter( "http.protocol.content-charset", "UTF-8" );
			params.setBooleanParameter( "http.protocol.expect-continue", false );

			SchemeRegistry registry = new SchemeRegistry();
			registry.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
			registry.register( new Scheme( "https", sf, 443 ) );

			ClientConnectionManager ccm = new ThreadSafeClientConnManager( params, registry );

			return new DefaultHttpClient( ccm, params );
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}
	
	/**
	 * 
	 * @param url
	 *            - url para download do arquivo
	 * @param filePath
	 * @return 1 = sucesso (ou 304); -1 = falha ao salvar o arquivo; -2 = servidor respondeu 403; -3 = outro erro
	 */
	public static long fileDownload2( String url, String filePath, Map< String, String > params ) {
		// A null `params` map sends an empty form. Only status 200 writes the file, and 304 counts
		// as success without touching it. Any exception is swallowed and falls through to -3 after
		// the `finally` block has shut the client down.
		HttpPost httppost = new HttpPost( url );
		HttpClient client = RemoteServer.getNewHttpClient();
		List< NameValuePair > pairs = new ArrayList<>();
		if (params != null) {
			for (String key : params.keySet()) {
				pairs.add( new BasicNameValuePair( key, params.get( key ) ) );
			}
		}
		try {
	        // The pairs are encoded as UTF-8. setContentEncoding only
	        // sets the Content-Encoding header. If encoding fails, the request goes out with no
	        // body.
	        UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity( pairs, "UTF-8" );
	        postEntity.setContentEncoding( "UTF-8" );
			httppost.setEntity( postEntity );
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			HttpResponse response = client.execute( httppost );
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 304) {
				// Not modified
				return 1;
			}
			if (status.getStatusCode() == 200) {
				// The body is saved before the `finally` block shuts the connection manager down.
				// An entity of another type fails the cast, and the method then returns -3.
				boolean ok = FileUtils.saveToFile( ((BasicManagedEntity) response.getEntity()).getContent(), filePath );
				if (ok) {
					return 1;
				}
				return -1;
			}
			if (status.getStatusCode() == 403) {
				return -2;
			} else {
				return -3;
			}
		} catch (Exception ex) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		return -3;
	}

	/**
	 * Opens, but does not connect, a connection for `url`. For https it installs a TLS socket
	 * factory built from the default-algorithm trust managers; plain http connections are returned
	 * as opened.
	 */
	private static HttpURLConnection getHttpConnection( String url ) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
			KeyManagementException {
		URL realUrl = new URL( url );

		HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection secureConnection = (HttpsURLConnection) connection;

			// Usa o repositorio de certificados padrao do sistema
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tmf.init( (KeyStore) null );

			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			sslContext.init( null, tmf.getTrustManagers(), null );

			secureConnection.setSSLSocketFactory( sslContext.getSocketFactory() );
		}
		return connection;
	}
}
