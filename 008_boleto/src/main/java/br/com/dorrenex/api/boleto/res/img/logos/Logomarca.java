package br.com.dorrenex.api.boleto.res.img.logos;

import java.io.InputStream;

/**
 * Classe para Logomarca
 */
public class Logomarca {	
	
	/**
	 * Looks for name with .png, then .jpg, then .gif, and returns the first found, or null if none
	 * exists; name resolves relative to this class's package unless it starts with "/".
	 */
	public static InputStream get(String name) {
		
			//Tenta ler como png
			InputStream img = Logomarca.class.getResourceAsStream(name+".png");

			if (img==null) {
				//Tenta ler como jpg
				img = Logomarca.class.getResourceAsStream(name+".jpg");
			}
			
			if (img==null) {
				//Tenta ler como gif
				img = Logomarca.class.getResourceAsStream(name+".gif");
			}			
			
			return img;
	}
		
}
