/*
 * Flattens the service settings that ServersXML.get returns for one document type into a nested
 * JSON file, then checks those settings by loading them twice and comparing every value. The
 * static METODOS array is shared state: the caller points it at one of the METODOS_* lists before
 * calling export and test, and both walk it together with VERSOES, UFs and AMBIENTEs. export
 * builds maps keyed by tpAmb, then by state code or environment name, then by method, then by
 * per-version field, filling each target through importarAmbiente. test walks the same grid
 * through testarAmbiente, and checkEquals prints one symbol per comparison and counts them in
 * testCount.
 */
package br.com.dorrenex.api.sefaz;

import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * All members are static, and it runs as a standalone program through main; the only mutable state
 * is METODOS and testCount.
 */
public class ServersXmlToJSON
{
    /**
     * Version suffixes tried for every method. The trailing null asks for the unversioned value
     * and yields plain keys such as "url" instead of "url-4.00". With seven entries, each method
     * costs seven lookups per target.
     */
    private static final String[] VERSOES = {"4.00", "3.10", "3.00", "2.00", "1.01", "1.00", null};
    /**
     * This is not final and is null until assigned. It must be set to the METODOS_* array matching
     * the type before export or test runs, because a for-each over a null array throws
     * NullPointerException.
     */
    private static String[] METODOS;

    /**
     * Method names passed to ServersConf for the NFCE type; the same strings become the method
     * keys in the JSON output.
     */
    private static final String[] METODOS_NFCE = {"NfeStatusServico", "RecepcaoEvento", "NfeConsultaCadastro"
            , "NfeInutilizacao", "NfeConsultaProtocolo", "NFeAutorizacao", "NFeRetAutorizacao"
            , "NFCeQrCode", "urlChave", "NFeDistribuicaoDFe", "NfeConsultaDest", "NfeDownloadNF"};

    private static final String[] METODOS_NFE = {"NfeStatusServico", "RecepcaoEvento", "NfeConsultaCadastro"
            , "NfeInutilizacao", "NfeConsultaProtocolo", "NFeAutorizacao", "NFeRetAutorizacao"
            , "NfeDistribuicaoDFe", "NfeConsultaDest", "NfeDownloadNF"};

    /**
     * Sixteen CTE method names, the list main uses. Each one adds 7 version lookups per target in
     * export and 43 comparisons per target in test.
     */
    private static final String[] METODOS_CTE = {"CteRecepcao", "CteRetRecepcao", "CteCancelamento"
            , "CteInutilizacao", "CteConsultaProtocolo", "CteStatusServico", "CteRecepcaoEvento"
            , "CTeRecepcaoOS", "CTeDistribuicaoDFe", "qrCodCTE"
            , "CTeConsultaV4", "CTeRecepcaoEventoV4", "CTeRecepcaoSincV4", "CTeStatusServicoV4"
            , "CTeRecepcaoOSV4", "CTeRecepcaoGTVeV4"};

    private static final String[] METODOS_MDFE = {"MDFeRecepcao", "MDFeRetRecepcao", "MDFeRecepcaoEvento"
            , "MDFeConsulta", "MDFeStatusServico", "MDFeConsNaoEnc"};

    private static final String[] METODOS_GNRE = {"GnreLoteRecepcao", "GnreConfigUF", "GnreResultadoLote"};

    /**
     * A TreeMap iterates in alphabetical key order (AC, AL, AM, AP, BA, ...), so states are
     * visited and written in that order rather than by numeric code. Only the numeric values reach
     * the lookups and the JSON keys.
     */
    private static final Map<String, Integer> UFs = new TreeMap<String, Integer>();

