/*
 * Static entry points that drive a remittance file in order: create the bank handler, add boletos,
 * then finalize to text or to a file. Another entry point reads a return file. Handlers are passed
 * around as plain Object and cast back to CNABIntf, so any other object makes the cast throw
 * ClassCastException. Every parameter map is wrapped with ParamsMap.get before use.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.utils.ParamsMap;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class MakerProxy
{
  public static Object l2sBoletoCNABCriarArquivo(int codigoBanco, int tipo, Object dadosCedente)
    throws L2Exception
  {
    // The int bank code is turned into its decimal text, so 1 becomes "1" with no zero padding.
    return l2sBoletoCNABCriarArquivo(String.valueOf(codigoBanco), tipo, dadosCedente);
  }
  
  public static Object l2sBoletoCNABCriarArquivo(String codigoBanco, int tipo, Object dadosCedente)
    throws L2Exception
  {
    Map<String, Object> parametros = ParamsMap.get((Map)dadosCedente);
    // No modelo is passed, so Bancoob 240 gets CNAB240Bancoob.get(null).
    CNABIntf cnab = CNABFactory.get(codigoBanco, tipo, null);
    if (cnab != null)
    {
      cnab.setDadosCedente(parametros);
      return cnab;
    }
    // A null handler from the factory, as for Banrisul or HSBC, is reported here as an unsupported
    // bank.
    throw new L2Exception(new StringBuilder().append("Banco não suportado: '").append(codigoBanco).append("' v").append("3.7.29").toString());
  }
  
  public static void l2sBoletoCNABAdicionarBoleto(Object cnab, Object dadosBoleto)
    throws Exception
  {
    CNABIntf remessa = (CNABIntf)cnab;
    // A List is treated as several boletos and each element map is added in list order; any other
    // object is treated as a single map.
    if ((dadosBoleto instanceof List)) {
      for (Map<String, Object> parametros : (List<Map<String, Object>>)dadosBoleto) {
        remessa.addDetalhe(ParamsMap.get(parametros));
      }
    } else {
      remessa.addDetalhe(ParamsMap.get((Map)dadosBoleto));
    }
  }
  
  public static String l2sBoletoCNABFinalizar(Object cnab, String filename)
    throws IOException, L2Exception
  {
    // With no information given, close is never called before the content is read.
    return l2sBoletoCNABFinalizar(cnab, filename, null);
  }
  
  public static String l2sBoletoCNABFinalizar(Object cnab, String filename, Object informacoes)
    throws IOException, L2Exception
  {
    CNABIntf cnabInstance = (CNABIntf)cnab;
    // When there are more than two details, Authorization.checkAuth for "BOLETO" runs before any
    // output. Its message limits demonstration use to two records.
    if (cnabInstance.getQuantidadeDetalhes() > 2) {
      Authorization.checkAuth("BOLETO", "2026-05-19", "O arquivo de remessa só pode ter até 02 registros na versão de demonstração.");
    }
    if (informacoes != null) {
      cnabInstance.close(ParamsMap.get((Map)informacoes));
    }
    // The file content is whatever the handler's toString produces after the optional close.
    String conteudo = cnabInstance.toString();
    // With a null filename the text is returned and nothing is written.
    if (filename == null) {
      return conteudo;
    }
    File file = new File(filename);
    FileOutputStream txtOutput = new FileOutputStream(file);
    // The text is encoded as ISO-8859-1, so characters outside Latin-1 are replaced by
    // String.getBytes.
    txtOutput.write(conteudo.getBytes("ISO-8859-1"));
    txtOutput.close();
    return filename;
  }
  
  public static Object l2sBoletoCNABLerArquivo(Object arquivo, String tipo)
    throws L2Exception, IOException
  {
    // tipo decides whether the summary or the boleto list is returned; a tipo matching neither
    // gives null.
    ArquivoRetorno arquivoRetorno = new ArquivoRetorno(String.valueOf(arquivo));
    if (ArquivoRetorno.isResumo(tipo)) {
      return arquivoRetorno.getResumo();
    }
    if (ArquivoRetorno.isBoletos(tipo)) {
      return arquivoRetorno.getBoletos();
    }
    return null;
  }
}
