/*
 * Connects the NFS-e layer to a SIGISS municipal web service that has only a production endpoint.
 * enviarLote sends the lot XML and cancelarNFSe sends a hand-built CancelarNota body. Both go
 * through certificado.callService, using the URL, message and action from getURLWebservice,
 * prepararMensagem and getSOAPAction. processarMensagemRetorno turns any response into a sorted
 * map of flat keys such as MSGn_*, NFSn_*, PROTOCOLO and CANCELAMENTO_*. Lot, RPS and lot-status
 * queries throw L2Exception.
 */
package br.com.dorrenex.api.nfse.padrao.sigiss;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.VerboseErrorHandler;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MunicipioSIGISS2 extends Municipio
{
	private String  numCNPJ;

	private String  nomeEntidade;
	
	private String urlProducao;

	private int codigoIBGE;

	private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:urn=\"urn:sigiss_ws\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	/**
	 * Handled only by prepararMensagem, which passes its XML through; getSOAPAction has no case
	 * for it and returns an empty string.
	 */
	private static final int SVC_AutenticarContribuinte = 9991;

	public MunicipioSIGISS2(int codigoIBGE, String urlProducao)
	{
		this.codigoIBGE = codigoIBGE;
		this.urlProducao = urlProducao;
	}

	@Override
	public String getURLWebservice(int svc) throws Exception
	{
		// Every service shares the one production URL; outside production the call throws
		// L2Exception before anything is sent.
		if (getAmbienteProducao()) return urlProducao;
		throw new L2Exception("Ambiente de homologação não disponivel.");
	}

	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote)
			throws Exception
	{
		return new LoteRPSSIGISS2(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getVersaoDados()
	{
		return "2.00";
	}

	@Override
	public String getSOAPVersion()
	{
		return "1.1";
	}

	@Override
	public String fixXML(String xml)
	{
		// Rewrites the four UTF-8 declaration spellings (single or double quotes, either case) to
		// a double-quoted iso-8859-1 declaration; any other text is left as it is.
		return xml.replace("encoding=\"utf-8\"", "encoding=\"iso-8859-1\"").replace(
				"encoding=\"UTF-8\"", "encoding=\"iso-8859-1\"").replace("encoding='utf-8'",
				"encoding=\"iso-8859-1\"").replace("encoding='UTF-8'", "encoding=\"iso-8859-1\"");
	}

	public String getCNPJEntidade()
	{
		return numCNPJ;
	}

	public String getNomeEntidade()
	{
		return nomeEntidade;
	}

	@Override
	public int getCodIBGE()
	{
		return codigoIBGE;
	}

	@Override
	public String getIdAttribute()
	{
		return "Id";
	}

	@Override
	public String prepararMensagem(int svc, String xml) throws Exception
	{
		String s = "";
		// Each listed service except NFS_CONSULTAR_NFS gets the XML unchanged; NFS_CONSULTAR_NFS
		// gets null, and an unlisted code such as NFS_ENVIAR_LOTE_SINCRONO gets an empty string.
		switch (svc)
		{
		case SVC_AutenticarContribuinte:
			s = xml;
			break;
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
			s = xml;
			break;
		case NFS_CONSULTAR_SITUACAO_LOTE:
			s = xml;
			break;
		case NFS_CONSULTAR_NFS:
			s = null;
			break;
		case NFS_CONSULTAR_LOTE:
			s = xml;
			break;
		case NFS_CONSULTAR_NFS_POR_RPS:
			s = xml;
			break;
		case NFS_CANCELAR_NFS:
			s = xml;
			break;
		}

		return s;
	}

	@Override
	public String getSOAPAction(int svc) throws Exception
	{
		String s = "";
		// Send and generate map to GerarNota and cancellation to CancelarNota, with the quotes
		// kept inside the string; any other code gets an empty action.
		switch (svc)
		{
		case NFS_ENVIAR_LOTE:
		case NFS_GERAR_NFSE:
		case NFS_ENVIAR_LOTE_SINCRONO:
			s = "\"urn:sigiss_ws#GerarNota\"";
			break;
		case NFS_CANCELAR_NFS:
			s = "\"urn:sigiss_ws#CancelarNota\"";
			break;
		}

		return s;
	}

	@Override
	public String getABRASFNS()
	{
		return "";
	}

	@Override
	public Map<String, Object> processarMensagemRetorno(String msg) throws DOMException,
			ParseException, TransformerException, ParserConfigurationException, SAXException,
			IOException
	{
		// The declaration is rewritten before parsing. The text is parsed as characters, so the
		// declared encoding does not change how it is decoded.
		msg = fixXML(msg);

		// TreeMap orders keys as text, so MSG10_CODIGO comes before MSG2_CODIGO when iterating.
		Map<String, Object> retorno = new TreeMap<String, Object>();

		int count = 0;

		// Extrair dados da mensagem
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Every lookup below uses getElementsByTagNameNS with the wildcard namespace, which
		// matches on local name, so ns2:Message and Message are both found.
		dbf.setNamespaceAware(true);
		// Não resolver entidades externas vindas da resposta
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);

		DocumentBuilder builder;
		builder = dbf.newDocumentBuilder();
		builder.setErrorHandler(new VerboseErrorHandler());

		Document doc = builder.parse(new InputSource(new StringReader(msg)));

		// Whitespace between elements would otherwise appear in the DescricaoErros child list and
		// each piece would take a MSG index of its own.
		DomUtil.removeEmptyTextRecursive(doc);

		String xpath = "*";

		int sucesso = 0, aviso = 0;

		NodeList mensagens = doc.getElementsByTagNameNS(xpath, "Message");

		// Each Message becomes MSG1, MSG2 and so on, counted as success when its Id starts with OK
		// and as a warning otherwise, including when it has no Id.
		if (mensagens.getLength() > 0) // Processar Erros
		{
			for (int i = 0, l = mensagens.getLength(); i < l; i++)
			{
				String res = processaMensagemRetorno(retorno, mensagens.item(i).getChildNodes(),
						i + 1);
				if (res.startsWith("OK"))
				{
					sucesso++;
				}
				else aviso++;
			}
			count = aviso + sucesso;
		}

		NodeList messageDetails = doc.getElementsByTagNameNS(xpath, "DescricaoErros");
		if (messageDetails.getLength() > 0)
		{
			// Only the first DescricaoErros is read; each child is one entry whose own children
			// carry id, DescricaoErro and DescricaoProcesso.
			NodeList mensage = messageDetails.item(0).getChildNodes();
			// With two Message entries count is 2, so the first DescricaoErros child becomes MSG3
			// and no earlier key is overwritten.
			int offset = count + 1;
			for (int i = 0, l = mensage.getLength(); i < l; i++)
			{
				String ok = processaMensagemErro(retorno, mensage.item(i).getChildNodes(),
						i + offset);
				// Only an id of exactly 0 counts as success; any other or missing id counts as a
				// warning.
				if ("0".equalsIgnoreCase(ok))
				{
					sucesso++;
				}
				else
				{
					aviso++;
				}
			}
			count = aviso + sucesso;
		}

		NodeList mensagems = doc.getElementsByTagNameNS(xpath, "mensagens");

		// Numbering continues after the entries above, and every entry is counted in aviso.
		for (int i = 0; i < mensagems.getLength(); i++)
		{
			Node item = mensagems.item(i);

			count++;

			retorno.put("MSG" + count + "_MENSAGEM", item.getTextContent());

			aviso++;
		}

		// QTD_MENSAGENS_ERRO takes the warning count and QTD_MENSAGENS_ALERTA the success count;
		// QTD_MENSAGENS is their sum.
		retorno.put("QTD_MENSAGENS", count);
		retorno.put("QTD_MENSAGENS_ERRO", aviso);
		retorno.put("QTD_MENSAGENS_ALERTA", sucesso);

		// NOTAS FISCAIS

		NodeList notasFiscais = doc.getElementsByTagNameNS(xpath, "RetornoNota");

		int qtdNFs = notasFiscais.getLength();

		for (int i = 0; i < qtdNFs; i++)
		{
			Node nfs = notasFiscais.item(i);

			String numero = Util.getChildValue(nfs, "Nota");
			// An entry whose Nota is 0 is skipped but keeps its position: with three RetornoNota
			// where the second has Nota 0, the keys are NFS1_* and NFS3_*.
			if ("0".equals(numero)) continue;

			retorno.put("NFS" + (i + 1) + "_NUMERO", numero);
			retorno.put("NFS" + (i + 1) + "_CODIGO_VERIFICACAO", Util.getChildValue(nfs,
					"autenticidade"));
			retorno.put("NFS" + (i + 1) + "_SITUACAO", Util.getChildValue(nfs, "Resultado"));
			retorno.put("NFS" + (i + 1) + "_LINK", Util.getChildValue(nfs, "LinkImpressao"));

			String xml = Util.xmlToString(nfs);

			retorno.put("NFS" + (i + 1) + "_XML", xml);

		}
		// QTD_NFS counts every RetornoNota, skipped ones included, so it is 3 in that example.
		retorno.put("QTD_NFS", qtdNFs);

		String protocolo = "";

		NodeList list = doc.getElementsByTagNameNS(xpath, "numeroProtocolo");
		// PROTOCOLO is always set, from the first numeroProtocolo or as an empty string.
		if (list.getLength() > 0) protocolo = list.item(0).getTextContent();

		retorno.put("PROTOCOLO", protocolo);

		String dataRecebimento = "";

		NodeList listDR = doc.getElementsByTagNameNS(xpath, "dataRecebimento");
		if (listDR.getLength() > 0)
		{
			dataRecebimento = listDR.item(0).getTextContent();
			// The placeholder 0001-01-01T00:00:00 and the empty string are treated as no date, so
			// DATA_RECEBIMENTO is left out rather than parsed.
			if (!dataRecebimento.equals("0001-01-01T00:00:00") && !dataRecebimento.equals(""))
				retorno.put("DATA_RECEBIMENTO", Util.strToDate(dataRecebimento));
		}

		String numero_lote = "";

		NodeList listNR = doc.getElementsByTagNameNS(xpath, "numeroLote");
		if (listNR.getLength() > 0)
		{
			numero_lote = listNR.item(0).getTextContent();
			retorno.put("NUMERO_LOTE", numero_lote);
		}

		String status_lote_rps = "";

		NodeList listSR = doc.getElementsByTagNameNS(xpath, "situacaoLoteRps");
		if (listSR.getLength() > 0)
		{
			status_lote_rps = listSR.item(0).getTextContent();
			retorno.put("SITUACAO", status_lote_rps);
		}

		NodeList listRetorno = doc.getElementsByTagNameNS(xpath, "Retorno");
		// SUCESSO is true only when the first Retorno reads true in any case; without the element
		// the key is absent.
		if (listRetorno.getLength() > 0)
			retorno.put("SUCESSO", "true".equalsIgnoreCase(listRetorno.item(0).getTextContent()));

		NodeList listCancelamento = doc.getElementsByTagNameNS(xpath, "nfeRpsNotaFiscal");
		if (listCancelamento.getLength() > 0)
		{
			Node nfsCancelamento = listCancelamento.item(0);

			// Only the first nfeRpsNotaFiscal is read, and its idNota fills both
			// CANCELAMENTO_NFS1_CODIGO_VERIFICACAO and CANCELAMENTO_CODIGO.
			retorno.put("CANCELAMENTO_NFS1_NUMERO", Util.getChildValue(nfsCancelamento, "numero"));
			retorno.put("CANCELAMENTO_NFS1_CODIGO_VERIFICACAO", Util.getChildValue(nfsCancelamento,
					"idNota"));
			retorno.put("CANCELAMENTO_DH_PROCESSAMENTO", DateUtils.getDate(Util.getChildValue(
					nfsCancelamento, "dataProcessamento")));
			retorno.put("CANCELAMENTO_NFS1_SITUACAO", Util
					.getChildValue(nfsCancelamento, "situacao"));
			retorno.put("CANCELAMENTO_CODIGO", Util.getChildValue(nfsCancelamento, "idNota"));
		}

		NodeList listConfirmacao = doc.getElementsByTagNameNS(xpath, "infConfirmacaoCancelamento");
		// CancelarNfseResposta is read for the same Sucesso and DataHora children when no
		// infConfirmacaoCancelamento exists.
		if (listConfirmacao.getLength() == 0)
			listConfirmacao = doc.getElementsByTagNameNS(xpath, "CancelarNfseResposta");

		if (listConfirmacao.getLength() > 0)
		{
			retorno.put("CANCELAMENTO_SUCESSO", Util.getChildValue(listConfirmacao.item(0),
					"Sucesso"));

			String dataCancelamento = Util
					.getChildValue(listConfirmacao.item(0), "DataHora");
			if (dataCancelamento != null && !"0001-01-01T00:00:00".equals(dataCancelamento)
					&& !"".equals(dataCancelamento))
				retorno.put("CANCELAMENTO_DATA_HORA", Util.strToDate(dataCancelamento));
		}

		return retorno;
	}

	/**
	 * Writes MSGn_CODIGO, MSGn_MENSAGEM and MSGn_CORRECAO from children named id, DescricaoErro
	 * and DescricaoProcesso, with or without a prefix; the first two match in any case,
	 * DescricaoProcesso only exactly. Returns the last id seen, or an empty string.
	 */
	private String processaMensagemErro(Map<String, Object> retorno, NodeList mensage, int indice)
	{
		String idMsg = "";
		for (int i = 0; i < mensage.getLength(); i++)
		{
			String name = mensage.item(i).getNodeName();

			String content = mensage.item(i).getTextContent();

			if (name.equalsIgnoreCase("id") || name.endsWith(":id"))
			{
				retorno.put("MSG" + indice + "_CODIGO", content);
				idMsg = content;
			}
			else if (name.equalsIgnoreCase("DescricaoErro") || name.endsWith(":DescricaoErro"))
			{
				retorno.put("MSG" + indice + "_MENSAGEM", content);
			}
			else if (name.equals("DescricaoProcesso") || name.endsWith(":DescricaoProcesso"))
			{
				retorno.put("MSG" + indice + "_CORRECAO", content);
			}
		}
		return idMsg;
	}

	/**
	 * Same scheme for a Message entry, reading Id and Description in any case and LinErr only
	 * exactly; LinErr goes to MSGn_CORRECAO.
	 */
	private String processaMensagemRetorno(Map<String, Object> retorno, NodeList message, int indice)
	{
		String idMsg = "";
		for (int i = 0; i < message.getLength(); i++)
		{
			String name = message.item(i).getNodeName();

			String content = message.item(i).getTextContent();

			if (name.equalsIgnoreCase("Id") || name.endsWith(":Id"))
			{
				retorno.put("MSG" + indice + "_CODIGO", content);
				idMsg = content;
			}
			else if (name.equalsIgnoreCase("Description") || name.endsWith(":Description"))
			{
				retorno.put("MSG" + indice + "_MENSAGEM", content);
			}
			else if (name.equals("LinErr") || name.endsWith(":LinErr"))
			{
				retorno.put("MSG" + indice + "_CORRECAO", content);
			}
		}
		return idMsg;
	}

	@Override
	public String consultaLoteRPS(X509Cert certificado, String cnpj, String razaoSocial, String inscricao,
			String protocolo) throws Exception
	{
		throw new L2Exception("Não suportado: consultaLoteRPS");
	}

	@Override
	public String consultaRPS(X509Cert certificado, String cnpj, String inscricao, int nRPS,
			String serie, int tipoRPS) throws Exception
	{
		throw new L2Exception("Não suportado: consultaRPS");
	}

	@Override
	public String consultaSituacaoLoteRPS(X509Cert certificado, String cnpj, String inscricao,
			String protocolo) throws Exception
	{
		throw new L2Exception("Não suportado: consultaSituacaoLoteRPS");
	}

	@Override
	public String enviarLote(X509Cert certificado, LoteRPS loteRPS) throws Exception
	{
		// The lot XML follows the XML header and is sent with no envelope argument;
		// prepararMensagem passes it through unchanged.
		String msg = getXMLHeader() + loteRPS.getXML(true);
		return certificado.callService(getURLWebservice(NFS_ENVIAR_LOTE), null,
				prepararMensagem(NFS_ENVIAR_LOTE, msg), getXMLEncoding(), getSOAPVersion(),
				getSOAPAction(NFS_ENVIAR_LOTE));
	}

	@Override
	public String cancelarNFSe(X509Cert certificado, String cnpj, String inscricao, String nota,
			String cod, String motivo) throws Exception
	{
		// The password comes from the certificate's SENHA parameter, not from the method
		// arguments.
		String senha = (String) certificado.getParam("SENHA");

		if (StrUtils.isNullOrEmpty(motivo)) motivo = "";

		StringBuilder sb = new StringBuilder();
		// Password and reason are free text and so are escaped; ccm, cnpj and nota are written as
		// given. A null or empty reason yields an empty motivo element.
		sb.append("<urn:CancelarNota  xmlns:urn=\"urn:sigiss_ws\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n");
		sb.append("<DadosPrestador>\n");
		sb.append("<ccm xsi:type=\"xsd:int\">").append(inscricao).append("</ccm>");
		sb.append("<cnpj xsi:type=\"xsd:string\">").append(cnpj).append("</cnpj>");
		sb.append("<senha xsi:type=\"xsd:string\">").append(escapeXml(senha)).append("</senha>");
		sb.append("\n</DadosPrestador>");
		sb.append("\n<DescricaoCancelaNota>\n");
		sb.append("<nota xsi:type=\"xsd:int\">").append(nota).append("</nota>");
		sb.append("<motivo xsi:type=\"xsd:string\">").append(escapeXml(motivo)).append("</motivo>");
		sb.append("<email xsi:type=\"xsd:string\"></email>");
		sb.append("\n</DescricaoCancelaNota>\n");
		sb.append("</urn:CancelarNota>");

		return certificado.callService(getURLWebservice(NFS_CANCELAR_NFS), getSoapEnvelop(), "",
				prepararMensagem(NFS_CANCELAR_NFS, sb.toString()), getXMLEncoding(),
				getSOAPVersion(), getSOAPAction(NFS_CANCELAR_NFS));
	}

	// Escapa caracteres especiais para uso em conteúdo de elemento XML
	private static String escapeXml(String s)
	{
		if (s == null) return null;
		// The ampersand is replaced first, so the entities added next are not escaped again: "<"
		// becomes "&lt;", not "&amp;lt;". Quotes are kept, which is valid in element content.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	protected String getSoapEnvelop()
	{
		return SOAP_EVELOPE_HB;
	}

}
