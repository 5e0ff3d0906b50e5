/*
 * Concrete proxy with no default server, so SERVIDOR must come from the config. isCompatible
 * matches its type names ignoring case, and isTrial caches an authorization check in a static
 * flag.
 */
package br.com.dorrenex.api.chats;

import br.com.dorrenex.api.utils.v3.Authorization;

/**
 * Proxy para API de Gestão WhatsApp Evolution.
 */
public class EvolutionAPIProxy extends EvolutionAPIAbsProxy {

    private static final long serialVersionUID   = 7130377906817469133L;
    private static       boolean _trial          = true; 
    
    protected EvolutionAPIProxy(String id) {
        super(id);
    }
    
    @Override
    protected String getDefaultServer(){
        return null;
    }
    
    public static boolean isCompatible(String tipo){
        return "evolution-api".equalsIgnoreCase(tipo) || "evolutionapi".equalsIgnoreCase(tipo);
    }

    @Override
    public final boolean isTrial()  {
        // Once the check passes, the shared static flag stays false and later calls on any
        // instance skip the check.
        if(_trial){
          _trial = !Authorization.hasAuth("CHAT","EVOLUTION-API", "2023-09-20");
        }
        return _trial;
    }
    
}
