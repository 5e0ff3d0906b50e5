/*
 * Handles a seven-byte packet with a five-character weight field; fixed status packets are skipped
 * rather than parsed.
 */
package br.com.dorrenex.api.balanca;

import jssc.SerialPortException;

public class BalancaPRT3 extends BalancaPRTx {

	public BalancaPRT3(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}

	@Override
	protected Double lerPeso(byte[] buff) {
		String _str = new String( buff, 0, 5 );
		// The field is not trimmed before the sign check, so a minus counts only in the first
		// byte; "-0125" gives -125.0.
		if ( _str.charAt(0) == '-' ) return getDouble( _str.substring(1).trim() ) * -1;
		return getDouble( _str.trim() );
	}

	@Override
	protected boolean discardDataPacket(byte[] buff) {
		String _str = new String( buff, 0, 5 );
		if ( _str.equals("IIIII") ) return true;
		if ( _str.equals("NNNNN") ) return true;
		if ( _str.equals("SSSSS") ) return true;
		if ( _str.equals(" 0000") ) return true;
		return false;
	}
	
	@Override
	protected int getDataPacketSize() {
		return 7;
	}
	
}
