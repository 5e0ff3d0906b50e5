/*
 * Wraps the native SAT driver, loaded through JNA, in static methods that each send one command
 * and return the driver's pipe-separated reply as a sorted map of named fields. Every command
 * first passes its session through proximaSessao, which picks a random six-digit number when given
 * zero or less and records it in a shared list of the last 100 sessions. The driver's text then
 * goes to processarResposta, together with the field names for that command and a map marking
 * which fields are dates or base64. The library is loaded when the class is initialized, so any
 * library path setting must be in place before any method here runs.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;

import com.sun.jna.Native;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SATComandos {

    /**
     * Marker values for a command's field-format map: "dh" fields are parsed with
     * DateUtils.getDate, and "base64" fields are decoded into text.
     */
    private static final String FORMATO_DATA = "dh";
    private static final String FORMATO_BASE64 = "base64";

    /**
     * Shared empty format map for commands whose replies need no conversion; the code here only
     * reads it and never fills it.
     */
    private static final Map<String, String> SEM_FORMATACAO = new TreeMap<String, String>();
    /**
     * Field names for replies of up to six parts; processarResposta names any further parts CSR_1,
     * CSR_2 and so on.
     */
    private static final String[] RESPOSTA_BASICA = new String[]{
        "numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", "CSR"
    };

    /**
     * DRIVER DA LIB
     */
    private static SATDriverDLL dll = (SATDriverDLL) Native.loadLibrary("SAT", SATDriverDLL.class);

    /**
     * Retorna um numero aleatorio com a quantidade de digitos informada
     */
    private static int getRandom(int tamanho) {
        // max becomes 10 to the power tamanho. A tamanho above 9 overflows int, so only 1 to 9
        // digits give meaningful bounds.
        int max = 1;
        for (int i = 0; i < tamanho; i++) {
            max = max * 10;
        }
        // Draws from 0 to max-1 and keeps only values with exactly tamanho digits. For 6, max is
        // 1,000,000, and a draw below 100,000, such as 42,000, is retried by recursion. For
        // tamanho 0, max is 1, the draw is 0, and 0 >= 0 returns it.
        int resultado = new Random().nextInt(max);
        if (resultado >= (max / 10)) {
            return resultado;
        } else {
            return getRandom(tamanho);
        }
    }

    /**
     * Sessions handed out so far, oldest first, capped at 100 entries by proximaSessao and shared
     * by all commands.
     */
    private static List<Integer> ultimasSessoes = new ArrayList();

    /**
     * Gera uma nova sessao se for informado menos que 1 e registra a sessao
     * entre as ultimas usadas.
     */
    public static int proximaSessao(int num) {
        // Only non-positive numbers are replaced; a positive number is used as given, even if it
        // is already in the list.
        if (num <= 0) {
            num = getRandom(6);
            // Redraws until the random number is not among the recorded sessions.
            while (ultimasSessoes.contains(num)) {
                num = getRandom(6);
            }
        }

        // Every session, generated or given, is recorded. On the 101st entry the oldest is
        // dropped, so a new number is unique only against the last 100.
        ultimasSessoes.add(num);
        if (ultimasSessoes.size() > 100) {
            ultimasSessoes.remove(0);
        }
        return num;
    }

    //<editor-fold defaultstate="collapsed" desc=" SAT ">
    /**
     * Executa o comando AtivarSAT do driver.
     */
    public static Map<String, Object> AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF) {
        // The session is resolved before the driver call, so the number sent is the one recorded.
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.AtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
        // Inline array holding the same names as RESPOSTA_BASICA.
        return processarResposta(resposta,
                new String[]{"numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", "CSR"},
                SEM_FORMATACAO);
    }

    /**
     * Envia um certificado ICP-Brasil para o SAT.
     */
    public static Map<String, Object> ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.ComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Envia o XML do CF-e de venda para o SAT.
     */
    public static Map<String, Object> EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
        // timeStamp becomes a date and arquivoCFeBase64 becomes the decoded CF-e text, and both
        // keep their raw values under _ORIGINAL keys.
        Map<String, String> camposFormatos = new TreeMap();
        camposFormatos.put("timeStamp", FORMATO_DATA);
        camposFormatos.put("arquivoCFeBase64", FORMATO_BASE64);
        // Names are matched by position, so this order must follow the reply's field order; CCCC
        // is third here, unlike in RESPOSTA_BASICA.
        return processarResposta(resposta,
                new String[]{
                    "numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "mensagemSEFAZ",
                    "arquivoCFeBase64", "timeStamp", "chaveConsulta", "valorTotalCFe",
                    "CPFCNPJValue", "assinaturaQRCODE"
                },
                camposFormatos);
    }

    /**
     * Cancela a última venda, gerando o CF-e de cancelamento.
     */
    public static Map<String, Object> CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
        Map<String, String> camposFormatos = new TreeMap();
        camposFormatos.put("timeStamp", FORMATO_DATA);
        camposFormatos.put("arquivoCFeBase64", FORMATO_BASE64);
        // Same field list and conversions as EnviarDadosVenda.
        return processarResposta(resposta,
                new String[]{
                    "numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "mensagemSEFAZ",
                    "arquivoCFeBase64", "timeStamp", "chaveConsulta", "valorTotalCFe",
                    "CPFCNPJValue", "assinaturaQRCODE"
                },
                camposFormatos);
    }

    /**
     * Consulta o SAT.
     */
    public static Map<String, Object> ConsultarSAT(int numeroSessao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.ConsultarSAT(numeroSessao);

        // A fresh empty TreeMap, so, as with SEM_FORMATACAO, no field is converted.
        return processarResposta(resposta, RESPOSTA_BASICA, new TreeMap());
    }

    /**
     * Envia o XML do CF-e para o teste fim-a-fim.
     */
    public static Map<String, Object> TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);

        // Like the sale reply but without CCCC, valorTotalCFe and the fields after it, and with
        // numDocFiscal placed before chaveConsulta.
        Map<String, String> camposFormatos = new TreeMap();
        camposFormatos.put("timeStamp", FORMATO_DATA);
        camposFormatos.put("arquivoCFeBase64", FORMATO_BASE64);
        return processarResposta(resposta,
                new String[]{
                    "numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ",
                    "arquivoCFeBase64", "timeStamp", "numDocFiscal", "chaveConsulta"
                },
                camposFormatos);
    }

    /**
     * Consulta o status operacional do SAT.
     */
    public static Map<String, Object> ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
        // These three keys must match names in the list below exactly, because processarResposta
        // looks up each format by the name at that position.
        Map<String, String> camposFormatos = new TreeMap();
        camposFormatos.put("DH_ULTIMA", FORMATO_DATA);
        camposFormatos.put("DH_CFe", FORMATO_DATA);
        camposFormatos.put("DH_ATUAL", FORMATO_DATA);
        return processarResposta(resposta,
                new String[]{
                    "numeroSessao", "EEEEE", "mensagem", "cod", "mensagemSEFAZ", "NSERIE", "TIPO_LAN",
                    "LAN_IP", "MAC", "LAN_MASK", "LAN_GW", "LAN_DNS_1", "LAN_DNS_2", "STATUS_LAN", "NIVEL_BATERIA",
                    "MT_TOTAL", "MT_USADA", "DH_ATUAL", "VER_SB", "VER_LAYOUT", "ULTIMO_CF-E-SAT", "LISTA_ INICIAL",
                    "LISTA_ FINAL", "DH_CFe", "DH_ULTIMA", "CERT_EMISSAO", "CERT_VENCIMENTO", "ESTADO_OPERACAO", "OUTROS"
                },
                camposFormatos);
    }

    /**
     * Consulta a resposta de uma sessão anterior pelo seu número.
     */
    public static Map<String, Object> ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) {
        numeroSessao = proximaSessao(numeroSessao);
        // cNumeroDeSessao is sent as the session to look up, while numeroSessao identifies this
        // call.
        String resposta = dll.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Envia a configuração da interface de rede para o SAT.
     */
    public static Map<String, Object> ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Associa a assinatura do aplicativo comercial ao equipamento SAT.
     */
    public static Map<String, Object> AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.AssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
        // Only six names, with CCCC third, so extra parts become mensagemSEFAZ_1 and so on.
        return processarResposta(resposta,
                new String[]{"numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "mensagemSEFAZ"},
                SEM_FORMATACAO);
    }

    /**
     * Atualiza o software básico do SAT.
     */
    public static Map<String, Object> AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Extrai os logs do SAT.
     */
    public static Map<String, Object> ExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.ExtrairLogs(numeroSessao, codigoDeAtivacao);
        // ArquivoLog, the sixth part, is base64-decoded into text, and its raw form stays in
        // ArquivoLog_ORIGINAL.
        Map<String, String> camposFormatos = new TreeMap();
        camposFormatos.put("ArquivoLog", FORMATO_BASE64);
        return processarResposta(resposta,
                new String[]{"numeroSessao", "EEEEE", "CCCC", "mensagem", "cod", "ArquivoLog"},
                camposFormatos);
    }

    /**
     * Bloqueia o SAT.
     */
    public static Map<String, Object> BloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.BloquearSAT(numeroSessao, codigoDeAtivacao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Desbloqueia o SAT.
     */
    public static Map<String, Object> DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        numeroSessao = proximaSessao(numeroSessao);
        String resposta = dll.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }

    /**
     * Troca o código de ativação do SAT.
     */
    public static Map<String, Object> TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, String opcao, String novoCodigo, String confNovoCodigo) {
        numeroSessao = proximaSessao(numeroSessao);
        // The new code and its confirmation are both passed to the driver unchanged.
        String resposta = dll.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
        return processarResposta(resposta, RESPOSTA_BASICA, SEM_FORMATACAO);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Metodos Auxiliares ">
    /**
     * Separa a resposta do driver pelos '|' e nomeia cada parte; partes além
     * dos nomes recebem o último nome com sufixo numérico. Campos de data e
     * base64 são convertidos, guardando o valor original em "_ORIGINAL".
     */
    private static Map<String, Object> processarResposta(String txt, String[] nomesPartes, Map<String, String> camposFormato) {
        // split with a regex on the literal pipe drops trailing empty parts, so empty final fields
        // add no keys. An empty reply still yields one empty part, and a null reply throws
        // NullPointerException.
        String[] partes = txt.split("\\|");
        Map<String, Object> dados = new TreeMap<String, Object>();
        // The unsplit reply is kept under RESPOSTA_COMPLETA for callers that need fields the names
        // don't cover.
        dados.put("RESPOSTA_COMPLETA", txt);
        String nomeChave;
        for (int i = 0; i < partes.length; i++) {
            Object valor = partes[i];
            // Parts past the names reuse the last name with a 1-based suffix: with
            // RESPOSTA_BASICA, index 6 becomes CSR_1 and index 7 becomes CSR_2. These extra parts
            // are never converted.
            if (i >= nomesPartes.length) {
                nomeChave = nomesPartes[nomesPartes.length - 1];
                nomeChave = nomeChave + "_" + (1 + (i - nomesPartes.length));
            } else {
                nomeChave = nomesPartes[i];
                // Formats are looked up by name, so a date or base64 field converts only when it
                // falls within the named positions. For example, "123456|06000|ok" with
                // RESPOSTA_BASICA yields numeroSessao, EEEEE and mensagem as plain strings.
                if (FORMATO_DATA.equals(camposFormato.get(nomeChave))) {
                    // The raw text is stored before conversion, so it survives under the name plus
                    // "_ORIGINAL".
                    dados.put(nomeChave + "_ORIGINAL", valor);
                    valor = DateUtils.getDate(valor);
                }
                if (FORMATO_BASE64.equals(camposFormato.get(nomeChave))) {
                    dados.put(nomeChave + "_ORIGINAL", valor);
                    // Decoded bytes become text as UTF-8.
                    valor = new String(Base64.decode((String) valor), StandardCharsets.UTF_8);
                }
            }
            // A name repeated in the list would overwrite the earlier value, and the TreeMap keeps
            // keys sorted rather than in reply order.
            dados.put(nomeChave, valor);
        }
        return dados;
    }
    //</editor-fold>
}
