/*
 * Exposes boleto registration, change, write-off and query against the bank's hybrid boleto REST
 * API, with Pix data returned next to the barcode data. init must run first: it stores the
 * environment flag and configuration map and builds the ApiProxy that every request goes through.
 * Registration turns a map of neutral keys (DATA_VENCIMENTO, PAGADOR_*, JUROS_*, ...) into the
 * bank's long fixed-field JSON, posts it, and copies bank response fields into standard keys such
 * as NOSSO_NUMERO and LINHA_DIGITAVEL. The other operations build smaller payloads the same way.
 * Carteira, agency, account and beneficiary document come from the init configuration first, with
 * per-call values taking over through getParamStringObg.
 */
package br.com.dorrenex.api.boleto.ws.bradesco;

import br.com.dorrenex.api.boleto.VersionInfo;
import br.com.dorrenex.api.boleto.bancos.BancoCore;
import br.com.dorrenex.api.boleto.ws.BancoWS;
import br.com.dorrenex.api.boleto.ws.FlowExecutor;
import br.com.dorrenex.api.boleto.ws.WsBase;
import br.com.dorrenex.api.boleto.ws.bradesco.commons.ApiProxy;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.Authorization;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class WsBradescoHibridoV2 extends WsBase implements BancoWS {

	/**
	 * Static, so it is shared by all instances in the JVM; once set, later production init calls
	 * skip checkAuth.
	 */
	private static boolean __hasAuth = false;
	/**
	 * Configuration map given to init; getParamStringObg reads it before the per-call data.
	 */
	private Map<String, Object> parametros;
	/**
	 * Chooses the middle block of cnegocCobr and the alteration endpoint, and is passed to
	 * ApiProxy.
	 */
	private boolean producao;
	/**
	 * Created in init; any request or getInfos made before init has no proxy to use.
	 */
	private ApiProxy apiProxy;

	public WsBradescoHibridoV2() {
		// Passes the bank code 237 and a display name to the base class.
		super("237", "Bradesco");
	}

	/**
	 * Builds a new formatter on each call, since DecimalFormat is not thread-safe. US symbols make
	 * '.' the decimal separator whatever the default locale is, which formataPercentual relies on
	 * when it strips it.
	 */
	private static final DecimalFormat PERCENTUAL() {
		DecimalFormatSymbols ds = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.applyPattern("000.00000");
		df.setDecimalFormatSymbols(ds);
		return df;
	}

	/**
	 * Returns true only for a Map whose HIBRIDO entry is true; null, non-map input or a missing
	 * key gives false.
	 */
	public static boolean isCompatible(Object pars) {
		if (pars != null && pars instanceof Map<?, ?>) {
			Map<String, Object> map = (Map<String, Object>) pars;
			return getBoolean(map, "HIBRIDO", false);
		}
		return false;
	}

	/**
	 * New instance per call because SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	private static final SimpleDateFormat SDF() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * Pads to 3 integer and 5 decimal digits, then drops the point. For example, 2.5 gives
	 * "002.50000" and then "00250000". Null or zero gives "0".
	 */
	private static String formataPercentual(Double d) {
		if (d != null && d != 0.0D) {
			return PERCENTUAL().format(d).replace(".", "");
		}
		return "0";
	}

	@Override
	public void init(boolean producao, Map<String, Object> parametros, FlowExecutor executor) throws L2Exception {
		// Outside production, hasAuth runs on every init. In production, checkAuth runs only until
		// the static flag is set.
		if (!producao) {
			Authorization.hasAuth("BOLETO-ONLINE", "BRADESCO", "2026-08-13");
		} else if (!__hasAuth) {
			if (producao) {
				Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO", VersionInfo.BUILD_DATE, "A vers\u00e3o de demonstra\u00e7\u00e3o n\u00e3o pode ser utilizada no ambiente de produ\u00e7\u00e3o. v3.7.44 (2026-08-13)");
				this.__hasAuth = true;
			}
		}
		this.parametros = parametros;
		this.producao = producao;
		// Replaced on each init, so a re-init with other parameters or environment also changes
		// the endpoint target.
		this.apiProxy = new ApiProxy(producao, parametros);
	}

	@Override
	public Map<String, Object> incluirBoleto(String requestJson) throws L2Exception {
		// Any failure in the HTTP step becomes a response map with SUCESSO false and the exception
		// message, instead of an exception.
		try {
			return registrarTitulo(requestJson);
		} catch (Exception ex) {
			ex.printStackTrace();
			Map<String, Object> ret = newResponseMap();
			ret.put("SUCESSO", false);
			ret.put("ERRO_MENSAGEM", ex.getMessage());
			return ret;
		}
	}

	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> dados) throws L2Exception {
		// Conversion runs outside the try in the String overload, so a missing required field
		// throws L2Exception to the caller rather than becoming a SUCESSO=false map.
		String json = JsonUtils.toJson(converterDados(dados));
		Map<String, Object> ret = incluirBoleto(json);
		// Gets both the bank response and the original data, so the PDF can use the returned
		// fields together with the caller's.
		gerarPDF(ret, dados, "237", "bradesco_h_");
		return ret;
	}

	private Map<String, Object> converterDados(Map<String, Object> dados) throws L2Exception {
		// LinkedHashMap keeps insertion order, so the JSON fields are written in exactly the order
		// put below.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("registrarTitulo", 1);
		json.put("codUsuario", "APISERVIC");

		addBeneficiario(dados, json, "nroCpfCnpjBenef", "filCpfCnpjBenef", "digCpfCnpjBenef");

		json.put("tipoAcesso", 2);
		json.put("cpssoaJuridContr", "");
		json.put("ctpoContrNegoc", 0);
		json.put("nseqContrNegoc", 0);

		json.put("cidtfdProdCobr", getParamStringObg(dados, "CARTEIRA", "Informa a 'CARTEIRA' (EX: '09')."));
		// Agency, then a seven-digit block that depends on the environment, then the account
		// number left-filled with '0' to 7 positions. For example, agency "1234" and account
		// "56789" in production give "1234" + "0000000" + "0056789".
		json.put("cnegocCobr", getAgencia(dados) + (producao ? "0000000" : "1111111") + StrUtils.concatLeft(getParamStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informe o 'CONTA_CORRENTE_NUMERO'."), 7, "0"));
		json.put("codigoBanco", 237);
		json.put("filler", 0);
		json.put("tipoRegistro", "001");

		// The field is sent only when a non-empty value is given.
		String nossoNumero = getString(dados, "NOSSO_NUMERO", null);
		if (nossoNumero != null && nossoNumero.length() > 0)
			json.put("ctitloCobrCdent", nossoNumero);

		// A due date that is not found here is routed through the required-field check, so the
		// caller gets the 'DATA_VENCIMENTO' message.
		Date vencimento = getDate(dados, "DATA_VENCIMENTO", null);
		if (vencimento == null)
			getStringObg(dados, "DATA_VENCIMENTO", "Informe a 'DATA_VENCIMENTO'.");
		json.put("ctitloCliCdent", getStringObg(dados, "DOCUMENTO_NUMERO", "Informe o 'DOCUMENTO_NUMERO'."));
		json.put("demisTitloCobr", SDF().format(getDate(dados, "DATA_EMISSAO", new Date())));
		json.put("dvctoTitloCobr", SDF().format(vencimento));
		json.put("cidtfdTpoVcto", "");
		json.put("cindcdEconmMoeda", "00006");
		// Presence check only. It makes a missing value fail with its own message before getMoeda
		// is used. The comma is then removed, so a formatted "150,00" would be sent as "15000".
		getStringObg(dados, "VALOR_BOLETO", "Informe o 'VALOR_BOLETO'.");
		json.put("vnmnalTitloCobr", getMoeda(dados, "VALOR_BOLETO", null).replace(",", ""));
		json.put("qmoedaNegocTitlo", "0");
		json.put("cespceTitloCobr", getTipoEspecie(getString(dados, "DOCUMENTO_ESPECIE", "DM")));
		json.put("cindcdAceitSacdo", "N");
		json.put("ctpoProteTitlo", "0");
		json.put("ctpoPrzProte", "0");
		json.put("ctpoProteDecurs", 0);
		json.put("ctpoPrzDecurs", 0);
		json.put("cctrlPartcTitlo", "0");
		json.put("cformaEmisPplta", "02");
		json.put("cindcdPgtoParcial", "N");
		json.put("codNegativacao", "");
		json.put("diasNegativacao", "");
		json.put("qtdePgtoParcial", "000");
		json.put("filler1", "");
		json.put("ctpoPrzCobr", "0");
		// Juros
		Double jurosPercentual = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
		// Monthly interest is sent as a formatted percentage. For example, 1.0 gives "00100000". A
		// missing or non-positive value gives "0".
		if (jurosPercentual != null && jurosPercentual > 0)
			json.put("ptxJuroVcto", formataPercentual(jurosPercentual));
		else
			json.put("ptxJuroVcto", "0");
		Double jurosValor = getDouble(dados, "JUROS_VALOR_DIARIO", null);
		// A positive daily value goes to vdiaJuroMora, next to any percentage in ptxJuroVcto. It is
		// sent in cents, e.g. 1.5 becomes "150", with interest starting on day "01".
		if (jurosValor != null && jurosValor > 0) {
			json.put("vdiaJuroMora", formatMoney(jurosValor));
			json.put("qdiaInicJuro", "01");
		} else {
			json.put("qdiaInicJuro", "0");
		}
		// Makes sure vdiaJuroMora is always present. It is "0" when no positive daily value was
		// given.
		json.putIfAbsent("vdiaJuroMora", "0");
		// Multa
		Double multaPercentual = getDouble(dados, "MULTA_ATRASO_PERCENTUAL", null);
		Double multaValor = getDouble(dados, "MULTA_ATRASO_VALOR", new Double(0));
		// A positive percentage takes precedence over a fixed amount; the amount field is then
		// sent empty. When neither is positive, only vmultaAtrsoPgto "0" is sent, with no
		// pmultaAplicVcto or qdiaInicMulta keys.
		if (multaPercentual != null && multaPercentual > 0) {
			json.put("pmultaAplicVcto", formataPercentual(multaPercentual));
			json.put("qdiaInicMulta", "01");
			json.put("vmultaAtrsoPgto", "");
		} else if (multaValor != null && multaValor > 0) {
			// Fixed penalty in cents, for example 10.25 becomes "1025".
			json.put("vmultaAtrsoPgto", formatMoney(multaValor));
			json.put("qdiaInicMulta", "01");
		} else {
			json.put("vmultaAtrsoPgto", "0");
		}
		json.put("cprodtServcOper", "");
		json.put("pdescBonifPgto", "");
		json.put("pdescBonifPgto01", "");
		json.put("vdescBonifPgto01", "0");
		json.put("dlimDescBonif1", "0");
		json.put("pdescBonifPgto02", "0");
		json.put("vdescBonifPgto02", "0");
		json.put("dlimDescBonif2", "");
		json.put("pdescBonifPgto03", "");
		json.put("vdescBonifPgto03", "0");
		json.put("dlimDescBonif3", "");
		json.put("eNseqContrNegoc", "");
		json.put("vdescBonifPgto", "0000");
		json.put("dlimBonifPgto", "");
		json.put("vabtmtTitloCobr", "00000000000000000");
		json.put("viofPgtoTitlo", "0");
		json.put("qtdDecurPrz", "");
		json.put("filler2", "");
		// Sacado
		json.put("isacdoTitloCobr", getStringObg2(dados, "PAGADOR_NOME", "Nome do pagador/cliente."));
		addDefault(json, "elogdrSacdoTitlo", dados, "PAGADOR_LOGRADOURO", 40, "");
		addDefault(json, "enroLogdrSacdo", dados, "PAGADOR_NUMERO", 10, "");
		addDefault(json, "ecomplLogdrSacdo", dados, "PAGADOR_COMPLEMENTO", 15, "");
		// Only digits are kept. Exactly 8 digits are split 5+3, so "01310-100" gives "01310" and
		// "100". Any other length sends both parts empty.
		String cep = StrUtils.somenteNumeros(getStringObg(dados, "PAGADOR_CEP", "O CEP do pagador deve ser informado."));
		if (cep != null && cep.length() == 8) {
			json.put("ccepSacdoTitlo", cep.substring(0, 5));
			json.put("ccomplCepSacdo", cep.substring(5));
		} else {
			json.put("ccepSacdoTitlo", "");
			json.put("ccomplCepSacdo", "");
		}
		addDefault(json, "ebairoLogdrSacdo", dados, "PAGADOR_BAIRRO", 40, "");
		json.put("imunSacdoTitlo", getString(dados, "PAGADOR_MUNICIPIO", null));
		json.put("csglUfSacdo", getString(dados, "PAGADOR_UF", null));
		// Up to 11 digits is treated as CPF ("1") and longer as CNPJ ("2"). A missing document is
		// sent as indicator "1" with a zero-filled 14-position number.
		String cpfCnpj = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
		if (cpfCnpj.length() <= 11)
			json.put("indCpfCnpjSacdo", "1");
		else
			json.put("indCpfCnpjSacdo", "2");
		json.put("nroCpfCnpjSacdo", StrUtils.concatLeft(cpfCnpj, 14, "0"));
		addDefault(json, "renderEletrSacdo", dados, "PAGADOR_EMAIL", 70, "");
		json.put("cdddFoneSacdo", "0");
		json.put("cfoneSacdoTitlo", "");

		json.put("bancoDeb", "000");
		json.put("agenciaDeb", "0");
		json.put("agenciaDebDv", "0");
		json.put("contaDeb", "0000000000000");
		json.put("agenciaDvCentPr", 0);
		json.put("bancoCentProt", 0);
		json.put("idLoc", "");
		json.put("ecomplLogdrSacdr", "");
		json.put("enroLogdrSacdr", "");
		json.put("isacdrAvalsTitlo", "");
		json.put("elogdrSacdrAvals", "");
		json.put("ccomplCepSacdr", "0");
		json.put("ebairoLogdrSacdr", "");
		json.put("imunSacdrAvals", "");
		json.put("csglUfSacdr", "");
		json.put("indCpfCnpjSacdr", "");
		json.put("nroCpfCnpjSacdr", "");
		json.put("ccepSacdrTitlo", "");
		json.put("cdddFoneSacdr", "0");
		json.put("cfoneSacdrTitlo", "0");
		json.put("renderEletrSacdr", "");
		json.put("filler3", "");
		json.put("fase", 1);
		json.put("cindcdCobrMisto", "S");
		json.put("ialiasAdsaoCta", "");
		json.put("iconcPgtoSpi", "");
		json.put("caliasAdsaoCta", "");
		json.put("ilinkGeracQrcd", "");
		json.put("wqrcdPdraoMercd", "");
		json.put("validadeAposVencimento", "");
		json.put("filler4", "");
		return json;
	}

	/**
	 * Converts to integer cents with Math.round. For example, 1.5 gives "150". Null stays null.
	 */
	private String formatMoney(Double valor) {
		if (valor == null)
			return null;
		return String.valueOf(Math.round(valor * 100));
	}

	/**
	 * A non-empty AGENCIA wins; otherwise AGENCIA_NUMERO is required.
	 */
	private String getAgencia(Map<String, Object> dados) throws L2Exception {
		String ag = getString(dados, "AGENCIA", null);
		if (!StrUtils.isNullOrEmpty(ag))
			return ag;
		return getStringObg(dados, "AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
	}

	/**
	 * Uses the default when the value is null or empty, and always puts the key. Values longer
	 * than limite are cut to their first limite characters. For example, a 50-character street
	 * with limite 40 keeps 40.
	 */
	private void addDefault(Map<String, Object> json, String nome, Map<String, Object> dados, String nomeDados, int limite, String vdef) {
		String s = getString(dados, nomeDados, null);
		if (StrUtils.isNullOrEmpty(s))
			s = vdef;
		if (s.length() > limite)
			s = s.substring(0, limite);
		json.put(nome, s);
	}

	/**
	 * Like addDefault, but the key is left out entirely when there is no value.
	 */
	private void addOpt(Map<String, Object> json, String nome, Map<String, Object> dados, String nomeDados, int limite) {
		String s = getString(dados, nomeDados, null);
		if (!StrUtils.isNullOrEmpty(s)) {
			if (s.length() > limite)
				s = s.substring(0, limite);
			json.put(nome, s);
		}
	}

	private Map<String, Object> registrarTitulo(String requestBody) throws Exception {
		// The proxy's map always carries SUCESSO. On success, bank fields are copied into the
		// standard keys, and the barcode is derived from the digitable line through BancoCore.
		Map<String, Object> ret = apiProxy.sendRequest("POST", "/boleto-hibrido/cobranca-registro/v1/gerarBoleto", null, requestBody);
		if ((boolean) ret.get("SUCESSO")) {
			ret.put("NOSSO_NUMERO", ret.get("ctitloCobrCdent"));
			ret.put("LINHA_DIGITAVEL", ret.get("linhaDig10"));
			ret.put("CODIGO_BARRAS", BancoCore.converterLinhaDigitavelParaCodigoBarras(String.valueOf(ret.get("linhaDig10"))));
			ret.put("PIX_TXID", ret.get("iconcPgtoSpi"));
			ret.put("PIX_QRCODE", ret.get("wqrcdPdraoMercd"));
		}
		return ret;
	}

	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception {
		// The title and the changes given (due date, value) go with the register's field names; the
		// path depends on the environment.
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		// Same beneficiary split as registration, under the register's own field names.
		addBeneficiario(dados, json, "nroCpfCnpjBenef", "filCpfCnpjBenef", "digCpfCnpjBenef");
		json.put("ctitloCobrCdent", getStringObg2(dados, "NOSSO_NUMERO", "Informe o 'NOSSO_NUMERO' do título."));
		Date vencimento = getDate(dados, "DATA_VENCIMENTO", null);
		// Only the changes supplied are sent; an absent date or value leaves that field out of the
		// payload.
		if (vencimento != null)
			json.put("dvctoTitloCobr", SDF().format(vencimento));
		if (dados.get("VALOR_BOLETO") != null)
			json.put("vnmnalTitloCobr", getMoeda(dados, "VALOR_BOLETO", null).replace(",", ""));
		Map<String, Object> ret = apiProxy.sendRequest("POST", producao ? "/boleto-hibrido/cobranca-alteracao/v1/alteraBoletoConsulta" : "/boleto/cobranca-altera/v1/alterar", null, JsonUtils.toJson(json));
		if ((boolean) ret.get("SUCESSO")) {
			ret.put("NOSSO_NUMERO", ret.get("ctitloCobrCdent"));
			ret.put("LINHA_DIGITAVEL", ret.get("linhaDig10"));
			ret.put("CODIGO_BARRAS", BancoCore.converterLinhaDigitavelParaCodigoBarras(String.valueOf(ret.get("linhaDig10"))));
			ret.put("PIX_TXID", ret.get("iconcPgtoSpi"));
			ret.put("PIX_QRCODE", ret.get("wqrcdPdraoMercd"));
		}
		return ret;
	}

	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		// The write-off endpoint uses different names for the same 9/4/2 beneficiary split.
		addBeneficiario(dados, json, "cpfCnpj", "Filial", "Controle");
		json.put("produto", getParamStringObg(dados, "CARTEIRA", "Código da carteira/modalidade de cobrança. Ex.: 09 (Cobrança escritural), 05 (Cobrança de Seguros)"));
		String ag = getParamStringObg(dados, "AGENCIA_NUMERO", "Agência: 4 posições (Sem dígito); Conta: 7 posições (Sem dígito)");
		String cc = getParamStringObg(dados, "CONTA_CORRENTE_NUMERO", "Conta: 7 posições (Sem dígito)");
		// An 11-character negotiation key: agency padded to 4 and account padded to 7. For
		// example, "123" and "4567" give "0123" + "0004567".
		json.put("Negociação", StrUtils.concatLeft(ag, 4, "0") + StrUtils.concatLeft(cc, 7, "0"));
		json.put("nossoNumero", getStringObg2(dados, "NOSSO_NUMERO", "Identificação do título para o banco, pode ser informado pelo cliente ou gerado pelo banco, número único de acordo com a carteira e negociação utilizadas. Formato: (Nosso Número sem o dígito)"));
		json.put("sequencia", "0");
		// Read only from the per-call data under this lowercase key, never from the configuration
		// map.
		json.put("codigoBaixa", getStringObg2(dados, "codigoBaixa", "Código da baixa - Veja a seção Tabela 1 - Baixa  (MANUAL DO BRADESCO)."));

		String payload = JsonUtils.toJson(json);
		Map<String, Object> ret = apiProxy.sendRequest("POST", "/boleto/cobranca-baixa/v1/baixar", null, payload);
		if ((boolean) ret.get("SUCESSO")) {
			ret.put("CARTEIRA", ret.get("idProduto"));
			ret.put("NOSSO_NUMERO", ret.get("nossoNumero"));
			ret.put("BOLETO_SITUACAO", ret.get("status"));
		}
		return ret;
	}

	/**
	 * Left-fills the document with '0' to 15 positions and cuts it 9/4/2 into base, branch and
	 * check digits. For example, "12345678000195" becomes "012345678000195", giving "012345678",
	 * "0001" and "95".
	 */
	private void addBeneficiario(Map<String, Object> dados, Map<String, Object> json, String nomeCpfCnpj, String nomeFilial, String nomeControle) throws L2Exception {
		String s = StrUtils.concatLeft(getParamStringObg(dados, "BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'."), 15, "0");
		json.put(nomeCpfCnpj, s.substring(0, 9));
		json.put(nomeFilial, s.substring(9, 13));
		json.put(nomeControle, s.substring(13, 15));
	}

	/**
	 * A non-empty configured value becomes the default, and a per-call value with the same key
	 * replaces it. Without a configured value, the per-call value is required and its absence
	 * raises mensagemErro.
	 */
	private String getParamStringObg(Map<String, Object> dados, String nomeParam, String mensagemErro) throws L2Exception {
		String r = getString(parametros, nomeParam, null);
		if (StrUtils.isNullOrEmpty(r)) {
			return getStringObg2(dados, nomeParam, mensagemErro);
		}
		return getString(dados, nomeParam, r);
	}

	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		addBeneficiario(dados, json, "cpfCnpjUsuario", "filialCnpjUsuario", "controleCpfCnpjUsuario");
		json.put("idProduto", getParamStringObg(dados, "CARTEIRA", "Código da carteira/modalidade de cobrança. Ex.: 09 (Cobrança escritural), 05 (Cobrança de Seguros)"));
		String ag = getParamStringObg(dados, "AGENCIA_NUMERO", "Agência: 4 posições (Sem dígito)");
		String cc = getParamStringObg(dados, "CONTA_CORRENTE_NUMERO", "Conta: 7 posições (Sem dígito)");
		json.put("contaProduto", StrUtils.concatLeft(ag, 4, "0") + StrUtils.concatLeft(cc, 7, "0"));
		json.put("nomePersonalizado", "bradesco");
		String uri = null;
		// The mere presence of the key picks the list-by-payment-date endpoint, with the same day
		// as start and end in ddMMyyyy. Otherwise a single title is looked up by NOSSO_NUMERO.
		if (dados.containsKey("DATA_PAGAMENTO")) {
			String dt = DateUtils.format(DateUtils.getDate(dados.get("DATA_PAGAMENTO")), "ddMMyyyy");
			json.put("dataPagamentoDe", dt);
			json.put("dataPagamentoAte", dt);
			uri = "/boleto-hibrido/cobranca-lista/v1/listar";
		} else {
			json.put("nossoNumero", getStringObg2(dados, "NOSSO_NUMERO", "Identificação do título para o banco, pode ser informado pelo cliente ou gerado pelo banco, número único de acordo com a carteira e negociação utilizadas. Formato: (Nosso Número sem o dígito)"));
			uri = "/boleto-hibrido/cobranca-consulta-titulo/v1/consultar";
		}
		json.put("seqTitulo", 0);
		json.put("status", 0);

		String payload = JsonUtils.toJson(json);
		Map<String, Object> ret = apiProxy.sendRequest("POST", uri, null, payload);
		if ((boolean) ret.get("SUCESSO")) {
			ret.put("CARTEIRA", ret.get("idProduto"));
			ret.put("NOSSO_NUMERO", ret.get("nossoNumero"));
			ret.put("CODIGO_BARRAS", ret.get("codBarras"));
			ret.put("BOLETO_SITUACAO", ret.get("codStatus"));
			// The returned base64 image is wrapped as a PNG data URI so it can be used directly as
			// an image source.
			ret.put("PIX_QRCODE", "data:image/png;base64," + ret.get("base64"));
		}
		return ret;
	}

	@Override
	public Map<String, Object> getInfos() {
		// Uses the proxy's certificate, so init must have run.
		return getInfos(apiProxy.getCert());
	}

	@Override
	protected String getTipoEspecie(String especieCodigo) {
		// Strips one leading zero from multi-character codes: "02" becomes "2", while "0" and "10"
		// stay as they are.
		String s = super.getTipoEspecie(especieCodigo);
		if (s != null && s.length() > 1 && s.charAt(0) == '0') {
			s = s.substring(1);
		}
		return s;
	}

}
