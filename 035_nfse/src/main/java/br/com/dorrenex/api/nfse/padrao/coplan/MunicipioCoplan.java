/*
 * Describes how to reach this padrao's ABRASF 2.01 web service. It picks the production or
 * homologation address by environment and maps each operation code to a SOAP action and a request
 * body. It also sets the namespace, data version, encoding and response root names that the base
 * class works with. Most bodies put a fixed cabecalho and the request XML each in its own CDATA
 * section, while batch submission inlines the XML. Batch submission is routed to the base
 * gerarNfse, and the cancel motivo is dropped.
 */
package br.com.dorrenex.api.nfse.padrao.coplan;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF2;
import br.com.dorrenex.api.utils.StrUtils;

public class MunicipioCoplan extends MunicipioABRASF2 {
    private static final String SOAP_EVELOPE_HB = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>@@BODY@@</soap:Body></soap:Envelope>";
    /**
     * Header sent in the nfseCabecMsg CDATA of each non-batch request. Its versao and versaoDados
     * match getVersaoDados (2.01), so changing one means changing the other.
     */
    private static final String CABECALHO = "<cabecalho xmlns=\"http://www.abrasf.org.br/nfse.xsd\" versao=\"2.01\">\n<versaoDados>2.01</versaoDados>\n</cabecalho>";

    /**
     * Addresses as passed to the constructor. CoplanFactory rejects empty ones, but direct callers
     * of the constructor are not checked.
     */
    private String urlProducao;
    private String urlHomologacao;

    public MunicipioCoplan(int codigoMunicipio, String producao, String homologacao) {
        super(codigoMunicipio);
        urlProducao = producao;
        urlHomologacao = homologacao;
    }

    @Override
    protected String getSoapEnvelop() {
        return SOAP_EVELOPE_HB;
    }

    @Override
    public String getURLWebservice(int operacao) throws Exception {
        String url;

        if (getAmbienteProducao()) {
            url = urlProducao;
        } else {
            url = urlHomologacao;
        }

        return url;
    }

    @Override
    public String getSOAPAction(int operacao) {
        switch (operacao) {
            case NFS_ENVIAR_LOTE:
                return "Tributarioaction/ANFSE_WEB_SERVICE.RECEPCIONARLOTERPSSINCRONO";
            case NFS_CONSULTAR_NFS:
                return "Tributarioaction/ANFSE_WEB_SERVICE.CONSULTARNFSEFAIXA";
            case NFS_CONSULTAR_LOTE:
                return "Tributarioaction/ANFSE_WEB_SERVICE.CONSULTARLOTERPS";
            case NFS_CONSULTAR_NFS_POR_RPS:
                return "Tributarioaction/ANFSE_WEB_SERVICE.CONSULTARNFSEPORRPS";
            case NFS_GERAR_NFSE:
                return "Tributarioaction/ANFSE_WEB_SERVICE.GERARNFSE";
            case NFS_CANCELAR_NFS:
                return "Tributarioaction/ANFSE_WEB_SERVICE.CANCELARNFSE";
            case NFS_ENVIAR_LOTE_SINCRONO:
                return "Tributarioaction/ANFSE_WEB_SERVICE.RECEPCIONARLOTERPSSINCRONO";
            default:
                return "";
        }
    }

