/*
 * Receives the final success flag, or a status text, each with the result map.
 */
package br.com.dorrenex.api.nfse;

import java.util.Map;

public interface NFSeResultCallback {
	
	public void onResult(boolean sucesso, Map<String, Object> resultado);
	
	public void onStatusUpdated(String status, Map<String, Object> resultado);

}
