/*
 * Prints the Java version; if given exactly five arguments it initialises a connector through
 * MakerProxy, requests the NFe status service and prints the answer. It always ends by printing
 * the usage text and the sorted names of every Signature algorithm offered by the installed
 * security providers.
 */
package br.com.dorrenex.api.sefaz;

import java.security.Provider;
import java.security.Security;
import java.util.TreeSet;

public class Test {

    public static void main(String[] args) throws Exception {

        String javaVersion = System.getProperty("java.version");
        System.out.println("Java: " + javaVersion);

        // Se informou os parâmetros, testa uma chamada.
        if (args.length == 5) {
            System.out.println("Teste de comunicação.");

            // Parâmetros: tipo de servidor (prd ou hmg), UF, tipo de certificado, certificado e senha.
            @SuppressWarnings("UnnecessaryLocalVariable") boolean producao = "prd".equalsIgnoreCase(args[0]);
            String uf = args[1];
            String tipo = args[2];
            String certificado = args[3];
            String senha = args[4];

            System.out.println("Inicializando...");
            // The call takes the UF first and the environment flag second, unlike the command-line
            // order.
            Object conector = MakerProxy.l2sSEFAZInitConector(uf, producao, tipo, certificado, senha);

            System.out.println("Consultando status...");
            String status = MakerProxy.l2sSEFAZNfeStatusServico(conector, null);
            System.out.println(status);

            System.out.println("Fim.");
        }

        // Printed on every run, including after a successful status call.
        System.out.println("Usar:  AMBIENTE UF TIPO CERTIFICADO SENHA");
        System.out.println("\t1. AMBIENTE: prd = Produção / hmg = Homologação;");
        System.out.println("\t2. UF: Sigla do estado ou DF (Distrito Federal);");
        System.out.println("\t3. TIPO: A1 ou MSCAPI");
        System.out.println("\t4. CERTIFICADO: Caminho absoluto (A1) ou nome do certificado (se for MSCAPI);");
        System.out.println("\t5. SENHA: Senha do certificado");
        System.out.println("Exemplo:\n-test BA A1 \"C:\\temp\\certificado.pfx\" \"12345678\"");
        showCiphers();
    }

    private static void showCiphers() {
        System.out.println("Algorithms:");
        TreeSet<String> algorithms = new TreeSet<>();

        // A TreeSet is used so that an algorithm offered by several providers is printed once, in
        // sorted order.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            for (Provider.Service service : provider.getServices()) {
                if (service.getType().equals("Signature")) {
                    algorithms.add(service.getAlgorithm());
                }
            }
        }

        for (String algorithm : algorithms) {
            System.out.println(algorithm);
        }
    }

}
