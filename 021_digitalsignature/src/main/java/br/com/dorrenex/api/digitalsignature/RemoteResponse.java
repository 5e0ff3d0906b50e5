/*
 * Holds an HTTP status code and body text, with success meaning exactly code 200.
 */
package br.com.dorrenex.api.digitalsignature;

public class RemoteResponse {

	public int code;
	public String text;
	
	public RemoteResponse(int code, String text) {
		super();
		this.code = code;
		this.text = text;
	}
	
	public Boolean isSuccess() {
		if (this.code == 200) {
			return true;
		}
		return false;
	}

}
