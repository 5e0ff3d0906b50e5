/*
 * Marks objects that toJson registers and getObject finds by UID.
 */
package br.com.dorrenex.api.httpcmd;

public interface RecoverableObject {

	final static public String UID_KEY = "UID";
	
	public String getUID();
}
