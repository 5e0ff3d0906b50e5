/*
 * Handles a 25-byte packet that carries code, weight, unit price and total in fixed columns of the
 * bytes read after STX.
 */
package br.com.dorrenex.api.balanca;

import jssc.SerialPortException;

public class BalancaPRT4 extends BalancaPRTx {

	public BalancaPRT4(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}
	
	/**
	 * Offsets count from the first byte after STX: code 0–5, weight 6–10, price 11–16, total
	 * 17–22. The last byte must be ETX before any of these run.
	 */
	@Override
	protected String lerCodigo(byte[] buff) {
		return new String(buff, 0, 6);
	}
	@Override
	protected Double lerPreco(byte[] buff) {
		return getDouble( new String( buff, 11, 6 ) );
	}
	@Override
	protected Double lerTotal(byte[] buff) {
		return getDouble( new String( buff, 17, 6 ) );
	}
	@Override
	protected Double lerPeso(byte[] buff) {
		return getDouble( new String( buff, 6, 5 ) );
	}

	@Override
	protected int getDataPacketSize() {
		return 25;
	}
	
}
