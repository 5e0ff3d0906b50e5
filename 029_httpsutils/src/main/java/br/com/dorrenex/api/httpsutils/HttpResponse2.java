/*
 * Holds one HTTP reply as the clients return it: a numeric status, the reason text, raw body bytes
 * and the header map, each stored by reference exactly as passed in.
 */
package br.com.dorrenex.api.httpsutils;

import java.util.Map;

public class HttpResponse2 {
	/**
	 * The status defaults to 200 and the reason text to ""; the three-argument constructor sets
	 * the code but leaves statusDesc as "".
	 */
	private int code = 200;
	private String statusDesc = "";
	private byte[] content;
	private Map<String, String> headers;

	public HttpResponse2(int code, String statusDesc, byte[] content, Map<String, String> headers) {
		setCode(code);
		setStatusDesc(statusDesc);
		setContent(content);
		setHeaders(headers);
	}

	private void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public HttpResponse2(int code, byte[] content, Map<String, String> headers) {
		setCode(code);
		setContent(content);
		setHeaders(headers);
	}

	private void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
