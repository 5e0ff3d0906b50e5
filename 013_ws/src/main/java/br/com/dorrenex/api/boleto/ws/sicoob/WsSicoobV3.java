/*
 * Builds requests for a bank's v3 boleto collection API and sends them through the inherited
 * callSicoob. Each public operation reads upper-case keys from a parameter map, fills a body map
 * or query string, serializes bodies with JsonUtils, and hands a result map to callSicoob. When
 * that call returns true, registration and lookup results are passed to the inherited
 * mapearBoleto. Overrides of the base path, date format, headers, version tag and default scopes
 * make the inherited WsSicoobV2 machinery produce v3 requests. Changes to an existing boleto are
 * split into one PATCH call per changed aspect, which stops at the first call that fails.
 */
package br.com.dorrenex.api.boleto.ws.sicoob;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reuses the contract number, authorization and HTTP helpers of WsSicoobV2 and replaces only the
 * endpoints, payload layouts and request details.
 */
public class WsSicoobV3 extends WsSicoobV2
{
	/**
	 * Registers a new boleto with a single POST to "boletos". The body is a LinkedHashMap, so its
	 * entries keep the order in which they are put below. The same result map receives the
	 * response, and mapearBoleto runs on it only when callSicoob reports success.
	 */
	@Override
	public Map<String, Object> incluirBoleto( Map<String, Object> parametros ) throws L2Exception
	{
		Map<String, Object> resultado = new TreeMap<>();

		Map<String, Object> bodyMap = new LinkedHashMap<>();
		// The contract number is stored as a string but is sent as a number here, so
		// Long.parseLong throws NumberFormatException if it holds anything but digits.
		bodyMap.put( "numeroCliente", Long.parseLong( getNumeroContrato() ) );
		Integer convenioModalidade = getInt( parametros, "MODALIDADE" );
		// A missing MODALIDADE falls back to modality 1, the same default that baixarBoleto and
		// alterarBoleto use.
		if( convenioModalidade == null ) convenioModalidade = 1;
		bodyMap.put( "codigoModalidade", convenioModalidade );
		// The account number and check digit are joined as text before parsing, so "12345" and "6"
		// become the single number 123456.
		bodyMap.put( "numeroContaCorrente", Long.parseLong( getStringObg( parametros, "CONTA_CORRENTE_NUMERO", "Informe a 'CONTA_CORRENTE_NUMERO'." ) +
								getStringObg( parametros, "CONTA_CORRENTE_DV", "Informe a 'CONTA_CORRENTE_DV'." ) ) );

		bodyMap.put( "codigoEspecieDocumento", getEspecie( getStringObg( parametros, "DOCUMENTO_ESPECIE", "Informe a espécie do documento 'DOCUMENTO_ESPECIE'." ) ) );
		// When DATA_PROCESSAMENTO is absent, the emission date is the moment of the call.
		bodyMap.put( "dataEmissao", formatDate( getDate( parametros, "DATA_PROCESSAMENTO", new Date() ) ) );

		String nossoNumero = getString( parametros, "NOSSO_NUMERO", null );
		if( !StrUtils.isNullOrEmpty( nossoNumero ) )
		{
			// nossoNumero is sent only when the caller supplies one and must be numeric to parse;
			// otherwise the key is left out of the body.
			bodyMap.put( "nossoNumero", Long.parseLong( nossoNumero ) );
		}

		bodyMap.put( "seuNumero", getStringObg( parametros, "DOCUMENTO_NUMERO", "Informe a identificação do boleto 'DOCUMENTO_NUMERO'." ) );
		bodyMap.put( "identificacaoEmissaoBoleto", 2 );
		bodyMap.put( "identificacaoDistribuicaoBoleto", 2 );

		bodyMap.put( "valor", getDecimal( parametros, "VALOR_BOLETO", null ) );
		// The due date is checked explicitly because the default penalty and interest date below
		// is computed from it.
		Date dataVencimento = getDate( parametros, "DATA_VENCIMENTO", null );
		if( dataVencimento == null )
			throw new L2Exception( "Informe a data de vencimento 'DATA_VENCIMENTO'." );
		bodyMap.put( "dataVencimento", formatDate( dataVencimento ) );

		Date dataLimitePagar = getDate( parametros, "PAGAMENTO_DATA_LIMITE", null );
		if( dataLimitePagar != null )
			bodyMap.put( "dataLimitePagamento", formatDate( dataLimitePagar ) );

		String descontoValor = getString( parametros, "DESCONTO_VALOR", null );
		if( !StrUtils.isNullOrEmpty( descontoValor ) )
		{
			// With a discount value, type 1 is sent with the value as the raw string and the date
			// from DESCONTO_DATA_LIMITE; an empty or absent value sends type 0 and no discount
			// fields.
			bodyMap.put( "tipoDesconto", 1 );
			bodyMap.put( "dataPrimeiroDesconto", formatDate( getDate( parametros, "DESCONTO_DATA_LIMITE", null ) ) );
			bodyMap.put( "valorPrimeiroDesconto", descontoValor );
		}
		else
		{
			bodyMap.put( "tipoDesconto", 0 );
		}

		//Multa
		Date dataMultaPadrao = new Date( dataVencimento.getTime() + DIA );
		Double multaValor = getDouble( parametros, "MULTA_ATRASO_VALOR", new Double( 0 ) );
		Double multaPerc = getDouble( parametros, "MULTA_ATRASO_PERCENTUAL", new Double( 0 ) );
		// A fixed amount wins over a percentage: with MULTA_ATRASO_VALOR 10.0 and
		// MULTA_ATRASO_PERCENTUAL 2.0, tipoMulta 1 is sent with 10.0. Zero or negative in both
		// sends tipoMulta 0.
		if( multaValor > 0 )
		{
			bodyMap.put( "tipoMulta", 1 );
			bodyMap.put( "dataMulta", formatDate( getDate( parametros, "MULTA_ATRASO_DATA", dataMultaPadrao ) ) );
			bodyMap.put( "valorMulta", multaValor );
		}
		else if( multaPerc > 0 )
		{
			bodyMap.put( "tipoMulta", 2 );
			bodyMap.put( "dataMulta", formatDate( getDate( parametros, "MULTA_ATRASO_DATA", dataMultaPadrao ) ) );
			bodyMap.put( "valorMulta", multaPerc );
		}
		else
		{
			bodyMap.put( "tipoMulta", 0 );
		}

		//Juros
		Double jurosDiario = getDouble( parametros, "JUROS_VALOR_DIARIO", new Double( 0 ) );
		Double jurosMensal = getDouble( parametros, "JUROS_VALOR_MENSAL", new Double( 0 ) );
		// The daily amount wins over the monthly one. Both branches take their start date from
		// JUROS_MENSAL_DATA. When neither value is positive, type 3 is sent with no date or value.
		if( jurosDiario > 0 )
		{
			bodyMap.put( "tipoJurosMora", 1 );
			bodyMap.put( "dataJurosMora", formatDate( getDate( parametros, "JUROS_MENSAL_DATA", dataMultaPadrao ) ) );
			bodyMap.put( "valorJurosMora", jurosDiario );
		}
		else if( jurosMensal > 0 )
		{
			bodyMap.put( "tipoJurosMora", 2 );
			bodyMap.put( "dataJurosMora", formatDate( getDate( parametros, "JUROS_MENSAL_DATA", dataMultaPadrao ) ) );
			bodyMap.put( "valorJurosMora", jurosMensal );
		}
		else
		{
			bodyMap.put( "tipoJurosMora", 3 );
		}

		bodyMap.put( "numeroParcela", 1 );
		// aceite is true only when ACEITE is "S" or absent; any other value, including a lowercase
		// "s", gives false.
		bodyMap.put( "aceite", "S".equals( getString( parametros, "ACEITE", "S" ) ) );


		//Negativação
		Integer negativacaoDiasCorridos = getInt( parametros, "NEGATIVAR_DIAS_UTEIS" ); //Padrão é em relação a dias corridos
		// Only a positive count enables negativação. Null, zero or a negative count falls to code
		// 3 and no day count is sent.
		if( negativacaoDiasCorridos != null && negativacaoDiasCorridos > 0 )
		{
			bodyMap.put( "codigoNegativacao", 2 );//2-Negativar Boleto - Aciona a negativação após determinado número de dias corridos informado no serviço do boleto.
			bodyMap.put( "numeroDiasNegativacao", negativacaoDiasCorridos ); //Número de dias de atraso para negativar informado no serviço caso o campo "Código do Tipo de Negativação" for igual a "1-Negativar Dias Corridos" ou "2-Negativar Boleto
		}
		else
		{
			bodyMap.put( "codigoNegativacao", 3 ); //3-Não Negativar - O boleto será pago no prazo
		}

		Integer protestoDiasCorridos = getInt( parametros, "PROTESTO_DIAS_CORRIDOS" );
		Integer protestoDiasUteis = getInt( parametros, "PROTESTO_DIAS_UTEIS" );
		// Calendar days take precedence over business days when both counts are positive.
		if( protestoDiasCorridos != null && protestoDiasCorridos > 0 )
		{
			bodyMap.put( "codigoProtesto", 1 ); //1-Protestar Dias Corridos - Número de dias para protestar informado no serviço
			bodyMap.put( "numeroDiasProtesto", protestoDiasCorridos ); //Número de dias de atraso para protestar informado no serviço caso o campo "Código do Tipo de Protesto" for igual a "1-Protestar Dias Corridos" ou "2-Protestar Dias Úteis".

		}
		else if( protestoDiasUteis != null && protestoDiasUteis > 0 )
		{
			bodyMap.put( "codigoProtesto", 2 ); //2-Protestar Dias Úteis - Número de dias para protestar informado no serviço
			bodyMap.put( "numeroDiasProtesto", protestoDiasUteis ); //Número de dias de atraso para protestar informado no serviço caso o campo "Código do Tipo de Protesto" for igual a "1-Protestar Dias Corridos" ou "2-Protestar Dias Úteis".
		}
		else
		{
			bodyMap.put( "codigoProtesto", 3 ); //3-Não Protestar- Número de dias para protestar igual a 0 (zero)
		}

		// Only the digits of the payer document are kept, then left-padded with zeros. Up to 11
		// digits pads to 11 and longer pads to 14, so "123.456.789-0" becomes "1234567890" and
		// then "01234567890".
		String pagadorDocumento = StrUtils.somenteNumeros( getString( parametros, "PAGADOR_DOCUMENTO", "" ) );
		if( pagadorDocumento.length() <= 11 )
		{
			pagadorDocumento = StrUtils.concatLeft( pagadorDocumento, 11, "0" );
		}
		else
		{
			pagadorDocumento = StrUtils.concatLeft( pagadorDocumento, 14, "0" );
		}

		Map<String, Object> pagadorMap = new LinkedHashMap<>();
		pagadorMap.put( "numeroCpfCnpj", pagadorDocumento );
		pagadorMap.put( "nome", getString( parametros, "PAGADOR_NOME", "", 80 ) );
		pagadorMap.put( "endereco", getString( parametros, "PAGADOR_LOGRADOURO", "", 60 ) );
		pagadorMap.put( "bairro", getString( parametros, "PAGADOR_BAIRRO", "", 15 ) );
		pagadorMap.put( "cidade", getString( parametros, "PAGADOR_MUNICIPIO", "", 20 ) );
		pagadorMap.put( "cep", StrUtils.somenteNumeros( getString( parametros, "PAGADOR_CEP", "" ) ) );
		pagadorMap.put( "uf", getString( parametros, "PAGADOR_UF", "", 2 ) );
		// The email key is added only for a non-empty address.
		String pagadorEmail = getString( parametros, "PAGADOR_EMAIL", null );
		if( !StrUtils.isNullOrEmpty( pagadorEmail ) )
		{
			pagadorMap.put( "email", pagadorEmail );
		}
		bodyMap.put( "pagador", pagadorMap );

		//Avalista
		String avalistaDocumento = StrUtils.somenteNumeros( getString( parametros, "AVALISTA_DOCUMENTO", null ) );
		if( !StrUtils.isNullOrEmpty( avalistaDocumento ) )
		{
			Map<String, Object> avalistaMap = new TreeMap<>();
			avalistaMap.put( "numeroCpfCnpj", avalistaDocumento );
			avalistaMap.put( "nome", getString( parametros, "AVALISTA_NOME", null ) );
			bodyMap.put( "beneficiarioFinal", avalistaMap );
		}

		String instrucoes = getString( parametros, "INSTRUCOES", null );
		if( !StrUtils.isNullOrEmpty( instrucoes ) )
		{
			// Each line of INSTRUCOES becomes one instruction message, so "a\nb" is sent as ["a",
			// "b"].
			String[] msgsInstrucao = instrucoes.split( "\n" );
			bodyMap.put( "mensagensInstrucao", msgsInstrucao );
		}

		bodyMap.put( "gerarPdf", getBoolean( parametros, "BOLETO_GERAR_PDF", false ) );

		// Presence of the key, not its value, decides whether an explicit PIX choice is sent: 1
		// for true, 2 for false, and 0 when the key is missing.
		if( parametros.containsKey( "BOLETO_GERAR_PIX" ) )
		{
			bodyMap.put( "codigoCadastrarPIX", getBoolean( parametros, "BOLETO_GERAR_PIX", true ) ? 1 : 2 );
		}
		else
		{
			bodyMap.put( "codigoCadastrarPIX", 0 ); //O boleto deverá ser gerado com PIX integrado, se habilitado no serviço.
		}

		//Carteira
		Long convenioNumero = getLong( parametros, "CONVENIO_NUMERO" );
		// The collection contract number is added only when CONVENIO_NUMERO is positive.
		if( convenioNumero != null && convenioNumero > 0 )
		{
			bodyMap.put( "numeroContratoCobranca", convenioNumero );
		}

		String body = JsonUtils.toJson( bodyMap );
		// On failure the result map is returned exactly as callSicoob left it, without
		// mapearBoleto.
		if( callSicoob( getBaseURLVersao() + "boletos", "POST", null, body, resultado ) )
		{
			mapearBoleto( resultado );
		}

		return resultado;
	}

