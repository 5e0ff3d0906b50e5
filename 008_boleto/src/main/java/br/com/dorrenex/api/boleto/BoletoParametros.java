package br.com.dorrenex.api.boleto;

// Lista os parâmetros possíveis de serem informados/utilizados na API de boletos
public final class BoletoParametros {

	/*
	 * Conta do BENEFICIÁRIO
	 */

	// Número da agência
	public static final String AGENCIA_NUMERO = "AGENCIA_NUMERO";
	
	// Dígito da agência
	public static final String AGENCIA_DV = "AGENCIA_DV";
	
	// Variação  da  Carteira
	public static final String CARTEIRA_VARIACAO = "CARTEIRA_VARIACAO";
	
	// Número da carteira
	public static final String CARTEIRA = "CARTEIRA";
	
	// Número da conta corrente do BENEFICIÁRIO
	public static final String CONTA_CORRENTE_NUMERO = "CONTA_CORRENTE_NUMERO";
	
	// Dígito da conta corrente
	public static final String CONTA_CORRENTE_DV = "CONTA_CORRENTE_DV";
	
	// Número do convênio (Código Cedente) acordado com o Banco
	public static final String CONVENIO_NUMERO = "CONVENIO_NUMERO";
	
	/**
	 * A key separate from CARTEIRA and CONVENIO_NUMERO. A value stored under one is not read under
	 * the others.
	 */
	public static final String CARTEIRA_CONVENIO = "CARTEIRA_CONVENIO";
	
	// Número Nosso Número.
	public static final String NOSSO_NUMERO = "NOSSO_NUMERO";
	
	// Dígito Nosso Número 
	public static final String NOSSO_NUMERO_DV = "NOSSO_NUMERO_DV";
	
	/**
	 * A key separate from NOSSO_NUMERO and NOSSO_NUMERO_DV. Filling those two does not fill this
	 * one.
	 */
	public static final String NOSSO_NUMERO_COMPLETO = "NOSSO_NUMERO_COMPLETO";
	
	// Documento refere-se a qualquer documento que originou o boleto, por exemplo duplicata, nota fiscal de serviços, apólice de seguros, vale venda, etc
	public static final String DOCUMENTO_NUMERO = "DOCUMENTO_NUMERO";
	
	/*
	 * Espécie do Documento
	 * 
	 * DM	= Duplicata Mercantil
	 * DMI	= Duplicata Mercantil por Indicação
	 * DS	= Duplicata de Serviço
	 * DSI	= Duplicata de Serviço por Indicação
	 * DR	= Duplicata Rural
	 * LC	= Letra de Câmbio
	 * NCC	= Nota de Crédito Comercial
	 * NCE	= Nota de Crédito à Exportação
	 * NCI	= Nota de Crédito Industrial
	 * NCR	= Nota de Crédito Rural 
	 * NP	= Nota Promissória 
	 * NR	= Nota Promissória Rural 
	 * TM	= Triplicata Mercantil 
	 * TS	= Triplicata de Serviço 
	 * NS	= Nota de Seguro 
	 * RC	= Recibo
	 * FAT	= Fatura
	 * ND	= Nota de Débito 
	 * AP	= Apólice de Seguro 
	 * ME	= Mensalidade Escolar 
	 * PC	= Parcela de Consórcio 
	 * NF	= Nota fiscal 
	 * DD	= Documento de Dívida 
	 * CPR	= Cédula de Produto Rural 
	 * WAR	= Warrant
	 * OUTROS 
	 */		
	public static final String DOCUMENTO_ESPECIE = "DOCUMENTO_ESPECIE";
	
	/**
	 * The key for the document's acceptance field. It is separate from DOCUMENTO_ESPECIE.
	 */
	public static final String DOCUMENTO_ACEITE = "DOCUMENTO_ACEITE";
	
	// Linha digitável do boleto
	public static final String LINHA_DIGITAVEL = "LINHA_DIGITAVEL";
	
	// Código de barras do boleto
	public static final String CODIGO_BARRAS = "CODIGO_BARRAS";
	
	// Local de pagamento do boleto
	public static final String LOCAL_PAGAMENTO1 = "LOCAL_PAGAMENTO1";
	
	// Continuação do local de pagamento quando não couber linha inteira no parâmetro LOCAL_PAGAMENTO1
	public static final String LOCAL_PAGAMENTO2 = "LOCAL_PAGAMENTO2";
	
