/*
 * Builds one GIF-standard RPS (service receipt) by writing values into a shared NFSeXMLBuilder,
 * each path prefixed with "NFS-e/infNFSe/" by getTagPath before it reaches the builder. The
 * constructor fills the fixed identification fields, the provider fields taken from the batch, and
 * an emission date and time from the current clock. The overridden setters then add or overwrite
 * the taker, addresses, service and totals. The endPrestacaoDefinido flag ties the two address
 * setters together, so their call order matters. If setEnderecoPrestacao runs first, that address
 * is kept. Otherwise setEnderecoTomador copies the taker address into the provider address.
 */
package br.com.dorrenex.api.nfse.padrao.gif;

import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSGIF extends RPS {
	/**
	 * Receives every value through setValue. This object holds no XML node of its own.
	 */
	private NFSeXMLBuilder builder;
	private LoteRPSGIF loteRPS;
	/**
	 * Becomes true once setEnderecoPrestacao has run, whether it was called directly or from
	 * setEnderecoTomador. While it is true, setEnderecoTomador no longer copies its address over
	 * the provider address.
	 */
	private boolean endPrestacaoDefinido = false;
	
	public RPSGIF(NFSeXMLBuilder builder, LoteRPSGIF lote, int numero, String serie, int tipo, int sequencia) {
		super(lote);
		this.loteRPS = lote;
		this.builder = builder;
		
		MunicipioGIF municipio = (MunicipioGIF) lote.getConector().getMunicipio();
		
		setValue("@versao", "1.1");
		// Joins the two numbers as decimal text with no separator. For example, numero 15 and
		// sequencia 3 give "153".
		setValue("Id/cNFS-e", numero+""+sequencia);
		
		setValue("Id/mod", "98");
		setValue("Id/serie", serie);
		setValue("Id/nNFS-e", numero);
		// These are provisional. setDadosBasicos overwrites both the date and the time with the
		// date it is given.
		setValue("Id/dEmi", DateUtils.format(new Date(), "yyyy-MM-dd"));
		setValue("Id/hEmi", DateUtils.format(new Date(), "HH:mm"));
		
		setValue("Id/tpNF", 1); //Saída
		
		setValue("Id/refNF", "");
		
		setValue("Id/tpImp", 1);// NFS-e
		setValue("Id/tpEmis", "N");
		setValue("Id/cancelada", "N");
		setValue("Id/canhoto", 1);
		// Writes 1 when the municipality's connector is in production and 2 for homologation.
		setValue("Id/ambienteEmi", lote.getConector().getMunicipio().getAmbienteProducao() ? 1 : 2);
		
		setValue("Id/formaEmi", 3);
		
		setValue("Id/empreitadaGlobal", 2);//Não
		
		setValue("prest/CNPJ", lote.getCNPJ());
		setValue("prest/xNome", lote.getRazaoSocial());
		setValue("prest/IM", lote.getInscricaoMunicipal());
		
		// A missing EMAIL parameter becomes an empty string. Any other value is turned into text
		// with String.valueOf.
		setValue("prest/xEmail", ((lote.getConector().getParam("EMAIL")==null)?"":String.valueOf(lote.getConector().getParam("EMAIL"))));
	}

	@Override
	public void setDadosBasicos(Date data, int naturezaOperacao, int regimeTributario, boolean optanteSimplesNacional, boolean incentivoCultural, int status) {
		setDataEmissao(data);
		setValue("Id/dEmi", DateUtils.format(data, "yyyy-MM-dd"));
		setValue("Id/hEmi", DateUtils.format(data, "HH:mm"));
		setValue("prest/regimeTrib", regimeTributario);
	}
	
	private void setDataEmissao(Date data) {		
	}

	@Override
	public void setIdentificacaoTomador(String cpfCnpj, String nomeRazaoSocial, String email, String inscricaoMunicipal, String inscricaoEstadual) {
		cpfCnpj = Util.keepOnlyNumbers(cpfCnpj);
		// The choice counts digits after every other character has been stripped. "123.456.789-01"
		// keeps 11 digits and goes to CPF, while "12.345.678/0001-90" keeps 14 digits and goes to
		// CNPJ.
		setValue((cpfCnpj.length()<=11)?"TomS/CPF":"TomS/CNPJ", cpfCnpj);
		
		setValue("TomS/xNome", nomeRazaoSocial);
		setValue("TomS/IE", inscricaoEstadual);
		setValue("TomS/IM", inscricaoMunicipal);
	}

	@Override
	public void setEnderecoTomador(String xTipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String codigoMunicipio, String UF, String xPais, String email, String telefone) {
		// A non-empty street type is joined to the street with one space, so "Rua" and "Sete"
		// become "Rua Sete". A null or empty type leaves the street alone.
		setValue("TomS/ender/xLgr", (StrUtils.isNullOrEmpty(xTipoLogradouro)?"":xTipoLogradouro+" ")+logradouro);
		setValue("TomS/ender/nro", numero);
		setValue("TomS/ender/xCpl", complemento);
		setValue("TomS/ender/xBairro", bairro);
		String municipio = "";
		// A code that differs from its digits-only form is taken as a city name. That name is kept
		// for xMun and converted to an IBGE code using UF. A numeric code is looked up the other
		// way to get the name. A null code falls to the else branch, where Integer.valueOf throws
		// NumberFormatException.
		if (codigoMunicipio != null && !codigoMunicipio.equals(StrUtils.somenteNumeros(codigoMunicipio))) {
			municipio = codigoMunicipio;
			codigoMunicipio = Municipio.getCodIBGE(codigoMunicipio, UF);
		} else {
			municipio = Municipio.getNomeMunicipio(Integer.valueOf(codigoMunicipio));
		}
		setValue("TomS/ender/cMun", codigoMunicipio);
		setValue("TomS/ender/xMun", municipio);
		setValue("TomS/ender/UF", UF);
		setValue("TomS/ender/CEP", cep);
		// The country code and name are fixed and do not depend on the xPais argument.
		setValue("TomS/ender/cPais", "01058");
		setValue("TomS/ender/xPais", "Brasil");
		setValue("TomS/xEmail", email);
		
		// By this point codigoMunicipio holds the resolved IBGE code, so setEnderecoPrestacao
		// takes its numeric branch. The taker's email is not passed on.
		if (!endPrestacaoDefinido)
			setEnderecoPrestacao(xTipoLogradouro, logradouro, numero, complemento, bairro, cep, codigoMunicipio, UF, null);
	}
	
	/**
	 * For example, "prest/CNPJ" becomes "NFS-e/infNFSe/prest/CNPJ".
	 */
	private String getTagPath(String xpath) {
		return "NFS-e/infNFSe/"+xpath;
	}

	@Override
	@SuppressWarnings("unused")
	public void setValoresTotais(double valorServicos, double deducoes, double pis, double cofins, double inss, double ir, double csll, boolean issRetido, double valorISS, double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquido, double descontosIncondicionados, double descontosCondicionados) {
		// Written to total/ISS/vISS below. It is 0 when ISS is retained and valorISS otherwise.
		double ValorISS=0;
		if (issRetido) {
			ValorISS = 0.00;
		} else {
			ValorISS = valorISS;
		}
			
		// The document carries one item with quantity 1 (see setDadosServico), so the unit value
		// equals the service value.
		setValue("det/serv/vUnit", valorServicos);
		setValue("det/serv/vServ", valorServicos);
		
		setValue("total/vServ", valorServicos);
		setValue("total/vRedBCCivil", 0.00);
		// Both kinds of discount are added together. For example, 10.0 and 5.0 give 15.0.
		setValue("total/vDesc", descontosIncondicionados + descontosCondicionados);
		setValue("total/vtNF", valorServicos);
		setValue("total/vtLiq", valorLiquido);
		
		// The federal retention values are written only when ISS is retained. Otherwise the Ret
		// group gets no values.
		if (issRetido) {
			setValue("total/Ret/vRetIR", ir);		
			setValue("total/Ret/vRetPISPASEP", pis);		
			setValue("total/Ret/vRetCOFINS", cofins);		
			setValue("total/Ret/vRetCSLL", csll);		
			setValue("total/Ret/vRetINSS", inss);
		}
		
		// Both this field and the ISS base are services minus deductions. For example, 1000.0 -
		// 200.0 gives 800.0.
		setValue("total/vtLiqFaturas", valorServicos-deducoes);
		
		setValue("total/ISS/vBCISS", valorServicos-deducoes);
		setValue("total/ISS/vISS", ValorISS);
	}
	
	@Override
	public void setDadosServico(String codigoServicoLC, @SuppressWarnings("unused") String codigoCNAE, String codigoServicoMunicipal, String discriminacao, int localPrestacaoServicoPadrao, int estadosPrestacaoServico) {
		// Always a single item, numbered 1.
		setValue("det/nItem", 1);
		setValue("det/serv/cServ", codigoServicoMunicipal);
		setValue("det/serv/cLCServ", StrUtils.somenteNumeros(codigoServicoLC));
		setValue("det/serv/xServ", discriminacao);
		
		// A positive estadosPrestacaoServico wins. Zero or a negative value falls back to the
		// default, so 0 gives localPrestacaoServicoPadrao and 3 gives 3.
		setValue("det/serv/localTributacao", (estadosPrestacaoServico<=0)?localPrestacaoServicoPadrao:estadosPrestacaoServico);
		setValue("det/serv/localVerifResServ", 1);//Sim
		
		// Qtd. Itens.
		setValue("det/serv/uTrib", "UN");
		setValue("det/serv/qTrib", "1");
	}

	@SuppressWarnings("unused")
	@Override
	public void setAliquotas(double aliquotaISS, double aliquotaPIS, double aliquotaCOFINS, double aliquotaINSS, double aliquotaIR, double aliquotaCSLL) {
		
	}

	@SuppressWarnings("unused")
	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo) {

	}

	@Override
	public void setEnderecoPrestacao(String xTipoLogradouro, String logradouro, String numero, String complemento, String bairro, String cep, String codigoMunicipio, String UF, String xPais) {
		// Set before anything is written, which stops any later setEnderecoTomador from replacing
		// this address.
		endPrestacaoDefinido = true;
		setValue("prest/end/xLgr", (StrUtils.isNullOrEmpty(xTipoLogradouro)?"":xTipoLogradouro+" ")+logradouro);
		setValue("prest/end/nro", numero);
		setValue("prest/end/xCpl", complemento);
		setValue("prest/end/xBairro", bairro);
		String municipio = "";
		if (codigoMunicipio != null && !codigoMunicipio.equals(StrUtils.somenteNumeros(codigoMunicipio))) {
			municipio = codigoMunicipio;
			codigoMunicipio = Municipio.getCodIBGE(codigoMunicipio, UF);
		} else {
			municipio = Municipio.getNomeMunicipio(Integer.valueOf(codigoMunicipio));
		}
		setValue("prest/end/cMun", codigoMunicipio);
		setValue("prest/end/xMun", municipio);
		setValue("prest/end/UF", UF);
		setValue("prest/end/CEP", cep);
		setValue("prest/end/cPais", "01058");
		setValue("prest/end/xPais", "Brasil");
	}

	@Override
	public LoteRPS getLote() {
		return loteRPS;
	}
	/**
	 * Every field write in this class passes through here. The third builder argument is always
	 * null.
	 */
	private void setValue(String path, Object valor) {
		builder.setValue(getTagPath(path), valor, null);
	}

	@Override
	protected Node getRPSElement() {
		return null;
	}
}
