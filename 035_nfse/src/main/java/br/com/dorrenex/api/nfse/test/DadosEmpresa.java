/*
 * Bundles four company values for tests, all set once by the constructor and read only through
 * getters, since no setters exist; the city code is stored as an int and the other three as
 * strings.
 */
package br.com.dorrenex.api.nfse.test;

public class DadosEmpresa {
	private String razaoSocial;
	private int codCidade;
	private String inscMunicipal;
	private String cnpj;
	
	public DadosEmpresa(String razaoSocial, int codCidade, String inscMunicipal, String cnpj) {
		super();
		this.razaoSocial = razaoSocial;
		this.codCidade = codCidade;
		this.inscMunicipal = inscMunicipal;
		this.cnpj = cnpj;
	}

	public int getCodCidade() {
		return codCidade;
	}

	public String getInscMunicipal() {
		return inscMunicipal;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}
	
}
