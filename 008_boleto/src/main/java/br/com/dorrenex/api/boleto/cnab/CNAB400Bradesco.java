/*
 * Writes and reads CNAB 400 lines for bank code 237 on top of CNAB400Posicao. addHeaderFields adds
 * the zero-filled beneficiary code, "MX" and the file sequence number after the superclass header.
 * addDetailsFields fills positions 2-394 of a detail line itself without calling the superclass
 * version. Before writing, it works out the nosso número DV, the occurrence code and the payer
 * type from params. getBoleto and getResumo add positional values from return lines to the
 * superclass's parsed map, reading back the same ranges this class writes.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.bancos.Bradesco;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400Bradesco extends CNAB400Posicao {

  public CNAB400Bradesco() throws L2Exception {}

  @Override
  protected void addHeaderFields(final Map<String, Object> params) throws L2Exception {
    super.addHeaderFields(params);
    // The beneficiary code is left-filled with "0" to 20 positions at 27-46, the same range
    // getResumo reads back.
    setPosition(27, 46, StrUtils.concatLeft(this.getBeneficiarioCodigo(), 20, "0"));    
    setPosition(109, 110, "MX");
    setPosition(111, 117, params, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO);
  }
  
  @Override
  protected String getDescBanco() {
    return "BRADESCO";
  }

  @Override
  protected String getCodBanco() {
    return "237";
  }

  /**
   * Gives the conta length of 7, matching the 7-digit conta written at 30-36.
   */
  @Override
  protected int getContaNumeroTamanho() {
    return 7;
  }

  public void addDetalhe(final String agencia, final String conta, final String contaDv, final String beneficiario, final String cedente, final String carteira, final String nossoNumero, final String nossoNumeroDv, final String documentoNumero,
    final Date dataVencimento, final Double valor, final String tipoDocumento, final boolean aceite, final Date emissao, final int multaDias, final int instrucaoCobranca2, final Double jurosPercentual, final Date descontoLimite, final Double desconto, final Double abatimento,
    final String pagadorCpfCnpj, final String pagadorNome, final String pagadorEndereco, final String pagadorBairro, final String pagadorCep, final String pagadorCidade, final String pagadorUf, final String avalistaCpfCnpj, final Date dataMora, final int protestoDias, final boolean alterado) {
    
  }  

  @Override
  protected void addDetailsFields(final Map<String, Object> params) throws L2Exception {
    String instrucao = this.getString(params, "DOCUMENTO_DESCRICAO");
    
    // Carteira is left-filled with "0" to three characters, e.g. "9" becomes "009", both for 22-24
    // and for the DV calculation.
    String carteira = StrUtils.concatLeft(String.valueOf(params.get("CARTEIRA")), 3, "0");

    String nossoNumero = this.getString(params, "NOSSO_NUMERO");
    
    String nossoNumeroDv =  this.getString( params,"NOSSO_NUMERO_DV");
    
    // sem DV informado: com 12 digitos o ultimo e o DV, senao calcula
    if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
      // A 12-digit number is split into 11 digits and a trailing DV: "123456789012" gives nosso
      // número "12345678901" and DV "2".
      int tamNossoNumero = nossoNumero.length();
      if (tamNossoNumero == 12) {
        nossoNumeroDv = nossoNumero.substring(tamNossoNumero - 1, tamNossoNumero);
        nossoNumero = nossoNumero.substring(0, tamNossoNumero - 1);
      } else {
        // Any other length gets its DV from Bradesco.caclDvNossoNumero using the 3-character
        // carteira.
        nossoNumeroDv = Bradesco.caclDvNossoNumero(carteira, nossoNumero);
      }
    }
    
    String documentoNumero = this.getString(params, "DOCUMENTO_NUMERO");
    Date dataVencimento = this.getDate(params, "DATA_VENCIMENTO");
    Double valorBoleto = this.getDouble(params, "VALOR_BOLETO");    
    String documentoEspecie = this.getString(params, "DOCUMENTO_ESPECIE");
    boolean aceite = this.getBoolean(params, "DOCUMENTO_ACEITE");
    Date emissao = this.getDate(params, "DATA_PROCESSAMENTO");
    int instrucaoCobranca1 = getInt(params, "INSTRUCAO_COBRANCA1");
    // CODIGO_INSTRUCAO1 is only a fallback, read when INSTRUCAO_COBRANCA1 gives 0 and the key
    // exists; the second instruction follows the same rule.
    if (instrucaoCobranca1 == 0 && params.containsKey("CODIGO_INSTRUCAO1")) instrucaoCobranca1 = getInt(params, "CODIGO_INSTRUCAO1");
    int instrucaoCobranca2 = getInt(params, "INSTRUCAO_COBRANCA2");
    if (instrucaoCobranca2 == 0 && params.containsKey("CODIGO_INSTRUCAO2")) instrucaoCobranca2 = getInt(params, "CODIGO_INSTRUCAO2");
    Double jurosDiario = this.getDouble(params, "JUROS_VALOR_DIARIO");
    Date descontoLimite = this.getDate(params, "DESCONTO_DATA_LIMITE");
    Double desconto = this.getDouble(params, "DESCONTO_VALOR");
    Double abatimento = this.getDouble(params, "ABATIMENTO_VALOR", new Double(0.0D));
    String pagadorCpfCnpj = StrUtils.somenteNumeros(this.getString(params, "PAGADOR_DOCUMENTO"));
    // The payer type is decided before the document is zero-filled to 14 digits. Testing
    // afterwards would always see 14 digits and give "02". "123.456.789-09" has 11 digits and
    // gives "01".
    String tipoPessoaPagador = pagadorCpfCnpj == null ? "01" : pagadorCpfCnpj.length() > 11 ? "02" : "01";
    pagadorCpfCnpj = StrUtils.concatLeft(StrUtils.somenteNumeros(pagadorCpfCnpj), 14, "0");
    String pagadorNome = this.getString(params, "PAGADOR_NOME");
    String pagadorEndereco = this.getString(params, "PAGADOR_LOGRADOURO");
    String pagadorBairro = this.getString(params, "PAGADOR_BAIRRO");
    String pagadorCep = this.getString(params, "PAGADOR_CEP");
    String pagadorCidade = this.getString(params, "PAGADOR_MUNICIPIO");
    String pagadorUf = this.getString(params, "PAGADOR_UF");
    String avalistaNome = this.getString(params, "AVALISTA_NOME");
    Date dataMora = this.getDate(params, "MORA_DATA");
    int protestoDias = this.getInt(params, "PROTESTO_DIAS");
    // Either ALTERACAO or ALTERADO marks the detail as altered.
    boolean alterado = this.getBoolean(params, "ALTERACAO") || this.getBoolean(params, "ALTERADO") ? true : false;
    
    String ocorrencia  = this.getString(params, "OCORRENCIA");
    // An explicit OCORRENCIA is kept; otherwise altered details get "06" and all others "01".
    if (StrUtils.isNullOrEmpty(ocorrencia)) {
      if (alterado) {
        ocorrencia = "06";
      } else {
        ocorrencia = "01";
      }
    }
    
    setPosition(2, 6, "00000");
    setPosition(7, 7, "0");    
    setPosition(8, 12, "    ");
    setPosition(13, 19, "");
    setPosition(20, 20, " ");
    setPosition(21, 21, "0");    
    setPosition(22, 24, carteira);    
    setPosition(25, 29, StrUtils.concatLeft(this.getAgencia(), 5, "0"));    
    setPosition(30, 36, StrUtils.concatLeft(this.getConta(), 7, "0"));    
    setPosition(37, 37, this.getContaDV());    
    setPosition(38, 62, instrucao);    
    setPosition(63, 65, "000");
    setPosition(66, 66, "0");
    setPosition(67, 70, "0000");
    setPosition(71, 81, StrUtils.concatLeft(nossoNumero, 11, "0"));    
    setPosition(82, 82, nossoNumeroDv);
    setPosition(83, 92, 0L);
    setPosition(93, 93, "2");
    setPosition(94, 94, " ");
    setPosition(95, 104, "");
    setPosition(105, 105, " ");
    setPosition(106, 106, " ");
    setPosition(107, 108, "  ");
    setPosition(109, 110, ocorrencia);
    setPosition(111, 120, documentoNumero);
    setPosition(121, 126, dataVencimento);
    setPosition(127, 139, valorBoleto);    
    setPosition(140, 142, "000");    
    setPosition(143, 147, "00000");    
    // The espécie text is turned into a two-character code by EspecieDocumentoUtil.getCodigo.
    setPosition(148, 149, getEspecieTitulo(documentoEspecie));    
    setPosition(150, 150, aceite ? "S" : "N");    
    // Emissão is formatted to ddMMyy here, while vencimento is passed to setPosition as a Date.
    setPosition(151, 156, DateUtils.format(emissao, "ddMMyy"));
    if (instrucaoCobranca1 > 0) {
      setPosition(157, 158, instrucaoCobranca1);
    } else {
      setPosition(157, 158, "00");
    }
    if (instrucaoCobranca2 > 0) {
      setPosition(159, 160, instrucaoCobranca2);
    } else {
      setPosition(159, 160, "00");
    }
    
    // The daily interest value is written as given in 13 positions, not scaled like the Bancoob
    // percentages.
    setPosition(161, 173, jurosDiario);
    // The null check keeps a missing discount from being unboxed; without a positive discount the
    // limit date is zero-filled.
    if ((desconto != null) && (desconto.doubleValue() > 0.0D)) {
      setPosition(174, 179, descontoLimite);
    } else {
      setPosition(174, 179, "000000");
    }
    setPosition(180, 192, desconto);
    setPosition(193, 205, 0L);
    setPosition(206, 218, abatimento);
    setPosition(219, 220, tipoPessoaPagador);    
    setPosition(221, 234, pagadorCpfCnpj);
    setPosition(235, 274, pagadorNome);
    setPosition(275, 314, pagadorEndereco);
    setPosition(315, 326, pagadorBairro);
    setPosition(327, 334, pagadorCep);
    // The avalista name fills the last detail range, 335-394.
    setPosition(335, 394, avalistaNome);
  }
  
  private String getEspecieTitulo(final String especie) {
    return br.com.dorrenex.api.boleto.cnab.EspecieDocumentoUtil.getCodigo(especie);
  }
  
  @Override
  public Map<String, Object> getBoleto(final Map<String, Object> boletoAnterior, final String linha) {
    Map resposta  = super.getBoleto(boletoAnterior, linha);
    if (resposta == null) return null;
    
    // Only the last character of the carteira range is read.
    resposta.put("CARTEIRA", getItem(linha, 108, 108));
        
    // As addDetailsFields writes them: 25-29 agência zero-filled (its last four read here; no agência DV in
    // this layout), 30-36 conta in 7 digits, 37 DV da conta.
    resposta.put("AGENCIA_NUMERO", getItem(linha, 26, 29));
    
    resposta.put("CONTA_CORRENTE_NUMERO", getItem(linha, 30, 36));
    resposta.put("CONTA_CORRENTE_DV", getItem(linha, 37, 37));

    resposta.put("NOSSO_NUMERO", getItem(linha, 71, 81));
    resposta.put("NOSSO_NUMERO_DV", getItem(linha, 82, 82));

    // Positions 71-82 give the 11 digits plus DV as one 12-character value, the shape
    // addDetailsFields splits when no DV is supplied.
    resposta.put("NOSSO_NUMERO_COMPLETO", getItem(linha, 71, 82));

    return resposta;
  }
  
  @Override
  public Map<String, Object> getResumo(final String linha) {
    Map resposta  = super.getResumo(linha);
    if (resposta == null) return null;

    // Reads back the 20-character beneficiary code that addHeaderFields writes at 27-46, zeros
    // included.
    resposta.put("BENEFICIARIO_CODIGO", getItem(linha, 27, 46)); 
    return resposta;
  }
}
