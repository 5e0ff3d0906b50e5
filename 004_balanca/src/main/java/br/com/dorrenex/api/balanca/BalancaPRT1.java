/*
 * Handles a seven-byte packet whose first five characters, trimmed, hold the weight; a leading
 * minus negates the value, and code, price and total stay null.
 */
package br.com.dorrenex.api.balanca;

import jssc.SerialPortException;

public class BalancaPRT1 extends BalancaPRTx {

	public BalancaPRT1(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}

	@Override
	protected Double lerPeso(byte[] buff) {
		// Example: "-0125" parses as 125 and becomes -125.0, and an all-blank field trims to empty
		// and gives 0.
		String _str = new String( buff, 0, 5 ).trim();
		if ( _str.isEmpty() || _str.charAt(0) == ' ' ) return (double) 0;
		if ( _str.charAt(0) == '-' ) return getDouble( _str.substring(1) ) * -1;
		return getDouble( _str );
	}

	@Override
	protected int getDataPacketSize() {
		return 7;
	}
	
}
