/*
 * Builds CNAB 240 remittance lines for bank code 033 on top of the Febraban writer. The file
 * header stores the agreement number (convênio) in a field, and the batch header and each detail's
 * free field reuse it. addHeaderArquivoFields must therefore run before addHeaderLoteFields and
 * getCampoLivre.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Map;

public class CNAB240Santander extends CNAB240Febraban {
	/**
	 * Set only by addHeaderArquivoFields and null until the file header is written.
	 */
	private String convenioNumero;
	
	public CNAB240Santander() throws L2Exception {
	}
	
	@Override
	protected void addHeaderArquivoFields(Map<String, Object> pDados) {
		// Super fills the whole header first, so the setPosition calls below overwrite its ranges.
		super.addHeaderArquivoFields(pDados);
		convenioNumero = getString(pDados, new String[]{"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"});
		setPosition(33,47, convenioNumero);
		setPosition(48,72, "  ");
		setPosition(152,157, "  ");
	}
	
	@Override
	protected void addHeaderLoteFields(Map<String, Object> pDados) {
		super.addHeaderLoteFields(pDados);
		setPosition(34,53, " "); 	// Convênio  
		setPosition(54,68, convenioNumero);
	}

	@Override
	protected String getDescBanco() {
		return "BANCO DO BRASIL";
	}

	@Override
	protected String getCodBanco() {
		return "033";
	}

	@Override
	protected String getLayoutArquivo() {
		return "040";
	}

	@Override
	protected String getVersaoLayoutLote() {
		return "030";
	}

	private String getConvenio(Map<String, Object> pDados) {
		String convenio = getString(pDados, new String[]{"CONVENIO_NUMERO", "CARTEIRA_CONVENIO"});
		// An agreement given in the detail map wins; a missing or empty one falls back to the
		// file-level value.
		if (StrUtils.isNullOrEmpty(convenio)) convenio = convenioNumero;
		return convenio;
	}

	@Override
	protected String getCampoLivre(Map<String, Object> pDados) {
		String doc = getString(pDados, "NOSSO_NUMERO");
		if (StrUtils.isNullOrEmpty(doc)) { 
			doc = "";
		}
		
		String convenio = getConvenio(pDados);

		// Agreement length picks the layout. For example, agreement "123", number "45" and DV "6"
		// give "0123"+"0000045"+"6". Seven digits take a ten-digit number, and a 17-character
		// number passes as is. Longer agreements yield "".
		if (convenio.length() <= 4) { 
			convenio = StrUtils.concatLeft(convenio, 4, "0");
			doc = StrUtils.concatLeft(doc, 7, "0");
			String dv = getString(pDados, "NOSSO_NUMERO_DV");
			return convenio + doc + dv;
		}
		if (convenio.length() <= 6) { 
			convenio = StrUtils.concatLeft(convenio, 6, "0");
			doc = StrUtils.concatLeft(doc, 5, "0");
			String dv = getString(pDados, "NOSSO_NUMERO_DV");
			return convenio + doc + dv;
		}
		if (convenio.length() == 7) { 
			convenio = StrUtils.concatLeft(convenio, 7, "0");
			if (doc.length() == 17 ) {
				return doc;
			}
			doc = StrUtils.concatLeft(doc, 10, "0");
			return convenio + doc;
		}
		return "";
	}
	
	@Override
	protected String getEspecie(Map<String, Object> pDados) {
		String esp = getString(pDados, "DOCUMENTO_ESPECIE");
		if (StrUtils.isNullOrEmpty(esp)) esp = "99";
		// Known letter codes map to numeric species, and any other value passes through unchanged.
		if ("DM".equalsIgnoreCase(esp)) esp = "02";
		if ("DS".equalsIgnoreCase(esp)) esp = "04";
		if ("FAT".equalsIgnoreCase(esp)) esp = "18";
		if ("NF".equalsIgnoreCase(esp)) esp = "23";
		return esp;
	}
	
	// ----------------------------------------------------------------------------------------------
	@Override
	public Map<String, Object> getBoleto(Map<String, Object> pDados, String linha) {
		Map<String, Object> boleto = super.getBoleto(pDados, linha);
		if (boleto == null) return null;
		
		return boleto;
	}
}
