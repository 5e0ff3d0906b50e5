/*
 * Contract for a bank CNAB handler: set beneficiary data, add boleto details, then close with
 * final information; getResumo and getBoleto parse return-file lines, and getQuantidadeDetalhes
 * counts the details added.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;

import java.util.Map;

public abstract interface CNABIntf
{
  public abstract void setDadosCedente(Map<String, Object> dadosCedente)
    throws L2Exception;
  
  public abstract void addDetalhe(Map<String, Object> dadosBoleto)
    throws Exception;
  
  public abstract Map<String, Object> getResumo(String linha);
  
  public abstract Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha);
  
  public abstract int getQuantidadeDetalhes();
  
  public abstract void close(Map<String, Object> informacoes)
    throws L2Exception;
}
