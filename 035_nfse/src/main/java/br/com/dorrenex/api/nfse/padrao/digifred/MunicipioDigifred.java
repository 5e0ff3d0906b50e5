/*
 * Adapts the ABRASF 2 municipal model to this provider, and supplies the endpoints, SOAP actions
 * and request wrappers for each operation. It also changes how replies are read: lot status codes
 * are mapped to names, messages under ListaMensagemRetornoLote are counted, and code E178 is
 * treated as an alert that stores no message. Outgoing requests go prepararMensagem →
 * getSoapEnvelop → getURLWebservice/getSOAPAction. Replies pass through processarSituacaoLote,
 * processarMensagensRetorno and processarCancelamento. newLoteRPS ties batches to LoteRPSDigifred.
 */
package br.com.dorrenex.api.nfse.padrao.digifred;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MunicipioDigifred extends MunicipioABRASF2 {

	 /**
	  * Set once in the constructor and never changed; getURLWebservice chooses between the two.
	  */
	 private String          urlHomologacao;
   private String          urlProducao;
	
	 public MunicipioDigifred(int codigoMunicipio, String urlHomologacao, String urlProducao) {
		
		super(codigoMunicipio);
		
		this.urlHomologacao = urlHomologacao;
		this.urlProducao = urlProducao;
	 }

   @Override
   protected String getSoapEnvelop() {
  						
	 // The header stays empty and the body is only the @@BODY@@ marker, so the envelope carries no
	 // content of its own.
	 return 
	 		  "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header/><soap:Body>" +
				"@@BODY@@" +
        "</soap:Body></soap:Envelope>";
   }
	 
   @Override
   public String getURLWebservice(int operacao) throws Exception {

    // The operation is ignored, so every operation in one environment posts to the same URL.
    if (getAmbienteProducao()) {
			
    	return urlProducao;
    	
    } else {
    	
    	return urlHomologacao;
    }
  }
   
  @Override
  public String getSOAPAction(int operacao) {

    // Each action keeps its surrounding double quotes. Lot status and lot query share
    // ConsultarLoteRps, and any operation not listed gets an empty action.
    switch (operacao) {
     
    	case NFS_CANCELAR_NFS: return "\"http://nfse.abrasf.org.br/CancelarNfse\"";

      case NFS_ENVIAR_LOTE: return "\"http://nfse.abrasf.org.br/RecepcionarLoteRps\"";

      case NFS_ENVIAR_LOTE_SINCRONO: return "\"http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono\"";
      case NFS_CONSULTAR_SITUACAO_LOTE: return "\"http://nfse.abrasf.org.br/ConsultarLoteRps\"";
      case NFS_CONSULTAR_NFS: return "\"http://nfse.abrasf.org.br/ConsultarNfsePorFaixa\"";
    	case NFS_GERAR_NFSE: return "\"http://nfse.abrasf.org.br/GerarNfse\"";
      case NFS_CONSULTAR_LOTE: return "\"http://nfse.abrasf.org.br/ConsultarLoteRps\"";
    	case NFS_CONSULTAR_NFS_POR_RPS: return "\"http://nfse.abrasf.org.br/ConsultarNfsePorRps\"";

      default: return "";
    }
  }

  @Override
  public String prepararMensagem(int operacao, String mensagem) {
      char aspa_dupla = '"';

  	  // The cabecalho sits in CDATA, so it travels as text inside nfseCabecMsg. Its versaoDados
  	  // 2.00 matches getVersaoDados.
  	  String msgRead = "\n<nfseCabecMsg>\n<![CDATA[<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=" + aspa_dupla + "2.03" + aspa_dupla + "><versaoDados>2.00</versaoDados></cabecalho>]]>\n</nfseCabecMsg>\n";
  	  // The payload passes through Util.escapeXMLString before being placed in nfseDadosMsg.
  	  String msgRPS = "<nfseDadosMsg>" + Util.escapeXMLString(mensagem) + "</nfseDadosMsg>";
  	  
      // Lot status and lot query use the same ConsultarLoteRpsRequest wrapper. GerarNfse has no
      // Request suffix, and NFS_CONSULTAR_NFS and any unlisted operation yield an empty string.
      switch (operacao) {
          case NFS_CANCELAR_NFS: return "<CancelarNfseRequest xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</CancelarNfseRequest>";
          case NFS_ENVIAR_LOTE: return "<RecepcionarLoteRpsRequest xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</RecepcionarLoteRpsRequest>";
          case NFS_CONSULTAR_LOTE: return "<ConsultarLoteRpsRequest xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</ConsultarLoteRpsRequest>";
          case NFS_CONSULTAR_SITUACAO_LOTE: return "<ConsultarLoteRpsRequest xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</ConsultarLoteRpsRequest>";
          case NFS_GERAR_NFSE: return "<GerarNfse xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</GerarNfse>";
          case NFS_CONSULTAR_NFS_POR_RPS: return "<ConsultarNfsePorRpsRequest xmlns=\"http://nfse.abrasf.org.br\">" + msgRead + msgRPS + "</ConsultarNfsePorRpsRequest>";
          case NFS_CONSULTAR_NFS: {
              return "";
          }
      }

      return "";
  }

  @Override
  public String getVersaoDados() {
    return "2.00";
  }

  @Override
  public String getLoteIdAttribute() {
    return "";
  }

  @Override
  public String getABRASFNS() {
    return "http://www.abrasf.org.br/nfse.xsd";
  }

  @Override
  public String getInscricaoMunicipal(String inscricaoMunicipal) {
    return inscricaoMunicipal;
  }

  @Override
  public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
  {
    return new LoteRPSDigifred(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
  }

  @Override
  public String consultaSituacaoLoteRPS(X509Cert certificado, String cnpj, String inscricaoMunicipal, String protocoloEnvio) throws Exception {
      // Reuses the full lot query, passing null as its third argument.
      return consultaLoteRPS(certificado, cnpj, null, inscricaoMunicipal, protocoloEnvio);
  }
  
  @Override
  public String getIdAttribute() {
    return "";
  }
  
	/**
	 * Só processa o cancelamento se o documento for um retorno de cancelamento
	 */
	@Override
	protected boolean processarCancelamento(Map<String,Object> retorno, Document nfse) {
		
		Element e = nfse.getDocumentElement();

		// Matches on the upper-cased root tag. For example, "CancelarNfseResposta" contains
		// "CANCE" and goes on to the superclass, while "ConsultarLoteRpsResposta" returns false.
		if (e.getTagName().toUpperCase().indexOf("CANCE") < 0) {
			
			return false;
		}
		
		return super.processarCancelamento(retorno, nfse);
	}

	  @Override
	  protected boolean isMensagemAlerta(String codigoMensagem) {
	     // The "A" test is case-sensitive, but E178 matches in any case.
	     return (codigoMensagem.startsWith("A") || "E178".equalsIgnoreCase(codigoMensagem));	
	  }	  
	  
	  @Override
	 	protected String processaMensagemRetorno(Map<String, Object> dadosRetorno, NodeList filhos, int indice) {
	  	
	 		String codigoRetorno = "";
	 		
	 		// Scans every direct child. For example, with indice 2 and Codigo "E001", it stores
	 		// MSG2_CODIGO=E001 and returns "E001". If there is no Codigo it returns "". An E178
	 		// code returns null at once, but keeps any entries already put for this index.
	 		for (int i=0; i < filhos.getLength(); i++) {

	 			String nomeTag = filhos.item(i).getNodeName();
	 			String valorTag = filhos.item(i).getTextContent();
	 			
	 			// Codigo and Mensagem accept any case, with or without a prefix. Correcao must
	 			// match case exactly.
	 			if (nomeTag.equalsIgnoreCase("Codigo") || nomeTag.endsWith(":Codigo")) {

	 				/**
	 				 * Não há mensagem de erro a ser salva se o código da mensagem for "E178".
	 				 */
	 				
	 				if ("E178".equalsIgnoreCase(valorTag)) {
	 					
	 					return null;
	 				}
	 				
	 				dadosRetorno.put("MSG" + indice + "_CODIGO", valorTag);

	 				codigoRetorno = valorTag;
	 				
	 			} else if (nomeTag.equalsIgnoreCase("Mensagem") || nomeTag.endsWith(":Mensagem")) {
	 				
	 				dadosRetorno.put("MSG" + indice + "_MENSAGEM", valorTag);
	 				
	 			} else if (nomeTag.equals("Correcao") || nomeTag.endsWith(":Correcao")) {
	 			  
	 			  dadosRetorno.put("MSG" + indice + "_CORRECAO", valorTag);
	 			}
	 		}
	 		
	 		return codigoRetorno;
	 	}
	  
    /**
     * <ns2:ConsultarLoteRpsResposta xmlns:ns2="http://nfse.abrasf.org.br">
     * <Situacao>3</Situacao>
     * </ns2:ConsultarLoteRpsResposta>
     */
    @Override
    protected void processarSituacaoLote(Map<String,Object> retorno, Document doc) {
    	
    	// Tries three response root names in turn, and the first one present is used. If none is
    	// found, nothing is written.
    	NodeList listaRespostaLote = doc.getElementsByTagNameNS("*", "ConsultarSituacaoLoteRpsResposta");
    	
    	if (listaRespostaLote.getLength() == 0) {

    		listaRespostaLote = doc.getElementsByTagNameNS("*", "ConsultarLoteRpsResposta");  		
    	}
    	
      if (listaRespostaLote.getLength() == 0) {

        // Retorno Digifred

        listaRespostaLote = doc.getElementsByTagNameNS("*", "ConsultarSituacaoLoteRpsResult");
      }

    	if (listaRespostaLote.getLength() > 0) {
    		
    		// SITUAÇÃO DO LOTE

    		NodeList lista = doc.getElementsByTagNameNS("*", "Situacao");

    		if (lista.getLength() > 0) {
    			
    			String situacao = lista.item(0).getTextContent();
    			
    			String situacaoNome = "DESCONHECIDA";
    			
    			// 3 maps to ERRO, 1 or 2 to PENDENTE with the code set to "2", and 4 to SUCESSO.
    			// For example, "5" gives "DESCONHECIDA: 5" with code "5".
    			if ("3".equals(situacao)) {
    				
    				situacaoNome = "ERRO";
    				
    			} else if ("1".equals(situacao) || "2".equals(situacao)) {
    				
    				situacaoNome = "PENDENTE";
    				situacao = "2"; // PENDENTE É SEMPRE INFORMADO COM O CÓDIGO 2
    				
    			} else if ("4".equals(situacao)) {
    				
    				situacaoNome = "SUCESSO";
    				
    			}		
    			
    			if ("DESCONHECIDA".equals(situacaoNome)) {
    				
    				situacaoNome += ": " + situacao;
    			}
    			
    			retorno.put("LOTE_SITUACAO", situacaoNome);
    			retorno.put("LOTE_SITUACAO_CODIGO", situacao);
    		}
    	}
    }

    /**
     * Lê também as mensagens de ListaMensagemRetornoLote.
     */
    @Override
    protected void processarMensagensRetorno(Document doc, Map<String,Object> retorno) {

    	super.processarMensagensRetorno(doc, retorno);

    	NodeList listaErros = doc.getElementsByTagNameNS("*", "ListaMensagemRetornoLote");
    	
    	if (listaErros.getLength() > 0) { 

    		// The superclass call must have stored these three counters as Integers; a missing key
    		// unboxes null and throws NullPointerException.
    		int qtdMensagens = (Integer)retorno.get("QTD_MENSAGENS");
    		int qtdMensagensErro = (Integer)retorno.get("QTD_MENSAGENS_ERRO");
    		int qtdMensagensAlerta = (Integer)retorno.get("QTD_MENSAGENS_ALERTA");

    		// Only the first ListaMensagemRetornoLote is read. Each Mensagem is paired with the
    		// latest Codigo before it, so a Mensagem with no earlier Codigo leaves codigo null and
    		// startsWith throws.
    		NodeList listaMensagensRetorno = listaErros.item(0).getChildNodes();

    		String codigo = null;
    		String mensagem = null;

    		for (int i=0; i < listaMensagensRetorno.getLength(); i++) {

    			String nomeTag = listaMensagensRetorno.item(i).getNodeName();

    			if ("Codigo".equalsIgnoreCase(nomeTag)) {

    				codigo = listaMensagensRetorno.item(i).getTextContent();

    			} else if ("Mensagem".equalsIgnoreCase(nomeTag)) {

    				mensagem = listaMensagensRetorno.item(i).getTextContent();

    				// Numbering continues after the earlier messages. For example, with 2 already
    				// stored, the next pair becomes MSG3_CODIGO/MSG3_MENSAGEM.
    				qtdMensagens++;

    				retorno.put("MSG" + qtdMensagens + "_CODIGO", codigo);
    				retorno.put("MSG" + qtdMensagens + "_MENSAGEM", mensagem);

    				if (codigo.startsWith("A")) { // ALERTAS

    					qtdMensagensAlerta++;

    				} else {

    					qtdMensagensErro++;
    				}
    			}
    		}
    		
    		// The total is stored as errors plus alerts, not as the running qtdMensagens.
    		retorno.put("QTD_MENSAGENS", qtdMensagensErro + qtdMensagensAlerta);
        retorno.put("QTD_MENSAGENS_ERRO", qtdMensagensErro);
        retorno.put("QTD_MENSAGENS_ALERTA", qtdMensagensAlerta);
    	}
    }
    
    /**
     * Devemos considerar os atributos de acordo com a necessidade (Pedido, Rps, etc..).
     */
    @Override
    public String getIdAttribute(String node) {
    	
    	// Pedido and Rps get no Id attribute; any other node follows the superclass.
    	if ("Pedido".equals(node)) {
    		
    		return "";
    	}
    	
    	if ("Rps".equals(node)) {
    		
    		return "";
    	}
    	
    	return super.getIdAttribute(node);
    }
    
    /**
     * A Digifred ignora a justificativa do cancelamento.
     */
	@Override
	protected String getCancelarNFSeXML(X509Cert certificado, String cnpj, String inscricaoMunicipal,
			String numero, String codigoCancelamento, String motivo) throws Exception {
		
		// motivo is replaced with null, so the caller's text never reaches the cancellation XML.
		return super.getCancelarNFSeXML(certificado, cnpj, inscricaoMunicipal, numero, codigoCancelamento, null);
	}
}
