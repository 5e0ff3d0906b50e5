/*
 * Handles an eight-byte packet ending in CR whose six-character weight field is multiplied by
 * 1000, so "1.250" yields 1250.0.
 */
package br.com.dorrenex.api.balanca;

import jssc.SerialPortException;

public class BalancaPRT2 extends BalancaPRTx {

	public BalancaPRT2(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}

	@Override
	protected Double lerPeso(byte[] buff) {
		String _str = new String( buff, 0, 6 ).trim();
		if ( _str.isEmpty() || _str.charAt(0) == ' ' ) return (double) 0;
		// A negative reading drops the minus before parsing and multiplies by -1000, so "-0.500"
		// gives -500.0.
		if ( _str.charAt(0) == '-' ) return getDouble( _str.substring(1) ) * -1000d;
		return getDouble( _str ) * 1000d;
	}

	@Override
	protected int getDataPacketSize() {
		return 8;
	}
	
	@Override
	protected byte getEndOfPackectChar() {
		return CR;
	}
	
}
