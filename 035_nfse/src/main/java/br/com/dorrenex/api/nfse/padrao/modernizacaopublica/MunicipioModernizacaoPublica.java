/*
 * Adapts the ABRASF 2 municipality to this pattern's SOAP service. The URL is chosen by
 * environment, and each operation's SOAP action is named. The ABRASF payload is escaped and
 * placed, with a fixed 2.02 header, inside an operation element of the "mp" namespace. That
 * element is then dropped into the envelope's @@BODY@@ placeholder. On the response side, messages
 * from ListaMensagemRetorno and from Erro elements are merged into one numbered MSGn_ map, along
 * with error and warning totals.
 */
package br.com.dorrenex.api.nfse.padrao.modernizacaopublica;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MunicipioModernizacaoPublica extends MunicipioABRASF2 {
	private String wsHomologacao;
	private String wsProducao;
	/**
	 * The header is sent as CDATA inside Nfsecabecmsg, so the cabecalho markup goes unescaped,
	 * unlike the data part, which is escaped.
	 */
	private static final String SOAP_HEADER_DEF_2_02 =
			"<mp:Nfsecabecmsg><![CDATA[<cabecalho xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"2.02\"><versaoDados>2.02</versaoDados>"
					+ "</cabecalho>]]></mp:Nfsecabecmsg>";

	private static final String SOAP_EVELOPE_HB =
			"<soap:Envelope "
				+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:mp=\"http://DefaultNamespace\">"
				+ "<soap:Header/>"
				+ "<soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

	public MunicipioModernizacaoPublica(int codigoMunicipio, String wsHomologacao, String wsProducao) {
		super(codigoMunicipio);
		this.wsHomologacao = wsHomologacao;
		this.wsProducao = wsProducao;
	}

	@Override
	protected String getSoapEnvelop()
	{
		return SOAP_EVELOPE_HB;
	}

	@Override
	public String getURLWebservice(int operation) throws Exception
	{
		// One URL serves every operation, so the operation argument is ignored.
		return this.getAmbienteProducao() ? this.wsProducao : this.wsHomologacao;
	}

	@Override
	public String getSOAPAction(int operation)
	{
		// The situation query and the batch query share the ConsultarLoteRps action. Unlisted
		// operations, such as NFS_CONSULTAR_NFS, get an empty action.
		switch (operation)
		{
			case NFS_ENVIAR_LOTE:
				return "RecepcionarLoteRpsEnvio";
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
				return "ConsultarLoteRps";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "ConsultarNfsePorRps";
			case NFS_GERAR_NFSE:
				return "GerarNfseEnvio";
			case NFS_CANCELAR_NFS:
				return "CancelarNfse";
			case NFS_ENVIAR_LOTE_SINCRONO:
				return "RecepcionarLoteRpsSincronoEnvio";
		}
		return "";
	}

	public String prepararMensagem(int operation, String xml)
	{
		// Each case uses the same layout, operation element, then header, then escaped data, and
		// differs only in the element name. Operations with no case yield an empty string.
		switch (operation)
		{
			case NFS_ENVIAR_LOTE:
				return "<mp:RecepcionarLoteRps>"
						+ SOAP_HEADER_DEF_2_02
						+ "<mp:Nfsedadosmsg>" + Util.escapeXMLString(xml) + "</mp:Nfsedadosmsg></mp:RecepcionarLoteRps>";
			case NFS_CONSULTAR_SITUACAO_LOTE:
			case NFS_CONSULTAR_LOTE:
				return "<mp:ConsultarLoteRps>"
						+ SOAP_HEADER_DEF_2_02
						+ "<mp:Nfsedadosmsg>" + Util.escapeXMLString(xml) + "</mp:Nfsedadosmsg></mp:ConsultarLoteRps>";
			case NFS_CONSULTAR_NFS:
				return "";
			case NFS_CONSULTAR_NFS_POR_RPS:
				return "<mp:ConsultarNfsePorRps>"
						+ SOAP_HEADER_DEF_2_02
						+ "<mp:Nfsedadosmsg>" + Util.escapeXMLString(xml) + "</mp:Nfsedadosmsg></mp:ConsultarNfsePorRps>";
			case NFS_GERAR_NFSE:
				return "<mp:GerarNfse>"
						+ SOAP_HEADER_DEF_2_02
						+ "<mp:Nfsedadosmsg>" + Util.escapeXMLString(xml) + "</mp:Nfsedadosmsg></mp:GerarNfse>";
			case NFS_CANCELAR_NFS:
				return "<mp:CancelarNfse>"
						+ SOAP_HEADER_DEF_2_02
						+ "<mp:Nfsedadosmsg>" + Util.escapeXMLString(xml) + "</mp:Nfsedadosmsg></mp:CancelarNfse>";
		}
		return "";
	}

	public String getVersaoDados()
	{
		return "2.02";
	}

	public String getLoteIdAttribute()
	{
		return "Id";
	}

	public String getInscricaoMunicipal(String inscricaoMunicipal)
	{
		return StrUtils.somenteNumeros(inscricaoMunicipal);
	}

	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception
	{
		return new LoteRPSModernizacaoPublica(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}

	@Override
	public String getIdAttribute(String name) {
		// The Pedido element gets an empty Id value. Every other name uses the ABRASF 2 rule.
		return "Pedido".equals(name) ? "" : super.getIdAttribute(name);
	}

	protected void processarMensagensRetorno(Document doc, Map<String, Object> ret)
	{
		// The wildcard namespace matches these elements whatever prefix or namespace the response
		// uses.
		NodeList msgs = doc.getElementsByTagNameNS("*", "ListaMensagemRetorno");
		int nErros = 0;
		int nAviso = 0;
		int nMsgs = 0;
		if (msgs.getLength() > 0)
		{
			nMsgs = msgs.getLength();
			for (int i = 0; i < nMsgs; i++) {
				String codigo = processaMensagemRetorno(ret, msgs.item(i).getChildNodes(), i + 1);
				if (!"".equals(codigo)) {
					// A code starting with "A" counts as a warning (aviso). Any other non-empty
					// code counts as an error.
					if (codigo.startsWith("A")) {
						nAviso++;
					} else {
						nErros++;
					}
				}
			}
			// The total is reset to the entries that carried a code. For example, three
			// ListaMensagemRetorno entries with codes "E1", "", "A2" give nMsgs 2, nErros 1 and
			// nAviso 1.
			nMsgs = nErros + nAviso;
		}
		// Numbering of Erro entries continues after every ListaMensagemRetorno node, coded or not,
		// so their MSGn_ keys never overwrite the earlier ones.
		int nRetorno = msgs.getLength();
		msgs = doc.getElementsByTagNameNS("*", "Erro");
		if (msgs.getLength() > 0)
		{
			// Unlike the block above, every Erro element is added to the total, even one without
			// an ErroID.
			nMsgs += msgs.getLength();
			for (int i = 0; i < msgs.getLength(); i++)
			{
				// For example, with two ListaMensagemRetorno nodes, the first Erro is stored under
				// MSG3_CODIGO, MSG3_MENSAGEM and MSG3_CORRECAO.
				String codigo = processaMensagemErro(ret, msgs.item(i).getChildNodes(), nRetorno + i + 1);
				if (!"".equals(codigo))
				{
					if (codigo.startsWith("A")) {
						nAviso++;
					} else {
						nErros++;
					}
				}
			}
		}

		ret.put("QTD_MENSAGENS", nMsgs);
		ret.put("QTD_MENSAGENS_ERRO", nErros);
		ret.put("QTD_MENSAGENS_ALERTA", nAviso);
	}

	/**
	 * Scans the direct children of one Erro element. Names are matched bare or with any prefix
	 * through the ":" suffix test, and text goes into MSGi_CODIGO, MSGi_MENSAGEM and
	 * MSGi_CORRECAO. The ErroSolucao match is case-sensitive, while the other two ignore case. It
	 * returns the last ErroID text seen, or "" if there is none, and the caller counts on that to
	 * tally errors and warnings.
	 */
	protected  String processaMensagemErro(Map<String, Object> ret, NodeList nl, int i)
	{
		String codigo = "";
		for (int k = 0; k < nl.getLength(); k++)
		{
			String tag = nl.item(k).getNodeName();
			String contents = nl.item(k).getTextContent();
			if ((tag.equalsIgnoreCase("ErroID")) || (tag.endsWith(":ErroID")))
			{
				ret.put("MSG" + i + "_CODIGO", contents);
				codigo = contents;
			}
			else if ((tag.equalsIgnoreCase("ErroMensagem")) || (tag.endsWith(":ErroMensagem")))
			{
				ret.put("MSG" + i + "_MENSAGEM", contents);
			}
			else if ((tag.equals("ErroSolucao")) || (tag.endsWith(":ErroSolucao")))
			{
				ret.put("MSG" + i + "_CORRECAO", contents);
			}
		}
		return codigo;
	}
}
