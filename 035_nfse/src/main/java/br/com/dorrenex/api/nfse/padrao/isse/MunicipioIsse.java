/*
 * Connects the ABRASF 2 flow to the ISSE web service. Outgoing XML is wrapped in an
 * operation-specific body and sent inside a fixed SOAP envelope, with a SOAP action per operation
 * and one URL chosen by environment. On the way back it names the response nodes to look for,
 * marks alert codes, turns empty messages into null and reads cancellation results into the shared
 * parameter map. New lots are LoteRPSIsse, so RPS building goes through RPSIsse.
 */
package br.com.dorrenex.api.nfse.padrao.isse;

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

public class MunicipioIsse extends MunicipioABRASF2
{

	/**
	 * Set only in the constructor; either URL can be null when the municipality's settings lack
	 * it.
	 */
	private String urlHomologacao;
	private String urlProducao;

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:abase=\"http://nfse.abase.com.br/NFSeWS\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";


    public MunicipioIsse(final int codigo, final String urlHomologacao, final String urlProducao, final Map<String, Object> parametros)
    {
        super(codigo);
        this.urlProducao = urlProducao;
        this.urlHomologacao = urlHomologacao;
    }
	

	@Override
	protected String getSoapEnvelop(){
		return SOAP_EVELOPE_HB;
	}

	
	
	@Override
	protected boolean isMensagemAlerta(final String codigo)
	{
		// codigo must not be null, since startsWith is called on it. For example, "A01" and "E92"
		// are alerts, while "E93" is not.
		return codigo.startsWith( "A" ) ||"E92".equals( codigo );
	}


	/**
	 * The operation is ignored, so every operation uses the same URL for the current environment.
	 */
	@Override
	public String getURLWebservice(int operacao) throws Exception
	{
		if (getAmbienteProducao())
			return urlProducao;
		return urlHomologacao;
	}

	
	@Override
	public String getXMLconsultaLoteRPS(X509Cert cert, String cnpjPrestador,
			String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception
	{
		return super.getXMLconsultaLoteRPS(cert, cnpjPrestador, razaoSocial, inscricaoMunicipal, protocolo);
	}

	
	/**
	 * Each value includes its double quotes. Cancellation uses a different namespace from the
	 * others, matching the CancelarNfse body. Any operation not listed gets "".
	 */
	@Override
	public String getSOAPAction(int operacao) 
	{
		switch (operacao){
		    case NFS_ENVIAR_LOTE_SINCRONO:
		    case NFS_GERAR_NFSE: 	
		    case NFS_ENVIAR_LOTE:
				return "\"http://nfse.abase.com.br/NFSeWS/RecepcionarLoteRps\"";    
				
		    case NFS_CANCELAR_NFS:
		        return "\"https://isse.maringa.pr.gov.br/ws/#CancelarNfse\"";  
		        
		    case NFS_CONSULTAR_SITUACAO_LOTE:
		    case NFS_CONSULTAR_LOTE:
		        return "\"http://nfse.abase.com.br/NFSeWS/ConsultaLoteRps\"";
		    case NFS_CONSULTAR_NFS_POR_RPS:
		        return "\"http://nfse.abase.com.br/NFSeWS/ConsultaNfseRps\"";		        	       		
		}
		return "";
	}


	/**
	 * For lot submission and queries, the XML goes inside CDATA with its own XML declaration, so
	 * it is not parsed as part of the envelope. Cancellation escapes the XML into a plain xml
	 * element instead. NFS_CONSULTAR_NFS and any unlisted operation return "".
	 */
	@Override
	public String prepararMensagem(int operacao, String xml)
	{
		String msg = "";
		switch (operacao){
		    case NFS_GERAR_NFSE: 	
		    case NFS_ENVIAR_LOTE:
		    {
			    msg = "<abase:RecepcionarLoteRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:RecepcionarLoteRps>";
		        break;
		    }
		    case NFS_CANCELAR_NFS:
		    {
		        msg ="<ws:CancelarNfse xmlns:ws=\"https://isse.maringa.pr.gov.br/ws/\"><xml>" + Util.escapeXMLString(xml) + "</xml></ws:CancelarNfse>";
		        break;
		    }
		    case NFS_CONSULTAR_NFS:
		    {
		        break;
		    }
		    
		    case NFS_CONSULTAR_SITUACAO_LOTE:
		    case NFS_CONSULTAR_LOTE:
		    {
			    msg = "<abase:ConsultaLoteRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:ConsultaLoteRps>";
		        break;
		    }	
		    case NFS_CONSULTAR_NFS_POR_RPS:{
			    msg = "<abase:ConsultaNfseRps><abase:nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml + "]]></abase:nfseDadosMsg></abase:ConsultaNfseRps>";
		        break;
		    }
		    
		}

