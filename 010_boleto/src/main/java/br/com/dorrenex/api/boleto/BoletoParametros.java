/*
 * Defines the fixed map keys through which callers and the API exchange boleto data, as string
 * constants with no state or methods. Callers put input values under these keys in a Map, or a
 * List of Maps, passed to MakerProxy. MakerProxy reads AUTOR_NOME from the first boleto to build
 * the PDF and adds ARQUIVO_PDF to every response. In the convenio result it appends _TEXTO, _JPEG
 * and _BASE64 to CODIGO_BARRAS. Almost every value repeats its constant's name, so changing a
 * value breaks any caller that builds maps from literal text.
 */
package br.com.dorrenex.api.boleto;

/**
 * Modelo dos parâmetros para o Boleto
 */
public final class BoletoParametros {
	
	// INPUT (PARAMS COM NOME FIXOS QUE DEVEM SER PREENCHIDOS PELO USUARIO)
	// AGENCIA
	public final static String AGENCIA_NUMERO = "AGENCIA_NUMERO";
	public final static String AGENCIA_DV = "AGENCIA_DV";
	// CARTEIRA
	public final static String CARTEIRA_VARIACAO = "CARTEIRA_VARIACAO";
	public final static String CARTEIRA = "CARTEIRA";
	// CONTA
	public final static String CONTA_CORRENTE_NUMERO = "CONTA_CORRENTE_NUMERO";
	public final static String CONTA_CORRENTE_DV = "CONTA_CORRENTE_DV";
	// CONVENIO
	public final static String CONVENIO_NUMERO = "CONVENIO_NUMERO";
	public final static String CARTEIRA_CONVENIO = "CARTEIRA_CONVENIO";
	// NOSSO NUMERO
	public final static String NOSSO_NUMERO = "NOSSO_NUMERO";
	public final static String NOSSO_NUMERO_DV = "NOSSO_NUMERO_DV";
	public final static String NOSSO_NUMERO_COMPLETO = "NOSSO_NUMERO_COMPLETO";
	// NÚMERO DO DOCUMENTO
	public final static String DOCUMENTO_NUMERO = "DOCUMENTO_NUMERO";
	public final static String DOCUMENTO_ESPECIE = "DOCUMENTO_ESPECIE";
	/**
	 * fixParamNames copies the legacy key ACEITE into this key only when DOCUMENTO_ACEITE is
	 * absent, so a map holding both keeps the DOCUMENTO_ACEITE value. The same rule copies
	 * CARTEIRA_MODALIDADE into CARTEIRA_FORMATADA, a key not declared here.
	 */
	public final static String DOCUMENTO_ACEITE = "DOCUMENTO_ACEITE";
	// LINHA DIGITÁVEL DO BOLETO
	public final static String LINHA_DIGITAVEL = "LINHA_DIGITAVEL";
	// CÓDIGO DE BARRAS
	public final static String CODIGO_BARRAS = "CODIGO_BARRAS";
	// INFORMAÇÕES DE LOCAL DO PAGAMENTO
	public final static String LOCAL_PAGAMENTO1 = "LOCAL_PAGAMENTO1";
	public final static String LOCAL_PAGAMENTO2 = "LOCAL_PAGAMENTO2";
	// VALORES
	public final static String VALOR_BOLETO = "VALOR_BOLETO";
	public final static String VALOR_RECEBIDO = "VALOR_RECEBIDO";
	public final static String VALOR_ACRESCIMOS = "VALOR_ACRESCIMOS";
	
	// Dados das Parcelas
	public final static String DATA_VENCIMENTO = "DATA_VENCIMENTO";
	public final static String PARCELA = "PARCELA";
	public final static String PARCELA_TOTAL = "PARCELA_TOTAL";
	
	// DATAS
	public final static String DATA_EMISSAO = "DATA_EMISSAO";
	/**
	 * PAGAMENTO_DATA_LIMITE and DATA_LIMITE_PAGAMENTO, declared below, are different strings, so a
	 * date stored under one is not found under the other.
	 */
	public final static String PAGAMENTO_DATA_LIMITE = "PAGAMENTO_DATA_LIMITE";
	public final static String DATA_OCORRENCIA = "DATA_OCORRENCIA";
	public final static String DATA_PAGAMENTO = "DATA_PAGAMENTO";
	