	/**
	 * Dates are sent as year, month and day with zero padding and no time part; every body built
	 * in this class uses this override.
	 */
	@Override
	protected String formatDate( Date data )
	{
		return DateUtils.format( data, "yyyy-MM-dd" );
	}

	/**
	 * Every endpoint in this class is built on this prefix, so switching getProducao moves all
	 * calls between the production and sandbox paths.
	 */
	@Override
	protected String getBaseURLVersao() throws L2Exception
	{
		return this.getProducao() ? "cobranca-bancaria/v3/" : "sicoob/sandbox/cobranca-bancaria/v3/";
	}

	/**
	 * Writes off a boleto by POSTing to its own path. NOSSO_NUMERO is required and goes into the
	 * URL, while the body carries only the client number and modality. The result is returned
	 * whether or not the call succeeded and is not passed to mapearBoleto.
	 */
	@Override
	public Map<String, Object> baixarBoleto( Map<String, Object> parametros ) throws L2Exception
	{
		Map<String, Object> bodyMap = new LinkedHashMap<>();
		String nossoNumero = getStringObg( parametros, "NOSSO_NUMERO", "O nosso número deve ser informado." );

		bodyMap.put( "numeroCliente", Long.parseLong( getNumeroContrato() ) );
		Integer convenioModalidade = getInt( parametros, "MODALIDADE" );
		if( convenioModalidade == null ) convenioModalidade = 1;
		bodyMap.put( "codigoModalidade", convenioModalidade );

		String actionURL = getBaseURLVersao() + String.format( "boletos/%s/baixar", nossoNumero );
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		callSicoob( actionURL, "POST", null, JsonUtils.toJson( bodyMap ), result );
		return result;
	}

