/*
 * Builds the XML element for one RPS in a DFSNET lot and fills it in two phases. The constructor
 * appends an empty RPS element to the lot's list. The setters only store values in fields, except
 * the item methods, which add Item nodes under a lazily created Itens child at once. finalizeXML,
 * reached through assinar, then writes every scalar child, including a SHA-1 Assinatura built from
 * the stored fields, and moves Itens to the end. The setters must run first, and
 * setIdentificacaoTomador must run before setEnderecoTomador, because the address logic reads
 * tipoTomador.
 */
package br.com.dorrenex.api.nfse.padrao.dfsnet;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the RPS data in fields until finalizeXML turns them into child elements of rpsElement.
 */
public class RPSDFSNET extends RPS {
	private Element rpsElement, Itens;
	/**
	 * nodesCreated marks that finalizeXML has already written children, so a later call clears
	 * them before writing again.
	 */
	private boolean IssRetido = false, nodesCreated = false;
	private Date dataEmissao;
	private double valorServicos, valorDeducoes, ValorPis, ValorCofins,
			ValorINSS, ValorIr, ValorCsll, AliquotaPIS, AliquotaCOFINS,
			AliquotaINSS, AliquotaIR, AliquotaCSLL, AliquotaAtividade;
	private String operacao, tributacaoRPS, SerieRPSSubstituido, Discriminacao,
			CodigoAtividade, serieRPS, situacaoRPS, seriePrestacao;
	private int CodigoMunicipio, NumeroRPSSubstituido, numeroRPS, tipoTomador;
	private LoteRPSDFSNET loteRPS;

	private String DocTomadorEstrangeiro, CPFCNPJTomador, RazaoSocialTomador,
			TipoLogradouroTomador, LogradouroTomador, NumeroEnderecoTomador,
			TipoBairroTomador, BairroTomador, CidadeTomador,
			CidadeTomadorDescricao, CEPTomador, EmailTomador, TelefoneTomador,
			DDDTomador;

	/**
	 * The RPS element is attached to the lot's list right away with Id "rps:" plus idRps, so idRps
	 * 7 gives "rps:7". The series stays fixed at "NF", and tipoRPS is not stored.
	 */
	public RPSDFSNET(final LoteRPSDFSNET loteRPS, final int numeroRPS,
			final String seriePrestacao, final int tipoRPS, final int idRps) {
		super(loteRPS);
		this.loteRPS = loteRPS;
		this.serieRPS = "NF";
		this.seriePrestacao = seriePrestacao;
		this.numeroRPS = numeroRPS;
		this.rpsElement = Util.addXMLElement(loteRPS.getListaRPS(), "RPS");
		rpsElement.setAttribute("Id", "rps:" + String.valueOf(idRps));
	}

	@Override
	public void setDadosBasicos(final Date dataEmissao, final int naturezaOperacao,
			final int regimeEspecialTributacao, final boolean optanteSimplesNacional,
			final boolean incentivoFiscal, final int situacaoNota) {
		this.dataEmissao = dataEmissao;
		this.situacaoRPS = "";

		// situacaoNota 1 gives "N" and 2 gives "C". Any other value leaves the empty string, which
		// is then both signed and written.
		switch (situacaoNota) {
		case 1:
			situacaoRPS = "N";
			break;
		case 2:
			situacaoRPS = "C";
			break;
		}

		String operacao = "";
		switch (naturezaOperacao) {
		case 1:
			operacao = "A";
			break;
		case 2:
			operacao = "C";
			break;
		}
		this.operacao = operacao;

		// naturezaOperacao 1 to 6 maps to T, F, I, I, J, I. Values outside that range leave
		// Tributacao empty.
		this.tributacaoRPS = "";
		switch (naturezaOperacao) {

		case 1:
			tributacaoRPS = "T";
			break;
		case 2:
			tributacaoRPS = "F";
			break;
		case 3:
			tributacaoRPS = "I";
			break;
		case 4:
			tributacaoRPS = "I";
			break;
		case 5:
			tributacaoRPS = "J";
			break;
		case 6:
			tributacaoRPS = "I";
			break;
		}
	}

	@Override
	public void setRPSSubstituido(final int numero, final String serie,
			final int tipo) {
		this.SerieRPSSubstituido = serie;
		this.NumeroRPSSubstituido = numero;
	}