	// DATA LIMITE DO PAGAMENTO
	public final static String DATA_LIMITE_PAGAMENTO = "DATA_LIMITE_PAGAMENTO";
	// DADOS DO BENEFICIÁRIO
	public final static String BENEFICIARIO_NOME = "BENEFICIARIO_NOME";
	public final static String BENEFICIARIO_DOCUMENTO = "BENEFICIARIO_DOCUMENTO";
	public final static String BENEFICIARIO_CODIGO = "BENEFICIARIO_CODIGO";
	// DADOS DO PAGADOR
	public final static String PAGADOR_NOME = "PAGADOR_NOME";
	public final static String PAGADOR_DOCUMENTO = "PAGADOR_DOCUMENTO";
	public final static String PAGADOR_LOGRADOURO = "PAGADOR_LOGRADOURO";
	/**
	 * The key text is PAGADOR_NUMERO, not the constant name, so a map filled with the literal text
	 * PAGADOR_ENDERECO_NUMERO leaves this field unset.
	 */
	public final static String PAGADOR_ENDERECO_NUMERO = "PAGADOR_NUMERO";
	public final static String PAGADOR_COMPLEMENTO = "PAGADOR_COMPLEMENTO";
	public final static String PAGADOR_BAIRRO = "PAGADOR_BAIRRO";
	public final static String PAGADOR_MUNICIPIO = "PAGADOR_MUNICIPIO";
	public final static String PAGADOR_UF = "PAGADOR_UF";
	public final static String PAGADOR_ENDERECO = "PAGADOR_ENDERECO";
	public final static String PAGADOR_EMAIL = "PAGADOR_EMAIL";
	public final static String PAGADOR_CEP = "PAGADOR_CEP";
	
	// OUTPUT (PARAMS COM NOME FIXOS QUE PODEM SER UTILIZADOS PELO USUARIO)
	public final static String SUCESSO = "SUCESSO";
	/**
	 * MakerProxy itself adds only ARQUIVO_PDF, API_VERSAO and API_DATA_COMPILACAO to each response
	 * map returned by DadosBoleto.getResposta, and it writes none of these output keys.
	 */
	public final static String ERRO_CODIGO = "ERRO_CODIGO";
	public final static String ERRO_MENSAGEM = "ERRO_MENSAGEM";
	public final static String DATA_PROCESSAMENTO = "DATA_PROCESSAMENTO";

	// DESCONTOS
	public final static String DESCONTO_DATA_LIMITE = "DESCONTO_DATA_LIMITE";
	public final static String DESCONTO_VALOR = "DESCONTO_VALOR";
	public final static String ABATIMENTO_VALOR = "ABATIMENTO_VALOR";
	
	// DESCONTO POR DIA
	public final static String DESCONTO_VALOR_DIARIO = "DESCONTO_VALOR_DIARIO";
	
	public final static String BOLETO_GERAR_PDF = "BOLETO_GERAR_PDF";
	/**
	 * l2sGerarBoletoBancario stores the absolute output path here in every response of one call,
	 * so all boletos of a list share the same value. That value is a given .pdf or .html path as
	 * passed, or else a temp file named l2s-boleto-*.pdf created in the given directory or in
	 * java.io.tmpdir.
	 */
	public final static String ARQUIVO_PDF = "ARQUIVO_PDF";
	public final static String BOLETO_SITUACAO = "BOLETO_SITUACAO";
	/**
	 * These three are values for BOLETO_SITUACAO, not keys. EM ABERTO holds a space where the keys
	 * use underscores, so compare against the constant rather than retyping it.
	 */
	public final static String BOLETO_SITUACAO_EM_ABERTO = "EM ABERTO";
	public final static String BOLETO_SITUACAO_BAIXADO = "BAIXADO";
	public final static String BOLETO_SITUACAO_LIQUIDADO = "LIQUIDADO";
	
	// Avalista
	public final static String AVALISTA_DOCUMENTO = "AVALISTA_DOCUMENTO";
	public final static String AVALISTA_NOME = "AVALISTA_NOME";

	// MULTA
	public final static String MULTA_ATRASO_PERCENTUAL = "MULTA_ATRASO_PERCENTUAL";
	public final static String MULTA_ATRASO_DATA = "MULTA_ATRASO_DATA";
	public final static String MULTA_ATRASO_VALOR = "MULTA_ATRASO_VALOR";

	// JUROS DE MORA / MENSAL
	public final static String JUROS_VALOR_LIQUIDO = "JUROS_VALOR_LIQUIDO";
	public final static String JUROS_VALOR_MENSAL = "JUROS_VALOR_MENSAL";
	public final static String JUROS_PERCENTUAL_MENSAL = "JUROS_PERCENTUAL_MENSAL";
	public final static String JUROS_VALOR_DIARIO = "JUROS_VALOR_DIARIO";
	public final static String JUROS_MENSAL_DATA = "JUROS_MENSAL_DATA";
	public final static String MORA_DATA = "MORA_DATA";

	// INSTRUÇÕES DE COBRANÇA
	public final static String INSTRUCOES = "INSTRUCOES";
	public final static String INSTRUCAO_COBRANCA1 = "INSTRUCAO_COBRANCA1";
	public final static String INSTRUCAO_COBRANCA2 = "INSTRUCAO_COBRANCA2";

