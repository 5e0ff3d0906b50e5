/*
 * Holds the string keys used to read boleto inputs from, and write results into, map records,
 * where each constant's value is the literal key text. MakerProxy uses DOCUMENTO_ACEITE when it
 * copies a legacy ACEITE entry, ARQUIVO_PDF for the generated file path in each response map, and
 * LINHA_DIGITAVEL in the collection-agreement result. The class holds only constants, so there is
 * no state and no call order to respect.
 */
package br.com.dorrenex.api.boleto;

/**
 * Code refers to these constants instead of typing the literals, so changing a value changes the
 * key that every map producer and consumer must use, while renaming an identifier changes nothing
 * at runtime.
 */
public final class BoletoParametros {

	public static final String AGENCIA_NUMERO = "AGENCIA_NUMERO";
	public static final String AGENCIA_DV = "AGENCIA_DV";
	public static final String CARTEIRA_VARIACAO = "CARTEIRA_VARIACAO";
	public static final String CARTEIRA = "CARTEIRA";
	public static final String CONTA_CORRENTE_NUMERO = "CONTA_CORRENTE_NUMERO";
	public static final String CONTA_CORRENTE_DV = "CONTA_CORRENTE_DV";
	public static final String CONVENIO_NUMERO = "CONVENIO_NUMERO";
	public static final String CARTEIRA_CONVENIO = "CARTEIRA_CONVENIO";

	public static final String NOSSO_NUMERO = "NOSSO_NUMERO";
	public static final String NOSSO_NUMERO_DV = "NOSSO_NUMERO_DV";
	public static final String NOSSO_NUMERO_COMPLETO = "NOSSO_NUMERO_COMPLETO";

	public static final String DOCUMENTO_NUMERO = "DOCUMENTO_NUMERO";
	public static final String DOCUMENTO_ESPECIE = "DOCUMENTO_ESPECIE";
	/**
	 * MakerProxy.fixParamNames fills this key from an ACEITE entry only when the caller did not
	 * supply DOCUMENTO_ACEITE, so an explicit entry under this key always wins.
	 */
	public static final String DOCUMENTO_ACEITE = "DOCUMENTO_ACEITE";
	/**
	 * Also the key for the typeable line in the map returned by
	 * MakerProxy.l2sConvenioArrecadacaoCalcular, besides its use in boleto records.
	 */
	public static final String LINHA_DIGITAVEL = "LINHA_DIGITAVEL";
	public static final String CODIGO_BARRAS = "CODIGO_BARRAS";

	public static final String VALOR_BOLETO = "VALOR_BOLETO";
	public static final String VALOR_RECEBIDO = "VALOR_RECEBIDO";
	public static final String VALOR_ACRESCIMOS = "VALOR_ACRESCIMOS";
	
	public static final String DATA_VENCIMENTO = "DATA_VENCIMENTO";
	public static final String PARCELA = "PARCELA";
	public static final String PARCELA_TOTAL = "PARCELA_TOTAL";
	public static final String DATA_EMISSAO = "DATA_EMISSAO";
	public static final String PAGAMENTO_DATA_LIMITE = "PAGAMENTO_DATA_LIMITE";
	public static final String DATA_OCORRENCIA = "DATA_OCORRENCIA";

	public static final String BENEFICIARIO_NOME = "BENEFICIARIO_NOME";
	public static final String BENEFICIARIO_DOCUMENTO = "BENEFICIARIO_DOCUMENTO";
	public static final String BENEFICIARIO_CODIGO = "BENEFICIARIO_CODIGO";

	public static final String PAGADOR_NOME = "PAGADOR_NOME";
	public static final String PAGADOR_DOCUMENTO = "PAGADOR_DOCUMENTO";
	public static final String PAGADOR_LOGRADOURO = "PAGADOR_LOGRADOURO";
	/**
	 * The key text is PAGADOR_NUMERO, not the identifier's spelling, so a map built by hand with
	 * the literal PAGADOR_ENDERECO_NUMERO is not found through this constant.
	 */
	public static final String PAGADOR_ENDERECO_NUMERO = "PAGADOR_NUMERO";
	public static final String PAGADOR_BAIRRO = "PAGADOR_BAIRRO";
	public static final String PAGADOR_MUNICIPIO = "PAGADOR_MUNICIPIO";
	public static final String PAGADOR_UF = "PAGADOR_UF";
	public static final String PAGADOR_ENDERECO = "PAGADOR_ENDERECO";
	public static final String PAGADOR_EMAIL = "PAGADOR_EMAIL";
	public static final String PAGADOR_CEP = "PAGADOR_CEP";
	
