/*
 * Adapts the ABRASF client to Recife's web service, which takes each request as an escaped XML
 * string inside an inputXML element of its own namespace. Only production is reachable; asking for
 * the URL in homologation throws. Sending a lot is redirected to gerarNfse for the lot's first
 * RPS. That method signs the RPS, wraps it in GerarNfseEnvio and calls the service through the
 * certificate, with the envelope, body and action built by the methods of this class. Responses
 * are parsed with DOCTYPE disallowed, and the escaped document inside is returned as XML. Lots
 * created here are RecifeLote, whose RPS are RecifeRPS.
 */
package br.com.dorrenex.api.nfse.uf.pe;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Recife
	extends MunicipioABRASF
{
	public static final int PE_RECIFE = 2611606;

	/**
	 * Holds the same text that getSoapEnvelop returns.
	 */
	private static final String SOAP_EVELOPE_B =
		"<soapenv:Envelope " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
		"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"  " +
		"xmlns:nfse=\"http://nfse.recife.pe.gov.br/\">" +
		"<soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";

	public Recife()
	{
		super(PE_RECIFE);
	}

	protected String getSoapEnvelop()
	{
		return "<soapenv:Envelope " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"  " +
				"xmlns:nfse=\"http://nfse.recife.pe.gov.br/\">" +
				"<soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
	}

	@Override
	public String getURLWebservice(int op) throws Exception
	{
		// The check applies to every operation, so in homologation no request is ever sent.
		if(getAmbienteProducao()) return "https://nfse.recife.pe.gov.br/WS/nfse_v03.asmx";
		throw new L2Exception("Ambiente de HOMOLOGA\ufffd\ufffdO n\ufffdo dispon\ufffdvel.");
	}

	@Override
	public String getSOAPAction(int operation)
	{
		switch(operation)
		{
			// Only this action is quoted and uses the tempuri namespace; the others are unquoted
			// Recife URIs. NFS_ENVIAR_LOTE_SINCRONO falls to the default empty string.
			case NFS_ENVIAR_LOTE: return "\"http://tempuri.org/IEnvioLoteRPS/EnviarLoteRPS\"";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "http://nfse.recife.pe.gov.br/ConsultarSituacaoLoteRps";
            case NFS_CONSULTAR_NFS: return "http://nfse.recife.pe.gov.br/ConsultarNfse";
            case NFS_CONSULTAR_NFS_POR_RPS: return "http://nfse.recife.pe.gov.br/ConsultarNfsePorRps";
            case NFS_CONSULTAR_LOTE: return "http://nfse.recife.pe.gov.br/ConsultarLoteRps";
            case NFS_GERAR_NFSE: return "http://nfse.recife.pe.gov.br/GerarNfse";
            case NFS_CANCELAR_NFS: return "http://nfse.recife.pe.gov.br/CancelarNfse";
            default: return "";
		}
	}

	@Override
	public String prepararMensagem(int opcode, String mensagem)
	{
		switch(opcode)
		{
			// The whole message is escaped into text, so it travels as a string rather than as
			// nested XML. GerarNfse and CancelarNfse use the nfse prefix; the others declare a
			// default namespace. NFS_CONSULTAR_NFS and unlisted codes yield an empty body.
			case NFS_ENVIAR_LOTE: return "<EnviarLoteRPS xmlns=\"http://nfse.recife.pe.gov.br/\"><inputXML>" + Util.escapeXMLString(mensagem) + "</inputXML></EnviarLoteRPS>"; 
			case NFS_CONSULTAR_SITUACAO_LOTE: return "<ConsultarSituacaoLoteRPS xmlns=\"http://nfse.recife.pe.gov.br/\"><inputXML>" + Util.escapeXMLString(mensagem) + "</inputXML></ConsultarSituacaoLoteRPS>";
			case NFS_CONSULTAR_NFS: return "";
			case NFS_CONSULTAR_NFS_POR_RPS: return "<ConsultarNfsePorRpsRequest xmlns=\"http://nfse.recife.pe.gov.br/\"><inputXML>" + Util.escapeXMLString(mensagem) + "</inputXML></ConsultarNfsePorRpsRequest>";
			case NFS_CONSULTAR_LOTE: return "<ConsultarLoteRpsRequest xmlns=\"http://nfse.recife.pe.gov.br/\"><inputXML>" + Util.escapeXMLString(mensagem) + "</inputXML></ConsultarLoteRpsRequest>";
			case NFS_GERAR_NFSE: return "<nfse:GerarNfseRequest xmlns:nfse=\"http://nfse.recife.pe.gov.br/\"><nfse:inputXML>" + Util.escapeXMLString(mensagem) + "</nfse:inputXML></nfse:GerarNfseRequest>";
			case NFS_CANCELAR_NFS: return "<nfse:CancelarNfseRequest xmlns:nfse=\"http://nfse.recife.pe.gov.br/\"><nfse:inputXML>" + Util.escapeXMLString(mensagem) + "</nfse:inputXML></nfse:CancelarNfseRequest>";
			default: return "";
		}
	}
	
	@Override
	public String getVersaoDados()
	{
		return "";
	}

	@Override
	public String getLoteIdAttribute()
	{
		return "";
	}
	
	@Override
	public String getIdAttribute()
	{
		return "";
	}
	
	/**
	 * Prepends an ISO-8859-1 declaration to the superclass's extraction rather than to this
	 * class's.
	 */
	protected String getResponseText1(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + super.getResponseText(xml);
	}
	
	@Override
	protected String getResponseText(String xml) 
			throws ParserConfigurationException, SAXException, IOException
	
	{
		try
		{
			// An HTML error page is turned into a SAXException that carries the page, so the catch
			// below logs it.
			if(xml.startsWith("<!DOCTYPE html PUBLIC"))
				throw new SAXException(xml);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Resposta SOAP não deve conter DOCTYPE; evita entidades externas
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// The response is parsed as characters, so the declared encoding does not apply.
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Whitespace text nodes are removed first, so getFirstChild lands on an element
			// instead of indentation between tags.
			DomUtil.removeEmptyTextRecursive(doc);
			// The text content of the root's first child is read. DOM returns the escaped inner
			// document already unescaped, as plain XML.
			xml = doc.getDocumentElement().getFirstChild().getTextContent();
			// The declaration is added only when the server's text lacks one, so a response never
			// ends up with two.
			if(!xml.startsWith("<?xml "))
				xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + xml;
			return xml;
		}
		catch(SAXException e)
		{
			// The raw response goes to standard output before the parse error is rethrown
			// unchanged.
			System.out.println("##NFS-e erro na resposta do servidor##\n" + xml + "\n##NFS-e FIM##");
			throw e;
		}
	}
	
	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal)
	{
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}

	@Override
	public String getABRASFNS()
	{
		// This is the same namespace that RecifeRPS sets on each RPS element.
		return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
	}

	@Override
	public String enviarLote(X509Cert cert, LoteRPS lote) throws Exception
	{
		//Fazemos a chamada direto para gerar uma única nota.
		return gerarNfse(cert, lote.getRPS(0));
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		// Returning RecifeLote means every RPS of the lot is created as RecifeRPS.
		return new RecifeLote(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	protected String gerarNfse(final X509Cert cert, final RPS rps) throws Exception
	{
		// Only the InfRps element of the RPS is signed.
		String xml = cert.signXML(rps.getXML(), getXMLEncoding(), "InfRps", false);
		xml = "<GerarNfseEnvio xmlns=\"http://nfse.recife.pe.gov.br/WSNacional/XSD/1/nfse_recife_v01.xsd\">" +
			  xml +
			  "</GerarNfseEnvio>";
		
		// The declaration is added before prepararMensagem escapes the document, so it ends up
		// inside inputXML.
		xml = getXMLHeader() + xml;
		// getURLWebservice runs first among the arguments, so homologation fails before any call
		// is made.
		return cert.callService(getURLWebservice(NFS_GERAR_NFSE), getSoapEnvelop(), getSoapHeader(cert), prepararMensagem(NFS_GERAR_NFSE,xml), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_GERAR_NFSE));
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo)
			throws Exception
	{
		// The motivo is dropped and null is passed on, while the other arguments are forwarded
		// unchanged.
		return super.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
	}

	// Nenhum documento enviado leva atributo Id
	@Override
	public String getIdAttribute(String tag) {
		return "";
	}
	
	@Override
	protected boolean processarCancelamento(final Map<String, Object> mapa, Document doc)
	{
		final Node nodeInfNFe = Util.getChildNode(doc.getDocumentElement(), "Cancelamento", true);
		final Node nodeConfirmacao = Util.getChildNode(nodeInfNFe, "Confirmacao", true);

		final String cStat = "";
		boolean fRejeicao = false;
		// The "*" namespace matches CodigoCancelamento anywhere in the document, whatever its
		// namespace, and only the first match is kept.
		NodeList codigoCancelamentoNodes = doc.getElementsByTagNameNS("*","CodigoCancelamento");
		if(codigoCancelamentoNodes.getLength() > 0)
			mapa.put("CANCELAMENTO_CODIGO",codigoCancelamentoNodes.item(0).getTextContent());
		mapa.put("CANCELAMENTO_SUCESSO", nodeConfirmacao != null);

		Date dCancelamento = getDateTimeValue(Util.getChildValue(nodeConfirmacao, "DataHoraCancelamento"));
		if(dCancelamento == null) fRejeicao = true;
		else mapa.put("CANCELAMENTO_DATA_HORA", dCancelamento);
		if(fRejeicao) return false;
		return true;
	}
	
	// ConsultarLoteRpsEnvio é enviado sem assinatura
	@Override
	protected boolean getAssinarXMLEnvio(final String elemento)
	{
		// Every other element follows the superclass's signing rule.
		if("ConsultarLoteRpsEnvio".equals(elemento))
			return false;
		else
			return super.getAssinarXMLEnvio(elemento);
	}	
}
