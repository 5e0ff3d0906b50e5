/*
 * Resolves a client address for a request by returning the x-forwarded-for header if present, else
 * x-originating-ip, else the connection's remote address.
 */
package br.com.dorrenex.api.cusuario;

import br.com.dorrenex.api.utils.http.ServletFactory;
import br.com.dorrenex.api.utils.http.ServletIntf;

public class Info {

	public static final String getClientIP(Object oRequest){
		ServletIntf req = ServletFactory.get(oRequest);
		   
		String ipAddress = req.getHeader("x-forwarded-for");  
		if (ipAddress != null)  { return ipAddress; }  
	      
		ipAddress = req.getHeader("x-originating-ip");
		if (ipAddress != null)  { return ipAddress; }  
	    
		return req.getRemoteAddr();
	}

}
