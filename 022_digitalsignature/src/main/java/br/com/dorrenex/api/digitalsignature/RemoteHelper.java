/*
 * Posts form parameters through `HttpRequest` and saves the response body to a file path, reducing
 * the outcome to a numeric code instead of throwing.
 */
package br.com.dorrenex.api.digitalsignature;

import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class RemoteHelper {
	/**
	 * 
	 * @param url
	 * @param filePath
	 * 
	 * @return 1 = sucesso; -1 = falha ao salvar o arquivo; -2 = servidor respondeu 403; -3 = outro erro
	 */
	public static long fileDownload2( String url, String filePath, Map< String, String > params ) {
		try {
			HttpRequest request = new HttpRequest( url, "POST", params );
			// A failed request maps to -2 only on status 403. Any other failure maps to -3, as
			// does any exception, including one thrown while saving.
			if (request.execute()) {
				boolean ok = FileUtils.saveToFile( new ByteArrayInputStream( request.getResponse() ), filePath );
				if (ok) {
					return 1;
				}
				return -1;
			} else if (request.getStatus() == 403) {
				return -2;
			} else {
				return -3;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return -3;
		}
	}

}
