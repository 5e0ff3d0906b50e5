package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Map;

/**
 * Static entry points for SAT operations. Most methods only forward to SATComandos. Code
 * generation, cancel XML and CF-e creation do their own work here.
 */
public class MakerProxy {

  /**
   * Both authorization calls are checked against this value, so changing it affects every gated
   * method.
   */
  public static final String BUILD_DATE = "2016-09-14";

  
  /**
   *  Gerar o Código de Vinculação do AC
   *  @param conectorO conector SEFAZ com o certificado usado na assinatura
   *  @param CNPJDesenvolvedor CNPJ do desenvolvedor
   *  @param CNPJEstabelecimento CNPJ do estabelecimento
   *  @return assinatura em Base64, ou uma sequência de zeros sem autorização
   * @throws Exception
   */
  public static final String l2sSEFAZGerarCodigoVinculacao(Object conectorO, String CNPJDesenvolvedor, String CNPJEstabelecimento ) throws Exception {
    SEFAZConector conector = SEFAZConector.getConector(conectorO);
    
    // Without authorization no signing happens, and the caller still gets a fixed-length string of
    // zeros instead of an exception.
    if(!Authorization.hasAuth("SEFAZ-SAT",BUILD_DATE)){
      return StrUtils.concatLeft("0",344,"0");
    }
    
    // Only digits are signed, so "11.111.111/0001-11" and "11111111000111" give the same result.
    // Developer CNPJ comes first; swapping the order changes the signed text and the signature.
    // Two 14-digit CNPJs give a 28-digit string.
    String dados= StrUtils.somenteNumeros(CNPJDesenvolvedor)+ StrUtils.somenteNumeros(CNPJEstabelecimento);
    String assinatura = conector.getCert().signTextBase64(dados);
    return assinatura;
  }

  
  /**
   * AtivarSAT Método para ativar o equipamento SAT no estabelecimento do
   * contribuinte emitente.
   *
   * @param numeroSessao
   * @param subComando
   * @param codigoDeAtivacao
   * @param CNPJ
   * @param cUFStr sigla da UF, convertida para o código da UF
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int numeroSessao,
                                                               int subComando,                                                               
                                                               String codigoDeAtivacao,
                                                               String CNPJ,
                                                               String cUFStr
  ) throws Exception {
    // The SAT command takes the numeric UF code, not the letters the caller passes.
    int cUF =BRUtils.getUfCod(cUFStr);
    return SATComandos.AtivarSAT(numeroSessao, subComando,  codigoDeAtivacao, CNPJ
                                    , cUF);
  }

  /**
   * Método para enviar ao equipamento SAT um novo certificado digital de ICP
   * Brasil.
   *
   * @param numeroSessao - Número da Sessão
   * @param codigoDeAtivacao
   * @param certificado - O certificado codificado em Base 64
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessao
          , String codigoDeAtivacao
          , String certificado
  ) throws Exception {
    return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessao,
      codigoDeAtivacao, certificado);

  }

  /**
   * Método para o envio dos dados da Venda ao equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param dadosVenda
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(
    int numeroSessao,
    String codigoDeAtivacao,
    String dadosVenda
  ) throws Exception {
    return SATComandos.EnviarDadosVenda(numeroSessao,
      codigoDeAtivacao, dadosVenda);
  }

  /**
   * Método para cancelar a última venda.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param chave
   * @param dadosCancelamento
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessao,
          String codigoDeAtivacao, String chave, String dadosCancelamento) throws Exception {
    return SATComandos.CancelarUltimaVenda(numeroSessao,
            codigoDeAtivacao, chave, dadosCancelamento);

  }
    /**
     * Monta o XML de Cancelamento
     * @param cnpj
     * @param numeroCaixa
     * @param chCanc
     * @param signAC
     * @return String
     * @throws Exception 
     */
    public static final String l2sSEFAZSATCancelarVendaMontarXML(String cnpj, String numeroCaixa, String chCanc, String signAC) throws Exception {
        // After this only digits remain, so chCanc goes into the attribute without escaping. The
        // other fields are escaped.
        chCanc = StrUtils.somenteNumeros(chCanc);
        // emit, dest and total are written as empty elements; only ide carries values.
        String xml="<?xml version=\"1.0\" ?><CFeCanc><infCFe chCanc=\"CFe"+chCanc+"\">"
                +"<ide>"
                +"<CNPJ>"+escaparXML(cnpj)+"</CNPJ>"
                +"<signAC>"+escaparXML(signAC)+"</signAC>"
                +"<numeroCaixa>"+escaparXML(numeroCaixa)+"</numeroCaixa>"
                +"</ide>"
                +"<emit/>"
                +"<dest></dest>"
                +"<total/>"
                +"</infCFe>"
                +"</CFeCanc>";
        return xml;
    }

