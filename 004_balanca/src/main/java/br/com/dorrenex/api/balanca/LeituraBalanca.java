/*
 * Holds the result of one scale read: either parsed values (code, weight, unit price, total) or a
 * failure that keeps the raw bytes. toMap turns either form into a map for the JSON reply, and its
 * SUCESSO entry tells which form it is.
 */
package br.com.dorrenex.api.balanca;

import java.util.Map;
import java.util.TreeMap;

public class LeituraBalanca {

	private final String codigo;
	private final Double pesoGramas;
	private final Double precoKg;
	private final Double total;
	
	private final byte[] buffer;
	
	public LeituraBalanca( String codigo, Double pesoGramas, Double precoKg, Double total ) {
		this.codigo = codigo;
		this.pesoGramas = pesoGramas;
		this.precoKg = precoKg;
		this.total = total;
		this.buffer = null;
	}
	
	/**
	 * Failure form: weight -1 with price and total 0, plus the raw bytes kept for diagnosis.
	 */
	public LeituraBalanca( byte[] buff ) {
		this.buffer = buff;
		this.codigo = null;
		this.pesoGramas = -1d;
		this.precoKg = 0d;
		this.total = 0d; 
	}
	
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, so bytes 0x02 and 0x3A give "023A".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    public Map<String, Object> toMap() {
    		Map<String, Object> map = new TreeMap<String, Object>();
		map.put( "CODIGO", codigo );
		map.put( "PESO_GRAMAS", pesoGramas );
		map.put( "PRECO_KG", precoKg );
		map.put( "PRECO_TOTAL", total );
		// A non-null buffer is what marks failure; the parsed-reading constructor always sets it
		// to null.
		if ( this.buffer != null ) {
			map.put("SUCESSO", false);
			map.put("BUFFER_HEX", bytesToHex(this.buffer) );
			map.put("BUFFER_STR", new String(this.buffer) );
			map.put("ERRO_DESCRICAO", "Falha na comunicação com a balança." );
		} else {
			map.put("SUCESSO", true);
		}
		
		return map;
    }
	
}
