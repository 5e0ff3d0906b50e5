/*
 * Builds one RPS entry as an XML element under the batch's RPS list and, alongside it, a
 * fixed-width text buffer whose fields are signed at the end. The constructor creates the RPS
 * element, the empty Assinatura element, the key and the type. The setters then add elements in
 * the order they are called and write their fields into the buffer at fixed offsets.
 * setValoresTotais must run before setDadosServico, which fills the CodigoServico element it
 * creates, and setDadosServico before setEnderecoTomador, which writes the stored Discriminacao.
 * assinar comes last, after every field of the buffer is filled.
 */
package br.com.dorrenex.api.nfse.padrao.sp;

import br.com.dorrenex.api.icp.X509Cert;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.utils.StrUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RPSPadraoSP extends RPS {
	
	Element rpsElement;
	Element AssinaturaElement;
	private Element CodigoServico;
	/**
	 * Each field of the buffer sits at a fixed offset, from 0 up to 86; positions no setter
	 * overwrites keep the 'w' filler.
	 */
	private StringBuffer assinatura = new StringBuffer();
	private String Discriminacao;
	/**
	 * Kept only so the getters below can return the values given to the setters.
	 */
	private Date dataEmissao ;
	private double valorServicos ;
	private double valorDeducoes ;
	
	public RPSPadraoSP(LoteRPS loteRPS, int numero, String serie, int tipo) {
		super(loteRPS);
		assinatura.append("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww");
		// The offsets below assume an 8-character inscription, because replace takes the new text
		// at its own length; any other length shifts every later field.
		assinatura.replace(0, 8, loteRPS.getInscricaoMunicipal());
		// The series is padded with spaces or cut to 5 characters, so "A" becomes "A    ".
		assinatura.replace(8, 13, (serie+"     ").substring(0, 5));
		// The number takes 12 characters, zero-filled on the left, so 123 becomes "000000000123".
		assinatura.replace(13, 25, Util.concatLeft(String.valueOf(numero),12,"0"));
		rpsElement = Util.addXMLElement(loteRPS.getListaRPS(), "RPS");
		rpsElement.setAttribute("xmlns", "");
		AssinaturaElement = Util.addXMLElement(rpsElement, "Assinatura");
		Element ChaveRPS = Util.addXMLElement(rpsElement, "ChaveRPS");
		Util.addXMLElement(ChaveRPS, "InscricaoPrestador", loteRPS.getInscricaoMunicipal());
		// An empty series leaves out SerieRPS, while the buffer still gets five spaces.
		if(!serie.equals(""))
			Util.addXMLElement(ChaveRPS, "SerieRPS", serie);
		Util.addXMLElement(ChaveRPS, "NumeroRPS", numero);
		String tpRPS = "";
		// Any tipo other than 1 to 3 leaves TipoRPS empty.
		switch (tipo) {
		case 1:
			tpRPS = "RPS";
			break;		
		case 2:
			tpRPS = "RPS-M";
			break;
		case 3:
			tpRPS = "RPS-C";
			break;
		}
		Util.addXMLElement(rpsElement, "TipoRPS", tpRPS);
		
	}
	
	@Override
	public void setDadosBasicos(Date DataEmissao, int NaturezaOperacao,
			int RegimeEspecialTributacao, boolean OptanteSimplesNacional,
			boolean IncentivadorCultural, int Status) {

		this.dataEmissao = DataEmissao;
		Util.addXMLElement(rpsElement, "DataEmissao", DataEmissao,"yyyy-MM-dd");
		
		// A Status outside 1 to 3 leaves the code empty, and replace with "" then removes one
		// character of the buffer, shifting every later offset; the same holds for TributacaoRPS.
		String statusRPS = "";
		switch (Status) {
		case 1:
			statusRPS = "N";
			break;
		case 2:
			statusRPS = "C";
			break;		
		case 3:
			statusRPS = "E";
			break;
		}
		
		Util.addXMLElement(rpsElement, "StatusRPS", statusRPS);
		
		String TributacaoRPS = "";
		// Cases 3, 4 and 6 all give "I".
		switch (NaturezaOperacao) {
		case 1:
			TributacaoRPS = "T";
			break;		
		case 2:
			TributacaoRPS = "F";
			break;		
		case 3:
			TributacaoRPS = "I";
			break;		
		case 4:
			TributacaoRPS = "I";
			break;		
		case 5:
			TributacaoRPS = "J";
			break;		
		case 6:
			TributacaoRPS = "I";
			break;

		}
		
		Util.addXMLElement(rpsElement, "TributacaoRPS", TributacaoRPS);
		
		// The date fills offsets 25 to 32, so an issue date in March 2024 would appear as 2024
		// followed by 03 and the day.
		assinatura.replace(25, 33, new SimpleDateFormat("yyyyMMdd").format(DataEmissao));
		assinatura.replace(33, 34, TributacaoRPS);
		assinatura.replace(34, 35, statusRPS);
		
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {
	}

	@Override
	public void setValoresTotais(double ValorServicos, double ValorDeducoes,
			double ValorPis, double ValorCofins, double ValorINSS,
			double ValorIr, double ValorCsll, boolean IssRetido,
			double ValorIss, double ValorIssRetido, double OutrasRetencoes,
			double BaseCalculo, double ValorLiquidoNfse,
			double DescontoIncondicionado, double DescontoCondicionado) {

		this.valorServicos = ValorServicos;
		this.valorDeducoes = ValorDeducoes;
		
		Util.addXMLElement(rpsElement, "ValorServicos", MunicipioPadraoSP.formatTpValor(ValorServicos));
		Util.addXMLElement(rpsElement, "ValorDeducoes", MunicipioPadraoSP.formatTpValor(ValorDeducoes));
		Util.addXMLElement(rpsElement, "ValorPIS", MunicipioPadraoSP.formatTpValor(ValorPis));
		Util.addXMLElement(rpsElement, "ValorCOFINS", MunicipioPadraoSP.formatTpValor(ValorCofins));
		Util.addXMLElement(rpsElement, "ValorINSS", MunicipioPadraoSP.formatTpValor(ValorINSS));
		Util.addXMLElement(rpsElement, "ValorIR", MunicipioPadraoSP.formatTpValor(ValorIr));
		Util.addXMLElement(rpsElement, "ValorCSLL", MunicipioPadraoSP.formatTpValor(ValorCsll));
		// Kept so setDadosServico can fill it in later. AliquotaServicos is added empty here and
		// is filled by setAliquotas.
		this.CodigoServico = Util.addXMLElement(rpsElement, "CodigoServico", "");
		Util.addXMLElement(rpsElement, "AliquotaServicos", "");
		Util.addXMLElement(rpsElement, "ISSRetido", IssRetido?"true":"false");
		assinatura.replace(35, 36, IssRetido?"S":"N");
		// Amounts are written in cents over 15 digits, so 1234.5 becomes "000000000123450".
		assinatura.replace(36, 51, formatValue(ValorServicos,15));
		assinatura.replace(51, 66, formatValue(ValorDeducoes,15));
		
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao, int codigoMunicipio, int codigoMunicipioIncidencia) {
		setDadosServico(itemListaServico, codigoCnae, codigoTributacaoMunicipio, discriminacao, codigoMunicipio);
	}

	public void setDadosServico(String ItemListaServico,
			String CodigoCnae, String CodigoTributacaoMunicipio,
			String Discriminacao, int CodigoMunicipio) {
		
		this.CodigoServico.setTextContent(ItemListaServico);
		this.Discriminacao = Discriminacao;
		// The service item takes 5 characters, zero-filled on the left.
		assinatura.replace(66, 71, Util.concatLeft(ItemListaServico, 5, "0"));
		
	}

	@Override
	public void setIdentificacaoTomador(String numDoc, String razaoSocial,
			String nomeFantasia, String inscMunicipal, String inscEstadual) {

		numDoc = Util.keepOnlyNumbers(numDoc);
		
		if(!numDoc.equals("")){
			Element CpfCnpj = Util.addXMLElement(rpsElement, "CPFCNPJTomador");
			if(numDoc.length()==14)
				Util.addXMLElement(CpfCnpj, "CNPJ", numDoc);
			else
				Util.addXMLElement(CpfCnpj, "CPF", numDoc);
		}
		
		if(!StrUtils.isNullOrEmpty(inscMunicipal))
			Util.addXMLElement(rpsElement, "InscricaoMunicipalTomador", inscMunicipal, 8);

		if(!StrUtils.isNullOrEmpty(inscEstadual))
			Util.addXMLElement(rpsElement, "InscricaoEstadualTomador", inscEstadual, 19);

		if(!StrUtils.isNullOrEmpty(razaoSocial))
			Util.addXMLElement(rpsElement, "RazaoSocialTomador", razaoSocial, 115);
		
		// The buffer gets 3 when no document is given, 2 for a 14-digit number and 1 for any other
		// length. An empty document gives fourteen zeros in the next field.
		assinatura.replace(71, 72, numDoc.equals("")?"3":numDoc.length()==14?"2":"1");
		assinatura.replace(72, 86, Util.concatLeft(numDoc,14,"0"));
		
	}

	@Override
	public void setEnderecoTomador(String tpLogradouro, String logradouro,
			String Numero, String Complemento, String Bairro, String Cep,
			String CodigoMunicipio, String Uf, String cPais, String eMail,
			String telefone) {
		
		// The address block is written only when logradouro is non-empty, while email and
		// Discriminacao are written in either case.
		if(!logradouro.equals("")){
			
			Element Endereco = Util.addXMLElement(rpsElement, "EnderecoTomador");
			
			if(!tpLogradouro.trim().equals(""))
				Util.addXMLElement(Endereco, "TipoLogradouro", tpLogradouro, 3);

			if(!logradouro.trim().equals(""))
				Util.addXMLElement(Endereco, "Logradouro", logradouro, 50);

			if(!Numero.trim().equals(""))
				Util.addXMLElement(Endereco, "NumeroEndereco", Numero, 10);

			if(!Complemento.trim().equals(""))
				Util.addXMLElement(Endereco, "ComplementoEndereco", Complemento, 60);

			if(!Bairro.trim().equals(""))
				Util.addXMLElement(Endereco, "Bairro", Bairro, 30);
			
			if(!CodigoMunicipio.equals("") && !CodigoMunicipio.equals("0"))
				Util.addXMLElement(Endereco, "Cidade", CodigoMunicipio);
			
			if(!Uf.trim().equals(""))
				Util.addXMLElement(Endereco, "UF", Uf);

			Cep = Util.keepOnlyNumbers(Cep);
			
			if(!Cep.trim().equals(""))
				Util.addXMLElement(Endereco, "CEP", Cep);

		}
		
		if(!eMail.trim().equals(""))
			Util.addXMLElement(rpsElement, "EmailTomador", eMail);
		
		// This uses the text stored by setDadosServico; if that setter has not run, the field is
		// still null here.
		Util.addXMLElement(rpsElement, "Discriminacao", Util.escapeXMLString(this.Discriminacao));

	}
	
	/**
	 * The pattern is size zeros with no decimals or grouping, so the result is the integer rounded
	 * with DecimalFormat's default half-even rule. An amount needing more than size digits comes
	 * out longer and shifts later fields.
	 */
	private String formatValue(double value, int size){
		
		DecimalFormat nf = (DecimalFormat)NumberFormat.getInstance();
		nf.applyPattern(Util.concatLeft("", size, "0"));
		return nf.format(value*100);
		
	}
	
	/**
	 * cert.signTextBase64 signs the buffer as it stands, so any setter called afterwards is not
	 * covered by the signature.
	 */
	public void assinar(X509Cert cert) throws Exception{
		
		String assinaturaHash = cert.signTextBase64(assinatura.toString());
		AssinaturaElement.setTextContent(assinaturaHash);
		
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

	@Override
	public void setAliquotas(double AliquotaISS, double AliquotaPIS,
			double AliquotaCOFINS, double AliquotaINSS, double AliquotaIR,
			double AliquotaCSLL) {
		// The rate is given in percent and stored as a fraction, so 5 becomes 0.05, written with
		// up to four decimals.
		Util.setXMLElement(rpsElement, "AliquotaServicos", AliquotaISS/100d,"0.0###");
	}

	@Override
	public void setEnderecoPrestacao(String tpLogradouro, String logradouro,
			String numero, String complemento, String bairro, String cep,
			String codigoMunicipio, String uf, String cPais) {
	}

}
