/*
 * Abstract CNAB 240 base that fixes the detail record type to "3" and stores the beneficiary map.
 * It gives subclasses typed readers over Map<String, Object>, each turning an absent key into a
 * default such as false, null, 0, zero or a given value. getResumo takes the file-header fields
 * from one line by start and end position. getBoleto returns an empty map unless a subclass
 * overrides it.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class CNAB240 extends CNABCore implements CNABIntf {
	/**
	 * Holds the map passed to setDadosCedente by reference; null until that is called.
	 */
	private Map<String, Object> dadosCedente;

	@Override
	protected abstract String getDescBanco();

	@Override
	protected abstract String getCodBanco();

	@Override
	protected String getTipoDetalhe() {
		return "3";
	}

	@Override
	public void setDadosCedente(Map<String, Object> cedente) throws L2Exception {
		this.dadosCedente = cedente;
	}

	@Override
	protected Map<String, Object> getDadosCedente() {
		return this.dadosCedente;
	}

	@Override
	public abstract void addDetalhe(Map<String, Object> dados) throws Exception;

	@Override
	protected abstract void addFooter(Map<String, Object> dados);
	
	@Override
	public abstract void close(Map<String, Object> dados);

	@Override
	protected boolean getBoolean(Map<String, Object> mapa, String chave) {
		Object obj = mapa.get(chave);

		if (obj == null) {
			return false;
		} else if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		} else if (obj instanceof String) {
			String s = (String) obj;
			// Only these five words count as true, ignoring case; e.g. "N" or "yes" give false, as
			// does any other type such as an Integer.
			return "true".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s) || "S".equalsIgnoreCase(s) || "sim".equalsIgnoreCase(s) || "A".equalsIgnoreCase(s);
		}

		return false;
	}

	@Override
	protected String getString(Map<String, Object> mapa, String chave) {
		Object o = mapa.get(chave);
		if (o == null) {
			return null;
		} else {
			return String.valueOf(o);
		}
	}
	
	/**
	 * Returns the value of the first key, in array order, that is non-null; an empty string still
	 * wins, and if every key is absent the result is null.
	 */
	@Override
	protected String getString(Map<String, Object> mapa, String[] chaves) {
		String result = null;
		for (String chave : chaves) {
			result = getString(mapa, chave);
			if (result != null) {
				return result;
			}
		}
		return result;
	}

	protected Double getDouble(Map<String, Object> mapa, String chave, double valorPadrao) {
		Object o = mapa.get(chave);
		if (o == null) {
			return valorPadrao;
		} else {
			// Parses the value's text, so a non-numeric string throws NumberFormatException
			// instead of falling back to valorPadrao.
			return Double.valueOf(String.valueOf(o));
		}
	}

	@Override
	protected int getInt(Map<String, Object> mapa, String chave) {
		Object o = mapa.get(chave);
		// Null, or a value StrUtils.isNullOrEmpty rejects, reads as 0; other non-numeric text
		// throws NumberFormatException.
		if (o == null || StrUtils.isNullOrEmpty(String.valueOf(o))) {
			return 0;
		} else {
			return Integer.valueOf(String.valueOf(o));
		}
	}

	@Override
	protected BigInteger getBigInt(Map<String, Object> mapa, String chave) {
		Object o = mapa.get(chave);
		if (o == null || StrUtils.isNullOrEmpty(String.valueOf(o))) {
			return BigInteger.ZERO;
		} else {
			return new BigInteger(String.valueOf(o));
		}
	}

	@Override
	protected Date getDate(Map<String, Object> mapa, String chave) {
		Object o = mapa.get(chave);
		if (o == null) {
			return null;
		} else {
			return DateUtils.getDate(o);
		}
	}
	
	@Override
	public Map<String, Object> getResumo(String linha) {
		// Header de arquivo of the FEBRABAN 240 layout.
		Map<String, Object> resumo = new TreeMap<String, Object>();
		// Each field is read by a start and end position in the line, e.g. 1 and 3 for the bank
		// code. This map never contains ARQUIVO_NUM_REGISTROS, so ArquivoRetorno adds its own
		// estimate.
		resumo.put("BANCO", getItem(linha, 1, 3));
		resumo.put("BENEFICIARIO_DOCUMENTO", getString(linha, 19, 32));
		resumo.put("BENEFICIARIO_NOME", getString(linha, 73, 102));
		resumo.put("BANCO_NOME", getString(linha, 103, 132));
		resumo.put("ARQUIVO_DATA_GERACAO", getDate(linha, 144, 151));
		resumo.put("ARQUIVO_NUM_SEQUENCIAL", getItem(linha, 158, 163));
		return resumo;
	}

	@Override
	public Map<String, Object> getBoleto(Map<String, Object> boletoAnterior, String linha) {
		// Returns a fresh empty map, never null, so ArquivoRetorno.getBoletos adds one empty entry
		// per line when this version runs.
		return new TreeMap<String, Object>();
	}
}