	/**
	 * Reads BOLETO_GERAR_PDF, defaulting to false, and hands off to the private overload, which
	 * does all the work.
	 */
	@Override
	public Map<String, Object> consultarBoleto( Map<String, Object> parametros ) throws L2Exception
	{
		StringBuilder urlSicoob = new StringBuilder().append( getBaseURLVersao() );
		boolean gerarPdf = getBoolean( parametros, "BOLETO_GERAR_PDF", false );
		return consultarBoleto( parametros, gerarPdf );
	}

	/**
	 * Builds a GET query by appending each present filter as name=value followed by "&", so the
	 * URL always ends with a trailing "&". nossoNumero, linhaDigitavel and codigoBarras are each
	 * optional and can be combined.
	 */
	private Map<String, Object> consultarBoleto( Map<String, Object> parametros, boolean gerarPdf ) throws L2Exception
	{
		Map<String, Object> result = newResponseMap();

		StringBuilder urlSicoob = new StringBuilder().append( getBaseURLVersao() );
		if( gerarPdf )
		{
			// A request with a PDF goes to the segunda-via path with gerarPdf=true; a plain lookup
			// uses the boletos listing path.
			urlSicoob.append( "boletos/segunda-via?gerarPdf=true&" );
		}
		else
		{
			urlSicoob.append( "boletos?" );
		}

		urlSicoob.append( "numeroCliente=" ).append( getNumeroContrato() ).append( "&" );
		String modalidade = getString( parametros, "MODALIDADE", "1" );
		urlSicoob.append( "codigoModalidade=" ).append( modalidade ).append( "&" );
		String nossoNumero = getString( parametros, "NOSSO_NUMERO", null );
		if( !StrUtils.isNullOrEmpty( nossoNumero ) )
		{
			urlSicoob.append( "nossoNumero=" ).append( nossoNumero ).append( "&" );
		}

		String linhaDigitavel = getString( parametros, "LINHA_DIGITAVEL", null );
		if( !StrUtils.isNullOrEmpty( linhaDigitavel ) )
		{
			urlSicoob.append( "linhaDigitavel=" ).append( linhaDigitavel ).append( "&" );
		}

		String codigoBarras = getString( parametros, "CODIGO_BARRAS", null );
		if( !StrUtils.isNullOrEmpty( codigoBarras ) )
		{
			urlSicoob.append( "codigoBarras=" ).append( codigoBarras ).append( "&" );
		}

		if( callSicoob( urlSicoob.toString(), "GET", null, ( String ) null, result ) )
		{
			// A 204 status on the PDF request triggers one retry without the PDF. The recursion
			// stops there because the retry passes false. Any other successful response is mapped
			// in place.
			if( gerarPdf && "204".equals( String.valueOf( result.get( "HTTP_STATUS_CODE" ) ) ) )
			{
				return consultarBoleto( parametros, false ); // se não encontrar o boleto com PDF, busca sem o PDF
			}
			else
			{
				mapearBoleto( result );
			}
		}

		return result;
	}

