/*
 * Adapts the ABRASF municipality contract to the Thema web service. It picks a production or
 * homologation base URL and maps each operation code to an endpoint, a urn SOAP action and a
 * wrapper element. It also reads Thema cancellation and return-message responses into the shared
 * output map. Codes other than send batch, the four query kinds and cancel make the URL lookup
 * throw, and make the action and wrapper lookups return empty strings.
 */
package br.com.dorrenex.api.nfse.padrao.thema;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MunicipioThema extends MunicipioABRASF {
	/**
	 * Base URLs chosen through getAmbienteProducao; each endpoint name is appended directly, so a
	 * configured base must already end with its path separator.
	 */
	private String prdServer;
	private String hmgServer;

	public MunicipioThema(int codigo, String prdServer, String hmgServer) {
		super(codigo);
		
		this.prdServer = prdServer;
		this.hmgServer = hmgServer;
	}

	@Override
	public String getURLWebservice(int metodo) throws Exception {
		String server = getAmbienteProducao() ? prdServer : hmgServer;
						
		// The four query operations share one endpoint; for example, a lote query in homologation
		// goes to hmgServer + "NFSEconsulta".
		switch (metodo) {
		case NFS_ENVIAR_LOTE:
			 return  server + "NFSEremessa";
		 case NFS_CONSULTAR_LOTE:
		 case NFS_CONSULTAR_NFS:
		 case NFS_CONSULTAR_NFS_POR_RPS:
		 case NFS_CONSULTAR_SITUACAO_LOTE:
			 return server + "NFSEconsulta";
		 case NFS_CANCELAR_NFS:
			 return server + "NFSEcancelamento";
				
		}	

		// Reached for any other operation code; the message carries the code and the active
		// environment.
		throw new Exception("M\ufffdtodo n\ufffdo suportado: (" + metodo + "), no ambiente de " + (getAmbienteProducao()  ? "producao" : "homologacao"));
	}
	

	@Override
	public String getSOAPAction(int metodo) {	
		switch (metodo) {
		case NFS_ENVIAR_LOTE:
			return "urn:recepcionarLoteRps";
		case NFS_CONSULTAR_LOTE:
			return "urn:consultarLoteRps";	
		case NFS_CONSULTAR_NFS:
			return "urn:consultarNfse";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "urn:consultarNfsePorRps";	
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "urn:consultarSituacaoLoteRps";
		case NFS_CANCELAR_NFS:
			return "urn:cancelarNfse";
		}
		
		return "";
	}
		

	@Override
	public String prepararMensagem(int metodo, String xml) {
		// The payload is escaped and sent as character data inside an xml element, not as nested
		// markup.
		switch (metodo) {
		case NFS_ENVIAR_LOTE:
			return "<EnviarLoteRPS xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></EnviarLoteRPS>";
		 case NFS_CONSULTAR_LOTE:
			 return "<ConsultarLoteRPS xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarLoteRPS>";
		 case NFS_CONSULTAR_NFS:
			 return "<ConsultarNfse xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarNfse>";
		 case NFS_CONSULTAR_NFS_POR_RPS:
			 return "<ConsultarNfseRPS xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarNfseRPS>";
		 case NFS_CONSULTAR_SITUACAO_LOTE:
			 return "<ConsultarSituacaoLoteRPS xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarSituacaoLoteRPS>";
		 case NFS_CANCELAR_NFS:
			 return "<cancelarNfse xmlns=\"http://server.nfse.thema.inf.br\"><xml>" + Util.escapeXMLString(xml) + "</xml></cancelarNfse>";
				
		}	
		return "";
	}
	
	@Override
	public String getVersaoDados() {
		//TODO: VERSAO DA THEMA? 
		return "";
	}

	@Override
	public String getLoteIdAttribute() {
		return "";
	}

	/**
	 * Returns true when the response has a cancellation confirmation or a CancelarNfseResposta
	 * element, and then always sets CANCELAMENTO_DATA_HORA to null. CANCELAMENTO_SUCESSO is
	 * written only when lowercase infConfirmacaoCancelamento is absent: true if
	 * InfConfirmacaoCancelamento or Confirmacao exists, false otherwise.
	 */
	@Override
	protected boolean processarCancelamento(Map<String, Object> out, Document doc) {
			
		NodeList nNota;
		
	    nNota = doc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nNota.getLength() > 0) 
			out.put("CANCELAMENTO_CODIGO", nNota.item(0).getTextContent());

				
		nNota = doc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (nNota.getLength() == 0) {
			nNota = doc.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
			if (nNota.getLength() == 0)
				nNota = doc.getElementsByTagNameNS("*", "Confirmacao");
			out.put("CANCELAMENTO_SUCESSO", nNota.getLength() > 0);
		}

		// Example: a response holding only CancelarNfseResposta stores CANCELAMENTO_SUCESSO false
		// yet returns true; a response with none of the four elements returns false.
		if (nNota.getLength() == 0) { 
			nNota = doc.getElementsByTagNameNS("*", "CancelarNfseResposta") ;
		}
		
		if (nNota.getLength() > 0) {
			//TODO: dados do cancelameneto...
			
			out.put("CANCELAMENTO_DATA_HORA", null);			
			return true;				
		}
		
		return false;
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
		return new LoteRPSThema(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getSOAPVersion() {
		return "1.1";
	}

	/**
	 * Scans the child nodes of one return message and stores them under keys numbered by conta.
	 * Names match with or without a namespace prefix; Codigo and Mensagem ignore case, while
	 * Correcao is matched case-sensitively. The last Codigo seen is returned, or an empty string
	 * if there is none.
	 */
	@Override
	protected String processaMensagemRetorno(Map<String, Object> out, NodeList nList, int conta) {
		String codigo = "";
		
		for (int idx=0; idx < nList.getLength(); idx++) {
			String nome = nList.item(idx).getNodeName();
			String valor = nList.item(idx).getTextContent();										
			if (nome.equalsIgnoreCase("Codigo") || nome.endsWith(":Codigo") ) {
				// Code E92, in any case, is stored and returned as A92; for conta 2, a node
				// ns:Codigo holding e92 gives MSG2_CODIGO = A92.
				if ("E92".equalsIgnoreCase(valor))
					valor = "A92";
				
				out.put("MSG" + conta + "_CODIGO", valor);
				codigo = valor;											
			} else if (nome.equalsIgnoreCase("Mensagem") || nome.endsWith(":Mensagem")) 
				out.put("MSG" + conta + "_MENSAGEM", valor);
			else if (nome.equals("Correcao") || nome.endsWith(":Correcao")) 
				out.put("MSG" + conta + "_CORRECAO", valor);
		}
		
		return codigo;		
	}
	
	@Override
	protected String getSoapEnvelop() {
		// SOAP 1.1 envelope, matching getSOAPVersion, with the @@BODY@@ marker as the whole Body
		// content.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>"; 
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String nota, String codigo, String motivo) throws Exception {
		// The reason is stripped of accents before the ABRASF parent builds the cancellation XML.
		return super.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, nota, codigo, StrUtils.removerAcentos(motivo));
	}
}
