/*
 * Builds the text of a CNAB 400 file by appending fixed-width fields in order to one shared
 * buffer. Text is cut or right-padded with spaces, integers and cents are left-padded with zeros,
 * and dates use ddMMyy, with 999999 when the date is null. fimRegistro closes each record with a
 * running six-digit sequence number and CRLF. toString calls close(null) only once before it
 * returns the text.
 */
package br.com.dorrenex.api.boleto.cnab;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.Map;

public abstract class CNAB400Append extends CNAB400 {
	
	StringBuffer buffer = new StringBuffer();
	private int numRegistros = 0;
	private boolean finalizado;

	public CNAB400Append(Map<String, Object> fields) {
	}
	
	/**
	 * Amounts are written as whole cents in 13 digits, e.g. 12.5 becomes 1250.
	 */
	protected void append(Double value) {
		append(StrUtils.concatLeft(String.valueOf(Math.round(value * 100)), 13, "0"));
	}

	protected void append(String value) {
		append(value, value.length());
	}
	
	protected void append(Date date) {
		if(date == null)
			append("999999");
		else 
			append(DateUtils.format(date, "ddMMyy"));
	}
	
	protected void append(String value, int tamanho) {
		if(value == null) 
			value = "";
		if(value.length() > tamanho)
			value = value.substring(0, tamanho);
		buffer.append(StrUtils.concatRight(value, " ", tamanho));
	}
	
	protected void append(int value, int tamanho) {
		buffer.append(StrUtils.concatLeft(String.valueOf(value), tamanho, "0"));
	}
	
	@Override
	public abstract void addDetalhe(Map<String, Object> fields) throws L2Exception;
	
	@Override
	public void addFooter(Map<String, Object> fields) {
		append("9");
		append(" ", 393);
		fimRegistro();
	}
	
	protected void fimRegistro() {
		append(incRegistro(), 6);
		buffer.append("\r\n");
	}

	private int incRegistro() {
		return ++numRegistros;
	}
	
	@Override
	public String toString() {
		if(!finalizado) {
			try {
				this.close(null);
			} catch (L2Exception e) {
				e.printStackTrace();
			}
			finalizado = true;
		}
		return buffer.toString();
	}
	
	@Override
	public int getQuantidadeDetalhes() {
		// Each record is 400 characters plus CRLF, so a line takes 402. The two records taken away
		// are the header and the footer. For example, 1608/402 - 2 gives 2 details.
		return buffer.length()/402 - 2;
	}


}
