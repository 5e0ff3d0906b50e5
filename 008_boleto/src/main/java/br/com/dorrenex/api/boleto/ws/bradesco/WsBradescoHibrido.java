/*
 * Turns a flat map of boleto fields into the JSON body of the bank's hybrid (boleto plus PIX)
 * registration API, posts it through an ApiProxy and maps the reply back to common result keys.
 * init must run first: it performs the license check and creates the proxy that getInfos and every
 * registration use. The map overload of incluirBoleto calls converterDados, then the JSON
 * overload, which posts through registrarTitulo, and finally hands the response and input data to
 * gerarPDF. Alteration, write-off and query operations are not supported and always throw.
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

public class WsBradescoHibrido extends WsBase implements BancoWS {

	/**
	 * Static, so it is shared by every instance: after one production init passes checkAuth, later
	 * production inits in the same JVM skip the check.
	 */
	private static boolean 		__hasAuth = false;	
	private boolean 			producao = false;
	/**
	 * Set only by init; getInfos and registrarTitulo dereference it, so calling them before init
	 * fails.
	 */
	private ApiProxy 			apiProxy = null;
 
	/**
	 * Builds a new US-locale formatter on each call with three integer and five decimal digits, so
	 * 2.5 becomes "002.50000".
	 */
	private static final DecimalFormat PERCENTUAL(){ DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US); DecimalFormat df = (DecimalFormat)(NumberFormat.getInstance()); df.applyPattern("000.00000"); df.setDecimalFormatSymbols(dfs); return df; };
	
	public WsBradescoHibrido(){
		// Passes the bank code and name to the base class; incluirBoleto also hands code "237" to
		// gerarPDF.
		super("237","Bradesco");
	}
	
	/**
	 * True only for a Map whose HIBRIDO entry reads as true; null, non-map input or a missing flag
	 * give false.
	 */
	public static boolean isCompatible(Object o) {
		
		if( (o == null) || (!(o instanceof Map<?, ?>)) ){
			return false;
		}
		
		Map<?, ?> config = (Map<?, ?>)o;
		return getBoolean((Map<?, ?>)config,"HIBRIDO",false);
	
	}

	/************************************************************************************
	 * 
	 * WS BASICO
	 * 
	 ************************************************************************************/
	
	public void init(boolean producao,Map<String, Object> config,FlowExecutor flow) throws L2Exception{
		
		// Autenticação
		if (producao == false)
        {
			// Outside production only hasAuth is consulted; in production checkAuth runs with the
			// build date, and the flag is set only if that call returns without throwing.
			Authorization.hasAuth("BOLETO-ONLINE", "BRADESCO", "2025-07-11");
        }else if (__hasAuth == false && producao) 
        {
        	Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.6.15 (2025-07-11)");
        	__hasAuth = true;
        }
		
		this.producao = producao;
		// A new proxy replaces any earlier one, so calling init again switches this instance to
		// the new environment and configuration.
		this.apiProxy = new ApiProxy(producao,config);
	
	}
	
	@Override
	public Map<String, Object> getInfos() {
		return getInfos(this.apiProxy.getCert());
	}
	
	public Map<String, Object> incluirBoleto(String json_in) throws L2Exception{
		
		String uri = this.producao ? "/v1/boleto-hibrido/registrar-boleto" /*Producao*/ : "/v1/boleto-hibrido/registrar-boleto" /*Homologacao*/;

		// Any failure in the request or reply handling comes back as a map with SUCESSO false and
		// the exception message instead of being thrown.
		try{
			return registrarTitulo(uri,json_in);
		}catch(Exception ex){
			ex.printStackTrace();
			Map<String, Object> response = newResponseMap();
			response.put("SUCESSO"			,false);
			response.put("ERRO_MENSAGEM"	,ex.getMessage());
			return response;
		}
		
	}
	
	/**
	 * Missing-field L2Exceptions from converterDados are thrown before the request is sent, while
	 * request failures come back inside the response; gerarPDF receives the response in either
	 * case.
	 */
	public Map<String, Object> incluirBoleto(Map<String, Object> data) throws L2Exception {
		
		// Incluir
		Map<String, Object> response = incluirBoleto(JsonUtils.toJson(converterDados(data)));
		
		// Gerar PDF
		gerarPDF(response,data,"237","bradesco_h_");
		
		// Receber Response
		return response;
		
	}
	
	/**
	 * Fills a LinkedHashMap so the JSON keeps insertion order; required fields throw L2Exception
	 * with the quoted message, and optional ones are left out or sent as null.
	 */
	private Map<String, Object> converterDados(Map<String, Object> data) throws L2Exception {
		
		Map<String,Object> result = new LinkedHashMap<String, Object>();
		
        result.put("registrarTitulo",		"1");
        result.put("codUsuario",			"APISERVIC");
        
        // Decompor o documento do Benficiario
        // -----------------------------------------------------------------------------------------------------
 		String doc = StrUtils.concatLeft(StrUtils.somenteNumeros(getStringObg(data,"BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'.")),14,"0");
       
        result.put("nroCpfCnpjBenef",		doc.substring(0,8));
        result.put("filCpfCnpjBenef",		doc.substring(8,12));
        result.put("digCpfCnpjBenef",		doc.substring(12,14));
        
        result.put("tipoAcesso",			"2");
        // The same CONTA_CORRENTE_NUMERO fills cpssoaJuridContr, nseqContrNegoc and
        // eNseqContrNegoc.
        result.put("cpssoaJuridContr",		getStringObg(data,"CONTA_CORRENTE_NUMERO","Informa a 'CONTA_CORRENTE_NUMERO'."));
        result.put("ctpoContrNegoc",		"000");
        result.put("nseqContrNegoc",		getStringObg(data,"CONTA_CORRENTE_NUMERO","Informa a 'CONTA_CORRENTE_NUMERO'."));
        result.put("cidtfdProdCobr",		getStringObg(data,"CARTEIRA","Informa a 'CARTEIRA' (EX: '09')."));
        // Agency, seven zeros, then the agreement number padded to 7: agency "1234" and agreement
        // "56789" give "123400000000056789".
        result.put("cnegocCobr",			getAgencia(data) + "0000000" + StrUtils.concatLeft(getStringObg(data,"CONVENIO_NUMERO","Informe o 'CONVENIO_NUMERO'."),7,"0"));
        result.put("codigoBanco",			"237");
        
     	result.put("filler",				"");
     	
     	result.put("eNseqContrNegoc",		getStringObg(data,"CONTA_CORRENTE_NUMERO","Informe o 'CONTA_CORRENTE_NUMERO' com o número da conta corrente."));
     	result.put("tipoRegistro",			"001");
     	result.put("cprodtServcOper",		"00000000");
     	
     	// The bank is given a nosso número only when one is supplied and non-empty.
     	String nosso_numero = getString(data,"NOSSO_NUMERO",null);
     	if( (nosso_numero != null) && (nosso_numero.length() > 0) ){
     		result.put("ctitloCobrCdent",	nosso_numero);
     	}
     	
     	Date dvcto = getDate(data,"DATA_VENCIMENTO",null);
     	if( dvcto == null ){
     		throw new L2Exception("Informe a 'DATA_VENCIMENTO'.");
     	}
     	
     	result.put("ctitloCliCdent",		getString(data,"DOCUMENTO_NUMERO"		,null));
     	// Emission date defaults to the current date; both dates are sent as dd.MM.yyyy, e.g.
     	// "05.03.2024".
     	result.put("demisTitloCobr",		SDF().format(getDate(data,"DATA_EMISSAO",new Date())));
     	result.put("dvctoTitloCobr",		SDF().format(dvcto));
     	result.put("cidtfdTpoVcto",			"0");
     	result.put("cindcdEconmMoeda",		"6");
     	// Called only to make VALOR_BOLETO required; the value itself is taken from getMoeda with
     	// any comma removed.
     	getStringObg(data,"VALOR_BOLETO","Informe o 'VALOR_BOLETO'.");
     	result.put("vnmnalTitloCobr",		getMoeda(data,"VALOR_BOLETO",null).replace(",",""));
     	result.put("qmoedaNegocTitlo",		"0");
     	result.put("cespceTitloCobr",		getTipoEspecie(getString(data,"DOCUMENTO_ESPECIE","DM")));
     	result.put("cindcdAceitSacdo",		"N");
     	result.put("ctpoProteTitlo",		"00");
     	result.put("ctpoProteDecurs",		"00");
     	result.put("cctrlPartcTitlo",		"00");
     	
     	result.put("cformaEmisPplta",		"02");
     	result.put("cindcdPgtoParcial",		"N");
     	result.put("qtdePgtoParcial",		"000");
     	result.put("filler1",				"");
     	
     	// Juros
     	Double juros_per = getDouble(data,"JUROS_PERCENTUAL_MENSAL",null);
     	// Percentage and daily amount are independent, so both fields may be sent; a daily amount
     	// also sets interest to start on day 01.
     	if( juros_per != null && juros_per > 0 ) {
     		result.put("ptxJuroVcto",		formataPercentual(juros_per));
 		} 
     	// The daily amount goes to vdiaJuroMora, next to any monthly percentage in ptxJuroVcto.
     	Double vl_juros_dia = getDouble(data,"JUROS_VALOR_DIARIO",null);
     	if( vl_juros_dia != null && vl_juros_dia > 0 ) {
     		result.put("vdiaJuroMora",		formatMoney(vl_juros_dia));
     		result.put("qdiaInicJuro",		"01");
 		} 
     	
     	// Multa por Atraso
     	Double mul_atrs_per = getDouble(data,"MULTA_ATRASO_PERCENTUAL",null);
     	Double mul_atrs_vl = getDouble(data,"MULTA_ATRASO_VALOR",new Double(0));
     	// A positive percentage takes precedence; otherwise the fixed amount is sent in cents, and
     	// with no amount that is "0".
     	if( mul_atrs_per != null && mul_atrs_per > 0 ) {
     		result.put("pmultaAplicVcto",	formataPercentual(mul_atrs_per));
		} else {
			result.put("vmultaAtrsoPgto",	formatMoney(mul_atrs_vl));
		}
     	
     	// Desconto
     	result.put("qdiaInicMulta",			"01");
     	result.put("vdescBonifPgto01",		"0");
     	result.put("vdescBonifPgto02",		"0");
     	result.put("vdescBonifPgto03",		"0");
     		
     	result.put("vdescBonifPgto",		"0000");
     	result.put("vabtmtTitloCobr",		"00000000000000000");
     	result.put("viofPgtoTitlo",			"0");
     	result.put("filler2",				"");
     	
     	// Pagador
     	addOpt( result, "isacdoTitloCobr",	data, "PAGADOR_NOME", 70);
     	
     	addOpt( result, "elogdrSacdoTitlo",	data, "PAGADOR_LOGRADOURO", 40);
     	addOpt( result, "enroLogdrSacdo",	data, "PAGADOR_NUMERO", 10);
     	addOpt( result, "ecomplLogdrSacdo",	data, "PAGADOR_COMPLEMENTO", 15);
     	
     	// Only an 8-digit CEP is sent, split 5/3: "01310-100" gives "01310" and "100"; any other
     	// length omits both fields.
     	String cep = StrUtils.somenteNumeros(getString(data,"PAGADOR_CEP",null));
     	if( cep != null && cep.length() == 8 ){
     		result.put("ccepSacdoTitlo",	cep.substring(0,5));
     		result.put("ccomplCepSacdo",	cep.substring(5));
     	}
     	
     	addOpt( result, "ebairoLogdrSacdo",	data, "PAGADOR_BAIRRO", 40);
     	result.put("imunSacdoTitlo",		getString(data,"PAGADOR_MUNICIPIO",null));
     	result.put("csglUfSacdo",			getString(data,"PAGADOR_UF",null));
     	
 		// Up to 11 digits is flagged "1", longer is "2"; an absent document gives "1" with the
 		// number padded to 14 zeros.
 		String nroCpfCnpjSacdo = StrUtils.somenteNumeros( getString(data,"PAGADOR_DOCUMENTO","") );
 		if( nroCpfCnpjSacdo.length() <= 11 ) {
 			result.put("indCpfCnpjSacdo",	"1");
 		}else {
 			result.put("indCpfCnpjSacdo",	"2");
 		}
 		result.put("nroCpfCnpjSacdo",		StrUtils.concatLeft(nroCpfCnpjSacdo,14,"0"));
 		
 		addOpt( result, "renderEletrSacdo",	data, "PAGADOR_EMAIL", 70);
 		
    	// -------------------------------------------------------------
    	// CAMPOS COM VALORES FIXOS
    	// -------------------------------------------------------------
    	result.put("bancoDeb"		,"000");
    	result.put("agenciaDeb"		,"00000");
    	result.put("agenciaDebDv"	,"0");
    	result.put("contaDeb"		,"0000000000000");
    	
    	result.put("bancoCentProt"	,"000");
    	result.put("agenciaDvCentPr","00000");
    	result.put("ccepSacdrTitlo"	,"00000");
    	
    	result.put("filler3"		,"");
    	
    	result.put("fase"			,"1"); 
    	
    	result.put("cindcdCobrMisto",		"S");
    	result.put("ialiasAdsaoCta",		"");
    	result.put("iconcPgtoSpi",			"");
    	result.put("caliasAdsaoCta",		"");
    	result.put("ilinkGeracQrcd",		"");
    	result.put("wqrcdPdraoMercd",		"");
    	
     	// ------------------------------
     	// Validade para Pgto Apos Vencto
     	// ------------------------------
    	int dias_validade = 0;
    	// Days accepted after the due date: due on the 10th with limit on the 15th sends "5"; no
    	// limit sends "0", and a limit before the due date throws.
    	Date dlimite_pgto = DateUtils.getDate(data.get("PAGAMENTO_DATA_LIMITE"));
 		if( dlimite_pgto != null && dvcto != null ) {
 			dias_validade = DateUtils.getDifferenceDays(dvcto, dlimite_pgto);
 			if( dias_validade < 0 ) {
 				throw new L2Exception("A data limite para pagamento não pode ser anterior à data de vencimento.");
 			}
 		}
 		result.put("validadeAposVencimento", String.valueOf(dias_validade));
 		result.put("filler4"	,"");
        
		return result;
		
	}
	
	/**
	 * Converts to whole cents with rounding: 1.5 gives "150", 12.345 gives "1235".
	 */
	private String formatMoney(Double valor){
		if( valor == null ){
			return null;
		}
		return String.valueOf(Math.round(valor * 100d));
	}
	
	/**
	 * AGENCIA is preferred when non-empty; otherwise AGENCIA_NUMERO is required.
	 */
	private String getAgencia(Map<String, Object> data) throws L2Exception{
		
		String ag = getString(data,"AGENCIA",null);
		if( !StrUtils.isNullOrEmpty(ag) ){
			return ag;
		}
		
		return getStringObg(data,"AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
		
	}
	
	/**
	 * Copies an optional field, omitting null or empty values and cutting longer ones to max
	 * characters, so an 80-character name keeps its first 70.
	 */
	private void addOpt(Map<String, Object> result,String cd,Map<String, Object> data,String dc,int max){
		
		String value = getString(data,dc,null);
		if( !StrUtils.isNullOrEmpty(value) ){
			if( value.length() > max ){
				value = value.substring(0,max);
			}
			result.put(cd,value);
		}
		
	}
	
	/**
	 * A new instance per call means no SimpleDateFormat object is shared between threads.
	 */
	private static final SimpleDateFormat SDF(){
		return new SimpleDateFormat("dd.MM.yyyy");
	}

	/**
	 * Posts the body through the proxy and, when SUCESSO is true, copies the bank's fields onto
	 * NOSSO_NUMERO, LINHA_DIGITAVEL, PIX_TXID and PIX_QRCODE alongside the raw reply keys.
	 */
	private Map<String, Object> registrarTitulo(String PATH,String RAW_MESSAGE) throws Exception {
    	
    	Map<String, Object> result = this.apiProxy.sendRequest("POST", PATH, null, RAW_MESSAGE);
    	Boolean sucesso = (Boolean)result.get("SUCESSO");
    	
    	if( sucesso == true ) {
    		result.put("NOSSO_NUMERO",result.get("ctitloCobrCdent"));
    		result.put("LINHA_DIGITAVEL",result.get("linhaDig10"));
    		
    		// The barcode is not read from the reply; it is computed from the typed line in
    		// linhaDig10.
    		result.put("CODIGO_BARRAS",BancoCore.converterLinhaDigitavelParaCodigoBarras(String.valueOf(result.get("linhaDig10"))));
    		result.put("PIX_TXID",result.get("iconcPgtoSpi"));
    		result.put("PIX_QRCODE",result.get("wqrcdPdraoMercd"));
    	}
    	
    	return result;
    	
    }
   
    // ***********************************************************
    // NAO SUPORTADOS
    // ***********************************************************
	
    public Map<String, Object> alterarBoleto(Map<String, Object> data) throws L2Exception {
    	// Each of these operations throws unconditionally for this bank.
    	throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
    }

    public Map<String, Object> baixarBoleto(Map<String, Object> data) throws L2Exception {
    	throw new L2Exception("Não suportado: baixarBoleto (BRADESCO).");
    }

    public Map<String, Object> consultarBoleto(Map<String, Object> data) throws L2Exception {
    	throw new L2Exception("Não suportado: consultarBoleto (BRADESCO).");
    }
    
	/**
	 * Formats with PERCENTUAL and drops the decimal point, so 2.5 becomes "00250000"; null or zero
	 * gives "0".
	 */
	private static String formataPercentual(Double val){
		if( val != null && !(val == 0 ) ) {
			return PERCENTUAL().format(val).replace(".","");
		}else {
			return "0";
		}
	}
	
}
