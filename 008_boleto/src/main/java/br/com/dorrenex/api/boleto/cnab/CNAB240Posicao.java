package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

/**
 * Builds a CNAB 240 remessa with one lot: file header, lot header, P and Q records (plus R when
 * needed) per boleto, lot trailer and file trailer. Subclasses supply the layout versions, and
 * Santander overrides the bank code and name.
 */
public abstract class CNAB240Posicao extends CNAB240 {
	private String 			agencia;
	private String 			agenciaDV;
	private String 			conta;
	private String 			contaDV;
	private BigInteger 		cnpjEmpresa;
	private String 			nomeEmpresa;
	/**
	 * Holds the finished records, each followed by CRLF; linhaAtual is the record being built.
	 */
	protected StringBuffer 	buffer = new StringBuffer();
	private StringBuffer 	linhaAtual;
	private int 			numRegistros = 0;
	private boolean 		finalizado;
	private int 			qtdDetalhesP;
	private int 			qtdDetalhesQ;
	private int 			qtdDetalhesR;
	private double 			valorTotalTitulos = 0;
	private BigInteger 		numRemessa;
	
	// ----------------------------------------------------------------------------------------------
    public CNAB240Posicao() throws L2Exception {
    }

    // ----------------------------------------------------------------------------------------------	
	public void setDadosCedente(Map<String, Object> pDados) throws L2Exception {
		// super runs first so the cedente data it handles is in place before the headers are
		// written.
		super.setDadosCedente(pDados);
		
		nomeEmpresa = String.valueOf(pDados.get("BENEFICIARIO_NOME")); 
		cnpjEmpresa = new BigInteger(StrUtils.somenteNumeros(getString(pDados, new String[]{"BENEFICIARIO_DOCUMENTO", "BENEFICIARIO_DOC", "CNPJ"})));
		String v = getString(pDados, new String[]{"NUMERO_REMESSA", "ARQUIVO_NUM_SEQUENCIAL"});
		// An absent or empty number gives remessa 0; a non-numeric value makes BigInteger throw.
		if (StrUtils.isNullOrEmpty(v)) numRemessa = BigInteger.ZERO; else numRemessa = new BigInteger(v);
		
		agencia = getString(pDados, "AGENCIA_NUMERO");
		agenciaDV = getString(pDados, new String[]{"AGENCIA_DV", "AGENCIA_NUMERO_DV"});
		 
		// Account digits are left-padded with zeros to getContaNumeroTamanho(), which is 8 here,
		// so "12345" becomes "00012345".
		conta = StrUtils.concatLeft(StrUtils.somenteNumeros(String.valueOf(pDados.get("CONTA_CORRENTE_NUMERO"))), getContaNumeroTamanho(), "0");
		contaDV = String.valueOf(pDados.get("CONTA_CORRENTE_DV"));
		
		// The file header must be the first record and the lot header the second. Both read the
		// company and account fields set above, so those assignments must stay before these calls.
		// Call this once, before any addDetalhe.
		addHeaderArquivo(pDados);
		addHeaderLote(pDados);
	}
	
