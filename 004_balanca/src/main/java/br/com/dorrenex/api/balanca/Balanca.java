/*
 * Base for a scale attached to a serial port. The full constructor opens the port with the given
 * line settings, writes one byte of value 5, and records the port in a static map keyed by port
 * name. lerDados drains pending input, then reads exactly getDataPacketSize() bytes and passes
 * them to processDataPacket; subclasses supply both. desconectar closes the port and removes it
 * from the map.
 */
package br.com.dorrenex.api.balanca;

import br.com.dorrenex.api.httpcmd.RecoverableObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public abstract class Balanca implements RecoverableObject, Serializable {

	private final String id;
	private String portaCOM;
	SerialPort serialPort;

	/**
	 * Shared by all instances with one SerialPort per port name, so building a second scale on the
	 * same name closes the first one's port.
	 */
	private static Map<String, SerialPort> _serialPorts = new TreeMap<String, SerialPort>();
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public Balanca(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity ) throws SerialPortException {
		this.id = id;
		this.portaCOM = portaCOM;
		// Errors while closing the earlier port are only printed, so a stale or already closed
		// port never stops the new one from opening.
		if ( _serialPorts.containsKey(portaCOM) ) {
			try {
				serialPort = _serialPorts.get(portaCOM);
				if ( serialPort.isOpened() ) {
					serialPort.closePort();
				}
			} catch ( Exception ignore ) { 
				ignore.printStackTrace();
			}
			_serialPorts.remove(portaCOM);
		}
		serialPort = new SerialPort(portaCOM);
		serialPort.openPort();
		serialPort.setParams(
			baudRate,
			dataBits,
			stopBits,
			parity
		);
		// This byte is sent once, right after setup; BalancaPRTx sends the same byte again before
		// each of its reads.
		serialPort.writeBytes( new byte[]{5} );
		_serialPorts.put(portaCOM, serialPort);
	}
	
	/**
	 * Leaves serialPort and portaCOM null, so it suits only subclasses that override lerDados and
	 * never touch the port.
	 */
	public Balanca(String id) {
		this.id = id;
	}
	
	@Override
	public String getUID() { return id; }
	
    public LeituraBalanca lerDados( int timeoutMS ) throws SerialPortException, SerialPortTimeoutException {
    		
    		log("Limpando o buffer...");
    		
    		// Discards bytes already buffered, so the next read starts on fresh data instead of a
    		// stale packet.
    		try {
    			while ( serialPort.getInputBufferBytesCount() > 0 ) {
    				serialPort.readBytes(serialPort.getInputBufferBytesCount(), 500);
    			}
    		} catch ( Exception ignore ) {
    			ignore.printStackTrace();
    		}

    		log("Aguardando leitura.");
    		// Blocks until the full packet size arrives, or throws SerialPortTimeoutException
    		// after timeoutMS.
    		byte[] buffer = serialPort.readBytes( getDataPacketSize(), timeoutMS);
    		log("Leitura completa.");
    		
    		return processDataPacket(buffer);
    }
    
    protected void log(String line) {
    		System.out.println( SDF.format( new Date() ) + " - " + line );
    }
    
    protected abstract LeituraBalanca processDataPacket(byte[] dataPacket);
    
    protected abstract int getDataPacketSize();
    
    /**
     * Returns true only when a port reference existed and closePort did not throw. A null port or
     * a failed close gives false, and because the field is then null, a second call also returns
     * false.
     */
    public boolean desconectar() {
		try {
			if ( serialPort == null ) {
			} else {
				serialPort.closePort();
				serialPort = null;
				if ( portaCOM != null ) {
					_serialPorts.remove(portaCOM);
				}
				return true;
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return false;
    }
	
}
