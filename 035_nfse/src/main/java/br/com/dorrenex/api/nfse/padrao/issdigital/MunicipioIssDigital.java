/*
 * Adapts the ABRASF 2 municipality to the ISS Digital SOAP service. Each request is escaped into a
 * Value string inside a urn operation element, and the SOAPAction is chosen per operation. Only
 * production is supported. After the base class reads a reply, response handling recounts messages
 * from Erro, ListaMensagemRetorno and a standalone MensagemRetorno, and treats code E79 as a
 * successful cancellation.
 */
package br.com.dorrenex.api.nfse.padrao.issdigital;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioIssDigital extends MunicipioABRASF2
{
	/**
	 * xsi and xsd are declared on Body because every Value element uses xsi:type="xsd:string".
	 */
	private static final String SOAP_EVELOPE_HB = "<soap:Envelope" + 
			" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"<soap:Header/><soap:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" >" +
			"@@BODY@@</soap:Body></soap:Envelope>";

	private String urlProducao;
	public MunicipioIssDigital(final int codigoMunicipio, String urlProducao)
	{
		super(codigoMunicipio);
		this.urlProducao = urlProducao;
	}
	
	@Override
	protected boolean processarCancelamento(Map<String, Object> variables, Document resposta)
	{
		// The base result is returned unchanged; only the CANCELAMENTO_SUCESSO variable is forced
		// to "S" for E79.
		boolean retorno = super.processarCancelamento(variables, resposta);
		Object codigo = variables.get("CANCELAMENTO_CODIGO");
		// E79 is treated as a successful cancellation
		if ("E79".equals(codigo))
			variables.put("CANCELAMENTO_SUCESSO", "S");
		return retorno;
	}

	@Override
	protected boolean isMensagemAlerta(String codigo)
	{
		// Codes starting with A or E79 are alerts here. The counting below uses a different rule:
		// codes starting with A, or exactly 999.
		return codigo.startsWith("A") || codigo.startsWith("E79");
	}
	@Override
	protected void processarMensagensRetorno(Document document, Map<String, Object> variables)
	{
		// The base processing runs first; the three QTD counters it may set are overwritten at the
		// end.
		super.processarMensagensRetorno(document, variables);
		int alertas = 0;
		int erros = 0;
		final NodeList listError = document.getElementsByTagNameNS("*", "Erro");
		if (listError.getLength() > 0)
		{
			// Only the first child of the first Erro element is recorded, as message 1 with code
			// "ERRO".
			final Node error = listError.item(0).getFirstChild();
			variables.put("MSG1_CODIGO", "ERRO");
			variables.put("MSG1_MENSAGEM", error.getTextContent());
			erros = 1;
			variables.put("QTD_MENSAGENS_ERRO", 1);
			variables.put("MENSAGENS", 1);
		}
		NodeList list = document.getElementsByTagNameNS("*", "ListaMensagemRetorno");
		// count starts at 0, or at 1 when an Erro was found, and is replaced by errors plus alerts
		// once any list exists.
		int count = erros;
		int total = 0;
		int offset = 0;
		if (list.getLength() > 0)
		{
			total = list.getLength();
			// Message indexes start at 1, after the Erro message if any. Each empty list lowers the offset so the following
			// messages stay consecutive, e.g. lists [full, empty, full] get indexes 1 and 2.
			offset = 1 + erros;
			for (int i = 0; i < total; i++)
			{
				final NodeList childs = list.item(i).getChildNodes();
				if (list.item(i).hasChildNodes() == false)
				{
					offset--;
					continue;
				}
				final String codigo = processaMensagemRetorno(variables, childs, i + offset);
				// The Erro message counted above stays in erros, so count at the next step
				// includes it.
				if (codigo.startsWith("A") || "999".equals(codigo))
					alertas++;
				else
					erros++;
			}
			count = erros + alertas;
		}
		list = document.getElementsByTagNameNS("*", "MensagemRetorno");
		final String LISTA_MENSAGEM = "ListaMensagemRetorno";
		// A standalone MensagemRetorno is read only when the first one found is not inside a list.
		// Only that first one is processed, under the next index. For example, one Erro plus two
		// list messages give count 3, so it becomes message 4.
		if (list.getLength() > 0 && LISTA_MENSAGEM.equals(list.item(0).getParentNode().getLocalName()) == false)
		{
			list = list.item(0).getChildNodes();
			total = list.getLength();
			if (total > 0)
			{
				count++;
				final String codigo = processaMensagemRetorno(variables, list, count);
				if (codigo.startsWith("A") || "999".equals(codigo))
					alertas++;
				else
					erros++;
			}
		}
		variables.put("QTD_MENSAGENS", count);
		variables.put("QTD_MENSAGENS_ERRO", erros);
		variables.put("QTD_MENSAGENS_ALERTA", alertas);
	}
	
	@Override
	protected String getSoapEnvelop()
	{
		return SOAP_EVELOPE_HB;
	}
	@Override
	public String getURLWebservice(final int operacao) throws Exception
	{
		// Homologation always fails here, before any request is sent.
		if (getAmbienteProducao() == false)
			throw new L2Exception("Este municipio n\ufffdo d\ufffd suporte ao ambiente de homologa\ufffd\ufffdo.");
		return urlProducao;
	}
	@Override
	public String getSOAPAction(final int operacao)
	{
		switch (operacao)
		{
			case NFS_ENVIAR_LOTE:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#RecepcionarLoteRps\"";
			
			case NFS_CONSULTAR_SITUACAO_LOTE:
				// The lot-status query and the lot query share the ConsultarLoteRps action, as
				// they do in prepararMensagem.
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#ConsultarLoteRps\"";
			
			case NFS_CANCELAR_NFS:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#CancelarNfse\"";
			
			case NFS_CONSULTAR_LOTE:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#ConsultarLoteRps\"";
				
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#ConsultarNfsePorRps\"";
				
			case NFS_ENVIAR_LOTE_SINCRONO:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#RecepcionarLoteRpsSincrono\"";
			
			case NFS_GERAR_NFSE:
				return "\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital#GerarNfse\"";
				
		}
		// Operations not listed send an empty SOAPAction.
		return "";
	}

	@Override
	public String prepararMensagem(final int operacao, final String mensagem) 
	{
		switch (operacao)
		{
			case NFS_ENVIAR_LOTE:
			return "<urn:RecepcionarLoteRps xmlns:urn=\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital\">" +
					"<Value xsi:type=\"xsd:string\">" + Util.escapeXMLString(mensagem) + "</Value>" +
					"</urn:RecepcionarLoteRps>";
			
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
			return "<urn:ConsultarLoteRps xmlns:urn=\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital\">" +
					"<Value xsi:type=\"xsd:string\">" + Util.escapeXMLString(mensagem) + "</Value>" +
					"</urn:ConsultarLoteRps>";
			
			case NFS_CANCELAR_NFS:
			return "<urn:CancelarNfse xmlns:urn=\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital\">" +
					"<Value xsi:type=\"xsd:string\">" + Util.escapeXMLString(mensagem) + "</Value>" +
					"</urn:CancelarNfse>";
			
			// Query by RPS yields null. NFS_CONSULTAR_NFS and any unlisted operation yield an
			// empty string.
			case NFS_CONSULTAR_NFS_POR_RPS:
				return null;
			
			case NFS_GERAR_NFSE:
				return "<urn:GerarNfse xmlns:urn=\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital\" >" +
						"<Value xsi:type=\"xsd:string\">" + Util.escapeXMLString(mensagem) + "</Value>" +
						"</urn:GerarNfse>";
				
			case NFS_ENVIAR_LOTE_SINCRONO:
			return "<urn:RecepcionarLoteRpsSincrono xmlns:urn=\"urn:uWebServiceIssDigitalIntf-IuWebServiceIssDigital\">" +
					"<Value xsi:type=\"xsd:string\">" + Util.escapeXMLString(mensagem) + "</Value>" +
					"</urn:RecepcionarLoteRpsSincrono>";
			
			case NFS_CONSULTAR_NFS:
			return "";
		}
		return "";
				
	}

	@Override
	public String getVersaoDados()
	{
		return "2.01";
	}

	@Override
	public String getLoteIdAttribute()
	{
		return "Id";
	}

	@Override
	public String getABRASFNS()
	{
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public String getInscricaoMunicipal(final String inscricaoMunicipal)
	{
		// The municipal registration is reduced to digits before use.
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}

	@Override
	public LoteRPS newLoteRPS(final Conector conector, final String razaoSocial, final String cnpj,
			final String inscricaoMunicipal, final int numeroLote) throws Exception
	{
		return new LoteRPSIssDigital(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	protected String[] getXMLTopNodes()
	{
		return new String[] { "EnviarLoteRpsResposta", "EnviarLoteRpsSincronoResposta", "CancelarNfseResposta" };
	}

	@Override
	public String getIdAttribute(String tagName)
	{
		if ("Pedido".equals(tagName))
			return "";
		// Pedido gets an empty id attribute name; every other tag defers to the base.
		return super.getIdAttribute(tagName);
	}
	
	@Override
	public String cancelarNFSe(final X509Cert cert, final String cnpj, final String inscricaoMunicipal, final String numero, final String codigoMotivo, final String observacao) throws Exception
	{
		// The caller's observacao is always replaced by null; only the motive code reaches the
		// base cancellation.
		return super.cancelarNFSe(cert, cnpj, inscricaoMunicipal, numero, codigoMotivo, null);
	}
}