	/*
	 * Valores monetários
	 */ 
	 
	// Valor do boleto
	public static final String VALOR_BOLETO = "VALOR_BOLETO";
	
	// Valor recebido (valor pago pelo PAGADOR + os acréscimos como: multa e juros)
	public static final String VALOR_RECEBIDO = "VALOR_RECEBIDO";
	
	// Valor recebido referente a acréscimos (multa e juros ) 
	public static final String VALOR_ACRESCIMOS = "VALOR_ACRESCIMOS";
	
	// Valor recebido líquido (valor recebido – tarifas aplicadas)
	public static final String VALOR_RECEBIDO_LIQUIDO = "VALOR_RECEBIDO_LIQUIDO";
	
	// Valor multa recebido (valor recebido referente a multa )
	public static final String VALOR_RECEBIDO_MULTA = "VALOR_RECEBIDO_MULTA";
	
	// Valor juros recebido (valor recebido referente a juros )
	public static final String VALOR_RECEBIDO_JUROS = "VALOR_RECEBIDO_JUROS";
	
	// Data de vencimento do boleto
	public static final String DATA_VENCIMENTO = "DATA_VENCIMENTO";
	
	// Número da parcela
	public static final String PARCELA = "PARCELA";
	
	// Número total de parcelas
	public static final String PARCELA_TOTAL = "PARCELA_TOTAL";
	
	// Data de emissão do boleto
	public static final String DATA_EMISSAO = "DATA_EMISSAO";
	
	/**
	 * The same words as DATA_LIMITE_PAGAMENTO in swapped order, but a different key text. Keep the
	 * two apart when reading or writing.
	 */
	public static final String PAGAMENTO_DATA_LIMITE = "PAGAMENTO_DATA_LIMITE"; 
	
	/*
	 * Data limite para pagamento sem aplicação de juros ou descontos. Opcional. Utilizado para apresentação no boleto.
	 */ 
	public static final String DATA_LIMITE_PAGAMENTO = "DATA_LIMITE_PAGAMENTO";
	
	// Data da última inclusão de ocorrência (Remessa)
	public static final String DATA_OCORRENCIA = "DATA_OCORRENCIA";
	
	// Data de baixa/pagamento do boleto	
	public static final String DATA_PAGAMENTO = "DATA_PAGAMENTO";
	
	/**
	 * The beneficiary keys below are separate from the PAGADOR_* keys. The two parties are never
	 * merged under one key.
	 */
	public static final String BENEFICIARIO_NOME = "BENEFICIARIO_NOME";
	
	public static final String BENEFICIARIO_DOCUMENTO = "BENEFICIARIO_DOCUMENTO";
	
	public static final String BENEFICIARIO_CODIGO = "BENEFICIARIO_CODIGO";
	
	// Logomarca para apresentar no boleto (URL ou arquivo local completo em BASE64). Opcional.	
	public static final String BENEFICIARIO_LOGOMARCA = "BENEFICIARIO_LOGOMARCA";

	/**
	 * Beneficiary address and contact keys, mirroring the PAGADOR_* group further down.
	 */
	public static final String BENEFICIARIO_COD_CLIENTE = "BENEFICIARIO_COD_CLIENTE";
	public static final String BENEFICIARIO_TELEFONE = "BENEFICIARIO_TELEFONE";
	public static final String BENEFICIARIO_LOGRADOURO = "BENEFICIARIO_LOGRADOURO";
	public static final String BENEFICIARIO_BAIRRO = "BENEFICIARIO_BAIRRO";
	public static final String BENEFICIARIO_CEP = "BENEFICIARIO_CEP";
	/**
	 * The key text ends in _NUMERO, not _ENDERECO_NUMERO.
	 */
	public static final String BENEFICIARIO_ENDERECO_NUMERO = "BENEFICIARIO_NUMERO";
	public static final String BENEFICIARIO_UF = "BENEFICIARIO_UF";
	public static final String BENEFICIARIO_MUNICIPIO = "BENEFICIARIO_MUNICIPIO";
	public static final String BENEFICIARIO_EMAIL = "BENEFICIARIO_EMAIL";
		
	/*
	 * Conta do PAGADOR
	 */

	// Nome Sacado Nome do pagador do Boleto
	public static final String PAGADOR_NOME = "PAGADOR_NOME";
	
	// CPF (11 dígitos) ou CNPJ (14 dígitos) do pagador
	public static final String PAGADOR_DOCUMENTO = "PAGADOR_DOCUMENTO";
	
