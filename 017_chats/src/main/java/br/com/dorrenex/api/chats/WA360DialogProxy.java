/*
 * Connects chat traffic to the 360dialog WhatsApp API. init chooses the sandbox or production
 * server from SANDBOX, passes the data to the parent init, keeps PASSWORD as the API key, and
 * registers a webhook when one is given. get hands out one shared proxy per non-empty id. Requests
 * authenticate with the key header, so init must run before any call that sends headers.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class WA360DialogProxy extends WAAbsOfficialAppProxy 
{
	private String apiKey;

    protected WA360DialogProxy(String id) 
    {
        super(id);
    }
    
    @Override
    public void init(Map<String, Object> data) throws Exception
    {
    	boolean sandbox = getBool(data, "SANDBOX", false);
    	// SERVER is written into the caller's map before super.init, replacing any SERVER already
    	// there.
    	if(sandbox)
        {
        	data.put("SERVER", "https://waba-sandbox.360dialog.io");
        }
        else
        {
        	data.put("SERVER", "https://waba.360dialog.io");
        }
    	
    	super.init(data);
        apiKey = (String)data.get("PASSWORD");
        
        if(data.containsKey("WEBHOOK") && !StrUtils.isNullOrEmpty((String)data.get("WEBHOOK")))
        {
        	// A failed registration is only logged, and init still completes normally.
        	if(!configureWebhook((String)data.get("WEBHOOK")))
        	{
        		System.err.println("Falha ao tentar configurar o WEBHOOK (360dialog).");
        	}
        }
    }
    
    private boolean configureWebhook(String webHook)
    {
		// POST of the webhook configuration; only the url is sent
    	
    	Map<String, Object> data = new TreeMap<String, Object>();
    	data.put("url", webHook);
    	
    	String json = JsonUtils.toJson(data, true);
		try {
			StringBuilder msg = new StringBuilder();
			StringBuilder errMsg = new StringBuilder();
			int retVal = sendData2(getInstancia() + "/v1/configs/webhook", "POST", json, getAuthHeaders(), msg , errMsg);
			// Any status from 100 to 299 counts as success, so 200 returns true and 404 returns
			// false.
			return (retVal >= 100) && (retVal <= 299); 
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }

    private static Map<String, WA360DialogProxy> _instances = Collections.synchronizedMap(new HashMap<String, WA360DialogProxy>());

    public static ChatProxy get(String id) 
    {
        // A null or empty id gets a new, uncached proxy on every call.
        if (StrUtils.isNullOrEmpty(id)) return new WA360DialogProxy(id);

        // Locking the map makes the lookup and insert atomic, so two threads asking for one id get
        // the same instance.
        synchronized (_instances)
        {
        WA360DialogProxy ret = _instances.get(id);
        if (ret == null)
        {
            ret = new WA360DialogProxy(id);
            _instances.put(id, ret);
        }

        return ret;
        }
    }

    @Override
    protected void auth() 
    {
        //no auth
    }
    
    @Override
    protected Map<String, String> getAuthHeaders() 
    {
        Map<String, String> authHeaders = new TreeMap<String, String>();
        authHeaders.put("Content-Type", "application/json");
        // The key comes from PASSWORD and stays null until init has run.
        authHeaders.put("D360-API-KEY", apiKey);
        return authHeaders;
    }

    @Override
    protected String getResource() 
    {
        return "360DIALOG";
    }
    
    public static boolean isCompatible(String tipo) 
    {
        return "360dialog.com".equalsIgnoreCase(tipo) || "360dialog".equalsIgnoreCase(tipo);
    }
}