	public static final String SUCESSO = "SUCESSO";
	public static final String ERRO_CODIGO = "ERRO_CODIGO";
	public static final String ERRO_MENSAGEM = "ERRO_MENSAGEM";
	public static final String DATA_PROCESSAMENTO = "DATA_PROCESSAMENTO";
	public static final String INSTRUCAO_COBRANCA1 = "INSTRUCAO_COBRANCA1";
	public static final String INSTRUCAO_COBRANCA2 = "INSTRUCAO_COBRANCA2";
	public static final String DESCONTO_DATA_LIMITE = "DESCONTO_DATA_LIMITE";
	public static final String DESCONTO_VALOR = "DESCONTO_VALOR";
	public static final String ABATIMENTO_VALOR = "ABATIMENTO_VALOR";
	public static final String DESCONTO_VALOR_DIARIO = "DESCONTO_VALOR_DIARIO";
	public static final String BOLETO_GERAR_PDF = "BOLETO_GERAR_PDF";
	/**
	 * MakerProxy.l2sGerarBoletoBancario writes the same output path under this key into every
	 * response map of one call, because all boletos of that call go into one file.
	 */
	public static final String ARQUIVO_PDF = "ARQUIVO_PDF";
	public static final String BOLETO_SITUACAO = "BOLETO_SITUACAO";
	/**
	 * These three hold status text rather than key names, and the open status contains a space (EM
	 * ABERTO), so comparisons must use the constants and not the identifier spelling.
	 */
	public static final String BOLETO_SITUACAO_EM_ABERTO = "EM ABERTO";
	public static final String BOLETO_SITUACAO_BAIXADO = "BAIXADO";
	public static final String BOLETO_SITUACAO_LIQUIDADO = "LIQUIDADO";
	public static final String AVALISTA_DOCUMENTO = "AVALISTA_DOCUMENTO";
	public static final String AVALISTA_NOME = "AVALISTA_NOME";
	
	public static final String MULTA_ATRASO_PERCENTUAL = "MULTA_ATRASO_PERCENTUAL";
	public static final String MULTA_ATRASO_DATA = "MULTA_ATRASO_DATA";
	public static final String MULTA_ATRASO_VALOR = "MULTA_ATRASO_VALOR";
	public static final String JUROS_VALOR_MENSAL = "JUROS_VALOR_MENSAL";
	public static final String JUROS_PERCENTUAL_MENSAL = "JUROS_PERCENTUAL_MENSAL";
	public static final String JUROS_VALOR_DIARIO = "JUROS_VALOR_DIARIO";
	public static final String JUROS_MENSAL_DATA = "JUROS_MENSAL_DATA";
	public static final String MORA_DATA = "MORA_DATA";
	public static final String PROTESTO_DIAS_CORRIDOS = "PROTESTO_DIAS_CORRIDOS";
	public static final String PROTESTO_DIAS_UTEIS = "PROTESTO_DIAS_UTEIS";
	public static final String NEGATIVAR_DIAS_UTEIS = "NEGATIVAR_DIAS_UTEIS";

	public static final String ARQUIVO_DATA_GERACAO = "ARQUIVO_DATA_GERACAO";
	public static final String DATA_INSTRUCAO = "DATA_INSTRUCAO";
	public static final String BOLETO_GERAR_PIX = "BOLETO_GERAR_PIX";
	public static final String PIX_QRCODE = "PIX_QRCODE";
	public static final String PIX_TXID = "PIX_TXID";
	
	public static final String BOLETO_ID = "BOLETO_ID";
	
	public static final String SIMULACAO = "SIMULACAO";

	public static final String HTTP_REQUISICAO = "HTTP_REQUISICAO";
	public static final String HTTP_RESPOSTA = "HTTP_RESPOSTA";
	public static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
	public static final String HTTP_STATUS_MESSAGE = "HTTP_STATUS_MESSAGE";
	
	public static final String CERTIFICADO_ARQUIVO = "CERTIFICADO_ARQUIVO";
	public static final String CERTIFICADO_SENHA = "CERTIFICADO_SENHA";

	/**
	 * These two values are the only lowercase ones here (client_id and client_secret), so a lookup
	 * that uses uppercase text in the style of the other keys finds nothing.
	 */
	public static final String CLIENT_ID = "client_id";

	public static final String CLIENT_SECRET = "client_secret";

}
