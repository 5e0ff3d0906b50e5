/*
 * Builds the ABRASF 2 client for municipality code ES_VIVA_VELHA from configuration read through
 * PadraoFactory. The constructor gathers a parameter map and hands it to MunicipioABRASF2Dyn: the
 * production and homologation URLs, the data version, a fixed lot service path and each named
 * child of "parametros". getSOAPAction and prepararMensagem must agree per operation, since the
 * action names the element the body is wrapped in. Operations not handled here fall back to the
 * superclass.
 */
package br.com.dorrenex.api.nfse.uf.es;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.PadraoFactory;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2Dyn;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VilaVelha
	extends MunicipioABRASF2Dyn
{
	public static final int ES_VIVA_VELHA = 3205200;

	public VilaVelha() throws XPathExpressionException, IOException, L2Exception
	{
		// getParametros is static because Java requires the super call to come first, so the map
		// must be built before any instance state exists.
		super(ES_VIVA_VELHA, getParametros(ES_VIVA_VELHA));
	}

	/**
	 * Both lot-sending operations map to the synchronous action, and both lot queries map to
	 * ConsultarLoteRps. Any other code returns an empty string. Each value keeps its surrounding
	 * double quotes.
	 */
	public String getSOAPAction(int operation)
	{
		switch(operation)
		{
			case NFS_ENVIAR_LOTE_SINCRONO:
			case NFS_ENVIAR_LOTE: return "\"http://www.abrasf.org.br/nfse.xsd/RecepcionarLoteRpsSincrono\"";
			case NFS_CONSULTAR_NFS: return "\"http://www.abrasf.org.br/nfse.xsd/ConsultarNfseFaixa\"";
			case NFS_CONSULTAR_NFS_POR_RPS: return "\"http://www.abrasf.org.br/nfse.xsd/ConsultarNfsePorRps\"";
			case NFS_CONSULTAR_LOTE: return "\"http://www.abrasf.org.br/nfse.xsd/ConsultarLoteRps\"";
			case NFS_CONSULTAR_SITUACAO_LOTE: return "\"http://www.abrasf.org.br/nfse.xsd/ConsultarLoteRps\"";
			case NFS_GERAR_NFSE: return "\"http://www.abrasf.org.br/nfse.xsd/GerarNfse\"";
			case NFS_CANCELAR_NFS: return "\"http://www.abrasf.org.br/nfse.xsd/CancelarNfse\"";
		}
		return "";
	}

	/**
	 * Keys are kept sorted by the TreeMap, and a later put with the same key replaces the earlier
	 * value. The "param_" prefix keeps configured names apart from the fixed keys, so a parameter
	 * named "url_producao" is stored as "param_url_producao".
	 */
	private static final Map<String, Object> getParametros(int municipio) throws XPathExpressionException, IOException, L2Exception
	{
		final Map<String, Object> parametros = new TreeMap<String, Object>();
		parametros.put("url_producao", getWebServiceURL(municipio, "producao"));
		parametros.put("url_homologacao", getWebServiceURL(municipio, "homologacao"));
		// When no version is configured, "2.01" is used.
		parametros.put("xml_dados_versao", PadraoFactory.getParamValue(municipio, "webservices/versao", "2.01"));
		parametros.put("SVC_Recepcionar_Lote_Rps", "metodo/RecepcionarLoteRps");

		// Parametros especiais
		final Node nodeParametros = PadraoFactory.getParamNode(municipio, "parametros");
		// The walk over the child nodes holds the Municipio.class lock, so it is serialized with
		// any other code that locks the same class.
		if(nodeParametros != null) synchronized (Municipio.class)
		{
			final NodeList nl = nodeParametros.getChildNodes();
			for(int i = 0; i < nl.getLength(); ++i)
			{
				final Node node = nl.item(i);
				// Only element nodes return attributes in DOM. Text and comment children give null
				// here and are skipped.
				if(node.getAttributes() != null)
				{
					final Node nodeName = node.getAttributes().getNamedItem("name");
					final String name = nodeName != null ? nodeName.getNodeValue() : null;
					// Children without a name attribute are ignored. Among children with the same
					// name, the last one wins, and its whole text content is stored.
					if(name != null) parametros.put("param_" + name, node.getTextContent());
				}
			}
		}

		return parametros;
	}

	private static String getWebServiceURL(int municipio, String ambiente) throws XPathExpressionException, IOException, L2Exception
	{
		// A missing URL is stored as null rather than causing an error here.
		return PadraoFactory.getParamValue(municipio, "webservices/" + ambiente, null);
	}

	@Override
	public String prepararMensagem(int opcode, String mensagem)
	{
		String cdata;
		switch(opcode)
		{
			case NFS_ENVIAR_LOTE_SINCRONO:
			case NFS_ENVIAR_LOTE:
			{
				// A configured "recepcionaLote.Body" template takes over completely. The message
				// is XML-escaped into its @@XML@@ marker, and the CDATA wrapper below is not used.
				final String msg = getParametroStr("recepcionaLote.Body");
				if(msg != null) return msg.replace("@@XML@@", Util.escapeXMLString(mensagem));
				cdata = "<![CDATA[" + mensagem + "]]>";
				// The same synchronous element is used for both lot operations, matching
				// getSOAPAction.
				return 	"<nfse:RecepcionarLoteRpsSincrono xmlns:nfse=\"http://www.abrasf.org.br/nfse.xsd\">" +
						getNfseCabecMsg() +
						"<nfse:mensagemXML>" + cdata + "</nfse:mensagemXML>" +
						getXMLSignature() +
						"</nfse:RecepcionarLoteRpsSincrono>";
			}
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
			{
				cdata = "<![CDATA[" + mensagem + "]]>";
				return 	"<nfse:ConsultarLoteRps xmlns:nfse=\"http://www.abrasf.org.br/nfse.xsd\">" +
						getNfseCabecMsg() +
						"<nfse:mensagemXML>" + cdata + "</nfse:mensagemXML>" +
						getXMLSignature() +
						"</nfse:ConsultarLoteRps>";
			}
			case NFS_GERAR_NFSE:
			{
				cdata = "<![CDATA[" + mensagem + "]]>";
				return 	"<nfse:GerarNfse xmlns:nfse=\"http://www.abrasf.org.br/nfse.xsd\">" +
						getNfseCabecMsg() +
						"<nfse:mensagemXML>" + cdata + "</nfse:mensagemXML>" +
						getXMLSignature() +
						"</nfse:GerarNfse>";
			}
			case NFS_CANCELAR_NFS:
			{
				cdata = "<![CDATA[" + mensagem + "]]>";
				return 	"<nfse:CancelarNfse xmlns:nfse=\"http://www.abrasf.org.br/nfse.xsd\">" +
						getNfseCabecMsg() +
						"<nfse:mensagemXML>" + cdata + "</nfse:mensagemXML>" +
						getXMLSignature() +
						"</nfse:CancelarNfse>";
			}
			// Operations without a case here, such as the NFS-e queries, are built by the
			// superclass.
			default: return super.prepararMensagem(opcode, mensagem);
		}
	}

	@Override
	public String getIdAttribute(String tag)
	{
		// The comparison ignores case, so "pedido" and "PEDIDO" also get no Id attribute.
		if("Pedido".equalsIgnoreCase(tag)) return "";
		return super.getIdAttribute(tag);
	}

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo)
			throws Exception
	{
		// The motivo is always passed as null, whatever the caller supplied.
		return super.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
	}
}
