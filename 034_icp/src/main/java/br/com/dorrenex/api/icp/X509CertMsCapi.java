/*
 * Reads a certificate and its private key from the Windows user certificate store and hands them
 * to the X509Cert base. loadCertificateInfos opens a fresh store and picks the alias, either the
 * configured one or the best match among the store's aliases. It then reads the key and the
 * certificate under that alias. No password is involved: keys are read with a null password, and
 * getPasswordProtection returns null.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.icp.token.PasswordInputCallback;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {
    private static final String WINDOWS_MSCAPI2 = "Windows-MY";
    private static final String WINDOWS_MSCAPI = "MY";
    private static final String CERT_AUTO = "AUTO:";
    /**
     * Null, empty or "AUTO:"-prefixed values switch getCertificateAlias to automatic selection.
     */
    private String certificateAlias;

    public X509CertMsCapi(String certAlias, String certPass) {
        certificateAlias = certAlias;
    }

    @Override
    protected X509CertParts loadCertificateInfos() throws Exception {
        // getKeyStore builds a new store on every call, so this single instance serves the alias,
        // key and certificate lookups together.
        KeyStore ks = getKeyStore();
        String alias = getCertificateAlias(ks);
        PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
        X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
        return new X509CertParts(ks, alias, certificate, privateKey);
    }

    @Override
    public String getCertificateAlias(KeyStore keyStore) {
        if (certificateAlias == null || "".equals(certificateAlias) || certificateAlias.startsWith(CERT_AUTO)) {
            // replace removes every "AUTO:" occurrence, so "AUTO:Empresa" searches for "Empresa";
            // a null alias searches for the empty string.
            String lookupFor = certificateAlias != null ? certificateAlias.replace(CERT_AUTO, "") : "";
            List<String> certs = getCertificados(keyStore);
            String bestFit = null;
            // Only a strictly higher score replaces the pick, so ties keep the earliest alias.
            // With an empty search text every alias scores 2 and the first one enumerated wins; an
            // empty store yields null.
            for (String name : certs)
                if (bestMatch(name, bestFit, lookupFor)) {
                    bestFit = name;
                }
            if (DEBUG) {
                doLog("MSCAPI2: Certificado selecionado automaticamente: " + bestFit);
            }
            return bestFit;
        }
        return certificateAlias;
    }

    private boolean bestMatch(String newName, String currentValue, String lookupFor) {
        if (calcMatch(newName, lookupFor) > calcMatch(currentValue, lookupFor))
            return true;
        return false;
    }

    /**
     * Scores are: exact match 10, case-insensitive 5, alias contains the text 2, text contains the
     * alias 1, otherwise 0. Null scores -1, so any alias beats the initial null pick; "Joao"
     * against "joao" scores 5.
     */
    private int calcMatch(String value, String lookupFor) {
        if (value == null)
            return -1;
        if (value.equals(lookupFor))
            return 10;
        if (value.equalsIgnoreCase(lookupFor))
            return 5;
        if (value.contains(lookupFor))
            return 2;
        if (lookupFor.contains(value))
            return 1;
        return 0;
    }

    @Override
    protected KeyStore createKeyStore() throws Exception {
        KeyStore result = null;
        // If the "Windows-MY" type is unavailable, the outer catch falls back to "MY"; a failure
        // there propagates.
        try {
            try {
                result = X509CertMsCapi2.createKeyStore();
                if (DEBUG) {
                    doLog("MSCAPI2 provider iniciado: " + (result != null ? " OK  " : " ** NULL ** "));
                }
            } catch (Exception e) {
                if (DEBUG) {
                    doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
                }
            }
            // A null or failed helper result falls through to the standard "Windows-MY" type.
            if (result == null) {
                result = KeyStore.getInstance(WINDOWS_MSCAPI2);
            }
        }
        catch (Exception e)
        {
            result = KeyStore.getInstance(WINDOWS_MSCAPI);
        }
        // With a null stream and password, the contents come from the operating system rather than
        // from a file.
        result.load(null, null);
        return result;
    }

    @Override
    protected KeyStore getKeyStore() throws Exception {
        return createKeyStore();
    }

    @Override
    public List<String> getCertificados() {
        try {
            // Errors are printed and an empty list is returned instead of an exception.
            return getCertificados(getKeyStore());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }

    private List<String> getCertificados(KeyStore keyStore) {
        List<String> itens = new ArrayList<String>();
        try {
            Enumeration<String> certificados = keyStore.aliases();

            while (certificados.hasMoreElements()) {
                itens.add(certificados.nextElement());
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itens;
    }

    @Override
    protected KeyStore.ProtectionParameter getPasswordProtection() {
        // Nao necessario para MSCAPI
        return null;
    }

    @Override
    protected void forceCleanUp() {

        // Clears base caches, then sleeps 1000 ms and requests garbage collection, twice; an
        // interrupt cuts this short and is ignored.
        try {
            clearCache();
            finalizeSecurity();
            Thread.sleep(1000);
            System.gc();
            Thread.sleep(1000);
            System.gc();

        } catch (InterruptedException e) {
        }

    }

    public void setStandalone(boolean value) {
        super.setStandalone(false);
    }

    private static class CallbackPasswordProtection extends KeyStore.PasswordProtection {

        PasswordInputCallback passwordCallback;

        public CallbackPasswordProtection(PasswordInputCallback callback) {
            super(null);

            passwordCallback = callback;
        }

        @Override
        public synchronized char[] getPassword() {
            if (passwordCallback == null)
                throw new RuntimeException("MSCAPI: Sem callback para fornecimento de PIN/senha");
            if (DEBUG) {
                System.out.println("MSCAPI - Retornado senha do certificado: "
                        + (passwordCallback.getPassword() == null ? "**NULL**" : new String(
                                passwordCallback.getPassword())));
            }
            char[] password = passwordCallback.getPassword();
            return password;
        }
    }

    public class PrefilledPasswordCallback implements PasswordInputCallback {
        private char[] password;

        public PrefilledPasswordCallback(char[] password) {
            super();
            this.password = password;
        }

        @Override
        public char[] getPassword() {
            return password;
        }
    }
}
