/*
 * Records one SIGISS RPS as named values under DescricaoRps/ in the shared NFSeXMLBuilder, each
 * setter writing through setValue. The constructor writes provider, credential and RPS number
 * fields plus empty other-municipality defaults, which setEnderecoPrestacao overwrites only when
 * the service city differs from the connector's municipality.
 */
package br.com.dorrenex.api.nfse.padrao.sigiss;

import br.com.dorrenex.api.nfse.Municipio;
import br.com.dorrenex.api.nfse.LoteRPS;
import br.com.dorrenex.api.nfse.RPS;
import br.com.dorrenex.api.nfse.Util;
import br.com.dorrenex.api.nfse.xml.NFSeXMLBuilder;
import br.com.dorrenex.api.utils.BRUtils;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;

import org.w3c.dom.Node;

public class RPSSIGISS extends RPS
{
	private NFSeXMLBuilder	builder;

	private LoteRPS	loteRPS;

	public RPSSIGISS(NFSeXMLBuilder builder, LoteRPS lote, int numero, String serie, int tipo,
			int sequencia)
	{
		super(lote);

		this.builder = builder;
		this.loteRPS = lote;
		lote.getConector().getMunicipio();

		setValue("ccm", lote.getInscricaoMunicipal());
		setValue("cnpj", lote.getCNPJ());
		setValue("senha", lote.getConector().getParam("SENHA"));
		setValue("rps_num", numero);
		setValue("rps_serie", serie);
		setValue("outro_municipio", "");
		setValue("cod_outro_municipio", "");
	}

	private void setValue(String name, Object value)
	{
		// Each field goes to DescricaoRps/ plus its name, e.g. ccm lands at DescricaoRps/ccm.
		builder.setValue("DescricaoRps/" + name, value, null);
	}

	@Override
	public void setDadosBasicos(Date dhEmissao, int dhTipo, int tipoRPS, boolean isencaoISS,
			boolean parcelado, int substAdic)
	{
		String situacao;
		// Day and month use unpadded patterns, so day 5 is written as 5, not 05.
		setValue("rps_dia", DateUtils.format(dhEmissao, "d"));
		setValue("rps_mes", DateUtils.format(dhEmissao, "M"));
		setValue("rps_ano", DateUtils.format(dhEmissao, "yyyy"));

		// Types 2, 6 and 7 map to nt, 3 to is and 5 to im; 1 and every other type, 4 included,
		// fall back to tp.
		switch (tipoRPS)
		{
		case 1:
			situacao = "tp";
			break;
		case 2:
			situacao = "nt";
			break;
		case 3:
			situacao = "is";
			break;
		case 5:
			situacao = "im";
			break;
		case 6:
			situacao = "nt";
			break;
		case 7:
			situacao = "nt";
			break;
		default:
			situacao = "tp";
		}

		setValue("situacao", situacao);
		setValue("Status", substAdic);
	}

	@Override
	public void setIdentificacaoTomador(String doc, String razao, String apelido, String insmunici,
			String insestadual)
	{
		int tipo = 1;
		String cpfcnpj = "";
		// A doc such as 2;123.456 sets tipo 2 and number 123456; a non-numeric type throws
		// NumberFormatException.
		if (doc.contains(";"))
		{
			String[] splited = doc.split(";");
			tipo = Integer.parseInt(splited[0]);
			cpfcnpj = Util.keepOnlyNumbers(splited[1]);
		}
		else
		{
			cpfcnpj = Util.keepOnlyNumbers(doc);
			// Without a type, more than 11 digits gives 4 and any other length keeps 1: 14 digits
			// give 4, 11 give 1.
			if (cpfcnpj.length() > 11) tipo = 4;
			else if (cpfcnpj.length() > 5) tipo = 1;
		}

		setValue("tomador_tipo", tipo);
		setValue("tomador_cnpj", cpfcnpj);
		setValue("tomador_fantasia", apelido);
		setValue("tomador_im", insmunici);
		setValue("tomador_ie", insestadual);
		setValue("tomador_razao", razao);
	}

	@Override
	public void setEnderecoTomador(String tipoLogr, String logradouro, String numeroEndereco,
			String complementoEndereco, String bairro, String cep, String cidade, String uf,
			String pais, String email, String fone)
	{
		setValue("tomador_email", email);
		setValue("tomador_endereco", tipoLogr + " " + logradouro);
		setValue("tomador_numero", numeroEndereco);
		setValue("tomador_complemento", complementoEndereco);
		setValue("tomador_bairro", bairro);
		setValue("tomador_CEP", cep);
		setValue("tomador_cod_cidade", Municipio.getCodIBGE(cidade, uf));
		setValue("tomador_fone", fone);
		setValue("tomador_ramal", "");
		setValue("tomador_fax", "");
	}

	@Override
	public void setValoresTotais(double valorServico, double PercGlosa, double PIS,
			double COFINS, double INSS, double IRRF, double CSLL, boolean iss_retido,
			double valorIss, double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNfse,
			double descontoIncondicionado, double descontoCondicionado)
	{
		// retencao_iss is written only when iss_retido is set and the amount is positive, else
		// empty. PercGlosa is subtracted as an amount: 1000 and 100 give a base of 900, formatted
		// with two decimals.
		valorIssRetido = iss_retido ? valorIssRetido : 0;
		setValue("valor", formataMoeda(valorServico));
		setValue("base", formataMoeda(valorServico - PercGlosa));
		setValue("retencao_iss", valorIssRetido > 0 ? formataMoeda(valorIssRetido) : "");
		setValue("pis", formataMoeda(PIS));
		setValue("cofins", formataMoeda(COFINS));
		setValue("inss", formataMoeda(INSS));
		setValue("irrf", formataMoeda(IRRF));
		setValue("csll", formataMoeda(CSLL));
	}

	private String formataMoeda(double valor)
	{
		return BRUtils.formatarNumero(valor, 2);
	}

	@Override
	public void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia)
	{
		setValue("servico", itemListaServico);
		setValue("descricaoNF", discriminacao);
	}

	@Override
	public void setAliquotas(double aliqISS, double aliqPIS, double aliqCOFINS, double aliqINSS,
			double aliqIRRF, double aliqCSLL)
	{
	}

	@Override
	public void setRPSSubstituido(int numero, String serie, int tipo)
	{

	}

	@Override
	public void setEnderecoPrestacao(String tipoLogr, String logradouro, String numeroEndereco,
			String complementoEndereco, String bairro, String cep, String cidade, String uf,
			String pais)
	{
		if (!StrUtils.isNullOrEmpty(cidade))
		{
			// A known city code differing from the connector's municipality sets outro_municipio
			// to 1 with that code; an empty city, unknown code or matching code keeps the
			// constructor's empty defaults. A non-numeric code makes Integer.valueOf throw.
			String cod_cidade = Municipio.getCodIBGE(cidade, uf);
			if (!StrUtils.isNullOrEmpty(cod_cidade))
			{
				Municipio mun = loteRPS.getConector().getMunicipio();
				if (mun.getCodIBGE() != Integer.valueOf(cod_cidade))
				{
					setValue("outro_municipio", 1);
					setValue("cod_outro_municipio", cod_cidade);
				}
			}
		}
	}

	@Override
	protected Node getRPSElement()
	{
		return null;
	}

}
