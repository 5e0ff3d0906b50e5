/*
 * Command-line utility that prints every cipher suite the default SSL server socket factory
 * supports, in name order, with an asterisk on those it enables by default.
 */
package br.com.dorrenex.api.digitalsignature;

import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLServerSocketFactory;

public class Ciphers {
    public static void main(String[] args) {
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        String [] recommendedCipherSuites = ssf.getDefaultCipherSuites();
        String [] supportedCipherSuites = ssf.getSupportedCipherSuites();
        // A TreeMap keeps the printed list sorted alphabetically by suite name.
        Map<String,Boolean> cipherSuites = new TreeMap<String,Boolean>();
        for ( String cipherSuite : supportedCipherSuites ) {
            cipherSuites.put(cipherSuite,Boolean.FALSE);                
        }
        // This loop runs after the supported pass, so each default suite overwrites its FALSE
        // entry with TRUE. A default suite missing from the supported list is still added.
        for ( String cipherSuite : recommendedCipherSuites ) {
            cipherSuites.put(cipherSuite,Boolean.TRUE);    
        }
        System.out.println("Default\tCipher");
        for (Map.Entry<String,Boolean> entry : cipherSuites.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                System.out.print('*');
            } else {
                System.out.print(' ');
            }
            System.out.print('\t');
            System.out.println(entry.getKey());
        }
    }
}
