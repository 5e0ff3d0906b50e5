/*
 * Builds a CNAB 400 remittance file as fixed-width text, one 400-character record at a time.
 * setDadosCedente stores the beneficiary data and writes the header record "0". Each addDetalhe
 * call writes one detail record, and close, or the first toString call, writes the trailer record
 * "9". Every record starts from novaLinha, is filled through the setPosition overloads on 1-based
 * inclusive ranges, and is appended to the shared buffer by fimRegistro. setDadosCedente must run
 * before any addDetalhe so that the header comes first in the buffer.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.boleto.MakerProxy;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

/**
 * Base para arquivos CNAB 400 montados por posição
 *
 */
public abstract class CNAB400Posicao extends CNAB400
{

	/**
	 * Format codes read by the switch in the map-reading setPosition. Any other code writes
	 * nothing, so that range keeps its blanks.
	 */
	protected static final int FORMATO_TEXTO = 0;
	protected static final int FORMATO_INTEIRO = 11;
	protected static final int FORMATO_MOEDA = 12;
	protected static final int FORMATO_DATA = 99;

	private String agencia;
	private String agenciaDV;
	private String conta;
	private String contaDV;
	private String nomeEmpresa;
	private String codigo;

	/**
	 * Holds the finished records, each one followed by CRLF.
	 */
	protected StringBuffer buffer = new StringBuffer();
	/**
	 * The record being filled. It is replaced by novaLinha and copied into buffer by fimRegistro.
	 */
	private StringBuffer linhaAtual;

	/**
	 * Counts every record opened, header and trailer included, and gives each record its sequence
	 * number.
	 */
	private int numRegistros = 0;

	private boolean finalizado = false;
	private int qtdDetalhes;
	private String cnpjEmpresa;

	/**
	 * Running sum of VALOR_BOLETO over all detail records, written as cents in the trailer.
	 */
	private Double valorTotalTitulos = 0D;

	public CNAB400Posicao() throws L2Exception
	{
		super();
	}

	@Override
	public void setDadosCedente(Map<String, Object> dadosCedente) throws L2Exception
	{
		super.setDadosCedente(dadosCedente);

		this.nomeEmpresa = super.getString(dadosCedente, "BENEFICIARIO_NOME", true);
		this.cnpjEmpresa = StrUtils.somenteNumeros(super.getString(dadosCedente, new String[]
		{ "BENEFICIARIO_DOCUMENTO", "BENEFICIARIO_DOC" }));

		this.agencia = getString(dadosCedente, "AGENCIA_NUMERO", true);
		this.agenciaDV = getString(dadosCedente, new String[]
		{ "AGENCIA_DV", "AGENCIA_NUMERO_DV" });

		this.conta = extractContaCorrenteNum(dadosCedente);
		this.contaDV = String.valueOf(dadosCedente.get("CONTA_CORRENTE_DV"));
		this.codigo = String.valueOf(dadosCedente.get("BENEFICIARIO_CODIGO"));

		// The header is written last because addHeaderFields reads the fields set above.
		addHeader(dadosCedente);
	}

	protected String getBeneficiarioDoc()
	{
		return this.cnpjEmpresa;
	}

	protected String extractContaCorrenteNum(Map<String, Object> dadosCedente) throws L2Exception
	{
		// Keeps only the digits and left-pads them with zeros, so "12-3" becomes "00000123" at the
		// default width of 8.
		return StrUtils.concatLeft(StrUtils.somenteNumeros(String.valueOf(dadosCedente.get("CONTA_CORRENTE_NUMERO"))), getContaNumeroTamanho(), "0");
	}

	protected int getContaNumeroTamanho()
	{
		return 8;
	}

	protected String getContaDV()
	{
		return this.contaDV;
	}

	protected String getAgencia()
	{
		return this.agencia;
	}

	protected String getAgenciaDV()
	{
		return this.agenciaDV;
	}

	protected String getBeneficiarioCodigo()
	{
		return this.codigo;
	}

	protected void setBeneficiarioCodigo(String codigo)
	{
		this.codigo = codigo;
	}

	private void addHeader(Map<String, Object> dadosCedente) throws L2Exception
	{
		novaLinha("0");

		addHeaderFields(dadosCedente);

		addCustomFields(dadosCedente);

		fimRegistro();
	}

	// Chaves no formato "C<inicio>-<fim>" gravam o valor diretamente nessas posições
	private void addCustomFields(Map<String, Object> dados) throws L2Exception
	{
		if (dados == null)
		{
			return;
		}

		for (String atual : dados.keySet())
		{
			// A key such as "C101-110" writes its value into positions 101 to 110. These keys run
			// after the standard fields, so they overwrite them.
			if (atual.matches("C(\\d{1,3})-(\\d{1,3})"))
			{
				String[] partes = atual.substring(1).split("-");
				setPosition(Integer.parseInt(partes[0]), Integer.parseInt(partes[1]), getString(dados, atual));
			}
		}
	}

