/*
 * Fills one nfd element of the lot with fixed header fields, customer (tomador) data, federal tax
 * totals and one or more servico entries under tbservico. The order of calls matters.
 * setDadosServico creates the servico element that setValoresTotais, setAliquotas and
 * adicionarItem write into. setDadosBasicos writes every tomador field with an empty value, and
 * the tomador setters write the same names with real values. The first adicionarItem call updates
 * the servico from setDadosServico, and later calls append copies of it.
 */
package br.com.dorrenex.api.nfse.padrao.smarapd;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSSmarapd extends RPS {

	/**
	 * The element for this RPS under the lot root; getRPSElement returns it.
	 */
	private Element nfd;
	private Element tbservico;
	/**
	 * Always the most recently created servico element, and null until setDadosServico runs.
	 */
	private Element servico;
	/**
	 * Number of adicionarItem calls so far. At 0, the only servico is the one created by
	 * setDadosServico.
	 */
	private int servicoCount = 0;

	public RPSSmarapd(LoteRPSSmarapd loteRPS, int numero, String serie, int tipo, int sequencia) {
		super(loteRPS);

		// Each RPS adds a new nfd under the lot's tbnfd root, so RPSs appear as siblings in
		// creation order. codigocidade "3" is the same value MunicipioSmarapd sends as
		// codigoMunicipio.
		nfd = Util.addXMLElement(loteRPS.getListaRPS(), "nfd");
		Util.addXMLElement(nfd, "numeronfd", 0);
		Util.addXMLElement(nfd, "codseriedocumento", "7");
		Util.addXMLElement(nfd, "codnaturezaoperacao", "");
		Util.addXMLElement(nfd, "codigocidade", "3");
		Util.addXMLElement(nfd, "inscricaomunicipalemissor", loteRPS.getInscricaoMunicipal());
		// Created empty here and later filled by setDadosBasicos.
		Util.setXMLElement(nfd, "dataemissao", "");
	}

	/**
	 * Nao utilizado neste padrao.
	 */
	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
	}

	@Override
	public void setIdentificacaoTomador(String cpfCnpj, String razaoSocial, String nomeFantasia, String inscricaoMunicipal, String inscricaoEstadual) {
		cpfCnpj = Util.keepOnlyNumbers(cpfCnpj);
		Util.setXMLElement(nfd, "razaotomador", razaoSocial);
		Util.setXMLElement(nfd, "nomefantasiatomador", nomeFantasia);
		Util.setXMLElement(nfd, "cpfcnpjtomador", cpfCnpj);
		Util.setXMLElement(nfd, "inscricaoestadualtomador", inscricaoEstadual);
		Util.setXMLElement(nfd, "inscricaomunicipaltomador", inscricaoMunicipal);
	}

	@Override
	public void setEnderecoTomador(String tipoEndereco, String logradouro, String numero, String complemento, String bairro, String cep, String cidade, String uf, String pais,
			String email, String telefone) {
		// Joins type, street, number and complement with single spaces and skips null or empty
		// parts. For example, "Rua", "das Flores", "10" and an empty complement give "Rua das
		// Flores 10 ", which the trim below turns into "Rua das Flores 10".
		StringBuilder endereco = new StringBuilder();
		if (!StrUtils.isNullOrEmpty(tipoEndereco)) {
			endereco.append(tipoEndereco.trim()).append(" ");
		}

		if (!StrUtils.isNullOrEmpty(logradouro)) {
			endereco.append(logradouro.trim()).append(" ");
		}

		if (!StrUtils.isNullOrEmpty(numero)) {
			endereco.append(numero.trim()).append(" ");
		}

		if (!StrUtils.isNullOrEmpty(complemento)) {
			endereco.append(complemento.trim());
		}
		// Endereco...
		Util.setXMLElement(nfd, "enderecotomador", endereco.toString().trim());
		// Cidade: um codigo IBGE e convertido no nome do municipio...
		String codMunicipio = StrUtils.somenteNumeros(cidade);
		// Fewer than five digits means the value is taken as a city name. "Cidade 2" keeps its
		// text, while "1234567" or "Cidade 12345" is treated as a municipality code and looked up.
		if (StrUtils.isNullOrEmpty(codMunicipio) || codMunicipio.length() < 5) {
			cidade = StrUtils.removerAcentos(cidade);
			Util.setXMLElement(nfd, "cidadetomador", cidade);
		} else {
			// Integer.valueOf throws NumberFormatException when the digits exceed the int range,
			// for example eleven digits or more.
			cidade = StrUtils.removerAcentos(Municipio.getNomeMunicipio(Integer.valueOf(codMunicipio)));
			Util.setXMLElement(nfd, "cidadetomador", cidade);
		}
		// UF...
		Util.setXMLElement(nfd, "estadotomador", uf);
		// Pais...
		Util.setXMLElement(nfd, "paistomador", StrUtils.isNullOrEmpty(pais) ? "Brasil" : pais);
		// Telefone...
		Util.setXMLElement(nfd, "fonetomador", StrUtils.isNullOrEmpty(telefone) ? "" : telefone);
		// Fax...
		Util.setXMLElement(nfd, "faxtomador", "");
		// Cep...
		Util.setXMLElement(nfd, "ceptomador", cep);
		// Bairro...
		Util.setXMLElement(nfd, "bairrotomador", bairro);
		// Email...
		Util.setXMLElement(nfd, "emailtomador", email);
	}

	/**
	 * Define a data de emissao e a natureza da operacao e cria os campos do
	 * tomador vazios.
	 */
	@Override
	public void setDadosBasicos(Date dataEmissao, int situacaoRPS, int codNaturezaOperacao, boolean incentivo, boolean regimeAcumuladoCaixa, int optanteSimplificado) {
		// The date is written as day/month/year, replacing the empty value set in the constructor.
		Util.setXMLElement(nfd, "dataemissao", DateUtils.format(dataEmissao, "dd/MM/yyyy"));
		// Empty tomador fields are written so the nfd carries all of them even when no tomador
		// setter is called.
		Util.setXMLElement(nfd, "razaotomador", "");
		Util.setXMLElement(nfd, "nomefantasiatomador", "");
		Util.setXMLElement(nfd, "enderecotomador", "");
		Util.setXMLElement(nfd, "cidadetomador", "");
		Util.setXMLElement(nfd, "estadotomador", "");
		Util.setXMLElement(nfd, "paistomador", "");
		Util.setXMLElement(nfd, "fonetomador", "");
		Util.setXMLElement(nfd, "faxtomador", "");
		Util.setXMLElement(nfd, "ceptomador", "");
		Util.setXMLElement(nfd, "bairrotomador", "");
		Util.setXMLElement(nfd, "emailtomador", "");
		Util.setXMLElement(nfd, "cpfcnpjtomador", "");
		Util.setXMLElement(nfd, "inscricaoestadualtomador", "");
		Util.setXMLElement(nfd, "inscricaomunicipaltomador", "");
		// Replaces the empty codnaturezaoperacao from the constructor with the decimal text of the
		// int.
		Util.setXMLElement(nfd, "codnaturezaoperacao", String.valueOf(codNaturezaOperacao));
	}

	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String cidade, String uf, String pais) {
		// NAO UTILIZADO
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		// The default quantity of 1 and the discriminacao as description stay unless adicionarItem
		// replaces the quantity.
		tbservico = Util.addXMLElement(nfd, "tbservico", "");
		servico = Util.addXMLElement(tbservico, "servico", "");
		Util.setXMLElement(servico, "quantidade", "1");
		Util.setXMLElement(servico, "descricao", discriminacao);
		Util.setXMLElement(servico, "codatividade", itemListaServico);
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPIS, double valorCofins, double valorINSS, double valorIR, double valorCSLL, boolean issRetido,
			double valorISS, double valorISSRetido, double valorOutrasRetencoes, double baseCalculo, double valorLiquidoNfse, double descontoIncondicionado, double descontoCondicionado) {
		// Only before any adicionarItem call does the first servico get the total service value as
		// its unit price, together with an aliquota placeholder. The tax totals below go onto nfd
		// on every call.
		if (servicoCount == 0) {
			Util.addXMLElement(servico, "valorunitario", BRUtils.formatarNumero(valorServicos, 2));
			Util.addXMLElement(servico, "aliquota", ""); // preenchida em setAliquotas
			Util.addXMLElement(servico, "impostoretido", issRetido ? "true" : "false");
		}
		Util.addXMLElement(nfd, "pis", BRUtils.formatarNumero(valorPIS, 2));
		Util.addXMLElement(nfd, "cofins", BRUtils.formatarNumero(valorCofins, 2));
		Util.addXMLElement(nfd, "csll", BRUtils.formatarNumero(valorCSLL, 2));
		Util.addXMLElement(nfd, "irrf", BRUtils.formatarNumero(valorIR, 2));
		Util.addXMLElement(nfd, "inss", BRUtils.formatarNumero(valorINSS, 2));
		Util.addXMLElement(nfd, "tributadonomunicipio", "true");
	}

	@Override
	public void adicionarItem(String descricao, double quantidade, double valorUnitario, double valorTotal) {
		// The first call only updates the first servico, putting valorUnitario into valorunitario.
		// Each later call appends a new servico that copies impostoretido, aliquota and
		// codatividade from the previous one.
		if (servicoCount > 0) {
			// These values must be read before servico is reassigned below, because the new
			// element copies them from the previous one.
			String issRetido = Util.getChildValue(servico, "impostoretido");
			String aliquota = Util.getChildValue(servico, "aliquota");
			String atividade = Util.getChildValue(servico, "codatividade");

			servico = Util.addXMLElement(tbservico, "servico", "");
			// The cast truncates the quantity, so 2.7 becomes "2".
			Util.addXMLElement(servico, "quantidade", String.valueOf((int) quantidade));
			Util.addXMLElement(servico, "descricao", descricao);
			Util.addXMLElement(servico, "codatividade", atividade);
			Util.addXMLElement(servico, "valorunitario", BRUtils.formatarNumero(valorUnitario, 2));
			Util.addXMLElement(servico, "aliquota", aliquota);
			Util.addXMLElement(servico, "impostoretido", issRetido);
		} else {
			Util.setXMLElement(servico, "quantidade", String.valueOf((int) quantidade));
			Util.setXMLElement(servico, "valorunitario", BRUtils.formatarNumero(valorUnitario, 2));
		}

		servicoCount++;
	}

	@Override
	protected Node getRPSElement() {
		return nfd;
	}

	/**
	 * Obs.: PIS, COFINS, INSS, IR e CSLL nao possuem o campo aliquota
	 */
	@Override
	public void setAliquotas(double pAliquota, double pPIS, double pCOFINS, double pINSS, double pIR, double pCSLL) {
		// Only the ISS rate is written, and only into the latest servico. Items added later copy
		// it, but items added earlier keep their old value.
		Util.setXMLElement(servico, "aliquota", BRUtils.formatarNumero(pAliquota, 2));
	}

}
