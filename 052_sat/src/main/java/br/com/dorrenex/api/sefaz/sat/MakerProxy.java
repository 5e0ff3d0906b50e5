/*
 * Exposes the SAT operations as static entry points, and most of them pass straight to
 * SATComandos, which talks to the native driver and returns its reply as a map of named fields.
 * l2sSEFAZGerarCodigoVinculacao signs the two CNPJs with the connector's certificate. The XML
 * methods either build a cancellation document as a string or create and serialize a
 * CFeXMLBuilder. Only the signing and CFe-creation paths consult Authorization, both with
 * BUILD_DATE. main and getXMLVenda exercise these with the fourteen-ones test CNPJ and SIGN_AC.
 */
package br.com.dorrenex.api.sefaz.sat;

import br.com.dorrenex.api.sefaz.SEFAZConector;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Map;

import testes.DebugEnable;

public class MakerProxy {

    /**
     * Passed with the "SEFAZ-SAT" key to each Authorization call here, so the entitlement check is
     * tied to this value.
     */
    public static final String BUILD_DATE = "2016-07-30";
    /**
     * Fixed signature value, used as an opaque string: main feeds it as signAC to the cancellation
     * XML, and getXMLVenda uses it for the CFe it builds.
     */
    private static final String SIGN_AC = "EuzEMdrjb1/+lDtcl5gszOyKKZ6w86CAy4AjQyodDq52j86n+AK5Lua3XM3FzwzmHONTIjiMwKFs9RPTkkmltmn0W6E361f00l3FV0Yhw7o3AnG0qLBXFk6Imw2pxBN4f/h3Ni71niZgwy5xmYhZRAlRYu8fQdG70g3gzt72RcXdrhS5qP7r03JRaEsXEm9LH7gVZIFr/1GnCNoXPP5d7IkulnsHXkE0yZ1gnhGfSI3lstsKsFsoStxK1xys5mwgEm/l92ZSxfnAV07EcrMO4n6pqh1oOMsf72M2N0lTmfeuQ5OFsKGIIvjVQg2InsvxhPNdfVdbBxRaVj7VMvDCuQ==";

    //<editor-fold defaultstate="collapsed" desc=" SEFAZConector ">
    public static final String l2sSEFAZGerarCodigoVinculacao(Object conectorO, String CNPJDesenvolvedor, String CNPJEstabelecimento) throws Exception {
        // Resolved first, so getConector runs even when the authorization test below then fails.
        SEFAZConector conector = SEFAZConector.getConector(conectorO);
        // Without authorization no signature is made, and the caller gets the value
        // StrUtils.concatLeft builds from "0" and 344 rather than an exception.
        if (!Authorization.hasAuth("SEFAZ-SAT", BUILD_DATE)) {
            return StrUtils.concatLeft("0", 344, "0");
        }
        // The signed text is the developer's CNPJ followed by the establishment's, each passed
        // through StrUtils.somenteNumeros, so swapping the two arguments changes the signature.
        String dados = StrUtils.somenteNumeros(CNPJDesenvolvedor) + StrUtils.somenteNumeros(CNPJEstabelecimento);
        // The connector's certificate signs the text, and its Base64 result is returned as the
        // linking code.
        String assinatura = conector.getCert().signTextBase64(dados);
        return assinatura;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" SAT ">
    public static final Map<String, Object> l2sSEFAZSATAtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, String cUFStr) throws Exception {
        // The UF text is turned into its numeric code by BRUtils.getUfCod, because
        // SATComandos.AtivarSAT takes the state as an int.
        int cUF = BRUtils.getUfCod(cUFStr);
        return SATComandos.AtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
    }

