/*
 * Builds, for one document model at a time, a JSON map of SOAP service settings read through
 * ServersXML.get and ServersConf, writes it to a file, and then checks that two separate loads of
 * the same model answer every lookup alike. The static METODOS array is shared state: main or
 * importAll must assign it before calling export and test, since both walk it for each method
 * name. export nests the result as environment type ("2", then "1"), then UF code or non-UF
 * environment name, then method, then keys such as "url" or "url-4.00". test asks both
 * configurations the same questions and prints one mark per comparison through checkEquals.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ServersXmlToJSON {

    /**
     * Method list read by importarAmbiente and testarAmbiente; it stays null until main or
     * importAll assigns one of the METODOS_* arrays, and a for-each over a null array throws
     * NullPointerException.
     */
    private static String[] METODOS;
    /**
     * Versions tried for each method, in this order; the trailing null asks for the default entry
     * and yields unsuffixed keys such as "url" instead of "url-4.00".
     */
    private static final String[] VERSOES = {"4.00", "3.10", "3.00", "2.00", "1.01", "1.00", null};

    /**
     * Used for model NFCE; compared with the NFE list it adds NFCeQrCode and urlChave, and each
     * name is passed to the lookups exactly as written.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] METODOS_NFCE = {
            "NfeStatusServico", "RecepcaoEvento", "NfeConsultaCadastro", "NfeInutilizacao",
            "NfeConsultaProtocolo", "NFeAutorizacao", "NFeRetAutorizacao", "NFCeQrCode", "urlChave",
            "NFeDistribuicaoDFe",
            "NfeConsultaDest", "NfeDownloadNF"
    };

    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] METODOS_NFE = {
            "NfeStatusServico", "RecepcaoEvento", "NfeConsultaCadastro", "NfeInutilizacao",
            "NfeConsultaProtocolo", "NFeAutorizacao", "NFeRetAutorizacao", "NfeDistribuicaoDFe", "NfeConsultaDest", "NfeDownloadNF"
    };

    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] METODOS_CTE = {
            "CteRecepcao", "CteRetRecepcao", "CteCancelamento", "CteInutilizacao", "CteConsultaProtocolo",
            "CteStatusServico", "CteRecepcaoEvento", "CTeRecepcaoOS", "CTeDistribuicaoDFe"
    };

    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] METODOS_MDFE = {
            "MDFeRecepcao", "MDFeRetRecepcao", "MDFeRecepcaoEvento", "MDFeConsulta",
            "MDFeStatusServico", "MDFeConsNaoEnc"
    };

    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] METODOS_GNRE = {
            "GnreLoteRecepcao", "GnreConfigUF", "GnreResultadoLote"
    };

    /**
     * Because the keys are the two-letter abbreviations, iteration is alphabetical by
     * abbreviation, not by code: AC (12) comes before RO (11), and the JSON follows that order.
     */
    private static final Map<String, Integer> UFs = new TreeMap<>();   // Mantém a ordem alfabética.

    static {
        // Código IBGE de cada UF.
        UFs.put("RO", 11);
        UFs.put("AC", 12);
        UFs.put("AM", 13);
        UFs.put("RR", 14);
        UFs.put("PA", 15);
        UFs.put("AP", 16);
        UFs.put("TO", 17);

        UFs.put("MA", 21);
        UFs.put("PI", 22);
        UFs.put("CE", 23);
        UFs.put("RN", 24);
        UFs.put("PB", 25);
        UFs.put("PE", 26);
        UFs.put("AL", 27);
        UFs.put("SE", 28);
        UFs.put("BA", 29);

        UFs.put("MG", 31);
        UFs.put("ES", 32);
        UFs.put("RJ", 33);
        UFs.put("SP", 35);

        UFs.put("PR", 41);
        UFs.put("SC", 42);
        UFs.put("RS", 43);

        UFs.put("MS", 50);
        UFs.put("MT", 51);
        UFs.put("GO", 52);
        UFs.put("DF", 53);
    }

    /**
     * Processes only the NFCE model; METODOS is assigned before export and test because both read
     * it.
     */
    public static void main(String[] args) throws IOException, L2Exception {
        System.out.println("INICIO...");
        long inicio = System.currentTimeMillis();

        String modelo;
        modelo = "NFCE";
        METODOS = METODOS_NFCE;
        export(modelo);
        test(modelo);

        long fim = System.currentTimeMillis();
        System.out.println("\n\nTotal: " + (fim - inicio) + "ms.");
        System.out.println("FIM.");
    }

    /**
     * Runs all five models in turn; each METODOS assignment must come before its export/test pair,
     * otherwise the previous model's method list would be used.
     */
    public static void importAll() throws IOException, L2Exception {
        String modelo;
        modelo = "NFCE";
        METODOS = METODOS_NFCE;
        export(modelo);
        test(modelo);
        modelo = "NFE";
        METODOS = METODOS_NFE;
        export(modelo);
        test(modelo);
        modelo = "CTE";
        METODOS = METODOS_CTE;
        export(modelo);
        test(modelo);
        modelo = "MDFE";
        METODOS = METODOS_MDFE;
        export(modelo);
        test(modelo);
        modelo = "GNRE";
        METODOS = METODOS_GNRE;
        export(modelo);
        test(modelo);
    }

    /**
     * Non-UF environment names; export and test pass each one together with UF code 11, and export
     * stores its map under the name itself.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static String[] AMBIENTEs = {"AN", "SVAN", "SVC-AN", "SVRS", "SVSP",
        "SVC-RS"
    };

    // Processa um determinado modelo.
    private static void export(String modelo) throws IOException {
        long inicio = System.currentTimeMillis();
        System.out.println("Exportando: " + modelo);

        // A configuração de servidores extraída dos XML é repassada para o gerador equivalente de JSON.
        ServersConf conf = ServersXML.get(modelo);
        // Cria o objeto, onde tudo será agregado e exportado no final.
        Map<String, Object> resultado = new LinkedHashMap<>();

        // 1 - Produção (prd); 2 - Homologação (hmg).
        for (int tpAmb : new int[]{2, 1}) {
            // Os dados de produção e homologação terão a mesma estrutura.
            LinkedHashMap<String, Object> mapaUfs = new LinkedHashMap<>();

            // Ambientes por UF.
            for (Map.Entry<String, Integer> entry : UFs.entrySet()) {
                int codigoUf = entry.getValue();
                // A null environment makes the lookups select by UF code, and the map is stored
                // under that code as text, e.g. RO becomes "11".
                importarAmbiente(conf, tpAmb, mapaUfs, null, codigoUf);
                System.out.println("Tempo total decorrido: " + (System.currentTimeMillis() - inicio) + "ms.");
            }

            // Ambientes não-UF (ambientes nacionais e secundários).
            for (String ambiente : AMBIENTEs) {
                // Code 11 travels along with the named environment, but the entry is keyed by the
                // name, e.g. "SVRS", so it does not overwrite RO's "11" entry.
                importarAmbiente(conf, tpAmb, mapaUfs, ambiente, 11);
                System.out.println("Tempo total decorrido: " + (System.currentTimeMillis() - inicio) + "ms.");
            }

            // Homologation (2) is processed first, so in the LinkedHashMap and the JSON the key
            // "2" precedes "1".
            resultado.put(String.valueOf(tpAmb), mapaUfs);
        }

        // JSON de saída.
        String json = JsonUtils.toJson(resultado);
        System.out.println(json);

        // Salva o JSON dentro do diretório de fontes do projeto.
        try (FileOutputStream out = new FileOutputStream(
                "C:\\Users\\usuario\\Documents\\Projetos\\APIS\\MakerAPI\\Java5" +
                        "\\src\\br\\com\\l2software\\api\\sefaz\\l2s-sefaz-" + modelo + "-config.json")) {
            // The file name ends with the model, e.g. "...-NFCE-config.json"; try-with-resources
            // closes the stream even if the write fails, and the IOException propagates out of
            // export.
            out.write(json.getBytes("UTF-8"));
        }

        System.out.println("Tempo total da exportaÃ§Ã£o: " + (System.currentTimeMillis() - inicio) + "ms.");
    }

    // Coleta os serviços de servidores de um determinado ambiente.
    @SuppressWarnings("SpellCheckingInspection")
    private static void importarAmbiente(ServersConf conf, int tpAmb, Map<String, Object> resultado, String ambiente, Integer codigoUf) {
        // For each method and each VERSOES entry, six getters are queried, then getVersao once per
        // method. Only non-null answers are stored; a null just prints a notice, and an
        // L2Exception from one getter is logged so the remaining getters still run. A method is
        // added only if it got at least one value, and the environment only if at least one method
        // did.
        long inicio = System.currentTimeMillis();
        // Para cada ambiente haverá uma lista de serviços disponíveis.
        Map<String, Object> mapaMetodos = new LinkedHashMap<>();

        // Para cada lista de métodos.
        for (String metodo : METODOS) {
            // Serviços e versões disponíveis.
            Map<String, Object> mapaVersoes = new LinkedHashMap<>();

            // Para cada versão pré-definida (se há).
            for (String versaoXml : VERSOES) {
                // Chave do serviço. Null = Default (url).
                String chaveUrl = (versaoXml == null) ? "url" : String.format("url-%s", versaoXml);
                long inicioIter = System.currentTimeMillis();

                // Enviando a versão definida acima...
                try {
                    // The key carries the version suffix: versaoXml "3.10" gives "url-3.10", null
                    // gives "url".
                    String url = conf.getURL(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (url != null) {
                        mapaVersoes.put(chaveUrl, url);
                        System.out.println("URL: " + chaveUrl + " = " + url);
                    } else {
                        System.out.println("URL - NÃ£o existe: " + chaveUrl);
                    }
                } catch (L2Exception e) {
                    // Only L2Exception is caught here; any other exception from a getter
                    // propagates and ends the whole export.
                    System.err.println("Error: " + chaveUrl + ". Erro: " + e.getMessage());
                }

                // soapVersion.
                String chaveSoapVersion = (versaoXml == null) ? "soapVersion" : String.format("soapVersion-%s", versaoXml);
                try {
                    String soapVersion = conf.getSoapVersion(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (soapVersion != null) {
                        mapaVersoes.put(chaveSoapVersion, soapVersion);
                        System.out.println("SoapVersion: " + chaveSoapVersion + " = " + soapVersion);
                    } else {
                        System.out.println("SoapVersion - NÃ£o existe: " + chaveSoapVersion);
                    }
                } catch (L2Exception e) {
                    System.err.println("Error: " + chaveSoapVersion + ". Erro: " + e.getMessage());
                }

                // soapAction.
                String chaveSoapAction = (versaoXml == null) ? "soapAction" : String.format("soapAction-%s", versaoXml);
                try {
                    String soapAction = conf.getSoapAction(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (soapAction != null) {
                        mapaVersoes.put(chaveSoapAction, soapAction);
                        System.out.println("soapAction: " + chaveSoapAction + " = " + soapAction);
                    } else {
                        System.out.println("soapAction - NÃ£o existe: " + chaveSoapAction);
                    }
                } catch (L2Exception e) {
                    System.err.println("Error: " + chaveSoapAction + ". Erro: " + e.getMessage());
                }

                // soapHeader.
                String chaveSoapHeader = (versaoXml == null) ? "soapHeader" : String.format("soapHeader-%s", versaoXml);
                try {
                    String soapHeader = conf.getSoapHeader(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (soapHeader != null) {
                        mapaVersoes.put(chaveSoapHeader, soapHeader);
                        System.out.println("soapHeader: " + chaveSoapHeader + " = " + soapHeader);
                    } else {
                        System.out.println("soapHeader - NÃ£o existe: " + chaveSoapHeader);
                    }
                } catch (L2Exception e) {
                    System.err.println("soapHeader - Error: " + chaveSoapHeader + ". Erro: " + e.getMessage());
                }


                // soapEnvelop.
                String chaveSoapEnvelop = (versaoXml == null) ? "soapEnvelop" : String.format("soapEnvelop-%s", versaoXml);
                try {
                    String soapEnvelop = conf.getSoapEnvelop(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (soapEnvelop != null) {
                        mapaVersoes.put(chaveSoapEnvelop, soapEnvelop);
                        System.out.println("soapEnvelop: " + chaveSoapEnvelop + " = " + soapEnvelop);
                    } else {
                        System.out.println("soapEnvelop - NÃ£o existe: " + chaveSoapEnvelop);
                    }
                } catch (L2Exception e) {
                    System.err.println("soapEnvelop - Error: " + chaveSoapEnvelop + ". Erro: " + e.getMessage());
                }


                // soapBody.
                String chaveSoapBody = (versaoXml == null) ? "soapBody" : String.format("soapBody-%s", versaoXml);
                try {
                    String soapBody = conf.getSoapBody(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                    if (soapBody != null) {
                        mapaVersoes.put(chaveSoapBody, soapBody);
                        System.out.println("soapBody: " + chaveSoapBody + " = " + soapBody);
                    } else {
                        System.out.println("soapBody - NÃ£o existe: " + chaveSoapBody);
                    }
                } catch (L2Exception e) {
                    System.err.println("soapBody - Error: " + chaveSoapBody + ". Erro: " + e.getMessage());
                }

                long fimIter = System.currentTimeMillis();
                System.out.println("Time: " + (fimIter - inicioIter) + "ms.");
            }

            // Versão do XML.
            String chaveVersao = "versao";
            try {
                // getVersao takes no version argument, so it runs once per method; its catch takes
                // any Exception, so a failure here is logged and does not stop the export.
                String versaoMetodo = conf.getVersao(ambiente, codigoUf, tpAmb, metodo);
                if (versaoMetodo != null) {
                    mapaVersoes.put(chaveVersao, versaoMetodo);
                    System.out.println("versaoMetodo: " + chaveVersao + " = " + versaoMetodo);
                } else {
                    System.out.println("versaoMetodo - NÃ£o existe: " + chaveVersao);
                }
            } catch (Exception e) {
                System.err.println("versao - Error: " + chaveVersao + ". Erro: " + e.getMessage());
            }

            // Agrega ao mapa de métodos.
            if (mapaVersoes.size() > 0) {
                // Methods with nothing found are left out of the JSON instead of appearing as
                // empty objects.
                mapaMetodos.put(metodo, mapaVersoes);
            } else {
                System.out.println("Nada definido para: " + metodo + ", UF: " + codigoUf);
            }
        }

        // Agrega ao mapa principal.
        if (mapaMetodos.size() > 0) {
            // A named environment takes precedence over the code, since every non-UF call passes
            // 11 and keying it by code would collide with RO.
            if (ambiente != null) {
                resultado.put(ambiente, mapaMetodos);
            } else {
                resultado.put(String.valueOf(codigoUf), mapaMetodos);
            }
        } else {
            // No entry at all is added for this UF or environment.
            System.out.println("Nada definido para UF: " + codigoUf + ".");
        }
        System.out.println("Duration: " + ambiente + " = " + (System.currentTimeMillis() - inicio) + "ms.");
    }

    // Compara duas configurações carregadas do mesmo modelo.
    private static void test(String modelo) throws IOException, L2Exception {
        // Walks the same grid as export (types 2 and 1, every UF, every non-UF environment, every
        // method and version) without building any output; differences go to stderr through
        // checkEquals.
        long inicio = System.currentTimeMillis();

        // Os mesmos dois...
        ServersConf conf = ServersXML.get(modelo);
        // A second load of the same model; each of its answers is compared with conf's for
        // identical arguments.
        ServersConf conf1 = ServersXML.get(modelo);

        // 1 - Produção; 2 - Homologação.
        for (int tpAmb : new int[]{2, 1}) {

            // Ambientes por UF.
            for (Map.Entry<String, Integer> entry : UFs.entrySet()) {
                int codigoUf = entry.getValue();
                // Unlike importarAmbiente, testarAmbiente takes the UF code before the environment
                // name.
                testarAmbiente(conf, conf1, tpAmb, codigoUf, null);
            }
            // Ambientes não-UF (ambientes nacionais e secundários).
            for (String ambiente : AMBIENTEs) {
                testarAmbiente(conf, conf1, tpAmb, 11, ambiente);
                System.out.println("\n\nTempo total decorrido no teste: " + (System.currentTimeMillis() - inicio) + "ms.\n");
            }
        }

        System.out.println("\n\nTempo total do teste: " + (System.currentTimeMillis() - inicio) + "ms.\n");
    }

    // Testa um ambiente específico.
    private static void testarAmbiente(ServersConf conf, ServersConf conf1, int tpAmb, int codigoUf, String ambiente) {
        // Para cada lista de métodos.
        for (String metodo : METODOS) {

            // Para cada versão pré-definida (se há).
            for (String versaoXml : VERSOES) {

                // Enviando a versão definida acima...
                String urlConf = "ERROR";
                // A failed lookup leaves the value "ERROR", so a failure on both sides prints "E",
                // while a failure on only one side is reported as a difference.
                String urlConf1 = "ERROR";
                try {
                    urlConf = conf.getURL(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    urlConf1 = conf1.getURL(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("URL", urlConf, urlConf1);

                // soapVersion.
                String soapVersionConf = "ERROR";
                String soapVersionConf1 = "ERROR";
                try {
                    soapVersionConf = conf.getSoapVersion(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    soapVersionConf1 = conf1.getSoapVersion(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("soapVersion", soapVersionConf, soapVersionConf1);

                // soapAction.
                String soapActionConf = "ERROR";
                String soapActionConf1 = "ERROR";
                try {
                    soapActionConf = conf.getSoapAction(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    soapActionConf1 = conf1.getSoapAction(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("soapAction", soapActionConf, soapActionConf1);

                // soapHeader.
                String soapHeaderConf = "ERROR";
                String soapHeaderConf1 = "ERROR";
                try {
                    soapHeaderConf = conf.getSoapHeader(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    soapHeaderConf1 = conf1.getSoapHeader(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("soapHeader", soapHeaderConf, soapHeaderConf1);


                // soapEnvelop.
                String soapEnvelopConf = "ERROR";
                String soapEnvelopConf1 = "ERROR";
                try {
                    soapEnvelopConf = conf.getSoapEnvelop(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    soapEnvelopConf1 = conf1.getSoapEnvelop(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("soapEnvelop", soapEnvelopConf, soapEnvelopConf1);


                // soapBody.
                String soapBodyConf = "ERROR";
                String soapBodyConf1 = "ERROR";
                try {
                    soapBodyConf = conf.getSoapBody(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                try {
                    soapBodyConf1 = conf1.getSoapBody(ambiente, codigoUf, tpAmb, metodo, versaoXml);
                } catch (L2Exception e) {
                }
                checkEquals("soapBody", soapBodyConf, soapBodyConf1);
            }

            // Versão do XML.
            String versaoConf = "ERROR";
            String versaoConf1 = "ERROR";
            try {
                // As in export, any Exception from getVersao is caught here, keeping the "ERROR"
                // value.
                versaoConf = conf.getVersao(ambiente, codigoUf, tpAmb, metodo);
            } catch (Exception e) {
            }
            try {
                versaoConf1 = conf1.getVersao(ambiente, codigoUf, tpAmb, metodo);
            } catch (Exception e) {
            }
            checkEquals("versao", versaoConf, versaoConf1);
        }
    }

    // Contador de comparações; quebra a linha do console a cada 100 itens.
    private static int testCount = 0;

    // Compara os valores.
    private static void checkEquals(String nome, String valorA, String valorB) {
        // Marks: "N" both null, "_" both empty, "E" both failed, "." equal; any other case prints
        // both values on stderr. The null checks come before equals so that valorA.equals is never
        // called on null.
        testCount++;
        if (valorA == null && valorB == null) {
            System.out.print("N");
        } else if ("".equals(valorA) && "".equals(valorB)) {
            System.out.print("_");
        } else if ("ERROR".equals(valorA) && "ERROR".equals(valorB)) {
            System.out.print("E");
        } else if (valorA == null) { // && valorB != null
            System.err.println("Valores diferentes: " + nome + ", *NULL* != " + valorB);
        } else if (valorB == null) { // && valorA != null
            System.err.println("Valores diferentes: " + nome + ", " + valorA + " != *NULL*");
        } else if (!valorA.equals(valorB)) {
            // Reached only when both values are non-null and neither pair case matched.
            System.err.println("Valores diferentes: " + nome + ", " + valorA + " != " + valorB);
        } else {
            System.out.print(".");
        }
        // Every hundredth comparison ends the console line with the zero-padded count, e.g. 200
        // prints "  00200".
        if (testCount % 100 == 0) {
            System.out.println(String.format("  %05d", testCount));
        }
    }

}
