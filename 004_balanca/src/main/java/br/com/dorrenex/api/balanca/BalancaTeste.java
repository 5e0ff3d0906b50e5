/*
 * Simulates a scale with no port. lerDados sleeps a random time, sometimes ends in a timeout, and
 * otherwise returns a random code, weight and price.
 */
package br.com.dorrenex.api.balanca;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class BalancaTeste extends Balanca {

	/**
	 * Candidate codes for simulated readings, including an empty string; getRandom picks one
	 * uniformly.
	 */
	private static final List<String> CODIGOS = new ArrayList<String>();
	static {
		CODIGOS.add("");
		CODIGOS.add("12345678");
		CODIGOS.add("1234567890");
		CODIGOS.add("456789");
		CODIGOS.add("123456");
		CODIGOS.add("987654");
		CODIGOS.add("555555");
		CODIGOS.add("666777");
		CODIGOS.add("667788");
		CODIGOS.add("778899");
		CODIGOS.add("001122");
	}
	
	public BalancaTeste(String id, String portaCOM, int baudRate, int dataBits, int stopBits, int parity) {
		super( id );
	}
	
	@Override
	public LeituraBalanca lerDados( int timeoutMS )
			throws SerialPortException, SerialPortTimeoutException {
		try {
			// The sleep ranges up to 5% past the timeout. Values above the timeout sleep for the
			// full timeout and then throw a timeout.
			int sleepFor = (int) (Math.random() * timeoutMS * 1.05);
			if ( sleepFor > timeoutMS ) {
				Thread.sleep( timeoutMS );
				throw new SerialPortTimeoutException( "TESTE", "read", timeoutMS );
			} else {
				// Waits over 3000 ms are cut to 1500 ms unless the draw from 0–4 is 2, so about
				// one in five keeps its long delay.
				if ( (int) (Math.random() * 5) != 2 && sleepFor > 3000 ) sleepFor = 1500; 
				Thread.sleep( sleepFor );
			}
		} catch ( InterruptedException e ) {
			e.printStackTrace();
		}
		String codigo = getRandom( CODIGOS );
		double peso = Math.round(Math.random() * 30000d);
		double preco = Math.round(Math.random() * 500000d);
		// Total is price times weight divided by 1000; weight 2000 and price 1500 give 3000.
		return new LeituraBalanca(codigo, peso, preco, (preco * peso) / 1000 ); 
	}
	
	/**
	 * Never reached, because lerDados is overridden.
	 */
	@Override protected LeituraBalanca processDataPacket(byte[] dataPacket) { return null; }
	@Override protected int getDataPacketSize() { return 0; }
	
	private String getRandom(List<String> list) {
		return list.get( (int) (Math.random() * list.size()) );
	}

}
