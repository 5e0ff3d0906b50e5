/*
 * Builds one RPS entry of a batch by writing tag values into a shared XML builder under a path
 * indexed by the entry's position, and keeps the totals exposed through getters. The constructor
 * fixes that index and reads once from the municipality whether retained ISS is listed as its own
 * tax. Each setter then writes tags beneath Reg20Item[idxRPS]. setValoresTotais fills tax items 1
 * to 5 of Reg30, plus item 6 for listed retained ISS, and stores the totals. setAliquotas reads
 * the stored valorIssRetido, so it must run after setValoresTotais for item 6's rate to be
 * written.
 */
package br.com.dorrenex.api.nfse.padrao.etransparencia;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSETransparencia extends RPS {
	private NFSeXMLBuilder builder;
	private Date dataEmissao;
	private double valorTributos;
	private double valorIssRetido;
	private double valorIss;
	private double valorDeducoes;
	private double valorNFS;
	private int tipoTributacao;
	private boolean optanteSimplesNacional;
	private boolean destacaIssRetido;
	private LoteRPSETransparencia loteRPS;
	/**
	 * Position placed inside the Reg20Item brackets; two RPS of one batch given the same index
	 * would write into the same item.
	 */
	private int idxRPS;

	public RPSETransparencia(NFSeXMLBuilder builder, LoteRPSETransparencia lote, int numRps, String serRps, int tipoRPS, int idxRPS) {
		super(lote);
		
		this.loteRPS = lote;
		
		this.builder = builder;
		this.idxRPS = idxRPS;
		// The batch's municipality must be a MunicipioETransparencia or this cast throws
		// ClassCastException; the flag is copied here, so later changes on the municipality are
		// not seen by this RPS.
		this.destacaIssRetido = ((MunicipioETransparencia) lote.getConector().getMunicipio()).destacaIssRetido();
		
		setValue("TipoNFS", "RPS");
		setValue("NumRps", numRps);		
		setValue("SerRps", serRps);
	}

	private void setValue(final String tag, final Object value) {
		// Every tag goes through here so that it lands under this RPS's own Reg20Item.
		builder.setValue(getTagPath(tag), value, null);
	}

	@Override
	public void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int tipoTributacao, boolean optanteSimplesNacional,
			boolean incentivadorCultural, int status) {
		this.setDataEmissao(dataEmissao);
		setValue("DtEmi", dataEmissao);
		// tipoTributacao is kept as the tax type and optanteSimplesNacional as the Simples Nacional
		// flag; both are only read back through their getters.
		this.tipoTributacao = tipoTributacao;
		this.optanteSimplesNacional = optanteSimplesNacional;
		
	}


	private void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;		
	}

	@Override
	public void setIdentificacaoTomador(String cpfCNPJ, String nome, String email, String inscMunicipal, String inscEstadual) {
		// Only digits of the CPF/CNPJ are sent; the e-mail tag is written by setEnderecoTomador,
		// not here.
		setValue("CpfCnpTom", Util.keepOnlyNumbers(cpfCNPJ));
		setValue("RazSocTom", nome);
		setValue("InscricaoMunicipal", inscMunicipal);		
	}
	
	@Override
	public void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento,
			String bairro, String cep, String municipio, String UF, String codigoPais, String email, String fone) {
		setValue("TipoLogtom", tipoLogradouro);
		setValue("LogTom", logradouro);
		setValue("NumEndTom", numero);
		setValue("ComplEndTom", complemento);		
		setValue("BairroTom", bairro);
		
		setValue("MunTom", municipio);
		setValue("SiglaUFTom", UF);
		setValue("CepTom", cep);		
		
		setValue("Telefone", fone);
		setValue("Email1", email);
	}
	
	private String getTagPath(final String tag) {
		// Tags may themselves hold a sub-path; for example idxRPS 2 and tag
		// "Reg30/Reg30Item[1]/TributoSigla" give
		// Sdt_processarpsin/SDTRPS/Reg20/Reg20Item[2]/Reg30/Reg30Item[1]/TributoSigla.
		return "Sdt_processarpsin/SDTRPS/Reg20/Reg20Item[" + idxRPS + "]/" + tag;
	}
	
	@Override
	public void setValoresTotais(double valorServico, double valorDeducoes, 
			double valorPis, double valorCofins,
			double valorInss, double valorIr,
			double valorCsll, boolean issRetidoFonte, 
			double valorIss, double valorIssRetido,
			double outrasRetencoes, double baseCalculo,
			double valorLiquidoNfse, double descontoIncondicionado,
			double descontoCondicionado) {
		// Only one of the two ISS values survives: with retention, VlIss is sent as 0; without it,
		// VlIssRet is 0. For example, retained with both at 50 sends VlIss 0 and VlIssRet 50.
		if (issRetidoFonte) {
			valorIss = 0;
		} else {
			valorIssRetido = 0;
		}
		
		setValue("RetFonte", issRetidoFonte ? "SIM" : "NAO");
		
		setValue("VlNFS", valorServico);		
		setValue("VlDed", valorDeducoes);
		// The deduction description is always sent empty.
		setValue("DiscrDed", "");
		setValue("VlBasCalc", baseCalculo);
	
		setValue("VlIss", valorIss);
		setValue("VlIssRet", valorIssRetido);		
		
		setValue("Reg30/Reg30Item[1]/TributoSigla", "COFINS");
		setValue("Reg30/Reg30Item[1]/TributoValor", valorCofins);		
		setValue("Reg30/Reg30Item[2]/TributoSigla", "CSLL");
		setValue("Reg30/Reg30Item[2]/TributoValor", valorCsll);		
		setValue("Reg30/Reg30Item[3]/TributoSigla", "INSS");
		setValue("Reg30/Reg30Item[3]/TributoValor", valorInss);		
		setValue("Reg30/Reg30Item[4]/TributoSigla", "IR");
		setValue("Reg30/Reg30Item[4]/TributoValor", valorIr);
		setValue("Reg30/Reg30Item[5]/TributoSigla", "PIS");
		// The PIS rate starts at 0 here; setAliquotas overwrites item 5's rate.
		setValue("Reg30/Reg30Item[5]/TributoAliquota", 0);
		setValue("Reg30/Reg30Item[5]/TributoValor", valorPis);
		
		// Item 6 starts with a rate of 2.0; setAliquotas replaces it with aliquotaISS when the
		// stored valorIssRetido is positive.
		if (destacaIssRetido() && issRetidoFonte) {
			setValue("Reg30/Reg30Item[6]/TributoSigla", "ISS");
			setValue("Reg30/Reg30Item[6]/TributoAliquota", 2.0);
			setValue("Reg30/Reg30Item[6]/TributoValor", valorIssRetido);
		}
		
		// Because valorIssRetido was zeroed when ISS is not retained, the ISS term only adds to
		// the sum for retained ISS with the flag on; for example COFINS 3, CSLL 1, INSS 0, IR 1.5,
		// PIS 0.65 and retained ISS 5 give 11.15, or 6.15 with the flag off.
		this.valorTributos = valorCofins + valorCsll + valorInss + valorIr + valorPis + (destacaIssRetido() ? valorIssRetido : 0.0);
		this.valorIss = valorIss;
		this.valorNFS = valorServico;
		this.valorIssRetido = valorIssRetido;
		this.valorDeducoes = valorDeducoes;
	}

	private boolean destacaIssRetido() {
		return destacaIssRetido;
	}

	@Override
	public void setDadosServico(String codigo, String codigoCNAE, String codigoTributacaoMunicipio, String descricaoAdicional, int codigoMunicipioExecucao, int codigoMunicipioIncidencia) {
		setValue("CodSrv", codigo);
		setValue("DiscrSrv", descricaoAdicional);		
	}

	@Override
	public void setAliquotas(double aliquotaISS, double aliqPIS, double aliqCOFINS,
			double aliqCSLL, double aliqINSS, double aliqIR) {
		setValue("AlqIss", aliquotaISS);
		setValue("Reg30/Reg30Item[1]/TributoAliquota", aliqCOFINS);
		setValue("Reg30/Reg30Item[2]/TributoAliquota", aliqCSLL);
		setValue("Reg30/Reg30Item[3]/TributoAliquota", aliqINSS);
		setValue("Reg30/Reg30Item[4]/TributoAliquota", aliqIR);
		setValue("Reg30/Reg30Item[5]/TributoAliquota", aliqPIS);
		// valorIssRetido is 0 until setValoresTotais has run, so calling this first leaves item 6
		// without this rate.
		if (destacaIssRetido() && (valorIssRetido > 0.0)) 
			setValue("Reg30/Reg30Item[6]/TributoAliquota", aliquotaISS);
	}

	@Override
	protected Node getRPSElement() {
		// Values go into the builder instead of a DOM element kept by this RPS.
		return null;
	}

	@Override
	public void setRPSSubstituido(int numRPSSubstituido,
			String serieRPSSubstituido, int tipoRPSSubstituido) {
		
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public double getValorNFS() {
		return valorNFS;
	}

	public double getValorISS() {
		return this.valorIss;
	}

	public double getValorDed() {
		return this.valorDeducoes;
	}

	public double getValorIssRetido() {
		return valorIssRetido;
	}

	public double getValorTributos() {
		return valorTributos;
	}

	public int getQtdTributos() {
		// Six only when the flag is on and the stored retained ISS is positive; otherwise five,
		// the fixed COFINS, CSLL, INSS, IR and PIS items.
		return destacaIssRetido() && (valorIssRetido > 0) ? 6 : 5;
	}

	public int getTipoTributacao() {		
		return tipoTributacao;
	}

	public boolean getOptanteSimplesNacional() {		
		return optanteSimplesNacional;
	}

	@Override
	public void setEnderecoPrestacao(String endPrestServico_tipoLogradouro,
			String endPrestServico_logradouro,
			String endPrestServico_numeroEndereco,
			String endPrestServico_complementoEndereco,
			String endPrestServico_bairro, String endPrestServico_cep,
			String endPrestServico_municipio, String endPrestServico_siglaUF,
			String endPrestServico_codigoPais) {
		setValue("TipoLogLocPre", endPrestServico_tipoLogradouro);
		setValue("LogLocPre", endPrestServico_logradouro);
		setValue("NumEndLocPre", endPrestServico_numeroEndereco);
		setValue("ComplEndLocPre", endPrestServico_complementoEndereco);		
		setValue("BairroLocPre", endPrestServico_bairro);
		
		setValue("MunLocPre", endPrestServico_municipio);
		setValue("SiglaUFLocpre", endPrestServico_siglaUF);
		setValue("CepLocPre", endPrestServico_cep);
	}

	@Override
	public LoteRPS getLote() {
		return loteRPS;
	}

}