	// Endereço do PAGADOR
	public static final String PAGADOR_LOGRADOURO = "PAGADOR_LOGRADOURO"; 
	
	// Número do endereço do PAGADOR
	public static final String PAGADOR_ENDERECO_NUMERO = "PAGADOR_NUMERO"; 
	
	// OPCIONAL. Apartamento, ou Torre ou outra complemento ao endereço do PAGADOR	
	public static final String PAGADOR_COMPLEMENTO = "PAGADOR_COMPLEMENTO";
	
	// Bairro endereço do PAGADOR
	public static final String PAGADOR_BAIRRO = "PAGADOR_BAIRRO";
	
	// Município/Cidade do endereço do PAGADOR
	public static final String PAGADOR_MUNICIPIO = "PAGADOR_MUNICIPIO";
	
	// Unidade federativa (Estado) do endereço do PAGADOR
	public static final String PAGADOR_UF = "PAGADOR_UF";
	
	// Endereço completo do pagador
	public static final String PAGADOR_ENDERECO = "PAGADOR_ENDERECO";
	
	// E-mail do PAGADOR
	public static final String PAGADOR_EMAIL = "PAGADOR_EMAIL";
	
	// CEP endereço do pagador
	public static final String PAGADOR_CEP = "PAGADOR_CEP";
	
	/*
	 * Resultado da requisição	
	 */
	
	// Resultado da requisição: true (sucesso) ou false (erro)
	public static final String SUCESSO = "SUCESSO";
	
	// Código do erro de comunicação e/ou processamento	
	public static final String ERRO_CODIGO = "ERRO_CODIGO";	
	
	// Mensagem (completa) do código do erro.
	public static final String ERRO_MENSAGEM = "ERRO_MENSAGEM";
	
	// Um TEXTO que descreve a data e hora do processamento da requisição
	public static final String DATA_PROCESSAMENTO = "DATA_PROCESSAMENTO";
	
	/*
	 * DESCONTOS	
	 */
	
	// Data limite para aguardar o pagamento com acréscimo de desconto.
	public static final String DESCONTO_DATA_LIMITE = "DESCONTO_DATA_LIMITE";
	
	// Valor de desconto.
	public static final String DESCONTO_VALOR = "DESCONTO_VALOR";

	// Valor de abatimento (valor deduzido do valor total - desconto/pagamento apenas de parte do título).
	public static final String ABATIMENTO_VALOR = "ABATIMENTO_VALOR";
	
	// Valor do desconto por dia
	public static final String DESCONTO_VALOR_DIARIO = "DESCONTO_VALOR_DIARIO";
	
	
	/*
	 * OPERAÇÕES
	 */ 
	 
	// Define que deve ser gerado o arquivo PDF (boleto)
	public static final String BOLETO_GERAR_PDF = "BOLETO_GERAR_PDF";
	/**
	 * A key separate from BOLETO_GERAR_PDF, which requests the PDF.
	 */
	public static final String ARQUIVO_PDF = "ARQUIVO_PDF";
	
	// Situação do boleto: BOLETO_SITUACAO_EM_ABERTO ou BOLETO_SITUACAO_BAIXADO ou BOLETO_SITUACAO_LIQUIDADO
	public static final String BOLETO_SITUACAO = "BOLETO_SITUACAO";
	/**
	 * These three are values stored under BOLETO_SITUACAO, not keys. Compare against the
	 * constants, because "EM ABERTO" contains a space.
	 */
	public static final String BOLETO_SITUACAO_EM_ABERTO = "EM ABERTO";
	public static final String BOLETO_SITUACAO_BAIXADO = "BAIXADO";
	public static final String BOLETO_SITUACAO_LIQUIDADO = "LIQUIDADO";
	
	/**
	 * Guarantor keys, kept apart from the PAGADOR_* and BENEFICIARIO_* keys.
	 */
	public static final String AVALISTA_DOCUMENTO = "AVALISTA_DOCUMENTO";
	public static final String AVALISTA_NOME = "AVALISTA_NOME";
	
	/*
	 * Juros e multa por atraso
	 * 
	 * Multa e juros por atraso com base na data de vencimento e data atual/pagamento.	
	 */ 
	 
	// Multa por atraso em % (PERCENTUAL)	
	public static final String MULTA_ATRASO_PERCENTUAL = "MULTA_ATRASO_PERCENTUAL";
	
