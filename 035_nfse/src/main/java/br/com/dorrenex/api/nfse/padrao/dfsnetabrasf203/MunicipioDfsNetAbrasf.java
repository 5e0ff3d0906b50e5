/*
 * Municipality client for the DFSNET ABRASF 2.03 layout that builds, signs and sends SOAP 1.1
 * requests for sending batches, generating, cancelling and querying NFS-e. Each operation builds
 * its XML, signs it through the certificate, wraps it with prepararMensagem in the method element
 * for that operation, then calls callService with the URL, envelope, encoding, SOAP version and
 * SOAP action from the overrides here. The URL depends only on the production flag, not on the
 * operation.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnetabrasf203;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class MunicipioDfsNetAbrasf extends MunicipioABRASF2 
{
	/**
	 * Set once by the constructor from the factory's configuration lookup, and empty when the
	 * configuration has no entry.
	 */
	private String urlHomologacao;
	private String urlProducao;
	
	public MunicipioDfsNetAbrasf(int codIBGE, String urlHomologacao, String urlProducao) 
	{
		super(codIBGE);
		this.urlHomologacao = urlHomologacao;
		this.urlProducao = urlProducao;
	}

	@Override
	public String getURLWebservice(int operacao) throws Exception 
	{
		// The operation code is ignored: every operation posts to the same endpoint for the chosen
		// environment.
		return getAmbienteProducao() ? urlProducao : urlHomologacao;
	}

	@Override
	public String getVersaoDados() 
	{
		return "2.03";
	}
	
	@Override
	public String getSOAPVersion()
	{
		return "1.1";
	}

	@Override
	public String getSOAPAction(int operacao) 
	{
		// An empty SOAP action is returned for every operation.
		return "";
	}

	@Override
	public String cancelarNFSe(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String justificativaCancelamento) throws Exception 
	{
		// The signature is placed on the InfPedidoCancelamento node, whose Id attribute is built
		// in getCancelarNFSeXML.
		String xml = signXML(cert, getCancelarNFSeXML(cnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento), "InfPedidoCancelamento");
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), "", prepararMensagem(NFS_CANCELAR_NFS, xml), 
				getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	protected String getCancelarNFSeXML(String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento) throws Exception 
	{
		// Values are concatenated as given. Example: numeroNFSe "15" gives the Id
		// "Cancelamento_NF15".
		return "<CancelarNfseEnvio>\n" +
				"<Pedido>\n" +
				"<InfPedidoCancelamento Id=\"Cancelamento_NF" + numeroNFSe + "\" >" +
				"<IdentificacaoNfse>\n" +
				"<Numero>" + numeroNFSe + "</Numero>" + 
				"<CpfCnpj>\n" + 
				"<Cnpj>" + cnpj + "</Cnpj>" + 
				"</CpfCnpj>\n" +
				"<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" + 
				"<CodigoMunicipio>" + getCodIBGE() + "</CodigoMunicipio>" + 
				"</IdentificacaoNfse>" +  
				"<CodigoCancelamento>" + codigoCancelamento + "</CodigoCancelamento>" +
				"</InfPedidoCancelamento>\n" +
				"</Pedido>\n" +
				"</CancelarNfseEnvio>";
	}

	@Override
	protected String getXMLHeader()
	{
		// Empty, so the getXMLHeader() prefixes in the sending methods add nothing.
		return ""; 
	}
	
	@Override
	protected boolean getAssinarPedidoCancelamento(){
		return false;
	}
	
	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal,  int numeroLote) throws Exception 
	{
		// razaoSocial is dropped; the batch constructor has no parameter for it.
		return new LoteRPSDfsNetAbrasf(conector, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getABRASFNS() {
		return null;
	}
	
	@Override
	protected String signXML(X509Cert cert, String msg, String node) throws Exception 
	{
		// Passes false as the last argument to signXML, whereas the direct signXML calls in
		// consultaLoteRPS and gerarNfse pass true.
		return cert.signXML(msg, getXMLEncoding(), node, false);
	}
	
	@Override
	public String consultaLoteRPS(X509Cert cert, String cnpjPrestador, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception 
	{
		// The signature covers the ConsultarLoteRpsEnvio root. The razaoSocial argument is not
		// used.
		String xml = cert.signXML(String.format("<ConsultarLoteRpsEnvio>\n" +
				"<Prestador>" +
				"<CpfCnpj>" +
				"<Cnpj>%s</Cnpj>" + 
				"</CpfCnpj>" +
				"<InscricaoMunicipal>%s</InscricaoMunicipal>" + 
				"</Prestador>" +
				"<Protocolo>%s</Protocolo>\n" +
				"</ConsultarLoteRpsEnvio>",cnpjPrestador, inscricaoMunicipal, 	protocolo), getXMLEncoding(), "ConsultarLoteRpsEnvio", true);
		// Unlike sending, generating and querying by RPS, this call passes an empty SOAP header
		// instead of getSoapHeader(cert).
		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_LOTE, xml), getXMLEncoding(),  getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}
	
	@Override
	public String enviarLote(X509Cert cert, LoteRPS loteRPS) throws Exception 
	{
		// Lote com um unico RPS e enviado pelo GerarNfse
		if (loteRPS.getQtdRPS() == 1)
		{
			return gerarNfse(cert, loteRPS);
		}
		// Batches of any other size go to RecepcionarLoteRps, with signing requested through
		// getXML(true).
		String xml = getXMLHeader() + loteRPS.getXML(true);
		return cert.callService(getURLWebservice(NFS_ENVIAR_LOTE), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(NFS_ENVIAR_LOTE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_ENVIAR_LOTE));
	}
	
	@Override
	protected String gerarNfse(X509Cert cert, RPS rps) throws Exception {
		// The RPS XML is wrapped in GerarNfseEnvio, and the signature is placed on its
		// InfDeclaracaoPrestacaoServico node.
		String xml = cert.signXML("<GerarNfseEnvio>\n" + rps.getXML() + "\n</GerarNfseEnvio>", getXMLEncoding(), "InfDeclaracaoPrestacaoServico", true);
		xml = getXMLHeader()+xml;
		return cert.callService(getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(NFS_GERAR_NFSE, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_GERAR_NFSE));
	}
	
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String cnpjPrestador, String inscricaoMunicipal, String protocolo) throws Exception 
	{
		// The situation query sends exactly the same ConsultarLoteRps request as the full batch
		// query.
		return consultaLoteRPS(cert, cnpjPrestador, null, inscricaoMunicipal, protocolo);
	}

	@Override
	public String consultaRPS(X509Cert cert, String cnpjPrestador, String inscricaoMunicipal, int numeroRPS, String serieRPS, int tipoRPS) throws Exception {
		// Only this message declares the ABRASF namespace on its root, and the signature is placed
		// on the Prestador node.
		String xml = signXML(cert, getXMLHeader()+"<ConsultarNfseRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\">" +
				"<IdentificacaoRps>" +
				"<Numero>" + numeroRPS + "</Numero>" +
				"<Serie>" + serieRPS + "</Serie>" +
				"<Tipo>" + tipoRPS + "</Tipo>" +
				"</IdentificacaoRps>" +
				"<Prestador>" +
				"<Cnpj>" + cnpjPrestador + "</Cnpj>" +
				"<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" +
				"</Prestador>" +
				"</ConsultarNfseRpsEnvio>", "Prestador");
		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
	}

	@Override
	protected String getSoapEnvelop() 
	{
		// The @@BODY@@ marker sits inside soapenv:Body, and the Header element is left empty.
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soapenv:Header/>" +
				"<soapenv:Body>@@BODY@@</soapenv:Body>" +
				"</soapenv:Envelope>";
	}
	
	@Override
	protected String getResponseText(String resp) throws SAXException, IOException, ParserConfigurationException 
	{
		// The raw response is returned unchanged, with no parsing.
		return resp;
	}
	
	@Override
	protected String[] getXMLTopNodes() {
		return new String[] {"CompNfse", "CancelarNfseResposta", "consultarsituacaoloterpsresposta",  "ConsultarLoteRpsResponse", "ConsultarLoteRpsResponse", "RecepcionarLoteRpsResponse"};
	}

	@Override
	public String prepararMensagem(int operacao, String conteudo) 
	{
		String selector = "";
		
		switch (operacao) 
		{
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
				selector = "nfse:ConsultarLoteRps";
				break;
			case NFS_ENVIAR_LOTE:
				selector = "nfse:RecepcionarLoteRps";
				break;
			case NFS_CONSULTAR_NFS_POR_RPS:
				selector = "nfse:ConsultarNfsePorRps";
				break;	
			case NFS_GERAR_NFSE:
				selector = "nfse:GerarNfse";
				break;	
			case NFS_CANCELAR_NFS:
				selector = "nfse:CancelarNfse";
				break;
			case NFS_ENVIAR_LOTE_SINCRONO:
				selector = "nfse:RecepcionarLoteRpsSincrono";
				break;
		}
	
		// Operacoes sem metodo correspondente nao geram mensagem
		if (selector.isEmpty())
		{
			return "";
		}
		return String.format("<%s xmlns:nfse=\"http://nfse.abrasf.org.br\">%s</%s>", selector, conteudo, selector);
	}

	@Override
	public String getLoteIdAttribute() {
		return "Id";
	}
}
