/*
 * Adapts the ABRASF 2 municipality to WebISS 2, with SOAP 1.2 and data version 2.02. For outgoing
 * messages, getSOAPAction gives a quoted action, and prepararMensagem builds a nfse request
 * element that holds the fixed 2.02 header and the message, each inside CDATA. Replies are read by
 * the base class using the top node names, alert codes and empty-message rule set here.
 * processarCancelamento fills the cancellation keys of the dados map, and lots are LoteRPSWebIss2.
 */
package br.com.dorrenex.api.nfse.padrao.webiss2;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementa a interface Municipio para a WebISS.
 * 
 * 
 */
public class MunicipioWebIss2 extends MunicipioABRASF2
{

	/**
	 * Both URLs are set once in the constructor, and getURLWebservice chooses between them the
	 * same way for every message type.
	 */
	private String urlProducao;
	private String urlHomologacao;

	/**
	 * A fixed ABRASF 2.02 header, sent as CDATA inside nfseCabecMsg at the start of each request
	 * body built by prepararMensagem.
	 */
	private static final String NFSE_MSG_CABEC_ABRAFS2_0_2 = "<nfseCabecMsg><![CDATA[<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"2.02\"><versaoDados>2.02</versaoDados></cabecalho>]]></nfseCabecMsg>\n";

	// xmlns.soap="http://www.w3.org/2003/05/soap-envelope"
	// xmlns.nfse="http://nfse.abrasf.org.br"
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope"
			+ " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:nfse=\"http://nfse.abrasf.org.br\">" + "<soap:Header/>"
			+ "<soap:Body>" + "@@BODY@@" + "</soap:Body>"
			+ "</soap:Envelope>";