	@Override
	public Map<String, Object> alterarBoleto( Map<String, Object> parametros ) throws L2Exception
	{
		String nossoNumero = getStringObg( parametros, "NOSSO_NUMERO", "O nosso número do boleto a ser alterado é obrigatório." );
		Map<String, Object> result = newResponseMap();

		//1) Valor
		Double valor = getDouble( parametros, "VALOR_BOLETO", null );
		if( valor != null && valor > 0 )
			throw new L2Exception( "O valor não pode ser alterado. Utilize o abatimento: ABATIMENTO_VALOR" );

		//2) Abatimento
		Double abatimentoValor = getDouble( parametros, "ABATIMENTO_VALOR", null );
		// Only a positive write-down amount triggers a call; null, zero or negative skips this
		// step.
		if( abatimentoValor != null && abatimentoValor > 0 )
		{
			Map<String, Object> bodyMap = new TreeMap<>();
			Map<String, Object> dataMap = new TreeMap<>();
			dataMap.put( "valorAbatimento", abatimentoValor );
			bodyMap.put( "abatimento", dataMap );

			if( !alterarBoleto( nossoNumero, bodyMap, parametros, result ) )
				return result;
		}


		//3) Prorrogação do Vencimento
		Date dataVencimento = getDate( parametros, "DATA_VENCIMENTO", null );
		if( dataVencimento != null )
		{
			Map<String, Object> bodyMap = new TreeMap<>();
			Map<String, Object> dataMap = new TreeMap<>();
			dataMap.put( "dataVencimento", formatDate( dataVencimento ) );
			bodyMap.put( "prorrogacaoVencimento", dataMap );

			if( !alterarBoleto( nossoNumero, bodyMap, parametros, result ) )
				return result;
		}


		//4) Prorrogação da Data Limite para Pagamento
		Date dataLimitePagamento = getDate( parametros, "PAGAMENTO_DATA_LIMITE", null );
		if( dataLimitePagamento != null )
		{
			Map<String, Object> bodyMap = new TreeMap<>();
			Map<String, Object> dataMap = new TreeMap<>();
			dataMap.put( "dataLimitePagamento", formatDate( dataLimitePagamento ) );
			bodyMap.put( "prorrogacaoLimitePagamento", dataMap );

			if( !alterarBoleto( nossoNumero, bodyMap, parametros, result ) )
				return result;
		}

		//5) Multa por Atraso
		Date dataMulta = getDate( parametros, "MULTA_ATRASO_DATA", null );
		Double multaValor = getDouble( parametros, "MULTA_ATRASO_VALOR", null );
		Double multaPerc = getDouble( parametros, "MULTA_ATRASO_PERCENTUAL", null );

		// The penalty is changed only when a date and at least one of value or percentage are
		// given. Value wins over percentage, and when neither is positive tipoMulta 0 is sent.
		if( dataMulta != null && ( multaValor != null || multaPerc != null ) )
		{
			Map<String, Object> bodyMap = new LinkedHashMap<>();
			Map<String, Object> dataMap = new LinkedHashMap<>();

			if( multaValor != null && multaValor > 0 )
			{
				dataMap.put( "tipoMulta", 1 );
				dataMap.put( "dataMulta", formatDate( dataMulta ) );
				dataMap.put( "valorMulta", multaValor );
			}
			else if( multaPerc != null && multaPerc > 0 )
			{
				dataMap.put( "tipoMulta", 2 );
				dataMap.put( "dataMulta", formatDate( dataMulta ) );
				dataMap.put( "valorMulta", multaPerc );
			}
			else
			{
				dataMap.put( "tipoMulta", 0 );
			}

			bodyMap.put( "multa", dataMap );

			if( !alterarBoleto( nossoNumero, bodyMap, parametros, result ) )
				return result;
		}


		//6) Juros por Atraso
		Date dataJurosMensal = getDate( parametros, "JUROS_MENSAL_DATA", null );
		Double jurosDiario = getDouble( parametros, "JUROS_VALOR_DIARIO", null );
		Double jurosMensal = getDouble( parametros, "JUROS_VALOR_MENSAL", null );

		// Works like the penalty step: daily wins over monthly, and when neither is positive
		// tipoJurosMora 3 is sent. The start date comes from JUROS_MENSAL_DATA.
		if( dataJurosMensal != null && ( jurosMensal != null || jurosDiario != null ) )
		{
			Map<String, Object> bodyMap = new LinkedHashMap<>();
			Map<String, Object> dataMap = new LinkedHashMap<>();
			if( jurosDiario != null && jurosDiario > 0 )
			{
				dataMap.put( "tipoJurosMora", 1 );
				dataMap.put( "dataJurosMora", formatDate( dataJurosMensal ) );
				dataMap.put( "valorJurosMora", jurosDiario );
			}
			else if( jurosMensal != null && jurosMensal > 0 )
			{
				dataMap.put( "tipoJurosMora", 2 );
				dataMap.put( "dataJurosMora", formatDate( dataJurosMensal ) );
				dataMap.put( "valorJurosMora", jurosMensal );
			}
			else
			{
				dataMap.put( "tipoJurosMora", 3 );
			}

			bodyMap.put( "jurosMora", dataMap );

			if( !alterarBoleto( nossoNumero, bodyMap, parametros, result ) )
				return result;
		}

		return result;

	}