	protected void addHeaderFields(Map<String, Object> dadosCedente) throws L2Exception
	{
		setPosition(2, 2, "1"); // Identificação do Arquivo Remessa
		setPosition(3, 9, "REMESSA"); // Identificação por Extenso do Tipo de
										// Movimento
		setPosition(10, 11, "01"); // Código do Serviço
		setPosition(12, 26, "COBRANCA"); // Identificação por Extenso do Tipo de Serviço
		setPosition(27, 30, getAgencia()); // Agência
		setPosition(31, 36, getBeneficiarioCodigo()); // Conta
		setPosition(47, 76, this.nomeEmpresa); // Nome da Empresa
		setPosition(77, 79, getCodBanco()); // Código do Banco na Câmara de Compensação
		setPosition(80, 94, getDescBanco()); // Nome do Banco por Extenso
		// Falls back to the current date when ARQUIVO_DATA_GERACAO is absent.
		Date d = getDate(dadosCedente, "ARQUIVO_DATA_GERACAO");
		if (d == null)
		{
			d = new Date();
		}
		setPosition(95, 100, d); // Data de Gravação			
		// Blanks out the rest of the record up to the sequence number at 395.
		setPosition(101, 394, "");
	}

	protected void setPosition(int start, int end, long value)
	{
		// Zero-pads the number to the width of the range, so 5 in 2-7 becomes "000005". A longer
		// number is cut to its first digits by the String overload.
		setPosition(start, end, String.format("%0" + (end - start + 1) + "d", value));
	}

	protected void setPosition(int start, int end, Double value)
	{
		if (value != null)
		{
			// Turns reais into rounded cents, so 150.75 in a 13-wide range becomes
			// "0000000015075". A null value leaves the range blank.
			setPosition(start, end, Math.round(value.doubleValue() * 100D));
		}
		else
		{
			setPosition(start, end, "");
		}
	}

	protected void setPosition(int start, int end, Date value)
	{
		if (value == null)
		{
			setPosition(start, end, "");
		}
		// Width 6 uses ddMMyy and width 8 uses ddMMyyyy. Any other width writes no date.
		if (end - start + 1 == 6)
		{
			setPosition(start, end, DateUtils.format(value, "ddMMyy"));
		}
		if (end - start + 1 == 8)
		{
			setPosition(start, end, DateUtils.format(value, "ddMMyyyy"));
		}
	}

	protected void setPosition(int start, int end, String value, String fill, boolean left)
	{
		int limit = end - start + 1;

		// The fill goes on the left when left is true, so an 11-digit document in 4-17 gets three
		// leading zeros.
		setPosition(start, end, left ? StrUtils.concatLeft(value, limit, fill) : StrUtils.concatRight(value, fill, limit));
	}

	protected void setPosition(int start, int end, String value)
	{
		// Converts to a 0-based start. The 1-based inclusive end then works as the exclusive end
		// of replace, so 2-7 replaces indexes 1 to 6.
		int ini = start - 1;

		int limit = end - start + 1;

		// The value is forced to exactly the width of the range, which keeps the record at 400
		// characters.
		if (value == null)
		{
			value = StrUtils.concatRight("", " ", limit);
		}
		else if (value.length() < limit)
		{
			value = StrUtils.concatRight(value, " ", limit);
		}
		else if (value.length() > limit)
		{
			value = value.substring(0, limit);
		}

		linhaAtual.replace(ini, end, value);

	}

	protected void novaLinha(String tipo)
	{
		linhaAtual = new StringBuffer(400);
		linhaAtual.append(tipo);
		// 1 type character plus 393 spaces plus 6 sequence digits makes 400 characters.
		linhaAtual.append(StrUtils.concatRight(" ", " ", 393));
		linhaAtual.append(StrUtils.concatLeft(String.valueOf(incRegistro()), 6, "0"));

	}

	@Override
	public void addDetalhe(Map<String, Object> dadosBoleto) throws Exception
	{
		novaLinha(getTipoDetalhe());

		addDetailsFields(dadosBoleto);

		addCustomFields(dadosBoleto);

		fimRegistro();

		incDetalhes();
	}

	protected void incDetalhes()
	{
		qtdDetalhes++;
	}

	@SuppressWarnings("unchecked")
	protected String calcNossoNumeroDv(Map<String, Object> dadosBoleto) throws Exception
	{
		return MakerProxy.l2sCalcularBoletoBancario(dadosBoleto).get(0).get("NOSSO_NUMERO_DV");
	}

