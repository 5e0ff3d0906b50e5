/*
 * Represents one service provider's link to a municipality's NFS-e web service. The constructor
 * completes the IBGE code and checks authorization in production. It then resolves the Municipio
 * and registers itself with it. Afterwards every operation delegates to that Municipio, passing
 * the certificate or this object together with the provider's CNPJ and municipal registration. The
 * CNPJ comes from setDocumento when that was called and otherwise from the certificate, so setCert
 * or setDocumento should precede issuing or querying. Extra parameters are kept in a sorted map
 * and mirrored onto the certificate once one is set.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class Conector implements RecoverableObject {
  public static final int RECEPCIONAR_LOTE = Municipio.NFS_ENVIAR_LOTE;
  public static final int CONSULTAR_SITUACAO_LOTE = Municipio.NFS_CONSULTAR_SITUACAO_LOTE;
  public static final int CONSULTAR_NFSE = Municipio.NFS_CONSULTAR_NFS;
  public static final int CONSULTAR_LOTE = Municipio.NFS_CONSULTAR_LOTE;
  public static final int CONSULTAR_NFSE_RPS = Municipio.NFS_CONSULTAR_NFS_POR_RPS;
  public static final int CONSULTAR_NFSE_FAIXA = Municipio.NFS_CONSULTAR_NFS_FAIXA;
  public static final int GERAR_NFSE = Municipio.NFS_GERAR_NFSE;
  public static final int CANCELAR_NFSE = Municipio.NFS_CANCELAR_NFS;
  public static final int SUBSTITUIR_NFSE = Municipio.NFS_SUBSTITUIR_NFSE;
  public static final int RECEPCIONAR_LOTE_SINCRONO = Municipio.NFS_ENVIAR_LOTE_SINCRONO;
  private X509Cert cert;
  private Municipio mun;
  private String cnpjPrestador;
  private String InscMunPrestador;
  private String razaoSocial;

  private static String buildDate = "2026-02-24";

  private Map<String, Object> extraParams = new TreeMap<String, Object>();

  /**
   * Stores the value and returns the one it replaced, or null for a new key. The value is also
   * copied onto the certificate, but only if one is already set, because setCert does not replay
   * earlier parameters.
   */
  public Object setParam(String chave, Object objeto) {
    if (this.cert != null) {
      this.cert.setParam(chave, objeto);
    }
    return this.extraParams.put(chave, objeto);
  }

  public Object getParam(String chave) {
    return this.extraParams.get(chave);
  }

  public Conector(int municipio, boolean ambProducao, String inscricaoMunicipal) throws Exception {
    // Código IBGE sem dígito verificador: acrescenta o DV calculado
    if (municipio < 999999) {
      // Example: a six-digit code such as 123456 becomes 123456 followed by the digit returned by
      // getDvCodIBGE, a seven-digit code; codes of 999999 and above are used as given.
      String dv = Municipio.getDvCodIBGE(municipio);
      municipio = Integer.valueOf(String.valueOf(municipio) + dv);
    }

    // The authorization check runs only for production, uses the completed code and happens before
    // any Municipio is looked up.
    if (ambProducao) {
      Authorization.checkAuth("NFS-e", String.valueOf(municipio), buildDate, "O municipio n\uFFFDo est\uFFFD autorizado. Entre em contato com a EXEMPLO SISTEMAS para adquirir uma licen\uFFFDa. (HTTP://www.fornecedor.example/)");
    }

    this.mun = Municipio.get(municipio);
    // The registration goes through the municipality's own handling before being stored, so later
    // calls send that result rather than the raw argument.
    this.InscMunPrestador = this.mun.getInscricaoMunicipal(inscricaoMunicipal);
    this.mun.setAmbienteProducao(ambProducao);
    // Gives the Municipio a back-reference to this connector.
    this.mun.setConector(this);
  }

  public String getMunicipioPadrao() {
    return this.mun == null ? "*NULL*" : this.mun.getPadrao();
  }

  /**
   * Marks the certificate standalone before keeping it; a null argument fails here with a
   * NullPointerException.
   */
  public void setCert(X509Cert cert) {
    cert.setStandalone(true);
    this.cert = cert;
  }

  public LoteRPS newLote(int numeroLote) throws Exception {
    return this.mun.newLoteRPS(this, this.getRazaoSocial(), this.getCNPJPrestador(), this.InscMunPrestador, numeroLote);
  }

  public X509Cert getCert() {
    return this.cert;
  }

  public Municipio getMunicipio() {
    return this.mun;
  }

  public String enviarLote(LoteRPS loteRPS) throws Exception {
    return this.mun.enviarLote(this.cert, loteRPS);
  }

  public String consultaLoteRPS(String protocolo) throws Exception {
    return this.mun.consultaLoteRPS(this, this.getCNPJPrestador(), this.getRazaoSocial(), this.InscMunPrestador, protocolo);
  }

  public String consultaRPS(int numero, String serie, int tipo) throws Exception {
    return this.mun.consultaRPS(this.cert, this.getCNPJPrestador(), this.InscMunPrestador, numero, serie, tipo);
  }

  /**
   * An explicit document from setDocumento takes priority. Otherwise the CPF/CNPJ is read from the
   * certificate, and any failure, including having no certificate, is printed and yields null
   * instead of an exception.
   */
  private String getCNPJPrestador() {
    if (this.cnpjPrestador != null) {
      return this.cnpjPrestador;
    }
    try {
      return this.cert.getCPFCNPJ();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public String consultaSituacaoLoteRPS(String protocolo) throws Exception {
    return this.mun.consultaSituacaoLoteRPS(this, this.getCNPJPrestador(), this.getRazaoSocial(), this.InscMunPrestador, protocolo);
  }

  public Map<String, Object> processarRespostaServidor(String xmlResposta) throws ParserConfigurationException, SAXException, IOException, ParseException, TransformerException {
    return this.mun.processarMensagemRetorno(xmlResposta);
  }

  public String cancelarNFSe(Map<String, Object> dados) throws Exception {
    return this.mun.cancelarNFSe(this, this.getCNPJPrestador(), this.InscMunPrestador, dados);
  }

  public String cancelarNFSe(String nfse_numero, String protocolo, String motivo) throws Exception {
    // Packs the three values under fixed keys and reuses the map-based cancellation, so both
    // overloads reach the Municipio the same way.
    Map<String, Object> map = new TreeMap();

    map.put("NFSE_NUMERO", nfse_numero);
    map.put("PROTOCOLO", protocolo);
    map.put("MOTIVO", motivo);

    return this.cancelarNFSe(map);
  }

  public String getRazaoSocial() {
    return this.razaoSocial;
  }

  public void setRazaoSocial(String razaoSocial) {
    this.razaoSocial = razaoSocial;
  }

  public void setDocumento(String cnpj) {
    // Keeps only the digits, so "12.345/0001-90" is stored as 12345000190.
    this.cnpjPrestador = StrUtils.somenteNumeros(cnpj);
  }

  @Override
  public String getUID() {
    // Uses the raw field, not getCNPJPrestador, so without setDocumento the text "null" is part of
    // the hashed string. Two connectors with the same document and registration get the same UID.
    return "CONECTOR:" + (this.cnpjPrestador + this.InscMunPrestador).hashCode();
  }

  public String getInscricaoMunicipal() {
    return this.InscMunPrestador;
  }

  public Map<String, Object> enviarArquivo(String nomeArquivo, boolean gerarZip, String conteudo) throws Exception {
    return this.mun.enviarArquivo(this.getCert(), this.getCNPJPrestador(), this.InscMunPrestador, nomeArquivo, gerarZip, conteudo);
  }

  public Map<String, Object> listarArquivos(Date dataInicial, String situacao) throws Exception {
    return this.mun.listarArquivos(this.getCert(), this.getCNPJPrestador(), this.InscMunPrestador, dataInicial, situacao);
  }

  public Map<String, Object> baixarArquivo(String nomeArquivo) throws Exception {
    return this.mun.baixarArquivo(this.getCert(), this.getCNPJPrestador(), this.InscMunPrestador, nomeArquivo);
  }

  public static String getDataCompilacao() {
    return buildDate;
  }

  public static String getApIVersao() {
    return "2.8.18";
  }
}
