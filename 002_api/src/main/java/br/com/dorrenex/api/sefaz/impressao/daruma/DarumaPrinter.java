/*
 * Drives a printer through the static DUAL library, sending most output as tagged text through
 * iImprimirTexto and bitmaps through iImprimirBMP. The constructor registers port, speed, code
 * page, printer type, line spacing and cutter settings inside the library. Apart from the column
 * count, no settings are kept in the object, and lock and unlock do nothing. main calls autoTest,
 * which builds such a map and prints sample lines and a QR code between lock and unlock.
 */
package br.com.dorrenex.api.sefaz.impressao.daruma;

import br.com.daruma.jna.DUAL;
import br.com.dorrenex.api.httpcmd.RecoverableObject;
import br.com.dorrenex.api.sefaz.impressao.DirectPrinterInterface;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class DarumaPrinter implements DirectPrinterInterface, Serializable, RecoverableObject {

	private static final long serialVersionUID = 3294686807147407254L;
	
	private static final boolean DEBUG = false;
	
	/**
	 * With fewer than two arguments, empty port and speed are passed, which leads the constructor
	 * to run the library's automatic search.
	 */
	public static void main(String[] args) throws Exception {
      System.out.println("Daruma auto-teste: INICIO");
      if (args.length > 1) {
    	  autoTest(args[0], args[1]);
      } else {
    	  autoTest("", "");
      }
      System.out.println("Daruma auto-teste: FIM");
  	}
	
	public static void autoTest(String porta, String velocidade) throws L2Exception {
      Map<String, Object> conf = new TreeMap<String, Object>();
      conf.put("PORTA", porta);
      conf.put("VELOCIDADE", velocidade);
      conf.put("COLUNAS_NUM", 64);
      DarumaPrinter p = new DarumaPrinter(conf);
      p.lock();
      try {
          p.printText("<cespl>0</cespl>", null, 0, false, false, false); 
          p.printText("A - teste de impressão 123\n", null, 16, false, false, false);
          p.printText("B - teste de impressão 123\n", null, 12, false, false, false);
          p.printText("C - teste de impressão 123\n", null, 14, false, false, false);
          p.printQrCode("http://www.exemplo.example/" , 100, 100);
      } finally {
    	  p.unlock();
      }		
        
		
	}
	
	@SuppressWarnings("deprecation")
	public DarumaPrinter(Map<String, Object> parameters) {

		String porta = null;
		String velocidade = null;
		numColunas = parameters.containsKey("COLUNAS_NUM") ? Integer.parseInt(String.valueOf(parameters.get("COLUNAS_NUM"))) : 60;
		if (parameters.containsKey("PORTA")) {
			porta = String.valueOf(parameters.get("PORTA"));
		}
		if (parameters.containsKey("VELOCIDADE")) {
			velocidade = String.valueOf(parameters.get("VELOCIDADE"));
		}		

		//Aciona busca Daruma de porta e velocidade
		if (StrUtils.isNullOrEmpty(porta) && StrUtils.isNullOrEmpty(velocidade))
			DUAL.eBuscarPortaVelocidade();
			
	    //Configura comunicação automatica ou manual 
	    if (!StrUtils.isNullOrEmpty(porta))
	    	DUAL.regPortaComunicacao(porta);
	    //Configura comunicação automatica ou manual 
	    if (!StrUtils.isNullOrEmpty(velocidade))
	    	DUAL.regVelocidade(velocidade);
	    
	    //Configura Code Page automatico ou manual 
	    if (parameters.containsKey("CODE_PAGE"))
			DUAL.regCodePageAutomatico("0");
	    else
	    	DUAL.regCodePageAutomatico("1");
	    
	    //Configura tipo de impressora      
	    if (parameters.containsKey("TIPO")) {
	    	// A TIPO value that is not a String throws ClassCastException. Values other than
	    	// TERMICA or MATRICIAL leave the printer type unregistered.
	    	String tipo = (String)parameters.get("TIPO");
			if ("TERMICA".equalsIgnoreCase(tipo)) {
				DUAL.regTermica("1");
			} else if ("MATRICIAL".equalsIgnoreCase(tipo)) {
				DUAL.regTermica("0");
			}	    
	    }
	    
		// Espaçamento entre linhas
		DUAL.iImprimirTexto("<cespl>2</cespl>", 0);
		

		if (parameters.containsKey("GUILHOTINA")) {
			
			// Only "S" in any letter case enables the cutter, and any other value disables it.
			// Without the key, the cutter is enabled.
			boolean sim = "S".equalsIgnoreCase( String.valueOf(parameters.get("GUILHOTINA"))  ); 
		    DUAL.iConfigurarGuilhotina((sim) ? 1 : 0, 1); //1: Guilhotina sim, 1: Avanço habilitado 		    
		} else {
		    DUAL.iConfigurarGuilhotina(1, 1); //1: Guilhotina sim, 1: Avanço habilitado
		}
	}

	public int printImage(String filePath, boolean center) {
		int retorno = DUAL.iImprimirBMP(filePath);
		return retorno;
	}

	public int printText(String text, String fontName, int fontSize, boolean italic, boolean underline, boolean bold) {

		// The tags nest with <c> innermost and underline outermost. For example, bold and
		// underline on "x" give "<s><b><c>x</c></b></s>".
		text = "<c>" + text + "</c>";
		
		if (italic)
			text = "<i>" + text + "</i>";
		
		if (bold)
			text = "<b>" + text + "</b>";
		
		if (underline)
			text = "<s>" + text + "</s>";
		
		// Forced to 0, so the caller's size has no effect on the call, and fontName is never read
		// either.
		fontSize = 0;  
		int retorno = DUAL.iImprimirTexto(text, fontSize);
		
		return retorno;
	}

	public int printQrCode(String text, int with, int height) {
		int retorno = DUAL.iImprimirTexto("<ce><qrcode>"+ text  + "<lmodulo>5</lmodulo>" +  "<correcao>H</correcao></qrcode></ce>", 0);
		return retorno;
	}

	public int cortarPapel(boolean total) {
		// Only the status of the cut tag is returned. The total flag does not change the commands
		// sent.
		DUAL.iImprimirTexto("<li></li>", 0); //avanço antes da guilhotina
		DUAL.iImprimirTexto("<li></li>", 0); //avanço antes da guilhotina
		int retorno = DUAL.iImprimirTexto("<gui></gui>", 0); //corte total do papel
		return retorno;
	}

	public int getNumColunas() {
		return numColunas;
	}

	/**
	 * The initializer runs before the constructor body, so the value from the constructor wins.
	 */
	private int numColunas = 60;
	public int printCode128(String text, int height) {
		
		int retorno = DUAL.iImprimirTexto("<code128><txt>" + text +"</txt></code128>", 0);
		return retorno;
	}

	public void lock() throws L2Exception {
		 
	}

	public void unlock() {
		 
	}
		
	public String getUID() {
		return "DarumaPrinter";
	}
}