		return msg;
	}

	@Override
	public String getVersaoDados()
	{
		return "2.01";
	}

	@Override
	public String getLoteIdAttribute()
	{
		return "";
	}

	@Override
	public String getABRASFNS()
	{
		return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
	}

	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal)
	{
		return inscricaoMunicipal;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial,
			String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception {
		return new LoteRPSIsse(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	
	
	/**
	 * The Pedido tag gets an empty id attribute name; every other tag uses the parent's choice.
	 */
	@Override
	public String getIdAttribute(String tag) {
		if("Pedido".equals(tag))
			return "";
		
		return super.getIdAttribute(tag);
	}


	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpjPrestador, String inscricaoMunicipalPrestador, String numeroNota, String codigoCancelamento, final String motivo) throws Exception
	{
		// The given motivo is dropped and null is always sent.
		return super.getCancelarNFSeXML(cert, cnpjPrestador, inscricaoMunicipalPrestador, numeroNota, codigoCancelamento, null);
	}


	/**
	 * Names of the response elements to look for in returned documents, covering submission,
	 * queries and cancellation.
	 */
	@Override
	protected String[] getXMLTopNodes()
	{
		return new String[] { "CancelaNfseResponse", "CancelarNfseResposta", "RecepcionarLoteRpsResponse", "ConsultaLoteRpsResponse", "ConsultaLoteRpsResult", "CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta" };
	}


	/**
	 * An empty message becomes null. Any other result from the parent, null included, is returned
	 * unchanged.
	 */
	@Override
	protected String processaMensagemRetorno(Map<String, Object> parametros, NodeList mensagens, int indice)
	{
		String msg = super.processaMensagemRetorno(parametros, mensagens, indice);
		if ("".equals( msg ))
			return null;
		return msg;
	}


	/**
	 * Fills CANCELAMENTO_CODIGO, CANCELAMENTO_DATA_HORA and CANCELAMENTO_SUCESSO in parametros.
	 * Returns false only when no confirmation, DataHoraCancelamento or CancelarNfseResposta node
	 * is found.
	 */
	@Override
	protected boolean processarCancelamento(Map<String, Object> parametros, Document doc)
	{
	    NodeList nodos;
	    // The code comes from CodigoCancelamento. Failing that, it comes from the first
	    // MensagemRetorno's Codigo child, and failing that, from that node's whole text.
	    nodos = doc.getElementsByTagNameNS( "*", "CodigoCancelamento" );
	    if (nodos.getLength() > 0){
	        parametros.put( "CANCELAMENTO_CODIGO", nodos.item( 0 ).getTextContent() );
	    }else{
	        nodos = doc.getElementsByTagNameNS( "*", "MensagemRetorno" );
	        Node node = null;
	        if (nodos.getLength() > 0){
	            if ((node = XmlUtils.getChildNode( nodos.item( 0 ), "Codigo")) != null)
	                parametros.put( "CANCELAMENTO_CODIGO", node.getTextContent() );
	            else
	                parametros.put( "CANCELAMENTO_CODIGO", nodos.item( 0 ).getTextContent() );
	        }
	    }

	    // Confirmation is looked up in order: infConfirmacaoCancelamento,
	    // InfConfirmacaoCancelamento, DataHoraCancelamento, then CancelarNfseResposta.
	    nodos = doc.getElementsByTagNameNS( "*", "infConfirmacaoCancelamento" );
	    Date data;

	    if (nodos.getLength() == 0)
	    	nodos = doc.getElementsByTagNameNS( "*", "InfConfirmacaoCancelamento" );

	    // Reached only when neither confirmation spelling exists. A parsable date stores the date
	    // and Boolean true. An unparsable one counts as success only when MSG1_CODIGO is "E79".
	    // Both cases return true.
	    if (nodos.getLength() == 0){
	        nodos = doc.getElementsByTagNameNS( "*", "DataHoraCancelamento" );
	        if (nodos.getLength() > 0){
	            if ((data = getDateTimeValue( nodos.item( 0 ).getTextContent() )) != null){
	                parametros.put( "CANCELAMENTO_DATA_HORA", data );
	                parametros.put( "CANCELAMENTO_SUCESSO", true );
	            }else{
	                parametros.put( "CANCELAMENTO_SUCESSO", "E79".equals( parametros.get( "MSG1_CODIGO" ) ));
	            }
	            return true;
	        }
	    }

	    if (nodos.getLength() == 0)
	        nodos = doc.getElementsByTagNameNS( "*", "CancelarNfseResposta" );

	    // Whichever node was found last is read here: a confirmation node or CancelarNfseResposta.
	    // Sucesso is stored as read from the child, and DataHora is stored only when it parses.
	    if (nodos.getLength() > 0){
	        parametros.put( "CANCELAMENTO_SUCESSO", Util.getChildValue( nodos.item( 0 ), "Sucesso" ) );

	        if ((data = getDateTimeValue( Util.getChildValue( nodos.item( 0 ), "DataHora" ) )) != null){
	            parametros.put( "CANCELAMENTO_DATA_HORA", data );
	        }
	        return true;
	    }else{
	        return false;
	    }

	}


	/**
	 * Always false, so RPSIsse keeps the CNAE it is given.
	 */
	public boolean getRemoverCNAE()
	{
		return false;
	}

}
