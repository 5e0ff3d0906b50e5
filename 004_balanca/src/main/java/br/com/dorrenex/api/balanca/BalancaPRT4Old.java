/*
 * Handles the older 25-byte format with the plain single read from Balanca instead of the STX
 * search. The packet must therefore start exactly at the first byte read.
 */
package br.com.dorrenex.api.balanca;

import jssc.SerialPortException;

public class BalancaPRT4Old extends Balanca {

	public BalancaPRT4Old(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}
	
	@Override
	protected LeituraBalanca processDataPacket(byte[] buff) {
		if ( buff.length < getDataPacketSize() ) {
			return new LeituraBalanca( buff ); 
		}
		// Frame check: byte 0 must be 2 and byte 24 must be 3, the values BalancaPRTx names STX
		// and ETX. Otherwise the raw bytes come back as a failed reading.
		if ( buff[ 0 ] != 2 || buff[ 24 ] != 3 ) {
			return new LeituraBalanca( buff ); 
		}
			
		String codigo = new String(buff, 1, 6); /* 1-6 */
		String peso = new String(buff, 7, 5); /* 7-11 */
		String preco = new String(buff, 12, 6); /* 12-17 */
		String total = new String(buff, 18, 6); /* 18-23 */
		return new LeituraBalanca(codigo, getDouble( peso ), getDouble( preco ), getDouble( total ) );
	}
	
	/**
	 * A null or blank field becomes 0; any other non-numeric text throws NumberFormatException to
	 * the caller.
	 */
	private double getDouble(String _str) {
		if (_str == null) return 0d;
		if (_str.trim().length() == 0) return 0d;
		return Double.parseDouble(_str.trim());
	}

	@Override
	protected int getDataPacketSize() {
		return 25;
	}
	
}
