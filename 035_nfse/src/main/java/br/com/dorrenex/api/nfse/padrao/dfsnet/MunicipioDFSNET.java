/*
 * Holds the DFSNET settings for one municipality and talks to its web service. Request XML is
 * built as strings and signed with the caller's certificate. prepararMensagem wraps it in a
 * DFSNETmsg element with the payload escaped as text, and it is sent through X509Cert.callService
 * to the URL chosen by environment. processarMensagemRetorno turns any reply into a flat map of
 * MSGn_, NFSn_ and count keys. The city code in every request comes from getCodSIAFI, computed
 * from the IBGE code and cached.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnet;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;
import br.com.dorrenex.api.nfse.xml.XmlUtils;
import br.com.dorrenex.api.utils.DateUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioDFSNET extends MunicipioABRASF
{
	private String wsURLproducao = "";
	/**
	 * Null when no homologation URL is configured. In that case homologation calls go to the
	 * production URL, and lote sending uses the testeEnviar message instead of enviar.
	 */
	private String urlHomologacao;
	private int tamanhoInscMunicipal = 0;
	private Map<String, Object> parametros;
	private String codSIAFI = null;

	/**
	 * #MENSAGEM# appears in both tags, and String.replace swaps every occurrence. For a
	 * cancellation this yields a DFSNETmsg:cancelar element whose mensagemXml holds the escaped
	 * request.
	 */
	private static String REQUISICAO_PADRAO1ARG = "<DFSNETmsg:#MENSAGEM# xmlns:DFSNETmsg=\"#NS#\"><mensagemXml>#DADOS#</mensagemXml></DFSNETmsg:#MENSAGEM#>";

	public MunicipioDFSNET(int codigo, String urlProducao, String urlHomologacao, Map<String, Object> parametros, int tamInscMunicipal)
	{
		super(codigo);

		this.wsURLproducao = urlProducao;
		this.urlHomologacao = urlHomologacao;
		this.tamanhoInscMunicipal = tamInscMunicipal;
		this.parametros = parametros;
	}

	/**
	 * The operation type does not affect the URL; every call goes to the production or the
	 * homologation endpoint as a whole.
	 */
	@Override
	public String getURLWebservice(int tipo) throws Exception
	{
		if (getAmbienteProducao())
			return getURLWebserviceProducao();

		return getURLWebserviceHomologacao();
	}

	private String getURLWebserviceHomologacao()
	{
		if (urlHomologacao != null)
			return urlHomologacao;

		return wsURLproducao;
	}

	/**
	 * Uses Util.concatLeft with "0" and tamanhoInscMunicipal, the length the factory read from
	 * configuration or its default of 11. Among the requests here, only consultaRPS passes the
	 * registration through it.
	 */
	public String formatInscricaoMunicipal(String inscricaoMunicipal)
	{
		return Util.concatLeft(inscricaoMunicipal, tamanhoInscMunicipal, "0");
	}

	protected String getURLWebserviceProducao()
	{
		return wsURLproducao;
	}

	/**
	 * The namespace comes from the configured "namespace" parameter when present, otherwise from a
	 * fixed default. Types with no listed message keep an empty message name.
	 */
	@Override
	public String prepararMensagem(int tipo, String dados) throws Exception
	{
		String wsMensagem = "";
		String namespace = parametros.containsKey("namespace") ? String.valueOf(parametros.get("namespace")) : "http://200.201.194.78/WsNFe2/LoteRps.jws";
		String formato = REQUISICAO_PADRAO1ARG;

		switch (tipo)
		{
		case NFS_ENVIAR_LOTE:
			// Production, or a configured homologation URL, gets enviar. With no homologation URL
			// the test message testeEnviar is sent, and getURLWebservice routes it to the
			// production URL.
			wsMensagem = getAmbienteProducao() || temAmbienteHmg() ? "enviar" : "testeEnviar";
			break;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			wsMensagem = "consultarLote";
			break;
		case NFS_CONSULTAR_NFS:
			wsMensagem = "";
			break;
		case NFS_CONSULTAR_LOTE:
			wsMensagem = "consultarLote";
			break;
		case NFS_CONSULTAR_NFS_POR_RPS:
			wsMensagem = "ConsultarNFSeRps";
			break;
		case NFS_CONSULTAR_NFS_FAIXA:
			wsMensagem = "";
			break;
		case NFS_GERAR_NFSE:
			wsMensagem = "";
			break;
		case NFS_CANCELAR_NFS:
			wsMensagem = "cancelar";
			break;
		}

		// #DADOS# is replaced last, so placeholder text inside the escaped payload is never
		// substituted.
		return formato.replace("#NS#", namespace).replace("#MENSAGEM#", wsMensagem).replace("#DADOS#", Util.escapeXMLString(dados));
	}

	private boolean temAmbienteHmg()
	{
		return urlHomologacao != null;
	}

	@Override
	public String getVersaoDados()
	{
		return "";
	}

	/**
	 * Every case and the fallback return an empty action.
	 */
	@Override
	public String getSOAPAction(int tipo)
	{
		switch (tipo)
		{
		case NFS_ENVIAR_LOTE:
			return "";
		case NFS_CONSULTAR_SITUACAO_LOTE:
			return "";
		case NFS_CONSULTAR_NFS:
			return "";
		case NFS_CONSULTAR_LOTE:
			return "";
		case NFS_CONSULTAR_NFS_POR_RPS:
			return "";
		case NFS_CONSULTAR_NFS_FAIXA:
			return "";
		case NFS_GERAR_NFSE:
			return "";
		case NFS_CANCELAR_NFS:
			return "";
		}

		return "";
	}

	@Override
	protected String getSoapEnvelop()
	{
		return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
	}

	/**
	 * The request is signed in getCancelarNFSeXML before prepararMensagem escapes it into the
	 * DFSNETmsg wrapper.
	 */
	@Override
	public String cancelarNFSe(X509Cert cert, String CNPJ, String inscricaoMunicipal, String numeroNota, String codigoVerificacao, String motivo) throws Exception
	{
		String req = getCancelarNFSeXML(cert, CNPJ, inscricaoMunicipal, numeroNota, codigoVerificacao, motivo);
		return cert.callService(getURLWebservice(NFS_CANCELAR_NFS), null, prepararMensagem(NFS_CANCELAR_NFS, req), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	/**
	 * A null or empty motivo omits MotivoCancelamento entirely, while a present one is
	 * XML-escaped. The Lote Id is always pedido1, and the Nota Id is nota: followed by the note
	 * number. Lote is the element passed to signXML.
	 */
	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String CNPJ, String inscricaoMunicipal, String numeroNota, String codigoVerificacao, String motivo) throws Exception
	{
		String codigoMotivoStr = "";

		if (motivo != null && !"".equals(motivo))
			codigoMotivoStr = "<MotivoCancelamento>" + Util.escapeXMLString(motivo) + "</MotivoCancelamento>";

		String str = getXMLHeader() + "<ns1:ReqCancelamentoNFSe xmlns:ns1=\"" + getRequisicaoNS()
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://localhost:8080/WsNFe2/lote http://localhost:8080/WsNFe2/xsd/ReqCancelamentoNFSe.xsd\">\n<Cabecalho>\n<CodCidade>"
				+ getCodSIAFI() + "</CodCidade>\n<CPFCNPJRemetente>" + CNPJ + "</CPFCNPJRemetente>\n<transacao>true</transacao>\n<Versao>1</Versao>\n</Cabecalho>\n<Lote Id=\"pedido" + "1" + "\">\n<Nota Id=\"nota:" + numeroNota + "\"><InscricaoMunicipalPrestador>" + inscricaoMunicipal + "</InscricaoMunicipalPrestador>\n<NumeroNota>"
				+ numeroNota + "</NumeroNota>\n<CodigoVerificacao>" + codigoVerificacao + "</CodigoVerificacao>\n" + codigoMotivoStr + "</Nota>\n</Lote>\n</ns1:ReqCancelamentoNFSe>";

		return signXML(cert, str, "Lote");
	}

	private String getRequisicaoNS()
	{
		return "http://localhost:8080/WsNFe2/lote";
	}

	@Override
	protected String getXMLHeader()
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	}

	@Override
	protected boolean getAssinarPedidoCancelamento()
	{
		return true;
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		return new LoteRPSDFSNET(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getABRASFNS()
	{
		return "";
	}

	@Override
	public String getIdAttribute()
	{
		return "Id";
	}

	/**
	 * Every request in this class is signed here, with the municipality's XML encoding and the
	 * named element; the false flag is passed unchanged.
	 */
	@Override
	protected String signXML(X509Cert cert, String str, String elemento) throws Exception
	{
		return cert.signXML(str, getXMLEncoding(), elemento, false);
	}

	/**
	 * The protocolo argument becomes NumeroLote inside Cabecalho. Cabecalho is the signed element,
	 * since this request has no Lote.
	 */
	@Override
	public String consultaLoteRPS(X509Cert cert, String CNPJ, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception
	{
		String req = getXMLHeader()
				+ "<ns1:ReqConsultaLote xmlns:ns1=\"http://localhost:8080/WsNFe2/lote\" xmlns:tipos=\"http://localhost:8080/WsNFe2/tp\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://localhost:8080/WsNFe2/lote  http://localhost:8080/WsNFe2/xsd/ReqConsultaLote.xsd\"><Cabecalho><CodCidade>"
				+ getCodSIAFI() + "</CodCidade><CPFCNPJRemetente>" + CNPJ + "</CPFCNPJRemetente><Versao>1</Versao><NumeroLote>" + protocolo + "</NumeroLote></Cabecalho></ns1:ReqConsultaLote>";

		req = signXML(cert, req, "Cabecalho");

		return cert.callService(getURLWebservice(NFS_CONSULTAR_LOTE), null, prepararMensagem(NFS_CONSULTAR_LOTE, req), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_LOTE));
	}

	/**
	 * Builds the same request as consultaLoteRPS, passing a null razaoSocial.
	 */
	@Override
	public String consultaSituacaoLoteRPS(X509Cert cert, String CNPJ, String inscricaoMunicipal, String protocolo) throws Exception
	{
		return consultaLoteRPS(cert, CNPJ, null, inscricaoMunicipal, protocolo);
	}

	/**
	 * The RPS is identified by padded registration, number and series, with fixed Lote and RPS
	 * Ids, and the whole Lote is signed. Unlike the other calls, this one passes the SOAP envelope
	 * and an empty string to callService.
	 */
	@Override
	public String consultaRPS(X509Cert cert, String CNPJ, String inscricaoMunicipal, int numero, String serie, int tipo) throws Exception
	{
		String req = getXMLHeader()
				+ "<ns1:ReqConsultaNFSeRPS xmlns:ns1=\"http://localhost:8080/WsNFe2/lote\" xmlns:tipos=\"http://localhost:8080/WsNFe2/tp\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://localhost:8080/WsNFe2/lote http://localhost:8080/WsNFe2/xsd/ReqConsultaNFSeRPS.xsd\"><Cabecalho><CodCidade>"
				+ getCodSIAFI() + "</CodCidade><CPFCNPJRemetente>" + CNPJ + "</CPFCNPJRemetente><transacao>true</transacao><Versao>1</Versao></Cabecalho><Lote Id=\"lote\"><RPSConsulta><RPS Id=\"rps\"><InscricaoMunicipalPrestador>" + formatInscricaoMunicipal(inscricaoMunicipal)
				+ "</InscricaoMunicipalPrestador><NumeroRPS>" + numero + "</NumeroRPS><SeriePrestacao>" + serie + "</SeriePrestacao></RPS></RPSConsulta></Lote></ns1:ReqConsultaNFSeRPS>";

		req = signXML(cert, req, "Lote");

		return cert.callService(getURLWebservice(NFS_CONSULTAR_NFS_POR_RPS), getSoapEnvelop(), "", prepararMensagem(NFS_CONSULTAR_NFS_POR_RPS, req), getXMLEncoding(), getSOAPVersion(), getSOAPAction(NFS_CONSULTAR_NFS_POR_RPS));
	}

	/**
	 * Computed on first use and kept; if the conversion returns null, it is retried on the next
	 * call.
	 */
	public String getCodSIAFI()
	{
		if (codSIAFI == null)
			codSIAFI = Municipio.convertIBGEtoSIAFI(getCodIBGE());

		return codSIAFI;
	}

	/**
	 * Evaluates the expression as a string relative to node, so a path that matches nothing yields
	 * an empty string. An expression that fails to compile prints its stack trace and also yields
	 * an empty string.
	 */
	private String getChildNodeValue(Node node, String xPath)
	{
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression xPathExpression = xpath.compile(xPath);
			return xPathExpression.evaluate(node);
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Looks only at direct children and returns the first whose node name matches exactly, or
	 * null.
	 */
	private Node getChildNodeElement(Node node, String name)
	{
		NodeList lista = node.getChildNodes();
		for (int i = 0; i < lista.getLength(); i++)
		{
			if (lista.item(i).getNodeName().equals(name))
				return lista.item(i);
		}

		return null;
	}

	/**
	 * Builds all result keys from one parse, with external entities disabled on the parser.
	 * Unparseable text returns only MSG1_CODIGO XML and the raw text as MSG1_MENSAGEM, without the
	 * count keys.
	 */
	@Override
	public Map<String, Object> processarMensagemRetorno(String resultado) throws DOMException, ParseException, TransformerException, ParserConfigurationException, SAXException, IOException
	{
		resultado = getResponseText(resultado);

		Map<String, Object> retorno = new TreeMap<String, Object>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = null;

		try
		{
			doc = builder.parse(new InputSource(new StringReader(resultado)));
		}
		catch (Exception e)
		{
			retorno.put("MSG1_CODIGO", "XML");
			retorno.put("MSG1_MENSAGEM", resultado);

			return retorno;
		}

		int qtd1 = 0;
		int qtd2 = 0;

		// Only the first Erros element is read. qtd1 counts every child node, whitespace text
		// included, and the key index follows the child position: with a newline before and after
		// one Erro, qtd1 is 3 and the error lands under MSG2_.
		NodeList nodeMSGs = doc.getElementsByTagName("Erros");
		if (nodeMSGs.getLength() > 0)
		{
			NodeList lista = nodeMSGs.item(0).getChildNodes();

			qtd1 = lista.getLength();

			for (int i = 0; i < qtd1; i++)
			{
				Node item = lista.item(i);
				if (item.getNodeName().equals("Erro"))
				{
					retorno.put("MSG" + (i + 1) + "_CODIGO", getChildNodeValue(item, "Codigo"));
					retorno.put("MSG" + (i + 1) + "_MENSAGEM", getChildNodeValue(item, "Descricao"));

					Node rpsNode = getChildNodeElement(item, "ChaveRPS");
					if (rpsNode != null)
					{
						String serieRPS = getChildNodeValue(rpsNode, "SerieRPS");
						String numeroRPS = getChildNodeValue(rpsNode, "NumeroRPS");

						retorno.put("MSG" + (i + 1) + "_CORRECAO", "Problemas no RPS: " + numeroRPS + ", Serie: " + serieRPS);
					}
				}
			}
		}

		nodeMSGs = doc.getElementsByTagName("Alertas");
		if (nodeMSGs.getLength() > 0)
		{
			NodeList lista = nodeMSGs.item(0).getChildNodes();

			qtd2 = lista.getLength();

			for (int i = 0; i < qtd2; i++)
			{
				Node item = lista.item(i);
				if (item.getNodeName().equals("Alerta"))
				{
					// Alert keys start after qtd1 so they follow the error keys; with qtd1 of 3,
					// the first child gives MSG4_.
					retorno.put("MSG" + (qtd1 + i + 1) + "_CODIGO", getChildNodeValue(item, "Codigo"));
					retorno.put("MSG" + (qtd1 + i + 1) + "_MENSAGEM", getChildNodeValue(item, "Descricao"));

					Node rpsNode = getChildNodeElement(item, "ChaveRPS");
					if (rpsNode != null)
					{
						String serieRPS = getChildNodeValue(rpsNode, "SerieRPS");
						String numeroRPS = getChildNodeValue(rpsNode, "NumeroRPS");

						retorno.put("MSG" + (qtd1 + i + 1) + "_CORRECAO", "Aviso no RPS: " + numeroRPS + ", Serie: " + serieRPS);
					}
				}
			}
		}

		retorno.put("QTD_MENSAGENS", qtd1 + qtd2);
		retorno.put("QTD_MENSAGENS_ERRO", qtd1);
		retorno.put("QTD_MENSAGENS_ALERTA", qtd2);

		// Issued notes are read from ChaveNFSeRPS elements when there are any, otherwise from
		// ConsultaNFSe. QTD_NFS then counts whichever list was used.
		nodeMSGs = doc.getElementsByTagName("ChaveNFSeRPS");

		qtd1 = nodeMSGs.getLength();

		if (qtd1 > 0)
		{
			for (int i = 0; i < qtd1; i++)
			{
				Node node = nodeMSGs.item(i);

				int counter = i + 1;

				// Children are taken by position, so this relies on the reply having no whitespace
				// nodes. In ChaveNFe, child 1 is the note number and child 2 the verification
				// code; in ChaveRPS, child 2 is the RPS number and child 1 the series.
				Node item = node.getFirstChild();
				if (item.getNodeName().equals("ChaveNFe"))
				{
					NodeList filhos = item.getChildNodes();

					Node value = filhos.item(1);
					retorno.put("NFS" + counter + "_NUMERO", value.getTextContent());

					value = filhos.item(2);
					retorno.put("NFS" + counter + "_CODIGO_VERIFICACAO", value.getTextContent());
				}

				item = node.getLastChild();
				if (item.getNodeName().equals("ChaveRPS"))
				{
					NodeList filhos = item.getChildNodes();

					Node value = filhos.item(2);
					retorno.put("NFS" + counter + "_RPS_NUMERO", value.getTextContent());

					value = filhos.item(1);
					retorno.put("NFS" + counter + "_RPS_SERIE", value.getTextContent());
				}
			}

		}
		else
		{
			nodeMSGs = doc.getElementsByTagName("ConsultaNFSe");

			qtd1 = nodeMSGs.getLength();

			for (int i = 0; i < qtd1; i++)
			{
				Node node = nodeMSGs.item(i);

				int counter = i + 1;

				// Unlike the branch above, values here are looked up by element name through
				// XmlUtils, and DataEmissaoRPS is converted with DateUtils.getDate.
				String numeroNFe = XmlUtils.getChildNodeValue(node, "NumeroNFe");
				String codigoVerificacao = XmlUtils.getChildNodeValue(node, "CodigoVerificacao");
				String numeroRPS = XmlUtils.getChildNodeValue(node, "NumeroRPS");
				String seriePrestacao = XmlUtils.getChildNodeValue(node, "SerieRPS");
				String dtEmissao = XmlUtils.getChildNodeValue(node, "DataEmissaoRPS");
				XmlUtils.getChildNodeValue(node, "ValorTotal");

				retorno.put("NFS" + counter + "_NUMERO", numeroNFe);
				retorno.put("NFS" + counter + "_CODIGO_VERIFICACAO", codigoVerificacao);
				retorno.put("NFS" + counter + "_RPS_NUMERO", numeroRPS);
				retorno.put("NFS" + counter + "_RPS_SERIE", seriePrestacao);
				retorno.put("NFS" + counter + "_DH_EMISSAO", DateUtils.getDate(dtEmissao));
			}
		}

		retorno.put("QTD_NFS", qtd1);

		String dtRecebimentoStr = "";
		Date dtRecebimento = null;

		nodeMSGs = doc.getElementsByTagName("DataEnvioLote");

		if (nodeMSGs.getLength() > 0)
		{
			dtRecebimentoStr = nodeMSGs.item(0).getTextContent();

			// An empty value or the one literal date compared here is skipped, so DATA_RECEBIMENTO
			// is set only for other dates.
			if (!dtRecebimentoStr.equals("0001-01-01T00:00:00") && !dtRecebimentoStr.equals(""))
			{
				dtRecebimento = Util.strToDate(dtRecebimentoStr);

				retorno.put("DATA_RECEBIMENTO", dtRecebimento);
			}
		}

		// PROTOCOLO is always present, empty when the reply has no NumeroLote, while NUMERO_LOTE
		// is set only when one is found.
		String protocolo = "";

		nodeMSGs = doc.getElementsByTagName("NumeroLote");

		if (nodeMSGs.getLength() > 0)
		{
			protocolo = nodeMSGs.item(0).getTextContent();
			retorno.put("NUMERO_LOTE", protocolo);
		}

		retorno.put("PROTOCOLO", protocolo);

		String situacao = "";

		// SITUACAO is only added when a Situacao element exists, so callers must handle its
		// absence.
		nodeMSGs = doc.getElementsByTagName("Situacao");

		if (nodeMSGs.getLength() > 0)
		{
			situacao = nodeMSGs.item(0).getTextContent();
			retorno.put("SITUACAO", situacao);
		}

		return retorno;
	}

	@Override
	public String getPadrao()
	{
		return "DFSNET";
	}
}