	/**
	 * A key separate from MORA_DATA and JUROS_MENSAL_DATA. Each date is read under its own key.
	 */
	public static final String MULTA_ATRASO_DATA = "MULTA_ATRASO_DATA";
	
	// Valor em REAIS da multa por atraso do boleto
	public static final String MULTA_ATRASO_VALOR = "MULTA_ATRASO_VALOR";
	
	// Valor em REAIS dos juros diário por atraso
	public static final String JUROS_VALOR_LIQUIDO = "JUROS_VALOR_LIQUIDO";
	
	// Valor liquido dos juros (Valor a ser cobrado por mês de atraso, ex: R$ 3,00/mês).
	public static final String JUROS_VALOR_MENSAL = "JUROS_VALOR_MENSAL";
	
	// Percentual liquido dos juros (Valor a ser cobrado por mês de atraso, ex: 3,00% = R$ 3,00). Preferir preencher o valor liquido do parâmetro JUROS_VALOR_MENSAL
	public static final String JUROS_PERCENTUAL_MENSAL = "JUROS_PERCENTUAL_MENSAL";
	
	// Valor a ser cobrado por dia de atraso (em Reais)
	public static final String JUROS_VALOR_DIARIO = "JUROS_VALOR_DIARIO";
	
	/**
	 * The date key paired with the monthly interest keys above. It is distinct from MORA_DATA.
	 */
	public static final String JUROS_MENSAL_DATA = "JUROS_MENSAL_DATA";
	
	// [OPCIONAL] Data de cobrança de mora
	public static final String MORA_DATA = "MORA_DATA";
	
	// Instruções para apresentar no boleto
	public static final String INSTRUCOES = "INSTRUCOES";
	/**
	 * INSTRUCOES, INSTRUCOES_COBRANCA and the numbered INSTRUCAO_COBRANCA keys are all distinct
	 * texts. A value under one is not seen under another.
	 */
	public static final String INSTRUCAO_COBRANCA1 = "INSTRUCAO_COBRANCA1";
	public static final String INSTRUCAO_COBRANCA2 = "INSTRUCAO_COBRANCA2";
	public static final String INSTRUCOES_COBRANCA = "INSTRUCOES_COBRANCA";
	public static final String INSTRUCAO_COBRANCA_CODIGO = "INSTRUCAO_COBRANCA_CODIGO";
	/**
	 * Business days and calendar days use separate keys. The same pairing repeats for NEGATIVAR_*
	 * and PROTESTO_*.
	 */
	public static final String INSTRUCAO_COBRANCA_DIAS_UTEIS = "INSTRUCAO_COBRANCA_DIAS_UTEIS";
	public static final String INSTRUCAO_COBRANCA_DIAS_CORRIDOS = "INSTRUCAO_COBRANCA_DIAS_CORRIDOS";
	public static final String INSTRUCAO_COBRANCA_DATA = "INSTRUCAO_COBRANCA_DATA";
	
	/**
	 * NEGATIVAR_DIAS_CORRIDOS and NEGATIVAR_DIAS_UTEIS are distinct keys. One does not fall back
	 * to the other.
	 */
	public static final String NEGATIVAR_DIAS_CORRIDOS = "NEGATIVAR_DIAS_CORRIDOS";
	public static final String NEGATIVAR_DIAS_UTEIS = "NEGATIVAR_DIAS_UTEIS";
	
	/**
	 * PROTESTO_DIAS_CORRIDOS and PROTESTO_DIAS_UTEIS are likewise distinct keys with no fallback.
	 */
	public static final String PROTESTO_DIAS_CORRIDOS = "PROTESTO_DIAS_CORRIDOS";
	public static final String PROTESTO_DIAS_UTEIS = "PROTESTO_DIAS_UTEIS";
	
	
	/**
	 * ARQUIVO_* keys are separate from the per-boleto date keys such as DATA_EMISSAO.
	 */
	public static final String ARQUIVO_DATA_GERACAO = "ARQUIVO_DATA_GERACAO";
	
	/**
	 * A key distinct from INSTRUCAO_COBRANCA_DATA despite the similar name.
	 */
	public static final String DATA_INSTRUCAO = "DATA_INSTRUCAO";
	
