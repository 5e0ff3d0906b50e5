package br.com.dorrenex.api.boleto.ws;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Copies values into a new map under renamed keys, formatting each one according to its ItemMap
 * type.
 */
public class MapConverter {

	public static final int TIPO_STRING = 0;
	public static final int TIPO_DATE = 1;
	public static final int TIPO_FRACIONADO = 2;
	public static final int TIPO_INTEIRO = 3;
	
	public static Map<String, String> mapConverte(Map<String, String> valores, List<ItemMap> mapeamentos) {
		// The TreeMap keeps the output sorted by destination key. Items sharing a destino
		// overwrite earlier ones.
		Map<String, String> resultado = new TreeMap<String, String>();
		for (ItemMap item : mapeamentos) {
			// pegar sï¿½ os campos que estï¿½o preenchidos.
			if (!valores.containsKey(item.origem))
				continue;
			Object valor = valores.get(item.origem);
			if (valor == null) {
				resultado.put(item.destino, "");
				continue;
			}
			
			if (item.tipoDado == MapConverter.TIPO_DATE) { 
				Date data = DateUtils.getDate(valor);
				String sData = DateUtils.format(data, item.mascara);
				resultado.put(item.destino, sData);
			} else 
			if (item.tipoDado == MapConverter.TIPO_INTEIRO) {
				if (valor instanceof Number) 
					resultado.put(item.destino, "" + ((Number) valor).longValue() + "");
				else {
					String sValue = String.valueOf(valor);
					resultado.put(item.destino, StrUtils.somenteNumeros(sValue));
				}
			} else
			if (item.tipoDado == MapConverter.TIPO_FRACIONADO) {
				// A Number goes through doubleValue(); other values keep their text with "." replaced
				// by the separator. 12.5 with "," gives "12,5". Number values of 10^7 or more come
				// out in exponent form, for example "1,0E7".
				String sValor;
				if (valor instanceof Number)
					sValor = String.valueOf(((Number) valor).doubleValue()).replace(".", item.separadorDecimal);
				else
					sValor = String.valueOf(valor).replace(".", item.separadorDecimal);
				resultado.put(item.destino, sValor);
			} else {
				resultado.put(item.destino, String.valueOf(valor));
			}
		}
		return resultado;
	}

	/**
	 * This is an inner, non-static class, so instances must be created through a MapConverter
	 * instance (converter.new ItemMap(...)).
	 */
	public class ItemMap {
		String origem;
		String destino;
		String mascara;
		int tipoDado;
		/**
		 * The four-argument constructor keeps this "." default, so decimals built with it always
		 * use a dot.
		 */
		String separadorDecimal = ".";
		
		/**
		 * Prenche o tipo do dado com string
		 */
		public ItemMap(String origem, String destino) {
			this.origem = origem;
			this.destino = destino;
			// mascara stays null for string items.
			this.tipoDado = MapConverter.TIPO_STRING;
		}

		/**
		 * Prenche o tipo do dados ou a mï¿½scara a ser gerada na string.
		 *  
		 * @param origem Campo de origem
		 * @param destino Campo de destino
		 * @param tipoDado TIPO_DATE, TIPO_INTEIRO ou TIPO_FRACIONADO
		 * @param mascara Quando for TIPO_DATE pode ser yyyyMMdd ou dd/MM/yyyy
		 */
		public ItemMap(String origem, String destino, int tipoDado, String mascara) {
			this.origem = origem;
			this.destino = destino;
			this.tipoDado = tipoDado;
			this.mascara = mascara;
		}

		/**
		 * Prenche o tipo do dados ou a mï¿½scara a ser gerada na string. Quando o tipo for decimal, o separador serï¿½ utilizado para gerar 
		 * a string com este separador. Geralmente deve ser usado ',' ou '.' (default) 
		 *  
		 * @param origem Campo de origem
		 * @param destino Campo de destino
		 * @param tipoDado TIPO_DATE, TIPO_INTEIRO ou TIPO_FRACIONADO
		 * @param mascara Quando for TIPO_DATE pode ser yyyyMMdd ou dd/MM/yyyy
		 */
		public ItemMap(String origem, String destino, int tipoDado, String mascara, String separadorDecimal) {
			this.origem = origem;
			this.destino = destino;
			this.tipoDado = tipoDado;
			this.mascara = mascara;
			this.separadorDecimal = separadorDecimal;
		}
		
	}
}
