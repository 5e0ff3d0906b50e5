/*
 * Base class for one RPS within a LoteRPS. Subclasses receive the invoice data through the
 * abstract setters and build it into a DOM node, which getXML serializes to text. Taker data comes
 * in through setDadosTomador, which passes the identification and then the address to two abstract
 * setters. IBS/CBS and civil-construction data throw unless a subclass overrides them, while item
 * and complementary-info calls are ignored by default. A separate key-value store lets callers
 * pass extra item values, which subclasses read with a default.
 */
package br.com.dorrenex.api.nfse;

import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public abstract class RPS implements RecoverableObject {

	/**
	 * Codes for how the taker is identified: automatic, not informed, domestic individual or
	 * company, and the foreign variants numbered in the tens.
	 */
	protected static final int TOMADOR_AUTOMATICO = 0;
	protected static final int TOMADOR_NAO_INFORMADO = 99;

	protected static final int TOMADOR_PESSOA_FISICA = 1;
	protected static final int TOMADOR_PESSOA_JURIDICA = 2;
	
	protected static final int TOMADOR_ESTRANGEIRO_NAO_INFORMADO = 10;
	protected static final int TOMADOR_ESTRANGEIRO_PESSOA_FISICA = 11;
	protected static final int TOMADOR_ESTRANGEIRO_PESSOA_JURIDICA = 12;
	
	private LoteRPS loteRPS;
	private String uid;
	private Map<String, Object> valoresItens;

	public RPS(LoteRPS loteRPS) {
		this.valoresItens = new TreeMap<String, Object>();
		this.loteRPS = loteRPS;
		// Joins both hash codes as decimal text with no separator; getUID adds the RPS: prefix.
		this.uid = "" + this.hashCode() + loteRPS.hashCode(); 
	}
	
	public abstract void setDadosBasicos(Date dataEmissao, int naturezaOperacao, int regimeEspecialTributacao, boolean optanteSimplesNacional, boolean incentivadorCultural, int status);

	public abstract void setRPSSubstituido(int numeroRPSSubstituto, String serieRPSSubstituto, int tipoRPSSubstituto);

	public abstract void setValoresTotais(double valor, double deducoes, double pis, double cofins, double inss, double ir,
			double csll, boolean issRetido, double valorIss, double valorIssRetido, double outrasRetencoes, double baseCalculo, double valorLiquidoNfse,
			double descontoIncondicionado, double descontoCondicionado);
	
	public abstract void setDadosServico(String itemListaServico, String codigoCnae, String codigoTributacaoMunicipio, String discriminacao,
			int codigoMunicipio, int codigoMunicipioIncidencia) throws L2Exception;
	
	/**
	 * Throws for every RPS type that does not override it.
	 */
	public void setIBSCBS(String exportado) throws L2Exception {
		throw new L2Exception("Não suportado.");
	}

	public abstract void setAliquotas(double aliquotaIss, double aliquotaPis, double aliquotaCofins,
			double aliquotaInss, double aliquotaIr, double aliquotaCsll);	
	
	public String getXML() throws Exception {
		TransformerFactory tfactory = TransformerFactory.newInstance();
		Transformer transformer = tfactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// With US-ASCII output, characters outside ASCII are written as numeric character
		// references.
		transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);

		String xml = "";
		DOMSource source = new DOMSource(this.getRPSElement());
		transformer.transform(source, result);

		xml += sw.toString();

		return xml;
	}

	protected abstract Node getRPSElement();

	/**
	 * Ignored unless a subclass overrides it.
	 */
	public void adicionarItem(String descricao, double quantidade, double valorUnitario, double desc) {
	}

	protected String getNumberMask() {
		// At most two decimals, with trailing zeros dropped: as a DecimalFormat pattern, 10.0
		// gives 10 and 3.456 gives 3.46.
		return "0.##";
	}

	public void setDadosTomador(String cpfCnpj, String cpfCnpj2, String inscricaoMunicipal, String razaoSocial, String email,
			String rua, String complemento, String endereco, String bairro, String cidade, String uf, String cep,
			String codCidade, String tipoEndereco, String cod_pais, String jCobrarInscMunicipal) {

		this.setIdentificacaoTomador(cpfCnpj, cpfCnpj2, inscricaoMunicipal, razaoSocial, email);
		this.setEnderecoTomador(rua, complemento, endereco, bairro, cidade, uf, cep, codCidade, tipoEndereco, cod_pais, jCobrarInscMunicipal);

	}


	public abstract void setIdentificacaoTomador(String cpfCnpj, String cpfCnpj2, String inscricaoMunicipal, String razaoSocial, String email);

	public abstract void setEnderecoTomador(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro,
			String cep, String codigoMunicipio, String uf, String codigoPais, String email, String telefone);

	public abstract void setEnderecoPrestacao(String tipoLogradouro, String logradouro, String numero, String complemento, String bairro,
			String cep, String codigoMunicipio, String uf, String codigoPais) throws L2Exception;

	public void setDadosConstrucaoCivil(String codigoObra, String art) throws Exception {
			throw new Exception("A defini\ufffdao de dados para a constru\ufffd\ufffdo civil n\ufffdo \ufffd suportada para este municipio."); 
	}

	public LoteRPS getLote() {
		return this.loteRPS;
	}
	
	public String getUID() {
		return "RPS:" + this.uid;
	}

	public void setInformacoesComplementares(String descricao) {
	}

	public void setValorItem(String key, Object val) {
		this.valoresItens.put(key, val);
	}
	
	protected String getValorItemStr(String key, String padrao) {
		if (key != null && this.valoresItens.containsKey(key)) {
			// A key stored with a null value returns the text "null" rather than padrao; a null or
			// absent key returns padrao.
			return String.valueOf(this.valoresItens.get(key));
		}
		
		return padrao;
	}

}