	/**
	 * Construtor.
	 * 
	 * @param codigoMunicipio
	 */
	public MunicipioWebIss2(int codigoMunicipio, String urlHomologacao,
			String urlProducao, Map<String, Object> paramMap)
	{
		// The test URL comes before the production URL in the arguments, the reverse of
		// MunicipioWebISS.
		super(codigoMunicipio);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#getSoapEnvelop() */
	@Override
	protected String getSoapEnvelop()
	{
		// Uses the SOAP 1.2 namespace and binds the nfse prefix used by the request elements that
		// prepararMensagem writes.
		return SOAP_EVELOPE_HB;
	}
	
	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#isMensagemAlerta(java.lang.String) */
	@Override
	protected boolean isMensagemAlerta(String codigo)
	{
		// codigo must not be null. "A01" and "E92" count as alerts; "E79" does not.
		return ((codigo.startsWith("A")) || ("E92".equals(codigo)));
	}

	@Override
	public String getURLWebservice(int tipoMensagem) throws Exception
	{
		return (this.getAmbienteProducao() ? this.urlProducao
				: this.urlHomologacao);
	}

	@Override
	public String getXMLconsultaLoteRPS(X509Cert certificado, String cnpj, String razaoSocial,
			String inscricaoMunicipal, String protocolo) throws Exception
	{
		// Passes every argument to the base method unchanged.
		return super.getXMLconsultaLoteRPS(certificado, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
	}

	@Override
	public String getSOAPAction(int tipoMensagem)
	{
					
		// Three send types share the synchronous lot action, and the situation and lot queries
		// share ConsultarLoteRps. Each action keeps its surrounding double quotes, and any type
		// not listed, such as NFS_CONSULTAR_NFS, gets an empty string.
		switch (tipoMensagem)
		{
			case NFS_ENVIAR_LOTE: 
			case NFS_GERAR_NFSE: 
			case NFS_ENVIAR_LOTE_SINCRONO: return "\"http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono\"";
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
			{
				return "\"http://nfse.abrasf.org.br/ConsultarLoteRps\"";
			}
			case NFS_CANCELAR_NFS:                return "\"http://nfse.abrasf.org.br/CancelarNfse\"";
			case NFS_CONSULTAR_NFS_POR_RPS:        return "\"http://nfse.abrasf.org.br/ConsultarNfsePorRps\"";
		}
		
		return "";
	}
	
	@Override
	public String prepararMensagem(int tipoMensagem, String mensagem)
	{
		// Each body adds an XML declaration at the start of the nfseDadosMsg CDATA, so mensagem
		// should come without its own. Any type without a case gives an empty string.
		switch (tipoMensagem)
		{
			case NFS_ENVIAR_LOTE: 
			case NFS_GERAR_NFSE: return "<nfse:RecepcionarLoteRpsSincronoRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_2
					+ "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ mensagem
					+ "]]></nfseDadosMsg></nfse:RecepcionarLoteRpsSincronoRequest>";
			case NFS_CONSULTAR_LOTE:
			case NFS_CONSULTAR_SITUACAO_LOTE: 
			{
				 return "<nfse:ConsultarLoteRpsRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_2
								 + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								 + mensagem
								 + "]]></nfseDadosMsg></nfse:ConsultarLoteRpsRequest>";
			}
			case NFS_CANCELAR_NFS: return "<nfse:CancelarNfseRequest>\n" + NFSE_MSG_CABEC_ABRAFS2_0_2
					+ "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ mensagem + "]]></nfseDadosMsg>\n" + "</nfse:CancelarNfseRequest>";
			case NFS_CONSULTAR_NFS_POR_RPS: return "<nfse:ConsultarNfsePorRpsRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_2
				    + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				    + mensagem + "]]></nfseDadosMsg></nfse:ConsultarNfsePorRpsRequest>";
			
		}
		return "";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#getVersaoDados() */
	@Override
	public String getVersaoDados()
	{
		return "2.02";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#getLoteIdAttribute() */
	@Override
	public String getLoteIdAttribute()
	{
		return "Id";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#getABRASFNS() */
	@Override
	public String getABRASFNS()
	{
		// This is the same namespace that the header constant declares.
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	/* 
	 * @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2#getInscricaoMunicipal(java.lang.String)
	 */
	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal)
	{
		// The inscricao is returned exactly as given.
		return inscricaoMunicipal;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		// razaoSocial is passed on to the lot here, unlike in MunicipioWebISS.newLoteRPS.
		return new LoteRPSWebIss2(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	/**
	 * Retorna o atributo Id do elemento xml
	 * 
	 * @param nomeElemento
	 * @return
	 */
	@Override
	public String getIdAttribute(String nomeElemento)
	{
		// Pedido elements get an empty attribute name; every other element name goes to the base
		// class.
		if ("Pedido".equals(nomeElemento)) return "";
		return super.getIdAttribute(nomeElemento);
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert certificado, String cnpj,
			String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento,
			String motivo) throws Exception {
		// The motivo argument is dropped and null is passed in its place, so no reason reaches the
		// base builder.
		return super.getCancelarNFSeXML(certificado, cnpj, inscricaoMunicipal, numeroNFSe,
				codigoCancelamento, null);
	}	
	
	@Override
	protected String[] getXMLTopNodes() {
		// Names of the reply top nodes used by the base class; the last entry is all lower case.
		String[] topNodes = { "CancelaNfseResponse", 
						 "CancelarNfseResposta",
				"RecepcionarLoteRpsResponse", "ConsultaLoteRpsResponse",
				"ConsultaLoteRpsResult", "CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta"};
		return topNodes;
	}
	
	@Override
	protected String processaMensagemRetorno(Map<String, Object> dados, NodeList docNodes, int dataIndex)
	{
		String msgRet = super.processaMensagemRetorno(dados, docNodes, dataIndex);
		// An empty message becomes null; any other value, null included, is returned unchanged.
		return ("".equals(msgRet))?null:msgRet;
	}
	
	
	@Override
	protected boolean processarCancelamento(Map<String, Object> dados,
			Document doc) {
		
		String msg;
		String cdCancelamento = "";
		//Nota fiscal cancelada com sucesso
		NodeList nodes = doc.getElementsByTagNameNS("*", "CodigoCancelamento");
		if (nodes.getLength() > 0) 
		{
			msg = nodes.item(0).getTextContent();
			dados.put("CANCELAMENTO_CODIGO", msg);
		} else
		{
			nodes = doc.getElementsByTagNameNS("*", "MensagemRetorno");
			Object cancel_sucesso = null;
			if (nodes.getLength() > 0) 
			{
				Node node = XmlUtils.getChildNode(nodes.item(0), "Codigo");
				if (node != null)
				{
					dados.put("CANCELAMENTO_CODIGO", node.getTextContent());
				} else
				{
					dados.put("CANCELAMENTO_CODIGO", nodes.item(0).getTextContent());
				}
				
			}
		}
		

		
		// The confirmation tag is searched for in both capitalisations.
		nodes = doc.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
		if (nodes.getLength() == 0) nodes = doc.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
		// Sem a tag de confirmacao, verifica se a nota tem data e hora de cancelamento
		if (nodes.getLength() == 0)
		{
			// With a date that parses, the cancellation counts as done. Without one, it counts as
			// done only when MSG1_CODIGO in dados is "E79", so that key must be filled before this
			// runs. In both cases the reply counts as processed.
			nodes = doc.getElementsByTagNameNS("*", "DataHoraCancelamento");
			if (nodes.getLength() > 0)
			{
				Date dt = getDateTimeValue(nodes.item(0).getTextContent());
				if (dt != null)
				{
					dados.put("CANCELAMENTO_DATA_HORA", dt);
					dados.put("CANCELAMENTO_SUCESSO", true);
				} else
				{
				   //E79 Nota já cancelada
					dados.put("CANCELAMENTO_SUCESSO", "E79".equals(dados.get("MSG1_CODIGO")));
				}
				return true;
			}
		}
		// The last fallback is a CancelarNfseResposta element.
		if (nodes.getLength() == 0)
		{
		    nodes = doc.getElementsByTagNameNS("*", "CancelarNfseResposta");
		}
		// Returns false only when no confirmation, date or CancelarNfseResposta tag was found; the
		// code from the first step may still be stored.
		if (nodes.getLength() > 0)
		{
			// Sucesso and DataHora are read as children of the first confirmation or resposta
			// node. If DataHora does not parse, CANCELAMENTO_DATA_HORA stays unset.
			dados.put("CANCELAMENTO_SUCESSO", Util.getChildValue(nodes.item(0), "Sucesso"));
			String dataHora = Util.getChildValue(nodes.item(0), "DataHora");
			Date dt = getDateTimeValue(dataHora);
			if (dt != null)
			{
				dados.put("CANCELAMENTO_DATA_HORA", dt);
			}
			return true;
		} else {
			//Nao processou
			return false;
		}
	}	
}
