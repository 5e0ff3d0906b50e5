/*
 * Adapts the ABRASF municipality to WebISS servers over SOAP 1.1. For a message type,
 * getSOAPAction gives its tempuri.org action and prepararMensagem wraps the message in the
 * matching operation element. getURLWebservice picks the production or test URL using the
 * environment flag inherited from the base class. The envelope and header constants reach the base
 * class through getSoapEnvelop and getSoapHeader, and newLoteRPS links the municipality to
 * LoteWebISS, whose entries are RPSWebISS.
 */
package br.com.dorrenex.api.nfse.padrao.webiss;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

/**
 * Implementa a interface Municipio para a WebISS.
 * 
 * 
 */
public class MunicipioWebISS extends MunicipioABRASF
{
	/**
	 * Both URLs are set once in the constructor; when they come from MunicipioWebISSFactory,
	 * either may be an empty string if no entry was found.
	 */
	private String urlProducao;
	private String urlHomologacao;
	  
	/**
	 * An empty header; the certificate passed to getSoapHeader plays no part in it.
	 */
	private static final String SOAP_HEADER_NFSE = 
		"<soap:Header />\n";

	private static final String SOAP_EVELOPE_B =
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		  + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
		  + "<soap:Body>" + "@@BODY@@" + "</soap:Body></soap:Envelope>";
	  
	/**
	 * Construtor.
	 * @param codigoMunicipio
	 */
	public MunicipioWebISS(int codigoMunicipio, String urlProducao, String urlHomologacao)
	{
		super(codigoMunicipio);
		this.urlProducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
	}

	/* @see br.com.dorrenex.api.nfse.Municipio#getURLWebservice(int) */
	public String getURLWebservice(int tipoMensagem) throws Exception
	{
		// The same URL serves every message type, since tipoMensagem is not read.
		return (this.getAmbienteProducao() ? this.urlProducao : this.urlHomologacao);
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getSOAPVersion() */
	@Override
	public String getSOAPVersion()
	{
		return "1.1";
	}

	/* @see br.com.dorrenex.api.nfse.Municipio#getSOAPAction(int) */
	public String getSOAPAction(int tipoMensagem)
	{
		// Six message types have an action here; any other type falls through to an empty string.
		switch (tipoMensagem)
		{
			  case NFS_ENVIAR_LOTE:    return "http://tempuri.org/INfseServices/RecepcionarLoteRps";
			  case NFS_CONSULTAR_SITUACAO_LOTE:    return "http://tempuri.org/INfseServices/ConsultarSituacaoLoteRps";
			  case NFS_CONSULTAR_NFS:    return "http://tempuri.org/INfseServices/ConsultarNfse";
			  case NFS_CONSULTAR_LOTE:    return "http://tempuri.org/INfseServices/ConsultarLoteRps";
			  case NFS_CONSULTAR_NFS_POR_RPS:    return "http://tempuri.org/INfseServices/ConsultarNfsePorRps";
			  case NFS_CANCELAR_NFS:    return "http://tempuri.org/INfseServices/CancelarNfse";
		}
		return "";
	}

	/* @see br.com.dorrenex.api.nfse.Municipio#prepararMensagem(int, java.lang.String) */
	public String prepararMensagem(int tipoMensagem, String mensagem)
	{
		switch (tipoMensagem)
		{
			// Only this type puts the message raw inside CDATA; the other five escape it with
			// Util.escapeXMLString. In both cases the markup travels as text inside msg.
			case NFS_CONSULTAR_LOTE:   return "<ConsultarLoteRps xmlns=\"http://tempuri.org/\"><msg xmlns=\"http://tempuri.org/\"><![CDATA["+mensagem+"]]></msg></ConsultarLoteRps>";
			case NFS_ENVIAR_LOTE:   return "<RecepcionarLoteRps xmlns=\"http://tempuri.org/\"><msg>"+Util.escapeXMLString(mensagem)+"</msg></RecepcionarLoteRps>";
			case NFS_CONSULTAR_SITUACAO_LOTE:   return "<ConsultarSituacaoLoteRps xmlns=\"http://tempuri.org/\"><msg>"+Util.escapeXMLString(mensagem)+"</msg></ConsultarSituacaoLoteRps>";
			case NFS_CANCELAR_NFS:   return "<CancelarNfse xmlns=\"http://tempuri.org/\"><msg>"+Util.escapeXMLString(mensagem)+"</msg></CancelarNfse>";
			case NFS_CONSULTAR_NFS_POR_RPS:   return "<ConsultarNfsePorRps xmlns=\"http://tempuri.org/\"><msg>"+Util.escapeXMLString(mensagem)+"</msg></ConsultarNfsePorRps>";
			case NFS_CONSULTAR_NFS:   return "<ConsultarNfse xmlns=\"http://tempuri.org/\"><msg>"+Util.escapeXMLString(mensagem)+"</msg></ConsultarNfse>";
		}
		return "";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getVersaoDados() */
	@Override
	public String getVersaoDados()
	{
		// No data version is declared for WebISS here, unlike the "2.02" of MunicipioWebIss2.
		return "";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getIdAttribute() */
	@Override
	public String getIdAttribute()
	{
		// RPS elements and lots both use an attribute named Id, as getLoteIdAttribute below shows.
		return "Id";
	}

	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getLoteIdAttribute() */
	@Override 
	public String getLoteIdAttribute()
	{
		return "Id";
	}
  
	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getIncludeSigantureId(java.lang.String) */
  	@Override
  	public boolean getIncludeSigantureId(String tagXML)
  	{
  		// No tag gets a signature Id, whatever tagXML is.
  		return false;
  	} 
  
  	/* @see br.com.dorrenex.api.nfse.Municipio#newLoteRPS(br.com.dorrenex.api.nfse.Conector, java.lang.String, java.lang.String, java.lang.String, int) */
  	@Override
  	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
  	{
  		// razaoSocial is ignored; the lot always gets an empty one.
  		return new LoteWebISS(conector, cnpj, inscricaoMunicipal, numeroLote);
  	}

  	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getSoapHeader(br.com.dorrenex.api.icp.X509Cert) */
  	@Override
  	protected String getSoapHeader(X509Cert certificado)
  	{
  		return SOAP_HEADER_NFSE;
  	}

  	/* @see br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF#getSoapEnvelop() */
  	@Override
  	protected String getSoapEnvelop()
  	{
  		return SOAP_EVELOPE_B;
  	}

}
