/*
 * Registers hybrid boletos, which pair a bank slip with an instant-payment QR code, through the
 * bank's REST API. isCompatible picks this class when the parameters carry a true HIBRIDO flag.
 * init must run first: it performs the authorization check and builds the ApiProxy that every
 * request and getInfos use. incluirBoleto(Map) maps the caller's generic fields onto the API's
 * request fields, serializes them to JSON and posts them through registrarTitulo, which copies
 * response fields to standard keys before a PDF is generated. Changing, writing off and querying
 * boletos are rejected with an L2Exception.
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

public class WsBradescoHibrido extends WsBase implements BancoWS
{
	/**
	 * Static, so it is shared by all instances: once a production check passes, later production
	 * inits skip checkAuth until the class is reloaded.
	 */
	private static boolean __hasAuth = false;
	
	/**
	 * Both fields are set only by init, so incluirBoleto and getInfos depend on init having run
	 * first.
	 */
	private boolean producao;
	private ApiProxy apiProxy;
	
	/**
	 * Builds a new DecimalFormat on each call with US symbols, so the separator is always a dot
	 * whatever the default locale; formataPercentual then removes it, e.g. 2.5 gives "002.50000",
	 * then "00250000".
	 */
	private static final DecimalFormat PERCENTUAL()
	{
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		df.applyPattern("000.00000");
		df.setDecimalFormatSymbols(dfs);
		return df;
	}
	
	public WsBradescoHibrido() 
	{
		super("237","Bradesco");
	}
	
	/**
	 * Verifica se pode realizar a emissão do boleto através deste web-service.
	 * 
	 * @param parametros
	 */
	public static boolean isCompatible(Object parametros)
	{
		// Null or any non-Map argument gives false; for a Map, a missing HIBRIDO entry also counts
		// as false.
		if (parametros != null && parametros instanceof Map)
		{
			return getBoolean((Map)parametros, "HIBRIDO", false);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void init(boolean producao, Map<String, Object> parametros, FlowExecutor flowExecutor) throws L2Exception
	{
		// Outside production, hasAuth is called and its result is not used here; in production,
		// checkAuth runs against the build date at most once per class load.
		if (!producao)
		{
			Authorization.hasAuth("BOLETO-ONLINE", "BRADESCO", "2026-08-13");
		}
		else
		{
			if (!__hasAuth)
			{
				if (producao)
				{
					Authorization.checkAuth("BOLETO-ONLINE", "BRADESCO", VersionInfo.BUILD_DATE, "A versão de demonstração não pode ser utilizada no ambiente de produção. v3.7.44 (2026-08-13)");
					// The flag is set only after checkAuth returns normally, so a check that
					// throws leaves it false and the next production init runs the check again.
					__hasAuth = true;
				}
			}
		}
		
		this.producao = producao;
		// A new proxy is built on each init from the full parametros map, so connection and
		// certificate settings come from the caller's parameters.
		this.apiProxy = new ApiProxy(producao, parametros);
	}
	
	/**
	 * Emissão direta (manual) de boletos.
	 * 
	 * @param json
	 * @return Map
	 */
	@Override
	public Map<String, Object> incluirBoleto(String json) throws L2Exception 
	{
		// Any exception from the request or from reading its response is caught here and returned
		// as a map with SUCESSO false and the message, so request failures never reach the caller
		// as exceptions.
		try
		{
			return this.registrarTitulo(this.producao ? "/v1/boleto-hibrido/registrar-boleto" : "/v1/boleto-hibrido/registrar-boleto", json);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			Map<String, Object> resposta = newResponseMap();
			resposta.put("SUCESSO", false);
			resposta.put("ERRO_MENSAGEM", e.getMessage());
			return resposta;
		}
	}
	
	@Override
	public Map<String, Object> incluirBoleto(Map<String, Object> param) throws L2Exception 
	{
		// Missing mandatory fields make converterDados throw an L2Exception before any request is
		// sent; unlike request failures, these are not caught. The PDF is built from the response
		// together with the original parameters.
		Map<String, Object> map = this.converterDados(param);
		String json = JsonUtils.toJson(map);
		Map<String, Object> resposta = this.incluirBoleto(json);
		gerarPDF(resposta, param, "237", "bradesco_h_");
		return resposta;
	}
	
	/**
	 * Converte o Map de dados para o formato esperado pela API.
	 * 
	 * @param dados
	 * @return Map dados convertidos
	 */
	private Map<String, Object> converterDados(Map<String, Object> dados) throws L2Exception
	{
		// LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
		// put below.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		map.put("registrarTitulo", "1");
		map.put("codUsuario", "APISERVIC");
		
		// The beneficiary document is reduced to digits, left-padded to 14 and split 8/4/2, e.g.
		// 12345678901 gives "00012345678901", then "00012345", "6789" and "01".
		String cpfcnpj = StrUtils.concatLeft(StrUtils.somenteNumeros(getStringObg(dados, "BENEFICIARIO_DOCUMENTO", "Informe o 'BENEFICIARIO_DOCUMENTO'.")), 14, "0");
		map.put("nroCpfCnpjBenef", cpfcnpj.substring(0, 8));
		map.put("filCpfCnpjBenef", cpfcnpj.substring(8, 12));
		map.put("digCpfCnpjBenef", cpfcnpj.substring(12, 14));
		
		map.put("tipoAcesso", "2");
		
		// The same CONTA_CORRENTE_NUMERO value goes into three fields: here and in nseqContrNegoc
		// and eNseqContrNegoc.
		map.put("cpssoaJuridContr", getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informa a 'CONTA_CORRENTE_NUMERO'."));
		
		map.put("ctpoContrNegoc", "000");
		
		map.put("nseqContrNegoc", getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informa a 'CONTA_CORRENTE_NUMERO'."));
		
		map.put("cidtfdProdCobr", getStringObg(dados, "CARTEIRA", "Informa a 'CARTEIRA' (EX: '09')."));
		
		// The agency is not padded; the convênio is left-padded to 7, e.g. agency "1234" with
		// convênio "98765" gives "1234" + "0000000" + "0098765".
		map.put("cnegocCobr", getAgencia(dados)+"0000000"+StrUtils.concatLeft(getStringObg(dados, "CONVENIO_NUMERO", "Informe o 'CONVENIO_NUMERO'."), 7, "0"));
		
		map.put("codigoBanco", "237");
        map.put("filler", "");
		
		map.put("eNseqContrNegoc", getStringObg(dados, "CONTA_CORRENTE_NUMERO", "Informe o 'CONTA_CORRENTE_NUMERO' com o número da conta corrente."));
		
		map.put("tipoRegistro", "001");
		
		map.put("cprodtServcOper", "00000000");
		
		// The nosso número is sent only when it is given and not empty; otherwise the key is left
		// out.
		String nossoNumero = getString(dados, "NOSSO_NUMERO", null);
        if (nossoNumero != null && nossoNumero.length() > 0)
        {
        	map.put("ctitloCobrCdent", nossoNumero);
        }
        
        // A missing due date stops the conversion here, before any date formatting.
        Date dataVencimento = getDate(dados, "DATA_VENCIMENTO", null);
        if (dataVencimento == null)
        {
        	throw new L2Exception("Informe a 'DATA_VENCIMENTO'.");
        }
		
		map.put("ctitloCliCdent", getString(dados, "DOCUMENTO_NUMERO", null));
		// The issue date defaults to the current date. Both dates use a fresh dd.MM.yyyy
		// formatter.
		map.put("demisTitloCobr", SDF().format(getDate(dados, "DATA_EMISSAO", new Date())));
		map.put("dvctoTitloCobr", SDF().format(dataVencimento));
		map.put("cidtfdTpoVcto", "0");
		map.put("cindcdEconmMoeda", "6");
		
		// This call only enforces that VALOR_BOLETO is present and its result is discarded; any
		// commas in the money string are removed before sending.
		getStringObg(dados, "VALOR_BOLETO", "Informe o 'VALOR_BOLETO'.");
		map.put("vnmnalTitloCobr", getMoeda(dados, "VALOR_BOLETO", null).replace(",", ""));
		map.put("qmoedaNegocTitlo", "0");
		map.put("cespceTitloCobr", getTipoEspecie(getString(dados, "DOCUMENTO_ESPECIE", "DM")));
		
		map.put("cindcdAceitSacdo", "N");
		map.put("ctpoProteTitlo", "00");
		map.put("ctpoProteDecurs", "00");
		map.put("cctrlPartcTitlo", "00");
		map.put("cformaEmisPplta", "02");
		map.put("cindcdPgtoParcial", "N");
		map.put("qtdePgtoParcial", "000");
        map.put("filler1", "");
		
		// The monthly interest percentage is sent only when it is above zero.
		Double jurosMora = getDouble(dados, "JUROS_PERCENTUAL_MENSAL", null);
        if (jurosMora != null)
        {
            if (jurosMora.doubleValue() > 0)
            {
                map.put("ptxJuroVcto", formataPercentual(jurosMora));
            }
        }
        
        // A positive daily interest value is sent in cents, with interest starting on day 01.
        Double jurosValor = getDouble(dados, "JUROS_VALOR_DIARIO", null);
        if (jurosValor != null)
        {
            if (jurosValor.doubleValue() > 0)
            {
            	map.put("vdiaJuroMora", formatMoney(jurosValor));
            	map.put("qdiaInicJuro", "01");
            }
        }
        
        // A positive percentage sends pmultaAplicVcto; a null, zero or negative percentage sends
        // the fixed fine from MULTA_ATRASO_VALOR in cents instead, which defaults to 0 and so
        // gives "0".
        Double multaPer = getDouble(dados, "MULTA_ATRASO_PERCENTUAL", null);
        Double multaVal = getDouble(dados, "MULTA_ATRASO_VALOR", new Double(0));
        
        if (multaPer != null)
        {
            if (multaPer.doubleValue() > 0)
            {
            	map.put("pmultaAplicVcto", formataPercentual(multaPer));
            }
            else
            {
            	map.put("vmultaAtrsoPgto", formatMoney(multaVal));
            }
        }
        else
        {
        	map.put("vmultaAtrsoPgto", formatMoney(multaVal));
        }
        
        // The fine start day is sent even when no fine applies.
        map.put("qdiaInicMulta", "01");
        
        map.put("vdescBonifPgto01", "0");
        map.put("vdescBonifPgto02", "0");
        map.put("vdescBonifPgto03", "0");
        
        map.put("vdescBonifPgto", "0000");
		
		map.put("vabtmtTitloCobr", "00000000000000000");
		map.put("viofPgtoTitlo", "0");
        map.put("filler2", "");
		
		///////////////////////////////////////////////////////////////////////
		// Dados do sacado.
		///////////////////////////////////////////////////////////////////////
        addOpt(map, "isacdoTitloCobr", dados, "PAGADOR_NOME", 70);
        
        addOpt(map, "elogdrSacdoTitlo", dados, "PAGADOR_LOGRADOURO", 40);
        addOpt(map, "enroLogdrSacdo", dados, "PAGADOR_NUMERO", 10);
        addOpt(map, "ecomplLogdrSacdo", dados, "PAGADOR_COMPLEMENTO", 15);
        
        // The postal code is split 5/3 only when it has exactly 8 digits, e.g. 01310100 gives
        // "01310" and "100"; any other length leaves out both fields.
        String cep = StrUtils.somenteNumeros(getString(dados, "PAGADOR_CEP", null));
        if (cep != null && cep.length() == 8)
        {
        	map.put("ccepSacdoTitlo", cep.substring(0, 5));
        	map.put("ccomplCepSacdo", cep.substring(5));
        }
        
        addOpt(map, "ebairoLogdrSacdo", dados, "PAGADOR_BAIRRO", 40);
        
        // Municipality and state are put without a check, so they may be null, unlike the addOpt
        // fields.
        map.put("imunSacdoTitlo", getString(dados, "PAGADOR_MUNICIPIO", null));
        
        map.put("csglUfSacdo", getString(dados, "PAGADOR_UF", null));
        
        // A missing document becomes "", which has length 0, so it gets indicator 1 and is padded
        // to 14 zeros. Up to 11 digits gives indicator 1; more than 11 gives indicator 2.
        String cpfcnpjSacado = StrUtils.somenteNumeros(getString(dados, "PAGADOR_DOCUMENTO", ""));
        if (cpfcnpjSacado.length() <= 11)
        {
        	map.put("indCpfCnpjSacdo", "1");
        }
        else
        {
        	map.put("indCpfCnpjSacdo", "2");
        }
        
        map.put("nroCpfCnpjSacdo", StrUtils.concatLeft(cpfcnpjSacado, 14, "0"));
        
        addOpt(map, "renderEletrSacdo", dados, "PAGADOR_EMAIL", 70);
		
		///////////////////////////////////////////////////////////////////////
		// Dados de débito.
		///////////////////////////////////////////////////////////////////////
		map.put("bancoDeb", "000");
		map.put("agenciaDeb", "00000");
		map.put("agenciaDebDv", "0");
		map.put("contaDeb", "0000000000000");
		
		///////////////////////////////////////////////////////////////////////
		// Dados do centro de protesto.
		///////////////////////////////////////////////////////////////////////
		map.put("bancoCentProt", "000");
		map.put("agenciaDvCentPr", "00000");
		
		map.put("ccepSacdrTitlo", "00000");
		map.put("filler3", "");
		
		map.put("fase", "1");
		
		map.put("cindcdCobrMisto", "S");
		
		// These instant-payment keys are sent empty; registrarTitulo reads iconcPgtoSpi and
		// wqrcdPdraoMercd back from the response.
		map.put("ialiasAdsaoCta", "");
		
		map.put("iconcPgtoSpi", "");
        
        map.put("caliasAdsaoCta", "");
        
        map.put("ilinkGeracQrcd", "");
        
        map.put("wqrcdPdraoMercd", "");
		
		// Without PAGAMENTO_DATA_LIMITE the value stays 0; a limit 15 days after the due date
		// gives 15, and a limit before the due date is rejected.
		int diasAposVencimento = 0;
		Date dtLimitePagamento = DateUtils.getDate(dados.get("PAGAMENTO_DATA_LIMITE"));
		if (dtLimitePagamento != null && dataVencimento != null)
		{
			diasAposVencimento = DateUtils.getDifferenceDays(dataVencimento, dtLimitePagamento);
			if (diasAposVencimento < 0)
			{
				throw new L2Exception("A data limite para pagamento não pode ser anterior à data de vencimento.");
			}
		}
        map.put("validadeAposVencimento", String.valueOf(diasAposVencimento));
        
        map.put("filler4", "");
		
		return map;
	}
	
	/**
	 * Converts to whole cents using half-up rounding, e.g. 10.5 gives "1050" and 0.125 gives 12.5,
	 * which rounds to "13".
	 */
	private String formatMoney(Double valor)
    {
        if (valor == null)
            return null;

        return String.valueOf(Math.round((valor.doubleValue() * 100D)));
    }
	
	/**
	 * AGENCIA takes precedence when it is not empty; otherwise AGENCIA_NUMERO becomes mandatory.
	 */
	private String getAgencia(Map<String, Object> dados) throws L2Exception
	{
		String agencia = getString(dados, "AGENCIA", null);

		if (!StrUtils.isNullOrEmpty(agencia))
		{
			return agencia;
		}
		else
		{
			return getStringObg(dados, "AGENCIA_NUMERO", "Informe a 'AGENCIA_NUMERO'.");
		}
	}
	
	/**
	 * The first map is the destination and origem is the source; a value longer than tamanhoMaximo
	 * is cut to its first tamanhoMaximo characters.
	 */
	private void addOpt(Map<String, Object> dados, String destKey, Map<String, Object> origem, String origemKey, int tamanhoMaximo)
	{
		String valor = getString(origem, origemKey, null);
		if (!StrUtils.isNullOrEmpty(valor))
		{
			if (valor.length() > tamanhoMaximo)
			{
				valor = valor.substring(0, tamanhoMaximo);
			}
			dados.put(destKey, valor);
		}
	}
	
	/**
	 * Retorna 'SimpleDateFormat' engessado para o padrão "dd.MM.yyyy".
	 * 
	 * @return SDF "dd.MM.yyyy"
	 */
	private static final SimpleDateFormat SDF()
	{
		// A new instance is returned on each call because SimpleDateFormat keeps mutable state and
		// cannot be shared safely between threads.
		return new SimpleDateFormat("dd.MM.yyyy");
	}
	
	private Map<String, Object> registrarTitulo(String caminho, String json) throws Exception
	{
		// On success, the API-specific keys are copied to the standard keys that gerarPDF and
		// generic callers read, while the raw keys stay in the map. The barcode is derived from
		// the digitable line.
		Map<String, Object> mapRetorno = apiProxy.sendRequest("POST", caminho, null, json);
		
		if ((Boolean)mapRetorno.get("SUCESSO"))
		{
			// Permitir padronizar retorno automaticamente.
			mapRetorno.put("NOSSO_NUMERO", mapRetorno.get("ctitloCobrCdent"));
			mapRetorno.put("LINHA_DIGITAVEL", mapRetorno.get("linhaDig10"));
			mapRetorno.put("CODIGO_BARRAS", BancoCore.converterLinhaDigitavelParaCodigoBarras(String.valueOf(mapRetorno.get("linhaDig10"))));
			
			mapRetorno.put("PIX_TXID", mapRetorno.get("iconcPgtoSpi"));
			mapRetorno.put("PIX_QRCODE", mapRetorno.get("wqrcdPdraoMercd"));
		}
		
		return mapRetorno;
	}
	
	/**
	 * alterarBoleto, baixarBoleto and consultarBoleto always throw, so callers must handle an
	 * L2Exception for these operations.
	 */
	@Override
	public Map<String, Object> alterarBoleto(Map<String, Object> dados) throws L2Exception
	{
		throw new L2Exception("Não suportado: alterarBoleto (BRADESCO).");
	}
	
	@Override
	public Map<String, Object> baixarBoleto(Map<String, Object> dados) throws L2Exception 
	{
		throw new L2Exception("Não suportado: baixarBoleto (BRADESCO).");
	}
	
	@Override
	public Map<String, Object> consultarBoleto(Map<String, Object> dados) throws L2Exception
	{
		throw new L2Exception("Não suportado: consultarBoleto (BRADESCO).");
	}

	/**
	 * Null or zero returns "0" instead of the eight-digit form.
	 */
	private static String formataPercentual(Double value)
    {
        if(value == null || value.doubleValue() == 0.0D)
            return "0";
        else
            return PERCENTUAL().format(value).replace(".", "");
    }
	
	@Override
	public Map<String, Object> getInfos()
	{
		// Uses the certificate of the proxy built in init.
		return this.getInfos(this.apiProxy.getCert());
	}
	
}