    /**
     * Fills the 27 two-letter keys with their numeric codes once, at class load, before main runs.
     */
    static
    {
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
     * Runs the export-then-test pair for the CTE type only and prints the elapsed time. importAll
     * covers every type.
     */
    public static void main(String[] args) throws IOException, L2Exception
    {
        System.out.println("INICIO...");

        long inicio = System.currentTimeMillis();

        String tipo = "CTE";
        // METODOS must match tipo before export and test run, since both read it instead of taking
        // the list as a parameter.
        METODOS = ServersXmlToJSON.METODOS_CTE;
        export(tipo);
        // test reloads the configuration itself, so it does not depend on the file export just
        // wrote.
        test("CTE");

        long fim = System.currentTimeMillis();

        System.out.println("\n\nTotal: " + (fim - inicio) + "ms.");
        System.out.println("FIM.");
    }

    @SuppressWarnings("unused")
    public static void importAll() throws IOException, L2Exception
    {
        String tipo = "NFCE";
        METODOS = ServersXmlToJSON.METODOS_NFCE;
        export(tipo);
        test(tipo);

        tipo = "NFE";
        METODOS = ServersXmlToJSON.METODOS_NFE;
        export(tipo);
        test(tipo);

        tipo = "CTE";
        METODOS = ServersXmlToJSON.METODOS_CTE;
        export(tipo);
        test(tipo);

        tipo = "MDFE";
        METODOS = ServersXmlToJSON.METODOS_MDFE;
        export(tipo);
        test(tipo);

        tipo = "GNRE";
        METODOS = ServersXmlToJSON.METODOS_GNRE;
        export(tipo);
        test(tipo);
    }

    /**
     * Named national and contingency environments, exported after the states. Each is looked up
     * with state code 11 and stored under its own name instead of a number.
     */
    private static String[] AMBIENTEs = {"AN", "SVAN", "SVC-AN", "SVRS", "SVSP", "SVC-RS"};

    /**
     * Builds the whole map for one tipo and writes it as a UTF-8 JSON file named after tipo. total
     * sums the lookups importarAmbiente attempts, not the values it finds. For CTE that is 16
     * methods × 7 versions × (27 states + 6 environments) × 2 tpAmb = 7392.
     */
    private static void export(String tipo) throws IOException
    {
        int total = 0;
        long inicio = System.currentTimeMillis();

        System.out.println("Exportando: " + tipo);
        ServersConf conf = ServersXML.get(tipo);

        // LinkedHashMap keeps insertion order, so key "2" appears before "1" in the JSON.
        Map<String, Object> mapa = new LinkedHashMap<>();

        // Both tpAmb values go through the same states and environments. 2 is processed first and
        // becomes the first top-level key.
        for (int tpAmb : new int[]{2, 1})
        {
            // A fresh map per tpAmb, so states and environments of the two tpAmb values never mix.
            Map<String, Object> mapaUFs = new LinkedHashMap<>();

            for (Map.Entry<String, Integer> entry : UFs.entrySet())
            {
                // Passing a null ambiente makes the lookup go by state code. The result lands
                // under the code as a string, e.g. "35".
                total += importarAmbiente(conf, tpAmb, mapaUFs, null, entry.getValue());
                System.out.println("Tempo total decorrido: " + (System.currentTimeMillis() - inicio) + "ms. Qtd: " + total);
            }

            // Ambientes nacionais e de contingencia usam a UF 11
            for (String ambiente : AMBIENTEs)
            {
                // The environments share one map with the states. A name key such as "SVRS" cannot
                // clash with the numeric keys; the state 11 entry stays as "11".
                total += importarAmbiente(conf, tpAmb, mapaUFs, ambiente, 11);
                System.out.println("Tempo total decorrido: " + (System.currentTimeMillis() - inicio) + "ms. Qtd: " + total);
            }

            // The tpAmb number is turned into a string key so the JSON object has keys "2" and
            // "1".
            mapa.put(String.valueOf(tpAmb), mapaUFs);
        }

        String json = JsonUtils.toJson(mapa);

        System.out.println(json);

        // Try-with-resources closes the stream even if the write throws. FileOutputStream created
        // from a name replaces any existing file; for CTE the name ends in
        // "l2s-sefaz-CTE-config.json".
        try (FileOutputStream out = new FileOutputStream("C:\\Users\\developer\\Documents\\L2\\APIS\\MakerAPI\\Java5\\src\\br\\com\\l2software\\api\\sefaz" + "\\l2s-sefaz-" + tipo + "-config.json"))
        {
            // An explicit charset makes the bytes independent of the platform default encoding.
            out.write(json.getBytes("UTF-8"));
        }

        System.out.println("Tempo total da exportaÃ§Ã£o: " + (System.currentTimeMillis() - inicio) + "ms. Qtd: " + total);
    }

    @SuppressWarnings(
        {"rawtypes", "unchecked"})
    private static int importarAmbiente(ServersConf conf, int tpAmb, Map<String, Object> mapa, String ambiente, Integer uf)
    {
        int total = 0;
        long inicio = System.currentTimeMillis();

        Map<String, Object> mapaMetodos = new LinkedHashMap<String, Object>();

        for (String metodo : METODOS)
        {
            // Holds the fields of all versions of one method plus its "versao". The per-version
            // keys carry a suffix, so entries from different versions do not overwrite each other.
            Map<String, Object> mapaVersoes = new LinkedHashMap<String, Object>();

            for (String versaoSoap : VERSOES)
            {
                // Key derivation, used the same way by the five fields below: versaoSoap "3.10"
                // gives "url-3.10", and null gives "url".
                String chaveUrl = versaoSoap == null ? "url" : String.format("url-%s", versaoSoap);
                long inicioVersao = System.currentTimeMillis();

                try
                {
                    // A null return means no URL is configured for this combination. It is logged
                    // and not put into the map.
                    String url = conf.getURL(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (url != null)
                    {
                        mapaVersoes.put(chaveUrl, url);
                        System.out.println("URL: " + chaveUrl + " = " + url);
                    }
                    else
                    {
                        System.out.println("URL - NÃ£o existe: " + chaveUrl);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("Error: " + chaveUrl + ". Erro: " + e.getMessage());
                }

                String chaveSoapVersion = versaoSoap == null ? "soapVersion" : String.format("soapVersion-%s", versaoSoap);
                try
                {
                    String soapVersion = conf.getSoapVersion(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (soapVersion != null)
                    {
                        mapaVersoes.put(chaveSoapVersion, soapVersion);
                        System.out.println("SoapVersion: " + chaveSoapVersion + " = " + soapVersion);
                    }
                    else
                    {
                        System.out.println("SoapVersion - NÃ£o existe: " + chaveSoapVersion);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("Error: " + chaveSoapVersion + ". Erro: " + e.getMessage());
                }

                String chaveSoapAction = versaoSoap == null ? "soapAction" : String.format("soapAction-%s", versaoSoap);
                try
                {
                    String soapAction = conf.getSoapAction(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (soapAction != null)
                    {
                        mapaVersoes.put(chaveSoapAction, soapAction);
                        System.out.println("soapAction: " + chaveSoapAction + " = " + soapAction);
                    }
                    else
                    {
                        System.out.println("soapAction - NÃ£o existe: " + chaveSoapAction);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("Error: " + chaveSoapAction + ". Erro: " + e.getMessage());
                }

                String chaveSoapHeader = versaoSoap == null ? "soapHeader" : String.format("soapHeader-%s", versaoSoap);
                try
                {
                    String soapHeader = conf.getSoapHeader(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (soapHeader != null)
                    {
                        mapaVersoes.put(chaveSoapHeader, soapHeader);
                        System.out.println("soapHeader: " + chaveSoapHeader + " = " + soapHeader);
                    }
                    else
                    {
                        System.out.println("soapHeader - NÃ£o existe: " + chaveSoapHeader);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("soapHeader - Error: " + chaveSoapHeader + ". Erro: " + e.getMessage());
                }

                String chaveSoapEnvelop = versaoSoap == null ? "soapEnvelop" : String.format("soapEnvelop-%s", versaoSoap);
                try
                {
                    String soapEnvelop = conf.getSoapEnvelop(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (soapEnvelop != null)
                    {
                        mapaVersoes.put(chaveSoapEnvelop, soapEnvelop);
                        System.out.println("soapEnvelop: " + chaveSoapEnvelop + " = " + soapEnvelop);
                    }
                    else
                    {
                        System.out.println("soapEnvelop - NÃ£o existe: " + chaveSoapEnvelop);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("soapEnvelop - Error: " + chaveSoapEnvelop + ". Erro: " + e.getMessage());
                }

                String chaveSoapBody = versaoSoap == null ? "soapBody" : String.format("soapBody-%s", versaoSoap);
                try
                {
                    String soapBody = conf.getSoapBody(ambiente, uf, tpAmb, metodo, versaoSoap);

                    if (soapBody != null)
                    {
                        mapaVersoes.put(chaveSoapBody, soapBody);
                        System.out.println("soapBody: " + chaveSoapBody + " = " + soapBody);
                    }
                    else
                    {
                        System.out.println("soapBody - NÃ£o existe: " + chaveSoapBody);
                    }
                }
                catch (L2Exception e)
                {
                    System.err.println("soapBody - Error: " + chaveSoapBody + ". Erro: " + e.getMessage());
                }

                long fimVersao = System.currentTimeMillis();
                System.out.println("Time: " + (fimVersao - inicioVersao) + "ms.");

                // Counts each version iteration whether or not any field was found, so the total
                // measures work done, not entries written.
                total++;
            }

            // versao is fetched once per method, not per version. Its plain key cannot collide
            // with the suffixed keys above.
            String chaveVersao = "versao";

            try
            {
                // This one catches any Exception, wider than the L2Exception caught for the
                // per-version fields. A failure only logs and leaves versao out.
                String versao = conf.getVersao(ambiente, uf, tpAmb, metodo);

                if (versao != null)
                {
                    mapaVersoes.put(chaveVersao, versao);
                    System.out.println("versaoMetodo: " + chaveVersao + " = " + versao);
                }
                else
                {
                    System.out.println("versaoMetodo - NÃ£o existe: " + chaveVersao);
                }
            }
            catch (Exception e)
            {
                System.err.println("versao - Error: " + chaveVersao + ". Erro: " + e.getMessage());
            }

            // A method with no field at all is left out, so the JSON never holds empty method
            // objects.
            if (mapaVersoes.size() > 0)
            {
                mapaMetodos.put(metodo, mapaVersoes);
            }
            else
            {
                System.out.println("Nada definido para: " + metodo + ", UF: " + uf);
            }
        }

        // A target where no method had anything is omitted entirely, so that state or environment
        // is missing from the JSON rather than present as empty.
        if (mapaMetodos.size() > 0)
        {
            if (ambiente != null)
            {
                mapa.put(ambiente, mapaMetodos);
            }
            else
            {
                mapa.put(String.valueOf(uf), mapaMetodos);
            }
        }
        else
        {
            System.out.println("Nada definido para UF: " + uf + ".");
        }

        System.out.println("Duration: " + ambiente + " = " + (System.currentTimeMillis() - inicio) + "ms. Qtd: " + total);

        return total;
    }

    private static int testCount = 0;

    /**
     * Loads the configuration twice, independently, and compares the two copies over the same
     * tpAmb, state and environment grid that export uses. Differences go to stderr and matches
     * print as progress symbols.
     */
    private static void test(String tipo) throws IOException, L2Exception
    {
        long inicio = System.currentTimeMillis();

        // Duas configuracoes carregadas de forma independente, comparadas valor a valor
        ServersConf conf = ServersXML.get(tipo);
        ServersConf conf1 = ServersXML.get(tipo);

        // Same order as export, so the progress output lines up with the exported structure.
        for (int tpAmb : new int[]{2, 1})
        {
            for (Map.Entry<String, Integer> entry : UFs.entrySet())
            {
                testarAmbiente(conf, conf1, tpAmb, entry.getValue(), null);
            }

            for (String ambiente : AMBIENTEs)
            {
                testarAmbiente(conf, conf1, tpAmb, 11, ambiente);
                System.out.println("\n\nTempo total decorrido no teste: " + (System.currentTimeMillis() - inicio) + "ms.\n");
            }
        }

        System.out.println("\n\nTempo total do teste: " + (System.currentTimeMillis() - inicio) + "ms.\n");
    }

    /**
     * Compares conf and conf1 on one target for every method and version. That is six fields per
     * version plus versao per method: 43 checks per method, or 688 per target for CTE.
     */
    private static void testarAmbiente(ServersConf conf, ServersConf conf1, int tpAmb, int uf, String ambiente)
    {
        for (String metodo : METODOS)
        {
            for (String versaoSoap : VERSOES)
            {
                // "ERROR" stays as the value when a call throws, since the catch blocks are empty.
                // Two failures therefore compare equal and print "E", while a failure on only one
                // side shows up as a difference.
                String url1 = "ERROR";
                String url2 = "ERROR";

                try
                {
                    url1 = conf.getURL(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    url2 = conf1.getURL(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                // Each field is compared right after both loads are queried, so a mismatch message
                // names the field that differed.
                checkEquals("URL", url1, url2);

                String soapVersion1 = "ERROR";
                String soapVersion2 = "ERROR";

                try
                {
                    soapVersion1 = conf.getSoapVersion(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    soapVersion2 = conf1.getSoapVersion(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                checkEquals("soapVersion", soapVersion1, soapVersion2);

                String soapAction1 = "ERROR";
                String soapAction2 = "ERROR";
                try
                {
                    soapAction1 = conf.getSoapAction(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    soapAction2 = conf1.getSoapAction(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                checkEquals("soapAction", soapAction1, soapAction2);

                String soapHeader1 = "ERROR";
                String soapHeader2 = "ERROR";
                try
                {
                    soapHeader1 = conf.getSoapHeader(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    soapHeader2 = conf1.getSoapHeader(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                checkEquals("soapHeader", soapHeader1, soapHeader2);

                String soapEnvelop1 = "ERROR";
                String soapEnvelop2 = "ERROR";
                try
                {
                    soapEnvelop1 = conf.getSoapEnvelop(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    soapEnvelop2 = conf1.getSoapEnvelop(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                checkEquals("soapEnvelop", soapEnvelop1, soapEnvelop2);

                String soapBody1 = "ERROR";
                String soapBody2 = "ERROR";
                try
                {
                    soapBody1 = conf.getSoapBody(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }

                try
                {
                    soapBody2 = conf1.getSoapBody(ambiente, uf, tpAmb, metodo, versaoSoap);
                }
                catch (L2Exception e)
                {
                }
                checkEquals("soapBody", soapBody1, soapBody2);
            }

            // versao uses the same "ERROR" fallback but catches any Exception, matching
            // importarAmbiente.
            String versao1 = "ERROR";
            String versao2 = "ERROR";
            try
            {
                versao1 = conf.getVersao(ambiente, uf, tpAmb, metodo);
            }
            catch (Exception e)
            {
            }

            try
            {
                versao2 = conf1.getVersao(ambiente, uf, tpAmb, metodo);
            }
            catch (Exception e)
            {
            }
            checkEquals("versao", versao1, versao2);
        }
    }

    /**
     * The order of the branches matters. Both-null, both-empty and both-"ERROR" are settled first,
     * then the two one-sided null cases. By the final equals call valor1 is therefore non-null, so
     * it cannot throw NullPointerException.
     */
    private static void checkEquals(String campo, String valor1, String valor2)
    {
        // This runs once per comparison whatever the outcome, so the count includes matches,
        // mismatches and error pairs alike.
        testCount++;

        if (valor1 == null && valor2 == null)
        {
            // Single-character marks without a newline build a progress line: N both null, _ both
            // empty, E both failed, . equal.
            System.out.print("N");
        }
        else if ("".equals(valor1) && "".equals(valor2))
        {
            System.out.print("_");
        }
        else if ("ERROR".equals(valor1) && "ERROR".equals(valor2))
        {
            System.out.print("E");
        }
        else if (valor1 == null && valor2 != null)
        {
            System.err.println("Valores diferentes: " + campo + ", *NULL* != " + valor2);
        }
        else if (valor1 != null && valor2 == null)
        {
            System.err.println("Valores diferentes: " + campo + ", " + valor1 + " != *NULL*");
        }
        else if (!valor1.equals(valor2))
        {
            System.err.println("Valores diferentes: " + campo + ", " + valor1 + " != " + valor2);
        }
        else
        {
            System.out.print(".");
        }

        // Every hundredth check ends the progress line with the count zero-padded to five digits,
        // e.g. check 100 prints "  00100".
        if ((testCount % 100) == 0)
        {
            System.out.println(String.format("  %05d", testCount));
        }
    }
}