    public static final Map<String, Object> l2sSEFAZSATComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) throws Exception {
        return SATComandos.ComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
    }

    public static final Map<String, Object> l2sSEFAZSATEnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception {
        return SATComandos.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
    }

    public static final Map<String, Object> l2sSEFAZSATCancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) throws Exception {
        return SATComandos.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
    }

    public static final String l2sSEFAZSATCancelarVendaMontarXML(
            String cnpj, String numeroCaixa, String chCanc, String signAC) throws Exception {

        // The normalized key is what goes into the chCanc attribute, after a literal "CFe" prefix.
        chCanc = StrUtils.somenteNumeros(chCanc);

        // Values are appended verbatim with no escaping, so cnpj, signAC and numeroCaixa must
        // already be valid XML text. The result is what main passes to CancelarUltimaVenda as
        // dadosCancelamento.
        String xml = new StringBuilder("<?xml version=\"1.0\" ?>")
                .append("<CFeCanc>")
                .append("<infCFe chCanc=\"CFe").append(chCanc).append("\">")

                .append("<ide>")
                .append("<CNPJ>").append(cnpj).append("</CNPJ>")
                .append("<signAC>").append(signAC).append("</signAC>")
                .append("<numeroCaixa>").append(numeroCaixa).append("</numeroCaixa>")
                .append("</ide>")

                .append("<emit/>")
                .append("<dest></dest>")

                .append("<total/>")
                .append("</infCFe>")
                .append("</CFeCanc>")
                .toString();

        return xml;
    }

    public static final Map<String, Object> l2sSEFAZSATConsultarSAT(int numeroSessao) throws Exception {
        return SATComandos.ConsultarSAT(numeroSessao);
    }

    public static final Map<String, Object> l2sSEFAZSATConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) throws Exception {
        return SATComandos.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
    }

    public static final Map<String, Object> l2sSEFAZSATTesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        return SATComandos.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);
    }

    public static final Map<String, Object> l2sSEFAZSATConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao, String tipoSessao) {
        // cNumeroDeSessao is the earlier session whose reply is requested, while numeroSessao is
        // the new session for this call and is generated when it is 0 or less.
        return SATComandos.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
    }

    public static final Map<String, Object> l2sSEFAZSATConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) {
        return SATComandos.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
    }

    public static final Map<String, Object> l2sSEFAZSATAssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
        return SATComandos.AssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
    }

    public static final Map<String, Object> l2sSEFAZSATAtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
        return SATComandos.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
    }

    public static final Map<String, Object> l2sSEFAZSATExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
        return SATComandos.ExtrairLogs(numeroSessao, codigoDeAtivacao);
    }

    public static final Map<String, Object> l2sSEFAZSATBloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        return SATComandos.BloquearSAT(numeroSessao, codigoDeAtivacao);
    }

    public static final Map<String, Object> l2sSEFAZSATDesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        return SATComandos.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" XML ">
    public static final CFeXMLBuilder l2sSEFAZSATCriarCFe(
            String CNPJ, String numeroCaixa, String signAC,
            String versaoDadosEnt) throws Exception {
        // Only the fourteen-ones test CNPJ skips Authorization.checkAuth; any other CNPJ, null
        // included, goes through it.
        if (!"11111111111111".equals(CNPJ)) {
            Authorization.checkAuth("SEFAZ-SAT", BUILD_DATE);
        }
        // criarCFe takes versaoDadosEnt before signAC, the reverse of this method's parameter
        // order.
        CFeXMLBuilder xmlBuilder = CFeXMLBuilder.criarCFe(CNPJ, numeroCaixa, versaoDadosEnt, signAC);
        return xmlBuilder;
    }

    public static final String l2sSEFAZSATGetXMLCFe(Object xmlObject) throws Exception {
        // xmlObject is resolved through getXMLBuilder, so it is expected to be the object returned
        // by l2sSEFAZSATCriarCFe.
        CFeXMLBuilder builder = CFeXMLBuilder.getXMLBuilder(xmlObject);

        // The XML declaration is added here in front of whatever getXML returns.
        return new StringBuilder("<?xml version=\"1.0\"?>")
                .append(builder.getXML())
                .toString();
    }
    //</editor-fold>

    public static void main(String[] args) throws Exception {
        DebugEnable.enableAll();
        // Set before the first SATComandos use on the next line, because that class loads the
        // native "SAT" library through JNA when it is initialized, and the path is read at that
        // moment.
        System.setProperty("jna.library.path", "C:/SAT/");

        // Session 0 makes SATComandos pick a fresh random six-digit session.
        logR(l2sSEFAZSATConsultarSAT(0));

        //CNPJ Testes 11111111111111
        String chCanc = "CFe35160711111111111111591234567890000128914763";
        // The key keeps its "CFe" prefix here, and the built XML is reused on the next call as the
        // cancellation data.
        String dadosCancelamento = logR(l2sSEFAZSATCancelarVendaMontarXML("11111111111111", "001", chCanc, SIGN_AC));
        // The same key text goes both into the XML above and to the driver as chave.
        logR(l2sSEFAZSATCancelarUltimaVenda(0, "123456789", chCanc, dadosCancelamento));

        System.out.println("*** FIM ***");
    }

    private static String getXMLVenda() throws Exception {
        // Built with the test CNPJ, so l2sSEFAZSATCriarCFe makes no authorization check.
        Object xmlObj = MakerProxy.l2sSEFAZSATCriarCFe(
                "11111111111111",
                "001",
                SIGN_AC,
                "0.07");

        // Fields are set by path through the parent package's MakerProxy, with the final null
        // passed in each call.
        br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObj, "infCFe/ide/assinaturaQRCODE", "121332123213", null);

        // Dados do emitente
        br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObj, "infCFe/emit/CNPJ", "11111111111111", null);
        br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObj, "infCFe/emit/xNome", "Estabelecimento de Teste 2", null);

        // Dados do item comprado
        br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObj, "infCFe/det[@nItem=\"1\"]/prod/vUnCom", 7.21101, null);
        // Values are given as numbers, such as 7.21101 and 10, and left to
        // l2sSEFAZNfeXMLDefinirValor to render; det[@nItem="1"] selects the item whose nItem
        // attribute is 1.
        br.com.dorrenex.api.sefaz.MakerProxy.l2sSEFAZNfeXMLDefinirValor(xmlObj, "infCFe/total/ICMSTot/vICMS", 10, null);

        String xml = logR(MakerProxy.l2sSEFAZSATGetXMLCFe(xmlObj));
        return xml;
    }

    //<editor-fold defaultstate="collapsed" desc=" Metodos Genéricos">
    private static String logR(String resposta) {
        System.out.println("RESPOSTA: " + resposta);
        return resposta;
    }

    /**
     * Map overload of the same pass-through logger, used for driver replies.
     */
    private static Map<String, Object> logR(Map<String, Object> resposta) {
        System.out.println("RESPOSTA: " + resposta);
        return resposta;
    }

    //</editor-fold>
}
