/*
 * Base for 400-column CNAB files, used both to generate remittances and to read return files. For
 * generation it stores the beneficiary data map and offers typed readers (string, boolean, double,
 * int, BigInteger, date) over the maps given to addDetalhe, while subclasses implement the detail,
 * footer and close steps. For reading it slices rows by 1-based inclusive column ranges through
 * getItem. getResumo turns the header row into a summary map and getBoleto turns each detail row
 * into a boleto map, reading dates as ddMMyy and amounts with two implied decimals.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public abstract class CNAB400 implements CNABIntf
{
	/**
	 * Passed as the default to getDouble, so a missing amount becomes 0 rather than null.
	 */
	protected final static Double ZERO = new Double(0);
	protected final static String OCORRENCIA_BAIXA = "BAIXA";
	protected final static String OCORRENCIA_LIQUIDACAO = "LIQUIDACAO";
	protected final static String OCORRENCIA_ENTRADA = "ENTRADA";
	protected final static String OCORRENCIA_ALTERACAO = "ALTERACAO";
	protected final static String OCORRENCIA_TARIFA = "TARIFA";
	protected final static String OCORRENCIA_REJEITADO = "REJEITADO";
	/**
	 * Holds the map passed to setDadosCedente as given; getDadosCedente returns that same
	 * reference.
	 */
	private Map<String, Object> dadosCedente;

	/**
	 * getBoleto ignores any row whose first character differs from this value, and subclasses can
	 * override it.
	 */
	protected String getTipoDetalhe()
	{
		return "1";
	}

	protected abstract String getDescBanco();

	protected abstract String getCodBanco();

	public void setDadosCedente(Map<String, Object> dadosCedente) throws L2Exception
	{
		this.dadosCedente = dadosCedente;
	}

	protected Map<String, Object> getDadosCedente()
	{
		return this.dadosCedente;
	}

	public abstract void addDetalhe(Map<String, Object> dadosBoleto) throws Exception;

	protected abstract void addFooter(Map<String, Object> informacoes) throws L2Exception;

	public abstract void close(Map<String, Object> informacoes) throws L2Exception;

	/**
	 * Only a Boolean true or one of the strings true, t, S, sim or A, in any case, gives true. A
	 * missing key, a number such as 1, or any other string gives false.
	 */
	protected boolean getBoolean(Map<String, Object> map, String key)
	{
		Object o = map.get(key);
		if (o == null)
		{
			return false;
		}

		if ((o instanceof Boolean))
		{
			return ((Boolean)o).booleanValue();
		}

		if ((o instanceof String))
		{
			String s = (String)o;
			return ("true".equalsIgnoreCase(s)) || ("t".equalsIgnoreCase(s)) || ("S".equalsIgnoreCase(s))
			    || ("sim".equalsIgnoreCase(s)) || ("A".equalsIgnoreCase(s));
		}

		return false;
	}

	protected String getString(Map<String, Object> map, String key) throws L2Exception
	{
		return getString(map, key, false);
	}

	/**
	 * A present value goes through String.valueOf and trim, so a blank value that is not required
	 * comes back as an empty string, not null. A required key throws L2Exception when it is
	 * missing or blank after trimming.
	 */
	protected String getString(Map<String, Object> map, String key, boolean obrigatorio) throws L2Exception
	{
		Object o = map.get(key);
		if (o == null)
		{
			if (obrigatorio)
			{
				throw new L2Exception(String.format("Item obrigatório não foi informado ('%s')", new Object[] {key}));
			}

			return null;
		}

		String s = String.valueOf(o).trim();
		if ((obrigatorio) && (StrUtils.isNullOrEmpty(s)))
		{
			throw new L2Exception(String.format("Item obrigatório não foi informado com dados ('%s')", new Object[] {key}));
		}

		return s;
	}

	/**
	 * Returns the first key whose value is present, even if it trims to empty. With
	 * BENEFICIARIO_CODIGO set to "" and CONVENIO_NUMERO set, the empty string wins. The result is
	 * null when no key has a value.
	 */
	protected String getString(Map<String, Object> map, String[] keys) throws L2Exception
	{
		String s = null;
		for (String key : keys)
		{
			s = getString(map, key, false);
			if (s != null)
			{
				return s;
			}
		}
		return s;
	}

	protected Double getDouble(Map<String, Object> map, String key)
	{
		return getDouble(map, key, null);
	}

	/**
	 * Parses the value's text form, so an empty or non-numeric value throws NumberFormatException
	 * instead of returning the default.
	 */
	protected Double getDouble(Map<String, Object> map, String key, Double defaultValue)
	{
		Object o = map.get(key);
		if (o == null)
		{
			return defaultValue;
		}

		return Double.valueOf(String.valueOf(o));
	}

	/**
	 * A missing or empty value gives 0, and a Number is truncated by intValue, so 2.9 gives 2. The
	 * string "2.9" fails to parse and is rethrown as L2Exception.
	 */
	protected int getInt(Map<String, Object> map, String key) throws L2Exception
	{
		Object o = map.get(key);

		if ((o == null) || (StrUtils.isNullOrEmpty(String.valueOf(o))))
		{
			return 0;
		}
		try
		{
			if ((o instanceof Number))
			{
				return ((Number)o).intValue();
			}
			return Integer.parseInt(String.valueOf(o));
		}
		catch (Exception e)
		{
			throw new L2Exception("Falha ao tentar converter para Inteiro: '" + String.valueOf(o) + "'.");
		}
	}

	/**
	 * Same rules as getInt, except that a Number passes through longValue, so any fractional part
	 * is dropped.
	 */
	protected BigInteger getBigInt(Map<String, Object> map, String key) throws L2Exception
	{
		Object o = map.get(key);

		if ((o == null) || (StrUtils.isNullOrEmpty(String.valueOf(o))))
		{
			return BigInteger.ZERO;
		}
		try
		{
			if ((o instanceof Number))
			{
				return BigInteger.valueOf(((Number)o).longValue());
			}
			return new BigInteger(String.valueOf(o));
		}
		catch (Exception e)
		{
			throw new L2Exception("Falha ao tentar converter para número: '" + String.valueOf(o) + "'.");
		}
	}

	protected Date getDate(Map<String, Object> map, String key)
	{
		Object o = map.get(key);
		if (o == null)
		{
			return null;
		}

		return DateUtils.getDate(o);
	}

	/**
	 * Reads the bank code from header columns 77-79 and needs no instance.
	 */
	public static String getBanco(String row)
	{
		return getItem(row, 77, 79);
	}

	public Map<String, Object> getResumo(String row)
	{
		Map resumo = new TreeMap();
		resumo.put("BANCO", getItem(row, 77, 79));
		resumo.put("BENEFICIARIO_NOME", getString(row, 47, 76));
		resumo.put("BANCO_NOME", getString(row, 80, 94));
		resumo.put("ARQUIVO_DATA_GERACAO", getDate(row, 95, 100));
		resumo.put("ARQUIVO_DATA_CREDITO", getDate(row, 380, 385));
		resumo.put("ARQUIVO_TIPO_OPERACAO", getItem(row, 3, 9));
		resumo.put("ARQUIVO_TIPO_SERVICO", getItem(row, 12, 19));
		// The record count is always 0 here; this method counts no rows.
		resumo.put("ARQUIVO_NUM_REGISTROS", Integer.valueOf(0));
		return resumo;
	}

	public Map<String, Object> getBoleto(Map<String, Object> ctx, String row)
	{
		// Any row not starting with getTipoDetalhe() gives null.
		if (!row.startsWith(getTipoDetalhe()))
		{
			return null;
		}

		Map<String, Object> detalhe = new TreeMap();
		detalhe.put("AGENCIA_NUMERO", getItem(row, 18, 21));
		detalhe.put("DATA_OCORRENCIA", getDate(row, 111, 116));
		detalhe.put("DATA_VENCIMENTO", getDate(row, 147, 152));
		detalhe.put("VALOR_BOLETO", getMoeda(row, 153, 165));
		detalhe.put("DATA_CREDITO", getDate(row, 176, 181));
		detalhe.put("VALOR_TARIFAS", getMoeda(row, 182, 188));
		detalhe.put("VALOR_ABATIMENTOS", getMoeda(row, 228, 240));
		detalhe.put("VALOR_OUTROS_RECEBIMENTOS", getMoeda(row, 280, 292));
		detalhe.put("VALOR_RECEBIDO", getMoeda(row, 254, 266));
		detalhe.put("VALOR_DESCONTOS", getMoeda(row, 241, 253));
		detalhe.put("VALOR_JUROS", getMoeda(row, 267, 279));

		// DATA_CREDITO is written a second time from the same columns, so its value does not
		// change.
		detalhe.put("DATA_CREDITO", getDate(row, 176, 181));
		detalhe.put("TIPO_OCORRENCIA", getItem(row, 109, 110));
		detalhe.put("SEQUENCIAL_REGISTRO", getItem(row, 395, 400));
		return detalhe;
	}

	private Object getDate(String row, int inicio, int fim)
	{
		String date = getItem(row, inicio, fim);

		// Blank columns or 000000 mean no date and give null. Anything else is read as day, month
		// and two-digit year.
		if (date.trim().length() == 0)
		{
			return null;
		}

		if ("000000".equals(date))
		{
			return null;
		}

		return DateUtils.toDate(date, "ddMMyy");
	}

	/**
	 * Two implied decimals: 0000000012345 gives 123.45. Blank gives 0. Long.valueOf reads the
	 * full thirteen-digit amount fields.
	 */
	protected double getMoeda(String row, int inicio, int fim)
	{
		String item = getItem(row, inicio, fim);
		// Only blankness is checked here. A field holding spaces beside digits, such as " 12345",
		// still reaches Long.valueOf and throws NumberFormatException.
		if (item.trim().length() > 0)
		{
			return Long.valueOf(item).longValue() / 100.0D;
		}
		return 0.0D;
	}

	protected static String getString(String row, int inicio, int fim)
	{
		return getItem(row, inicio, fim).trim();
	}

	/**
	 * Columns are 1-based and inclusive, so 77-79 becomes substring(76, 79), three characters. A
	 * row shorter than fim throws StringIndexOutOfBoundsException.
	 */
	protected static String getItem(String row, int inicio, int fim)
	{
		return row.substring(inicio - 1, fim);
	}
}