	/*
	 * Tipo de chave de endereçamento para recebimento do pagamento do boleto relacionada a conta do beneficiário.
	 * 
	 * Tipos de chave aceitos pelo Pix:
	 * EVP (Endereço Virtual de Pagamento)
	 * E-mail
	 * CNPJ
	 * CPF
	 * Telefone
	 */
	public static final String PIX_RECEBEDOR_CHAVE_TIPO = "PIX_RECEBEDOR_CHAVE_TIPO";
	
	/*
	 * Chave de endereçamento para recebimento do pagamento do boleto relacionada a conta do beneficiário.
	 * A chave dever ser preenchida de acordo com o tipo informado no parâmetro PIX_RECEBEDOR_CHAVE_TIPO
	 */
	public static final String PIX_RECEBEDOR_CHAVE_CODIGO = "PIX_RECEBEDOR_CHAVE_CODIGO";
	
	// Solicita que seja gerado o código PIX (QRCODE) para ser impresso e associado ao boleto
	public static final String BOLETO_GERAR_PIX = "BOLETO_GERAR_PIX";
	
	// Código para pagamento via PIX a ser associado ao código de barras (alternativa ao CODIGO_BARRAS e LINHA_DIGITAVEL).
	public static final String PIX_QRCODE = "PIX_QRCODE";
	
	// Código TXID para reconciliação de pagamento via PIX
	public static final String PIX_TXID = "PIX_TXID";
	
	// Código interno do boleto (identifica unicamente o boleto, usado para reconciliação bancária)
	public static final String BOLETO_ID = "BOLETO_ID";
	
	// False = Em produção | True = Simulação 
	public static final String SIMULACAO = "SIMULACAO";
	
	/**
	 * The HTTP_* keys name the parts of an HTTP exchange: URL, method, request and response bodies
	 * and headers, and status.
	 */
	public static final String HTTP_URL = "HTTP_URL";
	
	public static final String HTTP_METODO = "HTTP_METODO";
	
	public static final String HTTP_REQUISICAO = "HTTP_REQUISICAO";
	
	public static final String HTTP_REQUISICAO_CABECALHOS = "HTTP_REQUISICAO_CABECALHOS";
	
	public static final String HTTP_RESPOSTA_CABECALHOS = "HTTP_RESPOSTA_CABECALHOS";
	
	public static final String HTTP_RESPOSTA = "HTTP_RESPOSTA";
	
	/**
	 * The status code and status message are kept under separate keys.
	 */
	public static final String HTTP_STATUS_CODE = "HTTP_STATUS_CODE";
	
	public static final String HTTP_STATUS_MESSAGE = "HTTP_STATUS_MESSAGE";
	
	/**
	 * The certificate file and its password use separate keys.
	 */
	public static final String CERTIFICADO_ARQUIVO = "CERTIFICADO_ARQUIVO";
	
	public static final String CERTIFICADO_SENHA = "CERTIFICADO_SENHA";

	/**
	 * These two key texts are lowercase, unlike every other key in this class. Lookups are
	 * case-sensitive, so use the constants.
	 */
	public static final String CLIENT_ID = "client_id";
	
	public static final String CLIENT_SECRET = "client_secret";

	/**
	 * The key text is "ESCOPOS", without the PARAM_ prefix of the constant name.
	 */
	public static final String PARAM_ESCOPOS = "ESCOPOS";
	
	/**
	 * The key for the reason stored with a cancellation.
	 */
	public static final String MOTIVO_CANCELAMENTO = "MOTIVO_CANCELAMENTO";
	
	/**
	 * The record count and sequence number are file-level keys, separate from per-boleto keys.
	 */
	public static final String ARQUIVO_NUM_REGISTROS = "ARQUIVO_NUM_REGISTROS";
	
	public static final String ARQUIVO_NUM_SEQUENCIAL = "ARQUIVO_NUM_SEQUENCIAL";

	// Nome do autor dos eventos
	public static final String AUTOR_NOME = "AUTOR_NOME";
	
	// Código do Banco no formato FEBRABAN
	public static final String BANCO = "BANCO";

	// Modelo de impressão do boleto
	public static final String IMPRESSAO_MODELO = "IMPRESSAO_MODELO";

	/**
	 * A key separate from NOSSO_NUMERO and DOCUMENTO_NUMERO.
	 */
	public static final String SEU_NUMERO = "SEU_NUMERO";
	
	/**
	 * A key separate from DATA_PAGAMENTO and DATA_PROCESSAMENTO.
	 */
	public static final String DATA_CREDITO = "DATA_CREDITO";
}