    @Override
    public String prepararMensagem(int operacao, String xml) {
        String soapElement;

        switch (operacao) {
            case NFS_ENVIAR_LOTE:
            case NFS_ENVIAR_LOTE_SINCRONO:
                soapElement = "<ws:recepcionarLoteRpsSincrono xmlns:ws=\"http://ws.issweb.fiorilli.com.br/\" xmlns:nfse=\"http://nfse.abrasf.org.br/nfse.xsd\">" + xml + "</ws:recepcionarLoteRpsSincrono>";
                break;
            case NFS_GERAR_NFSE:
                soapElement = "<nfse_web_service.GERARNFSE xmlns=\"Tributario\">\n<Gerarnfserequest>\n<nfseCabecMsg><![CDATA[" + CABECALHO + "]]></nfseCabecMsg>\n<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg>\n</Gerarnfserequest>\n</nfse_web_service.GERARNFSE>";
                break;
            case NFS_CONSULTAR_NFS:
                soapElement = "<nfse_web_service.CONSULTARNFSEFAIXA xmlns=\"Tributario\">\n<Consultarnfsefaixarequest>\n<nfseCabecMsg><![CDATA[" + CABECALHO + "]]></nfseCabecMsg>\n<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg>\n</Consultarnfsefaixarequest>\n</nfse_web_service.CONSULTARNFSEFAIXA>";
                break;
            case NFS_CONSULTAR_LOTE:
                soapElement = "<nfse_web_service.CONSULTARLOTERPS xmlns=\"Tributario\">\n<Consultarloterpsrequest>\n<nfseCabecMsg><![CDATA[" + CABECALHO + "]]></nfseCabecMsg>\n<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg>\n</Consultarloterpsrequest>\n</nfse_web_service.CONSULTARLOTERPS>";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                soapElement = "<nfse_web_service.CONSULTARNFSEPORRPS xmlns=\"Tributario\">\n<Consultarnfseporrpsrequest>\n<nfseCabecMsg><![CDATA[" + CABECALHO + "]]></nfseCabecMsg>\n<nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg>\n</Consultarnfseporrpsrequest>\n</nfse_web_service.CONSULTARNFSEPORRPS>";
                break;
            case NFS_CANCELAR_NFS:
                soapElement = "    <nfse_web_service.CANCELARNFSE xmlns=\"Tributario\">\n      <Cancelarnfserequest>\n        <nfseCabecMsg><![CDATA[" + CABECALHO + "]]></nfseCabecMsg>\n        <nfseDadosMsg><![CDATA[" + xml + "]]></nfseDadosMsg>\n      </Cancelarnfserequest>\n    </nfse_web_service.CANCELARNFSE>";
                break;
            default:
                soapElement = "";
                break;
        }

        return soapElement;
    }

    @Override
    public String getVersaoDados() {
        return "2.01";
    }

    @Override
    public String getLoteIdAttribute() {
        return "Id";
    }

    @Override
    public String getABRASFNS() {
        return "http://www.abrasf.org.br/nfse.xsd";
    }

    @Override
    public String getInscricaoMunicipal(String inscricaoBruta) {
        return StrUtils.somenteNumeros(inscricaoBruta);
    }

    @Override
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpj, String inscricaoMunicipal, int numeroLote) throws Exception {
        return new LoteRPSCoplan(conector, razaoSocial, cnpj, inscricaoMunicipal, numeroLote);
    }

    @Override
    protected String[] getXMLTopNodes() {
        return new String[] {"consultarLoteRpsResponse", "CompNfse", "CancelarNfseResposta", "ConsultarLoteRpsResposta", "cancelarnfseresposta", "recepcionarLoteRpsResponse"};
    }

    @Override
    public String getIdAttribute(String tag) {
        if ("Pedido".equals(tag)) {
            return "";
        }

        return super.getIdAttribute(tag);
    }

    @Override
    protected String getCancelarNFSeXML(X509Cert certificado, String cnpj, String inscricaoMunicipal, String numeroNFSe, String codigoCancelamento, String motivo) throws Exception {
        return super.getCancelarNFSeXML(certificado, cnpj, inscricaoMunicipal, numeroNFSe, codigoCancelamento, null);
    }

    @Override
    public String enviarLote(X509Cert certificado, LoteRPS loteRPS) throws Exception {
        return super.gerarNfse(certificado, loteRPS);
    }

    @Override
    public String consultaLoteRPS(X509Cert certificado, String cnpj, String razaoSocial, String inscricaoMunicipal, String protocolo) throws Exception {
        return super.consultaLoteRPS(certificado, cnpj, razaoSocial, inscricaoMunicipal, protocolo);
    }

    @Override
    public String consultaSituacaoLoteRPS(X509Cert certificado, String cnpj, String inscricaoMunicipal, String protocolo) throws Exception {
        return super.consultaSituacaoLoteRPS(certificado, cnpj, inscricaoMunicipal, protocolo);
    }

    @Override
    public String getXMLEncoding() {
        return "UTF-8";
    }

    @Override
    public String getSOAPVersion() {
        return "1.2";
    }
}
