/*
 * Describes a municipality that uses the TIPLAN2 form of ABRASF 2.03. getURLWebservice picks one
 * of the two constructor URLs by environment. getSOAPAction and prepararMensagem turn an endpoint
 * id into a SOAP action and a request element, which wraps the header and the payload as CDATA and
 * uses the nfse prefix of SOAP_EVELOPE_HB. newLoteRPS hands out LoteRPSTiplan2 batches, while
 * processaMensagemRetorno and processarCancelamento read replies into the shared params map under
 * keys such as CANCELAMENTO_SUCESSO.
 */
package br.com.dorrenex.api.nfse.padrao.tiplan2;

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

public class MunicipioTiplan2 extends MunicipioABRASF2 {

  /**
   * This fixed header goes ahead of every payload; its versao 2.03 matches getVersaoDados and its
   * namespace matches getABRASFNS.
   */
  private final static String NFSE_MSG_CABEC_ABRAFS2_0_3 = "<nfseCabecMsg><![CDATA[<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"2.03\"><versaoDados>2.03</versaoDados></cabecalho>]]></nfseCabecMsg>\n";
  /**
   * Declares the nfse prefix used by each request element that prepararMensagem builds.
   */
  private final static String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nfse=\"http://nfse.abrasf.org.br/\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";

  private String urlProducao;
  private String urlHomologacao;

  public MunicipioTiplan2(int codigoMunicipio, String urlHomologacao, String urlProducao,
      Map<String, Object> params) {
    super(codigoMunicipio);
    // Both URLs are kept as given, so a null from configuration is later returned as the endpoint
    // URL.
    this.urlProducao = urlProducao;
    this.urlHomologacao = urlHomologacao;
  }

  @Override
  protected String getSoapEnvelop() {
    return SOAP_EVELOPE_HB;
  }

  @Override
  protected int getEndpointIdRecepcionarLoteRps() {
    return 0;
  }

  @Override
  protected boolean isMensagemAlerta(String codigoMensagem) {
	  // Codes starting with "A", plus the single code "E92", count as alerts; for example, "A01"
	  // and "E92" give true and "E91" gives false.
	  return codigoMensagem.startsWith("A") || "E92".equals(codigoMensagem);
  }

  @Override
  public String getURLWebservice(int endpointId) throws Exception {

    // The endpoint id plays no part here, so every operation posts to the same URL for the chosen
    // environment.
    if (getAmbienteProducao())
      return this.urlProducao;
    else
      return this.urlHomologacao;
  }