    /**
     * Escapa os caracteres especiais de XML; null vira "null".
     */
    private static String escaparXML(String valor) {
        // A null value is written as the text "null", not as an empty element.
        if (valor == null) {
            return String.valueOf(valor);
        }
        // "&" must be replaced first. Otherwise the entities produced by the later replacements
        // would be escaped again, e.g. "<" would end up as "&amp;lt;".
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

  /**
   * Método para coleta de informações do equipamento SAT e do seu status
   * operacional.
   *
   * @param numeroSessao
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessao) throws Exception {
    return SATComandos.ConsultarSAT(numeroSessao);

  }

  /**
   * Método para as consultas e coleta de dados das informações operacionais do
   * Equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @return Map
   * @throws Exception
   */
  public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao,
          String codigoDeAtivacao) throws Exception {
    return SATComandos.ConsultarStatusOperacional(numeroSessao,
            codigoDeAtivacao);

  }

  /**
   * Método que tem por objetivo fazer um teste de comunicação fim-a-fim em um
   * determinado CF-e.
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param dadosVenda
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao,
    String codigoDeAtivacao, String dadosVenda) {
    return SATComandos.TesteFimAFim(numeroSessao,
      codigoDeAtivacao, dadosVenda);
  }

  /**
   * Método para consultar o Cupom Fiscal Eletrônico de acordo com o número de
   * sessão.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param cNumeroDeSessao número da sessão a consultar
   * @param tipoSessao não utilizado
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao,
    String codigoDeAtivacao, int cNumeroDeSessao, String tipoSessao) {
    return SATComandos.ConsultarNumeroSessao(numeroSessao,
      codigoDeAtivacao, cNumeroDeSessao);
  }

  /**
   * Método para configurar a conexão de rede do Equipamento SAT de acordo com
   * os dados de configuração informados.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param dadosConfiguracao
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATConfigurarInterfaceDeRede(int numeroSessao,
    String codigoDeAtivacao, String dadosConfiguracao) {
    return SATComandos.ConfigurarInterfaceDeRede(numeroSessao,
      codigoDeAtivacao, dadosConfiguracao);
  }

  /**
   * Método para associar a assinatura do Aplicativo Comercial ao Equipamento
   * SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param CNPJvalue
   * @param assinaturaCNPJs
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATAssociarAssinatura(int numeroSessao,
    String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
    return SATComandos.AssociarAssinatura(numeroSessao,
      codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
  }

  /**
   * Método para a função de atualização do software do equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATAtualizarSoftwareSAT(int numeroSessao,
    String codigoDeAtivacao) {
    return SATComandos.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
  }

  /**
   * Método para extração dos logs do Equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATExtrairLogs(int numeroSessao,
          String codigoDeAtivacao) {
    return SATComandos.ExtrairLogs(numeroSessao, codigoDeAtivacao);
  }

  /**
   * Método para bloquear a função de emissão de CF-e do Equipamento SAT.
   *
   * @return Map
   * @param numeroSessao
   * @param codigoDeAtivacao
   */
  public static final Map<String, Object> l2sSEFAZSATBloquearSAT(int numeroSessao,
          String codigoDeAtivacao) {
    return SATComandos.BloquearSAT(numeroSessao, codigoDeAtivacao);
  }

  /**
   * Método para desfazer o bloqueio do Equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATDesbloquearSAT(int numeroSessao,
          String codigoDeAtivacao) {
    return SATComandos.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
  }

  /**
   * Método para trocar o código de ativação armazenado no Equipamento SAT.
   *
   * @param numeroSessao
   * @param codigoDeAtivacao
   * @param opcao
   * @param novoCodigo
   * @param confNovoCodigo confirmação do novo código
   * @return Map
   */
  public static final Map<String, Object> l2sSEFAZSATTrocarCodigoDeAtivacao(int numeroSessao,
    String codigoDeAtivacao, String opcao, String novoCodigo, String confNovoCodigo) {
    return SATComandos.TrocarCodigoDeAtivacao(numeroSessao,
      codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
  }
  /**
   * Cria o construtor do XML do CF-e; o CNPJ 11111111111111 dispensa a
   * verificação de autorização.
   * @param CNPJ
   * @param numeroCaixa
   * @param signAC
   * @param versaoDadosEnt
   * @return CFeXMLBuilder
   * @throws Exception
   */
  public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(String CNPJ,String numeroCaixa,String signAC,String versaoDadosEnt) throws Exception {
    // The literal comes first so a null CNPJ does not throw here; it takes the authorization path
    // like any other CNPJ.
    if(!"11111111111111".equals(CNPJ))
        Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);    
    CFeXMLBuilder xmlBuilder = CFeXMLBuilder.criarCFe(CNPJ,numeroCaixa,versaoDadosEnt,signAC);
    return xmlBuilder;
  }
  
    /**
     * Retorna o XML do CF-e com a declaração XML.
     * @param xmlObject
     * @return String
     * @throws Exception 
     */
    public static final String l2sSEFAZSATGetXMLCFe(Object xmlObject) throws Exception {
        CFeXMLBuilder builder = CFeXMLBuilder.getXMLBuilder(xmlObject);
        // The declaration has no encoding attribute, so XML readers assume UTF-8 or UTF-16 unless
        // told otherwise.
        String retorno="<?xml version=\"1.0\"?>"+builder.getXML();
        return retorno;
    }
}
