/*
 * Shared read loop for STX-framed protocols. lerDados drains input, writes a byte of value 5,
 * polls one byte at a time until STX arrives, then reads the rest of the packet. Subclasses can
 * drop packets with discardDataPacket. processDataPacket checks the length and last byte, then
 * calls the lerCodigo, lerPeso, lerPreco and lerTotal hooks; only lerPeso must be implemented.
 */
package br.com.dorrenex.api.balanca;

import java.util.Date;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public abstract class BalancaPRTx extends Balanca {
	
	protected static final byte STX = 0x02;
	protected static final byte ETX = 0x03;
	protected static final byte CR = 0x0D;
	
	public BalancaPRTx(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity)
			throws SerialPortException {
		super(id, portaCOM, baudRate, dataBits, stopBits, parity);
	}
	
	@Override
    public LeituraBalanca lerDados( int timeoutMS ) throws SerialPortException, SerialPortTimeoutException {
		    
		try {
			while ( serialPort.getInputBufferBytesCount() > 0 ) {
				serialPort.readBytes(serialPort.getInputBufferBytesCount(), 500);
			}
		} catch ( Exception ignore ) {
			ignore.printStackTrace();
		}
		serialPort.writeBytes( new byte[]{5} );		
		
		// Absolute deadline; polling keeps going until the clock passes it.
		long _endOn = new Date().getTime() + timeoutMS;
		
		// Each single-byte poll waits a tenth of the timeout, but at least 100 ms: 3000 ms gives
		// 300 ms polls, and 500 ms gives 100 ms.
		int _readMs = Math.max(100, timeoutMS / 10);

		byte[] buffer;
		
		// Waits for the STX byte, then reads the rest of the packet
		do {
			try {
				buffer = serialPort.readBytes( 1, _readMs );
			} catch ( SerialPortTimeoutException expected ) {
				// A poll timeout is normal while the scale is silent; continue jumps to the while
				// condition, so the deadline still applies.
				continue;
			}
			if ( buffer == null || buffer[ 0 ] != STX) continue;
			long _now = new Date().getTime();
			// The rest of the packet gets at least one poll interval, so an STX found just before
			// the deadline still has 300 ms (for a 3000 ms timeout) to complete.
			int _packetMs = (int) Math.max( _readMs, _endOn - _now );
			// The STX byte is not stored, so the buffer holds getDataPacketSize()-1 bytes, which
			// is the length processDataPacket expects.
			buffer = serialPort.readBytes( getDataPacketSize() - 1, _packetMs ); 
			if ( discardDataPacket(buffer) ) continue;
			return processDataPacket(buffer);
		} while ( _endOn > new Date().getTime() );
		
		// Reached only when the deadline passed with no packet accepted.
		throw new SerialPortTimeoutException( serialPort.getPortName(), "readBytes", timeoutMS );
    }
	
	protected boolean discardDataPacket(byte[] dataPacket) {
		return false;
	}
	
	@Override
	protected LeituraBalanca processDataPacket(byte[] buff) {
		// A wrong length or terminator returns a LeituraBalanca holding the raw bytes, which toMap
		// reports as a failure.
		if ( buff.length != getDataPacketSize() - 1 ) {
			return new LeituraBalanca( buff );
		}
		if (buff[ buff.length -1 ] != getEndOfPackectChar()) {
			return new LeituraBalanca( buff ); 
		}
			
		String codigo = lerCodigo(buff);
		Double peso = lerPeso(buff);
		Double preco = lerPreco(buff);
		Double total = lerTotal(buff);
		return new LeituraBalanca(codigo, peso, preco, total ); 
	}
	
	protected byte getEndOfPackectChar() {
		return ETX;
	}

	/**
	 * These default hooks return null for fields a protocol does not carry.
	 */
	protected String lerCodigo(byte[] buff) { return null; }
	
	protected Double lerPreco(byte[] buff) { return null; }
	
	protected Double lerTotal(byte[] buff) { return null; }

	protected abstract Double lerPeso(byte[] buff);
	
	protected double getDouble(String _str) {
		if (_str == null) return 0d;
		if (_str.trim().length() == 0) return 0d;
		return Double.parseDouble(_str.trim());
	}
	
}