	/**
	 * INSTRUCOES_COBRANCA and INSTRUCOES above are separate keys, as are INSTRUCAO_COBRANCA1 and
	 * INSTRUCAO_COBRANCA2, so filling one does not fill the other.
	 */
	public final static String INSTRUCOES_COBRANCA = "INSTRUCOES_COBRANCA";
	public final static String INSTRUCAO_COBRANCA_CODIGO = "INSTRUCAO_COBRANCA_CODIGO";
	public final static String INSTRUCAO_COBRANCA_DIAS_UTEIS = "INSTRUCAO_COBRANCA_DIAS_UTEIS";
	public final static String INSTRUCAO_COBRANCA_DIAS_CORRIDOS = "INSTRUCAO_COBRANCA_DIAS_CORRIDOS";
	public final static String INSTRUCAO_COBRANCA_DATA = "INSTRUCAO_COBRANCA_DATA";

	// NEGATIVACAO
	public final static String NEGATIVAR_DIAS_CORRIDOS = "NEGATIVAR_DIAS_CORRIDOS";
	public final static String NEGATIVAR_DIAS_UTEIS = "NEGATIVAR_DIAS_UTEIS";

	// PROTESTOS
	public final static String PROTESTO_DIAS_CORRIDOS = "PROTESTO_DIAS_CORRIDOS";
	public final static String PROTESTO_DIAS_UTEIS = "PROTESTO_DIAS_UTEIS";

	// Remessa
	public final static String ARQUIVO_DATA_GERACAO = "ARQUIVO_DATA_GERACAO";
	public final static String DATA_INSTRUCAO = "DATA_INSTRUCAO";

	// PIX
	public final static String PIX_RECEBEDOR_CHAVE_TIPO = "PIX_RECEBEDOR_CHAVE_TIPO";
	public final static String PIX_RECEBEDOR_CHAVE_CODIGO = "PIX_RECEBEDOR_CHAVE_CODIGO";
	public final static String BOLETO_GERAR_PIX = "BOLETO_GERAR_PIX";
	public final static String PIX_QRCODE = "PIX_QRCODE";
	public final static String PIX_TXID = "PIX_TXID";

	// Cobrança Registrada
	public final static String BOLETO_ID = "BOLETO_ID";
	
	// Suporte a Versão SIMULAÇÃO
	public final static String SIMULACAO = "SIMULACAO";

	// MÉTODOS HTTP - REST (Retorno da Transação)
	public final static String HTTP_URL = "HTTP_URL";
	public final static String HTTP_METODO = "HTTP_METODO";
	public final static String HTTP_REQUISICAO = "HTTP_REQUISICAO";
	public final static String HTTP_REQUISICAO_CABECALHOS = "HTTP_REQUISICAO_CABECALHOS";
	public final static String HTTP_RESPOSTA_CABECALHOS = "HTTP_RESPOSTA_CABECALHOS";
	public final static String HTTP_RESPOSTA = "HTTP_RESPOSTA";
	public final static String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
	public final static String HTTP_STATUS_MESSAGE = "HTTP_STATUS_MESSAGE";

	// MÉTODOS HTTP - REST (Entrada de Autenticação)
	public final static String CERTIFICADO_ARQUIVO = "CERTIFICADO_ARQUIVO";
	public final static String CERTIFICADO_SENHA = "CERTIFICADO_SENHA";
	/**
	 * Unlike the other keys, these two are lowercase, client_id and client_secret, so a lookup
	 * with upper-case text misses them.
	 */
	public final static String CLIENT_ID = "client_id";
	public final static String CLIENT_SECRET = "client_secret";
	
	// Logomarca do Beneficiário Customizada
	public final static String BENEFICIARIO_LOGOMARCA = "BENEFICIARIO_LOGOMARCA";
	
	// Motivo de cancelamento do boleto
	public final static String MOTIVO_CANCELAMENTO = "MOTIVO_CANCELAMENTO";
	
	/**
	 * BENEFICIARIO_COD_CLIENTE is a different key from BENEFICIARIO_CODIGO declared above, and a
	 * value under one is not read through the other.
	 */
	public final static String BENEFICIARIO_COD_CLIENTE = "BENEFICIARIO_COD_CLIENTE";
	
	public final static String ARQUIVO_NUM_REGISTROS = "ARQUIVO_NUM_REGISTROS";
	public final static String ARQUIVO_NUM_SEQUENCIAL = "ARQUIVO_NUM_SEQUENCIAL";
	
	// Informa qual o nome do autor do projeto
	public final static String AUTOR_NOME = "AUTOR_NOME";

	// Informa qual o banco para processar o boleto
	public final static String BANCO = "BANCO";
	
	// Permite informar o modelo de impressão a ser utilizado (Ex: M1, M2, ...)
	public final static String IMPRESSAO_MODELO = "IMPRESSAO_MODELO";
	public final static String SEU_NUMERO = "SEU_NUMERO";
	public final static String DATA_CREDITO = "DATA_CREDITO";
	
}