  @Override
  public String getXMLconsultaLoteRPS(X509Cert cert, String cnpj, String razaoSocial,
      String inscricaoMunicipal, String protocolo) throws Exception {
    return super.getXMLconsultaLoteRPS(cert, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
  }

  @Override
  public String getSOAPAction(int endpointId) {

    // Endpoints 1 and 4 share ConsultarLoteRps. Endpoint 10 uses RecepcionarLoteRpsSincrono,
    // matching its wrapper. Any other id yields an empty action.
    switch (endpointId) {
      case NFS_GERAR_NFSE:
        return "\"http://nfse.abrasf.org.br/GerarNfse\"";

      case NFS_CANCELAR_NFS:
        return "\"http://nfse.abrasf.org.br/CancelarNfse\"";

      case NFS_CONSULTAR_SITUACAO_LOTE:
        return "\"http://nfse.abrasf.org.br/ConsultarLoteRps\"";

      case NFS_ENVIAR_LOTE:
        return "\"http://nfse.abrasf.org.br/RecepcionarLoteRps\"";

      case NFS_ENVIAR_LOTE_SINCRONO:
        return "\"http://nfse.abrasf.org.br/RecepcionarLoteRpsSincrono\"";

      case NFS_CONSULTAR_LOTE:
        return "\"http://nfse.abrasf.org.br/ConsultarLoteRps\"";

      case NFS_CONSULTAR_NFS_POR_RPS:
        return "\"http://nfse.abrasf.org.br/ConsultarNfsePorRps\"";

    }
    return "";
  }

  @Override
  public String prepararMensagem(int endpointId, String xmlMensagem) {

    // Each case nests NFSE_MSG_CABEC_ABRAFS2_0_3 and then an nfseDadosMsg CDATA that puts a UTF-8
    // XML declaration in front of the payload.
    switch (endpointId) {
      case NFS_GERAR_NFSE:
        return "<nfse:GerarNfseRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg></nfse:GerarNfseRequest>";

      case NFS_CANCELAR_NFS:
        // Unlike the other cases, this wrapper puts line breaks around the header and the data
        // elements.
        return "<nfse:CancelarNfseRequest>\n" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg>\n</nfse:CancelarNfseRequest>";

      // Both lot queries use the same ConsultarLoteRpsRequest wrapper, matching their shared SOAP
      // action.
      case NFS_CONSULTAR_SITUACAO_LOTE:
      case NFS_CONSULTAR_LOTE:
        return "<nfse:ConsultarLoteRpsRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg></nfse:ConsultarLoteRpsRequest>";

      case NFS_ENVIAR_LOTE:
        return "<nfse:RecepcionarLoteRpsRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg></nfse:RecepcionarLoteRpsRequest>";

      case NFS_ENVIAR_LOTE_SINCRONO:
        return "<nfse:RecepcionarLoteRpsSincronoRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg></nfse:RecepcionarLoteRpsSincronoRequest>";

      case NFS_CONSULTAR_NFS_POR_RPS:
        return "<nfse:ConsultarNfsePorRpsRequest>" + NFSE_MSG_CABEC_ABRAFS2_0_3
            + "<nfseDadosMsg><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlMensagem
            + "]]></nfseDadosMsg></nfse:ConsultarNfsePorRpsRequest>";

      // No wrapper exists for this id, so like any unlisted id it ends with an empty string.
      case NFS_CONSULTAR_NFS:
        break;
    }
    return "";

  }

  @Override
  public String getVersaoDados() {
    return "2.03";
  }

  @Override
  public String getLoteIdAttribute() {
    return "";
  }

  @Override
  public String getABRASFNS() {
    return "http://www.abrasf.org.br/nfse.xsd";
  }

  @Override
  public String getInscricaoMunicipal(String inscricaoMunicipal) {
    return inscricaoMunicipal;
  }

  @Override
  public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj,
      String inscricaoMunicipal, int numeroLote) throws Exception {
    return new LoteRPSTiplan2(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
  }

  @Override
  public String getIdAttribute(String nodeName) {
	 // A node named Pedido gets an empty Id attribute name; every other name follows the ABRASF 2
	 // rule.
	 if ("Pedido".equals(nodeName))
		 return "";
    return super.getIdAttribute(nodeName);
  }

	@Override
	protected String getCancelarNFSeXML(X509Cert cert, String cnpj, String inscricaoMunicipal, String numero,
			String codigoCancelamento, String motivo) throws Exception {
		// The motivo argument is replaced by null, so the cancellation reason given by the caller
		// is not passed on.
		return super.getCancelarNFSeXML(cert, cnpj, inscricaoMunicipal, numero, codigoCancelamento, null);
	}

	@Override
	protected String[] getXMLTopNodes() {
		// Returns an empty array, so no top-level node names are supplied to the base class.
		return new String[]{};
	}

	@Override
	protected String processaMensagemRetorno(Map<String, Object> params, NodeList mensagens, int indice) {
		// An empty message from the base class becomes null, while null and non-empty text pass
		// through unchanged.
		String err= super.processaMensagemRetorno(params, mensagens, indice);
		if ("".equals(err))
			return null;
		else
			return err;
	}

	@Override
	protected boolean processarCancelamento(Map<String, Object> params, Document xmlRetorno) {
		// hora first holds the Sucesso text and then the DataHora text.
		String hora;
		// salva o codigo do cancelamento (quando existir)
		NodeList cancelamento_codigo = xmlRetorno.getElementsByTagNameNS("*", "CodigoCancelamento");
		// CANCELAMENTO_CODIGO comes from the first CodigoCancelamento. Without one, it takes the
		// Codigo child of the first MensagemRetorno, or that message's whole text, and it stays
		// unset when there is no message either.
		if (cancelamento_codigo.getLength() > 0) {
			params.put("CANCELAMENTO_CODIGO", cancelamento_codigo.item(0).getTextContent());
		}else {
			NodeList mensagens = xmlRetorno.getElementsByTagNameNS("*", "MensagemRetorno");
			Node msg = null;
			if (mensagens.getLength() > 0) {
				msg = XmlUtils.getChildNode(mensagens.item(0), "Codigo");
				if (msg!=null)
					params.put("CANCELAMENTO_CODIGO", msg.getTextContent());
				else
					params.put("CANCELAMENTO_CODIGO", mensagens.item(0).getTextContent());
			}
		}
		
			// The confirmation block is looked up with either initial case, in any namespace.
			NodeList infConfirmacaoCancelamento = xmlRetorno.getElementsByTagNameNS("*", "infConfirmacaoCancelamento");
			if (infConfirmacaoCancelamento.getLength() == 0) {
				infConfirmacaoCancelamento = xmlRetorno.getElementsByTagNameNS("*", "InfConfirmacaoCancelamento");
			}
			if (infConfirmacaoCancelamento.getLength() == 0) {
				// With no confirmation block, a DataHoraCancelamento element decides the outcome
				// and the method returns true. A date that parses sets CANCELAMENTO_DATA_HORA and
				// marks success true; otherwise success is true only when MSG1_CODIGO is "E79".
				NodeList dataHoraCancelamento = xmlRetorno.getElementsByTagNameNS("*", "DataHoraCancelamento");
				if (dataHoraCancelamento.getLength() > 0) {
					Date dt = getDateTimeValue(dataHoraCancelamento.item(0).getTextContent());
					if (dt != null) {
						params.put("CANCELAMENTO_DATA_HORA", dt);
						params.put("CANCELAMENTO_SUCESSO", true);
					}else
						params.put("CANCELAMENTO_SUCESSO", "E79".equals(params.get("MSG1_CODIGO")));
					return true;
				}
			}
			if (infConfirmacaoCancelamento.getLength() == 0) {
				// The last fallback is the CancelarNfseResposta element itself, which is read the
				// same way as a confirmation block.
				infConfirmacaoCancelamento = xmlRetorno.getElementsByTagNameNS("*", "CancelarNfseResposta");
			}
			if (infConfirmacaoCancelamento.getLength() > 0) {
				// Here CANCELAMENTO_SUCESSO stores the raw Sucesso text, not the Boolean set on
				// the DataHoraCancelamento path; the date is stored only if DataHora parses.
				hora = Util.getChildValue(infConfirmacaoCancelamento.item(0), "Sucesso");
				params.put("CANCELAMENTO_SUCESSO", hora);
				hora = Util.getChildValue(infConfirmacaoCancelamento.item(0), "DataHora");
				Date dt = getDateTimeValue(hora);
				if (dt != null)
					params.put("CANCELAMENTO_DATA_HORA", dt);
				return true;
			}
		// Returns false when none of the three reply shapes was found.
		return false;
	}
}
