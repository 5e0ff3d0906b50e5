/*
 * Keeps the data of one RPS in a map instead of a DOM tree, so a municipality-specific lot can
 * read it back when it writes its own XML. Each setter copies its arguments under keys of the form
 * 'method.field', with no checks, and overwrites whatever an earlier call stored there. getString,
 * getDouble and getBoolean look keys up and convert the stored object, falling back to a default
 * when the key is absent. Keys must be spelt exactly as the setters write them, case included.
 */
package br.com.dorrenex.api.nfse.absmap;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.utils.L2Exception;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSAbsMap extends RPS {

	/**
	 * Sorted map from key to the raw argument: boxed numbers, Strings, Booleans or a Date. A key
	 * can exist with a null value, and the getters treat that case differently from an absent key.
	 */
	Map<String, Object> values = new TreeMap<String, Object>();
	
	/**
	 * Leaves the map empty, so every getter returns its default until a setter runs.
	 */
	public RPSAbsMap(LoteRPS lote) {
		super(lote);
	}

	/**
	 * The identification goes under the bare keys 'numero', 'serie' and 'tipo', without a method
	 * prefix.
	 */
	public RPSAbsMap(LoteRPS lote, int numero, String serie, int tipo) {
		super(lote);
		
		values.put("numero", numero);
		values.put("serie", serie);
		values.put("tipo", tipo);
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regEspTributacao, boolean optanteSimplesNacional, boolean incentivadorCultural, int status) {

		// The date is stored as the Date object itself. getString turns it into Date.toString()
		// text, and getDouble and getBoolean return their defaults for it.
		values.put("setDadosBasicos.DataEmissao", dataEmissao);
		values.put("setDadosBasicos.NaturezaOperacao", naturezaOperacao);
		values.put("setDadosBasicos.RegimeEspecialTributacao", regEspTributacao);
		values.put("setDadosBasicos.OptanteSimplesNacional", optanteSimplesNacional);
		values.put("setDadosBasicos.IncentivadorCultural", incentivadorCultural);
		values.put("setDadosBasicos.Status", status);
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
		values.put("setRPSSubstituido.numero", numero);
		values.put("setRPSSubstituido.serie", serie);
		values.put("setRPSSubstituido.tipo", tipo);
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPis, double valorcofins, double valorinss, double valorir, double valorcsll, boolean issRetido, double valorIss,
			double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNfse, double descontoIncondicionado, double descontoCondicionado) {

		// Some keys are spelt differently from the parameter names, e.g. valorcofins is stored as
		// 'setValoresTotais.valorCofins' and valorinss as 'setValoresTotais.valorINSS'. TreeMap
		// lookups are case-sensitive, so readers must use these exact keys.
		values.put("setValoresTotais.valorServicos", valorServicos);
		values.put("setValoresTotais.valorDeducoes", valorDeducoes);
		values.put("setValoresTotais.valorPis", valorPis);
		values.put("setValoresTotais.valorCofins", valorcofins);
		values.put("setValoresTotais.valorINSS", valorinss);
		values.put("setValoresTotais.valorIR", valorir);
		values.put("setValoresTotais.valorCSLL", valorcsll);
		values.put("setValoresTotais.issRetido", issRetido);
		values.put("setValoresTotais.valorISS", valorIss);
		values.put("setValoresTotais.valorIssRetido", valorIssRetido);
		values.put("setValoresTotais.outrasRetencoes", outrasRetencoes);
		values.put("setValoresTotais.baseCalculo", baseCalculo);
		values.put("setValoresTotais.ValorLiquidoNfse", valorLiquidoNfse);
		values.put("setValoresTotais.descontoIncondicionado", descontoIncondicionado);
		values.put("setValoresTotais.descontoCondicionado", descontoCondicionado);
	}
	@Override
	public void setDadosServico(String itemListaServico, String codigoCNAE, String codigoMunicipioServico, String discriminacao, int codigoMunicipio, int municipioIncidencia) throws L2Exception {
		// codigoMunicipioServico is stored under 'CodigoTributacaoMunicipio'. The two int codes
		// are stored boxed, so getString returns them as decimal text.
		values.put("setDadosServico.ItemListaServico", itemListaServico);
		values.put("setDadosServico.CodigoCnae", codigoCNAE);
		values.put("setDadosServico.CodigoTributacaoMunicipio", codigoMunicipioServico);
		values.put("setDadosServico.Discriminacao", discriminacao);
		values.put("setDadosServico.CodigoMunicipio", codigoMunicipio);
		values.put("setDadosServico.MunicipioIncidencia", municipioIncidencia);
	}

	@Override
	public void setAliquotas(double aliquotaISS, double aliquotaPIS, double aliquotaCOFINS, double aliquotaINSS, double aliquotaIR, double aliquotaCSLL) {
		values.put("setAliquotas.AliquotaISS", aliquotaISS);
		values.put("setAliquotas.AliquotaPIS", aliquotaPIS);
		values.put("setAliquotas.AliquotaCOFINS", aliquotaCOFINS);
		values.put("setAliquotas.AliquotaINSS", aliquotaINSS);
		values.put("setAliquotas.AliquotaIR", aliquotaIR);
		values.put("setAliquotas.AliquotaCSLL", aliquotaCSLL);
	}

	@Override
	protected Node getRPSElement() {
		return null;
	}

	@Override
	public void setIdentificacaoTomador(String cpfCnpj, String razaoSocial, String nomeFantasia, String inscMunic, String inscEstadual) {
		values.put("setIdentificacaoTomador.cpfCnpj", cpfCnpj);
		values.put("setIdentificacaoTomador.razaoSocial", razaoSocial);
		values.put("setIdentificacaoTomador.nomeFantasia", nomeFantasia);
		values.put("setIdentificacaoTomador.inscMunicipal", inscMunic);
		values.put("setIdentificacaoTomador.inscEstadual", inscEstadual);
	}

	@Override
	public void setEnderecoTomador(String tpLogradouro, String logradouro, String numero, String complemento, String bairro, String cep,
			String codigoMunicipio, String uf, String cpais, String email, String telefone) {

		values.put("setEnderecoTomador.tpLogradouro", tpLogradouro);
		values.put("setEnderecoTomador.logradouro", logradouro);
		values.put("setEnderecoTomador.numero", numero);
		values.put("setEnderecoTomador.complemento", complemento);
		values.put("setEnderecoTomador.bairro", bairro);
		values.put("setEnderecoTomador.cep", cep);
		values.put("setEnderecoTomador.codigoMunicipio", codigoMunicipio);
		values.put("setEnderecoTomador.uf", uf);
		values.put("setEnderecoTomador.cPais", cpais);
		values.put("setEnderecoTomador.eMail", email);
		values.put("setEnderecoTomador.telefone", telefone);
	}

	@Override
	public void setEnderecoPrestacao(String tpLogradouro, String logradouro, String numero, String complemento, String bairro, String cep,
			String codigoMunicipio, String uf, String cpais) {

		values.put("setEnderecoPrestacao.tpLogradouro", tpLogradouro);
		values.put("setEnderecoPrestacao.logradouro", logradouro);
		values.put("setEnderecoPrestacao.numero", numero);
		values.put("setEnderecoPrestacao.complemento", complemento);
		values.put("setEnderecoPrestacao.bairro", bairro);
		values.put("setEnderecoPrestacao.cep", cep);
		values.put("setEnderecoPrestacao.codigoMunicipio", codigoMunicipio);
		values.put("setEnderecoPrestacao.uf", uf);
		values.put("setEnderecoPrestacao.cPais", cpais);
	}
	
	/**
	 * A present key with a null value returns null, not the default. Other values go through
	 * String.valueOf, e.g. the Integer 15 stored for 'numero' gives '15'.
	 */
	public String getString(String key, String defaultValue) {
		if( values.containsKey(key) ) {
			Object ret = values.get(key);
			if( ret==null ) return null;
			if( ret instanceof String ) return (String) ret;
			return String.valueOf(ret);
		}
		return defaultValue;
	}
	
	public Element getListaRPS() {
		return null;
	}
	
	/**
	 * Numbers are widened to double and Strings parsed, which throws NumberFormatException for
	 * text such as '12,5'. A null value, or any other type such as a Boolean or Date, yields the
	 * default.
	 */
	public Double getDouble(String key, Double defaultValue) {
		if( values.containsKey(key) ) {
			Object ret = values.get(key);
			if( ret==null ) return defaultValue;
			if( ret instanceof Number ) return ((Number) ret).doubleValue();
			if( ret instanceof String ) return Double.parseDouble((String) ret);
		}
		return defaultValue;
	}

	/**
	 * Booleans are returned as stored. A number is true when its int value is non-zero, so 0.5
	 * truncates to 0 and gives false. A null value or another type gives the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		if( values.containsKey(key) ) {
			Object ret = values.get(key);
			if( ret==null ) return defaultValue;
			if( ret instanceof Boolean ) return (Boolean) ret;
			if( ret instanceof Number ) return ((Number) ret).intValue()!=0;
			if( ret instanceof String ) {
				String str = (String) ret;
				// A String is true only for TRUE, YES, S, SIM or 1, in any letter case; any other
				// text gives false, not the default.
				return "TRUE".equalsIgnoreCase(str)||
					   "YES".equalsIgnoreCase(str)||
					   "S".equalsIgnoreCase(str)||
					   "SIM".equalsIgnoreCase(str)||
					   "1".equalsIgnoreCase(str);
			}
		}
		return defaultValue;
	}
	
}