	/**
	 * Each call adds one Item. The description is limited to 250, quantity keeps up to four
	 * decimals, the unit value is written with four decimals, and the total with two.
	 */
	public void addItem(final String descricao, final double qtd,
			final double unitario, final double valortotal,
			final boolean tributavel) {
		// Itens is created only once, so repeated calls append to the same container.
		if (this.Itens == null)
			this.Itens = Util.addXMLElement(rpsElement, "Itens");
		final Element item = Util.addXMLElement(this.Itens, "Item");
		Util.addXMLElement(item, "DiscriminacaoServico", descricao, 250);
		Util.addXMLElement(item, "Quantidade", qtd, "0.####");
		Util.addXMLElement(item, "ValorUnitario", unitario, "0.0000");
		Util.addXMLElement(item, "ValorTotal", valortotal, "0.00");
		Util.addXMLElement(item, "Tributavel", tributavel ? "S" : "N");
	}

	/**
	 * Only services, deductions, the five federal values and the retention flag are kept. The
	 * retention flag drives both the signature's S/N and TipoRecolhimento R/A.
	 */
	@Override
	public void setValoresTotais(final double servicos, final double deducoes,
			final double PIS, final double COFINS, final double INSS,
			final double IR, final double CSLL, final boolean issRetido,
			final double valorIss, final double valorIssRetido,
			final double outrasRetencoes, final double baseCalculo,
			final double valorLiquidoNfse, final double descontoIncondicionado,
			final double descontoCondicionado) {
		this.valorServicos = servicos;
		this.valorDeducoes = deducoes;
		this.ValorCofins = COFINS;
		this.ValorINSS = INSS;
		this.ValorPis = PIS;
		this.ValorIr = IR;
		this.ValorCsll = CSLL;
		this.IssRetido = issRetido;
	}

	/**
	 * Only the service rate is stored here and written as AliquotaAtividade. The five-argument
	 * overload below sets the federal rates.
	 */
	@Override
	public void setAliquotas(final double AliquotaServicos, final double PIS,
			final double COFINS, final double INSS, final double IR,
			final double CSLL) {
		this.AliquotaAtividade = AliquotaServicos;
	}

	/**
	 * Returns the value in cents as a fixed-width run of digits, with a pattern of tamanho zeros
	 * and no separators. For example, 1234.56 with width 15 becomes "000000000123456", and an
	 * input with fractional cents is rounded by DecimalFormat.
	 */
	private String formatValue(final double value, final int tamanho) {
		DecimalFormat format = null;
		format = (DecimalFormat) NumberFormat.getInstance();
		format.applyPattern(Util.concatLeft("", tamanho, "0"));
		return format.format(value * 100);
	}

	@Override
	public void setDadosServico(final String itemListaServico, final String CodigoAtividade,
			final String codigoTributacaoMunicipio, final String Discriminacao,
			final int CodigoMunicipio, final int cidadeIncidencia) {
		this.Discriminacao = Discriminacao;
		this.CodigoMunicipio = CodigoMunicipio;
		// The activity code is left-padded to 9 digits here, so "1401" is stored as "000001401".
		// getAssinatura pads the same value to 10.
		this.CodigoAtividade = Util.concatLeft(CodigoAtividade, 9, "0");

	}

	/**
	 * Classifies the tomador from doc. An empty doc gives 99, the literal "ESTRANGEIRO" gives 10,
	 * and otherwise the count of digits decides: up to 11 gives 1, more gives 2.
	 */
	@Override
	public void setIdentificacaoTomador(final String doc,
			final String nomeRazao, final String nomeFantasia,
			final String insestadual, final String insMunicipal) {

		String nome = nomeRazao;

		// 99 = nao identificado, 10 = estrangeiro, 1 = pessoa fisica, 2 = pessoa juridica
		if (StrUtils.isNullOrEmpty(doc)) {
			tipoTomador = 99;
		} else if ("ESTRANGEIRO".equals(doc)) {
			tipoTomador = 10;
		} else {
			final String docSemPontuacao = Util.keepOnlyNumbers(doc);
			// "123.456.789-01" has 11 digits, so it is type 1. "12.345.678/0001-90" has 14, so it
			// is type 2.
			if (docSemPontuacao.length() <= 11) {
				tipoTomador = 1;
			} else {
				tipoTomador = 2;
			}
		}

		String identificadorTomador = "";

		// An unidentified tomador gets the name "Consumidor" and a fixed eleven-digit identifier.
		// Type 1 pads its digits to 11, type 2 pads to 14, and a foreign tomador keeps the raw doc
		// in DocTomadorEstrangeiro.
		if (tipoTomador == 99) {
			nome = "Consumidor";
			identificadorTomador = "77777777777";
		} else if (tipoTomador == 10) {
			identificadorTomador = "00000000000000";
			this.DocTomadorEstrangeiro = doc;
		} else if (tipoTomador == 1) {
			identificadorTomador = Util.keepOnlyNumbers(doc);
			identificadorTomador = Util.concatLeft(identificadorTomador, 11, "0");
			this.DocTomadorEstrangeiro = "";
		} else {
			identificadorTomador = Util.keepOnlyNumbers(doc);
			identificadorTomador = Util.concatLeft(identificadorTomador, 14, "0");
			this.DocTomadorEstrangeiro = "";
		}

		this.CPFCNPJTomador = identificadorTomador;
		this.RazaoSocialTomador = nome;
	}

