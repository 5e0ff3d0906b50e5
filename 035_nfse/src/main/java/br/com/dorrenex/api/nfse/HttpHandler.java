/*
 * Serves NFS-e commands over HTTP on the loopback interface. init accepts connections in an
 * endless loop and hands each socket to a CommandHelper with a fresh HttpHandler, which reaches
 * callHandler with the request URI and its parameters. callHandler picks the first route whose
 * name ends the URI and forwards the typed parameters to the matching MakerProxy method. Object
 * results are serialized with toJson, string results go back unchanged, void commands answer
 * "*VOID*", and an unknown route returns null. The conO, loteO, rpsO and loteRPSO parameters refer
 * to objects produced by earlier calls, so a client creates a connector first, then a batch, then
 * its RPS, before filling and sending them.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.httpcmd.BaseHttpHandler;
import br.com.dorrenex.api.httpcmd.CommandHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;

public class HttpHandler extends BaseHttpHandler {
  /**
   * Matching is by suffix, so any path prefix is accepted. Routes are tested top to bottom, so a
   * route name that is a suffix of another must be tested after it.
   */
  protected String callHandler(String uri, Map<String, String> param) throws Exception {
    // The municipality code arrives as a string, and the three auth fields are passed on as
    // received; the resulting connector is returned as JSON.
    if (uri.endsWith("l2sNFSeInitConector")) {
      return toJson(
      MakerProxy.l2sNFSeInitConector(getString(param, "munIBGE"), getBoolean(param, "ambProducao"), getString(param, "inscricaoMunicipal"), getString(param, "authType"), getString(param, "authConfig"), getString(param, "authPassword")));
    }

    if (uri.endsWith("l2sNFSePrestadorDefinirNomeCnpj")) {
      MakerProxy.l2sNFSePrestadorDefinirNomeCnpj(getObject(param, "conO"), getString(param, "razaoSocial"), getString(param, "cnpj"));
      // The "*VOID*" marker tells the caller the command ran, as distinct from the null returned
      // for an unknown route.
      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeCriarLote")) {
      return toJson(
        MakerProxy.l2sNFSeCriarLote(getObject(param, "conO"), getInteger(param, "numLote")));
    }

    if (uri.endsWith("l2sNFSeCriarLoteXML")) {
      // The last two MakerProxy arguments are always null from this route.
      return toJson(MakerProxy.l2sNFSeCriarLoteXML(getObject(param, "conO"), getString(param, "xmlString"), getString(param, "tagsAssinar"), null, null));
    }

    if (uri.endsWith("l2sNFSeAdicionarRPS")) {
      return toJson(MakerProxy.l2sNFSeAdicionarRPS(getObject(param, "loteO"), getInteger(param, "numero"), getString(param, "serie"), getInteger(param, "tipo")));
    }

    if (uri.endsWith("l2sNFSePrestadorOptanteSIMPLES")) {
      // dtAdesao is read as a date, aliquota as a double and anexos as plain text.
      MakerProxy.l2sNFSePrestadorOptanteSIMPLES(getObject(param, "loteO"), getDate(param, "dtAdesao"), getDouble(param, "aliquota"), getString(param, "anexos"));
      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSDadosBasicos")) {
      MakerProxy.l2sNFSeRPSDadosBasicos(getObject(param, "rpsO"), getDate(param, "DataEmissao"), getInteger(param, "naturezaOperacao"), getInteger(param, "regimeEspecialTributacao"), getBoolean(param, "optanteSimplesNacional"), getBoolean(param, "incentivadorCultural"), getInteger(param, "status"));

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSInformacoesComplementares")) {
      MakerProxy.l2sNFSeRPSInformacoesComplementares(getObject(param, "rpsO"), getString(param, "informacoesComplementares"));
      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSDadosConstrucaoCivil")) {
      MakerProxy.l2sNFSeRPSDadosConstrucaoCivil(getObject(param, "rpsO"), getString(param, "codigoObra"), getString(param, "art"));
      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSDadosRPSSubstituido")) {
      MakerProxy.l2sNFSeRPSDadosRPSSubstituido(getObject(param, "rpsO"), getInteger(param, "numero"), getString(param, "serie"), getInteger(param, "tipo"));

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSsetAliquotas")) {
      MakerProxy.l2sNFSeRPSsetAliquotas(getObject(param, "rpsO"), getDouble(param, "AliquotaISS"), getDouble(param, "AliquotaPIS"), getDouble(param, "AliquotaCOFINS"), getDouble(param, "AliquotaINSS"), getDouble(param, "AliquotaIR"), getDouble(param, "AliquotaCSLL")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSValoresTotais")) {
      // Every amount is read as a double and IssRetido as a boolean. The values are positional, so
      // their order must stay aligned with the MakerProxy signature.
      MakerProxy.l2sNFSeRPSValoresTotais(getObject(param, "rpsO"), getDouble(param, "ValorServicos"), getDouble(param, "ValorDeducoes"), getDouble(param, "ValorPis"), getDouble(param, "ValorCofins"), getDouble(param, "ValorINSS"), getDouble(param, "ValorIr"), getDouble(param, "ValorCsll"), getBoolean(param, "IssRetido"), getDouble(param, "ValorIss"), getDouble(param, "OutrasRetencoes"), getDouble(param, "BaseCalculo"), getDouble(param, "ValorLiquidoNfse"), getDouble(param, "DescontoIncondicionado"), getDouble(param, "DescontoCondicionado")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSDadosServico")) {
      MakerProxy.l2sNFSeRPSDadosServico(getObject(param, "rpsO"), getString(param, "ItemListaServico"), getString(param, "codigoCNAE"), getString(param, "CodigoTributacaoMunicipio"), getString(param, "Discriminacao"), getString(param, "CodigoMunicipio"), getString(param, "MunicipioIncidencia")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSadicionarItemServico")) {
      MakerProxy.l2sNFSeRPSadicionarItemServico(getObject(param, "rpsO"), getString(param, "discriminacaoServico"), getInteger(param, "quantidade"), getDouble(param, "valorUnitario"), getDouble(param, "valorTotal")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSenderecoPrestacao")) {
      // The keys of this address route are lowercase, such as numero, bairro and cep.
      MakerProxy.l2sNFSeRPSenderecoPrestacao(getObject(param, "rpsO"), getString(param, "tpLogradouro"), getString(param, "logradouro"), getString(param, "numero"), getString(param, "complemento"), getString(param, "bairro"), getString(param, "cep"), getString(param, "codigoMunicipio"), getString(param, "uf"), getString(param, "cPais")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSenderecoTomador")) {
      // Unlike the service address route, several keys here are capitalized (Numero, Complemento,
      // Bairro, Cep, CodigoMunicipio, Uf), and requests must use exactly these spellings.
      MakerProxy.l2sNFSeRPSenderecoTomador(getObject(param, "rpsO"), getString(param, "tpLogradouro"), getString(param, "logradouro"), getString(param, "Numero"), getString(param, "Complemento"), getString(param, "Bairro"), getString(param, "Cep"), getString(param, "CodigoMunicipio"), getString(param, "Uf"), getString(param, "cPais"), getString(param, "eMail"), getString(param, "telefone")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSdadosTomador")) {
      // Address fields here have their own key names, such as endNumero, endComplemento and
      // endBairro, and the tomador also carries municipal and state registrations.
      MakerProxy.l2sNFSeRPSdadosTomador(getObject(param, "rpsO"), getString(param, "cpfCNPJ"), getString(param, "nomeTomador"), getString(param, "tpLogradouro"), getString(param, "logradouro"), getString(param, "endNumero"), getString(param, "endComplemento"), getString(param, "endBairro"), getString(param, "codigoMunicipio"), getString(param, "uf"), getString(param, "cep"), getString(param, "eMail"), getString(param, "telefone"), getString(param, "inscMunicipal"), getString(param, "inscEstadual")

      );

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeRPSobterXML")) {
      // XML results are returned as raw strings, without toJson.
      return MakerProxy.l2sNFSeRPSobterXML(getObject(param, "rpsO"));
    }

    if (uri.endsWith("l2sNFSeLoteRPSobterXML")) {
      return MakerProxy.l2sNFSeLoteRPSobterXML(getObject(param, "loteRPSO"), getBoolean(param, "signed"));
    }

    if (uri.endsWith("l2sNFSeEnviarLoteRPS")) {
      return MakerProxy.l2sNFSeEnviarLoteRPS(getObject(param, "loteRPSO"));
    }

    if (uri.endsWith("l2sNFSeConsultarRPS")) {
      return MakerProxy.l2sNFSeConsultarRPS(getObject(param, "loteRPSO"), getInteger(param, "numero"), getString(param, "serie"), getInteger(param, "tipo"));
    }

    if (uri.endsWith("l2sNFSeProcessarRespostaServidor")) {
      return toJson(
        MakerProxy.l2sNFSeProcessarRespostaServidor(getObject(param, "conO"), getString(param, "xml")));
    }

    if (uri.endsWith("l2sNFSeGerarPDF")) {
      // xmlO, despite its name, is read as a string, extras as a map and tempFile as a string, and
      // the result goes back without JSON wrapping.
      return MakerProxy.l2sNFSeGerarPDF(getObject(param, "conO"), getString(param, "xmlO"), getMap(param, "extras"), getString(param, "tempFile"));
    }

    if (uri.endsWith("l2sNFSeConsultarSituacaoLoteRPS")) {
      return MakerProxy.l2sNFSeConsultarSituacaoLoteRPS(getObject(param, "conO"), getString(param, "protocolo"));
    }

    if (uri.endsWith("l2sNFSeConsultarLoteRPS")) {
      return MakerProxy.l2sNFSeConsultarLoteRPS(getObject(param, "conO"), getString(param, "protocolo"));
    }

    if (uri.endsWith("l2sNFSeConsultarLoteRPS")) {
      return MakerProxy.l2sNFSeConsultarLoteRPS(getObject(param, "conO"), getString(param, "protocolo"));
    }

    if (uri.endsWith("l2sNFSeCancelarNFSeComMotivo")) {
      // The invoice number arrives under the key numeroNSFe, which must be spelled exactly this
      // way.
      return MakerProxy.l2sNFSeCancelarNFSeComMotivo(getObject(param, "conO"), getString(param, "numeroNSFe"), getString(param, "protocolo"), getString(param, "motivo"));
    }

    if (uri.endsWith("l2sNFSeCancelarNFSeRPS")) {
      return MakerProxy.l2sNFSeCancelarNFSeRPS(getObject(param, "conO"), getMap(param, "dadosO"));
    }

    if (uri.endsWith("l2sNFSeDefinirParametro")) {
      // Both name and value are read as strings, so numeric or boolean parameters reach the
      // connector as text.
      MakerProxy.l2sNFSeDefinirParametro(getObject(param, "conO"), getString(param, "nome"), getString(param, "valor"));

      return "*VOID*";
    }

    if (uri.endsWith("l2sNFSeCertificadoObterDados")) {
      return toJson(MakerProxy.l2sNFSeCertificadoObterDados(getObject(param, "conO")));
    }

    if (uri.endsWith("l2sNFSeDefinirValorItem")) {
      // objX can be any object handle from an earlier call; item and valor are both plain strings.
      MakerProxy.l2sNFSeDefinirValorItem(getObject(param, "objX"), getString(param, "item"), getString(param, "valor"));

      return "*VOID*";
    }

    // No route name ended the URI.
    return null;
  }

  public static boolean init(int porta) throws UnknownHostException, IOException {
    ServerSocket ss = new ServerSocket(porta, 10, InetAddress.getByName("127.0.0.1"));

    // The loop never exits, so init ends only by throwing, for example when accept fails.
    while (true) {
      Socket s = ss.accept();
      // Each connection gets its own handler instance, so handlers hold no state that is shared
      // across requests.
      CommandHelper ch = new CommandHelper(s, new HttpHandler());
      ch.start();
    }
  }

  public static void main(String[] args) throws Exception {
    CommandHelper.DEBUG = false;
    System.out.println("EXS: NFS-e Applet carregado (Vers\uFFFDo 2.8.16 / 2026-02-23)");
    // The default port is 47408. A first argument replaces it and must be a decimal integer,
    // otherwise Integer.valueOf throws NumberFormatException.
    int porta = 47408;
    if (args.length > 0) {
      porta = Integer.valueOf(args[0]).intValue();
    }
    HttpHandler.init(porta);
  }

  public String getVersionDetails() {
    return "NFSE / 2.8.16";
  }
}
