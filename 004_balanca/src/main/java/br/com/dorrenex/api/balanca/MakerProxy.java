/*
 * Static facade behind the HTTP handler. l2sBalancaConectar builds a Balanca subclass chosen by
 * protocol name, l2sBalancaLerDados reads once and returns a result map, and l2sBalancaDesconectar
 * closes the port. Each read first calls checkLic, which in trial mode sometimes throws a license
 * error. Trial mode also replaces some successful reads with an error map. The trial flag is
 * static, so once Authorization grants access it is cleared for the whole process.
 */
package br.com.dorrenex.api.balanca;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v1.Authorization;

import java.util.Map;
import java.util.TreeMap;

import jssc.SerialPortTimeoutException;

public class MakerProxy {

	//#KEEPPUBLIC
	public static final String VERSION_NUMBER = "1.0.1";
	//#KEEPPUBLIC
	public static final String BUILD_DATE = "2021-10-13";
	
	/**
	 * Returned when the object is null or lerDados returns null. The same instance is handed out
	 * every time, so changing it would change every later reply.
	 */
	private static final Map<String,Object> ERRO_LEITURA_MAP;
	static {
		ERRO_LEITURA_MAP = new TreeMap<String,Object>();
		ERRO_LEITURA_MAP.put("SUCESSO", false);
		ERRO_LEITURA_MAP.put("ERRO_DESCRICAO", "Erra na comunicação com a balança." );
	}
	
	/**
	 * Shared reply returned whenever lerDados throws SerialPortTimeoutException.
	 */
	private static final Map<String,Object> ERRO_LEITURA_TIMEOUT_MAP;
	static {
		ERRO_LEITURA_TIMEOUT_MAP = new TreeMap<String,Object>();
		ERRO_LEITURA_TIMEOUT_MAP.put("SUCESSO", false);
		ERRO_LEITURA_TIMEOUT_MAP.put("ERRO_DESCRICAO", "Tempo esgotado." );
	}
	
	//#KEEPPUBLIC
	public static final Balanca l2sBalancaConectar(
			String id, String protocolo, String portaCOM, int baudRate, int dataBits, int stopBits, int parity
	) throws Exception {
		
		// A null or empty protocol fails first, and the test protocol is matched before the port
		// check, so it needs no port.
		if ( StrUtils.isNullOrEmpty(protocolo) ) throw new L2Exception( "O protocolo deve ser informado 'PRT4' ou 'TESTE'." );
		
		// Both spellings match in any letter case; BalancaTeste ignores all the port settings.
		if ( "TESTE".equalsIgnoreCase(protocolo) || "TEST".equalsIgnoreCase(protocolo) ) {
			return new BalancaTeste( id, portaCOM, baudRate, dataBits, stopBits, parity );
		}
		
		if ( StrUtils.isNullOrEmpty(portaCOM) ) throw new L2Exception( "A porta COM deve ser informada." );
		
		// Names match case-insensitively. Each real protocol opens the port in its constructor, so
		// a SerialPortException reaches the caller.
		if ( "PRT1".equalsIgnoreCase(protocolo) ) return new BalancaPRT1( id, portaCOM, baudRate, dataBits, stopBits, parity );
		if ( "PRT2".equalsIgnoreCase(protocolo) ) return new BalancaPRT2( id, portaCOM, baudRate, dataBits, stopBits, parity );
		if ( "PRT3".equalsIgnoreCase(protocolo) ) return new BalancaPRT3( id, portaCOM, baudRate, dataBits, stopBits, parity );
		if ( "PRT4".equalsIgnoreCase(protocolo) ) return new BalancaPRT4( id, portaCOM, baudRate, dataBits, stopBits, parity );
		if ( "PRT4-O".equalsIgnoreCase(protocolo) ) return new BalancaPRT4Old( id, portaCOM, baudRate, dataBits, stopBits, parity );
		
		throw new L2Exception( "Protocolo não suportado: '" + protocolo + "'." );
	}
	
