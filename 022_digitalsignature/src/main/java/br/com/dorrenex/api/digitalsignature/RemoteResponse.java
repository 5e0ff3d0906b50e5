/*
 * Pairs an HTTP status code with response text; only code 200 counts as success.
 */
package br.com.dorrenex.api.digitalsignature;

public class RemoteResponse {
	public int code;
	public String text;
	
	public RemoteResponse(int code, String text){
		this.code = code;
		this.text = text;
	}

	public Boolean isSuccess(){
		return code == 200;
	}
}
