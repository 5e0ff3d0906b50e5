/*
 * Writes one RPS entry into a SimWeb lot. The constructor appends an RPS element under the lot's
 * RecibosProvisorios list and creates all value elements empty, in a fixed order. It keeps
 * references to them so the setters can fill their text later without reordering. TomadorServico
 * and ItemRPS receive child elements in the order their setters are called. setDadosServico reads
 * the service total that setValoresTotais stores, so setValoresTotais must be called first. The
 * setters for aliquotas, service address and replaced RPS write nothing.
 */
package br.com.dorrenex.api.nfse.padrao.simweb;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSSimWeb extends RPS{

	/**
	 * These elements are placeholders created in the constructor; the setters fill their text in
	 * place.
	 */
	private Element RPS;
	private Element TomadorServico;
	private Element ItemRPS;
	private Element DataRPS;
	private Element ValPIS;
	private Element ValCofins;
	private Element ValINSS;
	private Element ValIR;
	private Element ValCSLL;
	private Element ValOutrasDeducoes;
	private Element IndISSRetido;
	
	/**
	 * Holds the service total between setValoresTotais and setDadosServico; it is 0.0 until
	 * setValoresTotais runs.
	 */
	private double ValorServicos;
	
	

	public RPSSimWeb(LoteRPSSimWeb lote, int numero, String serie, int tipo, int sequencia) {

		super(lote);
		
		// Depends on the lot's initXML having already created RecibosProvisorios.
		RPS = Util.addXMLElement(lote.getListaRPS(), "RPS");
		
		// NumRPS takes numero. tipo and sequencia are not written by this class.
		Util.addXMLElement(RPS, "NumRPS", numero );
		Util.addXMLElement(RPS, "SerieRPS", serie );
		
		// Left empty until setDadosBasicos fills it.
		DataRPS = Util.addXMLElement(RPS, "DataRPS");
		
		// If setValoresTotais is never called, these stay in the output as empty elements.
		ValPIS = Util.addXMLElement(RPS, "ValPIS");
		ValCofins = Util.addXMLElement(RPS, "ValCofins");
		ValINSS = Util.addXMLElement(RPS, "ValINSS");
		ValIR = Util.addXMLElement(RPS, "ValIR");
		ValCSLL = Util.addXMLElement(RPS, "ValCSLL");
		ValOutrasDeducoes = Util.addXMLElement(RPS, "ValOutrasDeducoes");
		IndISSRetido = Util.addXMLElement(RPS, "IndISSRetido");
		
		 
		// Created after the tax values, so the customer and item data always follow them in the
		// RPS.
		TomadorServico = Util.addXMLElement(RPS, "TomadorServico");
		
		ItemRPS = Util.addXMLElement(RPS, "ItemRPS");
	
}

	@Override
	protected Node getRPSElement() {
		return RPS;
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao, boolean optanteSimplesNacional, boolean incentivadorCultural,
			int status) {
		
		try {
			// The date is written as two-digit day, two-digit month and four-digit year separated
			// by slashes. If formatting fails, the trace is printed and DataRPS stays empty.
			DataRPS.setTextContent(Util.formatDate(dataEmissao, "dd/MM/yyyy") );
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAliquotas(double aliquotaIss, double aliquotaPis, double aliquotaCofins, double aliquotaInss,
			double aliquotaIr, double aliquotaCsll) {
		
	}

	@Override
	public void setValoresTotais(double valorServicos, double valorDeducoes, double valorPis, double valorCofins,
			double valorInss, double valorIr, double valorCsll, boolean issRetido, double valorIss,
			double valorIssRetido, double outrasRetencoes, double baseCalculo,
			double valorLiquidoNfse, double descontoIncondicionado, double descontoCondicionado) {
		
		// Amounts are written as plain decimals with two places and a dot separator: 1500.0
		// becomes "1500.00", and ten million becomes "10000000.00".
		ValPIS.setTextContent(String.format(Locale.US, "%.2f", valorPis));;
		ValCofins.setTextContent(String.format(Locale.US, "%.2f", valorCofins));;
		ValINSS.setTextContent(String.format(Locale.US, "%.2f", valorInss));;
		ValIR.setTextContent(String.format(Locale.US, "%.2f", valorIr));;
		ValCSLL.setTextContent(String.format(Locale.US, "%.2f", valorCsll));;
		// ValOutrasDeducoes takes valorDeducoes.
		ValOutrasDeducoes.setTextContent(String.format(Locale.US, "%.2f", valorDeducoes));;
		// The ISS withholding flag is written as "S" when true and "N" when false.
		IndISSRetido.setTextContent(issRetido ? "S" : "N");;
		// The value is only remembered here. setDadosServico writes it as ValUnitario, so this
		// method must run first, otherwise ValUnitario is 0.00.
		ValorServicos = valorServicos;
	}

	@Override
	public void setDadosServico(String codigoItemListaServico, String codigoCNAE, String codigoTributacaoMunicipio,
			String discriminacao, int municipioPrestacao, int codigoMunicipioIncidencia) {
		
		// Each call appends another ItensRPS with quantity 1 and the whole service total as the
		// unit value. A total of 1500.0 gives ValQuantidade 1 and ValUnitario "1500.00".
		Element ItensRPS =  Util.addXMLElement(ItemRPS, "ItensRPS");
		Util.addXMLElement(ItensRPS, "DesItem", discriminacao );
		Util.addXMLElement(ItensRPS, "ValQuantidade", 1 );
		Util.addXMLElement(ItensRPS, "ValUnitario", String.format(Locale.US, "%.2f", ValorServicos) );
		
	}

	@Override
	public void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento,
			String bairro, String cep, String codigoMunicipio, String uf, String codigoPais) {
		
	}

	@Override
	public void setIdentificacaoTomador(String documento, String razaoSocial, String nomeFantasia,
			String inscricaoEstadual, String inscricaoMunicipal) {
		
		// Punctuation is stripped before counting digits. A formatted CNPJ leaves 14 digits and
		// gives TipoTomador 2, while an 11-digit CPF gives 1.
		documento = Util.keepOnlyNumbers(documento);
		Util.addXMLElement(TomadorServico, "TipoTomador", documento.length() == 14 ? 2 : 1);
		Util.addXMLElement(TomadorServico, "NumCPFCNPJ", documento);
		Util.addXMLElement(TomadorServico, "NomRazaoSocial", razaoSocial);
		// NomFantasia is left out entirely when it is null or empty.
		if(!StrUtils.isNullOrEmpty(nomeFantasia)) {
			Util.addXMLElement(TomadorServico, "NomFantasia", nomeFantasia);																						
		}		
	}

	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento,
			String bairro, String CEP, String codigoMunicipio, String UF, String codigoPais, String email,
			String telefone) {
		
		
		// These children are appended after the identification elements only if
		// setIdentificacaoTomador was called first.
		Util.addXMLElement(TomadorServico, "NumTelefone", telefone);
		Util.addXMLElement(TomadorServico, "DesEmail", email);
		Util.addXMLElement(TomadorServico, "NomLogradouro", logradouro);
		Util.addXMLElement(TomadorServico, "NumNumero", numero);
		Util.addXMLElement(TomadorServico, "NomBairro", bairro);
		Util.addXMLElement(TomadorServico, "DesComplemento", complemento);
		Util.addXMLElement(TomadorServico, "NumCEP", CEP);;
		Util.addXMLElement(TomadorServico, "DesEstado", UF);;
		// codigoMunicipio must parse as an int, otherwise Integer.parseInt throws
		// NumberFormatException. The numeric code is turned into the municipality name.
		Util.addXMLElement(TomadorServico, "NomMunicipio", Municipio.getNomeMunicipio(Integer.parseInt(codigoMunicipio)));;
		
		
	}

	@Override
	public void setRPSSubstituido(int numeroRps, String serieRps, int tipoRps) {
		
	}

}