	/**
	 * Depends on tipoTomador from setIdentificacaoTomador. For type 99, fixed dash and zero values
	 * replace every address field, and the city lookup runs with an empty UF.
	 */
	@Override
	public void setEnderecoTomador(final String logTipo, final String logrado,
			final String logNumero, final String logComp,
			final String logBairro, final String codCep,
			final String cidadeCodigo, final String cidadeSigla,
			final String codigoPais, final String email, final String telefone) {
		
		int cidade = 0;
		String cep = "", bairro = "", logradouro = "", logNro = "", email2 = "", fone = "", ddd = "";
		String log = logTipo;
		String sigla = cidadeSigla;
		String cepInformado = codCep;
				
		if (tipoTomador == 99) {
			log = "-";
			bairro = "-";
			logradouro = "-";
			logNro = "0";
			email2 = "-";
			cepInformado = "00000000";
			sigla = "";
			cidade = 0;
			fone = "-";
		}else{
			bairro = logBairro;
			logradouro = logrado;
			logNro = logNumero;
			email2 = email;
			fone = telefone;
		}
				
		// Prefers the IBGE code resolved from the city code and UF, and otherwise falls back to
		// the raw city code. When parsing fails, CidadeTomador becomes "0000000" and cidade stays
		// 0 for the description lookup.
		try {
			final String cidadeIBGE = Municipio.getCodIBGE(cidadeCodigo, sigla);
			final String cod = cidadeIBGE != null ? cidadeIBGE :cidadeCodigo;
			cidade = Integer.parseInt(cod);
			this.CidadeTomador = Municipio.convertIBGEtoSIAFI(cidade);
		} catch (final NumberFormatException e) {
			this.CidadeTomador = "0000000";
		}
			
		this.TipoLogradouroTomador = log;
		this.LogradouroTomador = logradouro;
		this.NumeroEnderecoTomador = logNro;
		// TipoBairroTomador reuses the street-type value.
		this.TipoBairroTomador = log;
		this.BairroTomador = bairro;
		this.CidadeTomadorDescricao = MunicipioDFSNET.getNomeMunicipio(cidade);
		// Non-digits are stripped from the CEP. For example, "01310-100" becomes "01310100", and
		// an empty result becomes "00000000".
		cep = Util.keepOnlyNumbers(cepInformado);
		if (cep.equals(""))
			cep = "00000000";
		this.CEPTomador = cep;

		this.EmailTomador = email2;

		// telefone com DDD: os dois primeiros digitos sao o DDD
		if (fone.length() == 10) {
			// Only a 10-character phone is split. "1133334444" gives DDD "11" and phone
			// "33334444". Any other length is kept whole with an empty DDD.
			ddd = fone.substring(0, 2);
			fone = fone.substring(2);
		}
		this.TelefoneTomador = fone;
		this.DDDTomador = ddd;
	}

	@Override
	public String getXML() throws Exception {
		return Util.xmlToString(rpsElement);
	}

	/**
	 * Stores the federal rates that finalizeXML writes as AliquotaPIS through AliquotaCSLL.
	 */
	public void setAliquotas(final double PIS, final double COFINS,
			final double INSS, final double IR, final double CSLL) {
		this.AliquotaPIS = PIS;
		this.AliquotaCOFINS = COFINS;
		this.AliquotaINSS = INSS;
		this.AliquotaIR = IR;
		this.AliquotaCSLL = CSLL;
	}

