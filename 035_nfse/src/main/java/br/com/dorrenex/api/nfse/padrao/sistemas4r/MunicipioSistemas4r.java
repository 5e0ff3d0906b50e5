/*
 * Configures Sistemas4r ABRASF 2 municipalities. Whether the production environment is selected
 * drives three things: the URL page name, the SOAP action, and an "h" prefix on the body element
 * names outside production. prepararMensagem escapes the ABRASF XML into an abr:Entrada element
 * inside a per-service Execute element, meant for the @@BODY@@ slot of the envelope. Lot status
 * queries are answered locally with fixed XML and no network call. Cancellation responses are read
 * for a CodigoCancelamento element or a MensagemRetorno code.
 */
package br.com.dorrenex.api.nfse.padrao.sistemas4r;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.nfse.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MunicipioSistemas4r extends MunicipioABRASF2 {

    private String urlProducao;
    private String urlHomologacao;
    private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:abr=\"Abrasf2\"><soap:Header/><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
    
    public MunicipioSistemas4r(int codIBGE, String urlHomologacao, String urlProducao, Map<String,Object>parametros) {
    	super(codIBGE);
        this.urlProducao = urlProducao;
        this.urlHomologacao = urlHomologacao;
    }

    
    protected String getSoapEnvelop() {
        return SOAP_EVELOPE_HB;
    }
	protected boolean isMensagemAlerta(String codigo) {
		
		// Codes starting with "A" or "K" count as alerts, so "K02" is an alert, not an error.
		return (codigo.startsWith("A") || codigo.startsWith("K"));
	}
    
    @Override
    public String getURLWebservice(int servico) throws Exception {
        String url = "";

        // The page name is appended directly to the configured base, so the base must end with
        // "/".
        if (this.getAmbienteProducao()) {
            url = this.urlProducao;
        } else {
            url = this.urlHomologacao;
        }

        // Homologation pages start with "ah" and production pages with "a"; the rest of each page
        // name is the same.
        if (!this.getAmbienteProducao()) {
            switch (servico) {

                case NFS_ENVIAR_LOTE:
                case NFS_GERAR_NFSE:
                    url += "ahrecepcionarloterpssincrono.aspx";
                    break;

                case NFS_CONSULTAR_SITUACAO_LOTE:
                case NFS_CONSULTAR_LOTE:
                	// Lot queries have no page, matching the locally built answer in
                	// consultaSituacaoLoteRPS.
                	return null;
          
                case NFS_CONSULTAR_NFS:
                case NFS_CONSULTAR_NFS_POR_RPS:
                case NFS_CONSULTAR_NFS_FAIXA:
                	
                    url += "ahconsultarnfseporrps.aspx";
                    break;

                case NFS_CANCELAR_NFS:
                    url+= "ahcancelarnfse.aspx";
                    break;

                default:
                    // NFS_ENVIAR_LOTE_SINCRONO is not listed in this switch, so it reaches the
                    // default and throws.
                    throw new Exception("M\ufffdtodo n\ufffdo suportado: " + servico);
            }
        } else {
            switch (servico) {

                case NFS_ENVIAR_LOTE:
                case NFS_GERAR_NFSE:
                    url += "arecepcionarloterpssincrono.aspx";
                    break;

                case NFS_CONSULTAR_SITUACAO_LOTE:
                case NFS_CONSULTAR_LOTE:
                	return null;
                	
                case NFS_CONSULTAR_NFS:
                case NFS_CONSULTAR_NFS_POR_RPS:
                case NFS_CONSULTAR_NFS_FAIXA:

                    url += "aconsultarnfseporrps.aspx";
                    break;

                case NFS_CANCELAR_NFS:

                    url+= "acancelarnfse.aspx";
                    break;

                default:
                    throw new Exception("M\ufffdtodo n\ufffdo suportado: " + servico);
            }

        }
        return url;
    }

	@Override
	public String consultaSituacaoLoteRPS(X509Cert x509cert, String prestadorCNPJ, String prestadorInscricaoMunicipal,
			String protocolo) throws Exception {
		// Returns a fixed response with Situacao 4 without contacting the service. protocolo is
		// concatenated unescaped.
		return "<ConsultarSituacaoLoteRpsResposta xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\"><NumeroLote>"+protocolo+"</NumeroLote><Situacao>4</Situacao></ConsultarSituacaoLoteRpsResposta>";
	}
	/**
	 * Returns the same fixed Situacao 4 response as consultaSituacaoLoteRPS, with protocolo as
	 * NumeroLote.
	 */
	public String consultaLoteRPS(Conector conector, String prestadorCNPJ, String prestadorRazaoSocial,
			String prestadorInscricaoMunicipal,String protocolo) throws Exception {
		return "<ConsultarSituacaoLoteRpsResposta xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.abrasf.org.br/ABRASF/arquivos/nfse.xsd\"><NumeroLote>"+protocolo+"</NumeroLote><Situacao>4</Situacao></ConsultarSituacaoLoteRpsResposta>";
	}
	
    @Override
    public String getSOAPAction(int servico) {
        String acao = "";

        // This mapping is not the same as in getURLWebservice. 10 is listed here, 1 and 4 get the
        // consulta action, and 6 falls to an empty action. The action strings keep their
        // surrounding quotes.
        if (!this.getAmbienteProducao()) {
            switch (servico) {
                case NFS_ENVIAR_LOTE:
                case NFS_GERAR_NFSE:
                case NFS_ENVIAR_LOTE_SINCRONO:

                    acao = "\"Abrasf2action/AHRECEPCIONARLOTERPSSINCRONO.Execute\"";
                    break;

                case NFS_CONSULTAR_SITUACAO_LOTE:
                case NFS_CONSULTAR_NFS:
                case NFS_CONSULTAR_LOTE:
                case NFS_CONSULTAR_NFS_POR_RPS:
                    
                    acao = "\"Abrasf2action/AHCONSULTARNFSEPORRPS.Execute\"";
                    break;

               case NFS_CANCELAR_NFS:
                        
                    acao = "\"Abrasf2action/AHCANCELARNFSE.Execute\"";
                    break;

               
                default:

                    break;
            }
        } else {
            switch (servico) {
                case NFS_ENVIAR_LOTE:
                case NFS_GERAR_NFSE:
                case NFS_ENVIAR_LOTE_SINCRONO:
                    
                    acao = "\"Abrasf2action/ARECEPCIONARLOTERPSSINCRONO.Execute\"";
                    break;

                case NFS_CONSULTAR_SITUACAO_LOTE:
                case NFS_CONSULTAR_NFS:
                case NFS_CONSULTAR_LOTE:
                case NFS_CONSULTAR_NFS_POR_RPS:
                    
                    acao = "\"Abrasf2action/ACONSULTARNFSEPORRPS.Execute\"";
                    break;

               case NFS_CANCELAR_NFS:
                        
                    acao = "\"Abrasf2action/ACANCELARNFSE.Execute\"";
                    break;

                default:

                    acao = "";
                    break;
            }

        }
        return acao;
    }
    
    public String prepararMensagem(int servico, String xml) {
        String mensagem = "";

        // Outside production the element names get an "h", so a homologation send produces
        // abr:hRecepcionarLoteRpsSincrono.Execute.
        String pre = getAmbienteProducao() ? "" : "h";
                
        switch (servico) {
            case NFS_ENVIAR_LOTE:
            case NFS_GERAR_NFSE:

                // The lot XML is escaped and sent as text inside Entrada, not as nested elements.
                mensagem = "<abr:"+pre+"RecepcionarLoteRpsSincrono.Execute><abr:Entrada>" + Util.escapeXMLString(xml) + "</abr:Entrada></abr:"+pre+"RecepcionarLoteRpsSincrono.Execute>";
                break;

            case NFS_CONSULTAR_SITUACAO_LOTE:
            case NFS_CONSULTAR_LOTE:
                
                // Lot queries return null, unlike unlisted services, which fall through and return
                // an empty string.
                return null;

            case NFS_CONSULTAR_NFS:
            case NFS_CONSULTAR_NFS_POR_RPS:
                				
                mensagem = "<abr:"+pre+"ConsultarNfsePorRps.Execute><abr:Entrada>" + Util.escapeXMLString(xml) + "</abr:Entrada></abr:"+pre+"ConsultarNfsePorRps.Execute>";
                break;

           case NFS_CANCELAR_NFS:

                mensagem = "<abr:"+pre+"CancelarNfse.Execute><abr:Entrada>" + Util.escapeXMLString(xml) + "</abr:Entrada></abr:"+pre+"CancelarNfse.Execute>";
                break;
    
            default:

                break;
        }

        return mensagem;
    }

	@Override
	public String getVersaoDados() {
		return "2.00";
	}
	
	@Override
	public String getLoteIdAttribute(){
    	return "";
    }

	@Override
	public String getABRASFNS() {
		
		return "http://www.abrasf.org.br/nfse.xsd";
	}

	@Override
	public String getInscricaoMunicipal(String inscricaoMunicipal) {
		// The inscricao is returned unchanged.
		return inscricaoMunicipal;
	}


	@Override
	public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal,
			int numeroLote) throws Exception {
		return new LoteRPSSistemas4r(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
	}
	
	/**
	 * Always true, so RPSSistemas4r.setDadosServico always drops the CNAE code for this
	 * municipality.
	 */
	public boolean getRemoverCNAE() {
		return true;
	}
	
	@Override
	public String getIdAttribute(String tipo) {
		
		// Only the "Pedido" type gets an empty Id attribute; every other type uses the inherited
		// value.
		if("Pedido".equals(tipo)) {
			return "";
		}
		
		return super.getIdAttribute(tipo);
	}


	@Override
	protected String[] getXMLTopNodes() {

		return new String[] { "CancelaNfseResponse", "CancelarNfseResposta", "RecepcionarLoteRpsResponse","ConsultaLoteRpsResponse","ConsultaLoteRpsResult","CompNfse","CancelarNfseResposta","consultarsituacaoloterpsresposta"};

	}
	


	@Override
	protected byte[] getXMLBytes(String xml) {

		try {
			// UTF-8 is a charset that every Java platform must support, so the platform-default
			// fallback below is not reached in practice.
			return xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return xml.getBytes();
	}

	@Override
	protected String processaMensagemRetorno(Map<String, Object> retorno, NodeList mensagens, int indice) {
		
	
		String mensagemRetorno = super.processaMensagemRetorno(retorno, mensagens, indice);

		// An empty message from the base class becomes null, so callers see no message rather than
		// "".
		if("".equals(mensagemRetorno)) {
			return null;
		}
		
		return mensagemRetorno;
	}


	@Override
	protected boolean processarCancelamento(Map<String, Object> retorno, Document xmlRetorno) {
		boolean r = false;

		String codigo = "";
		
				
		// The "*" namespace matches the element in any namespace.
		NodeList children = xmlRetorno.getElementsByTagNameNS("*", "CodigoCancelamento");

		if(children.getLength() > 0) {
			// A CodigoCancelamento element stores its text as the code but leaves r false.
			codigo = children.item(0).getTextContent();
			retorno.put("CANCELAMENTO_CODIGO", codigo);
		}else {

			children = xmlRetorno.getElementsByTagNameNS("*", "MensagemRetorno");
			String msgRetorno = null;
			if (children.getLength() > 0) {

				Node codigoNode = XmlUtils.getChildNode(children.item(0), "Codigo");
				if (codigoNode != null) {
					msgRetorno = codigoNode.getTextContent();
					retorno.put("CANCELAMENTO_CODIGO", msgRetorno);

					// Success is marked only when the first MensagemRetorno carries the code K02,
					// compared ignoring case.
					r = "K02".equalsIgnoreCase(msgRetorno);
				}else {
					// With no Codigo child, the whole text of the first MensagemRetorno is stored
					// as the code.
					msgRetorno = children.item(0).getTextContent();
					retorno.put("CANCELAMENTO_CODIGO", msgRetorno);
				}
			}
		}

		// CANCELAMENTO_SUCESSO is always set. When neither element is found it is false and
		// CANCELAMENTO_CODIGO is absent.
		retorno.put("CANCELAMENTO_SUCESSO", r);

		return r;
	}

	@Override
    protected String getCancelarNFSeXML(X509Cert cert, String prestadorCnpj, String prestadorInscricaoMunicipal, String numeroNota, String codigoCancelamento, String motivo) throws Exception
    {
		// The caller's motivo is replaced with null before delegating.
		return super.getCancelarNFSeXML(cert, prestadorCnpj, prestadorInscricaoMunicipal, numeroNota, codigoCancelamento, null);
	}
	
	
}
