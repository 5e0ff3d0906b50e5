/*
 * Variant with a fixed default server, so SERVIDOR may be left out of the config. isCompatible
 * accepts six type names ignoring case, and isTrial always returns false.
 */
package br.com.dorrenex.api.chats;

/**
 * Proxy para API de Gestão WhatsApp baseada na Evolution API, com servidor padrão.
 */
public class L2APIProxy extends EvolutionAPIAbsProxy {

    private static final long serialVersionUID   = 7130377906817469134L;
    
    protected L2APIProxy(String id) {
        super(id);
    }
    
    @Override
    protected String getDefaultServer(){
        // The address already ends with a slash, so init appends nothing and endpoints join
        // directly after it.
        return "https://atendimentos.chatservice.example/whatsapp-api/v1/";
    }
    
    public static boolean isCompatible(String tipo){
        return ("l2maker.com.br".equalsIgnoreCase(tipo) || "l2maker".equalsIgnoreCase(tipo)      || 
                "l2servidores.com.br".equalsIgnoreCase(tipo) || "l2servidores".equalsIgnoreCase(tipo) || 
                "l2s.com.br".equalsIgnoreCase(tipo) || "l2s".equalsIgnoreCase(tipo));
    }

    @Override
    public final boolean isTrial()  {
       return false;
    }
    
}