	protected void addDetailsFields(Map<String, Object> dadosBoleto) throws Exception
	{
		setPosition(2, 3, "02");

		String docBeneficiario = StrUtils.somenteNumeros(super.getString(dadosBoleto, new String[]
		{ "BENEFICIARIO_DOCUMENTO", "BENEFICIARIO_DOC" }));

		// The document given with the boleto takes priority. The beneficiary document from the
		// header is the fallback.
		if (StrUtils.isNullOrEmpty(docBeneficiario))
		{
			setPosition(4, 17, this.cnpjEmpresa, "0", true); // Identificação da empresa
		}
		else
		{
			setPosition(4, 17, docBeneficiario, "0", true);
		}

		String numeroDocumento = super.getString(dadosBoleto, "DOCUMENTO_NUMERO"); // //
																						// Identificação
																						// do
																						// título
																						// na
																						// empresa
		Date vencimento = getDate(dadosBoleto, "DATA_VENCIMENTO"); // Data de vencimento
		Double valorBoleto = getDouble(dadosBoleto, "VALOR_BOLETO"); // //
																			// Valor
																			// original
																			// do
																			// título

		setPosition(111, 120, numeroDocumento);
		setPosition(121, 126, vencimento);
		setPosition(127, 139, valorBoleto); // (valor do título/100)
		setPosition(140, 142, getCodBanco()); // Código do banco

		setPosition(143, 147, "00000"); // Código da agência cobradora
		// VALOR_BOLETO must be present, because adding a null Double here throws a
		// NullPointerException.
		this.valorTotalTitulos += valorBoleto;
	}

	protected int incRegistro()
	{
		// Pre-increment, so the header is record 1.
		return ++numRegistros;
	}

	@Override
	public String toString()
	{
		// The finalizado flag ensures that only the first call appends the trailer. The checked
		// exception is wrapped because toString cannot declare it.
		if (!finalizado)
		{
			try
			{
				this.close(null);
				finalizado = true;
			}
			catch (L2Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return buffer.toString();
	}

	@Override
	public void close(Map<String, Object> informacoes) throws L2Exception
	{
		// informacoes may be null, as toString passes, and addCustomFields then skips it.
		addFooter(informacoes);
	}

	protected String getNomeEmpresa()
	{
		return this.nomeEmpresa;
	}

	protected String getConta()
	{
		return this.conta;
	}

	@Override
	protected void addFooter(Map<String, Object> informacoes) throws L2Exception
	{
		novaLinha("9");

		// By now the count already includes this trailer, so a header, three details and a trailer
		// give 5.
		setPosition(2, 7, this.numRegistros);
		setPosition(8, 20, this.valorTotalTitulos);
		setPosition(21, 394, " ");

		// The bank-specific hook runs before the custom keys, so those keys can still overwrite
		// what it writes.
		addCustomFooter();

		addCustomFields(informacoes);

		fimRegistro();
	}

	protected void addCustomFooter()
	{

	}

	/**
	 * Must follow the filling of each record, or the record never reaches buffer.
	 */
	protected void fimRegistro()
	{
		buffer.append(linhaAtual);
		buffer.append("\r\n");
	}

	protected void setPosition(int inicio, int fim, Map<String, Object> dados, String chave) throws L2Exception
	{
		setPosition(inicio, fim, dados, chave, FORMATO_TEXTO);
	}

	protected void setPosition(int inicio, int fim, Map<String, Object> dados, String[] chaves, int formato) throws L2Exception
	{
		// The first key present in the map wins. If none is present, the first key is still used,
		// and the result is whatever the getter gives for a missing key.
		for (String atual : chaves)
		{
			if (dados.containsKey(atual))
			{
				setPosition(inicio, fim, dados, atual, formato);
				return;
			}
		}
		setPosition(inicio, fim, dados, chaves[0], formato);
	}

	protected void setPosition(int inicio, int fim, Map<String, Object> dados, String chave, int formato) throws L2Exception
	{
		switch (formato)
		{
		case FORMATO_TEXTO:
			setPosition(inicio, fim, getString(dados, chave));
			break;
		case FORMATO_INTEIRO:
			setPosition(inicio, fim, getBigInt(dados, chave).longValue());
			break;
		case FORMATO_MOEDA:
			setPosition(inicio, fim, getDouble(dados, chave));
			break;
		case FORMATO_DATA:
			setPosition(inicio, fim, getDate(dados, chave));
			break;
		}
	}

	@Override
	public int getQuantidadeDetalhes()
	{
		// Counts detail records only, not the header or the trailer.
		return this.qtdDetalhes;
	}

}
