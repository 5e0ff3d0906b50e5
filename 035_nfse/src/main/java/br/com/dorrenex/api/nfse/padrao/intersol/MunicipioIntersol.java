/*
 * Adapts the ABRASF municipality base to a web service that takes each request as entity-escaped
 * XML text inside a SOAP operation element, next to an escaped header document. Outgoing documents
 * are built by string concatenation behind a UTF-8 declaration and signed when getAssinarXMLEnvio
 * allows it. prepararMensagem then wraps them for the envelope's @@BODY@@ slot. Replies take the
 * reverse path: getResponseText rejects HTML pages, rewrites the reply with fixXML, parses it with
 * doctype declarations disallowed, and returns the text of the first return element. The web
 * service URL depends only on the production flag, never on the operation.
 */
package br.com.dorrenex.api.nfse.padrao.intersol;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioIntersol extends MunicipioABRASF
{
	/**
	 * The header document is stored already entity-escaped, so it travels as text inside the
	 * header element of every request, just like the escaped message in parameters.
	 */
	private static String CABECALHO_PADRAO = 
	"<header>" +
	"&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;" +
	"&lt;p:cabecalho versao=&quot;1&quot;" +
	" xmlns:ds=&quot;http://www.w3.org/2000/09/xmldsig#&quot;" +
	" xmlns:p=&quot;http://ws.speedgov.com.br/cabecalho_v1.xsd&quot;" +
	" xmlns:p1=&quot;http://ws.speedgov.com.br/tipos_v1.xsd&quot;" +
	" xmlns:xsi=&quot;http://www.w3.org/2001/XMLSchema-instance&quot;" +
	" xsi:schemaLocation=&quot;http://ws.speedgov.com.br/cabecalho_v1.xsd cabecalho_v1.xsd &quot;&gt;" +
	"&lt;versaoDados&gt;1&lt;/versaoDados&gt;" +
	"&lt;/p:cabecalho&gt;" +
	"</header>";

	/**
	 * Two endpoints, chosen by getAmbienteProducao in getURLWebservice; the operation code plays
	 * no part in that choice.
	 */
	private String urlProducao;
	private String urlHomolagacao;

	public MunicipioIntersol(final int codigoMunicipio, final String urlProducao, final String urlHomolagacao)
	{
		super(codigoMunicipio);
		this.urlProducao = urlProducao;
		this.urlHomolagacao = urlHomolagacao;
	}

	@Override
	protected String getSoapEnvelop()
	{
		// @@BODY@@ marks where the operation element built by prepararMensagem is placed.
		return "<soapenv:Envelope" + 
				" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
				" xmlns:nfse=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\">" +
				"<soapenv:Header/>" +
				"<soapenv:Body>@@BODY@@</soapenv:Body>" +
				"</soapenv:Envelope>";
	}

	@Override
	public String getURLWebservice(final int operacao) throws Exception
	{
		return getAmbienteProducao() ? urlProducao : urlHomolagacao;
	}
	@Override
	public String getSOAPAction(final int operacao)
	{
		// Every operation sends an empty quoted SOAPAction, so the endpoint tells operations apart
		// only by the body element.
		return "\"\"";
	}

	@Override
	public String prepararMensagem(final int operacao, final String mensagem)
	{
		// Each known operation wraps the escaped message with the same header. Any other operation
		// code falls through to null.
		switch (operacao)
		{
			case NFS_ENVIAR_LOTE:
			return "<nfse:RecepcionarLoteRps xmlns:nfse=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\">" +
					CABECALHO_PADRAO + 
					"<parameters>" + Util.escapeXMLString(mensagem) + "</parameters>" +
					"</nfse:RecepcionarLoteRps>";
			
			case NFS_CONSULTAR_SITUACAO_LOTE:
			return "<nfse:ConsultarSituacaoLoteRps xmlns:nfse=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\">" +
					CABECALHO_PADRAO + 
					"<parameters>" + Util.escapeXMLString(mensagem) + "</parameters>" +
					"</nfse:ConsultarSituacaoLoteRps>";
			
			case NFS_CONSULTAR_LOTE:
			return "<nfse:ConsultarLoteRps xmlns:nfse=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\">" +
					CABECALHO_PADRAO + 
					"<parameters>" + Util.escapeXMLString(mensagem) + "</parameters>" +
					"</nfse:ConsultarLoteRps>";
			
			case NFS_CANCELAR_NFS:
			return "<nfse:CancelarNfse xmlns:nfse=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\">" +
					CABECALHO_PADRAO + 
					"<parameters>" + Util.escapeXMLString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + mensagem) + "</parameters>" +
					"</nfse:CancelarNfse>";
			
		}
		return null;
	}
	
	@Override
	public String getIdAttribute(final String tagName)
	{
		// The Pedido element gets an empty id attribute name, while every other tag uses Id.
		if ("Pedido".equals(tagName))
			return "";
		return "Id";
	}

	@Override
	public String getIdAttribute()
	{
		return "Id";
	}

	@Override
	public String getLoteIdAttribute()
	{
		return "Id";
	}

	@Override
	public String getVersaoDados()
	{
		return "";
	}
	
	@Override
	protected String getXMLHeader()
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}

	@Override
	public String getABRASFNS()
	{
		return "http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd";
	}

	@Override
	public LoteRPS newLoteRPS(final Conector conector, final String razaoSocial, final String cnpj,
			final String inscricaoMunicipal, final int numeroLote) throws Exception
	{
		return new LoteRPSIntersol(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected String getResponseText(String resposta) throws ParserConfigurationException, SAXException, IOException
	{
		try
		{
			// An HTML error page is raised as a SAXException carrying the whole page, so the catch
			// below prints it like any parse failure.
			if (resposta.startsWith("<!DOCTYPE html PUBLIC"))
				throw new SAXException(resposta);
			// fixXML runs before parsing, so a document nested inside return becomes CDATA and is
			// read back as plain text.
			resposta = fixXML(resposta);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// server responses must not carry DTDs or external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(resposta)));
			// Only the first return element anywhere under the root is read, and its text is
			// trimmed before the declaration check.
			String texto = Util.getTextContent(document.getDocumentElement().getElementsByTagName("return").item(0)).trim();
			// A reply without a declaration gets a UTF-8 one, so later parsing always sees a
			// declared document that matches the UTF-8 bytes MunicipioABRASF parses first.
			if (!texto.startsWith("<?xml"))
				texto = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + texto;
			return texto;
		}
		catch (SAXException e)
		{
			// Any parse failure prints the raw reply, already passed through fixXML, to standard
			// output and then rethrows the same exception.
			System.out.println("##NFS-e erro na resposta do servidor##\n" + resposta + "\n##NFS-e FIM##");
			throw e;
		}
	}
	
	@Override
	public String fixXML(String xml)
	{
		// Every UTF-8 declaration in the reply, not just the first, is rewritten to declare
		// ISO-8859-1.
		String resultado = xml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		// an embedded XML document inside <return> is wrapped in CDATA
		if (resultado.indexOf("<return>") < resultado.lastIndexOf("<?xml"))
			resultado = StrUtils.replaceAll(StrUtils.replaceAll(resultado, "<return>", "<return><![CDATA["), "</return>", "]]></return>");
		return resultado;
	}

	@Override
	public String getXMLEncoding()
	{
		return "UTF-8";
	}
	
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNfse, String codigoCancelamento, String motivo) throws Exception
	{
		// The CNPJ is reduced to digits. The NFS-e number is used both as the Id attribute and as
		// the Numero content.
		cnpj = StrUtils.somenteNumeros(cnpj);
		boolean assinar = getAssinarXMLEnvio("CancelarNfseEnvio");
		String xml = getXMLHeader() + 
				"<p:CancelarNfseEnvio" + 
				"  xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"" + 
				"  xmlns:p=\"http://ws.speedgov.com.br/cancelar_nfse_envio_v1.xsd\"" + 
				"  xmlns:p1=\"http://ws.speedgov.com.br/tipos_v1.xsd\"" + 
				"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + 
				"  xsi:schemaLocation=\"http://ws.speedgov.com.br/cancelar_nfse_envio_v1.xsd\"" + 
				"  >" +
				"<Pedido>" +
				"<p1:InfPedidoCancelamento Id=\"" + numeroNfse + "\">" +
				"<p1:IdentificacaoNfse>" +
				"<p1:Numero>" + numeroNfse + "</p1:Numero>" +
				"<p1:Cnpj>" + cnpj + "</p1:Cnpj>" +
				(inscricaoMunicipal == null || "".equals(inscricaoMunicipal) ? "" : ("<p1:InscricaoMunicipal>" + inscricaoMunicipal + "</p1:InscricaoMunicipal>")) +
				"<p1:CodigoMunicipio>" + getCodIBGE() + "</p1:CodigoMunicipio>" +
				"</p1:IdentificacaoNfse>" +
				"<p1:CodigoCancelamento>" + codigoCancelamento + "</p1:CodigoCancelamento>" +
				"</p1:InfPedidoCancelamento>" +
				"</Pedido>" +
				"</p:CancelarNfseEnvio>";
		// Signing targets InfPedidoCancelamento, the element whose Id is the NFS-e number.
		if (assinar)
			xml = signXML(cert, xml, "InfPedidoCancelamento");
		return xml;
	}
	
	@Override
	public String getXMLconsultaSituacaoLoteRPS(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final String protocolo) throws Exception
	{
		String xml;
		final String cnpjNumeros = StrUtils.somenteNumeros(cnpj);
		final boolean assinar = getAssinarXMLEnvio("ConsultarSituacaoLoteRpsEnvio");
		// The Prestador element gets id="assinar" only when signing is enabled. signXML then signs
		// that element.
		xml = getXMLHeader() + "<nfse:ConsultarSituacaoLoteRpsEnvio xmlns=\"http://ws.speedgov.com.br/tipos_v1.xsd\" "
				+ "xmlns:nfse=\"http://ws.speedgov.com.br/consultar_situacao_lote_rps_envio_v1.xsd\">" +
				"<nfse:Prestador" + (assinar ? " id=\"assinar\" " : "") + ">" +
				"<Cnpj>" + cnpjNumeros + "</Cnpj>" +
				"<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" +
				"</nfse:Prestador>" +
				"<nfse:Protocolo>" + protocolo + "</nfse:Protocolo>" +
				"</nfse:ConsultarSituacaoLoteRpsEnvio>";
		if (assinar)
			xml = signXML(cert, xml, "Prestador");
		return xml;
	}
	@Override
	protected boolean getAssinarXMLEnvio(final String operacao)
	{
		// Lot queries are never signed. Every other operation uses the base rule.
		if ("ConsultarLoteRpsEnvio".equals(operacao))
			return false;
		return super.getAssinarXMLEnvio(operacao);
	}
	@Override
	public String getXMLconsultaLoteRPS(final X509Cert cert, final String cnpj, final String razaoSocial, final String inscricaoMunicipal, final String protocolo) throws Exception
	{
		String xml;
		final String cnpjNumeros = StrUtils.somenteNumeros(cnpj);
		final boolean assinar = getAssinarXMLEnvio("ConsultarLoteRpsEnvio");
		xml = getXMLHeader() + "<nfse:ConsultarLoteRpsEnvio " +
				" xmlns=\"http://ws.speedgov.com.br/tipos_v1.xsd\" " + 
				"xmlns:nfse=\"http://ws.speedgov.com.br/consultar_lote_rps_envio_v1.xsd\">" +
				"<nfse:Prestador" + (assinar ? " id=\"assinar\" " : "") + ">" +
				"<Cnpj>" + cnpjNumeros + "</Cnpj>" +
				"<InscricaoMunicipal>" + inscricaoMunicipal + "</InscricaoMunicipal>" +
				"</nfse:Prestador>" +
				"<nfse:Protocolo>" + protocolo + "</nfse:Protocolo>" +
				"</nfse:ConsultarLoteRpsEnvio>";
		if (assinar)
			xml = signXML(cert, xml, "Prestador");
		return xml;
	}
}
