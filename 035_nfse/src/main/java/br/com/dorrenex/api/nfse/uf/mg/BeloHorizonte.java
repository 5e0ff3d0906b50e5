/*
 * Configures the ABRASF base for the Belo Horizonte NFS-e service. It picks the production or
 * homologation endpoint, wraps each request's XML in an element named after the operation together
 * with a fixed, pre-escaped header, and maps each operation constant to its SOAP action.
 * prepararMensagem and getSOAPAction switch on the same operation constants, so a new operation
 * has to be added to both. newLoteRPS plugs in LoteRPSBeloHorizonte, whose createRPS builds
 * RPSBeloHorizonte items.
 */
package br.com.dorrenex.api.nfse.uf.mg;

import br.com.dorrenex.api.nfse.Conector;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.padrao.abrasf.MunicipioABRASF;

public class BeloHorizonte extends MunicipioABRASF {

    public static final int MG_BELO_HORIZONTE = 3106200;

    /**
     * The header is a whole XML document carried as escaped text inside nfseCabecMsg, and its
     * versaoDados of 1.00 matches getVersaoDados.
     */
    private static String CABECALHO_PADRAO = "<nfseCabecMsg>" +
            "&lt;?xml version=&apos;1.0&apos; encoding=&apos;UTF-8&apos;?&gt;" +
            "&lt;cabecalho xmlns=&quot;http://www.abrasf.org.br/nfse.xsd&quot; versao=&quot;1.00&quot;&gt;" +
            "&lt;versaoDados&gt;1.00&lt;/versaoDados&gt;" +
    "&lt;/cabecalho&gt;</nfseCabecMsg>";

    /**
     * #MENSAGEM# appears twice, in the opening and closing tags, and replace substitutes both.
     */
    private static String REQUISICAO_PADRAO = "<nsMG:#MENSAGEM# xmlns:nsMG=\"http://ws.bhiss.pbh.gov.br\">" + CABECALHO_PADRAO + "<nfseDadosMsg>#DADOS#</nfseDadosMsg></nsMG:#MENSAGEM#>";

    public BeloHorizonte() {
        super(MG_BELO_HORIZONTE);
    }

    public String getIdAttribute() {
        return "Id";
    }

    /**
     * metodo is not consulted, so every operation goes to the same endpoint and only the
     * environment flag changes it.
     */
    public String getURLWebservice(int metodo) throws Exception {
        if (getAmbienteProducao()) {
            return "https://bhissdigital.pbh.gov.br/bhiss-ws/nfse?wsdl";
        } else {
            return "https://bhisshomologa.pbh.gov.br/bhiss-ws/nfse?wsdl";
        }
    }

    /**
     * For NFS_ENVIAR_LOTE the result is an nsMG:RecepcionarLoteRpsRequest element holding the
     * header and the escaped XML in nfseDadosMsg. A metodo outside the switch leaves the element
     * name empty.
     */
    public String prepararMensagem(int metodo, String xml) {
        String msg = "";
        switch (metodo) {
            case NFS_ENVIAR_LOTE:
                msg = "RecepcionarLoteRpsRequest";
                break;
            case NFS_CONSULTAR_SITUACAO_LOTE:
                msg = "ConsultarSituacaoLoteRpsRequest";
                break;
            case NFS_CONSULTAR_NFS:
                msg = "ConsultarNfseRequest";
                break;
            case NFS_CONSULTAR_LOTE:
                msg = "ConsultarLoteRpsRequest";
                break;
            case NFS_CONSULTAR_NFS_POR_RPS:
                msg = "ConsultarNfsePorRpsRequest";
                break;
            case NFS_CONSULTAR_NFS_FAIXA:
                msg = "ConsultarNfsePorFaixaRequest";
                break;
            case NFS_GERAR_NFSE:
                msg = "GerarNfseRequest";
                break;
            case NFS_CANCELAR_NFS:
                msg = "CancelarNfseRequest";
                break;
        }

        // The element name is filled in before the data, so text inside the inserted XML is never
        // scanned for the #MENSAGEM# placeholder.
        return REQUISICAO_PADRAO.replace("#MENSAGEM#", msg).replace("#DADOS#", Util.escapeXMLString(xml));
    }

    /**
     * The actions use the same operation names as prepararMensagem minus the Request suffix, and
     * any other metodo gets an empty action.
     */
    public String getSOAPAction(int metodo) {
        switch (metodo) {
            case NFS_ENVIAR_LOTE:
                return "http://ws.bhiss.pbh.gov.br/RecepcionarLoteRps";
            case NFS_CONSULTAR_SITUACAO_LOTE:
                return "http://ws.bhiss.pbh.gov.br/ConsultarSituacaoLoteRps";
            case NFS_CONSULTAR_NFS:
                return "http://ws.bhiss.pbh.gov.br/ConsultarNfse";
            case NFS_CONSULTAR_LOTE:
                return "http://ws.bhiss.pbh.gov.br/ConsultarLoteRps";
            case NFS_CONSULTAR_NFS_POR_RPS:
                return "http://ws.bhiss.pbh.gov.br/ConsultarNfsePorRps";
            case NFS_CONSULTAR_NFS_FAIXA:
                return "http://ws.bhiss.pbh.gov.br/ConsultarNfsePorFaixa";
            case NFS_GERAR_NFSE:
                return "http://ws.bhiss.pbh.gov.br/GerarNfse";
            case NFS_CANCELAR_NFS:
                return "http://ws.bhiss.pbh.gov.br/CancelarNfse";
        }
        return "";
    }

    public String getABRASFNS() {
        return "http://www.abrasf.org.br/nfse.xsd";
    }

    public String getVersaoDados() {
        return "1.00";
    }

    /**
     * Only the connector, CNPJ, municipal registration and lot number are handed to the Belo
     * Horizonte lot.
     */
    public LoteRPS newLoteRPS(Conector conector, String razaoSocial, String cnpjPrestador, String inscMunPrestador, int numLote) throws Exception {
        return new LoteRPSBeloHorizonte(conector, cnpjPrestador, inscMunPrestador, numLote);
    }

    /**
     * Runs processarMensagemRetorno on a fixed RecepcionarLoteRps response whose outputXML carries
     * an escaped error message, and prints what it returns.
     */
    public static void main(String[] args) throws Exception {
        String respostaXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ns2:RecepcionarLoteRpsResponse xmlns:ns2=\"http://ws.bhiss.pbh.gov.br\" xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><outputXML>&lt;?xml version='1.0' encoding='UTF-8'?&gt;&lt;EnviarLoteRpsResposta xmlns=\"http://www.abrasf.org.br/nfse.xsd\"&gt;&lt;ListaMensagemRetorno&gt;&lt;MensagemRetorno&gt;&lt;Codigo&gt;E156&lt;/Codigo&gt;&lt;Mensagem&gt;CNPJ do prestador n\u00ef\u00bf\u00bdo autorizado a emitir NFS-e&lt;/Mensagem&gt;&lt;/MensagemRetorno&gt;&lt;/ListaMensagemRetorno&gt;&lt;/EnviarLoteRpsResposta&gt;</outputXML></ns2:RecepcionarLoteRpsResponse>";
        BeloHorizonte bh = new BeloHorizonte();
        System.out.println("Resposta: ");
        System.out.println(bh.processarMensagemRetorno(respostaXML));
    }
}