	// ----------------------------------------------------------------------------------------------
	protected int getContaNumeroTamanho() {
		return 8;
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getContaDV() {
		return contaDV;
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getAgencia() {
		return agencia;
	}
		
	// ----------------------------------------------------------------------------------------------
	protected String getAgenciaDV() {
		return agenciaDV;
	}
		
	// ----------------------------------------------------------------------------------------------
	private void addHeaderArquivo(Map<String, Object> pDados) {
		novaLinha();
		addHeaderArquivoFields(pDados);
		fimRegistro();
	}
	
	// ----------------------------------------------------------------------------------------------
	private void addHeaderLote(Map<String, Object> pDados) {
		novaLinha();
		addHeaderLoteFields(pDados);
		fimRegistro();
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addHeaderLoteFields(Map<String, Object> pDados) {
		setPosition(4,7,"0001"); 									// Código do Lote
		setPosition(8,8,"1"); 										// Tipo de Registro
		setPosition(9,9,"R"); 										// Tipo de Operacao
		setPosition(10,11,"01"); 									// Tipo de Pagamento
		setPosition(12,13,"  "); 									// Espacos
		setPosition(14,16,getVersaoLayoutLote(pDados)); 			// Versão
		setPosition(17,17," "); 									// Espaços
		setPosition(18,18,"2"); 									// Tipo de Pessoa 1 = CPF 2= CNPJ
		setPosition(19,33,cnpjEmpresa); 							// CNPJ da empresa
		setPosition(34,53,""); 										// Convênio  
		setPosition(54,58,getAgencia(), "0", true); 				// Agência sem DV
		setPosition(59,59,getAgenciaDV()); 							// DV da Agencia
		setPosition(60,71,getConta(), "0", true); 					// Conta sem DV
		setPosition(72,72,getContaDV()); 							// DV da conta
		setPosition(73,73," "); 									// Espacos
		setPosition(74,103,nomeEmpresa); 							// Nome empresa
		setPosition(104,143,pDados, "INFORMACAO1"); 				// Mensagem 1
		setPosition(144,183,pDados, "INFORMACAO2"); 				// Mensagem 2
		Date dt = getDate(pDados, "ARQUIVO_DATA_GRAVACAO");
		// A missing recording date falls back to the current time.
		if (dt == null) dt = new Date(); 
		setPosition(184,191,numRemessa); 							// Num remessa
		setPosition(192,199,dt); 									// Data remessa
		setPosition(200,207,"00000000"); 							// Zeros
		setPosition(208,240,""); 									// Espacos
	}
	
	// ----------------------------------------------------------------------------------------------
	protected abstract String getVersaoLayoutLote();
	protected String getVersaoLayoutLote(Map<String, Object> pDados) {
		// A map entry overrides the subclass default whenever the key exists.
		if (pDados.containsKey("LOTE_LAYOUT_VERSAO")) {
			return String.valueOf(pDados.get("LOTE_LAYOUT_VERSAO"));
		} else {
			return getVersaoLayoutLote();
		}
	}

	// ----------------------------------------------------------------------------------------------
	protected void addHeaderArquivoFields(Map<String, Object> pDados) {
		setPosition(1,3,getCodBanco()); 			// Código Banco 
		setPosition(4,7,"0000"); 					// Definição
		setPosition(8,8,"0"); 						// Tipo de Registro
		setPosition(9,17,""); 						// Espaços
		setPosition(18,18,"2"); 					// Tipo de Pessoa 1 = CPF 2= CNPJ
		setPosition(19,32,cnpjEmpresa); 			// CNPJ da empresa
		setPosition(33,52,""); 
		setPosition(53,57,getAgencia(), "0", true);	// Agência sem DV
		setPosition(58,58,getAgenciaDV()); 			// DV da Agencia
		setPosition(59,70,getConta(), "0", true);	// Conta sem DV
		setPosition(71,71,getContaDV()); 			// DV da conta
		setPosition(72,72,"0"); 					// Dígito verificador da Agência/Conta
		setPosition(73,102,nomeEmpresa); 			// Nome empresa
		setPosition(103,132,getDescBanco()); 		// Descr Banco
		setPosition(133,142,""); 					// Espaços
		setPosition(143,143,"1"); 					// Código Remessa
		Date dt = getDate(pDados, "ARQUIVO_DATA_GERACAO");
		// The same dt feeds both the date at 144 and the time at 152, so they describe one
		// instant.
		if (dt == null) dt = new Date();
		setPosition(144,151,dt); 					// Data Geração arquivo
		setPosition(152,157,DateUtils.format(dt, "HHmmss")); // Hora geração
		setPosition(158,163,numRemessa); 			// Numero do arquivo
		setPosition(164,166,getLayoutArquivo(pDados)); // Versão do layout do arquivo
		setPosition(167,171,"00000"); 				// Densidade de gravação do arquivo
		setPosition(172,191,""); 					// Reservado uso futuro
		setPosition(192,211,""); 					// Reservado empresa
		setPosition(212,240,""); 					// Reservado banco
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getLayoutArquivo(Map<String, Object> pDados) {
		// A map entry overrides the subclass default whenever the key exists.
		if (pDados.containsKey("ARQUIVO_LAYOUT_VERSAO")) {
			return String.valueOf(pDados.get("ARQUIVO_LAYOUT_VERSAO"));
		} else {
			return getLayoutArquivo();
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	protected abstract String getLayoutArquivo();

	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, BigInteger valor) {
		// Zero-padded on the left to the field width, so 42 in (184,191) becomes 00000042.
		setPosition(inicio, fim, StrUtils.concatLeft(String.valueOf(valor), fim - inicio +1, "0"));
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, int valor) {
		setPosition(inicio, fim, StrUtils.concatLeft(String.valueOf(valor), fim - inicio +1, "0"));
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, Double valor) {
		if (valor != null) { 
			// Amounts are written in cents without a decimal point, zero-padded on the left:
			// 150.75 in a 15-wide field becomes 000000000015075. A null value leaves the field
			// blank.
			setPosition(inicio, fim, BigInteger.valueOf(Math.round(valor*100)));
		} else {
			setPosition(inicio, fim, "");
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, Date valor) {
		// Only 6-wide (ddMMyy) and 8-wide (ddMMyyyy) fields are filled; any other width is left as
		// it was. A null date becomes all zeros.
		if (valor == null) {
			if (fim - inicio +1 == 6) {
				setPosition(inicio, fim, "000000");
			}
			if (fim - inicio +1 == 8) {
				setPosition(inicio, fim, "00000000");
			}
		} else {
			if (fim - inicio +1 == 6) {
				setPosition(inicio, fim, DateUtils.format(valor, "ddMMyy"));
			}
			if (fim - inicio +1 == 8) {
				setPosition(inicio, fim, DateUtils.format(valor, "ddMMyyyy"));
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, String valor, String padrao,  boolean direita) {
		int tam = fim - inicio +1;
		// direita right-aligns the value, filling on the left with padrao; otherwise the fill goes
		// on the right.
		setPosition(inicio, fim, direita ? StrUtils.concatLeft(valor, tam, padrao) : StrUtils.concatRight(valor, padrao, tam));
	}

	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, String valor) {
		int tam = fim - inicio +1;
		if (valor == null) {
			valor = StrUtils.concatRight("", " ", tam);
		} else if (valor.length() < tam) {
			valor = StrUtils.concatRight(valor, " ", tam);
		} else if (valor.length() > tam) {
			valor = valor.substring(0, tam);
		}
		// Positions are 1-based and inclusive, so (inicio-1, fim) covers exactly fim-inicio+1
		// characters. valor is padded or cut to that width above so every record stays 240
		// characters long. For example, (4,7) replaces indices 3 to 6.
		linhaAtual.replace(inicio-1, fim, valor);
	}
	
	// ----------------------------------------------------------------------------------------------
	private void novaLinha() {
		// Each record starts as the 3-character bank code followed by 237 blanks, so any position
		// no setter touches goes out as a space.
		linhaAtual = new StringBuffer(240);
		linhaAtual.append(getCodBanco());
		linhaAtual.append( StrUtils.concatRight(" "," ", 237));
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void novaLinha(String segmento) {
		novaLinha();
		setPosition(4,7,"0001"); 		// Código do Lote
		setPosition(8,8,"3"); 			// Tipo de Registro
		// One counter numbers P, Q and R records alike, starting at 1. The first boleto gets P=1,
		// Q=2 and R=3 if present, and the next P continues from there.
		setPosition(9,13, incRegistro()); 	// Núm sequencial do registro dentro do lote
		setPosition(14,14,segmento); 	// Segmento
	}
	
	// ----------------------------------------------------------------------------------------------
	public void addDetalhe(Map<String, Object> pDados) throws Exception {
		novaLinha("P");
		addDetailsFieldsP(pDados);
		fimRegistro();
		qtdDetalhesP++;

		novaLinha("Q");
		addDetailsFieldsQ(pDados);
		fimRegistro();
		qtdDetalhesQ++;

		// P and Q are written for every boleto, but R only when hasR finds a discount or a late
		// fine. This changes the counts written in both trailers.
		if (hasR(pDados)) {
			novaLinha("R");
			addDetailsFieldsR(pDados);
			fimRegistro();
			qtdDetalhesR++;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	private boolean hasR(Map<String, Object> pDados) {
		// The early-payment discount (DESCONTO_ANTECIPACAO_VALOR) is written in segment P, so it
		// does not trigger R.
		if (getDouble(pDados, "DESCONTO_VALOR", 0D) > 0) return true;
		if (getDouble(pDados, "MULTA_ATRASO_PERCENTUAL", 0D) > 0) return true;
		if (getDouble(pDados, "MULTA_ATRASO_VALOR", 0D) > 0) return true;
		
		return false;
	}

	// ----------------------------------------------------------------------------------------------
	protected String calcNossoNumeroDv(Map<String, Object> pDados) throws Exception {
		return br.com.dorrenex.api.boleto.MakerProxy.l2sCalcularBoletoBancario(pDados).get(0).get("NOSSO_NUMERO_DV");
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addDetailsFieldsP(Map<String, Object> pDados) throws Exception {
		setPosition(15,15," "); 				 		// Segmento
		String x = getString(pDados, "OCORRENCIA");
		// The movement code defaults to "01" when OCORRENCIA is empty.
		if (StrUtils.isNullOrEmpty(x)) x = "01";
		setPosition(16,17, x); 							// Código de movimento. 
		setPosition(18,22,getAgencia(), "0", true); 	// Agencia
		setPosition(23,23,getAgenciaDV());	 			// DV da Agencia
		setPosition(24,35,getConta(), "0", true); 		// Conta sem DV
		setPosition(36,36,getContaDV()); 				// DV da conta
		setPosition(37,37," "); 						// Espaço
		setPosition(38,57,getCampoLivre(pDados)); 		// Número do boleto único no banco, segmentado por tipo de convênio
		setPosition(58,58,pDados, "CARTEIRA", FORMATO_INTEIRO); 		// Carteira *** 01 – Cobrança Simples; 04–Cobrança Simples Carteira Eletrônica (CSE). ***
		setPosition(59,59,"0"); 						// Modalidade de cobrança 0 case carteira-01
		setPosition(60,60," "); 						// Espaço
		x = getString(pDados, "EMISSAO_BOLETO");
		if (StrUtils.isNullOrEmpty(x)) x = "2";
		setPosition(61,61,x); 							// EMissão boleto. 1- beneficiario, 2 - banco
		x = getString(pDados, "DISTRIBUICAO_BOLETO");
		if (StrUtils.isNullOrEmpty(x)) x = "2";
		setPosition(62,62, x); 							// Distribuição boleto. 1- beneficiario, 2 - banco
		setPosition(63,77, pDados, "DOCUMENTO_NUMERO");	// Num Documento
		Date dataVencimento = getDate(pDados, "DATA_VENCIMENTO");
		setPosition(78,85, dataVencimento); 			// Venciento. ddMMaaaa
		setPosition(86,100, pDados, "VALOR_BOLETO", FORMATO_MOEDA);// Valor do título
		setPosition(101,105,"00000"); 					// Agencia do cobrador
		setPosition(106,106," "); 						// Espaço
		setPosition(107,108, getEspecie(pDados)); 		// DUP, DM, NP, RC, CC, FAT. 	Espécie documento 4.4	S 		Alfa 2	ver tab
		String aceite = getString(pDados, new String[]{"DOCUMENTO_ACEITE", "ACEITE"}); 
		// Only the listed spellings are mapped. Anything else passes through and is cut to one
		// character, so "ACEITO" is written as "A".
		if (StrUtils.isNullOrEmpty(aceite) || "NAO".equalsIgnoreCase(aceite) || "NÃO".equalsIgnoreCase(aceite) || "N".equalsIgnoreCase(aceite)) aceite = "N"; 
		else if ("S".equalsIgnoreCase(aceite) || "SIM".equalsIgnoreCase(aceite) || "T".equalsIgnoreCase(aceite) || "TRUE".equalsIgnoreCase(aceite) || "YES".equalsIgnoreCase(aceite) || "Y".equalsIgnoreCase(aceite)) 
			aceite = "A";
		setPosition(109,109, aceite); 					// Aceite. A = aceite, N = não aceite
		setPosition(110,117,pDados, "DATA_EMISSAO", FORMATO_DATA); // Data emissão .ddMMaaaa
		double valorJurosDia = getDouble(pDados, "JUROS_VALOR_DIARIO", 0D);
		double percJurosDia = getDouble(pDados, "JUROS_PERCENTUAL_MENSAL", 0D);
		// A daily value takes precedence over a monthly rate when both are given, and interest
		// counts from the due date in either case.
		if (valorJurosDia > 0) {
			setPosition(118,118,"1"); 						// 1=Valor por dia 2-Taxa mensal 3=Isenta 
			setPosition(119,126,dataVencimento); 			// Data a partir da qual terá juros de mora. Ddmmaaaa
			setPosition(127,141,valorJurosDia); 			// Valor 
		} else if (percJurosDia > 0) {
			setPosition(118,118,"2"); 						// 1=Valor por dia 2-Taxa mensal 3=Isenta 
			setPosition(119,126,dataVencimento); 			// Data a partir da qual terá juros de mora. Ddmmaaaa
			setPosition(127,141,percJurosDia); 				// Valor 
		} else {
			setPosition(118,118,"0"); 						// 1=Valor por dia 2-Taxa mensal 3=Isenta 
			setPosition(119,126,0); 						// Data a partir da qual terá juros de mora. Ddmmaaaa
			setPosition(127,141,percJurosDia); 				// Valor 
		}
		double valorAtecipacao = getDouble(pDados, "DESCONTO_ANTECIPACAO_VALOR", 0D);
		setPosition(142,142, valorAtecipacao == 0 ? "0" : "1"); 				// 0 - Desconto não concedido. 1 - Desconto concedido.   
		setPosition(143,150,pDados, "DESCONTO_ANTECIPACAO_DATA", FORMATO_DATA); 		// DDMMaaaa
		setPosition(151,165, valorAtecipacao); 				// Desconto atencipado
		setPosition(166,180, 0); 						// IOF
		setPosition(181,195, 0); 						// Abatimento a conceder ou cancelar.
		setPosition(196,220, pDados, "DOCUMENTO_NUMERO"); 				// Identificação do título da empresa
		setPosition(221,221, "3"); 						// 3 = não emitir nem receber do correio. 
		setPosition(222,223, 0); 						// Prazo de protesto ou devolução. Zeros
		setPosition(224,224, 0); 						// Dias do prazo, program ou default em branco
		setPosition(225,227, "000"); 					// Código moeda. ZEROS
		setPosition(228,229, "09"); 					// Uso exclusivo. Opcional. Não utilizada.
		setPosition(230,239, "0000000000"); 			// Zeros
		setPosition(240,240, " "); 						// Branco
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getCampoLivre(Map<String, Object> pDados) throws Exception {
		return getString(pDados, "NOSSO_NUMERO");
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addDetailsFieldsQ(Map<String, Object> pDados) throws Exception {
		setPosition(15,15," "); 				 		// Segmento
		String x = getString(pDados, "OCORRENCIA");
		if (StrUtils.isNullOrEmpty(x)) x = "01";
		setPosition(16,17, x); 				 			// Ocorrência
		
		String doc = getString(pDados, "NOSSO_NUMERO");
		String dv;
		if (StrUtils.isNullOrEmpty(getString(pDados, "NOSSO_NUMERO_DV")) && !StrUtils.isNullOrEmpty(doc)) {
			int tam = doc.length(); 
			dv = doc.substring(tam-1, tam);
			doc = doc.substring(0, tam-1);
		}
		doc = StrUtils.somenteNumeros(getString(pDados, "PAGADOR_DOCUMENTO"));
		String nome = getString(pDados, "PAGADOR_NOME");
		String logradouro = getString(pDados, "PAGADOR_LOGRADOURO");
		String bairro = getString(pDados, "PAGADOR_BAIRRO");
		String cep = getString(pDados, "PAGADOR_CEP");
		String cidade = getString(pDados, "PAGADOR_MUNICIPIO");
		String uf = getString(pDados, "PAGADOR_UF");
		
		setPosition(18,19, doc != null && doc.length() > 11 ? "2" : "1"); 		// Tipo de doc do pagador 1- cpf, 2 - cnpj
		setPosition(19,33, doc == null ? BigInteger.ZERO : BigInteger.valueOf(Long.parseLong(doc))); 		// doc do pagador 
		setPosition(34,73, nome); 		// Nombre do pagador
		setPosition(74,113, logradouro); 		// Logradopuro
		setPosition(114,128, bairro); 		// Bairro
		setPosition(129,136, cep); 		// CEP
		setPosition(137,151, cidade); 		// Cidade
		setPosition(152,153, uf); 		// UF
		
		String nomeAvalista = getString(pDados, "AVALISTA_NOME"); 
		String docAvalista = StrUtils.somenteNumeros(getString(pDados, "AVALISTA_DOCUMENTO")); 
		if (StrUtils.isNullOrEmpty(docAvalista)) {
			setPosition(154,154, "0");  		// Tipo inscrição avalista
			setPosition(155,169, 0);  		// Documento Avalista
			setPosition(170,209, "");  		// Nome avalista
		} else {
			setPosition(154,154, docAvalista != null && docAvalista.length() > 11 ? "2" : "1");  		// Tipo inscrição avalista
			setPosition(155,169, docAvalista, "0", true);  		// Documento Avalista
			setPosition(170,209, nomeAvalista);  		// Nome avalista
		}
		
		setPosition(210,212, "000"); 					// Cod banco e compensação endereo pagador  
		setPosition(213,232, ""); 						// Nosso numero banco cedete 
		setPosition(233,240, ""); 						// Reservado
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addDetailsFieldsR(Map<String, Object> pDados) throws Exception {
		setPosition(15,15," "); 				 		// Segmento
		String x = getString(pDados, "OCORRENCIA");
		if (StrUtils.isNullOrEmpty(x)) x = "01";
		setPosition(16,17,x); 							// Ocorrência

		// Segmento R usado para desconto até a data informada
		Double valorDesconto = getDouble(pDados, "DESCONTO_VALOR", 0D);
		if (valorDesconto > 0) {
			Date dataDesconto = getDate(pDados, "DESCONTO_DATA_LIMITE"); 
			setPosition(18,18,1); 									// 1- valor fixo ate a data informada, 2- perc até a data
			setPosition(19,26,dataDesconto);						// até a data informada
			setPosition(27,41,valorDesconto);
		} else {
			// One run of 24 zeros covers discount type, date and value when no discount is given.
			setPosition(18,41,0);
		}
		setPosition(42,65,0);
		
		Date dtMulta = getDate(pDados, "MULTA_ATRASO_DATA");
		double valorMulta2 = getDouble(pDados, "MULTA_ATRASO_VALOR", 0D);
		double percMulta2 = getDouble(pDados, "MULTA_ATRASO_PERCENTUAL", 0D);
		
		if (valorMulta2 > 0) {
			setPosition(66,66, 1); 										// Tipo de multa: 1=Valor Fixo  2=Percentual
			setPosition(67,74,dtMulta); 								// Data da multa
			setPosition(75,89, valorMulta2); 							// Valor ou Percentual da multa
		} else if (percMulta2 > 0) {
			setPosition(66,66, 2); 										// Tipo de multa: 1=Valor Fixo  2=Percentual
			setPosition(67,74,dtMulta); 								// Data da multa
			setPosition(75,89, percMulta2); 							// Valor ou Percentual da multa
		} else {
			setPosition(66,66, 0); 										// Sem multa
			setPosition(67,74,(Date)null); 								// Data da multa
			setPosition(75,89, 0); 										// Valor ou Percentual da multa
		}
		setPosition(90,99,""); 											// Informação ao pagador
		setPosition(100,139,""); 										// Mensagem 3
		setPosition(140,179,""); 										// Mensagem 4
		setPosition(180,199,""); 										// Reservado
		setPosition(200,207,""); 										// Reservado
		setPosition(208,210,0); 										// Cod banco debito
		setPosition(211,215,0); 										// Agência débit
		setPosition(216,216,""); 										// Conta coorrente débito
		setPosition(217,228,0); 										// Dígito verificador ag/comfa debito
		setPosition(229,229,""); 										// Aviso débito
		setPosition(230,230,""); 										// Reservado
		setPosition(231,231,0); 										// Código de ocorrencia
		setPosition(232,240,""); 										// Reservado 
	}
		
	// ----------------------------------------------------------------------------------------------
	protected String getEspecie(Map<String, Object> pDados) {
		String esp = getString(pDados, "DOCUMENTO_ESPECIE");
		// When no species is given, "99" is used.
		if (StrUtils.isNullOrEmpty(esp)) esp = "99";
		return esp;
	}
	
	// ----------------------------------------------------------------------------------------------
	protected int incRegistro() {
		return ++numRegistros;
	}

	// ----------------------------------------------------------------------------------------------
	public String toString() {
		// Writes the trailers on the first call, so call this only once every addDetalhe is done.
		// Later calls return the same text without adding trailers again.
		close(null);
		return buffer.toString();
	}
	
	// ----------------------------------------------------------------------------------------------
	public void close(Map<String, Object> pDados) {
		// The flag keeps the lot and file trailers from being appended twice when both close and
		// toString run.
		if (!finalizado) {
			addFooter(pDados);
			finalizado = true;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addFooter(Map<String, Object> pDados) {
		addTraillerLote();
		addTraillerArquivo();
	}
	
	// ----------------------------------------------------------------------------------------------
	private void addTraillerLote() {
		novaLinha();
		setPosition(1,3,getCodBanco());		// Código do Banco
		setPosition(4,7,"0001"); 			// Código do Lote
		setPosition(8,8,"5"); 				// Tipo de Registro
		setPosition(9,17,""); 				// Reservado
		// Records in the lot are every P, Q and R detail plus the lot header and trailer. Three
		// boletos, one of them with a discount, give 3 + 3 + 1 + 2 = 9.
		setPosition(18,23,qtdDetalhesP + qtdDetalhesQ + qtdDetalhesR + 2);// Qtd registros. 2 é header e tailler
		setPosition(24,29,0); 				// Qtd simples
		setPosition(30,46,0); 				// Qtd total
		setPosition(47,52,0); 				// Qtd cobrança
		setPosition(53,69,0); 				// Total cobrança
		setPosition(70,75,0); 				// Qt caucionada
		setPosition(76,92,0); 				// Total caucionada
		setPosition(93,98,0); 				// Qt descontada
		setPosition(99,115,0); 				// Total descontada
		setPosition(116,123,""); 			// Num Aviso
		setPosition(124,240,""); 			// Espacos
		fimRegistro();
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getNomeEmpresa() {
		return nomeEmpresa;
	}
	
	// ----------------------------------------------------------------------------------------------
	protected String getConta() {
		return conta;
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void addTraillerArquivo() {
		novaLinha();
		setPosition(1,3,getCodBanco());		// Código do Banco
		setPosition(4,7,"9999"); 			// Código do Lote
		setPosition(8,8,"9"); 				// Tipo de Registro
		setPosition(9,17,""); 				// Brancos
		setPosition(18,23,1); 				// Qt lotes
		// The lot count plus the file header and trailer, so the example above gives 11.
		setPosition(24,29,qtdDetalhesP + qtdDetalhesQ + qtdDetalhesR + 2 + 2); 			// Qt registros
		setPosition(30,35,"000000"); 		// Zeros
		setPosition(36,240,""); 			// Brancos
		fimRegistro();
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void fimRegistro() {
		this.buffer.append(linhaAtual);
		this.buffer.append("\r\n");
	}

	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, Map<String, Object> pDados, String campo) {
		setPosition(inicio, fim, pDados, campo, FORMATO_TEXTO);
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, Map<String, Object> pDados, String[] pCampos, int pTipo) {
		// The first key present in the map wins. When none is present, the first name is used, so
		// the field is filled as for a missing key.
		for (String s : pCampos) {
			if (pDados.containsKey(s)) {
				setPosition(inicio, fim, pDados, s, pTipo);
				return;
			}
		}
		
		setPosition(inicio, fim, pDados, pCampos[0], pTipo);
	}

	// ----------------------------------------------------------------------------------------------
	protected void setPosition(int inicio, int fim, Map<String, Object> pDados, String campo, int pTipo) {
		// 0 is text, 99 a date, 11 an integer and 12 an amount in cents; any other type writes
		// nothing and keeps the blanks.
		switch (pTipo) {
		case FORMATO_TEXTO:		// texto
			setPosition(inicio, fim, getString(pDados, campo));
			break;
		case FORMATO_DATA:	// data
			setPosition(inicio, fim, getDate(pDados, campo));
			break;
		case FORMATO_INTEIRO:	// inteiro
			setPosition(inicio, fim, getInt(pDados, campo));
			break;
		case FORMATO_MOEDA:	// valor decimal
			setPosition(inicio, fim, getDouble(pDados, campo));
			break;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	@Override
	public int getQuantidadeDetalhes() {
		// Each boleto adds exactly one P, so this is the number of boletos.
		return qtdDetalhesP;
	}

	// ----------------------------------------------------------------------------------------------
	public Map<String, Object> getBoleto(Map<String, Object> pDados, String linha) {
		// Positions here index the incoming line passed as argument, not the records built by this
		// class. Segment T starts a boleto, segment U completes the boleto of the T before it (pDados);
		// header, trailer and other records give null.
		Map<String, Object> boleto = super.getBoleto(pDados, linha);
		if (boleto == null || !"3".equals(getItem(linha, 8, 8))) return null;

		if ("T".equals(getItem(linha, 14, 14))) {
			boleto.put("TIPO_OCORRENCIA", getItem(linha, 16, 17));
			boleto.put("CARTEIRA", getString(linha, 58, 58));
			boleto.put("AGENCIA_NUMERO", getString(linha, 18, 22));
			boleto.put("AGENCIA_DV", getString(linha, 23, 23));
			boleto.put("CONTA_CORRENTE_NUMERO", getString(linha, 24, 35));
			boleto.put("CONTA_CORRENTE_DV", getString(linha, 36, 36));
			String nossoNumero = getString(linha, 38, 57);
			boleto.put("NOSSO_NUMERO", nossoNumero);
			// nao existe digito de controle nestes casos
			boleto.put("NOSSO_NUMERO_DV", null);
			boleto.put("NOSSO_NUMERO_COMPLETO", nossoNumero);
			boleto.put("DOCUMENTO_NUMERO", getString(linha, 59, 73));
			boleto.put("DATA_VENCIMENTO", getDate(linha, 74, 81));
			boleto.put("VALOR_BOLETO", getMoeda(linha, 82, 96));
			boleto.put("VALOR_TARIFAS", getMoeda(linha, 199, 213));
			return boleto;
		}
		if ("U".equals(getItem(linha, 14, 14)) && pDados != null) {
			pDados.put("VALOR_ACRESCIMOS", getMoeda(linha, 18, 32));
			pDados.put("VALOR_DESCONTOS", getMoeda(linha, 33, 47));
			pDados.put("VALOR_ABATIMENTOS", getMoeda(linha, 48, 62));
			pDados.put("VALOR_IOF", getMoeda(linha, 63, 77));
			pDados.put("VALOR_RECEBIDO", getMoeda(linha, 78, 92));
			pDados.put("VALOR_LIQUIDO", getMoeda(linha, 93, 107));
			pDados.put("DATA_OCORRENCIA", getDate(linha, 138, 145));
			pDados.put("DATA_CREDITO", getDate(linha, 146, 153));
		}
		return null;
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public Map<String, Object> getResumo(String linha) {
		Map<String, Object> resumo = super.getResumo(linha);
		resumo.put("BENEFICIARIO_CODIGO", getString(linha, 33, 52));
		return resumo;
	}
}