	//#KEEPPUBLIC
	public static final Map<String,Object> l2sBalancaLerDados(
			Object balancaO, int timeoutMS
	) throws Exception {
		// Runs before the read and may throw L2Exception, which HttpHandler turns into an error
		// JSON reply.
		checkLic();
		
		// An object that is not a Balanca throws ClassCastException here.
		Balanca balanca = getBalanca( balancaO );

		if ( balanca != null ) {
			try {
				LeituraBalanca _lido = balanca.lerDados( timeoutMS );
				if ( _lido != null ) {
					// In trial mode, a draw of 3 out of 0–9 replaces about one successful read in
					// ten with a license message map.
					if ( __isTrial && (int) (Math.random() * 10) == 3 ) {
						Map<String,Object> eMap = new TreeMap<String,Object>();
						eMap.put("SUCESSO", false);
						eMap.put("ERRO_DESCRICAO", "Licença da API não econtrada. Acesse HTTPS://www.licencas.example/ para adquirir uma licença. Data: " + MakerProxy.BUILD_DATE);
						return eMap;
					} else {
						return _lido.toMap();
					}
				}
			} catch ( SerialPortTimeoutException ex ) {
				return ERRO_LEITURA_TIMEOUT_MAP;
			}
		}
		
		return ERRO_LEITURA_MAP;
	}
	
	/**
	 * Starts true and is set false only when checkLic gets a successful authorization; nothing
	 * sets it back.
	 */
	private static boolean __isTrial = true;
	
	/**
	 * Authorization is checked again on every call while in trial mode. On failure, a draw from
	 * 0–99 throws on 15, 25, 35, 45, 55 and 60–65, which is 11 of 100 values, so about 11% of
	 * calls fail and the rest continue.
	 */
	private static void checkLic() throws L2Exception {
		if ( __isTrial ) {
			boolean isValid = Authorization.hasAuth( "BALANCA", MakerProxy.BUILD_DATE );
			if ( isValid ) { 
				__isTrial = false;
			} else {
				switch ( (int) (Math.random() * 100) ) {
					case 15:
						throw new L2Exception("Não encontrei uma licença da API de BALANCA. Acesse HTTPS://www.licencas.example/ para adquirir. Data: " + MakerProxy.BUILD_DATE);
					case 25:
						throw new L2Exception("A licença da API de BALANCA não encontrada. Acesse HTTPS://www.licencas.example/ para adquirir. Data: " + MakerProxy.BUILD_DATE);
					case 35:
						throw new L2Exception("A licença da API BALANCA não encontrada. Acesse HTTPS://www.licencas.example/ para adquirir. Data: " + MakerProxy.BUILD_DATE);
					case 45:
						throw new L2Exception("Licença da API de BALANCA não encontrada. Acesse HTTPS://www.licencas.example/ para adquirir. Data: " + MakerProxy.BUILD_DATE);
					case 55:
						throw new L2Exception("Licença da API BALANCA não encontrada. Acesse HTTPS://www.licencas.example/ para licenciar. Data: " + MakerProxy.BUILD_DATE);
					case 60: case 61: case 62: case 63: case 64: case 65:
						throw new L2Exception("Nenhuma licença da API de BALANCA foi encontrada. Acesse HTTPS://www.licencas.example/ para comprar. Data: " + MakerProxy.BUILD_DATE);
				}
			}
		}
	}
	
	//#KEEPPUBLIC
	public static final boolean l2sBalancaDesconectar(
			Object balancaO
	) throws Exception {
		// A null object returns false without touching any port.
		Balanca balanca = getBalanca( balancaO );
		if ( balanca != null ) return balanca.desconectar();
		return false;
	}
	
	/**
	 * Plain cast: null stays null, and any other type throws ClassCastException.
	 */
	private static final Balanca getBalanca( Object o ) {
		return (Balanca) o;
	}

}