	/**
	 * Concatenates fixed-width fields and hashes them with SHA-1, lowercased. The fields are, in
	 * order: municipal registration padded to 11, series padded to 5, number padded to 12, date
	 * yyyyMMdd, tributacao followed by a space, situacao, retention S/N, base value and deductions
	 * as 15-digit cents, activity code padded to 10, and tomador document padded to 14.
	 */
	private String getAssinatura() throws NoSuchAlgorithmException {
		final StringBuilder assinatura = new StringBuilder();
		String inscricaoMunicipal = null, dataEmissao = null, serieRps = null, numeroRps = null;
		inscricaoMunicipal = loteRPS.getInscricaoMunicipal();
		// Padding with spaces and cutting at 5 gives the series a fixed width, so "NF" becomes
		// "NF" plus three spaces.
		serieRps = this.serieRPS + "     ";
		serieRps = serieRps.substring(0, 5);
		numeroRps = Util.concatLeft(this.numeroRPS, 12, "0");
		dataEmissao = new SimpleDateFormat("yyyyMMdd")
				.format(this.dataEmissao);

		assinatura.append(Util.concatLeft(inscricaoMunicipal, 11, "0")); // 1
		assinatura.append(serieRps); // 2
		assinatura.append(numeroRps); // 3
		assinatura.append(dataEmissao); // 4
		assinatura.append(this.tributacaoRPS + " "); // 5
		assinatura.append(this.situacaoRPS); // 6
		assinatura.append(this.IssRetido ? "S" : "N"); // 7
		// The first amount is services minus deductions. For example, 1000.00 minus 100.00 gives
		// "000000000090000".
		assinatura.append(formatValue(valorServicos - valorDeducoes, 15)); // 8
		assinatura.append(formatValue(valorDeducoes, 15));// 9
		assinatura.append(Util.concatLeft(this.CodigoAtividade, 10, "0"));  // 10
		assinatura.append(Util.concatLeft(CPFCNPJTomador, 14, "0")); 
		// getBytes uses the platform default charset, so non-ASCII data in these fields hashes
		// according to that setting.
		return X509Cert.calcSHA1(assinatura.toString().getBytes()).toLowerCase();
	}

	/**
	 * Can be called more than once. Every child except Itens is removed and rewritten from the
	 * current fields, so later setter calls take effect.
	 */
	protected void finalizeXML() throws NoSuchAlgorithmException {
		// Remove tudo que nao eh Itens (se ja foi criado antes)
		if (nodesCreated) {
			final NodeList nodes = rpsElement.getChildNodes();
			// The loop runs backwards because the NodeList is live, and removing a node shifts the
			// indexes of the nodes after it.
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				if (!nodes.item(i).getNodeName().equals("Itens"))
					rpsElement.removeChild(nodes.item(i));
			}
		}
		nodesCreated = true;

