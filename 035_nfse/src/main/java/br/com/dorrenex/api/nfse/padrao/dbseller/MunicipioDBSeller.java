/*
 * Describes the ABRASF 1 style service for this padrao. One address per environment serves both as
 * the endpoint and as the XML namespace of the request body. Each operation's XML is escaped and
 * sent as the text of an <xml> element under an operation-named element, inside a SOAP 1.1
 * envelope with a urn: SOAP action. The data version and the batch Id attribute name are empty,
 * and new batches are LoteRPSDBSeller.
 */
package br.com.dorrenex.api.nfse.padrao.dbseller;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class MunicipioDBSeller extends MunicipioABRASF {
    /**
     * Per-environment addresses. getURLWebservice and getNS choose from the same pair by the same
     * test, so the endpoint and the namespace always refer to the same address.
     */
    private String prdServer;
    private String hmgServer;

    public MunicipioDBSeller(int codigoMunicipio, String prd, String hmg) {
        super(codigoMunicipio);
        prdServer = prd;
        hmgServer = hmg;
    }

    @Override
    public String getURLWebservice(int operacao) throws Exception {
        String url;

        if (getAmbienteProducao()) {
            url = prdServer;
        } else {
            url = hmgServer;
        }

        return url;
    }

    private String getNS() {
        return getAmbienteProducao() ? prdServer : hmgServer;
    }

    @Override
    public String getABRASFNS() {
        return getNS();
    }

    @Override
    public String getVersaoDados() {
        return "";
    }

    @Override
    public String getLoteIdAttribute() {
        return "";
    }

    @Override
    public String getSOAPAction(int operacao) {
        String op;

        switch (operacao) {
            case NFS_ENVIAR_LOTE:
                op = "urn:recepcionarLoteRps";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
                op = "urn:consultarSituacaoLoteRps";
                break;
            case NFS_CONSULTAR_NFS:
                op = "urn:consultarNfse";
                break;
            case NFS_CONSULTAR_LOTE:
                op = "urn:consultarLoteRps";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                op = "urn:consultarNfsePorRps";
                break;
            case NFS_CANCELAR_NFS:
                op = "urn:cancelarNfse";
                break;
            default:
                op = "";
                break;
        }

        return op;
    }

    @Override
    public String prepararMensagem(int operacao, String xml) {
        String soapElement;

        switch (operacao) {
            case NFS_ENVIAR_LOTE:
                soapElement = "<EnviarLoteRPS xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></EnviarLoteRPS>";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
                soapElement = "<ConsultarSituacaoLoteRPS xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarSituacaoLoteRPS>";
                break;
            case NFS_CONSULTAR_NFS:
                soapElement = "<ConsultarNfse xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarNfse>";
                break;
            case NFS_CONSULTAR_LOTE:
                soapElement = "<ConsultarLoteRPS xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarLoteRPS>";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                soapElement = "<ConsultarNfseRPS xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></ConsultarNfseRPS>";
                break;
            case NFS_CANCELAR_NFS:
                soapElement = "<cancelarNfse xmlns=\"" + getNS() + "\"><xml>" + Util.escapeXMLString(xml) + "</xml></cancelarNfse>";
                break;
            default:
                soapElement = "";
                break;
        }

        return soapElement;
    }

    @Override
    protected String getSoapEnvelop() {
        return "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soapenv:Header/><soapenv:Body>@@BODY@@</soapenv:Body></soapenv:Envelope>";
    }

    @Override
    public String getSOAPVersion() {
        return "1.1";
    }

    @Override
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        return new LoteRPSDBSeller(conector, cnpj, inscricaoMunicipal, numeroLote);
    }
}
