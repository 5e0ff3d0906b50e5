/*
 * Writes and reads CNAB 400 lines for bank code 756 on top of CNAB400Posicao, whose setPosition
 * helpers fill fixed character ranges. addHeaderFields fills the header and remembers the header's
 * CARTEIRA_CONVENIO and its DV in two fields. addDetailsFields falls back on those fields for
 * positions 90-95 when a detail has no convênio of its own, so the header must be built before the
 * details that rely on it. getResumo and getBoleto take the superclass's parsed map and add values
 * cut from a return line by position. getBoleto also maps the occurrence code to a category
 * through getOcorrencia.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public class CNAB400Bancoob extends CNAB400Posicao {

  public CNAB400Bancoob() throws L2Exception {}
  
  @Override
  protected String getDescBanco() { return "BANCOOBCED "; }

  @Override
  protected String getCodBanco() { return "756"; }

  /**
   * Set only by addHeaderFields when the key exists, so they stay null until a header carrying
   * CARTEIRA_CONVENIO has been built. A key present with a null value gives the text "null"
   * through String.valueOf.
   */
  private String convenioNumero = null;
  private String convenioNumeroDv = null;

  @Override
  protected void addHeaderFields(final Map<String, Object> params) throws L2Exception {
    super.addHeaderFields(params);
    setPosition(12, 26, "COBRANÇA");
    setPosition(31, 31, this.getAgenciaDV());
    // Convênio number and DV take 32-40 here, while details place them at 90-95.
    setPosition(32, 39, params, "CARTEIRA_CONVENIO", FORMATO_INTEIRO);
    setPosition(40, 40, params, "CARTEIRA_CONVENIO_DV", FORMATO_INTEIRO);
    setPosition(41, 46, "      ");
    setPosition(47, 76, params, new String [] { "BENEFICIARIO_NOME", "BENERIFIARIO_NOME"}, FORMATO_TEXTO);
    setPosition(101, 107, params, "ARQUIVO_NUM_SEQUENCIAL", FORMATO_INTEIRO);

    if (params.containsKey("CARTEIRA_CONVENIO")) convenioNumero = String.valueOf(params.get("CARTEIRA_CONVENIO"));
    if (params.containsKey("CARTEIRA_CONVENIO_DV")) convenioNumeroDv = String.valueOf(params.get("CARTEIRA_CONVENIO_DV"));
  }

  @Override
  protected void addDetailsFields(final Map<String, Object> params) throws Exception {
    super.addDetailsFields(params);
    // A missing CARTEIRA becomes the text "null", which is not "1", so such a detail takes the
    // convênio branch below.
    String carteira = String.valueOf(params.get("CARTEIRA"));
    
    String nossoNumero = this.getString(params, "NOSSO_NUMERO");
    
    String documentoEspecie = this.getString(params, "DOCUMENTO_ESPECIE");
    
    Date emissao = this.getDate(params, "DATA_EMISSAO");
    // With no DATA_EMISSAO the current date is written at 151-156.
    if (emissao == null) emissao = new Date();
    
    int instrucaoCobranca1 = getInt(params, "INSTRUCAO_COBRANCA1");
    int instrucaoCobranca2 = getInt(params, "INSTRUCAO_COBRANCA2");
    
    Double jurosPercentual = this.getDouble(params, "JUROS_PERCENTUAL_MENSAL");
    // MULTA_ATRASO_PERCENTUAL wins whenever the key exists, even if its value is null;
    // MULTA_PERCENTUAL is read only without it.
    Double multaPercentual = params.containsKey("MULTA_ATRASO_PERCENTUAL") ? this.getDouble(params, "MULTA_ATRASO_PERCENTUAL") : this.getDouble(params, "MULTA_PERCENTUAL");
    
    Date descontoLimite = this.getDate(params, "DESCONTO_DATA_LIMITE");
    Double desconto = this.getDouble(params, "DESCONTO_VALOR", 0.0D);
    
    Double abatimento = this.getDouble(params, "ABATIMENTO_VALOR", 0.0D);
    if (abatimento == null) abatimento = new Double(0.0D);
    
    // Only the digits of the document are kept, so the length test at 219-220 counts digits, not
    // punctuation.
    String pagadorCpfCnpj = StrUtils.somenteNumeros(this.getString(params, "PAGADOR_DOCUMENTO"));
    String pagadorNome = this.getString(params, "PAGADOR_NOME");
    
    String pagadorEndereco = this.getString(params, "PAGADOR_LOGRADOURO");
    String pagadorBairro = this.getString(params, "PAGADOR_BAIRRO");
    String pagadorCep = this.getString(params, "PAGADOR_CEP");
    
    boolean debitoAutomatico = false;
    
    setPosition(18, 21, this.getAgencia());
    setPosition(22, 22, this.getAgenciaDV());
    setPosition(23, 30, this.getConta());
    setPosition(31, 31, this.getContaDV());
    setPosition(32, 37, "000000"); // convenio
    setPosition(38, 62, "");
    // Nosso número is left-filled with "0" to 11 positions, e.g. "123" becomes "00000000123".
    setPosition(63, 73, StrUtils.concatLeft(nossoNumero, 11, "0"));
    
    // A non-empty NOSSO_NUMERO_DV is written as given; a missing, null or empty one is computed by
    // calcNossoNumeroDv from the same params.
    String nossoNumeroDv = params.containsKey("NOSSO_NUMERO_DV") && params.get("NOSSO_NUMERO_DV") != null ? String.valueOf(params.get("NOSSO_NUMERO_DV")) : null;
    if (StrUtils.isNullOrEmpty(nossoNumeroDv)) {
      nossoNumeroDv = calcNossoNumeroDv(params);
    }
    setPosition(74, 74, nossoNumeroDv); //digito nosso numero
    
    setPosition(75, 76, "01");
    setPosition(77, 78, "00");
    setPosition(79, 81, "00");
    setPosition(82, 82, " ");
    setPosition(83, 85, "   ");
    setPosition(83, 85, "   ");
    setPosition(86, 88, "000");
    setPosition(89, 89, "0");
    
    // carteira "1" leva convenio zerado
    if ("1".equals(carteira)) {
      setPosition(90, 94, "00000");
      setPosition(95, 95, "0");
    } else {
      // A convênio on the detail wins over the one remembered from the header.
      if (params.containsKey("CARTEIRA_CONVENIO")) {
        setPosition(90, 94, params, "CARTEIRA_CONVENIO", FORMATO_INTEIRO);
        setPosition(95, 95, params, "CARTEIRA_CONVENIO_DV", FORMATO_INTEIRO);
      } else {
        setPosition(90, 94, convenioNumero);
        setPosition(95, 95, convenioNumeroDv);
      }
    }
    
    setPosition(96, 101, params, "DOCUMENTO_NUMERO", FORMATO_TEXTO);
    setPosition(102, 105, "");
    setPosition(106, 106, "2");
    setPosition(107, 108, "01");
    // Without OCORRENCIA the detail is sent as occurrence "01".
    if (params.containsKey("OCORRENCIA")) {
      setPosition(109, 110, params, "OCORRENCIA", FORMATO_INTEIRO);
    } else {
      setPosition(109, 110, "01");
    }
    setPosition(143, 146, params, new String [] {"AGENCIA_NUMERO", "AGENCIA"}, FORMATO_INTEIRO);
    setPosition(147, 147, params, "AGENCIA_DV", FORMATO_INTEIRO);
    
    setPosition(148, 149, documentoEspecie);
    setPosition(150, 150, (debitoAutomatico ? "1" : "0"));
    setPosition(151, 156, emissao);
    // Only positive instruction codes are written; zero, a missing key or a negative value all
    // give "00".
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
    
    // Percentages are scaled by 100 before formatting, e.g. 2.5 becomes 250.0; null gives 0.0.
    setPosition(161, 166, jurosPercentual != null ? (jurosPercentual * 100) : 0.0D);
    setPosition(167, 172, multaPercentual != null ? (multaPercentual * 100) : 0.0D);
    setPosition(173, 173, "2");
    // The discount limit date is written only for a positive discount; otherwise the field is
    // zero-filled.
    if (desconto > 0.0D) {
      setPosition(174, 179, descontoLimite);
    } else {
      setPosition(174, 179, "000000");
    }
    setPosition(180, 192, desconto);
    setPosition(193, 193, 9L);
    setPosition(194, 205, 0L);
    setPosition(206, 218, abatimento);
    // More than 11 digits counts as a CNPJ ("02"), anything else or null as a CPF ("01").
    // "12.345.678/0001-90" has 14 digits and gives "02".
    setPosition(219, 220, pagadorCpfCnpj == null ? "01" : pagadorCpfCnpj.length() > 11 ? "02" : "01");
    setPosition(221, 234, StrUtils.concatLeft(pagadorCpfCnpj, 14, "0"));
    setPosition(235, 274, pagadorNome);
    setPosition(275, 311, pagadorEndereco);
    setPosition(312, 326, pagadorBairro);
    setPosition(327, 334, pagadorCep);
    setPosition(335, 349, params, "PAGADOR_MUNICIPIO", FORMATO_TEXTO);
    setPosition(350, 351, params, "PAGADOR_UF", FORMATO_TEXTO);
    
    setPosition(352, 391, "");
    // The protest days are looked up under any of the three listed key names.
    setPosition(392, 393, params, new String [] {"PROTESTO_DIAS_CORRIDOS", "PROTESTO_DIAS", "DIAS_PROTESTO"}, FORMATO_INTEIRO);
    setPosition(394, 394, " ");
  }
  
  @Override
  public Map<String, Object> getResumo(String linha) {
    // A null from the superclass is passed on without reading any position.
    Map resposta = super.getResumo(linha);
    if (resposta == null) return null; 
    
    resposta.put("AGENCIA_NUMERO", getItem(linha, 27, 30));
    resposta.put("AGENCIA_DV", getItem(linha, 31, 31));
    
    resposta.put("CONTA_CORRENTE_NUMERO", getItem(linha, 32, 39));
    resposta.put("CONTA_CORRENTE_DV", getItem(linha, 40, 40));
    
    resposta.put("ARQUIVO_NUM_SEQUENCIAL", getItem(linha, 101, 107));
    return resposta;
  }

  @Override
  public Map<String, Object> getBoleto(final Map<String, Object> boletoAnterior, final String linha) {
    // A null from the superclass is passed on; otherwise its map gets the positions below added or
    // overwritten.
    Map resposta  = super.getBoleto(boletoAnterior, linha);
    if (resposta == null) return null;
    
    resposta.put("BENEFICIARIO_DOC", getItem(linha, 4, 17));
    resposta.put("BENEFICIARIO_DOCUMENTO", getItem(linha, 4, 17));
        
    resposta.put("AGENCIA_NUMERO", getItem(linha, 18, 21));
    resposta.put("AGENCIA_DV", getItem(linha, 22, 22));
    
    resposta.put("CONTA_CORRENTE_NUMERO", getItem(linha, 23, 30));
    resposta.put("CONTA_CORRENTE_DV", getItem(linha, 31, 31));
    
    resposta.put("CONVENIO_NUMERO", getItem(linha, 32, 37));
    
    resposta.put("NOSSO_NUMERO", getItem(linha, 63, 73));
    resposta.put("NOSSO_NUMERO_DV", getItem(linha, 74, 74));
    
    resposta.put("CARTEIRA", getItem(linha, 107, 108));
    resposta.put("TIPO_OCORRENCIA", getItem(linha, 109, 110));
    // TIPO_OCORRENCIA keeps the raw two-character code and OCORRENCIA its category from
    // getOcorrencia.
    resposta.put("OCORRENCIA", getOcorrencia(getItem(linha, 109, 110)));

    // Six characters in ddMMyy form are parsed by DateUtils.toDate.
    resposta.put("DATA_PROCESSAMENTO", DateUtils.toDate(getItem(linha, 111, 116), "ddMMyy"));

    // Trimmed because the document number may be padded with spaces inside 117-126.
    resposta.put("DOCUMENTO_NUMERO", getItem(linha, 117, 126).trim());
    resposta.put("DOCUMENTO_ESPECIE", getItem(linha, 174, 175));
    resposta.put("DATA_VENCIMENTO", DateUtils.toDate(getItem(linha, 147, 152), "ddMMyy"));

    // Amounts are read as cents and divided by 100, so "0001234" gives 12.34. Blank or non-numeric
    // text throws NumberFormatException.
    resposta.put("VALOR_TARIFA", Integer.valueOf(getItem(linha, 182, 188)).intValue() / 100.0D);
    resposta.put("VALOR_DESCONTOS", Long.valueOf(getItem(linha, 241, 253)).longValue() / 100.0D);
    resposta.put("VALOR_LANCAMENTO", Long.valueOf(getItem(linha, 306, 318)).longValue() / 100.0D);
    resposta.put("PAGADOR_DOCUMENTO", getItem(linha, 342, 357).trim());
    
    return resposta;
  }

  /**
   * Any code not listed, null included, falls to OCORRENCIA_ALTERACAO, since each test calls
   * equals on the literal. "06" gives OCORRENCIA_LIQUIDACAO, "99" gives OCORRENCIA_ALTERACAO.
   */
  private Object getOcorrencia(final String ocorrencia) {
    String desc = OCORRENCIA_ALTERACAO;

    if ("02".equals(ocorrencia))
      desc =  OCORRENCIA_ENTRADA;
    else if ("03".equals(ocorrencia) || "15".equals(ocorrencia) || "16".equals(ocorrencia) || "17".equals(ocorrencia))
      desc =  OCORRENCIA_REJEITADO;
    else if ("06".equals(ocorrencia) || "07".equals(ocorrencia) || "08".equals(ocorrencia))
      desc =  OCORRENCIA_LIQUIDACAO;
    else if ("09".equals(ocorrencia) || "10".equals(ocorrencia) || "32".equals(ocorrencia) || "47".equals(ocorrencia) || "72".equals(ocorrencia))
      desc =  OCORRENCIA_BAIXA;
    
    return desc;
  }

}
