/*
 * Fetches a URL with an HTTP POST that carries optional form fields and writes the response body
 * to a local file. Outcomes map to codes: 1 for 200 with the file saved or for 304, -1 when saving
 * fails, -2 for 403, and -3 for any other status or any exception.
 */
package br.com.dorrenex.api.digitalsignature;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.message.BasicNameValuePair;

public class RemoteHelper {
	
	public static long fileDownload2(String targetUrl, String localFile, Map<String, String> dados) {
		HttpPost method = new HttpPost(targetUrl);
		HttpClient client = RemoteServer.getNewHttpClient();

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		if (dados != null) {
			for (String key : dados.keySet()) {
				postParams.add(new BasicNameValuePair(key, dados.get(key)));
			}
		}
		try {
			// If UTF-8 encoding fails, the error is only printed and the request goes out with no
			// body.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
			method.setEntity(entity);
		} catch(UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
		try {

			HttpResponse response = client.execute(method);
			StatusLine statusLine = response.getStatusLine();
			// A 304 returns success without writing anything, so localFile keeps whatever it held
			// before.
			if (statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				return 1;
			} else if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				// The entity is cast to BasicManagedEntity; a different entity type throws, and
				// the catch below turns that into -3.
				BasicManagedEntity entity = (BasicManagedEntity) response.getEntity();
				if (FileUtils.saveToFile(entity.getContent(), localFile)) {
					return 1;
				}
				return -1;
			} else if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				return -2;
			} else {
				return -3;
			}

		} catch (Exception e) {
			return -3;
		}
	}
	

}