	/**
	 * Adds the client number and modality to the caller's body map, which is modified in place,
	 * and PATCHes it to the boleto's path. Unlike incluirBoleto, the client number is sent as the
	 * raw string from getNumeroContrato.
	 */
	private boolean alterarBoleto( String nossoNumero, Map<String, Object> bodyMap, Map<String, Object> parametros, Map<String, Object> result ) throws L2Exception
	{
		String actionURL = getBaseURLVersao() + "boletos/" + nossoNumero;
		bodyMap.put( "numeroCliente", getNumeroContrato() );
		Integer convenioModalidade = getInt( parametros, "MODALIDADE" );
		bodyMap.put( "codigoModalidade", convenioModalidade != null ? convenioModalidade : 1 );

		return callSicoob( actionURL, "PATCH", null, JsonUtils.toJson( bodyMap ), result );
	}

	/**
	 * Builds the authorization and JSON headers only when no map is given; a map supplied by the
	 * caller gets no authorization added here.
	 */
	@Override
	protected Map<String, String> setupHeaders( Map<String, String> headers ) throws Exception
	{
		if( headers == null )
		{
			headers = new TreeMap<>();
			headers.put( "authorization", getAuthorization() );
			headers.put( "content-type", "application/json" );
		}

		// containsKey is case-sensitive, so a map built in the null branch above also receives
		// this capitalised Content-Type entry.
		if( !headers.containsKey( "Content-Type" ) )
		{
			headers.put( "Content-Type", "application/json" );
		}

		return headers;
	}

	/**
	 * Version tag reported to the inherited code for this subclass.
	 */
	@Override
	protected String getSicoobVersao()
	{
		return "V3";
	}

	/**
	 * Space-separated list of the three scopes used by default.
	 */
	@Override
	protected String getDefaultScopes()
	{
		return "boletos_inclusao boletos_consulta boletos_alteracao";
	}
}