		String razaoSocialPrestador = null, inscricaoMunicipalPrestador = null;
		inscricaoMunicipalPrestador =loteRPS.getInscricaoMunicipal();
		razaoSocialPrestador = loteRPS.getRazaoSocial();
		try {
			// The signature is computed first and written as the first child. It therefore
			// reflects the field values at the time of this call.
			Util.addXMLElement(rpsElement, "Assinatura", getAssinatura());
			Util.addXMLElement(rpsElement, "InscricaoMunicipalPrestador",
					inscricaoMunicipalPrestador);
			Util.addXMLElement(rpsElement, "RazaoSocialPrestador",
					razaoSocialPrestador);
			Util.addXMLElement(rpsElement, "TipoRPS", "RPS");
			Util.addXMLElement(rpsElement, "SerieRPS", "NF");
			Util.addXMLElement(rpsElement, "NumeroRPS", this.numeroRPS);
			Util.addXMLElement(rpsElement, "DataEmissaoRPS", this.dataEmissao);
			Util.addXMLElement(rpsElement, "SituacaoRPS", this.situacaoRPS);
			Util.addXMLElement(rpsElement, "SerieRPSSubstituido",
					this.SerieRPSSubstituido);
			Util.addXMLElement(rpsElement, "NumeroRPSSubstituido",
					this.NumeroRPSSubstituido);
			Util.addXMLElement(rpsElement, "DataEmissaoNFSeSubstituida",
					"1900-01-01");
			Util.addXMLElement(rpsElement, "SeriePrestacao",
					this.seriePrestacao);

			Util.addXMLElement(rpsElement, "InscricaoMunicipalTomador",
					"0000000");
			Util.addXMLElement(rpsElement, "CPFCNPJTomador",
					this.CPFCNPJTomador);
			Util.addXMLElement(rpsElement, "RazaoSocialTomador",
					this.RazaoSocialTomador, 120);
			// DocTomadorEstrangeiro is written only for type 10. The other types set it to an
			// empty string or leave it unset.
			if (this.tipoTomador == 10)
				Util.addXMLElement(rpsElement, "DocTomadorEstrangeiro",
						this.DocTomadorEstrangeiro);

			Util.addXMLElement(rpsElement, "TipoLogradouroTomador",
					this.TipoLogradouroTomador, 10);
			Util.addXMLElement(rpsElement, "LogradouroTomador",
					this.LogradouroTomador, 50);
			Util.addXMLElement(rpsElement, "NumeroEnderecoTomador",
					this.NumeroEnderecoTomador, 9);
			Util.addXMLElement(rpsElement, "TipoBairroTomador",
					this.TipoBairroTomador, 10);
			Util.addXMLElement(rpsElement, "BairroTomador", this.BairroTomador,
					50);
			Util.addXMLElement(rpsElement, "CidadeTomador", this.CidadeTomador);
			Util.addXMLElement(rpsElement, "CidadeTomadorDescricao",
					this.CidadeTomadorDescricao, 50);
			Util.addXMLElement(rpsElement, "CEPTomador", this.CEPTomador, 8);
			Util.addXMLElement(rpsElement, "EmailTomador", this.EmailTomador,
					60);
			Util.addXMLElement(rpsElement, "CodigoAtividade",
					this.CodigoAtividade);
			Util.addXMLElement(rpsElement, "AliquotaAtividade",
					this.AliquotaAtividade);
			Util.addXMLElement(rpsElement, "TipoRecolhimento",
					this.IssRetido ? "R" : "A");
			Util.addXMLElement(rpsElement, "MunicipioPrestacao",
					Municipio.convertIBGEtoSIAFI(this.CodigoMunicipio));
			Util.addXMLElement(rpsElement, "MunicipioPrestacaoDescricao",
					Municipio.getNomeMunicipio(this.CodigoMunicipio), 30);
			Util.addXMLElement(rpsElement, "Operacao", this.operacao);
			Util.addXMLElement(rpsElement, "Tributacao", this.tributacaoRPS);
			Util.addXMLElement(rpsElement, "ValorPIS", this.ValorPis, "0.00");
			Util.addXMLElement(rpsElement, "ValorCOFINS", this.ValorCofins,
					"0.00");
			Util.addXMLElement(rpsElement, "ValorINSS", this.ValorINSS, "0.00");
			Util.addXMLElement(rpsElement, "ValorIR", this.ValorIr, "0.00");
			Util.addXMLElement(rpsElement, "ValorCSLL", this.ValorCsll, "0.00");
			Util.addXMLElement(rpsElement, "AliquotaPIS", this.AliquotaPIS);
			Util.addXMLElement(rpsElement, "AliquotaCOFINS", this.AliquotaCOFINS);
			Util.addXMLElement(rpsElement, "AliquotaINSS", this.AliquotaINSS);
			Util.addXMLElement(rpsElement, "AliquotaIR", this.AliquotaIR);
			Util.addXMLElement(rpsElement, "AliquotaCSLL", this.AliquotaCSLL);
			Util.addXMLElement(rpsElement, "DescricaoRPS", this.Discriminacao,
					1500);

			Util.addXMLElement(rpsElement, "DDDPrestador", "");
			Util.addXMLElement(rpsElement, "TelefonePrestador", "");
			Util.addXMLElement(rpsElement, "DDDTomador", this.DDDTomador);
			Util.addXMLElement(rpsElement, "TelefoneTomador",
					this.TelefoneTomador);

			// appendChild moves the existing Itens node to the end, after all scalar elements.
			if (Itens != null)
				rpsElement.appendChild(Itens);

		} catch (final DOMException e) {
			// A DOMException is printed and not rethrown, so the element may be left with only
			// part of its children.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the final XML. The certificate argument is not used in this body.
	 */
	public void assinar(final X509Cert cert) throws Exception {
		finalizeXML();
	}

	@Override
	protected Node getRPSElement() {
		return this.rpsElement;
	}

	public Date getDataEmissao() {
		return dataEmissao;
	}

	public double getValorServicos() {
		return valorServicos;
	}

	public double getValorDeducoes() {
		return valorDeducoes;
	}

	/**
	 * Like addItem, but it writes the raw values without truncation or number patterns and adds no
	 * Tributavel flag.
	 */
	@Override
	public void adicionarItem(final String descricao, final double quantidade,
			final double valorunitario, final double valortotal) {
		if (this.Itens == null)
			this.Itens = Util.addXMLElement(rpsElement, "Itens");
		final Element Item = Util.addXMLElement(this.Itens, "Item");
		Util.addXMLElement(Item, "DiscriminacaoServico", descricao);
		Util.addXMLElement(Item, "Quantidade", quantidade);
		Util.addXMLElement(Item, "ValorUnitario", valorunitario);
		Util.addXMLElement(Item, "ValorTotal", valortotal);

	}

	@Override
	public void setEnderecoPrestacao(String pLogTipo, String pLogrado, String pLogNro,
			String pLogComp, String pLogBairro, String pCep, String pCodCid,
			String pLogUF, String pCodPais) {
	}
	

}
