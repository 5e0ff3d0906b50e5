/*
 * Runs commands on a native fiscal-device driver that is loaded through JNA, and returns each
 * reply as a map. Each public command first gets a session number from proximaSessao, which
 * records it in the shared ultimasSessoes history. It then passes that number and its arguments to
 * the matching native call and hands the pipe-delimited reply to processarResposta.
 * processarResposta names each field by its position, using the command's own field list, and
 * converts the date and base64 fields it is told about. The static initializer runs once, when the
 * class loads, so the library is bound before any command runs.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SATComandos
{
    /**
     * Marker values in a formatacoes map: a field mapped to FORMATO_DATA goes through
     * DateUtils.getDate, and one mapped to FORMATO_BASE64 is decoded to text.
     */
    private static final String FORMATO_DATA = "dh";
    private static final String FORMATO_BASE64 = "base64";
    /**
     * Shared empty map for commands whose replies need no conversion; it is never written here, so
     * all callers see it empty.
     */
    private static final Map<String, String> SEM_FORMATACAO = new TreeMap<>();
    /**
     * Names, in position order, for the fields of replies that use the short six-field layout.
     */
    private static final String[] RESPOSTA_BASICA = new String[] {"numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", "CSR"};
     
    private static SATDriverDLL dll;
    static  {
        // Must be set before loadLibrary below, which reads the search path when loading. It
        // adds C:/SAT/ and the working directory to any path already set.
        String caminho = System.getProperty("jna.library.path");
        System.setProperty("jna.library.path", (caminho == null ? "" : caminho + File.pathSeparator) + "C:/SAT/" + File.pathSeparator + ".");
        NativeLibrary.addSearchPath("BemaSAT", ".");
        NativeLibrary.addSearchPath("BemaSAT", "C:/SAT/");
       
        // os.arch is the JVM's architecture, so a value such as "amd64" selects x64/SAT and
        // anything without "64" selects x32/SAT.
        boolean is64 = System.getProperty("os.arch").contains("64");
        String nomeDLL = (is64? "x64/SAT": "x32/SAT");
        dll = Native.loadLibrary(nomeDLL, SATDriverDLL.class);
    }

   /**
    * Session numbers handed out most recently, oldest first, so that new random numbers do not
    * repeat them; trimmed to 100 entries in proximaSessao.
    */
   private static List<Integer> ultimasSessoes = new ArrayList<>();

   // Número aleatório com exatamente a quantidade de dígitos informada
   private static int getRandom( int digitos )
   {
      // limite becomes 10^digitos, e.g. 1,000,000 for 6, so nextInt returns 0..999,999.
      int limite = 1;
      for( int k = 0; k < digitos; k++ )
         limite *= 10;
      int valor = new Random().nextInt( limite );
      // Values below limite/10 (100,000 for 6 digits) have too few digits and are drawn again, so
      // the result is always in 100000..999999.
      if( valor >= limite/10 )
         return valor;
      return getRandom(digitos);
   }

   /**
    * A positive caller number is used as it is, even if it is already in the history; zero or a
    * negative value asks for a fresh six-digit number that is not in the history.
    */
   public static int proximaSessao(int numeroSessao)
   {
      if( numeroSessao <= 0 )
      {
         numeroSessao = getRandom(6);
         while( ultimasSessoes.contains(numeroSessao) )
            numeroSessao = getRandom(6);
      }
      // Every returned number is recorded, and the oldest is dropped once the list passes 100, so
      // only the last 100 are avoided.
      ultimasSessoes.add(numeroSessao);
      if( ultimasSessoes.size() > 100 )
         ultimasSessoes.remove(0);
      return numeroSessao;
   }

    public static Map<String,Object> AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String cnpj, int cUF)
    {
      int proximaSessao = proximaSessao(numeroSessao);
      // The generated session number, not the caller's argument, is the one sent to the library.
      String resposta = dll.AtivarSAT(proximaSessao, subComando, codigoDeAtivacao, cnpj, cUF);
        return processarResposta(resposta, 
                RESPOSTA_BASICA,SEM_FORMATACAO);
    }

    public static Map<String,Object> ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado)
    {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ComunicarCertificadoICPBRASIL(proximaSessao, codigoDeAtivacao, certificado);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    public static Map<String,Object> EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda)
    {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.EnviarDadosVenda(proximaSessao, codigoDeAtivacao, dadosVenda);
        return _processaRespostaVenda(resposta);
    }

    /**
     * Parses a sale reply string without calling the library; EnviarDadosVenda uses it for the
     * reply it gets back.
     */
    public static Map<String,Object> _processaRespostaVenda(String resposta)
    {
        Map<String, String> formatacoes = new TreeMap<>();
        formatacoes.put("timeStamp", FORMATO_DATA);
        formatacoes.put("arquivoCFeBase64", FORMATO_BASE64);
        return processarResposta(resposta, 
                new String[] {
                    "numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "mensagemSEFAZ", 
                    "arquivoCFeBase64", "timeStamp", "chaveConsulta", "valorTotalCFe", 
                    "CPFCNPJValue", "assinaturaQRCODE"}, 
                formatacoes);
    }

    /**
     * The cancel reply is parsed with the same field names and conversions as a sale reply.
     */
    public static Map<String,Object> CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, 
            String chave, String dadosCancelamento) 
    {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.CancelarUltimaVenda(proximaSessao, codigoDeAtivacao, chave, dadosCancelamento);
        Map<String, String> formatacoes = new TreeMap<>();
        formatacoes.put("timeStamp", FORMATO_DATA);
        formatacoes.put("arquivoCFeBase64", FORMATO_BASE64);
        return processarResposta(resposta, 
                new String[] {"numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", 
                    "mensagemSEFAZ", "arquivoCFeBase64", "timeStamp", "chaveConsulta", 
                    "valorTotalCFe", "CPFCNPJValue", "assinaturaQRCODE"}, 
                formatacoes);
    }

    public static Map<String,Object> ConsultarSAT(int numeroSessao)
    {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ConsultarSAT(proximaSessao);
        // A new empty map here has the same effect as SEM_FORMATACAO, so no field is converted.
        return processarResposta(resposta, 
                RESPOSTA_BASICA,
                new TreeMap<>());
    }

    public static Map<String,Object> TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda)
    {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.TesteFimAFim(proximaSessao, codigoDeAtivacao, dadosVenda);
        Map<String, String> formatacoes = new TreeMap<>();
        formatacoes.put("timeStamp", FORMATO_DATA);
        formatacoes.put("arquivoCFeBase64", FORMATO_BASE64);
        return processarResposta(resposta, 
                new String[] {"numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", 
                    "arquivoCFeBase64", "timeStamp", "numDocFiscal", "chaveConsulta"}, 
                formatacoes);
    }

    /**
     * Status replies carry many fields, and three date fields among them are converted, with the
     * raw text kept under _ORIGINAL keys.
     */
    public static Map<String, Object> ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ConsultarStatusOperacional(proximaSessao, codigoDeAtivacao);
        Map<String, String> formatacoes = new TreeMap<>();
        formatacoes.put("DH_ULTIMA", FORMATO_DATA);
        formatacoes.put("DH_CFe", FORMATO_DATA);
        formatacoes.put("DH_ATUAL", FORMATO_DATA);
        return processarResposta(resposta, 
                new String[] {
                    "numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", 
                    "NSERIE", "TIPO_LAN", "LAN_IP", "MAC", "LAN_MASK", "LAN_GW", 
                    "LAN_DNS_1", "LAN_DNS_2", "STATUS_LAN", "NIVEL_BATERIA", "MT_TOTAL", 
                    "MT_USADA", "DH_ATUAL", "VER_SB", "VER_LAYOUT", "ULTIMO_CF-E-SAT", 
                    "LISTA_ INICIAL", "LISTA_ FINAL", "DH_CFe", "DH_ULTIMA", 
                    "CERT_EMISSAO", "CERT_VENCIMENTO", "ESTADO_OPERACAO", "OUTROS"}, 
                formatacoes);
    }

    public static Map<String, Object> ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ConsultarNumeroSessao(proximaSessao, codigoDeAtivacao, cNumeroDeSessao);
        return processarResposta(resposta, 
                RESPOSTA_BASICA,
                SEM_FORMATACAO);
    }

    public static Map<String, Object> ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String configuracao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ConfigurarInterfaceDeRede(proximaSessao, codigoDeAtivacao, configuracao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    public static Map<String, Object> AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.AssociarAssinatura(proximaSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
        // The field layout matches RESPOSTA_BASICA for the first two fields, then differs because
        // a CCCC field sits in third position.
        return processarResposta(resposta, 
                new String[] {"numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "mensagemSEFAZ"}, 
                SEM_FORMATACAO);
    }
    
    public static Map<String, Object> AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.AtualizarSoftwareSAT(proximaSessao, codigoDeAtivacao);
        return processarResposta(resposta, 
                RESPOSTA_BASICA,
                SEM_FORMATACAO);
    }
    
    public static Map<String, Object> ExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.ExtrairLogs( proximaSessao, codigoDeAtivacao );
        Map<String, String> formatacoes = new TreeMap<>();
        formatacoes.put("ArquivoLog", FORMATO_BASE64);
        return processarResposta(resposta, 
                new String[] {"numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "ArquivoLog"}, 
                formatacoes);
    }
    
    public static Map<String, Object> BloquearSAT(int numeroSessao, String codigoDeAtivacao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.BloquearSAT(proximaSessao, codigoDeAtivacao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    public static Map<String, Object> DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
      int proximaSessao = proximaSessao(numeroSessao);
      String resposta = dll.DesbloquearSAT(proximaSessao, codigoDeAtivacao);
        return processarResposta(resposta, 
                RESPOSTA_BASICA,
                SEM_FORMATACAO);
    }

    public static Map<String, Object> TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, 
            String opcao, String novoCodigo, String confNovoCodigo) 
    {
      int proximaSessao = proximaSessao(numeroSessao);
      // Parsing opcao happens after proximaSessao has already recorded the session, so a
      // non-numeric opcao throws NumberFormatException with that number used up and no native call
      // made.
      String resposta = dll.TrocarCodigoDeAtivacao(proximaSessao, codigoDeAtivacao, Integer.parseInt(opcao.trim()), novoCodigo, confNovoCodigo);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO );
    }
    
    private static Map<String, Object> processarResposta(String resposta, String[] campos, Map<String, String> formatacoes)
    {
        // The pipe is escaped because split takes a regex, and split drops trailing empty strings:
        // "a|b||" gives two parts, so trailing empty fields get no key, while empty fields in the
        // middle are kept as "". A null reply throws here.
        String[] partes = resposta.split("\\|");
        Map<String, Object> resultado = new TreeMap<>();
        // The unsplit reply is always kept, so callers can still read it when the field count
        // differs from the expected layout.
        resultado.put("RESPOSTA_COMPLETA", resposta);
        
        for(int i = 0; i < partes.length; i++)
        {
            Object valor = partes[i];
            String nome;
            // Parts beyond the known names get numbered keys from 1: with six names and eight
            // parts, parts 6 and 7 become CSR_1 and CSR_2. These extra parts are never converted.
            if(i >= campos.length)
            {
                // Partes excedentes recebem o nome do último campo com sufixo numérico
                String ultimoCampo = campos[campos.length - 1];
                nome = ultimoCampo + "_" + (1 + (i - campos.length));
            }
            else
            {
                nome = campos[i];
                // The raw text is stored under nome_ORIGINAL before the value is replaced, so both
                // the converted and the original forms reach the caller.
                if(FORMATO_DATA.equals(formatacoes.get(nome)))
                {
                    resultado.put(nome + "_ORIGINAL", valor);
                    valor = DateUtils.getDate(valor);
                }
                if( FORMATO_BASE64.equals(formatacoes.get(nome)))
                {
                    resultado.put(nome + "_ORIGINAL", valor);
                    // Decoded bytes become text as UTF-8.
                    valor = new String(Base64.decode((String)valor), StandardCharsets.UTF_8);
                }
            }
            // resultado is a TreeMap, so keys come out sorted by name, not in reply order.
            resultado.put(nome, valor);
        }
        return resultado;
    }
}
